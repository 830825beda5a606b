/*
 * Robolectric tests of the large-screen landscape layouts. Here the main screen shows servers as
 * cells in a single row, with toner and tray fragments for the selected server. The details screen
 * shows printing, processing and job queues side by side, and a preview screen can print or delete
 * a job. Tests reach these screens through onboarding and `addServerInDialog`. They poll with
 * `waitUntil` while servers change status, tray levels or job attributes. Some tests check
 * SingleRowGridLayout on its own, with cells added and none selected, where the selected index is
 * -1.
 */
package com.brirolor.fierygo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirolor.fierygo.fiery.FieryUIInterface;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.PreviewActivity;
import com.brirolor.fierygo.slidingtabs.SingleRowGridLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import printserver.PrintServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers select the large landscape resources, which give these tests their grid and
 * fragment layouts.
 */
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TabletTest extends AppTestCase {

    @Test
    public void mainScreenShowsTheServersInARowWithTheSelectedOnesConsumables() throws Exception {
        // Two servers, added in order, so cell 0 is `first` and cell 1 is `second`.
        PrintServerStandIn first = startServer();
        PrintServerStandIn second = startServer();
        try {
            FierysActivity fierys = (FierysActivity) launch();
            fierys.onSkipSignIn(null);
            fierys.onGetStarted(null);
            addServerInDialog(first.address());
            shadowOf(top()).clickMenuItem(R.id.action_addFiery);
            fierys = addServerInDialog(second.address());
            ViewGroup cells = fierys.findViewById(R.id.gridItemLayout);
            waitForConnection(cells.getChildAt(0), first.address());
            first.setDeviceStatus(78, "Toner low"); // a warning does not hide printing
            second.setDeviceStatus(77, "Paper jam");
            first.setTrayLevel("Tray1", 5);
            waitUntil("the second server's error", () -> texts(cells.getChildAt(1)).contains("Error\nPaper jam"));
            waitUntil("the first server's printing", () -> texts(cells.getChildAt(0)).contains("Printing\nCatalogue.pdf\nUser: operator\nSheet 6 of 20\nCopy 1 of 2\n"));
            // Each cell's background color follows its server's state, compared with the app's
            // color resources.
            assertEquals(color(fierys, R.color.fieryCellPrinting), color(cells.getChildAt(0)));
            assertEquals(color(fierys, R.color.fieryCellError), color(cells.getChildAt(1)));
            assertEquals(View.VISIBLE, fierys.findViewById(R.id.fierysPageControlLayout).getVisibility());
            assertEquals(View.VISIBLE, fierys.findViewById(R.id.arrowImage).getVisibility());
            View trays = fierys.getFragmentManager().findFragmentById(R.id.traysfragment).getView();
            View toners = fierys.getFragmentManager().findFragmentById(R.id.tonersfragment).getView();
            // The toner and tray fragments show one server's consumables; before any cell is
            // tapped, its trays read 60 percent.
            assertTrue(texts(toners), texts(toners).contains("Color Levels (4)\nCyan\n80%"));
            assertTrue(texts(trays), texts(trays).contains("Tray 1") && texts(trays).contains("60%"));

            shadowOf(fierys).clickMenuItem(R.id.action_info);
            AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("About", shadowOf(about).getTitle().toString());
            about.cancel();
            // The first click only selects the first server, so the trays change to its 5 percent
            // and no activity starts. A second click on the same cell opens its details.
            cells.getChildAt(0).performClick();
            waitUntil("the first server's trays", () -> texts(trays).contains("\n5%"));
            assertEquals(null, shadowOf(fierys).peekNextStartedActivity());
            cells.getChildAt(0).performClick();
            assertEquals(first.address(), next(FieryDetailsActivity.class).getIntent().getStringExtra("ip"));
        } finally {
            first.stop();
        }
    }

    @Test
    public void tonerLevelsFollowTheServer() throws Exception {
        startServer();
        FierysActivity fierys = (FierysActivity) launch();
        fierys.onSkipSignIn(null);
        fierys.onGetStarted(null);
        View toners = addServerInDialog(server.address()).getFragmentManager().findFragmentById(R.id.tonersfragment).getView();
        waitUntil("the toners", () -> texts(toners).contains("Cyan\n80%"));
        ((List<Map<String, Object>>) ReflectionHelpers.<Map<String, Map<?, ?>>>getField(server, "data").get("consumables").get("colorants")).get(0).put("level", 5L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the next poll
        waitUntil("the new level", () -> texts(toners).contains("Cyan\n5%"));
    }

    @Test
    public void gridRemovesACellWhileNoneIsSelected() {
        // With three unselected cells, removing index 0 leaves two and no selection.
        SingleRowGridLayout grid = gridWithUnselectedCells(3);
        grid.removeItem(0);
        assertEquals(2, grid.size());
        assertEquals(-1, grid.getSelectedIndex());
    }

    @Test
    public void gridIgnoresRemovingTheSelectionWhenThereIsNone() {
        SingleRowGridLayout grid = gridWithUnselectedCells(2);
        // The selected index is -1, and removing it must leave both cells.
        grid.removeItem(grid.getSelectedIndex());
        assertEquals(2, grid.size());
    }

    @Test
    public void gridScrollsBeforeAnyCellIsSelected() {
        SingleRowGridLayout grid = gridWithUnselectedCells(6);
        View row = grid.findViewById(R.id.scrollGridLayout);
        // Scrolling the row works even though no cell is selected yet.
        row.scrollTo(300, 0);
        assertEquals(300, row.getScrollX());
    }

    @Test
    public void detailsScreenShowsPrintingProcessingAndJobsTogether() throws Exception {
        startServer();
        FieryDetailsActivity details = openTabletDetails();
        View printing = details.getFragmentManager().findFragmentById(R.id.job_printing_info_fragment).getView();
        View processing = details.getFragmentManager().findFragmentById(R.id.job_processing_info_fragment).getView();
        View jobs = details.getFragmentManager().findFragmentById(R.id.jobs_view_pager_fragment).getView();
        waitUntil("the jobs in progress", () -> texts(printing).contains("Catalogue.pdf\nUser: operator\n30%\nSheet 6 of 20\nCopy 1 of 2\n")
                && texts(processing).contains("Manual.pdf\nUser: admin"));
        // The jobs pager's tab titles show each queue's job count.
        assertTrue(texts(jobs), texts(jobs).contains("Held (3)\nPrinted (2)\nPrint Queue (1)\nProcess Queue (1)"));
    }

    @Test
    public void previewShowsTheJobsPagesAndPrintsOrDeletesFromThere() throws Exception {
        // Preview needs mounted external storage. Job "4" is marked as having disk raster; later,
        // the delete from Invoice.pdf's preview goes to job 4.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer().setJobAttribute("4", "has disk raster?", "yes");
        FieryDetailsActivity details = openTabletDetails();
        tapRow(details, "Poster.pdf");
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button of the job's settings dialog opens the preview.
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        PreviewActivity preview = next(PreviewActivity.class);
        ImageView left = preview.findViewById(R.id.jobPreview);
        ImageView right = preview.findViewById(R.id.jobPreview1);
        waitUntil("both pages", () -> left.getDrawable() != null && right.getDrawable() != null);
        Bitmap first = ((BitmapDrawable) left.getDrawable()).getBitmap();
        // A page comes back as a 425x550 bitmap; the server log shows Poster.pdf's page 1 was
        // fetched as job 2.
        assertEquals("425x550", first.getWidth() + "x" + first.getHeight());
        assertTrue(server.requests().toString().contains("GET /live/api/v1/jobs/2/preview/1"));
        shadowOf(preview).clickMenuItem(R.id.action_print);
        // Print returns to the same details instance and closes the settings dialog that led to
        // the preview.
        assertEquals(details, back());
        assertFalse(settings.isShowing());
        waitUntil("the print request", () -> server.requests().toString().contains("PUT /live/api/v1/jobs/2/print"));
        // Jobs are picked by their index in a queue, so the printed queue must settle first.
        waitUntil("Poster.pdf printed", () -> FierysViewData.getFierysViewData().getFiery(server.address())
                .getJobTitles(FieryUIInterface.JobState.JOB_STATE_PRINTED, FieryUIInterface.JobSort.JOB_SORT_TIME).contains("Poster.pdf"));

        // A printed job's settings offer Preview too, and its preview shows that job's page.
        tapRow(details, "Invoice.pdf");
        AlertDialog printed = (AlertDialog) ShadowDialog.getLatestDialog();
        printed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        PreviewActivity invoice = next(PreviewActivity.class);
        waitUntil("its page", () -> ((ImageView) invoice.findViewById(R.id.jobPreview)).getDrawable() != null);
        // Delete from the preview likewise closes that job's dialog and sends a delete for job 4.
        shadowOf(invoice).clickMenuItem(R.id.action_delete);
        back();
        assertFalse(printed.isShowing());
        waitUntil("the delete request", () -> server.requests().toString().contains("PUT /live/api/v1/jobs/4/delete"));
    }

    /** The main screen's grid with no server, and cells added to it as the screen adds them, none selected. */
    private SingleRowGridLayout gridWithUnselectedCells(int cells) {
        Activity fierys = launch();
        SingleRowGridLayout grid = fierys.findViewById(R.id.fierysGridLayout);
        for (int i = 0; i < cells; i++) {
            // attachToRoot is false, so the inflated cell is added only by addItem, as the main
            // screen does.
            grid.addItem(fierys.getLayoutInflater().inflate(R.layout.grid_fierys_cell, grid, false));
        }
        // Lets the grid's posted layout work finish before the test uses it.
        idle();
        return grid;
    }

    private static int color(Activity activity, int id) {
        // The resource color, for comparing with a cell's background.
        return activity.getResources().getColor(id);
    }

    private static int color(View cell) {
        // A cell's background must be a ColorDrawable; any other drawable makes the cast fail.
        return ((ColorDrawable) cell.findViewById(R.id.fieryCellBackgroundView).getBackground()).getColor();
    }

    private FieryDetailsActivity openTabletDetails() {
        FierysActivity fierys = (FierysActivity) launch();
        fierys.onSkipSignIn(null);
        fierys.onGetStarted(null);
        fierys = addServerInDialog(server.address());
        View grid = fierys.findViewById(R.id.fierysGridLayout);
        // With one server it is already selected, so a single click on its cell opens details.
        waitForConnection(grid, server.address());
        ((ViewGroup) fierys.findViewById(R.id.gridItemLayout)).getChildAt(0).performClick();
        FieryDetailsActivity details = next(FieryDetailsActivity.class);
        // Returns only once the job lists show Poster.pdf, which the preview test taps.
        waitUntil("the jobs", () -> texts(details.getWindow().getDecorView()).contains("Poster.pdf"));
        return details;
    }

    /** Taps the row with the title in the first list that shows it. */
    private static void tapRow(Activity activity, String title) {
        // pop takes from the head and add appends at the tail, so lists are searched in
        // breadth-first order.
        Deque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (texts(list.getChildAt(i)).contains(title)) {
                        // Child index i becomes an adapter position by adding the first visible
                        // position; the id passed is 0.
                        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                        idle();
                        return;
                    }
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        // Fails the test if no list shows the title.
        fail("no row " + title);
    }
}
