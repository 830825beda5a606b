package com.brirolor.fierygo.fieryui;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryConsumablesUIInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * FieryConsumables is an activity class which shows the consumables of a Fiery.
 * This class Implements the FieryConsumablesUIInterface which notifies this class about the new consumable information received.
 */
public class FieryConsumables extends Activity implements  FieryConsumablesUIInterface, WifiDownInterface,FieryDownInterface{

    TextView mNotificationCountText;
    Button   mNotificationButton;
    String   mIp = null;
    BroadcastReceiver mBroadcastReceiver;

    /**
     * This method sets the view of the FieryConsumables.
     * It sets up the action bar and the broadcast receiver.
     *
     * @param savedInstanceState - Bundle : saved instance for storing the values
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before getFierysViewData() is used below.
        FierysViewData.init(this.getApplication().getApplicationContext());

        setContentView(R.layout.activity_fiery_consumables);

        Intent i = getIntent();
        // Every lookup and broadcast filter in this activity keys on this ip.
        mIp = i.getStringExtra("ip");
        final ActionBar actionBar = getActionBar();
        // The ip must already be known here: a null Fiery fails on getName(), whereas onResume
        // tolerates null.
        actionBar.setTitle(FierysViewData.getFierysViewData().getFiery(mIp).getName());
        actionBar.setSubtitle(R.string.consumables);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Create a new receiver.
        mBroadcastReceiver = new BroadcastReceiver() {
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only gets broadcasts between onResume and onPause, while it is
                // registered.
                if ("CONSUMABLES_NOTIFICATION".equals(intent.getAction())) {
                    ArrayList<Object> additionalObjects = (ArrayList<Object>) intent.getSerializableExtra("CONSUMABLES_NOTIFICATION");
                    // The first extra is the ip of the Fiery whose consumables changed; broadcasts
                    // for other Fierys are ignored.
                    Object ip = additionalObjects.get(0);
                    if (mIp.equals(ip)) {
                        refreshConsumables();
                    }
                } else if ("LOCAL_NOTIFICATION".equals(intent.getAction())) {
                    FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());
                } else if ("DEVICE_NOTIFICATION".equals(intent.getAction())) {
                    HashMap<String, String> dataDict = (HashMap<String, String>) intent.getSerializableExtra("DEVICE_NOTIFICATION");
                    String ip = dataDict.get("ip");
                    if (mIp.equals(ip)) {
                        String status = dataDict.get("status");
                        // Only "DeviceDown" closes the screen; other statuses are ignored.
                        if (status.equals("DeviceDown")) {
                            FieryConsumables.this.fieryDown();
                        }
                    }
                }
            }
        };

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * This method creates the options Menu including the local notifications Icon with the count the number unread local notification messages received.
     *
     * @param menu - Menu
     * @return - boolean value
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fiery_consumables, menu);

        MenuItem notifMenuItem  = menu.findItem(R.id.notifications);
        View notifActionView = notifMenuItem.getActionView();
        // These fields stay null until the menu is created, so earlier setNotifCount calls receive
        // null views.
        mNotificationButton = (Button) notifActionView.findViewById(R.id.notif_image);
        mNotificationCountText = (TextView)  notifActionView.findViewById(R.id.notif_count);
        FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());

        // Handle the custom button inside the action bar.
        mNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FieryConsumables.this.onNotifications();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This method launches the notifications screen upon click on the local notification icon on the ActionBar menu.
     *
     */
    private void onNotifications() {
        FierysViewData.getFierysViewData().launchNotifications(this);
    }

    /**
     * This method is called on selection of an item on the ActionBar of the FieryConsumable Activity.
     *
     * @param item - MenuItem.
     * @return - true if the Up/Home button was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from a launched activity also closes this screen; other codes are ignored.
        if(resultCode == FierysViewData.ACTIVITY_RESULT_CODE_NOTIFICATIONS){
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
        // Closes when the Fiery is known but not CONNECTED. A Fiery that is not found (null) keeps
        // the screen open.
        if(fiery!=null && fiery.getStatus()!= Fiery.FieryStatus.CONNECTED){
            finish();
            return;
        }
        // Routes didReceiveConsumables to this activity only while it is in the foreground;
        // onPause clears it.
        FierysViewData.getFierysViewData().setFieryUIInterface(this);
        FieryAnalytics.getInstance().startScreen(FieryAnalytics.AnalyticsView.ViewConsumables);
        ImageView backgroundImage = (ImageView) findViewById(R.id.bgFieryImage);
        FierysViewData.setImageWithExceptionHandling(this, backgroundImage, FierysViewData.getFierysViewData().getFieryImagePath(mIp, true), false);
        FierysViewData.getFierysViewData().setNotifCount(mNotificationButton, mNotificationCountText, Notifications.getNotificationsData().countOfNewNotifications());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CONSUMABLES_NOTIFICATION");
        intentFilter.addAction("DEVICE_NOTIFICATION");
        intentFilter.addAction("LOCAL_NOTIFICATION");
        // Uses the app context's manager so the receiver matches the unregister call in onPause.
        // Each resume registers once and each pause unregisters once.
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mBroadcastReceiver, intentFilter);

        // Runs last so changes that arrived while paused are shown.
        refreshConsumables();
    }

    /**
     * Refreshes the tray and toner information displayed on the UI.
     *
     */
    private void refreshConsumables() {
        TraysFragment traysFragment;
        // Either fragment may be missing from the layout, hence the null checks.
        traysFragment = (TraysFragment)getFragmentManager().findFragmentById(R.id.traysFragment);
        if(traysFragment != null){
            traysFragment.refreshTrays(mIp);
        }

        TonersFragment tonersFragment;
        tonersFragment = (TonersFragment)getFragmentManager().findFragmentById(R.id.tonerFragment);
        if(tonersFragment != null){
            tonersFragment.refreshToners();
        }
    }

    /**
     * This method sets the FierysViewData interface to null.
     * It also unregister the broadcast receiver.
     *
     */
    @Override
    public void onPause() {
        super.onPause();
        FierysViewData.getFierysViewData().setFieryUIInterface(null);
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * This method resets the device Image when the activity is not visible to user.
     *
     */
    @Override
    public void onStop(){
        super.onStop();
        ImageView devImage = (ImageView)findViewById(R.id.bgFieryImage);
        // Drops the background image while hidden to free memory; onResume loads it again.
        devImage.setImageURI(null);
    }

    /**
     * This method passes the memory trim level on to FierysViewData.
     *
     * @param level - int : kind of memory cleanup
     *
     */
    @Override
    public void onTrimMemory(int level) {
        FierysViewData.getFierysViewData().onTrimMemory(level);
    }

    @Override
    public boolean didReceiveConsumables(String ip) {
        if(mIp.equals(ip)) {
            refreshConsumables();
        }
        // Always returns false.
        return false;
    }

    @Override
    public boolean wifiDown() {
        // Result code 3 tells the launching activity that Wi-Fi went down.
        setResult(FierysViewData.ACTIVITY_RESULT_CODE_WIFIDOWN);
        this.finish();
        return false;
    }

    @Override
    public void fieryDown() {
        finish();
    }
}
