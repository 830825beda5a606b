/*
 * Keeps one process-wide instance that owns every Fiery server connection the app opens, passes
 * each server callback on to whichever activity is registered, and keeps small app records in
 * private files. A FieryViewInfo entry goes into mFieryViewInfoMap when a connection is requested.
 * The server's IP joins mFieryIps when the connection succeeds, or when the IP is read back from
 * the archive file at init. Successful connections are written to that archive, so the next init
 * reconnects them. Activities register through setFieryUIInterface and get only the callbacks
 * whose interface they implement. Memory-trim, minimize and network-change hooks disconnect, flag
 * or reconnect the servers; the other methods build file paths, launch external activities and
 * fill job list rows.
 */
package com.brirolor.fierygo.fieryui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;
import com.brirolor.fierygo.fiery.AppContext;
import com.brirolor.fierygo.fiery.Fiery;
import com.brirolor.fierygo.fiery.FieryConnectUIInterface;
import com.brirolor.fierygo.fiery.FieryConsumablesUIInterface;
import com.brirolor.fierygo.fiery.FieryJobsUIInterface;
import com.brirolor.fierygo.fiery.FieryPresetsUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface;
import com.brirolor.fierygo.fiery.FieryVirtualPrinterUIInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FierysViewData implements FieryConnectUIInterface, FieryJobsUIInterface, FieryConsumablesUIInterface, FieryPresetsUIInterface, FieryVirtualPrinterUIInterface {
    /**
     * The single instance, created by the first init call; getFierysViewData returns null before
     * that.
     */
    private static FierysViewData mFierysViewData;
    public enum FieryViewStatus {
        FieryViewError,
        FieryViewWarning,
        FieryViewIdle,
        FieryViewPrinting,
        FieryViewProcessing,
        FieryViewDisconnected
    }

    public static final int CONSUMABLE_LOW_LEVEL_LIMIT = 10;

    /**
     * Request and result codes for startActivityForResult; launchNotifications uses
     * ACTIVITY_REQUEST_CODE so the caller's onActivityResult can tell that result apart.
     */
    public static final int ACTIVITY_REQUEST_CODE = 1;
    public static final int ACTIVITY_RESULT_CODE_NOTIFICATIONS = 2;
    public static final int ACTIVITY_RESULT_CODE_WIFIDOWN = 3;
    public static final int ACTIVITY_RESULT_CODE_FIERYDOWN = 4;
    public static final int ACTIVITY_REQUEST_CODE_PREVIEW = 5;
    public static final int ACTIVITY_RESULT_CODE_PREVIEW_ON_JOB_DELETED = 6;
    public static final int ACTIVITY_RESULT_CODE_PREVIEW_ON_JOB_PRINTED = 7;
    public static final int ACTIVITY_REQUEST_CODE_SELECT_PDF = 8;
    /**
     * Set by the launch helpers and cleared when an activity registers again through
     * setFieryUIInterface; lowMemory checks it before disconnecting anything.
     */
    private static boolean externalActivityStarted = false;  //keep track external activity (camera/photo), to make sure app is not killed if app termination is suggested
    /**
     * Names of files in the app's private storage; each file holds one value written with
     * ObjectOutputStream and read back with ObjectInputStream.
     */
    private static final String PASSPORT_FILE = "PassportUserId";
    private static final String PASSPORT_ANALYTICS_USERID_FILE = "PassportAnalyticsUserId";
    private static final String REGISTER_FILE = "Register";
    private static final String UUID_FILE = "UUID";
    private static final String GCM_REGISTER_FILE = "GcmRegister";
    /**
     * Keys inside the map stored in GCM_REGISTER_FILE, not file names.
     */
    private static final String GCM_REGISTER_DEVICE_ID = "GcmRegisterDeviceId";
    private static final String GCM_REGISTER_APP_VERSION = "GcmRegisterAppVersion";
    private static final String EWS_REGISTER_FILE = "EWSRegister";
    private static final String EWS_REGISTER_SUCCESS_FILE = "EWSRegisterSuccess";
    private static final String LAUNCH_FILE = "Launch";
    private static final String WHATS_NEW_FILE = "WhatsNew";
    /**
     * Archive of servers that connected successfully: a List of per-server maps, read at init to
     * reconnect and rewritten whole on each change.
     */
    private static final String FIERYS_FILE = "Fierys";
    public static final String LOCAL_NOTIFICATION = "LOCAL_NOTIFICATION";
    public static final String JOB_SETTINGS_DIALOG_FRAGMENT_TAG = "jobSettingDialog";
    private static final String JOB_PREVIEW_FOLDER = "jobPreview";
    /**
     * Starts true, so the first activity that registers triggers a network check in
     * setFieryUIInterface.
     */
    private boolean mAppMinimized = true;
    /**
     * Set by lowMemory after it disconnects the servers, and cleared by the next non-null
     * setFieryUIInterface, which reconnects them; while it is set, a late connect success is
     * disconnected at once.
     */
    private boolean mLowMemory = false;
    /**
     * True from requestJobPreview until the matching didReceiveJobPreview callback arrives.
     */
    private boolean mIsPageRequestInProgress = false;
    /**
     * Set by appMinimized and by its setter, and read back through
     * IsUpdateJobAttributesOnJobSettingsResume.
     */
    private boolean mUpdateJobAttributesOnJobSettingsResume = false;
    /**
     * Keys of each per-server map in FIERYS_FILE; the value under FIERYS_PASSWORD is stored Base64
     * encoded.
     */
    private static final String FIERY_NAME = "name";     //"fiery alternative name"
    private static final String FIERY_IP = "ip";
    private static final String FIERY_DEVICE_NAME = "device name"; //fiery server name (archived for use when can't resolve names)
    private static final String FIERYS_USER = "fieryuser";
    private static final String FIERYS_PASSWORD = "fierypassword";
    /**
     * Folder under external storage that holds the EULA copy, the temporary camera image and the
     * job preview pages.
     */
    private static final String FIERY_GO_FOLDER = "FieryGo";
    //for initForJobusage
    private boolean mForJobImport = false;

    /**
     * Per-server record: the Fiery object, plus whether its job list has arrived since the last
     * connect or reconnect.
     */
    private class FieryViewInfo {
        public Fiery mFiery;
        /**
         * Cleared before a reconnect and on a low-memory disconnect; set by didReceiveJobs.
         */
        public boolean mDidReceivedJobs = false;
        public FieryViewInfo(Fiery fiery) {
            mFiery = fiery;
        }
    }

    /**
     * Context from the first init call; every private file, resource and system service lookup in
     * this class goes through it.
     */
    private Context mAppContext;
    /**
     * The current receiver of callbacks. It is held as Object and tested with instanceof for each
     * callback interface, and networkConnectivityStatusChanged casts it to Activity.
     */
    private Object mFieryUIInterface = null;
    /**
     * The receiver that was current before a null set; lowMemory uses it to tell the paused screen
     * that the servers went down.
     */
    private Object mPausedActivity = null;
    private String mPhotoFieryIp = null;
    private String mSwitchServerIp = null;
    //Maps fiery ip address to fieryviewinfo class:
    private HashMap<String, FieryViewInfo> mFieryViewInfoMap = new HashMap<>();
    //array of ip addresses. when disconnect, the ip will be removed, when connect success, the ip will be preserved
    private ArrayList<String> mFieryIps = new ArrayList<>();
    //Maps fiery ip address to userName&password List
    private HashMap<String, List<String>> mFieryLoginInfoMap = new HashMap<>();

    /**
     * Private, so an instance can come only from init.
     */
    private FierysViewData(){};

    /**
     * Returns null until init or initForJobImport has run.
     */
    public static FierysViewData getFierysViewData()
    {
        return mFierysViewData;
    }

    static public void init(Context appContext) {
        init(appContext, false);
        // The flag is reset here rather than inside init, because init skips all its work once the
        // instance exists.
        mFierysViewData.mForJobImport = false;
	}

    /*
     * note : do not call initForJobImport if job view is not for Job Import
     */
    static public void initForJobImport(Context appContext) {
        // Only a first call turns on import mode; when the instance already exists, the flag keeps
        // its current value.
        init(appContext, true);
    }

    /**
     * Only the first call creates the singleton, so the context of later calls is ignored, and the
     * receiver is registered once for the process. A later plain init ends the import-only mode.
     */
    static private void init(Context appContext, boolean forJobImport) {
        if (mFierysViewData == null) {
            mFierysViewData = new FierysViewData();
            mFierysViewData.mAppContext = appContext;
            mFierysViewData.mForJobImport = forJobImport;

            // Gives the context to the Fiery classes through AppContext before
            // connectToArchivedFierys below builds Fiery objects.
            AppContext.setContext(appContext);

            //fierys that could not be connected
            BroadcastReceiver connectFailedNotificationReceiver = new BroadcastReceiver() {
                // Builds a description such as "name - version" from the broadcast map, leaving
                // out a part that is missing, and reports it to analytics with the login error.
                // Example: devicename X and version 2 give "X - 2"; with only version 2 the text
                // is " - 2".
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("NO_NEXT_SERVERINFO_NOTIFICATION".equals(intent.getAction())) {
                        // The extra is a map keyed by ip, devicename, version and
                        // loginErrorStatus; the status string must match a LoginErrorStatus
                        // constant name, or valueOf throws IllegalArgumentException.
                        HashMap<String, String> dataMap = (HashMap<String, String>)intent.getSerializableExtra("NO_NEXT_SERVERINFO_NOTIFICATION");
                        String ip = dataMap.get("ip");
                        String productDescription = "";
                        String deviceDescription = dataMap.get("devicename");
                        if (deviceDescription != null)
                            productDescription += deviceDescription;
                        String versionDescription = dataMap.get("version");
                        if (versionDescription != null) {
                            productDescription += " - ";
                            productDescription += versionDescription;
                        }
                        FieryUIInterface.LoginErrorStatus errorStatus = FieryUIInterface.LoginErrorStatus.valueOf(dataMap.get("loginErrorStatus"));
                        FieryAnalytics.getInstance().addFieryFailed(productDescription, errorStatus);
                    }
                }
            };
            // Register to receive messages.
            IntentFilter filter = new IntentFilter();
            filter.addAction("NO_NEXT_SERVERINFO_NOTIFICATION");
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach the receiver.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectFailedNotificationReceiver, filter);

            //try and reconnect to connected fiery's when app launches.
            mFierysViewData.connectToArchivedFierys();

            Notifications.init();
            // Sends the saved passport user id, if one was stored, through PassportSignInActivity.
            mFierysViewData.passportSendUserId();
        }
    }

    /**
     * A non-null argument is the resume path. It clears the external-activity flag and, after a
     * low-memory shutdown, clears notifications and reconnects the servers that lowMemory
     * disconnected. A null argument is the pause path.
     */
    public void setFieryUIInterface(Object fieryUIInterface) {
        //if set new fieryUIInterface is null --> save old fieryUIInterface (a "pause"). (if fieryUIInterface is not null, set this instead of saved fieryUIInterface upon resume).
        if (fieryUIInterface == null) {
            mPausedActivity = mFieryUIInterface;
        }
        else
        {
            // Coming back to the app ends any camera, picker or viewer that the launch helpers
            // started, so lowMemory may act again.
            externalActivityStarted = false;
            if (mLowMemory) {
                mLowMemory = false;
                Notifications.getNotificationsData().clear();  //remove notification from it's menu when app is null since will generate new set of notifications on app resume
                reconnectAllFierys();  //since all fiery's will be disconnected when app shuts down due to low memory, make sure to reconnect when app resumes
            }

        }
        mFieryUIInterface = fieryUIInterface;
        //handle wifi drop recover - if there is a fiery open when app re opens
        if (mAppMinimized && mFieryUIInterface != null) {
            // The network check runs once per return from the minimized state; appMinimized sets
            // the flag again.
            mAppMinimized = false;
            // Skipped when Build.BRAND is "generic" in any letter case; lowercasing with
            // Locale.ENGLISH keeps the comparison the same on every device locale.
            if(!android.os.Build.BRAND.toLowerCase(Locale.ENGLISH).equals("generic"))
                networkConnectivityStatusChanged();
        }
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * Returns the live list, not a copy; its order defines the indexes used by getFiery(int) and
     * getFieryIndex.
     */
    public ArrayList<String> getConnectedFierys() {
        return mFieryIps;
    }

    public Fiery getFiery(String ip) {
        FieryViewInfo viewInfo = mFieryViewInfoMap.get(ip);
        return (viewInfo != null) ? viewInfo.mFiery : null;
    }

    /**
     * The index must be inside both the IP list and the map; an IP in the list with no map entry
     * still yields null.
     */
    public Fiery getFiery(int index) {
        if (index >= 0 && mFieryViewInfoMap.size() > index && mFieryIps.size() > index) {
            FieryViewInfo viewInfo = mFieryViewInfoMap.get(mFieryIps.get(index));
            return (viewInfo != null) ? viewInfo.mFiery : null;
        }
        return null;
    }

    /**
     * Returns -1 when the IP is not in mFieryIps.
     */
    public int getFieryIndex(String ip)
    {
        return mFieryIps.indexOf(ip);
    }


    public void setPhotoFieryIp(String photoFieryIp) {
        mPhotoFieryIp = photoFieryIp;
    }

    public String getPhotoFieryIp() {
        return mPhotoFieryIp;
    }

    public void setSwitchServerIp(String switchFieryIp) {
        mSwitchServerIp = switchFieryIp;
    }

    public String getSwitchServerIp() {
        return mSwitchServerIp;
    }

    /**
     * False unless the server is CONNECTED now and its jobs arrived after the last connect, so a
     * flag left over from a disconnected session is ignored.
     */
    public boolean isJobsReceived(String fieryIP) {
        boolean ret = false;
        FieryViewInfo viewInfo = mFieryViewInfoMap.get(fieryIP);
        if (viewInfo != null && viewInfo.mFiery.getStatus() == Fiery.FieryStatus.CONNECTED)
            ret = viewInfo.mDidReceivedJobs;

        return ret;
    }

    public void launchNotifications(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FieryNotificationsActivity.class);
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * A count of 0 shows the empty icon and blank text, and any other value shows the number. When
     * the button is null, nothing changes, not even the count view.
     */
    void setNotifCount(Button notificationsButton, TextView notifCountView, int notifCountInt) {
        if (notificationsButton != null) {
            if (notifCountInt == 0) {
                notificationsButton.setBackgroundResource(R.drawable.icon_ab_no_notification);
                notifCountView.setText("");
            } else {
                notificationsButton.setBackgroundResource(R.drawable.icon_ab_notification);
                notifCountView.setText(String.valueOf(notifCountInt));
            }
        }
    }

    /**
     * Creates the folder, with any missing parents, on first use; returns null only if it is
     * missing and cannot be created.
     */
    private String getMediaDir()
    {
        String dirName = FIERY_GO_FOLDER;
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.exists())
        {
            if (!dir.mkdirs())
                return null;
        }
        return dir.getPath();
    }

    /**
     * Removes only the folder itself; File.delete fails on a non-empty directory, which is why
     * removeJobPreviewFiles empties its subfolder before calling this.
     */
    public void deleteMediaDir()
    {
        File dir = new File(getMediaDir());
        dir.delete();
    }

    /**
     * Returns a path only and creates no file; null when the media folder is unavailable.
     */
    public String getFieryImageTempPath()
    {
        String mediaDir = getMediaDir();
        if (mediaDir == null)
            return null;
        File file = new File(mediaDir + File.separator + "Fiery_Temp.jpg");
        return file.getPath();
    }

    /**
     * Copies the raw EULA resource to the media folder the first time and returns that path on
     * later calls. The file name comes from the localized terms_of_use string, so each language
     * gets its own copy.
     */
    public String getEULAFilePath()
    {
        String mediaDir = getMediaDir();
        if (mediaDir == null)
            return null;
        File file = new File(mediaDir + File.separator + mAppContext.getString(R.string.terms_of_use) + ".pdf");
        String savePath = file.getPath();
        if (!file.exists()) {
            InputStream iS = null;
            OutputStream oS = null;
            try {
                iS = mAppContext.getResources().openRawResource(R.raw.eula);
                oS = new FileOutputStream(savePath);
                int read;
                // Copies in 1 KB chunks; read returns -1 at the end of the resource.
                byte[] bytes = new byte[1024];
                while ((read = iS.read(bytes)) != -1) {
                    oS.write(bytes, 0, read);
                }
                iS.close();
                oS.flush();
                oS.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Both streams are closed and the partial copy, which would never be rewritten, is
                // removed, so the next call copies again.
                try {
                    if (iS != null)
                        iS.close();
                    if (oS != null)
                        oS.close();
                } catch (Exception closeException) {}
                file.delete();
            }
        }
        return savePath;
    }

    /**
     * The camera app writes the photo to imageUri. When no app handles the capture intent, nothing
     * launches, and the external flag stays set until the next setFieryUIInterface.
     */
    public static void launchTakePhoto(Activity activity, Uri imageUri, int request_code) {
        externalActivityStarted = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, request_code);
        }
    }

    /**
     * Opens a content chooser for any image type; CATEGORY_OPENABLE asks for items that can be
     * opened as a stream.
     */
    public static void launchChoosePhoto(Activity activity, int request_code) {
        externalActivityStarted = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, request_code);
    }

    /**
     * Returns true only when a PDF viewer was found and started. The external flag is set before
     * the launch, so a trim-memory event while the viewer is open does not disconnect servers, and
     * it is reset when no viewer starts.
     */
    public static boolean launchTermsOfUse(Activity activity) {
        boolean success = false;
        try {

            // The EULA copy lives on external storage, so nothing is tried unless that storage is
            // mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                externalActivityStarted = true;
                File file = null;
                Intent intent = new Intent(Intent.ACTION_VIEW);  //may be ACTION_EDIT
                // Lets the receiving viewer read the content URI that the FileProvider grants.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (mFierysViewData.getEULAFilePath() != null) {
                    Log.d("FieryGo", "getEULAFilePath >> " + mFierysViewData.getEULAFilePath());
                    file = new File(Uri.parse(mFierysViewData.getEULAFilePath()).getPath());
                }

                if (file != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Creating URI for file sharing between applications
                        Uri contentUri = FileProvider.getUriForFile(activity, "com.brirolor.provider", file);
                        intent.setDataAndType(contentUri, "application/pdf");
                    } else
                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");

                    try {

                        // Checking resolveActivity first means that a device with no PDF viewer
                        // takes the false branch instead of throwing.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            success = true;
                        } else {
                            externalActivityStarted = false;
                        }

                    } catch (ActivityNotFoundException ex) {
                        externalActivityStarted = false;
                    }
                }
            }
        } catch (Exception e) { //if pdf open fails
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Opens the privacy page in the app's own WebViewActivity, with the address and the localized
     * title as extras; the external flag is left unchanged for this in-app activity.
     */
    public static void launchPrivacyStatement(Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", "http://legal.example/privacy/");
        intent.putExtra("title", activity.getString(R.string.privacy_statement));
        activity.startActivity(intent);
    }

    /**
     * Marks an external activity before leaving the app to open the web link.
     */
    public static void launchFieryAPIInfo(Activity activity) {
        externalActivityStarted = true;
        final String FIERY_API_LAUNCH_LINK = "http://redirect.example/api/installation/1";
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FIERY_API_LAUNCH_LINK)));
    }

    /**
     * Example: ip A with blurred true gives FIERYPHOTO_BLUR_A.jpg, and with blurred false
     * FIERYPHOTO_A.jpg, so the sharp and blurred images of one server are separate files.
     */
    private  String getFieryImageFileName(String ip, boolean blurred) {
        String blureadString = (blurred) ? "BLUR_" : "";
        return "FIERYPHOTO_" + blureadString + ip + ".jpg";
    }

    /**
     * A path in app-private storage, the same folder openFileOutput writes to in
     * saveFieryImageToFile, returned whether or not the file exists.
     */
    public String getFieryImagePath(String ip, boolean blurred) {
        File file = mAppContext.getFileStreamPath(getFieryImageFileName(ip, blurred));
        return file.getAbsolutePath();
    }

    /**
     * Writes a JPEG at quality 50, replacing any earlier image; returns false for a null bitmap or
     * any I/O failure.
     */
    public boolean saveFieryImageToFile(Bitmap bmp, String ip, boolean blurred) {
        boolean success = false;
        try {
            if (bmp != null) {

                FileOutputStream fOut = mAppContext.openFileOutput(getFieryImageFileName(ip, blurred), Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                fOut.flush();
                fOut.close();
                success = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Calling getMediaDir here also creates the parent FieryGo folder when it can.
     */
    private String getJobPreviewFilePath() {
        return getMediaDir() + File.separator + JOB_PREVIEW_FOLDER;
    }

    /**
     * Example: jobId 42 and page 3 give <media>/jobPreview/42_3.jpg. mkdir creates one level only,
     * which is enough because getMediaDir already made the parent.
     */
    public String getJobPreviewFilePath(String jobId, int pageNumber)
    {
        String dirName = getJobPreviewFilePath();
        File dir = new File(dirName);
        if (!dir.exists())
            dir.mkdir();

        dirName = dirName + File.separator + jobId + "_" + pageNumber + ".jpg";
        File file = new File(dirName);
        return file.getPath();
    }

    /**
     * Deletes each file in the preview folder, then the empty folder, then the media folder; the
     * media folder goes only if nothing else is left in it, such as the EULA copy.
     */
    public void removeJobPreviewFiles()
    {
        String dirName = getJobPreviewFilePath();
        File dir = new File(dirName);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
            dir.delete();
            deleteMediaDir();
        }
    }

    /**
     * The launch file marks a launch that happened before registration; register deletes it.
     */
    public String getLaunchFilePath() {
        File file = mAppContext.getFileStreamPath(LAUNCH_FILE);
        return file.getAbsolutePath();
    }

    public String getRegisterFilePath() {
        File file = mAppContext.getFileStreamPath(REGISTER_FILE);
        return file.getAbsolutePath();
    }

    /**
     * Returns true when a register file exists. Otherwise, on the first unregistered check only,
     * it reports a launch to analytics and writes the launch marker, so later checks do not report
     * again.
     */
    public  boolean isRegistered() {
        boolean ret = false;
        String path = getRegisterFilePath();
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            ret = true;
        }
        else
        {
            String launchPath = getLaunchFilePath();
            File launchFile = new File(launchPath);
            exists = launchFile.exists();
            if (!exists) {
                FieryAnalytics.getInstance().setAppStatus(FieryAnalytics.AnalyticsAppStatus.AppStatusLaunched);
                try {
                    FileOutputStream fos = mAppContext.openFileOutput(
                            LAUNCH_FILE, Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject("launched");
                    os.flush();
                    os.close();
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Stores the passport id, then reports sign-in and deletes the launch marker. If the write
     * fails, the exception is swallowed and neither later step runs.
     */
    public  void register(String passportId) {
        try {
            FileOutputStream fos = mAppContext.openFileOutput(
                    REGISTER_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(passportId);
            os.flush();
            os.close();
            fos.close();
            FieryAnalytics.getInstance().setAppStatus(FieryAnalytics.AnalyticsAppStatus.AppStatusSignIn);
            //remove launch file (may not exist)
            String path = getLaunchFilePath();
            File file = new File(path);
            file.delete();

        } catch (Exception e) {
        }
    }

    public String getWhatsNewFilePath() {
        File file = mAppContext.getFileStreamPath(WHATS_NEW_FILE);
        return file.getAbsolutePath();
    }

    /**
     * True only if the stored version code equals the installed one. A missing or unreadable file
     * gives false, so after each app update this stays false until whatsNewShown records the new
     * version.
     */
    public boolean isWhatsNewShown() {
        boolean whatsNewShown = false;
        //check version number (if does not match will show what's new...)
        try {
            FileInputStream fis = mAppContext.openFileInput(WHATS_NEW_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            int appVersion = is.readInt();
            if (appVersion == getAppVersion())
                whatsNewShown = true;
            is.close();
            fis.close();
        } catch (Exception e) {     }

        return whatsNewShown;
    }

    /**
     * Stores the current version code as a primitive int, matching readInt in isWhatsNewShown.
     */
    public void whatsNewShown() {
        try {
            FileOutputStream fos = mAppContext.openFileOutput(WHATS_NEW_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeInt(getAppVersion());
            os.flush();
            os.close();
            fos.close();
        } catch (Exception e) {
        }

    }

    /**
     * Reads the id written by register; null when not registered or when the read fails.
     */
    public String getPassportId() {
        String id = null;
        try {
            FileInputStream fis = mAppContext.openFileInput(REGISTER_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            id = (String) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {}
        return id;
    }

    private String getPassportFilePath() {
        File file = mAppContext.getFileStreamPath(PASSPORT_FILE);
        return file.getAbsolutePath();
    }

    /**
     * Runs once, from init; an id is sent only when the passport file exists and can be read.
     */
    private void passportSendUserId() {
        String path = getPassportFilePath();
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            String uid = getPassportUserId();
            if (uid != null) {
                PassportSignInActivity.sendUserID(uid);
            }
        }
    }

    public void savePassPortAnalyticsUserId(String passportUserId) {
        try {
            FileOutputStream fos = mAppContext.openFileOutput(
                    PASSPORT_ANALYTICS_USERID_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(passportUserId);
            os.flush();
            os.close();
            fos.close();

        } catch (Exception e) {
        }
    }

    /**
     * Keeps the first saved id: while the file exists, new values are ignored, until
     * removePassportUserId deletes it.
     */
    public void savePassPortUserId(String passportUserId) {
        String path = getPassportFilePath();
        File file = new File(path);
        boolean exists = file.exists();
        if (!exists) {
            try {
                FileOutputStream fos = mAppContext.openFileOutput(
                        PASSPORT_FILE, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(passportUserId);
                os.flush();
                os.close();
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    public void removePassportUserId() {
        String path = getPassportFilePath();
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            file.delete();
        }
    }

    private String getPassportUserId() {
        String uid = null;
        try {
            FileInputStream fis = mAppContext.openFileInput(PASSPORT_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            uid = (String) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {}
        return uid;
    }

    /**
     * Returns the stored install id, or generates and saves a random UUID the first time. If the
     * save fails, the new id is still returned, and a later call generates a different one.
     */
    public String getUniqueId() {
        String uid = null;
        try {
            FileInputStream fis = mAppContext.openFileInput(UUID_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            uid = (String) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {}
        if (uid == null) {
            UUID uuid = UUID.randomUUID();
            uid = uuid.toString();
            try {
                FileOutputStream fos = mAppContext.openFileOutput(
                        UUID_FILE, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(uuid.toString());
                os.flush();
                os.close();
                fos.close();
            }
            catch (Exception e) {
            }
        }
        return uid;
    }

    /**
     * Returns the stored device id only when it was saved under the current version code. After an
     * app update, the EWS success flag is cleared and null is returned, as for a missing file.
     */
    public String getGCMDeviceId() {
        String deviceId = null;
        try {
            FileInputStream fis = mAppContext.openFileInput(GCM_REGISTER_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            HashMap<String, Object> gcm = (HashMap<String, Object>)is.readObject();
            // Unboxes the stored version; a map without this key throws NullPointerException,
            // which the catch below turns into a null result.
            int oldappversion = (Integer)gcm.get(GCM_REGISTER_APP_VERSION);
            int appversion = getAppVersion();
            if (oldappversion != appversion) {
                resetEWSRegistration();
                is.close();
                fis.close();
                return null;
            }
            else
            {
                deviceId = (String)gcm.get(GCM_REGISTER_DEVICE_ID);
            }
            is.close();
            fis.close();
        } catch (Exception e) {}
        return deviceId;
    }

    /**
     * Stores the id together with the current version code, so getGCMDeviceId can tell whether it
     * was saved before an update.
     */
    public void saveGCMDeviceId(String deviceId) {
        try {
            FileOutputStream fos = mAppContext.openFileOutput(GCM_REGISTER_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            HashMap<String, Object> gcm = new HashMap<>();
            gcm.put(GCM_REGISTER_DEVICE_ID, deviceId);
            gcm.put(GCM_REGISTER_APP_VERSION, getAppVersion());
            os.writeObject(gcm);
            os.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    public String getEWSRegistrationId() {
        String uid = null;
        try {
            FileInputStream fis = mAppContext.openFileInput(EWS_REGISTER_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            uid = (String) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {}
        return uid;
    }

    public void saveEWSRegistrationId(String uid) {
        try {
            FileOutputStream fos = mAppContext.openFileOutput(EWS_REGISTER_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(uid);
            os.close();
            fos.close();
        } catch (Exception e) {
        }
    }
    /**
     * True whenever the success file holds any readable string; setEWSRegistrationSuccess writes
     * it and resetEWSRegistration removes it.
     */
    public boolean isEWSRegistered() {
        String loginName = null;
        try {
            FileInputStream fis = mAppContext.openFileInput(EWS_REGISTER_SUCCESS_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            loginName = (String) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {}
        return loginName != null;
    }

    public void setEWSRegistrationSuccess() {
        try {
            FileOutputStream fos = mAppContext.openFileOutput(EWS_REGISTER_SUCCESS_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject("success");
            os.close();
            fos.close();
        } catch (Exception e) {
        }
    }
    public void resetEWSRegistration() {
        File file = mAppContext.getFileStreamPath(EWS_REGISTER_SUCCESS_FILE);
        String path = file.getAbsolutePath();
        file = new File(path);
        if (file.exists())
            file.delete();
    }

    /**
     * versionCode of the installed package. A lookup of the app's own package name is not expected
     * to fail, so NameNotFoundException is turned into an unchecked exception.
     */
    private int getAppVersion() {
        final PackageManager pm = mAppContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(mAppContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return packageInfo.versionCode;
    }

    /**
     * Reads through the singleton's context rather than this instance's; the two are the same
     * object once init has run.
     */
    public String getLocalizedString(int resourceID) {
    	return mFierysViewData.mAppContext.getString(resourceID);
    }

    /**
     * For a new IP, creates the Fiery object with this instance as its callback receiver and keeps
     * the credentials until the first success archives them. An IP already in the map, whether
     * connected or still pending, gets LOGIN_ALREADY_CONNECTED at once through
     * didReceiveConnectFail.
     */
    public void connectToFiery (String fieryIP, String userName, String userPassword) {
        if (!mFieryViewInfoMap.containsKey(fieryIP))
        {
            rememberFieryUserNameaAndPassword(fieryIP, userName, userPassword);
            Fiery fiery = new Fiery(fieryIP, userName, userPassword, this);
	        FieryViewInfo viewInfo = new FieryViewInfo(fiery);
	        mFieryViewInfoMap.put(fieryIP, viewInfo);
        }
        else
        {
            didReceiveConnectFail(fieryIP, FieryUIInterface.LoginErrorStatus.LOGIN_ALREADY_CONNECTED);
        }
    }

    //private is *ok* usage because FieryConnectUIInterface implements the callback to make connections
    private void connectToFiery(String IP, String name, String deviceName, String userName, String userPassword)
    {
        // Used for archived servers. It puts no credentials in mFieryLoginInfoMap, because
        // archiveFieryInfo finds these IPs already in the file and does not read them; any
        // existing map entry for the IP is replaced.
        Fiery fiery = new Fiery(IP, name, deviceName, userName, userPassword, this);
        FieryViewInfo viewInfo = new FieryViewInfo(fiery);
        mFieryViewInfoMap.put(IP, viewInfo);
    }

    /**
     * Retries only DISCONNECTED servers, clearing their job flags first so isJobsReceived waits
     * for fresh jobs.
     */
    public void reconnectAllFierys()
    {
        Collection<FieryViewInfo> infos = mFieryViewInfoMap.values();
        for (FieryViewInfo viewInfo : infos)
        {
            if (viewInfo.mFiery.getStatus().equals(Fiery.FieryStatus.DISCONNECTED)) {
                viewInfo.mDidReceivedJobs = false;
                viewInfo.mFiery.reConnect();
            }
        }
    }
    /**
     * Disconnects the server and drops it from the map, the IP list, the archive file and both
     * cached images; unknown IPs are ignored.
     */
    public void removeFiery(String fieryIP)
    {
        if (mFieryViewInfoMap.containsKey(fieryIP))
        {
            FieryViewInfo viewInfo = mFieryViewInfoMap.get(fieryIP);
            viewInfo.mFiery.disConnect();
            mFieryViewInfoMap.remove(fieryIP);
            mFieryIps.remove(fieryIP);

            //remove fiery from fiery archive (fiery's is used when app resumes, i.e, recovering from low memory)
            archiveFieryInfo(fieryIP, null, null);

            //remove fiery image files
            new File(getFieryImagePath(fieryIP, true)).delete();
            new File(getFieryImagePath(fieryIP, false)).delete();

        }
    }

    /**
     * Stored as [userName, password] under the IP; archiveFieryInfo reads indexes 0 and 1 and
     * removes the entry once it is archived.
     */
    private void rememberFieryUserNameaAndPassword(String IP, String userName, String userPassword)
    {
        List<String> namePassword = new ArrayList<>();
        namePassword.add(userName);
        namePassword.add(userPassword);
        mFieryLoginInfoMap.put(IP, namePassword);
    }

    /**
     * Reads the archive list, then adds the server when name is non-null or removes it when name
     * is null, and writes the whole list back. A missing or unreadable file starts from an empty
     * list. An add skips an IP already present, so reconnects do not duplicate entries.
     */
    private void archiveFieryInfo(String IP, String name, String deviceName)
    {
        List<HashMap<String, String>> fiery_info_list = new ArrayList();
        try {
            List<HashMap<String, String>> listInfo = null;
            FileInputStream fis = mAppContext.openFileInput(FIERYS_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            listInfo = (List<HashMap<String, String>>) is.readObject();
            is.close();
            fis.close();
            if (listInfo != null)
                fiery_info_list.addAll(listInfo);
        } catch (Exception e) {}

        // Credentials come from mFieryLoginInfoMap, filled by the public connectToFiery, and are
        // dropped from memory once written.
        if (name != null) {  //save
            boolean found = false;
            Iterator<HashMap<String, String>> it = fiery_info_list.iterator();
            while (it.hasNext()) {
                HashMap<String, String> infoMap = it.next();
                String ip = infoMap.get(FIERY_IP);
                if (ip.equals(IP)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                //save userName and password (password base64 encoded)
                String userName = mFieryLoginInfoMap.get(IP).get(0);
                String userPassword = mFieryLoginInfoMap.get(IP).get(1);
                mFieryLoginInfoMap.remove(IP);

                HashMap<String, String> map = new HashMap<>();
                map.put(FIERY_IP, IP);
                map.put(FIERY_NAME, name);
                map.put(FIERY_DEVICE_NAME, deviceName);
                map.put(FIERYS_USER, userName);
                // Encoded from the platform default charset bytes; connectToArchivedFierys decodes
                // them back the same way.
                userPassword = Base64.encodeToString(userPassword.getBytes(), Base64.DEFAULT);
                map.put(FIERYS_PASSWORD, userPassword);

                fiery_info_list.add(map);
            }
        }
        else
        {
            Iterator<HashMap<String, String>> it = fiery_info_list.iterator();
            while (it.hasNext()) {
                HashMap<String, String> infoMap = it.next();
                String ip = infoMap.get(FIERY_IP);
                if (ip.equals(IP)) {
                    it.remove();
                    break;
                }
            }
        }
        // The file is rewritten in full each time, and MODE_PRIVATE replaces the old contents.
        try {

            FileOutputStream fos = mAppContext.openFileOutput(FIERYS_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(fiery_info_list);
            os.flush();
            os.close();
            fos.close();
        } catch (Exception e) {
        }

    }
    /**
     * Called from init. Each archived IP is put into mFieryIps before connecting, so the server
     * keeps its list position, and after a failure didReceiveConnectFail keeps its map entry for
     * later retries. A read or decode failure stops the loop, and entries handled before it stay
     * connected.
     */
    public void connectToArchivedFierys()
    {
        try {
            FileInputStream fis = mAppContext.openFileInput(FIERYS_FILE);
            ObjectInputStream is = new ObjectInputStream(fis);
            List<HashMap<String, String>> fiery_info_list = (List<HashMap<String, String>>) is.readObject();
            is.close();
            fis.close();

            Iterator<HashMap<String, String>> it = fiery_info_list.iterator();
            //try and reconnect to saved fierys
            while(it.hasNext()) {
                HashMap<String, String> map = it.next();
                String base64PWD = map.get(FIERYS_PASSWORD);
                String savedPWD = new String(Base64.decode(base64PWD.getBytes(), Base64.DEFAULT));

                //add ip to connected fierys (since these were valid connections)
                mFieryIps.add(map.get(FIERY_IP));

                connectToFiery(map.get(FIERY_IP), map.get(FIERY_NAME), map.get(FIERY_DEVICE_NAME), map.get(FIERYS_USER), savedPWD);

            }
        } catch (Exception e) {}
    }

    /**
     * Example: 10 dp at 320 dpi gives 10 * 2 = 20 px; fractions are truncated toward zero.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = mAppContext.getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;
    }
    /**
     * Reverses convertDpToPixel; for example, 30 px at 480 dpi gives 30 * 160 / 480 = 10 dp,
     * truncated.
     */
    public int convertPixelToDp(int pixel) {
        DisplayMetrics metrics = mAppContext.getResources().getDisplayMetrics();
        float dp = (pixel * 160f) / metrics.densityDpi;
        return (int)dp;
    }

    /**
     * Shows the file at the path if it exists. Otherwise it shows the placeholder only when the
     * flag is set, and leaves the view unchanged when it is not. An OutOfMemoryError while
     * decoding clears the image instead of ending the app.
     */
    public static void setImageWithExceptionHandling(android.content.Context context, ImageView view, String uri, boolean backuriandnetworkreplace) {
        if (view == null)
            return;

        try {
            File f = new File(uri);

            if (f.exists()) {
                view.setImageURI(Uri.fromFile((f)));
            }
            else if (backuriandnetworkreplace)
            {
                view.setImageResource(R.drawable.icon_placeholder_image);
            }
        } catch (OutOfMemoryError e) {
            //continue without showing the image, prevent app crash
            view.setImageURI(null);
        }
    }

    /**
     * A null input yields the localized estimating text with no suffix. A number is split into
     * minutes and seconds with singular or plural units, then followed by the left string.
     * Example: "125" gives 2 minutes and 5 seconds, formatted "2 <mins> 5 <secs> "; "120" gives "2
     * <mins> "; "1" gives "1 <sec> ". A non-numeric string throws NumberFormatException.
     */
    public String getEstimationTime(String estimationSecondsString) {

        String estimationTime = null;
        boolean estimatingProgress = false;
        if (estimationSecondsString == null) {
            estimatingProgress = true;
            estimationTime = mAppContext.getString(R.string.estimating);
        }
        else {
            int numSeconds = Integer.parseInt(estimationSecondsString);
            int numMinutes = numSeconds / 60;
            int secondsLeft = numSeconds % 60;

            String minutesText = mAppContext.getString((numMinutes == 1)? R.string.min : R.string.mins);
            String secondsText = mAppContext.getString((secondsLeft == 1)? R.string.sec : R.string.secs);

            estimationTime = "";
            Locale locale = Locale.getDefault();
            if (numMinutes > 0)
                estimationTime += (secondsLeft > 0) ?
                        String.format(locale, "%d %s %d %s ", numMinutes, minutesText, secondsLeft, secondsText) :  //closing space here is good if is main estimation string...
                        String.format(locale, "%d %s ", numMinutes, minutesText);  //closing space here is good if is main estimation string...
            else
                estimationTime += String.format(locale, "%d %s ", secondsLeft, secondsText);  //closing space here is good if is main estimation string...
        }
        // estimatingProgress is true only for the null input, so only the estimating text goes
        // without the suffix.
        estimationTime += ((!estimatingProgress) ? getAppContext().getString(R.string.left) : "");
        return estimationTime;
    }




    /**
     * A JOBEventNew event slides the text upward and any other event slides it downward; event
     * must be non-null.
     */
    public static void setViewSwitcherAnimation(TextSwitcher textSwitcher, Context context, String event) {
        Animation in;
        Animation out;
        if (event.equals("JOBEventNew")) {
            in = AnimationUtils.loadAnimation(context,R.anim.slide_up_from_bottom);
            out = AnimationUtils.loadAnimation(context,R.anim.slide_up_to_top);
        }
        else {
            in = AnimationUtils.loadAnimation(context,R.anim.slide_down_from_top);
            out = AnimationUtils.loadAnimation(context,R.anim.slide_down_to_bottom);
        }

        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);
    }

    /**
     * Fills a job row from the attribute map: the title, with a red suspended note; a
     * comma-separated attribute line; the user and date; and a status icon chosen from the job
     * state and the error, cancel and preview attributes. A null map leaves the row untouched.
     */
    public void setJobAttributesInView(View view, FieryUIInterface.JobState jobState, HashMap<String, String> attributes) {
        if (attributes != null) {
            String attributesString = null;
            String jobTitle = attributes.get("title");
            boolean suspendedJob = false;
            if (attributes.containsKey("suspended")) {
                String suspended = attributes.get("suspended");
                if (suspended.equals("yes")) {
                    suspendedJob = true;
                    jobTitle += " " + mAppContext.getString(R.string.printing_suspended);
                }
            }
            TextView jobTitleView = (TextView) view.findViewById(R.id.jobName);
            jobTitleView.setText(jobTitle);
            if (suspendedJob)
                jobTitleView.setTextColor(Color.RED);
            else
                jobTitleView.setTextColor(Color.BLACK);

            // Example: "1" gives "1 <page>", "12" gives "12 <pages>", and a non-numeric value such
            // as "n/a" falls back to the plural.
            String numPages = attributes.get("num pages");
            if (numPages != null) {
                String pages = "";
                try {
                    int num = Integer.parseInt(numPages);
                    if (num == 1) {
                        pages = mAppContext.getString(R.string.page);
                    } else {
                        pages = mAppContext.getString(R.string.pages);
                    }
                } catch (Exception e) {  //if page count is not a number
                    pages = mAppContext.getString(R.string.pages);
                }
                attributesString = numPages + " " + pages;
            }
            // Preset entries show only the paper catalog name. Other jobs show page size and media
            // type, plus weight when present; 2 pages, A4, Plain and 80 give "2 <pages>, A4,
            // Plain, 80".
            if (attributes.containsKey("paper catalog name")) { //virtual printers (presets)
                String paperCatalogName = attributes.get("paper catalog name");
                attributesString = (attributesString == null ? "" : attributesString + ", ") + paperCatalogName;
            } else {
                String pageSize = attributes.get("page size");
                String mediaType = attributes.get("media type");
                attributesString = (attributesString == null ? "" : attributesString + ", ") + pageSize + ", " + mediaType;
                if (attributes.containsKey("media weight")) {
                    String mediaWeight = attributes.get("media weight");
                    attributesString += ", " + mediaWeight;
                }
            }
            String userName = attributes.get("user name");
            String date = attributes.get("date");
            String user_date = userName + ", " + date;

            TextView jobAttributesView = (TextView) view.findViewById(R.id.jobAttributes);
            TextView jobUserNameAndTimeView = (TextView) view.findViewById(R.id.jobUserNameAndTime);
            // Layouts without a separate user-and-time view get everything on one line in the
            // attributes view.
            if (jobUserNameAndTimeView != null) {
                jobAttributesView.setText(attributesString);
                jobUserNameAndTimeView.setText(user_date);
            } else {
                jobAttributesView.setText(attributesString + ", " + user_date);
            }

            // States not listed leave imageId at 0, and setImageResource with an id of 0 shows no
            // image.
            int imageId = 0;
            switch (jobState) {
                case JOB_STATE_RIPPING:
                    imageId = R.drawable.icon_processing_job;
                    break;
                // For held jobs an error takes priority over a cancel; otherwise the icon shows
                // whether a preview exists.
                case JOB_STATE_HELD:
                    if (attributes.containsKey("error message")) {
                        imageId = R.drawable.icon_errored_job;
                    } else if (attributes.containsKey("canceled") && attributes.get("canceled").equals("yes")) {
                        imageId = R.drawable.icon_cancelled_job;
                    } else {
                        if (attributes.containsKey("preview") && (attributes.get("preview").equals("yes")))
                            imageId = R.drawable.icon_ripped_job;
                        else
                            imageId = R.drawable.icon_non_ripped_job;
                    }
                    break;
                case JOB_STATE_WAITING_TO_RIP:
                    if (attributes.containsKey("error message")) {
                        imageId = R.drawable.icon_errored_job;
                    } else {
                        imageId = R.drawable.icon_processq_job;
                    }
                    break;
                case JOB_STATE_WAITING_TO_PRINT:
                    if (attributes.containsKey("error message")) {
                        imageId = R.drawable.icon_errored_job;
                    } else {
                        imageId = R.drawable.icon_printq_job;
                    }
                    break;
                case JOB_STATE_PRINTING:
                    imageId = R.drawable.icon_printing_job;
                    break;
                case JOB_STATE_PRINTED:
                    if (attributes.containsKey("error message")) {
                        imageId = R.drawable.icon_errored_job;
                    } else if (attributes.containsKey("canceled") && attributes.get("canceled").equals("yes")) {
                        imageId = R.drawable.icon_cancelled_job;
                    } else {
                        imageId = R.drawable.icon_printed_job;
                    }
                    break;
                default:
                    break;
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.jobStatusImage);
                imageView.setImageResource(imageId);
        }
    }

    /**
     * UI_HIDDEN marks the app as minimized, and COMPLETE or higher starts the low-memory
     * disconnect; every other level does nothing.
     */
    public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
            appMinimized();
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            lowMemory();  //aggressively handle low memory
    }

    //is called when activity goes into minmiized state (or onTrimMemeory(TRIM_MEMORY_UI_HIDDEN)
    public void appMinimized()  {
        // The next non-null setFieryUIInterface then runs a network check, and the job settings
        // flag asks for attributes to be refreshed on resume.
        mAppMinimized = true;
        mUpdateJobAttributesOnJobSettingsResume = true;      }

    /**
     * Runs once per low-memory episode: connected servers are disconnected, their job flags are
     * cleared, and the paused activity is told if it implements FieryDownInterface. mLowMemory
     * stays set until setFieryUIInterface reconnects.
     */
    public void lowMemory() {

        if (!mLowMemory && !externalActivityStarted) {  //when taking photo, it may fall under onTrimMemory, don't disconnect and kill activity
            mLowMemory = true;
            Collection<FieryViewInfo> infos = mFieryViewInfoMap.values();
            for (FieryViewInfo viewInfo : infos) {
                if (viewInfo.mFiery.getStatus().equals(Fiery.FieryStatus.CONNECTED)) {
                    viewInfo.mFiery.disConnect();
                    viewInfo.mDidReceivedJobs = false;
                }
            }
            //fieryDown on pause activity
            if (mPausedActivity != null && (mPausedActivity instanceof FieryDownInterface))
                ((FieryDownInterface) mPausedActivity).fieryDown();
        }
    }

    /**
     * Looks at the active network only; no active network counts as disconnected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * With no network, opens WifiDownActivity unless it is already showing or the activity handles
     * the drop itself. With a network, retries disconnected servers and closes WifiDownActivity if
     * it is in front. The registered receiver must be an Activity for the cast.
     */
    public void networkConnectivityStatusChanged()
    {
        if (mFieryUIInterface == null)
            return;
        Activity activity = (Activity)mFieryUIInterface;

        if (!isNetworkConnected()) {

            // The offline screen is already showing, so nothing is stacked on top of it.
            if (activity instanceof WifiDownActivity)
                return;

            // The activity may handle the drop itself; a false return from wifiDown falls back to
            // the offline screen.
            if (activity instanceof WifiDownInterface) {
                boolean handle = ((WifiDownInterface)activity).wifiDown();
                if (!handle) {
                    Intent intent = new Intent(activity, WifiDownActivity.class);
                    activity.startActivity(intent);
                }
            }
            else //default handling
            {
                Intent intent = new Intent(activity, WifiDownActivity.class);
                activity.startActivity(intent);
            }
        }
        else {
            //retry all fiery's
            reconnectAllFierys();
            // Connectivity is back, so the offline screen finishes and the activity below it shows
            // again.
            if (activity instanceof WifiDownActivity)
            {
                activity.finish();
            }
        }
    }

    //lock the activity to the orientation the screen currently has
    public static void lockCurrentOrienation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Point size = new Point();
        display.getSize(size);
        // Rotation alone does not give the orientation, because the natural orientation differs
        // between devices, so width against height decides landscape. Example: ROTATION_90 with
        // 1920x1080 gives LANDSCAPE, and with 1080x1920 gives REVERSE_PORTRAIT.
        switch (rotation) {
            case Surface.ROTATION_90:
                requestedOrientation = (size.x > size.y) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                requestedOrientation = (size.x > size.y) ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                requestedOrientation = (size.x > size.y) ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_0:
                requestedOrientation = (size.x > size.y) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                break;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }

    public boolean isJobPreviewRequestInProgress() {
        return mIsPageRequestInProgress;
    }
    /**
     * Marks a request in progress until didReceiveJobPreview arrives; the server is handed the
     * path from getJobPreviewFilePath(jobId, pageNumber), and the IP must belong to a known
     * server.
     */
    public void requestJobPreview(String fieryIP, int jobIndex, int pageNumber, FieryUIInterface.JobState jobState, FieryUIInterface.JobSort jobSort, String jobId) {
        mIsPageRequestInProgress = true;
        Fiery fiery = getFierysViewData().getFiery(fieryIP);
        fiery.requestJobPreview(jobIndex, pageNumber, jobState, jobSort, getJobPreviewFilePath(jobId, pageNumber));
    }

    public void UpdateJobAttributesOnJobSettingsResume(boolean updateJobAttributesOnJobSettingsResume) {
        mUpdateJobAttributesOnJobSettingsResume = updateJobAttributesOnJobSettingsResume;
    }
    public boolean IsUpdateJobAttributesOnJobSettingsResume() {
        return mUpdateJobAttributesOnJobSettingsResume;
    }

    /*
     * FieryConnectUIInterface
     */
    @Override
    public boolean didReceiveConnectSuccess(String fieryIP) {
        // Initial connection success
        FieryViewInfo viewInfo = mFieryViewInfoMap.get(fieryIP);
        // Callbacks for IPs removed in the meantime are ignored.
        if (viewInfo == null)
            return false;

        // Adds the IP on its first success only; archived servers are already in the list.
        if (!mFieryIps.contains(fieryIP))
            mFieryIps.add(fieryIP);

        if (mLowMemory) { //happens if retained low memory error comes after fiery's were reconnected.
            viewInfo.mFiery.disConnect();
        }
        else {
            viewInfo.mFiery.getEvents();

            // Import mode needs events only, so consumables and jobs are not requested.
            if (!mForJobImport) {
                viewInfo.mFiery.requestConsumables();
                viewInfo.mFiery.requestJobs();
            }

            if (mFieryUIInterface != null && (mFieryUIInterface instanceof FieryConnectUIInterface)) {
                ((FieryConnectUIInterface) mFieryUIInterface).didReceiveConnectSuccess(fieryIP);
            }
        }
        // Runs in both branches, so even a server disconnected for low memory is archived for the
        // next start.
        archiveFieryInfo(fieryIP, viewInfo.mFiery.getName(), viewInfo.mFiery.getDeviceName());  //only needed on successful connection...
            return false;
    }

    @Override
    public boolean didReceiveConnectFail(String fieryIP, FieryUIInterface.LoginErrorStatus errorStatus) {
        // Only servers that never connected successfully lose their entry; a server already in
        // mFieryIps stays in the map so reconnectAllFierys can retry it, and so does one whose
        // first connection is still pending when it is asked for again (already connected).
        if (!mFieryIps.contains(fieryIP) && errorStatus != FieryUIInterface.LoginErrorStatus.LOGIN_ALREADY_CONNECTED)
            mFieryViewInfoMap.remove(fieryIP);
        if (mFieryUIInterface != null && (mFieryUIInterface instanceof FieryConnectUIInterface)) {
            ((FieryConnectUIInterface) mFieryUIInterface).didReceiveConnectFail(fieryIP, errorStatus);
        }
         return false;
    }

    /*
     * FieryJobsUIInterface
     */

    @Override
    public boolean didReceiveJobs(String fieryIP) {
        FieryViewInfo viewInfo = mFieryViewInfoMap.get(fieryIP);
        if (viewInfo == null)
            return false;

        // Set before forwarding, so a receiver that calls isJobsReceived inside its callback
        // already sees true.
        viewInfo.mDidReceivedJobs = true;

        if (mFieryUIInterface != null) {
            if (mFieryUIInterface instanceof FieryJobsUIInterface) {
                ((FieryJobsUIInterface) mFieryUIInterface).didReceiveJobs(fieryIP);
            }
        }

        return true;
    }

    @Override
    public boolean didReceiveJobPreview(String fieryIP, int jobIndex, int pageNumber, String filePath) {

        // Cleared before forwarding, so a receiver can request the next page from inside the
        // callback.
        mIsPageRequestInProgress = false;

        if (mFieryUIInterface != null) {
            if (mFieryUIInterface instanceof FieryJobsUIInterface) {
                ((FieryJobsUIInterface)mFieryUIInterface).didReceiveJobPreview(fieryIP, jobIndex, pageNumber, filePath);
            }
        }

        return true;
    }

    /*
     * FieryConsumablesUIInterface
     */
    @Override
    public boolean didReceiveConsumables(String fieryIP) {
        // Forwarded only to a receiver that implements this interface; otherwise the callback is
        // dropped, as in the presets and virtual printer callbacks below.
        if (mFieryUIInterface != null && (mFieryUIInterface instanceof FieryConsumablesUIInterface)) {
            ((FieryConsumablesUIInterface)mFieryUIInterface).didReceiveConsumables(fieryIP);
        }

        return false;
    }

    /*
     * FieryPresetsUIInterface
     */
    @Override
    public boolean didReceivePresets(String fieryIP) {
        if (mFieryUIInterface != null && (mFieryUIInterface instanceof FieryPresetsUIInterface)) {
            ((FieryPresetsUIInterface)mFieryUIInterface).didReceivePresets(fieryIP);
        }

        return false;
    }

    /*
     * FieryVirtualPrinterUIInterface
     */
    @Override
    public boolean didReceiveVirtualPrinters(String fieryIP) {
        if (mFieryUIInterface != null && (mFieryUIInterface instanceof FieryVirtualPrinterUIInterface)) {
            ((FieryVirtualPrinterUIInterface)mFieryUIInterface).didReceiveVirtualPrinters(fieryIP);
        }

        return false;
    }


    /**
     * The longer side of the image is divided by the longer side of the target, when it is larger.
     * Example: a 300x150 image for a 100x200 target gives 300/200 = 1.5; an image whose longer
     * side fits gives 1.
     */
    public static float getImageScaleFactor(int imageWidth, int imageHeight, int targetWidth, int targetHeight) {
        float scaleFactor = 1;

        // Reuses the width parameters to hold the longer sides, which changes only the local
        // copies, not the caller's values.
        if(imageHeight > imageWidth)
        {
            imageWidth = imageHeight;
        }
        if (targetHeight > targetWidth)
        {
            targetWidth = targetHeight;
        }

        if (imageWidth > targetWidth)
        {
            scaleFactor = (float)imageWidth/targetWidth;
        }

        return scaleFactor;
    }

}
