/*
 * Checks that server events reach the screens listening for them: job, job-progress, device and
 * preset events on the details and jobs screens. It also checks that a rip-progress message
 * without page counts does not stop later events, that losing the server closes the screens of it
 * and marks it disconnected until Connect is pressed, and that server texts are shown localised.
 * Each step changes the server, then waits for the visible text to follow.
 */
package com.brirolor.fierygo;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fieryui.FieryConsumables;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryJobsActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LiveUpdatesTest extends AppTestCase {

    @Test
    public void eventsReachTheScreensThatListen() throws Exception {
        startServer();
        FieryDetailsActivity details = openDetails();
        View page = details.findViewById(R.id.fierys_pager);
        // Catalogue.pdf, printed by operator, starts at 30%.
        waitUntil("the printing job", () -> texts(page).contains("Catalogue.pdf\nUser: operator\n30%\n"));
        server.addJob(Map.of("title", "New.pdf", "status", "waiting to print", "queue index", "2", "num pages", "1", "num copies", "1"));
        // The added job joins the print queue, and its block then reads 02.
        waitUntil("the job event", () -> texts(page).startsWith("Print Queue\n02\n"));
        server.setJobAttribute("6", "total pages printed", 12);
        // 12 pages printed by job 6 raises it to 60%, Sheet 12 of 20, Copy 2 of 2; 12 of 20 is
        // 60%.
        waitUntil("the job-progress event", () -> texts(page).contains("60%\nSheet 12 of 20\nCopy 2 of 2\n"));
        server.setDeviceStatus(77, "Paper jam");
        // Device event id 77 shows as Error with the server's message.
        waitUntil("the device event", () -> texts(page).contains("Error\nPaper jam\n"));

        details.findViewById(R.id.searchJobsButton).performClick();
        ListView held = next(FieryJobsActivity.class).findViewById(android.R.id.list);
        waitUntil("the held jobs", () -> held.getCount() == 3);
        // The third held job is clicked with no row view, which opens its settings dialog.
        held.performItemClick(null, 2, 2);
        idle();
        Spinner presets = ShadowDialog.getLatestDialog().findViewById(R.id.presetsSpinner);
        server.setPreset("Rush", Map.of("id", "9", "timestamp modified", "1700002000"));
        // The count reaching 4 means the Rush preset reached the open dialog, inserted at position
        // 2.
        waitUntil("the preset event", () -> presets.getCount() == 4);
        assertEquals("Rush", presets.getItemAtPosition(2));
    }

    @Test
    public void aRipProgressWithoutPageCountsKeepsTheEventsComing() throws Exception {
        startServer();
        View page = openDetails().findViewById(R.id.fierys_pager);
        // Waiting for the single open event stream makes sure the pushed message below is
        // received.
        waitUntil("the event stream", () -> server.openWebSockets() == 1);
        // A rip-progress message for job 7 with no page fields is pushed raw through the server's
        // push method.
        ReflectionHelpers.callInstanceMethod(server, "push", ClassParameter.from(Object.class,
                Map.of("jobprogress", Map.of("type", "rip-progress", "job_id", "7", "title", "Manual.pdf"))));
        server.setDeviceStatus(77, "Paper jam");
        // The device event that follows still shows, so the stream kept running after the partial
        // message.
        waitUntil("the device event", () -> texts(page).contains("Error\nPaper jam\n"));
    }

    @Test
    public void serverDownDisconnectsAndClosesTheScreensOfIt() throws Exception {
        startServer();
        FieryDetailsActivity details = openDetails();
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(server.address());
        details.findViewById(R.id.tonerAndTrayButton).performClick();
        FieryConsumables consumables = next(FieryConsumables.class);
        waitUntil("the event stream", () -> server.openWebSockets() == 1);
        // Closing the event stream closes the consumables screen and leaves the details screen
        // showing Disconnected.
        server.closeWebSockets();
        waitUntil("the consumables screen to close", consumables::isFinishing);
        assertSame(details, back());
        assertEquals(Fiery.FieryStatus.DISCONNECTED, fiery.getStatus());
        assertTrue(texts(details.findViewById(R.id.fierys_pager)).contains("Disconnected"));

        // Connect restores the connection; stopping the server afterwards closes the jobs screen
        // and disconnects again.
        details.findViewById(R.id.connectButton).performClick();
        waitUntil("the reconnection", () -> fiery.getStatus() == Fiery.FieryStatus.CONNECTED);
        details.findViewById(R.id.searchJobsButton).performClick();
        FieryJobsActivity jobs = next(FieryJobsActivity.class);
        server.stop();
        waitUntil("the jobs screen to close", jobs::isFinishing);
        assertEquals(Fiery.FieryStatus.DISCONNECTED, fiery.getStatus());
    }

    @Test
    public void serverTextsAreLocalised() throws Exception {
        startServer();
        FieryDetailsActivity details = openDetails();
        server.setDeviceStatus(77, "Cover open");
        // The server's "Cover open" message shows as the app's own localised sentence.
        waitUntil("the device message", () -> texts(details.findViewById(R.id.fierys_pager)).contains("Error\nThe front cover is open.\n"));

        details.findViewById(R.id.searchJobsButton).performClick();
        ListView held = next(FieryJobsActivity.class).findViewById(android.R.id.list);
        waitUntil("the held jobs", () -> held.getCount() == 3);
        assertTrue(texts(held), texts(held).contains("Brochure.pdf\n4 pages, Letter (8.5 x 11 in), Plain, 75\n"));
    }
}
