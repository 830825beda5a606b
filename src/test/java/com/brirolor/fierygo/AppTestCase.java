package com.brirolor.fierygo;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.AppContext;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.JobImportService;
import com.brirolor.fierygo.fiery.Localizer;
import com.brirolor.fierygo.fiery.WebSocketClient;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryPhotoActivity;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.LoginActivity;
import com.brirolor.fierygo.fieryui.Notifications;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import printserver.PrintServerStandIn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: activities are started from the launcher, one on top of the
 * other, against a print server stand-in on this machine. The app keeps process-wide singletons,
 * so each test starts them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String USER = "admin";
    protected static final String PASSWORD = "secret";

    protected PrintServerStandIn server;
    private final Deque<Screen> screens = new ArrayDeque<>();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    @Before
    public void newProcess() {
        resetSingletons();
    }

    @After
    public void endProcess() {
        while (!screens.isEmpty()) {
            Screen screen = screens.pop();
            try {
                screen.controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        if (server != null) {
            server.stop();
        }
        resetSingletons();
    }

    private static void resetSingletons() {
        ReflectionHelpers.setStaticField(FierysViewData.class, "mFierysViewData", null);
        ReflectionHelpers.setStaticField(Notifications.class, "mNotificationInstance", null);
        ReflectionHelpers.setStaticField(AppContext.class, "mAppContext", null);
        ReflectionHelpers.setStaticField(FieryAnalytics.class, "instance", null);
        ReflectionHelpers.setStaticField(FieryAnalytics.class, "mCurrentView", null);
        ReflectionHelpers.setStaticField(FieryAnalytics.class, "mPreviousView", null);
        ReflectionHelpers.setStaticField(FierysViewData.class, "externalActivityStarted", false);
        ReflectionHelpers.setStaticField(Localizer.class, "localizeRequestNotificationRegistered", false);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(Fiery.class, "mStatus").clear();
        Fiery.isHSIJ = false;
        JobImportService.isIntentServiceRunning = false;
    }

    /** The print server stand-in, on a free port, with the tests' data (src/test/resources/server.json). */
    protected PrintServerStandIn startServer() throws Exception {
        try (java.io.InputStream in = AppTestCase.class.getResourceAsStream("/server.json")) {
            server = new PrintServerStandIn(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).start(0);
        }
        return server;
    }

    /** The stand-in with the tests' data as edit changes it. */
    protected PrintServerStandIn startServer(java.util.function.UnaryOperator<String> edit) throws Exception {
        try (java.io.InputStream in = AppTestCase.class.getResourceAsStream("/server.json")) {
            server = new PrintServerStandIn(edit.apply(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))).start(0);
        }
        return server;
    }

    /** addServer(), then a tap on the server's row: ends on its details screen. */
    protected FieryDetailsActivity openDetails() {
        android.widget.ListView list = addServer().findViewById(R.id.fierysList);
        list.performItemClick(null, 0, 0);
        return next(FieryDetailsActivity.class);
    }

    /** Starts the launcher activity that the app's manifest declares. */
    protected Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launch, -1);
    }

    /**
     * Ends the app's process as the system would: its screens, singletons and event streams go, its
     * files stay.
     */
    protected void endAppProcess() {
        while (!screens.isEmpty()) {
            screens.pop().controller.pause().stop().destroy();
        }
        for (String ip : FierysViewData.getFierysViewData().getConnectedFierys()) {
            WebSocketClient events = ReflectionHelpers.getField(FierysViewData.getFierysViewData().getFiery(ip), "mWebSocketclient");
            if (events != null) {
                events.disconnect();
            }
        }
        resetSingletons();
    }

    /** Ends the app's process, then starts it again from the launcher. */
    protected Activity relaunch() {
        endAppProcess();
        return launch();
    }

    /** Starts an activity with the given intent, as another app would. */
    protected Activity open(Intent intent) {
        return start(intent, -1);
    }

    protected Activity top() {
        return screens.peek().controller.get();
    }

    /** Brings up the activity that the top one started, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return (T) start(intent, started != null ? started.requestCode : -1);
    }

    private Activity start(Intent intent, int requestCode) {
        Screen below = screens.peek();
        if (below != null) {
            below.controller.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (below != null) {
            below.controller.stop();
        }
        idle();
        return top();
    }

    /** Closes the top activities that have finished, handing each result to the one below. */
    protected Activity back() {
        idle();
        while (screens.size() > 1 && top().isFinishing()) {
            Screen done = screens.pop();
            done.controller.pause();
            Screen below = screens.peek();
            if (done.requestCode >= 0) {
                ShadowActivity result = shadowOf(done.controller.get());
                shadowOf(below.controller.get()).callOnActivityResult(done.requestCode, result.getResultCode(), result.getResultIntent());
            }
            below.controller.restart().resume();
            done.controller.stop().destroy();
            idle();
        }
        return top();
    }

    /**
     * The app goes to the background (another app in front), the host trims its memory at the
     * given level, and the user comes back to it.
     */
    protected Activity hideAndReturn(int trimLevel) {
        Screen shown = screens.peek();
        shown.controller.pause().stop();
        shown.controller.get().onTrimMemory(trimLevel);
        if (!shown.controller.get().isFinishing()) {
            shown.controller.restart().resume();
        }
        return back();
    }

    /**
     * Mounts the device's shared storage (Robolectric starts with it removed, in a new folder each
     * test, so the file provider's cached roots of an earlier test are dropped as a new process would).
     */
    protected static void mountSharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as answers from the stand-in come in. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the server's jobs are in after a connect or reconnect and the server list shows
     * it connected. The list shows "Printing" only when a device event comes after the jobs,
     * which the app does not guarantee, so tests that check it send one after this.
     */
    protected static void waitForConnection(View servers, String address) {
        waitUntil("the server to connect", () -> {
            String shown = texts(servers);
            return FierysViewData.getFierysViewData().isJobsReceived(address)
                    && (shown.contains(string(R.string.idle)) || shown.contains(string(R.string.printing)));
        });
    }

    /**
     * From the launcher: skips sign-in, then adds the stand-in through the add-server screen and
     * skips the photo screen that follows. Ends on the server list.
     */
    protected FierysActivity addServer() {
        FierysActivity fierys = (FierysActivity) launch();
        fierys.onSkipSignIn(null);
        fierys.onGetStarted(null);
        add(next(LoginActivity.class), server.address()).findViewById(R.id.skipButton).performClick();
        return (FierysActivity) back();
    }

    /** Adds the server at the address on the add-server screen; returns the photo screen that follows. */
    protected FieryPhotoActivity add(Activity login, String address) {
        fillIn(login, address, USER, PASSWORD);
        login.findViewById(R.id.addFieryBtn).performClick();
        waitUntil("the server to connect", login::isFinishing);
        back();
        return next(FieryPhotoActivity.class);
    }

    /**
     * Tablet: fills in the main screen's open Add dialog with the address and adds the server. The
     * main screen starts the photo screen once connected and is paused at once, as the system
     * does; the photo screen is skipped. Ends on the main screen.
     */
    protected FierysActivity addServerInDialog(String address) {
        Activity fierys = top();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.fieryIP)).setText(address);
        ((EditText) dialog.findViewById(R.id.fieryuserName)).setText(USER);
        ((EditText) dialog.findViewById(R.id.fierypassword)).setText(PASSWORD);
        assertNull("the dialog's own button is its only Add Server button", dialog.findViewById(R.id.addFieryBtn));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 15000;
        Intent photo;
        while ((photo = shadowOf(fierys).getNextStartedActivity()) == null) {
            assertTrue("the server to connect", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        start(photo, -1).findViewById(R.id.skipButton).performClick();
        return (FierysActivity) back();
    }

    protected static void fillIn(Activity login, String address, String user, String password) {
        ((EditText) login.findViewById(R.id.fieryIP)).setText(address);
        ((EditText) login.findViewById(R.id.fieryuserName)).setText(user);
        ((EditText) login.findViewById(R.id.fierypassword)).setText(password);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** All the texts shown under the view, one per line. */
    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
