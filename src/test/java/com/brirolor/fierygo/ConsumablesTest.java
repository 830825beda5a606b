/*
 * Tests the consumables screen (toner and tray levels) and the details button that turns red on a
 * low level. The server's data can be edited as text before it starts, through the function passed
 * to startServer, or changed while it runs, through setTrayLevel or by reflection on its data map.
 * The screen is read as the joined text of its views through texts(), and waits poll until the app
 * catches up with a tray event or a poll. Counting consumables requests with polls() checks that
 * the app polls once a minute.
 */
package com.brirolor.fierygo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fieryui.FieryConsumables;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConsumablesTest extends AppTestCase {

    @Test
    public void consumablesShowTonersAndTraysAndFollowTrayEvents() throws Exception {
        startServer();
        Button button = openDetails().findViewById(R.id.tonerAndTrayButton);
        // The button's icon is read as the resource id of its left drawable; the Yellow toner at
        // 9% makes it the error icon.
        waitUntil("the low toner to turn the button red", () -> icon(button) == R.drawable.icon_bt_consumables_error);
        button.performClick();
        FieryConsumables consumables = next(FieryConsumables.class);
        View screen = consumables.findViewById(android.R.id.content);
        // One tray row as text: name, paper name, size with paper type, weight and feed edge, then
        // level.
        String tray2 = "Tray 2\nCoated Gloss 120\n(8.50in x 11.00in), Coated paper, 120, SEF\n20%";
        waitUntil("the trays", () -> texts(screen).contains(tray2));
        String shown = texts(screen);
        assertTrue(shown, shown.contains("Color Levels (4)\nCyan\n80%\nMagenta\n55%\nYellow\n9%\nBlack\n70%\n"));
        assertTrue(shown, shown.contains("Trays (2)\nTray 1\nUnassigned\n"));
        ViewGroup toners = consumables.findViewById(R.id.tonersLinearlayout);
        // Toner row 0 is Cyan at 80% and shows no low marker; row 2 is Yellow at 9% and shows one,
        // on a yellow swatch.
        assertEquals(View.INVISIBLE, toners.getChildAt(0).findViewById(R.id.lowTonerImage).getVisibility());
        assertEquals(View.VISIBLE, toners.getChildAt(2).findViewById(R.id.lowTonerImage).getVisibility());
        assertEquals(Color.YELLOW, ((ColorDrawable) toners.getChildAt(2).findViewById(R.id.tonerColorView).getBackground()).getColor());

        // A tray event setting Tray1 to 5% changes its row to "LEF\n5%" and turns its level text
        // red.
        server.setTrayLevel("Tray1", 5);
        waitUntil("the tray event", () -> texts(screen).contains("LEF\n5%"));
        assertEquals(Color.RED, trayLevelColour(consumables, 0));
    }

    @Test
    public void tenPercentOrLessIsLow() throws Exception {
        // The served level 9 (Yellow in the first test) becomes 11, so no toner is low and only
        // tray levels decide the button's icon.
        startServer(data -> data.replace("\"level\": 9,", "\"level\": 11,"));
        Button button = openDetails().findViewById(R.id.tonerAndTrayButton);
        waitUntil("the trays", () -> FierysViewData.getFierysViewData().getFiery(server.address()).getTrays().size() == 2);
        // The threshold is traced both ways: 10% turns the button red and 11% turns it back, so
        // "low" means at most 10.
        server.setTrayLevel("Tray1", 10);
        waitUntil("a tray at 10% to turn the button red", () -> icon(button) == R.drawable.icon_bt_consumables_error);
        server.setTrayLevel("Tray1", 11);
        waitUntil("a tray at 11% to turn it back", () -> icon(button) == R.drawable.icon_bt_consumables);

        button.performClick();
        FieryConsumables consumables = next(FieryConsumables.class);
        ViewGroup toners = consumables.findViewById(R.id.tonersLinearlayout);
        // At 11% the toner row shows no low marker.
        assertEquals("11%", text(toners.getChildAt(2), R.id.tonerLevel));
        assertEquals(View.INVISIBLE, toners.getChildAt(2).findViewById(R.id.lowTonerImage).getVisibility());
        // A tray at 11% has black level text, and the same tray drops to red once it reaches 10%.
        assertEquals(Color.BLACK, trayLevelColour(consumables, 0));
        server.setTrayLevel("Tray1", 10);
        waitUntil("a tray at 10% to show red", () -> trayLevelColour(consumables, 0) == Color.RED);
    }

    @Test
    public void aTrayWhosePaperCatalogEntryIsGoneStillFollowsTrayEvents() throws Exception {
        // The tray's pcmid in the served data changes from "12" to "13"; a tray event must still
        // reach the screen.
        startServer(data -> data.replace("\"pcmid\": \"12\"", "\"pcmid\": \"13\""));
        trayEventShows();
    }

    @Test
    public void aServerTextAnsweredAsANumberLetsTrayEventsShow() throws Exception {
        // Adds an entry whose value is the number 120 rather than a string, next to the "Idle"
        // entry; tray events must still show.
        startServer(data -> data.replace("\"Idle\": \"Idle\"", "\"120|EFMediaWeight\": 120, \"Idle\": \"Idle\""));
        trayEventShows();
    }

    @Test
    public void aReconnectionKeepsOnePollAMinute() throws Exception {
        startServer();
        FieryDetailsActivity details = openDetails();
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(server.address());
        waitUntil("the event stream", () -> server.openWebSockets() == 1);
        server.closeWebSockets();
        waitUntil("the server to disconnect", () -> fiery.getStatus() == Fiery.FieryStatus.DISCONNECTED);
        details.findViewById(R.id.connectButton).performClick();
        // Two polls, one on the first connection and one after the reconnect, plus two trays
        // confirm that the data arrived again.
        waitUntil("the consumables again", () -> polls() == 2 && fiery.getTrays().size() == 2);
        // The pauses let background requests settle before and after the main looper's clock moves
        // 60 seconds. Exactly 3 polls means the reconnect did not leave a second timer running,
        // which would have made 4.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil("the poll a minute later", () -> polls() >= 3);
        Thread.sleep(500);
        assertEquals(3, polls());
    }

    @Test
    public void aTrayNoLongerReportedLeavesTheList() throws Exception {
        startServer();
        openDetails().findViewById(R.id.tonerAndTrayButton).performClick();
        View screen = next(FieryConsumables.class).findViewById(android.R.id.content);
        waitUntil("the trays", () -> texts(screen).contains("Tray 2\nCoated Gloss 120"));
        ((List<?>) ReflectionHelpers.<Map<String, Map<?, ?>>>getField(server, "data").get("consumables").get("trays")).remove(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the next poll
        waitUntil("the poll", () -> texts(screen).contains("Trays (1)"));
        assertFalse(texts(screen), texts(screen).contains("Tray 2"));
    }

    /**
     * Shared by the two tests with altered data: opens consumables, sends a tray event, and waits
     * for it on screen.
     */
    private void trayEventShows() {
        openDetails().findViewById(R.id.tonerAndTrayButton).performClick();
        View screen = next(FieryConsumables.class).findViewById(android.R.id.content);
        server.setTrayLevel("Tray1", 5);
        waitUntil("the tray event", () -> texts(screen).contains("LEF\n5%"));
    }

    /**
     * Counts exact "GET /live/api/v1/consumables" requests, one per poll.
     */
    private long polls() {
        return server.requests().stream().filter(r -> r.toString().equals("GET /live/api/v1/consumables")).count();
    }

    /**
     * Colour of a tray row's level text: red at 10% or less, black at 11% in these tests.
     */
    private static int trayLevelColour(FieryConsumables consumables, int row) {
        ViewGroup trays = consumables.findViewById(R.id.traysGridView);
        return ((TextView) trays.getChildAt(row).findViewById(R.id.trayLevel)).getCurrentTextColor();
    }

    private static int icon(Button button) {
        // Index 0 of getCompoundDrawables() is the left drawable; its shadow gives the resource it
        // was loaded from.
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }
}
