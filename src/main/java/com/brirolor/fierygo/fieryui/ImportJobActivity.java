/*
 * Lets the user send one document, given as a Uri, to a Fiery with a chosen job action, preset
 * workflow and copy count. onCreate uses the "ip" extra to decide the launch type. Without it,
 * another app sent a share or view intent, the Fiery is picked from a spinner, and an error or
 * landscape message may replace the form. With it, the Fiery is fixed by mIp. While resumed, the
 * activity registers as FierysViewData's UI interface and listens for local broadcasts, so
 * device-down, connect and preset events keep the spinners and the Import button current.
 * importJobToFiery hands the request to the chosen Fiery, records analytics, then importStarted
 * closes the activity one second later.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.analytics.FieryAnalytics.AnalyticsJobImportSourceApp;
import com.brirolor.fierygo.analytics.FieryAnalytics.AnalyticsJobImportSourceType;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryConnectUIInterface;
import com.brirolor.fierygo.fiery.FieryPresetsUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface;
import com.brirolor.fierygo.fiery.FieryVirtualPrinterUIInterface;
import com.brirolor.fierygo.fiery.JobImportService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Imports a job to a Fiery; launched from other apps or from within the app with an "ip" extra
 */
public class ImportJobActivity extends Activity implements FieryConnectUIInterface, FieryPresetsUIInterface, FieryVirtualPrinterUIInterface, WifiDownInterface {

    /**
     * Holds the target Fiery's preset names followed by one trailing default-preset entry, added
     * by setPresets. It is created in setControls, so it stays null when a message layout replaces
     * the form.
     */
    ArrayAdapter<String> mWorkflowsSpinnerArrayAdapter;
    /**
     * IP of the target Fiery for an in-app launch. It is null for a launch from another app, where
     * the fierysSpinner selection picks the target instead.
     */
    String              mIp = null;
    /**
     * Document to import. It comes from EXTRA_STREAM for ACTION_SEND, and from the intent data for
     * ACTION_VIEW or an in-app launch. It stays null otherwise, and importJobToFiery then does
     * nothing.
     */
    Uri                 mUri = null;
    BroadcastReceiver   mMessageReceiver;
    /**
     * Set when no FierysViewData existed before this launch. close() then ends the process unless
     * JobImportService reports it is still running.
     */
    boolean             mKillAppOnFinish = false;
    /**
     * Set for a FLAG_ACTIVITY_NEW_TASK launch so that close() moves the task to the back.
     * onLaunchFieryGo clears it.
     */
    boolean             mActivityNewTask = false;
    boolean             mLaunchedFromOtherApp = false;
    /**
     * Set only together with the wifi-down message layout. It keeps wifiDown() from adding its own
     * toast and timed close.
     */
    boolean             mNetworkErrorDialogShown = false;
    /**
     * False when a message layout replaces the form. In that case mMessageReceiver and the
     * spinners were never set up, so onResume, onPause and the callbacks return at once.
     */
    boolean             mImportLayoutShown = true;

    /**
     * Label for each job action. setControls adds the labels in JobImportAction.values() order, so
     * a spinner position maps straight back to an enum value in importJobToFiery.
     */
    HashMap<FieryUIInterface.JobImportAction, String> mJobActionStrings = new HashMap<FieryUIInterface.JobImportAction, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FierysViewData.lockCurrentOrienation(this);

        // The labels must exist before setControls builds the actions spinner from this map.
        mJobActionStrings.put(FieryUIInterface.JobImportAction.JOB_IMPORT_HOLD, getResources().getString(R.string.import_action_hold));
        mJobActionStrings.put(FieryUIInterface.JobImportAction.JOB_IMPORT_PROCESS_HOLD, getResources().getString(R.string.import_action_process_hold));
        mJobActionStrings.put(FieryUIInterface.JobImportAction.JOB_IMPORT_PRINT, getResources().getString(R.string.print));
        mJobActionStrings.put(FieryUIInterface.JobImportAction.JOB_IMPORT_PRINT_HOLD, getResources().getString(R.string.import_action_print_hold));
        mJobActionStrings.put(FieryUIInterface.JobImportAction.JOB_IMPORT_DIRECT, getResources().getString(R.string.import_action_direct));

        Intent intent = getIntent();

        // The flag is tested with a bitwise AND because other flags may be set alongside it. For
        // example, NEW_TASK combined with CLEAR_TOP still counts as a new-task launch.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            mActivityNewTask = true;
        }

        // A missing "ip" extra marks a launch from another app, and the branch below takes over. A
        // present one fixes the target Fiery.
        String ip = intent.getStringExtra("ip");

        if (ip == null) {
            mLaunchedFromOtherApp = true;

            String action = intent.getAction();
            intent.getType();

            // ACTION_SEND carries the document as a Parcelable under EXTRA_STREAM. Any action
            // other than SEND or VIEW leaves mUri null.
            if (action.equals(Intent.ACTION_SEND)) {
                Bundle extras = intent.getExtras();
                if (extras.containsKey(Intent.EXTRA_STREAM))
                {
                    mUri = extras.getParcelable(Intent.EXTRA_STREAM);
                }
            } else if (action.equals(Intent.ACTION_VIEW)) {
                mUri = intent.getData();
            }

            // App was not initialized - do init - and remember to
            // shut it again when done - if app not running
            if (FierysViewData.getFierysViewData() == null) {
                mKillAppOnFinish = true;
            }

            // Sets up the shared state in job-import mode. The checks below read network,
            // registration and connected-Fiery state from it.
            FierysViewData.initForJobImport(getApplication().getApplicationContext());

            int errorImage = R.drawable.icon_network_error;

            // Any of three conditions replaces the form with the error layout: no network, no
            // connected Fiery, or not registered.
            if (!FierysViewData.getFierysViewData().isNetworkConnected() || FierysViewData.getFierysViewData().getConnectedFierys().isEmpty() || !FierysViewData.getFierysViewData().isRegistered()) {
                //show error layout

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.activity_import_job);

                findViewById(R.id.jobImportLayout).setVisibility(View.GONE);
                findViewById(R.id.importErrorLayout).setVisibility(View.VISIBLE);

                // The not-registered texts are the defaults, and the branches below override them.
                // Example: network up, registered, no connected Fiery gives the "Fiery not added"
                // texts with the add-printer image.
                int titleID = R.string.import_not_registered;
                int infoID = R.string.import_not_registered_info;

                // A network failure outranks the registration state. Only this case swaps the
                // Launch button for an OK button and sets mNetworkErrorDialogShown.
                if (!FierysViewData.getFierysViewData().isNetworkConnected()) {
                    titleID = R.string.connection_failed;
                    infoID = R.string.wifi_down;
                    findViewById(R.id.connectionErrorOKButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.launchButton).setVisibility(View.GONE);
                    mNetworkErrorDialogShown = true;
                } else if (FierysViewData.getFierysViewData().isRegistered()) {
                    titleID = R.string.import_fiery_not_added;
                    errorImage = R.drawable.icon_import_addprinter;
                    infoID = R.string.import_fiery_not_added_info;
                } else {
                    errorImage = R.drawable.icon_import_signup;
                }

                ((ImageView) findViewById(R.id.importErrorImage)).setImageResource(errorImage);
                ((TextView) findViewById(R.id.importErrorTitle)).setText(titleID);
                ((TextView) findViewById(R.id.importErrorInfo)).setText(infoID);

                // Because the form is not shown, setControls and the broadcast receiver are both
                // skipped below.
                mImportLayoutShown = false;
            } else if (!getResources().getBoolean(R.bool.isTablet)) {
                // On phones, landscape orientation gets a message layout in place of the form.
                // Tablets show the form in either orientation.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(R.layout.activity_import_job);

                    findViewById(R.id.jobImportLayout).setVisibility(View.GONE);
                    findViewById(R.id.importErrorLayout).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.importErrorTitle)).setVisibility(View.GONE);
                    findViewById(R.id.launchButton).setVisibility(View.GONE);
                    findViewById(R.id.connectionErrorOKButton).setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.importErrorImage)).setImageResource(R.drawable.icon_network_error);
                    ((TextView) findViewById(R.id.importErrorInfo)).setText(R.string.landscape_not_supported);

                    mImportLayoutShown = false;
                }
            }

            // Still true only when all three checks passed and the device is a tablet or in
            // portrait.
            if (mImportLayoutShown) {
                setContentView(R.layout.activity_import_job);
                setTitle(getResources().getString(R.string.import_to_fiery));
                TextView jobName = (TextView) findViewById(R.id.jobTitle);

                // On tablets the name stays on one line and is trimmed in the middle, so both its
                // start and its end stay visible.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    jobName.setSingleLine();
                    jobName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                jobName.setText(getFileName(mUri));
                setControls();
            }

        } else {
            // In-app launch: the Fiery is fixed, so the file name becomes the window title and the
            // job title row is hidden.
            setContentView(R.layout.activity_import_job);
            mIp = ip;
            mUri = intent.getData();
            FierysViewData.init(getApplication().getApplicationContext());
            setTitle(getFileName(mUri));

            RelativeLayout jobTitle = (RelativeLayout)findViewById(R.id.jobTitleLayout);
            jobTitle.setVisibility(View.GONE);

            setControls();
        }

        // The receiver exists only with the form, because its handlers touch the spinners and
        // mWorkflowsSpinnerArrayAdapter. onResume registers it and onPause unregisters it.
        if (mImportLayoutShown) {
            mMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // DEVICE_NOTIFICATION carries a serialized HashMap with "ip" and "status"
                    // keys. Only the "DeviceDown" status is acted on.
                    if (intent.getAction() == "DEVICE_NOTIFICATION") {
                        HashMap<String, String> deviceNotification = (HashMap<String,String>) intent.getSerializableExtra("DEVICE_NOTIFICATION");

                        String notificationIP = deviceNotification.get("ip");

                        if (deviceNotification.get("status").equals("DeviceDown")) {
                            // An in-app launch finishes outright when its fixed Fiery goes down.
                            // Any other case checks the spinner's selection.
                            if (mIp != null && notificationIP.equals(mIp)) {
                                finish();
                            } else {
                                Spinner spinner = (Spinner) findViewById(R.id.fierysSpinner);

                                // -1 means nothing is selected, for example when no Fiery was
                                // CONNECTED at setup, so there is no row to grey out.
                                if (spinner.getSelectedItemPosition() == -1) {
                                    return;
                                }

                                // Spinner positions match indices in getConnectedFierys, because
                                // setControls built the name list in that order.
                                String selectedIP = FierysViewData.getFierysViewData().getConnectedFierys().get(spinner.getSelectedItemPosition());

                                // Only the loss of the selected Fiery matters here. Its row turns
                                // grey, Import is disabled and its workflows are emptied; other
                                // Fierys going down change nothing.
                                if (selectedIP.equals(notificationIP)) {
                                    ((TextView) spinner.getSelectedView().findViewById(R.id.job_properties_spinner_row_text)).setTextColor(Color.GRAY);
                                    ((Button) findViewById(R.id.importButton)).setEnabled(false);

                                    mWorkflowsSpinnerArrayAdapter.clear();
                                    mWorkflowsSpinnerArrayAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (intent.getAction() == "PRESETS_NOTIFICATION"){
                        // The workflow list is reloaded only when this ip is the Fiery currently
                        // targeted, as checked in updatePresets.
                        String ip = intent.getStringExtra("ip");
                        updatePresets(ip);
                    }
                }
            };
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button only finishes. It does not run close(), so there is no task move or
            // process exit here.
            case android.R.id.home:
                //exit or home
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the workflow, Fiery and action spinners and sets the Import button's first state. It
     * needs setContentView and mIp to be settled first. It also creates
     * mWorkflowsSpinnerArrayAdapter, which setPresets fills.
     */
    private void setControls() {
        EditText copies = (EditText)findViewById(R.id.copiesEditText);
        // Starts at one copy. importJobToFiery keeps 1 whenever this text fails to parse.
        copies.setText("1");

        final Spinner workflowsSpinner = (Spinner) findViewById(R.id.workflowsSpinner);

        // Each drop-down row is coloured when it is drawn: black while the workflows spinner is
        // enabled, grey otherwise.
        mWorkflowsSpinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.job_properties_spinner_row, R.id.job_properties_spinner_row_text){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(R.id.job_properties_spinner_row_text);
                if (workflowsSpinner.isEnabled()) {
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView.setTextColor(Color.GRAY);
                }

                return view;
            }
        };
        workflowsSpinner.setAdapter(mWorkflowsSpinnerArrayAdapter);

        Spinner spinner = (Spinner) findViewById(R.id.fierysSpinner);

        // Launch from another app: every connected Fiery is listed by name, and the first one
        // whose status is CONNECTED is preselected. Example: statuses [other, CONNECTED,
        // CONNECTED] select index 1.
        if (mIp == null) {
            ArrayList<String> printerNames = new ArrayList<String>();
            Fiery fiery;
            int selectedFieryIndex = -1;
            ArrayList<String> connectedFierys = FierysViewData.getFierysViewData().getConnectedFierys();

            for (int i=0; i<connectedFierys.size(); i++) {
                fiery = FierysViewData.getFierysViewData().getFiery(connectedFierys.get(i));
                printerNames.add(fiery.getName());
                if (selectedFieryIndex == -1 && fiery.getStatus() == Fiery.FieryStatus.CONNECTED) {
                    selectedFieryIndex = i;
                }
            }

            // No Fiery is CONNECTED, so Import starts disabled and the spinner gets -1.
            // didReceiveConnectSuccess later selects the first Fiery that connects.
            if (selectedFieryIndex == -1) {
                ((Button) findViewById(R.id.importButton)).setEnabled(false);
            }

            spinner.setAdapter(new FierysSpinnerAdapter(this, R.layout.job_properties_spinner_row, R.id.job_properties_spinner_row_text, printerNames));
            spinner.setSelection(selectedFieryIndex);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                    View view, int pos, long id) {

                    // pos indexes getConnectedFierys, because printerNames was built from that
                    // list in order.
                    String ip = FierysViewData.getFierysViewData().getConnectedFierys().get(pos);
                    Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);

                    // A CONNECTED Fiery gets its presets loaded and Import enabled.
                    if (fiery.getStatus() == Fiery.FieryStatus.CONNECTED) {
                        setPresets(ip);
                        ((Button) findViewById(R.id.importButton)).setEnabled(true);
                    } else {
                        // A Fiery that is not connected is greyed out, its (empty) workflows
                        // replace the previous Fiery's and Import is disabled.
                        TextView rowTextView = (TextView) parent.getChildAt(0).findViewById(R.id.job_properties_spinner_row_text);
                        // The spinner's first child is the row it displays, which here is the new
                        // selection.
                        rowTextView.setTextColor(Color.GRAY);
                        // For a Fiery that is not CONNECTED, setPresets clears the list and
                        // returns early. That is what empties the workflows.
                        setPresets(ip);
                        ((Button) findViewById(R.id.importButton)).setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            ((TextView) findViewById(R.id.fierysHeader)).setVisibility(View.GONE);
            // In-app launch: the chooser is hidden and Import follows only the fixed Fiery's
            // status. didReceiveConnectSuccess enables Import once that Fiery connects.
            spinner.setVisibility(View.GONE);

            Button buttonImport = (Button) findViewById(R.id.importButton);

            Fiery fiery = FierysViewData.getFierysViewData().getFiery(mIp);
            if (fiery.getStatus() == Fiery.FieryStatus.CONNECTED) {
                setPresets(mIp);
                buttonImport.setEnabled(true);
            } else {
                buttonImport.setEnabled(false);
            }
        }

        Spinner jobActionsSpinner = (Spinner)findViewById(R.id.jobActionsSpinner);
        ArrayList<String> actions = new ArrayList<String>();

        // Labels are added in enum declaration order, so spinner position i maps back to
        // JobImportAction.values()[i].
        for (int i = 0; i < FieryUIInterface.JobImportAction.values().length; i++) {
            actions.add(mJobActionStrings.get(FieryUIInterface.JobImportAction.values()[i]));
        }

        jobActionsSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.job_properties_spinner_row, R.id.job_properties_spinner_row_text, actions));
    }

    /**
     * Tries three sources in turn, moving on while the size is still zero or less: the length of a
     * local file at the Uri's path, the provider's OpenableColumns.SIZE column, then the stream's
     * available() count. It returns -1 when the size exceeds Integer.MAX_VALUE, and 0 if an
     * exception reaches the outer catch.
     */
    private int getFileSize(Uri uri) {
        int size = 0;
        try {
            // When the path names no existing file, length() gives 0, so the provider query runs.
            long sizeLong = new File(uri.getPath()).length();
            if (sizeLong <= 0) {
                try {
                    Cursor returnCursor =
                            getContentResolver().query(uri, null, null, null, null);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    sizeLong = returnCursor.getLong(sizeIndex);
                    returnCursor.close();
                } catch (Exception e) {}
                if (sizeLong <= 0) {
                    InputStream fileInputStream = getContentResolver().openInputStream(uri);
                    sizeLong = fileInputStream.available();
                    fileInputStream.close();
                }
            }
            // Example: 3,000,000,000 bytes is more than 2,147,483,647, so the method returns -1.
            if (sizeLong <= Integer.MAX_VALUE) {
                size = (int)sizeLong;
            } else {
                size = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Reads the action, workflow, target IP and copy count from the form and asks that Fiery to
     * import the job. It then disables the buttons, records analytics and calls importStarted.
     * With a null mUri nothing happens.
     */
    private void importJobToFiery() {
        if (mUri != null) {

            Spinner jobActions = (Spinner) findViewById(R.id.jobActionsSpinner);
            // The position maps straight to an enum value, because setControls added the labels in
            // values() order.
            FieryUIInterface.JobImportAction action = FieryUIInterface.JobImportAction.values()[jobActions.getSelectedItemPosition()];

            String workflow = null;
            String workflowAnalytics = null;
            Spinner workflows = (Spinner) findViewById(R.id.workflowsSpinner);
            // isShown is false when setPresets hid the workflows for a Fiery without the "Preset"
            // feature. Both workflow values then stay null.
            if (workflows.isShown()) {
                int selectedWorkflow = workflows.getSelectedItemPosition();
                if (selectedWorkflow >= 0) {
                    // The last adapter entry is the default-preset label, so choosing it sends a
                    // null workflow while analytics still records the label. Example: presets [A,
                    // B] plus the default give a count of 3, and position 2 yields workflow null.
                    if (selectedWorkflow < mWorkflowsSpinnerArrayAdapter.getCount() - 1) {
                        workflow = mWorkflowsSpinnerArrayAdapter.getItem(selectedWorkflow);
                    }
                    if (selectedWorkflow < mWorkflowsSpinnerArrayAdapter.getCount()) {
                        workflowAnalytics = mWorkflowsSpinnerArrayAdapter.getItem(selectedWorkflow);
                    }
                }
            }

            String currentIP = mIp;
            if (currentIP == null) {
                Spinner fieries = (Spinner) findViewById(R.id.fierysSpinner);
                // With no mIp, the target is the Fiery selected in the spinner. Its position
                // indexes getConnectedFierys.
                currentIP = FierysViewData.getFierysViewData().getConnectedFierys().get(fieries.getSelectedItemPosition());
            }

            int copies = 1;

            EditText copiesEdit = (EditText) findViewById(R.id.copiesEditText);
            try {
                // Empty or non-numeric text throws, so copies stays 1. Analytics below still
                // receives the raw text.
                copies = Integer.valueOf(copiesEdit.getText().toString());
            } catch (Exception e) {}

            String sizeMB = "0";
            try {
                // Example: 5,242,880 bytes / 1,048,576 gives "5.00 MB". String.format uses the
                // default locale, so the decimal separator can differ.
                sizeMB = String.format("%.2f MB",
                        (float) getFileSize(mUri) / (1024 * 1024));
            } catch (Exception e) {}

            // The workflow is null when the default preset is chosen or no presets are shown.
            FierysViewData.getFierysViewData().getFiery(currentIP).requestImportJob(getFileName(mUri), mUri, workflow, action, copies);

            // Once the request is made, Import and Cancel are disabled until importStarted closes
            // the activity.
            findViewById(R.id.importButton).setEnabled(false);
            findViewById(R.id.cancelButton).setEnabled(false);
            ((ProgressBar)findViewById(R.id.importingProgressBar)).setVisibility(View.VISIBLE);

            // The source counts as outside when the activity was launched without the "ip" extra.
            AnalyticsJobImportSourceType analyticsJobImportSourceType = mLaunchedFromOtherApp ? AnalyticsJobImportSourceType.JobImportSourceOutside : AnalyticsJobImportSourceType.JobImportSourceInside;

            String potentialApp = null;

            try {
                // A Uri with a host is attributed to that host. Example with no host: segments
                // ["data", "com.x.y", "f.pdf"] give "com.x.y". If no segment contains "com.", the
                // last segment is used.
                String host = mUri.getHost();
                if (host.isEmpty()) {
                    // take path segments up to and including the first one containing "com."
                    for (String pathSegment : mUri.getPathSegments()) {
                        potentialApp = pathSegment;
                        if (pathSegment.contains("com.")) {
                            break;
                        }
                    }
                } else {
                    potentialApp = host;
                }
            }catch (Exception e){
            }

            if (potentialApp != null) {
                AnalyticsJobImportSourceApp analyticsJobImportSourceApp;

                // Sources are matched by substring, and "dropbox" is checked before "google".
                // Anything else counts as Others.
                if (potentialApp.contains("dropbox")) {
                    analyticsJobImportSourceApp = AnalyticsJobImportSourceApp.JobImportSourceDropBox;
                } else if (potentialApp.contains("google")) {
                    analyticsJobImportSourceApp = AnalyticsJobImportSourceApp.JobImportSourceDrive;
                } else {
                    analyticsJobImportSourceApp = AnalyticsJobImportSourceApp.JobImportSourceOthers;
                }

                FieryAnalytics.getInstance().setJobImportSource(analyticsJobImportSourceType, analyticsJobImportSourceApp, potentialApp);
            }

            // Import info is recorded for every import, even when no source app was found.
            FieryAnalytics.getInstance().SetJobImportInfo(sizeMB, jobActions.getSelectedItem().toString(), workflowAnalytics, copiesEdit.getText().toString(),
                    FierysViewData.getFierysViewData().getFiery(currentIP).getDeviceName());

            // importStarted runs as soon as the request has been handed to the Fiery, not on a
            // completion callback.
            importStarted(FierysViewData.getFierysViewData().getFiery(currentIP));
        }
    }

    /**
     * Reloads the workflow list for the given Fiery. It keeps the previous selection when the new
     * preset list still contains it, and otherwise selects the trailing default entry. A Fiery
     * that is not CONNECTED leaves the list empty and returns before the visibility changes and
     * notifyDataSetChanged.
     */
    private void setPresets(String ip) {

        final Spinner workflowsSpinner = (Spinner) findViewById(R.id.workflowsSpinner);

        // Captured before clear(), which removes the selected item.
        String previousSelectedWorkflow = null;
        if (workflowsSpinner.getSelectedItem() != null) {
            previousSelectedWorkflow = workflowsSpinner.getSelectedItem().toString();
        }
        mWorkflowsSpinnerArrayAdapter.clear();

        Fiery fiery = FierysViewData.getFierysViewData().getFiery(ip);

        if (fiery.getStatus() != Fiery.FieryStatus.CONNECTED) {
            return;
        }

        if (fiery.isFeatureSupported("Preset")) {
            ArrayList<String> presets = fiery.getPresets();

            mWorkflowsSpinnerArrayAdapter.addAll(presets);
            // The default label is appended last, and importJobToFiery relies on that position.
            // Example: presets [A, B] with previous "B" reselect position 1; previous "C" selects
            // position 2, the default.
            mWorkflowsSpinnerArrayAdapter.add(getResources().getString(R.string.default_preset));

            if (previousSelectedWorkflow != null && !previousSelectedWorkflow.isEmpty() && presets.contains(previousSelectedWorkflow)) {
                workflowsSpinner.setSelection(mWorkflowsSpinnerArrayAdapter.getPosition(previousSelectedWorkflow));
            } else {
                int posDefault = mWorkflowsSpinnerArrayAdapter.getCount()-1;
                workflowsSpinner.setSelection((posDefault));
            }
            ((TextView) findViewById(R.id.workflowsHeader)).setVisibility(View.VISIBLE);
            workflowsSpinner.setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.workflowsHeader)).setVisibility(View.GONE);
            workflowsSpinner.setVisibility(View.GONE);
        }

        mWorkflowsSpinnerArrayAdapter.notifyDataSetChanged();
    }


    /**
     * Asks the content resolver for DISPLAY_NAME first, then falls back to the last part of the
     * Uri path. If both give nothing or an exception is thrown, it returns the "untitled" string.
     */
    private String getFileName(Uri uri) {

        String result = null;
        try {
            String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME};
            Cursor cursor = getApplicationContext().getContentResolver().query(uri, projection,
                    null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                } finally {
                    // The finally block closes the cursor even if reading it fails.
                    cursor.close();
                }
            }
            if (result == null) {
                // getName returns the text after the last separator, so "/docs/a.pdf" gives
                // "a.pdf".
                File file = new File(uri.getPath());
                result = file.getName();
            }
        } catch (Exception e) {}

        if (result == null) {
            result = getResources().getString(R.string.untitled);
        }

        return result;
    }

    @Override
    public void onResume(){
        super.onResume();

        if (!mImportLayoutShown) {
            return;
        }

        FierysViewData.getFierysViewData().setFieryUIInterface(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("PRESETS_NOTIFICATION");
        filter.addAction("DEVICE_NOTIFICATION");

        // The receiver is registered on the app context's LocalBroadcastManager, which is the same
        // one onPause unregisters from.
        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onPause(){
        super.onPause();

        if (!mImportLayoutShown) {
            return;
        }

        FierysViewData.getFierysViewData().setFieryUIInterface(null);

        LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext())
                .unregisterReceiver(mMessageReceiver);

        // For a launch from another app, leaving the foreground ends the import screen through
        // close(), which may also exit the process.
        if (mLaunchedFromOtherApp) {
            close();
        }
    }

    @Override
    public boolean didReceivePresets(String ip) {
        if (!mImportLayoutShown) {
            return false;
        }

        updatePresets(ip);

        return false;
    }

    @Override
    public boolean didReceiveConnectSuccess(String ip) {
        if (!mImportLayoutShown) {
            return false;
        }
        Button buttonImport = (Button) findViewById(R.id.importButton);

        if (mIp != null) {
            buttonImport.setEnabled(true);
        } else {
            Spinner spinner = (Spinner) findViewById(R.id.fierysSpinner);
            int selectedFieryIndex = spinner.getSelectedItemPosition();
            String selectedFieryIP = null;

            if (selectedFieryIndex != -1) {
                selectedFieryIP = FierysViewData.getFierysViewData().getConnectedFierys().get(selectedFieryIndex);
            }

            if (selectedFieryIndex == -1) {
                // getFieryIndex turns the ip into the spinner position to select.
                spinner.setSelection(FierysViewData.getFierysViewData().getFieryIndex(ip));
                buttonImport.setEnabled(true);
            }
            else if (ip.equals(selectedFieryIP)) {
                TextView rowTextView = (TextView)spinner.getSelectedView().findViewById(R.id.job_properties_spinner_row_text);
                rowTextView.setTextColor(Color.BLACK);

                buttonImport.setEnabled(true);
            } else if (FierysViewData.getFierysViewData().getFiery(selectedFieryIP).getStatus() != Fiery.FieryStatus.CONNECTED) {
                spinner.setSelection(FierysViewData.getFierysViewData().getFieryIndex(ip));
                buttonImport.setEnabled(true);
            }
        }
        return false;
    }

    @Override
    public boolean didReceiveConnectFail(String ip, FieryUIInterface.LoginErrorStatus status) {
        // A failed connect needs no action here.
        return false;
    }

    @Override
    public boolean didReceiveVirtualPrinters(String ip) {
        return false;
    }

    /**
     * Hides the progress bar and shows a toast with the Fiery's name formatted into the
     * import_started string. close() runs 1000 ms later from the timer's task.
     */
    private void importStarted(Fiery fiery) {
        ((ProgressBar)findViewById(R.id.importingProgressBar)).setVisibility(View.GONE);

        // The import_started string takes the Fiery's name as its format argument.
        String importStartedString = String.format(getResources().getString(R.string.import_started), fiery.getName());
        Toast.makeText(getApplicationContext(), importStartedString, Toast.LENGTH_SHORT).show();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends the timer's thread once this task has run.
                timer.cancel();
                close();
            }
        }, 1000);
    }

    private void updatePresets(String ip) {
        // The target is mIp for an in-app launch, otherwise the spinner's selection. The method
        // returns early when nothing is selected, and reloads presets only for a matching ip.
        String currentIP = mIp;

        if (currentIP == null) {
            Spinner spinner = (Spinner) findViewById(R.id.fierysSpinner);

            if (spinner.getSelectedItemPosition() == -1) {
                return;
            }

            currentIP = FierysViewData.getFierysViewData().getConnectedFierys().get(spinner.getSelectedItemPosition());
        }

        if (ip.equals(currentIP)) {
            setPresets(ip);
        }
    }

    /**
     * Has the View-parameter signature of a click handler, and starts the import.
     */
    public void onImport(View view) {
        importJobToFiery();
    }

    /**
     * Cancel closes in the same way as a finished import, including the possible process exit.
     */
    public void onCancel(View view) {
        close();
    }

    /**
     * finish() first. For a NEW_TASK launch, the task is moved to the back so the sending app
     * returns to the front. When this activity initialised the app itself, the process exits,
     * unless an upload is still running in it.
     */
    private void close() {
        finish();

        if (mActivityNewTask) {
            moveTaskToBack(true);
        }

        if (mKillAppOnFinish && !JobImportService.isIntentServiceRunning) {
            System.exit(0);
        }
    }

    public void onLaunchFieryGo(View view) {
        // Clearing the flag stops the close() that onPause runs for outside launches from moving
        // this task behind the FierysActivity started below.
        if (mActivityNewTask) {
            mActivityNewTask = false;
        }

        finish();
        Intent intent = new Intent(this, FierysActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onOKConnectionError(View view) {
        // The error layout's OK button only finishes. onPause returns early without the form, so
        // close() does not follow.
        finish();
    }

    @Override
    public boolean wifiDown() {
        if (!mImportLayoutShown) {
            return false;
        }
        if (mIp == null) {
            if (!mNetworkErrorDialogShown) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Ends the timer's thread once this task has run.
                        timer.cancel();
                        close();
                    }
                }, 1000);
            }

            return true;
        }

        return false;
    }
}
