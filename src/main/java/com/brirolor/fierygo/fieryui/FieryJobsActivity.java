/*
 * Shows the jobs screen for the one server whose IP arrives in the "ip" extra, and closes it when
 * Wi-Fi or that server goes down. While resumed, it registers itself with FierysViewData as the UI
 * interface and subscribes a local-broadcast receiver that refreshes the notification badge or
 * reacts to device events. onPause undoes both, so callbacks and broadcasts reach it only while it
 * is in the foreground. Search queries from the action-bar SearchView come back through
 * onNewIntent and are passed on to JobsSearchActivity. Result codes from child screens decide
 * whether this screen closes as well.
 */
package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryJobsUIInterface;

import java.util.HashMap;

public class FieryJobsActivity extends Activity implements FieryJobsUIInterface, WifiDownInterface, FieryDownInterface {
    /**
     * IP of the monitored server, read once from the launching intent; it is the key into
     * FierysViewData and the filter for device broadcasts and job callbacks.
     */
    String mIp;
    BroadcastReceiver mMessageReceiver;
    /**
     * Set in onCreateOptionsMenu from the notifications item's custom action view, together with
     * the count text below.
     */
    Button mNotificationButton;
    TextView mNotificationCountText;
    /**
     * Kept so onNewIntent can collapse the search view after a query is submitted; it stays null
     * until the options menu is created.
     */
    MenuItem mSearchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiery_jobs);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mIp = getIntent().getStringExtra("ip");
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);

        ActionBar actionBar = getActionBar();
        // FierysViewData may no longer know this IP; the title then keeps its default, but the
        // subtitle and icon are still set.
        if (fiery != null) {
            actionBar.setTitle(fiery.getName());
        }
        actionBar.setSubtitle(R.string.jobs_button);
        actionBar.setIcon(R.drawable.icon_launcher);

        // Created once here but registered only between onResume and onPause, so broadcasts sent
        // while paused are missed.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A LOCAL_NOTIFICATION broadcast carries nothing used here; the badge is refreshed
                // from the current count of new notifications.
                if(intent.getAction()=="LOCAL_NOTIFICATION") {
                    FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());
                } else if(intent.getAction()=="DEVICE_NOTIFICATION") {
                    // The map carries "ip" and "status"; events for other servers, or statuses
                    // other than DeviceDown, are ignored.
                    HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("DEVICE_NOTIFICATION");
                    String ip = map.get("ip");
                    if(mIp.equals(ip)) {
                        String status = map.get("status");
                        if (status.equals("DeviceDown")) {
                            fieryDown();    // Just close the activity.
                        }
                    }
                }
            }
        };

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
        if(fiery!=null) {
            // A known server that is no longer CONNECTED makes this screen stale, so it closes
            // before registering anything. An unknown server (null) does not close it.
            if(fiery.getStatus()!= Fiery.FieryStatus.CONNECTED) {
                finish();
                return;
            }
        }
        // Makes this activity FierysViewData's current UI interface; onPause sets it back to null.
        FierysViewData.getFierysViewData().setFieryUIInterface(this);
        FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());

        // The background image is reloaded on every resume because onStop clears it.
        FierysViewData.setImageWithExceptionHandling(this, (ImageView) this.findViewById(R.id.bgFieryImage), FierysViewData.getFierysViewData().getFieryImagePath(mIp, true), false);

        // Start listening for notifications from the Service
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOCAL_NOTIFICATION");
        filter.addAction("DEVICE_NOTIFICATION");
        // The receiver is registered on the LocalBroadcastManager of the shared application
        // context, the same instance onPause unregisters from.
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        FierysViewData.getFierysViewData().setFieryUIInterface(null);
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        ((ImageView)this.findViewById(R.id.bgFieryImage)).setImageURI(null);
    }

    @Override
    public void onTrimMemory(int level) {
        FierysViewData.getFierysViewData().onTrimMemory(level);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fiery_jobs, menu);

        View actionView = menu.findItem(R.id.notifications).getActionView();
        mNotificationButton = (Button) actionView.findViewById(R.id.notif_image);
        mNotificationCountText = (TextView) actionView.findViewById(R.id.notif_count);
        // Sets the badge as soon as its views exist, without waiting for the next broadcast.
        FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());
        mNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNotifications();
            }
        });

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        // Both handlers return true so the search view expands and collapses normally.
        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;  // true to allow collapsing of the action view
            }
        });

        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        // Binds the SearchView to this activity's searchable configuration; submitted queries
        // arrive as ACTION_SEARCH intents handled in onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    private void onNotifications() {
        FierysViewData.getFierysViewData().launchNotifications(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The Up button just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the result code matters here. ACTIVITY_RESULT_CODE_NOTIFICATIONS is what
     * FieryNotificationsActivity returns after switching to a monitored server.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Close when Wi-Fi or the device went down, or when the notifications screen switched servers
        if(resultCode==FierysViewData.ACTIVITY_RESULT_CODE_WIFIDOWN || resultCode==FierysViewData.ACTIVITY_RESULT_CODE_NOTIFICATIONS ||
                resultCode == FierysViewData.ACTIVITY_RESULT_CODE_FIERYDOWN) {
            // Any other result code, such as a plain back press in the child screen, leaves this
            // screen open.
            finish();
        }
    }

    /**
     * Only ACTION_SEARCH intents are handled. The search always targets this server and the
     * all-jobs tab type. It is launched for a result so that its closing codes reach
     * onActivityResult.
     */
    public void onNewIntent(Intent intent) {
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Hand the search query over to the jobs search screen
            Intent jobsSearchIntent = new Intent(getApplicationContext(), JobsSearchActivity.class);
            jobsSearchIntent.setAction(Intent.ACTION_SEARCH);
            jobsSearchIntent.putExtra("ip", mIp);
            jobsSearchIntent.putExtra("type", JobsListFragment.JobsTabType.JOBS_TAB_ALL.name());
            jobsSearchIntent.putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
            // The menu may not have been created yet, so the item can still be null.
            if(mSearchMenuItem!=null) {
                mSearchMenuItem.collapseActionView();
            }
            startActivityForResult(jobsSearchIntent, FierysViewData.ACTIVITY_REQUEST_CODE);
        }
    }

    // WifiDownInterface methods
    public boolean wifiDown() {
        // Losing Wi-Fi ends this screen outright.
        finish();
        return false; // No UI is to be updated here due to wifi down.
    }

    public boolean didReceiveJobs(String ip) {
        if(!ip.equals(mIp)) // This is the only device being monitored.
            return false;

        // Jobs are forwarded only to a present, visible pager fragment, yet the method still
        // returns true for the matching IP.
        JobsViewPagerFragment fragment = (JobsViewPagerFragment) getFragmentManager().findFragmentById(R.id.jobs_view_pager_fragment);
        if(fragment!=null && fragment.isVisible()) {
            fragment.didReceiveJobs(ip);
        }

        return true;
    }

    // Job previews are not shown here.
    public boolean didReceiveJobPreview(String ip, int jobIndex, int pageIndex, String filePath) {
        // Always false, because nothing here consumes previews.
        return false;
    }

    // FieryDownInterface methods
    public void fieryDown() {
        // Also called by the broadcast receiver when this server reports DeviceDown.
        finish();
    }
}
