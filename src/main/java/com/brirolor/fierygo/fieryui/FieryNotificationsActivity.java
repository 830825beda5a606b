/*
 * Lists the notifications held in the Notifications store as string-map rows shown through
 * NotificationStatusAdapter. onResume rebuilds the whole list from the store and registers a
 * local-broadcast receiver. While the screen is visible, each LOCAL_NOTIFICATION broadcast inserts
 * or removes one row at the index it carries, which keeps list positions in step with the store's
 * indices. onPause closes the store, clears the UI interface and unregisters the receiver. Tapping
 * a row shows a dialog if that server is not monitored; otherwise it records the server to switch
 * to and finishes with the result code that makes FieryJobsActivity close.
 */
package com.brirolor.fierygo.fieryui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * An  activity representing a list of fiery notifications
 */
public class FieryNotificationsActivity extends ListActivity {
    /**
     * One row map per notification, in the same order as the store's indices. The adapter holds
     * this list, so it is changed in place and never reassigned.
     */
    private ArrayList<HashMap<String, String>> fieryNotificationsList = new ArrayList<HashMap<String, String>>();
    BroadcastReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FierysViewData is initialised with the application context here, before any
        // getFierysViewData call in this activity.
        FierysViewData.init(getApplication().getApplicationContext());
        setContentView(R.layout.activity_fiery_notifications);
        if(!getResources().getBoolean(R.bool.isTablet))  {
            // Phones use this activity in portrait mode only.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setTitle();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Keys match view IDs by position: image to indicator, server name, message, then time.
        // NEW_NOTIFICATION is not among the keys.
        setListAdapter(new NotificationStatusAdapter(
                this,
                fieryNotificationsList, // List of items
                R.layout.notifications_list_row, // Layout for a row for Notification list
                new String[] {"NOTIFICATION_IMAGE", "NOTIFICATION_SERVER_NAME", "NOTIFICATION_MESSAGE", "NOTIFICATION_TIME"}, // String of fields to put into the GUI
                new int[] {R.id.notification_indicatorImage, R.id.notification_servername, R.id.notification_message, R.id.notification_time} // Field IDs
                ));

        // We need to register for the Notifications messages from the Background process...
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only LOCAL_NOTIFICATION broadcasts are handled.
                if(intent.getAction()=="LOCAL_NOTIFICATION") {
                    addNotification(intent);
                }
            }
        };
    }

    private void setTitle() {
        String title = getString(R.string.title_activity_fiery_notifications);
        int cnt = Notifications.getNotificationsData().countOfNewNotifications();
        // With no new notifications the plain title is kept; with 3 new ones, notifications_count
        // is formatted with 3.
        if(cnt>0) {
            title = String.format(getString(R.string.notifications_count), cnt);
        }
        getActionBar().setTitle(title);
    }

    private void addNotification(Intent intent) {
        // The title is refreshed first so the count is updated for both adds and deletes.
        setTitle();

        HashMap<String, String> notificationMap = (HashMap<String, String>) intent.getSerializableExtra("LOCAL_NOTIFICATION");
        // The index is the position in the Notifications store, and so also in the row list.
        int index = Integer.parseInt(notificationMap.get("index"));
        if(notificationMap.get("status").equals("Add")) {
            LinearLayout statusView = (LinearLayout) this.findViewById(R.id.noNotificationsView);
            statusView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);

            // The broadcast map supplies only index and status; the full record is read again from
            // the store at that index.
            notificationMap = Notifications.getNotificationsData().valueAtIndex(index);
            fillNotificationDetails(index, notificationMap);
        } else if(notificationMap.get("status").equals("Delete")) {
            // Removes the row at the same position the store deleted, which relies on the list and
            // the store being in step.
            fieryNotificationsList.remove(index);
            if(fieryNotificationsList.isEmpty()) {
                this.findViewById(R.id.noNotificationsView).setVisibility(View.VISIBLE);
            }
        }

         ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }

    private void fillNotificationDetails(int index, HashMap<String, String> notificationMap) {
        HashMap<String, String> notification = new HashMap<String, String>();

        // Set the image to be shown as well.
        if(notificationMap.get("status").equals("DeviceError") || notificationMap.get("status").equals("DeviceDown")) {
            // The drawable resource ID is stored as a string because row maps hold only strings.
            notification.put("NOTIFICATION_IMAGE", String.valueOf(R.drawable.icon_errored_job));
        } else if(notificationMap.get("status").equals("DeviceWarning")) {
            notification.put("NOTIFICATION_IMAGE", String.valueOf(R.drawable.icon_notifications));
        }

        notification.put("NOTIFICATION_SERVER_NAME", notificationMap.get("serverName"));
        notification.put("NOTIFICATION_TIME", formatDate(notificationMap.get("time")));
        notification.put("NOTIFICATION_MESSAGE", notificationMap.get("errorMessage"));

        // Only a "new" value of exactly "1" marks the row as new.
        if(notificationMap!=null && notificationMap.get("new").equals("1")) {
            notification.put("NEW_NOTIFICATION", "true");
        }

        // Inserting at index shifts later rows down; during onResume the loop passes 0 to cnt-1 in
        // order, so each row is appended.
        fieryNotificationsList.add(index, notification);
    }

    //When back button clicked on Notifications
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers with FierysViewData while in the foreground; onPause sets it back to null.
        FierysViewData.getFierysViewData().setFieryUIInterface(this);
        FieryAnalytics.getInstance().startScreen(FieryAnalytics.AnalyticsView.ViewNotifications);
        // Start listening for notifications from the Service
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOCAL_NOTIFICATION");
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mMessageReceiver, filter);

        // The list is rebuilt from scratch on every resume, so changes missed while paused are
        // picked up.
        fieryNotificationsList.clear();
        setTitle();
        LinearLayout statusView = (LinearLayout) this.findViewById(R.id.noNotificationsView);
        // An empty store shows the no-notifications view instead of the list.
        if(Notifications.getNotificationsData().count()>0) {
            statusView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);

            int cnt = Notifications.getNotificationsData().count();
            for(int i=0; i<cnt; i++) {
                HashMap<String, String> notificationMap = Notifications.getNotificationsData().valueAtIndex(i);
                this.fillNotificationDetails(i, notificationMap);
            }
            ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public void onPause() {
        super.onPause();
        // The Notifications store is closed when leaving; the next onResume reads it again through
        // count and valueAtIndex.
        Notifications.getNotificationsData().close();
        FierysViewData.getFierysViewData().setFieryUIInterface(null);
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onTrimMemory(int level) {
        FierysViewData.getFierysViewData().onTrimMemory(level);
    }

    String formatDate(String millisecs) {
        // Takes epoch milliseconds as a string and uses the absolute gap to now, so future times
        // read the same as past ones. Integer division truncates: 59 s gives 0 minutes, which is
        // at most 1 and so reads "about 1 minute"; 150 s gives 2 minutes; 5400 s is not under an
        // hour, and 5400/3600 = 1 reads "about 1 hour".
        long seconds = Math.abs(Long.parseLong(millisecs) - (new Date()).getTime());
        seconds = seconds / 1000;
        String result;

        if(seconds < TimeUnit.HOURS.toSeconds(1)) {
            seconds = seconds / 60;
            if(seconds<=1) {
                result = getString(R.string.about_1_minute_ago);
            } else {
                result = String.format(getString(R.string.about_d_minutes_ago), seconds);
            }
        } else if(seconds < TimeUnit.DAYS.toSeconds(1)) {
            seconds = seconds / 3600;
            if(seconds<=1) {
                result = getString(R.string.about_1_hour_ago);
            } else {
                result = String.format(getString(R.string.about_d_hours_ago), seconds);
            }
        } else {
            seconds = seconds / (3600 * 24);
            if(seconds<=1) {
                result = getString(R.string.about_1_day_ago);
            } else {
                result = String.format(getString(R.string.about_d_days_ago), seconds);
            }
        }

        return result;
    }

    //UI Items Click listener
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The clicked position is used directly as the store index, relying on the list mirroring
        // the store.
        String serverIp = Notifications.getNotificationsData().valueAtIndex(position).get("ip");
        int serverIndex = FierysViewData.getFierysViewData().getFieryIndex(serverIp);
        // -1 means the server is not among the monitored ones, so only a dialog naming it is
        // shown.
        if (serverIndex == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(String.format(getString(R.string.fiery_not_monitored), Notifications.getNotificationsData().valueAtIndex(position).get("serverName")))
                    .setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // Stores the target server in FierysViewData before finishing.
            // ACTIVITY_RESULT_CODE_NOTIFICATIONS makes FieryJobsActivity close as well.
            FierysViewData.getFierysViewData().setSwitchServerIp(serverIp);
            setResult(FierysViewData.ACTIVITY_RESULT_CODE_NOTIFICATIONS);
            finish();
        }
    }
}
