/*
 * Tests importing a PDF into a print server. The file can be picked from the details screen or
 * shared from another app, including on a cold start; other tests cover gate screens, a refused
 * upload, and a virtual queue. The PDF is served through a registered content URI. The import form
 * hands the job to JobImportService as a started service intent, and runImportService runs that
 * service by hand and returns its notification text. The server's recorded upload and request list
 * then confirm the file name, bytes, form parameters and order of calls.
 */
package com.brirolor.fierygo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.JobImportService;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryJobsActivity;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.ImportJobActivity;
import com.brirolor.fierygo.fieryui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import printserver.PrintServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends AppTestCase {

    /**
     * A few bytes shaped like a PDF, compared byte for byte with what the server receives.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes();
    private final Context app = RuntimeEnvironment.getApplication();

    /** A PDF as a picker or a sharing app hands it over: a content URI that the host serves. */
    private Uri pdf(String name) {
        // The name is URI-encoded, so a name with a space such as "Report 1.pdf" still forms a
        // valid path segment.
        Uri uri = Uri.parse("content://com.example.files/documents/" + Uri.encode(name));
        // The supplier makes a new stream on each call, so the app can open the URI more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PDF));
        return uri;
    }

    private Intent share(String name) {
        // ACTION_SEND addressed straight to ImportJobActivity, with the file in EXTRA_STREAM as a
        // sharing app sends it.
        return new Intent(Intent.ACTION_SEND).setClass(app, ImportJobActivity.class)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf(name));
    }

    /** Runs the upload service the app started, as the system would; returns its last notification text. */
    private String runImportService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Checks that the next started service is the import service before running it.
        assertEquals(JobImportService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the upload is complete when
        // this returns.
        Robolectric.buildIntentService(JobImportService.class, started).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the "id" extra of the started intent, or 0 if that
        // extra is absent.
        return shadowOf(notifications).getNotification(started.getIntExtra("id", 0)).extras.getString(Notification.EXTRA_TEXT);
    }

    private FieryJobsActivity jobsOf(Activity details) {
        details.findViewById(R.id.searchJobsButton).performClick();
        return next(FieryJobsActivity.class);
    }

    /**
     * Reads every spinner entry in order so whole lists can be compared.
     */
    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void importFromTheDetailsScreen() throws Exception {
        startServer();
        // Clicking the first row of the server list opens its details.
        shadowOf((ListView) addServer().findViewById(R.id.fierysList)).performItemClick(0);
        FieryDetailsActivity details = next(FieryDetailsActivity.class);
        shadowOf(details).clickMenuItem(R.id.action_importJob);
        // The file picker is started for a result; answering with RESULT_OK and the PDF URI as
        // data plays the user's choice.
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pdf("Report 1.pdf")));

        ImportJobActivity form = next(ImportJobActivity.class);
        assertEquals("Report 1.pdf", form.getTitle());
        Spinner workflows = form.findViewById(R.id.workflowsSpinner);
        Spinner actions = form.findViewById(R.id.jobActionsSpinner);
        // Two workflows from the server come first, and the default preset is last.
        assertEquals(Arrays.asList("Brochure", "Draft", app.getString(R.string.default_preset)), items(workflows));
        assertEquals(Arrays.asList(app.getString(R.string.import_action_hold), app.getString(R.string.import_action_process_hold),
                app.getString(R.string.print), app.getString(R.string.import_action_print_hold),
                app.getString(R.string.import_action_direct)), items(actions));
        // Chooses the first workflow and the second action (process and hold), with 3 copies.
        workflows.setSelection(0);
        actions.setSelection(1);
        ((EditText) form.findViewById(R.id.copiesEditText)).setText("3");
        form.findViewById(R.id.importButton).performClick();

        assertEquals(app.getString(R.string.import_job_success, "Report 1.pdf"), runImportService());
        assertEquals("Report 1.pdf", server.lastUpload().fileName());
        assertArrayEquals(PDF, server.lastUpload().content());
        // Map.of equality ignores order but requires exactly these three parameters and no others.
        assertEquals(Map.of("preset", "7", "queue", "101", "attributes[num copies]", "3"), server.lastUpload().params());
        // process and hold: the job is polled until it has spooled, then ripped
        List<String> requests = server.requests().stream().map(Object::toString).toList();
        String job = "/live/api/v1/jobs/" + server.lastUpload().jobId();
        // The full request list is the failure message, so the actual order can be seen.
        assertTrue(requests.toString(), requests.indexOf("GET " + job) < requests.indexOf("PUT " + job + "/rip"));

        waitUntil("the form to close", form::isFinishing);
        // back() returns to the details screen, and the jobs screen is opened from there.
        FieryJobsActivity jobs = jobsOf(back());
        waitUntil("the new job in the list", () -> texts(jobs.findViewById(android.R.id.content)).contains("Report 1.pdf"));
    }

    @Test
    public void sharedFromAnotherAppOnAColdStart() throws Exception {
        startServer();
        addServer();
        // The process ends; its saved server stays.
        endAppProcess();

        // The share intent is opened with no screen of the app running.
        ImportJobActivity form = (ImportJobActivity) open(share("Shared.pdf"));
        View importButton = form.findViewById(R.id.importButton);
        // Import is enabled only once the saved server is connected, so the test waits for that.
        waitUntil("the saved server to reconnect", importButton::isEnabled);
        assertEquals(app.getString(R.string.import_to_fiery), form.getTitle());
        assertEquals("Shared.pdf", text(form.findViewById(android.R.id.content), R.id.jobTitle));
        assertEquals("Stand-in Print Server", ((Spinner) form.findViewById(R.id.fierysSpinner)).getSelectedItem());
        // The screen closes a second after Import, when the upload has started in this process:
        // close() must not end it (System.exit would end this test run). A device starts the
        // service at once; Robolectric's first service creation is slow, so it is done beforehand.
        Robolectric.buildIntentService(JobImportService.class, new Intent()).create();
        importButton.performClick();
        assertEquals(app.getString(R.string.import_job_success, "Shared.pdf"), runImportService());
        waitUntil("the form to close", form::isFinishing);
    }

    @Test
    public void pickingAServerThatIsDownDisablesImportAndItsWorkflows() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        // A second server with its own names, from the helper in ServersTest.
        PrintServerStandIn second = ServersTest.standIn("Stand-in Print Server", "Second Server");
        shadowOf(fierys).clickMenuItem(R.id.action_addFiery);
        // It is added with Skip, without signing in, and the list screen is left again.
        add(next(LoginActivity.class), second.address()).findViewById(R.id.skipButton).performClick();
        back();
        // Stopping the second server makes the app mark it DISCONNECTED.
        second.stop();
        waitUntil("the second server down", () -> FierysViewData.getFierysViewData().getFiery(second.address()).getStatus() == Fiery.FieryStatus.DISCONNECTED);

        Activity form = open(share("Shared.pdf"));
        Spinner workflows = form.findViewById(R.id.workflowsSpinner);
        // Waiting for the first server's three workflows makes sure that the zero count after
        // switching comes from the down server and not from data still loading.
        waitUntil("the first server's workflows", () -> workflows.getCount() == 3);
        ((Spinner) form.findViewById(R.id.fierysSpinner)).setSelection(1);
        idle();
        assertFalse(form.findViewById(R.id.importButton).isEnabled());
        assertEquals(0, workflows.getCount());
    }

    @Test
    public void gateScreensOfASharedFile() throws Exception {
        startServer();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The gates are checked in order. First comes no network, then not registered. Skipping
        // sign-in leads to no server added, and adding a server leads to landscape.
        assertGate(R.string.wifi_down, R.id.connectionErrorOKButton);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertGate(R.string.import_not_registered_info, R.id.launchButton);
        ((FierysActivity) launch()).onSkipSignIn(null);
        assertGate(R.string.import_fiery_not_added_info, R.id.launchButton);
        addServer();
        // "+land" switches the device to landscape, the last gate.
        RuntimeEnvironment.setQualifiers("+land");
        assertGate(R.string.landscape_not_supported, R.id.connectionErrorOKButton);
    }

    /**
     * A gate screen hides the import layout, shows the given info text, and shows the button named
     * for that gate.
     */
    private void assertGate(int info, int button) {
        Activity gate = open(share("Shared.pdf"));
        assertEquals(View.GONE, gate.findViewById(R.id.jobImportLayout).getVisibility());
        assertEquals(app.getString(info), text(gate.findViewById(android.R.id.content), R.id.importErrorInfo));
        assertEquals(View.VISIBLE, gate.findViewById(button).getVisibility());
    }

    @Test
    public void serverAddedAfterLaunchFromTheImportScreenGetsItsJobs() throws Exception {
        startServer();
        // ACTION_VIEW with the URI as data is the other way a file reaches the import screen.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(app, ImportJobActivity.class).setDataAndType(pdf("Shared.pdf"), "application/pdf");
        // From the gate, the launch button opens the server list, where a server is then added.
        open(view).findViewById(R.id.launchButton).performClick();
        next(FierysActivity.class);
        shadowOf((ListView) addServer().findViewById(R.id.fierysList)).performItemClick(0);
        FieryJobsActivity jobs = jobsOf(next(FieryDetailsActivity.class));
        waitUntil("the server's jobs", () -> texts(jobs.findViewById(android.R.id.content)).contains("Poster.pdf"));
    }

    @Test
    public void refusedUploadEndsWithImportFailed() throws Exception {
        startServer();
        addServer();
        // The server refuses uploads; the notification reports failure and no job id is recorded.
        server.setRefuseUploads(true);
        Activity form = open(share("Refused.pdf"));
        form.findViewById(R.id.importButton).performClick();
        assertEquals(app.getString(R.string.import_failed, "Refused.pdf"), runImportService());
        assertNull(server.lastUpload().jobId());
        waitUntil("the form to close", form::isFinishing);
    }

    @Test
    public void importServiceEndsItsWorkerThreadWhenDestroyed() {
        IntentServiceController<JobImportService> service = Robolectric.buildIntentService(JobImportService.class, new Intent()).create();
        // Reflection reads the service's private mServiceLooper to get its worker thread; after
        // destroy the test waits for that thread to stop.
        Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
        service.destroy();
        waitUntil("the worker thread to end", () -> !worker.isAlive());
    }

    @Test
    public void callerImportsIntoAVirtualQueue() throws Exception {
        startServer();
        addServer();
        // The first connected server, looked up as a Fiery.
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(FierysViewData.getFierysViewData().getConnectedFierys().get(0));
        assertEquals(List.of("VP 2 copies"), fiery.getVirtualPrinters());
        // The virtual printer carries 2 copies and a print action.
        assertEquals(Map.of("num copies", "2", "job action", "print"), fiery.getVirtualPrinterAttributes("VP 2 copies"));
        // Imports with 1 copy into that virtual printer.
        fiery.requestImportJob("Caller.pdf", pdf("Caller.pdf"), "VP 2 copies", 1);
        assertEquals(app.getString(R.string.import_job_success, "Caller.pdf"), runImportService());
        // The upload goes to queue 201 with the caller's 1 copy rather than the printer's 2, and
        // the job action is not sent as a parameter.
        assertEquals(Map.of("queue", "201", "attributes[num copies]", "1"), server.lastUpload().params());
    }
}
