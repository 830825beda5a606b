/*
 * Checks how device events turn into notifications: the count badge on the details and consumables
 * screens, the notifications list and its way back to the details screen of the server, and how an
 * event's id and message map to the status in the DEVICE_NOTIFICATION local broadcast. Device
 * events come from the server's setDeviceStatus; a receiver registered in the test records each
 * broadcast as "status message", and publishes() asserts the first broadcast after each event.
 */
package com.brirolor.fierygo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.brirolor.fierygo.fieryui.FieryConsumables;
import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryNotificationsActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.Notifications;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestCase {

    @Test
    public void deviceWarningIsNotifiedAndLeadsBackToItsServer() throws Exception {
        startServer();
        FieryDetailsActivity details = openDetails();
        // With no events yet the notifications screen shows its empty view, and the badge uses the
        // no-notification icon.
        details.findViewById(R.id.notif_image).performClick();
        FieryNotificationsActivity empty = next(FieryNotificationsActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noNotificationsView).getVisibility());
        shadowOf(empty).clickMenuItem(android.R.id.home);
        back();
        assertEquals(R.drawable.icon_ab_no_notification, badge(details));

        server.setDeviceStatus(78, "Paper low");
        // A warning with id 78 gives the badge a count of 1 and the notification icon.
        waitUntil("the badge to count it", () -> text(details.getWindow().getDecorView(), R.id.notif_count).equals("1"));
        assertEquals(R.drawable.icon_ab_notification, badge(details));
        details.findViewById(R.id.tonerAndTrayButton).performClick();
        FieryConsumables consumables = next(FieryConsumables.class);
        // The consumables screen shows the same count.
        assertEquals("1", text(consumables.getWindow().getDecorView(), R.id.notif_count));
        consumables.findViewById(R.id.notif_image).performClick();
        FieryNotificationsActivity notifications = next(FieryNotificationsActivity.class);
        ListView list = notifications.getListView();
        assertEquals("Stand-in Print Server\nPaper low\nabout 1 minute ago\n", texts(list.getChildAt(0)));

        // Clicking a notification returns to the details screen of its server and clears the
        // server to switch to.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertSame(details, back());
        assertNull(FierysViewData.getFierysViewData().getSwitchServerIp());
    }

    private static int badge(Activity activity) {
        // The badge is the notification image's background, compared by the resource it was loaded
        // from.
        return shadowOf(activity.findViewById(R.id.notif_image).getBackground()).getCreatedFromResId();
    }

    @Test
    public void deviceEventIdAndMessageMapToStatus() throws Exception {
        startServer();
        List<String> published = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Map<?, ?> device = (Map<?, ?>) intent.getSerializableExtra("DEVICE_NOTIFICATION");
                published.add(device.get("status") + " " + device.get("message"));
            }
        }, new IntentFilter("DEVICE_NOTIFICATION"));
        openDetails();
        // The first device event is DeviceOK Idle; it is cleared so later checks start from an
        // empty list.
        waitUntil("the first device event", () -> published.contains("DeviceOK Idle"));
        published.clear();

        publishes(published, 78, "Paper low", "DeviceWarning Paper low");
        // Id 78 maps to DeviceWarning and id 77 to DeviceError.
        publishes(published, 77, "Paper jam", "DeviceError Paper jam");
        server.setDeviceStatus(78, "Toner low"); // the error still wins
        server.setDeviceStatus(52, "Old error"); // the older id set is not in use
        // An empty message on 77 clears the error, and the still pending Toner low warning is
        // published instead.
        publishes(published, 77, "", "DeviceWarning Toner low");
        // Id 81 with an empty message maps to DeviceDisk Full, and clearing 78 goes back to
        // DeviceOK Idle.
        publishes(published, 81, "", "DeviceDisk Full");
        publishes(published, 78, "", "DeviceOK Idle");

        Notifications notifications = Notifications.getNotificationsData();
        // Three notifications are kept; the newest, Toner low, is at index 0 and the DeviceError
        // entry at index 1.
        assertEquals(3, notifications.count());
        assertEquals("Toner low", notifications.valueAtIndex(0).get("errorMessage"));
        assertEquals("DeviceError", notifications.valueAtIndex(1).get("status"));
    }

    @Test
    public void errorWithASeparatorFollowsOneFlaggedByItsCode() throws Exception {
        startServer();
        openDetails();
        server.setDeviceStatus(77, "VID_som_message_12");
        waitUntil("the first error", () -> Notifications.getNotificationsData().count() == 1);
        // The second error, whose message has a code in parentheses and a colon separator, is
        // added as a new notification and listed first.
        server.setDeviceStatus(77, "Engine error (12): Paper jam");
        waitUntil("the second error", () -> Notifications.getNotificationsData().count() == 2);
        assertEquals("Engine error (12): Paper jam", Notifications.getNotificationsData().valueAtIndex(0).get("errorMessage"));
    }

    private void publishes(List<String> published, int id, String message, String expected) {
        // The list size before the event marks where its broadcast lands, so the assert reads that
        // broadcast and not a later one.
        int before = published.size();
        server.setDeviceStatus(id, message);
        waitUntil(expected, () -> published.size() > before);
        assertEquals(expected, published.get(before));
    }
}
