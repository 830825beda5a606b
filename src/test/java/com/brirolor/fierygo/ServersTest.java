/*
 * Robolectric tests of the first launch, adding a server with each way it is refused, and the next
 * launch. Most tests reach the add-server screen through Skip and Get Started. They then fill in
 * an address, user and password. `refusal` presses Add and returns the message of the alert that
 * follows. `standIn` builds extra servers from the test JSON with one text replaced, and the
 * caller must stop them. `tap` finds a visible button by its text and clicks it.
 */
package com.brirolor.fierygo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.view.ViewGroup;

import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import printserver.PrintServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch, adding a server (and each refusal), and the next launch. */
public class ServersTest extends AppTestCase {

    @Test
    public void skipSignInHidesTheIntro() {
        Activity fierys = launch();
        String intro = texts(fierys.findViewById(R.id.introductionLayout));
        // The intro's buttons, in order, before Skip hides the intro.
        assertTrue(intro, intro.contains("Sign in\nSign up\nSkip\n"));
        tap(fierys, R.string.skip);
        assertEquals(View.GONE, fierys.findViewById(R.id.introductionLayout).getVisibility());
        assertEquals(View.VISIBLE, fierys.findViewById(R.id.welcomeLayout).getVisibility());
    }

    @Test
    public void whatsNewIsShownOnceAfterAnUpgrade() {
        tap(launch(), R.string.skip);
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "WhatsNew").delete(); // as before the upgrade
        // The relaunch with the marker file gone shows What's New. Done leads to the welcome
        // layout, and the launch after that no longer shows it.
        Activity fierys = relaunch();
        assertEquals(View.VISIBLE, fierys.findViewById(R.id.whatsNewLayout).getVisibility());
        tap(fierys, R.string.done);
        assertEquals(View.VISIBLE, fierys.findViewById(R.id.welcomeLayout).getVisibility());
        assertEquals(View.GONE, relaunch().findViewById(R.id.whatsNewLayout).getVisibility());
    }

    @Test
    public void getStartedOpensTheAddServerScreen() {
        Activity fierys = launch();
        tap(fierys, R.string.skip);
        tap(fierys, R.string.get_started);
        next(LoginActivity.class);
    }

    @Test
    public void addedServerShowsInTheListWithItsStatus() throws Exception {
        // Without job "6" the server reports no job, so the row can show Idle.
        startServer().removeJob("6");
        FierysActivity fierys = addServer();
        waitUntil("the server's row", () -> texts(fierys.findViewById(R.id.fierysList)).contains("Idle"));
        String row = texts(fierys.findViewById(R.id.fierysList));
        assertTrue(row, row.contains("Stand-in Print Server"));
        assertTrue(row, row.contains("Stand-in Press 1000"));
    }

    @Test
    public void emptyAddressIsRefused() {
        // No server is started; an empty address alone gets invalid_ip.
        assertEquals(string(R.string.invalid_ip), refusal(addServerScreen(), "", USER, PASSWORD));
    }

    @Test
    public void emptyUserOrWrongPasswordIsRefused() throws Exception {
        startServer();
        Activity login = addServerScreen();
        // The same screen serves both attempts, because `refusal` dismisses each alert and waits
        // only for a newer one.
        assertEquals(string(R.string.invalid_username_or_password), refusal(login, server.address(), "", PASSWORD));
        assertEquals(string(R.string.invalid_username_or_password), refusal(login, server.address(), USER, "wrong"));
    }

    @Test
    public void serverAlreadyAddedIsRefused() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        shadowOf(fierys).clickMenuItem(R.id.action_addFiery);
        // A second add of the same address is refused with a message that names the server.
        assertEquals("Stand-in Print Server is already connected.",
                refusal(next(LoginActivity.class), server.address(), USER, PASSWORD));
    }

    @Test
    public void serverAskedForAgainWhileConnectingStillConnects() throws Exception {
        startServer();
        tap(launch(), R.string.skip);
        FierysViewData data = FierysViewData.getFierysViewData();
        // Calls the data singleton directly, with no screen in between.
        data.connectToFiery(server.address(), USER, PASSWORD);
        data.connectToFiery(server.address(), USER, PASSWORD); // before the first answer
        waitUntil("the server to connect", () -> data.isJobsReceived(server.address()));
    }

    @Test
    public void leavingWhileTheAddressIsLookedUpAddsNothing() throws Exception {
        startServer();
        Activity login = addServerScreen();
        fillIn(login, server.address(), USER, PASSWORD);
        List<Runnable> lookups = new ArrayList<>();
        // Queued AsyncTasks go into `lookups` instead of running, so the lookup can only finish
        // after the screen is gone. Passing null restores the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add); // holds the lookup until the screen is gone
        login.findViewById(R.id.addFieryBtn).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        login.onBackPressed();
        back();
        // Runs the held lookups only after back has been pressed twice; once idle, no server may
        // have been added.
        lookups.forEach(Runnable::run);
        idle();
        assertNull(FierysViewData.getFierysViewData().getFiery(server.address()));
    }

    @Test
    public void serverWithAnOlderApiIsRefused() throws Exception {
        // Replaces one quoted version text in the JSON with another. The server then answers with
        // a version the app refuses with install_fiery_api.
        PrintServerStandIn old = standIn("\"1.2.0.40\"", "\"1.1.0.13\"");
        try {
            assertEquals(string(R.string.install_fiery_api), refusal(addServerScreen(), old.address(), USER, PASSWORD));
        } finally {
            old.stop();
        }
    }

    @Test
    public void addressWhereNothingAnswersIsRefused() throws Exception {
        int closed;
        // Port 0 makes the OS pick a free port. The socket closes at the end of the try, so
        // nothing listens on it for the attempt below.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(string(R.string.invalid_ip), refusal(addServerScreen(), "127.0.0.1:" + closed, USER, PASSWORD));
    }

    @Test
    public void savedServerReconnectsOnTheNextLaunch() throws Exception {
        startServer();
        addServer();
        // The first launch must reach the jobs request before relaunching, so its login has
        // happened.
        waitUntil("the first launch's connection", () -> server.requests().toString().contains("/live/api/v1/jobs"));
        List<Runnable> requests = new ArrayList<>();
        // Holds the second launch's requests so the row can be checked while it still says
        // connecting. They then run on the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // holds the requests until the row is seen
        Activity fierys = relaunch();
        ShadowPausedAsyncTask.overrideExecutor(null);
        String row = texts(fierys.findViewById(R.id.fierysList));
        assertTrue(row, row.contains("Stand-in Print Server") && row.contains(string(R.string.connecting)));
        requests.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitForConnection(fierys.findViewById(R.id.fierysList), server.address());
        // Exactly two logins: one from the first launch and one from the relaunch.
        assertEquals(2, server.requests().stream().filter(r -> r.toString().equals("POST /live/login")).count());
        assertEquals(View.GONE, fierys.findViewById(R.id.welcomeLayout).getVisibility());
    }

    private Activity addServerScreen() {
        Activity fierys = launch();
        tap(fierys, R.string.skip);
        tap(fierys, R.string.get_started);
        return next(LoginActivity.class);
    }

    /** Tries to add the server on the add-server screen; returns the message of the alert that follows. */
    private static String refusal(Activity login, String address, String user, String password) {
        // The number of dialogs shown so far, so the wait below ends only on a new dialog and not
        // on an earlier one.
        int alerts = ShadowDialog.getShownDialogs().size();
        fillIn(login, address, user, password);
        login.findViewById(R.id.addFieryBtn).performClick();
        waitUntil("an alert", () -> ShadowDialog.getShownDialogs().size() > alerts);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.connection_failed), shadowOf(alert).getTitle().toString());
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed so the next call on the same screen is not blocked by this alert.
        alert.dismiss();
        return message;
    }

    /** A second stand-in with the tests' data, one text in it replaced. */
    static PrintServerStandIn standIn(String text, String replacement) throws Exception {
        // String.replace changes every occurrence of `text`, not only the first. Starting with 0
        // hands the port choice to `start`.
        try (java.io.InputStream in = ServersTest.class.getResourceAsStream("/server.json")) {
            String json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return new PrintServerStandIn(json.replace(text, replacement)).start(0);
        }
    }

    /** Taps the shown button with that text. */
    static void tap(Activity activity, int textId) {
        assertTrue("no button " + string(textId), tap(activity.getWindow().getDecorView(), string(textId)));
        // Lets the click's posted work run before the caller checks the screen.
        idle();
    }

    /**
     * A depth-first search that skips hidden views and their subtrees. It returns performClick's
     * result for the first visible Button with exactly that text, or false if none matches.
     */
    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
