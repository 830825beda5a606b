/*
 * Robolectric tests of the server list and the details screen against a local PrintServerStandIn.
 * They change the server's device status, job attributes or running state. Because the app
 * refreshes asynchronously, they then poll with `waitUntil` until the row, icon or page shows the
 * expected state. `waitForRow`, `tapRow` and `status` read row 0 of the list, so each test works
 * with the first server added. The swipe test starts a second server and stops it in `finally`.
 */
package com.brirolor.fierygo;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brirolor.fierygo.fieryui.FieryConsumables;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryJobsActivity;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import printserver.PrintServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server list's live status, reconnecting, removing a server, and a server's details. */
public class ServerListTest extends AppTestCase {

    @Test
    public void rowFollowsTheServersLiveStatus() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        waitForConnection(fierys.findViewById(R.id.fierysList), server.address());
        // With only a warning, the row still shows the printing state.
        server.setDeviceStatus(78, "Toner low"); // a warning does not hide printing, an error does
        waitForRow(fierys, R.string.printing, R.drawable.icon_fiery_printing);
        server.setDeviceStatus(77, "Paper jam");
        waitForRow(fierys, R.string.error, R.drawable.icon_fiery_error);
        // Once job "6" is done printing and the 77 message is cleared, the row drops from printing
        // or error to warning.
        server.setJobAttribute("6", "status", "done printing");
        server.setDeviceStatus(77, "");
        waitForRow(fierys, R.string.warning, R.drawable.icon_fiery_warning);
    }

    @Test
    public void stoppedServerReconnectsFromItsRowAndFromItsDetails() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        waitForConnection(fierys.findViewById(R.id.fierysList), server.address());
        // While stopped, the row must show disconnected. Restarting on the same port keeps the
        // saved address valid.
        server.stop();
        waitForRow(fierys, R.string.disconnected, R.drawable.icon_fiery_dc);
        server.start(server.port());
        // Tapping a disconnected row starts a reconnect rather than opening details; the status
        // reads connecting at once.
        tapRow(fierys, 0);
        assertEquals(string(R.string.connecting), status(fierys));
        waitForConnection(fierys.findViewById(R.id.fierysList), server.address());

        // Once connected, the same tap opens the details screen.
        tapRow(fierys, 0);
        View page = next(FieryDetailsActivity.class).findViewById(R.id.fieryDetailsView);
        server.stop();
        // The details page shows its own connect button when the server goes down, and a click on
        // it reconnects.
        waitUntil("the details to show the server down", () -> page.findViewById(R.id.connectButton).isShown());
        assertEquals(string(R.string.disconnected), text(page, R.id.disconnectText));
        server.start(server.port());
        page.findViewById(R.id.connectButton).performClick();
        waitUntil("the details to reconnect", () -> page.findViewById(R.id.fieryConnectView).isShown());
    }

    @Test
    public void removedServerIsLoggedOutAndTheWelcomeScreenReturns() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        ListView list = fierys.findViewById(R.id.fierysList);
        // The long click on row 0 starts the action mode. The test reads it through reflection on
        // `mActionMode` to trigger Delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(fierys, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.fiery_action_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Stand-in Print Server from the list?", shadowOf(confirm).getMessage().toString());
        // Confirming must send a logout to the server, empty the list and show the welcome layout
        // again.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the logout", () -> server.requests().toString().contains("POST /live/logout"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, fierys.findViewById(R.id.welcomeLayout).getVisibility());
    }

    @Test
    public void detailsShowQueuesAndProgressAndSwipeBetweenServers() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        // A second server, from the same JSON with its name replaced so both can be told apart in
        // the title.
        PrintServerStandIn second = ServersTest.standIn("Stand-in Print Server", "Second Server");
        try {
            shadowOf(fierys).clickMenuItem(R.id.action_addFiery);
            // Adds the second server through the menu and skips the photo step; `back` returns to
            // the list.
            add(next(LoginActivity.class), second.address()).findViewById(R.id.skipButton).performClick();
            back();
            waitForConnection(fierys.findViewById(R.id.fierysList), server.address());
            tapRow(fierys, 0);
            FieryDetailsActivity details = next(FieryDetailsActivity.class);
            View page = details.findViewById(R.id.fieryDetailsView);
            // The server reports a job in progress. The page must show its progress, and each
            // queue counter shows "01".
            waitUntil("the progress", () -> texts(page).contains("Page 3 of 8"));
            assertEquals("01", ((TextView) ((TextSwitcher) page.findViewById(R.id.printingTextSwitcher)).getCurrentView()).getText());
            assertEquals("01", ((TextView) ((TextSwitcher) page.findViewById(R.id.processingTextSwitcher)).getCurrentView()).getText());
            assertTrue(texts(page), texts(page).contains("Catalogue.pdf\nUser: operator\n30%\nSheet 6 of 20\nCopy 1 of 2\n"));
            assertTrue(texts(page), texts(page).contains("Manual.pdf\nUser: admin\n37%\nPage 3 of 8\n"));

            details.findViewById(R.id.searchJobsButton).performClick();
            // The two buttons only start activities, so the test checks the component of each
            // started intent.
            assertEquals(FieryJobsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
            details.findViewById(R.id.tonerAndTrayButton).performClick();
            assertEquals(FieryConsumables.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

            // One page-control dot per server.
            assertEquals(2, ((ViewGroup) details.findViewById(R.id.fierysPageControlLayout)).getChildCount());
            ViewPager pager = details.findViewById(R.id.fierys_pager);
            pager.beginFakeDrag();
            // A fake drag of 60 percent of the width to the left, past half a page, so the pager
            // settles on the next page.
            pager.fakeDragBy(-0.6f * pager.getWidth());
            pager.endFakeDrag();
            waitUntil("the second server's page", () -> pager.getCurrentItem() == 1);
            assertEquals("Second Server", details.getTitle().toString());
        } finally {
            second.stop();
        }
    }

    /**
     * Uses the child at the row's index, so the row must be laid out on screen; position and id
     * are both passed as `row`.
     */
    private static void tapRow(FierysActivity fierys, int row) {
        ListView list = fierys.findViewById(R.id.fierysList);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @SuppressWarnings("unchecked")
    private static String status(FierysActivity fierys) {
        // Each adapter item is a map; its "status" entry is the row's status text. The cast is
        // unchecked.
        return (String) ((Map<String, Object>) ((ListView) fierys.findViewById(R.id.fierysList)).getAdapter().getItem(0)).get("status");
    }

    /**
     * Polls until row 0 shows the status string and a status drawable created from the given
     * resource id. Text alone would not tell which icon is set.
     */
    private static void waitForRow(FierysActivity fierys, int status, int icon) {
        waitUntil(string(status), () -> {
            View row = ((ListView) fierys.findViewById(R.id.fierysList)).getChildAt(0);
            ImageView image = row.findViewById(R.id.fieryStatusImage);
            return text(row, R.id.fieryStatus).equals(string(status))
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == icon;
        });
    }
}
