/*
 * Tests the info screen's terms of use and privacy statement, plus sign-in and sign-up from the
 * launch screen. After both storage permissions are granted, the terms of use are copied to a
 * folder on shared storage. They are handed to a PDF viewer registered with the package manager,
 * and the folder is deleted when the app is hidden. The sign-in tests start the local server on
 * port 8443 with /server.json as its data.
 */
package com.brirolor.fierygo;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.InfoActivity;
import com.brirolor.fierygo.fieryui.PassportSignInActivity;
import com.brirolor.fierygo.fieryui.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import printserver.PrintServerStandIn;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoAndSignInTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void infoOpensAboutWithTermsOfUseInAPdfViewerAndThePrivacyStatement() throws Exception {
        InfoActivity info = infoWithAPdfViewer();

        // The permission answer is delivered by hand, with both permissions granted, after the
        // shadow application grants them.
        info.onTermsOfUse(null);
        String[] storage = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(info).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        info.onRequestPermissionsResult(InfoActivity.MY_PERMISSIONS_REQUEST_STORAGE, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Idling lets the copy finish and the view intent start.
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        File folder = new File(Environment.getExternalStorageDirectory(), "FieryGo");
        // The file is exposed through the app's provider path, with spaces encoded as %20.
        assertEquals("content://com.brirolor.provider/external_files/FieryGo/Terms%20of%20Use.pdf", view.getDataString());
        try (InputStream eula = app.getResources().openRawResource(R.raw.eula)) {
            // The copied file must match the raw eula resource byte for byte.
            assertArrayEquals(eula.readAllBytes(), Files.readAllBytes(new File(folder, "Terms of Use.pdf").toPath()));
        }
        // Hiding the app with TRIM_MEMORY_UI_HIDDEN deletes the whole folder.
        hideAndReturn(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(folder.exists());

        info.onPrivacyStatement(null);
        WebViewActivity web = next(WebViewActivity.class);
        assertEquals("Privacy Statement", web.getActionBar().getTitle());
        // The privacy statement opens in the app's own web view with a fixed address and title.
        assertEquals("http://legal.example/privacy/", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void termsOfUseOpenedOnThePermissionAnswerStayUntilTheUserReturns() throws Exception {
        InfoActivity info = infoWithAPdfViewer();
        info.onTermsOfUse(null);
        String[] storage = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // The permission dialog pauses the screen, and its answer comes before the screen resumes.
        Instrumentation host = new Instrumentation();
        // Calls go in the order pause, permission answer, resume; the file must still exist after
        // the resume, and only hiding removes it.
        host.callActivityOnPause(info);
        info.onRequestPermissionsResult(InfoActivity.MY_PERMISSIONS_REQUEST_STORAGE, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.callActivityOnResume(info);
        idle();
        File pdf = new File(Environment.getExternalStorageDirectory(), "FieryGo/Terms of Use.pdf");
        assertTrue(pdf.exists());
        hideAndReturn(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(pdf.exists());
    }

    @Test
    public void termsOfUseAskForThePermissionAgainAfterADenial() throws Exception {
        InfoActivity info = infoWithAPdfViewer();
        // Even with the rationale flag set for write access, as after a denial, opening the terms
        // requests both permissions again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        info.onTermsOfUse(null);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(info).getLastRequestedPermission().requestedPermissions);
    }

    private InfoActivity infoWithAPdfViewer() throws Exception {
        // Shared storage is mounted first so the terms can be written there.
        mountSharedStorage();
        ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.ViewActivity");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        // A viewer activity with a default-category VIEW filter for application/pdf gives the view
        // intent an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // The info screen is opened from the launch screen's menu.
        shadowOf(launch()).clickMenuItem(R.id.action_info);
        return next(InfoActivity.class);
    }

    @Test
    public void signInWithAKnownAccountHidesTheIntroAndSendsTheIdAtTheNextLaunch() throws Exception {
        startSignInService();
        PassportSignInActivity signIn = signIn("user@example.com", "secret");
        waitUntil("the sign-in", signIn::isFinishing);
        // After sign-in, the screen underneath hides its introduction.
        assertEquals(View.GONE, back().findViewById(R.id.introductionLayout).getVisibility());

        relaunch();
        // At the next launch, the analytics the server receives carry the account's id.
        waitUntil("the stored id", () -> server.analytics().toString().contains("u-1001"));
    }

    @Test
    public void signInWithAWrongPasswordShowsAnAlert() throws Exception {
        startSignInService();
        PassportSignInActivity signIn = signIn("user@example.com", "wrong");
        // The test waits for any alert, then checks that it shows sign_in_failed and that the
        // sign-in screen stays open.
        waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.sign_in_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void signUpOpensTheBrowser() {
        ((FierysActivity) launch()).onSignUp(null);
        // Sign-up starts an ACTION_VIEW intent for a web page rather than a screen of the app.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://signup.example/account/register", browser.getDataString());
    }

    /** The sign-in service the app's resources name, on its port. */
    private void startSignInService() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/server.json")) {
            // Sets the inherited server field, so server.analytics() and the other helpers use
            // this instance; try-with-resources closes the resource stream.
            server = new PrintServerStandIn(new String(in.readAllBytes(), StandardCharsets.UTF_8)).start(8443);
        }
    }

    private PassportSignInActivity signIn(String email, String password) {
        ((FierysActivity) launch()).onSignIn(null);
        PassportSignInActivity signIn = next(PassportSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.passportEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.passportPassword)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        return signIn;
    }
}
