/*
 * Exercises the jobs screens, the details screen's cancel controls and the Fiery job model under
 * Robolectric against the local server from startServer, driving views as a user would and then
 * checking what the screens show and which HTTP requests the server recorded. Many tests open the
 * jobs screen through the details screen's search button, pick a queue tab, then tap or long-press
 * rows by title and confirm the dialog that follows. The app answers asynchronously, so each check
 * first waits on a condition with waitUntil, and requests() sorts what the server recorded so that
 * requests sent in parallel compare in a fixed order. The last tests call Fiery directly through
 * FierysViewData once the server's jobs have been received.
 */
package com.brirolor.fierygo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobAction;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobSort;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryJobsActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.JobsSearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JobsTest extends AppTestCase {

    @Test
    public void jobsScreenListsTheJobsByQueue() throws Exception {
        startServer();
        // Jobs 7 and 8 are removed first so the tab counts below hold, with Process Queue at zero
        // so its empty view can be checked.
        server.removeJob("7");
        server.removeJob("8");
        FieryJobsActivity jobs = jobs();
        // Each tab title carries its queue's job count in parentheses, one tab per line of the
        // joined text.
        assertEquals("Held (3)\nPrinted (2)\nPrint Queue (2)\nProcess Queue (0)\n", texts(jobs.findViewById(R.id.sliding_tabs)));
        String held = texts(tab(jobs, 0));
        // A held row reads title, then pages, paper size, media and a number, then the user; a job
        // with no page count shows "Unknown pages".
        assertTrue(held, held.startsWith("Broken.ps\nUnknown pages, Letter (8.5 x 11 in), Plain, 75\nadmin, "));
        assertTrue(held, held.contains("Poster.pdf\n2 pages, A4, Coated paper, 75\nbob, "));
        // Broken.ps is the first held row and carries the errored-job icon.
        assertEquals(R.drawable.icon_errored_job, icon(tab(jobs, 0).getChildAt(0), R.id.jobStatusImage));
        // An empty queue shows its message and icon beside the list, so both are read from the
        // list's parent view rather than the list itself.
        View processQueue = (View) tab(jobs, 3).getParent();
        assertEquals("No jobs waiting to process\n", texts(processQueue));
        assertEquals(R.drawable.icon_no_process, icon(processQueue, R.id.noJobsImage));
    }

    @Test
    public void jobsScreenOpensForAnAddressItDoesNotKnow() {
        launch();
        // No server was added for this address, yet the screen opens with its subtitle and a
        // visible loading spinner.
        Activity jobs = open(new Intent(RuntimeEnvironment.getApplication(), FieryJobsActivity.class).putExtra("ip", "127.0.0.1:1"));
        assertEquals("Jobs", jobs.getActionBar().getSubtitle());
        assertEquals(View.VISIBLE, jobs.findViewById(R.id.jobsLoadingProgressBar).getVisibility());
    }

    @Test
    public void tappingAFailedJobShowsTheServersErrorText() throws Exception {
        startServer();
        tap(tab(jobs(), 0), "Broken.ps");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Job Errors", shadowOf(dialog).getTitle());
        assertEquals("Broken.ps\nThe file could not be read (undefinedfilename).\n", texts((View) dialog.findViewById(R.id.alertJobName).getParent()));
    }

    @Test
    public void selectedJobIsPrintedOnceConfirmedAndMovesToPrinted() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        // The long press starts the list's selection action mode with Brochure.pdf checked and
        // hands back that mode's menu.
        Menu menu = longPress(tab(jobs, 0), "Brochure.pdf");
        menu.performIdentifierAction(R.id.action_print, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Print the selected jobs?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tab count and the PrintedBy attribute arrive independently, so the wait covers both
        // before anything is asserted.
        waitUntil("the job to be printed", () -> texts(jobs.findViewById(R.id.sliding_tabs)).contains("Printed (3)")
                && requests("/live/api/v1/jobs/1").contains("PUT attributes[PrintedBy]=admin"));
        assertEquals("Held (2)", texts(jobs.findViewById(R.id.sliding_tabs)).split("\n")[0]);
        assertTrue(texts(tab(jobs, 1)).contains("Brochure.pdf"));
        // Printing sends exactly two requests: one PUT setting PrintedBy on the job, then one PUT
        // to its print path with an empty body, recorded as "PUT ".
        assertEquals(List.of("PUT attributes[PrintedBy]=admin"), requests("/live/api/v1/jobs/1"));
        assertEquals(List.of("PUT "), requests("/live/api/v1/jobs/1/print"));
        // Delete from the Printed tab also needs the dialog's confirmation; the Printed count then
        // drops from 3 back to 2.
        longPress(tab(jobs, 1), "Cancelled.pdf").performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the job to be deleted", () -> !texts(tab(jobs, 1)).contains("Cancelled.pdf"));
        assertTrue(texts(jobs.findViewById(R.id.sliding_tabs)).contains("Printed (2)"));
    }

    @Test
    public void actionItemsShowAsTheSelectedJobsAllow() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        ListView held = tab(jobs, 0);
        Menu menu = longPress(held, "Brochure.pdf");
        // The visible actions depend on the whole selection, and each tap below toggles one row in
        // or out of it.
        assertEquals("Print Process Delete", shown(menu));
        tap(held, "Poster.pdf"); // it has a raster
        // Adding Poster.pdf, which has a raster, hides Process.
        assertEquals("Print Delete", shown(menu));
        // Rows are listed in the order they are laid out, Poster.pdf above Brochure.pdf, not in
        // the order they were checked.
        assertEquals(List.of("Poster.pdf", "Brochure.pdf"), shownChecked(held));
        tap(held, "Broken.ps"); // it has an error
        // With an errored job in the selection only Delete remains.
        assertEquals("Delete", shown(menu));
        tap(held, "Poster.pdf");
        tap(held, "Brochure.pdf");
        // Unchecking Poster.pdf and Brochure.pdf leaves Broken.ps selected on its own, which
        // allows Process and Delete.
        assertEquals("Process Delete", shown(menu));
        // A job already in the print queue offers only Cancel.
        assertEquals("Cancel", shown(longPress(tab(jobs, 2), "Catalogue.pdf")));
    }

    @Test
    public void jobSettingsSendTheChangedCopiesThenPrint() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        // Outside action mode a tap on a held job opens its settings dialog.
        tap(tab(jobs, 0), "Brochure.pdf");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) settings.findViewById(R.id.numberPicker)).setValue(3);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the job to be printed with PrintedBy and the new copies", () -> texts(tab(jobs, 1)).contains("Brochure.pdf")
                && requests("/live/api/v1/jobs/1").contains("PUT attributes[PrintedBy]=admin")
                && "3".equals(server.job("1").get("num copies")));
        assertEquals("3", server.job("1").get("num copies"));
        // Sorted order puts PrintedBy before num copies because uppercase 'P' (0x50) sorts ahead
        // of lowercase 'n' (0x6E).
        assertEquals(List.of("PUT attributes[PrintedBy]=admin", "PUT attributes[num copies]=3"), requests("/live/api/v1/jobs/1"));
    }

    @Test
    public void jobSettingsSendOnlyWhatChanged() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        ListView held = tab(jobs, 0);
        tap(held, "Brochure.pdf");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        Spinner presets = settings.findViewById(R.id.presetsSpinner);
        // A job with no preset applied shows the spinner's prompt entry at position 0.
        assertEquals("Apply a preset", presets.getSelectedItem());
        // Position 1 is the preset that the server then records as PresetName Draft, sent as
        // preset=8.
        presets.setSelection(1);
        // idle() lets the spinner's selection listener run before the Process button reads the
        // dialog.
        idle();
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // the stand-in records each request before it applies it
        waitUntil("the process request, PrintedBy and the new preset", () -> requests("/live/api/v1/jobs/1/rip").size() == 1
                && requests("/live/api/v1/jobs/1").contains("PUT attributes[PrintedBy]=admin")
                && "Draft".equals(server.job("1").get("PresetName")));
        // Copies were not touched, so only PrintedBy and the preset are sent.
        assertEquals(List.of("PUT attributes[PrintedBy]=admin", "PUT preset=8"), requests("/live/api/v1/jobs/1"));
        tap(held, "Poster.pdf");
        settings = ShadowAlertDialog.getLatestAlertDialog();
        // Poster.pdf already has the Brochure preset, so its dialog opens with that preset
        // selected.
        assertEquals("Brochure", ((Spinner) settings.findViewById(R.id.presetsSpinner)).getSelectedItem());
        assertEquals(View.GONE, settings.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility()); // it has a raster: no Process
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the print", () -> "done printing".equals(server.job("2").get("status"))
                && requests("/live/api/v1/jobs/2").contains("PUT attributes[PrintedBy]=admin"));
        // With nothing changed, printing Poster.pdf sends PrintedBy alone besides the print
        // itself.
        assertEquals(List.of("PUT attributes[PrintedBy]=admin"), requests("/live/api/v1/jobs/2"));
    }

    @Test
    public void presetEventsKeepEveryPresetInTheOpenSettings() throws Exception {
        // Lowering the job's PresetTimestampModified makes its applied Brochure preset look
        // modified since it was applied, so the spinner selects it as "*Brochure".
        startServer(data -> data.replace("\"PresetTimestampModified\": \"1700000000\"", "\"PresetTimestampModified\": \"1690000000\""));
        tap(tab(jobs(), 0), "Poster.pdf"); // its preset changed since it was applied
        Spinner presets = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presetsSpinner);
        assertEquals("*Brochure", presets.getSelectedItem());
        // A preset event for a new preset reaches the already open dialog.
        server.setPreset("Proof", Map.of("id", "9", "timestamp modified", "1700000900"));
        waitUntil("the new preset", () -> IntStream.range(0, presets.getCount()).mapToObj(presets::getItemAtPosition).anyMatch("Proof"::equals));
        // Proof joins the other presets while the starred entry for the job's own preset stays
        // last.
        assertEquals(List.of("Brochure", "Draft", "Proof", "*Brochure"),
                IntStream.range(0, presets.getCount()).mapToObj(presets::getItemAtPosition).collect(Collectors.toList()));
    }

    /** On a device a filter's results arrive through the main looper, after the screen is laid out; Robolectric's own shadow filters at once. */
    @Implements(Filter.class)
    public static class PostedFilter extends ShadowFilter {
        @Implementation
        @Override
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // Posting to the main looper holds the results back until the looper runs, as on a
            // device, instead of delivering them inside the filter call.
            new Handler(Looper.getMainLooper()).post(() -> super.filter(constraint, listener));
        }
    }

    @Test
    @Config(shadows = PostedFilter.class)
    public void searchListsTheMatchingJobsAcrossTheQueues() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        // The system hands the search field's query to the singleTop jobs screen.
        jobs.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "br"));
        JobsSearchActivity results = next(JobsSearchActivity.class);
        View screen = results.getWindow().getDecorView();
        // The result count view keeps the id serachResults as it is spelled in the layout.
        waitUntil("the results", () -> text(screen, R.id.serachResults).equals("2 results"));
        // "br" matches Broken.ps and Brochure.pdf across the queues; (?s) lets each .* run over
        // the detail lines under a title.
        assertTrue(texts(screen), texts(screen).matches("(?s)2 results\nBroken.ps\n.*\nBrochure.pdf\n.*"));
        // A second query goes to the results screen itself, which reruns the search in place.
        results.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zz"));
        waitUntil("no results", () -> texts(screen).contains("No results for \"zz\""));
        // With no matches the count view is hidden and only the no-results message shows.
        assertEquals(View.GONE, screen.findViewById(R.id.serachResults).getVisibility());
    }

    @Test
    @Config(shadows = PostedFilter.class)
    public void searchResultsKeepTheSelectedJobWhenAnotherArrives() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        jobs.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "br"));
        JobsSearchActivity results = next(JobsSearchActivity.class);
        waitUntil("the results", () -> text(results.getWindow().getDecorView(), R.id.serachResults).equals("2 results"));
        ListView list = ((ListFragment) results.getFragmentManager().findFragmentById(R.id.jobsListFragment)).getListView();
        longPress(list, "Brochure.pdf");
        // The current adapter is kept so the wait can tell when a new job makes the results get
        // filtered again into a new adapter.
        Object before = list.getAdapter();
        server.addJob(Map.of("title", "Newest.pdf", "status", "done spooling", "num pages", "1", "num copies", "1", "username", "admin"));
        waitUntil("the results to be filtered again", () -> list.getAdapter() != before);
        // The checked positions in the rebuilt list still map to Brochure.pdf, so the selection
        // follows the job even if rows move.
        assertEquals(List.of("Brochure.pdf"), IntStream.range(0, list.getCount()).filter(list.getCheckedItemPositions()::get)
                .mapToObj(p -> ((Map<?, ?>) list.getItemAtPosition(p)).get("JOB_TITLE")).collect(Collectors.toList()));
    }

    @Test
    public void detailsScreenCancelsThePrintingAndTheProcessingJob() throws Exception {
        startServer();
        FieryDetailsActivity details = openDetails();
        View page = details.getWindow().getDecorView();
        // Catalogue.pdf is the job printing and Manual.pdf the job processing when the details
        // screen opens.
        waitUntil("the jobs in progress", () -> text(page, R.id.printingJobName).equals("Catalogue.pdf") && text(page, R.id.processingJobName).equals("Manual.pdf"));
        // The click handlers are called directly with a null view, since they do not read it here.
        details.onCancelPrinting(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel the job that is printing?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the printing block to be idle", () -> text(page, R.id.printingJobName).equals("Idle"));
        details.onCancelProcessing(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the processing block to be idle", () -> text(page, R.id.processingJobName).equals("Idle"));
        // Each cancel sends one PUT with an empty body to that job's cancel path: job 6 for
        // printing, job 7 for processing.
        assertEquals(List.of("PUT "), requests("/live/api/v1/jobs/6/cancel"));
        assertEquals(List.of("PUT "), requests("/live/api/v1/jobs/7/cancel"));
    }

    @Test
    public void aStatusEventThatAlsoClearsTheRippingFlagFreesTheProcessingBlock() throws Exception {
        startServer();
        View page = openDetails().getWindow().getDecorView();
        waitUntil("the processing job", () -> text(page, R.id.processingJobName).equals("Manual.pdf"));
        // The server's change method is called reflectively, under the server's monitor, to send
        // one event for job 7 that both marks it done ripping and sets "is ripping?" to no.
        synchronized (server) {
            ReflectionHelpers.callInstanceMethod(server, "change", ClassParameter.from(String.class, "7"),
                    ClassParameter.from(Map.class, new LinkedHashMap<>(Map.of("status", "done ripping", "is ripping?", "no"))));
        }
        waitUntil("the processing block to be idle", () -> text(page, R.id.processingJobName).equals("Idle"));
    }

    @Test
    public void aQueuedJobWhosePrintingIsSuspendedShowsIt() throws Exception {
        startServer();
        FieryJobsActivity jobs = jobs();
        // Opening the print queue tab first means its list is already on screen when the status
        // event arrives.
        tab(jobs, 2);
        server.setJobAttribute("3", "status", "printing suspended");
        // The suspended job shows its title followed by the app's localised printing-suspended
        // text.
        waitUntil("the suspended job", () -> texts(tab(jobs, 2)).contains("Queued.pdf " + string(R.string.printing_suspended)));
    }

    @Test
    public void callersRunTheOtherJobActionsAndListJobsByTitle() throws Exception {
        startServer();
        addServer();
        waitUntil("the jobs", () -> FierysViewData.getFierysViewData().isJobsReceived(server.address()));
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(server.address());
        // Held jobs sorted by title: Brochure.pdf, Broken.ps, Poster.pdf.
        assertEquals(List.of("Brochure.pdf", "Broken.ps", "Poster.pdf"), fiery.getJobTitles(JobState.JOB_STATE_HELD, JobSort.JOB_SORT_TITLE));
        // Hold moves Queued.pdf into Held, Duplicate adds a second Broken.ps there, Archive takes
        // Invoice.pdf out of Printed, and Print Next sends Poster.pdf on to Printed.
        act(fiery, "Queued.pdf", JobState.JOB_STATE_WAITING_TO_PRINT, JobAction.JOB_ACTION_HOLD);
        act(fiery, "Broken.ps", JobState.JOB_STATE_HELD, JobAction.JOB_ACTION_DUPLICATE);
        act(fiery, "Invoice.pdf", JobState.JOB_STATE_PRINTED, JobAction.JOB_ACTION_ARCHIVE);
        act(fiery, "Poster.pdf", JobState.JOB_STATE_HELD, JobAction.JOB_ACTION_PRINT_NEXT);
        waitUntil("the jobs to move", () -> fiery.getJobTitles(JobState.JOB_STATE_PRINTED, JobSort.JOB_SORT_TITLE).equals(List.of("Cancelled.pdf", "Poster.pdf")));
        assertEquals(List.of("Brochure.pdf", "Broken.ps", "Broken.ps", "Queued.pdf"), fiery.getJobTitles(JobState.JOB_STATE_HELD, JobSort.JOB_SORT_TITLE));
        // Job 4 is Invoice.pdf; archiving it sets its server status to archived.
        assertEquals("archived", server.job("4").get("status"));
        act(fiery, "Brochure.pdf", JobState.JOB_STATE_HELD, JobAction.JOB_ACTION_RIP_NEXT);
        // Rip Next gives job 1 a preview while it stays in the Held list.
        waitUntil("the job to be processed", () -> fiery.hasJobPreview("1") && fiery.getJobTitles(JobState.JOB_STATE_HELD, JobSort.JOB_SORT_TITLE).contains("Brochure.pdf"));
    }

    @Test
    public void jobsWithoutATitleAreListedLastByTitle() throws Exception {
        startServer(data -> data.replace("\"title\": \"Poster.pdf\"", "\"title\": \"\""));
        // A job whose title is empty sorts after every titled job.
        assertEquals(List.of("Brochure.pdf", "Broken.ps", ""), connected().getJobTitles(JobState.JOB_STATE_HELD, JobSort.JOB_SORT_TITLE));
    }

    @Test
    public void aChangedDoneTimeMovesThePrintedJob() throws Exception {
        startServer();
        Fiery fiery = connected();
        // Time order puts job 4, Invoice.pdf, ahead of Cancelled.pdf.
        assertEquals(List.of("Invoice.pdf", "Cancelled.pdf"), fiery.getJobTitles(JobState.JOB_STATE_PRINTED, JobSort.JOB_SORT_TIME));
        // A new done-printing time for job 4 puts it after Cancelled.pdf in time order.
        server.setJobAttribute("4", "timestamp done printing", "1699970000");
        waitUntil("the job to move", () -> fiery.getJobTitles(JobState.JOB_STATE_PRINTED, JobSort.JOB_SORT_TIME).equals(List.of("Cancelled.pdf", "Invoice.pdf")));
    }

    @Test
    public void thePrintQueueKeepsItsOrderPastNineJobs() throws Exception {
        startServer();
        Fiery fiery = connected();
        // Queue indexes 2 and 10 must order as numbers: compared as strings "10" would sort before
        // "2" and Tenth.pdf would come second.
        server.addJob(Map.of("title", "Second.pdf", "status", "waiting to print", "queue index", "2", "num pages", "1", "num copies", "1"));
        server.addJob(Map.of("title", "Tenth.pdf", "status", "waiting to print", "queue index", "10", "num pages", "1", "num copies", "1"));
        waitUntil("the new jobs", () -> fiery.getJobTitles(JobState.JOB_STATE_WAITING_TO_PRINT, JobSort.JOB_SORT_TIME).size() == 3);
        assertEquals(List.of("Queued.pdf", "Second.pdf", "Tenth.pdf"), fiery.getJobTitles(JobState.JOB_STATE_WAITING_TO_PRINT, JobSort.JOB_SORT_TIME));
    }

    private static void act(Fiery fiery, String title, JobState state, JobAction action) {
        // The job is named by its row in that state's title-sorted list, and the same state and
        // sort are passed so Fiery reads the row against the same list; a title that is not listed
        // gives index -1 from indexOf.
        fiery.requestJobAction(fiery.getJobTitles(state, JobSort.JOB_SORT_TITLE).indexOf(title), action, state, JobSort.JOB_SORT_TITLE);
    }

    // ------------------------------------------------------------------ helpers

    /** The server, added and with its jobs in. */
    private Fiery connected() {
        addServer();
        waitUntil("the jobs", () -> FierysViewData.getFierysViewData().isJobsReceived(server.address()));
        // Returns the Fiery only after isJobsReceived is true, so callers can read job lists
        // straight away.
        return FierysViewData.getFierysViewData().getFiery(server.address());
    }

    /** The jobs screen, once its job list has arrived. */
    private FieryJobsActivity jobs() {
        // The jobs screen is reached as a user would, through the details screen's search button.
        openDetails().findViewById(R.id.searchJobsButton).performClick();
        FieryJobsActivity jobs = next(FieryJobsActivity.class);
        // The pager becomes visible once the job list is in; before that the loading spinner
        // shows.
        waitUntil("the job list", () -> jobs.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        return jobs;
    }

    /** Taps the tab at that position and returns its list. */
    private static ListView tab(Activity jobs, int position) {
        ((ViewGroup) ((ViewGroup) jobs.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(position).performClick();
        // idle() lets the tab click switch the pager and create that page's fragment before it is
        // looked up.
        idle();
        // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives
        // the page fragment it creates at that position.
        return ((ListFragment) jobs.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).getListView();
    }

    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is a map, and the title is read from its JOB_TITLE key.
            if (title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("JOB_TITLE"))) {
                return i;
            }
        }
        // An AssertionError naming the title fails the test when no row matches.
        throw new AssertionError(title + " is not listed");
    }

    private static void tap(ListView list, String title) {
        int position = row(list, title);
        // getChildAt counts only the rows on screen, so the child index is the position minus the
        // first visible position: position 5 with row 3 first visible is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses the row, as a user starting a selection does, and returns the action mode's menu. */
    private static Menu longPress(ListView list, String title) {
        int position = row(list, title);
        // AbsListView's performLongPress is called reflectively with the row's view, position and
        // id, as a real long press would call it.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress",
                ClassParameter.from(View.class, list.getChildAt(position - list.getFirstVisiblePosition())),
                ClassParameter.from(int.class, position), ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
        idle();
        // In its multiple-choice modal mode the list keeps the action mode it started in
        // mChoiceActionMode, whose menu holds the selection actions.
        return ReflectionHelpers.<ActionMode>getField(list, "mChoiceActionMode").getMenu();
    }

    private static int icon(View view, int id) {
        // getCreatedFromResId gives the resource id the shown drawable was loaded from, so icons
        // compare by resource.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The titles of the rows that draw their checked background. */
    private static List<String> shownChecked(ListView list) {
        // A checked row draws lightBlue; getCurrent reads the drawable a state-list background is
        // showing now.
        int checked = list.getResources().getColor(R.color.lightBlue);
        return IntStream.range(0, list.getChildCount()).mapToObj(list::getChildAt)
                .filter(row -> row.getBackground().getCurrent() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground().getCurrent()).getColor() == checked)
                .map(row -> text(row, R.id.jobName)).collect(Collectors.toList());
    }

    private static String shown(Menu menu) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // Visible item titles are joined by single spaces, for example "Print Delete".
                items.append(items.length() > 0 ? " " : "").append(menu.getItem(i).getTitle());
            }
        }
        return items.toString();
    }

    /** The requests to that path, "METHOD body" in alphabetical order (the app sends them in parallel). */
    private List<String> requests(String path) {
        // Alphabetical sorting gives a fixed order whatever order parallel requests reached the
        // server.
        return server.requests().stream().filter(r -> r.path().equals(path)).map(r -> r.method() + " " + r.body()).sorted().collect(Collectors.toList());
    }
}
