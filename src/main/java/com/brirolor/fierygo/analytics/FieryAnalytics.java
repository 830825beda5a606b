package com.brirolor.fierygo.analytics;

import android.os.Build;

import com.brirolor.fierygo.fiery.FieryUIInterface;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobAction;
import com.brirolor.fierygo.fiery.FieryUIInterface.LoginErrorStatus;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends screen views and events to one shared Google Analytics tracker. Each record method turns
 * its enums into fixed strings through the maps below. A lookup with no entry gives null, and a
 * null screen name or event action makes the hit get dropped without any error.
 */
public class FieryAnalytics {

    // .....................................................................
    // Private static data...
    // .....................................................................

    // Our singleton instance...
    private static FieryAnalytics instance;

    // The Analytics tracker ID...
    private final String mTrackerId = "UA-00000000-0";

    // We implement a map between the views and strings...
    private static final Map<AnalyticsView, String> mViewStringsMap;
    static {
        // Every AnalyticsView value has an entry. A value left out here makes both its screen hits
        // and the events that use it as their action be dropped.
        Map<AnalyticsView, String> aMap = new HashMap<AnalyticsView, String>();
        aMap.put(AnalyticsView.ViewAddFiery, "Add Fiery");
        aMap.put(AnalyticsView.ViewRemoveFiery, "Remove Fiery");
        aMap.put(AnalyticsView.ViewFierysCoverFlow, "Fierys CoverFlow");
        aMap.put(AnalyticsView.ViewFierysTable, "Fierys Table");
        aMap.put(AnalyticsView.ViewFieryDetails, "Fiery Details");
        aMap.put(AnalyticsView.ViewHeldJobsTable, "Held Jobs Table");
        aMap.put(AnalyticsView.ViewPrintedJobsTable, "Printed Jobs Table");
        aMap.put(AnalyticsView.ViewPrintQueueJobsTable, "Print Queue Jobs Table");
        aMap.put(AnalyticsView.ViewProcessQueueJobsTable, "Process Queue Jobs Table");
        aMap.put(AnalyticsView.ViewJobSettings, "Job Settings");
        aMap.put(AnalyticsView.ViewJobPreview, "Job Preview");
        aMap.put(AnalyticsView.ViewNotifications, "Notifications");
        aMap.put(AnalyticsView.ViewConsumables, "Consumables");
        aMap.put(AnalyticsView.ViewJobsSearch, "Job Search");
        aMap.put(AnalyticsView.ViewAbout, "About App");
        aMap.put(AnalyticsView.TermsOfUse, "Terms of Use");
        aMap.put(AnalyticsView.PrivacyStatement, "Privacy Statement");
        
        // Immutable map...
        mViewStringsMap = Collections.unmodifiableMap(aMap);
    }

    // We implement a map between the job actions and strings...
    private static final Map<JobAction, String> mJobActionStringsMap;
    static {
        // A JobAction without an entry gives a null category. jobAction still sends the hit,
        // because only the action is checked.
        Map<JobAction, String> aMap = new HashMap<JobAction, String>();
        aMap.put(JobAction.JOB_ACTION_HOLD, "Hold");
        aMap.put(JobAction.JOB_ACTION_RIP, "Rip");
        aMap.put(JobAction.JOB_ACTION_RIP_NEXT, "RipNext");
        aMap.put(JobAction.JOB_ACTION_PRINT, "Print");
        aMap.put(JobAction.JOB_ACTION_PRINT_NEXT, "PrintNext");
        aMap.put(JobAction.JOB_ACTION_DELETE, "Delete");
        aMap.put(JobAction.JOB_ACTION_DUPLICATE, "Duplicate");
        aMap.put(JobAction.JOB_ACTION_CANCEL, "Cancel");
        aMap.put(JobAction.JOB_ACTION_ARCHIVE, "Archive");

        // Immutable map...
        mJobActionStringsMap = Collections.unmodifiableMap(aMap);
    }

    // We implement a map between the job settings and strings...
    private static final Map<AnalyticsJobSetting, String> mJobSettingStringsMap;
    static {
        Map<AnalyticsJobSetting, String> aMap = new HashMap<AnalyticsJobSetting, String>();
        aMap.put(AnalyticsJobSetting.JobSettingPreset, "Preset");
        aMap.put(AnalyticsJobSetting.JobSettingCopies, "Copies");
        // Immutable map...
        mJobSettingStringsMap = Collections.unmodifiableMap(aMap);
    }
    
    // We implement a map between the login error status and strings...
    private static final Map<LoginErrorStatus, String> mLoginErrorStatus;
    static {
        // The string is the event action, so a status without an entry makes addFieryFailed send
        // nothing.
        Map<LoginErrorStatus, String> aMap = new HashMap<FieryUIInterface.LoginErrorStatus, String>();
        aMap.put(LoginErrorStatus.LOGIN_FAIL, "Invalid Login");
        aMap.put(LoginErrorStatus.LOGIN_NO_NEXT_FIERY, "No Next");
        aMap.put(LoginErrorStatus.LOGIN_INVALID_NEXT_FIERY, "Invalid Next");
        aMap.put(LoginErrorStatus.LOGIN_INVALID_IP, "Invalid Fiery");
        // Immutable map...
        mLoginErrorStatus = Collections.unmodifiableMap(aMap);
    }
    
    // We implement a map between the job import source type and strings...
    private static final Map<AnalyticsJobImportSourceType, String> mAnalyticsJobImportSourceType;
    static {
        Map<AnalyticsJobImportSourceType, String> aMap = new HashMap<AnalyticsJobImportSourceType, String>();
        aMap.put(AnalyticsJobImportSourceType.JobImportSourceInside, "Inside the app");
        aMap.put(AnalyticsJobImportSourceType.JobImportSourceOutside, "Outside the app");
        // Immutable map...
        mAnalyticsJobImportSourceType = Collections.unmodifiableMap(aMap);
    }
    
    // We implement a map between the job import source app and strings...
    private static final Map<AnalyticsJobImportSourceApp, String> mAnalyticsJobImportSourceApp;
    static {
        // An app missing here is not dropped; the concatenation in setJobImportSource labels it
        // "null".
        Map<AnalyticsJobImportSourceApp, String> aMap = new HashMap<AnalyticsJobImportSourceApp, String>();
        aMap.put(AnalyticsJobImportSourceApp.JobImportSourceDrive, "Google Drive");
        aMap.put(AnalyticsJobImportSourceApp.JobImportSourceDropBox, "Dropbox");
        aMap.put(AnalyticsJobImportSourceApp.JobImportSourceOthers, "Others");
        // Immutable map...
        mAnalyticsJobImportSourceApp = Collections.unmodifiableMap(aMap);
    }
    
    // We implement a map between the app status and strings...
    private static final Map<AnalyticsAppStatus, String> mAnalyticsAppStatus;
    static {
        Map<AnalyticsAppStatus, String> aMap = new HashMap<AnalyticsAppStatus, String>();
        aMap.put(AnalyticsAppStatus.AppStatusLaunched, "App Launched");
        aMap.put(AnalyticsAppStatus.AppStatusSignIn, "App Registered");
        aMap.put(AnalyticsAppStatus.AppStatusSignUp, "EFI Passport Sign Up");
        // Immutable map...
        mAnalyticsAppStatus = Collections.unmodifiableMap(aMap);
    }

    // .....................................................................
    // Private data...
    // .....................................................................

    // To keep track of current and previous view...
    private static AnalyticsView mCurrentView;

    /**
     * Both views are static and shared by every caller, and only one step of history is kept.
     * startScreen ignores a repeat of the current view, so calling it twice for the same screen
     * sends one hit and leaves mPreviousView unchanged.
     */
    private static AnalyticsView mPreviousView;

    // The Analytics tracker...
    private Tracker mTracker = null;

    // .....................................................................
    // Private methods...
    // .....................................................................

    // The analytics singleton is private and we have a private constructor.
    private FieryAnalytics() {
        
    }

    // .....................................................................
    // Public static methods...
    // .....................................................................

    // The Singleton is obtained by the public static getInstance method.
    // This is the only way to get an instance since the constructor is private.
    public static FieryAnalytics getInstance() {
        // Created on first call. Every caller then shares this instance and its tracker.
        if (null == instance) {
            instance = new FieryAnalytics();
        }
        return instance;
    }

    // .....................................................................
    // Public API methods...
    // .....................................................................

    // To record views...
    public void startScreen(AnalyticsView theAnalyticsView) {

        // Only if there is a difference, store the current view...
        if (mCurrentView != theAnalyticsView) {

            // Store old and new views
            mPreviousView = mCurrentView;

            // Send to analytics...
            sendScreen(getViewString(theAnalyticsView));

            // Set the new view
            mCurrentView = theAnalyticsView;
        }
    }

    /**
     * Re-sends the previous screen and makes it current again. mPreviousView itself is not moved
     * back, so a second call re-sends the same screen. Before any startScreen the previous view is
     * null, and nothing is sent.
     */
    public void stopScreen() {

        // Send to analytics...
        sendScreen(getViewString(mPreviousView));

        // Set current view to the previous view as we leave the page...
        mCurrentView = mPreviousView;
    }

    // To record: Add Fiery...
    public void addFiery(String fieryIP, AnalyticsView theAnalyticsView) {
        sendEvent("Fiery Added", getViewString(theAnalyticsView), fieryIP, 0);
    }

    public void addMultipleFierys(ArrayList<String> fieryIPs) {
        String aIps = "";

        for (int i = 0; i < fieryIPs.size(); i++) {
            aIps += fieryIPs.get(i);
            // The separator goes only between entries, never after the last one.
            if (i < (fieryIPs.size() - 1)) {
                aIps += ", ";
            }
        }
        sendEvent("Multiple Fierys Added", String.format("%d", fieryIPs.size()), aIps, 0);
    }

    // To record: Delete Fiery...
    public void deleteFiery(String fieryIP, AnalyticsView theAnalyticsView) {
        sendEvent("Fiery Removed", getViewString(theAnalyticsView), fieryIP, 0);
    }

    // To record: Add Fiery failed...
    public void addFieryFailed(String theLabel, LoginErrorStatus loginErrorStatus) {
        sendEvent("Fiery Connection Error", getLoginErrorString(loginErrorStatus), theLabel, 0);
    }
    
    // To record: Add or Change Fiery Photo...
    public void addFieryPhoto(String fieryName, boolean toChange) {
        String msg = "Added";
        if(toChange) {
            msg = "Changed";
        }
        sendEvent("Fiery Photo", msg, fieryName, 0);
    }

    // To record: Job action
    public void jobAction(JobAction theJobAction, AnalyticsView theAnalyticsView, String theJobNumber) {
        sendEvent(getJobActionString(theJobAction), getViewString(theAnalyticsView), theJobNumber, 0);
    }

    // To record: Job setting
    public void jobSetting(AnalyticsJobSetting theJobSetting, String theJobInfo, String theSettingValue) {
        sendEvent(getJobSettingString(theJobSetting), theJobInfo, theSettingValue, 0);
    }

    // To record: Cancel printing jobs...
    public void cancelPrintingJob(AnalyticsView theAnalyticsView, String theJobNumber) {
        sendEvent("Cancel Printing Job", getViewString(theAnalyticsView), theJobNumber, 0);
    }

    // To record: Cancel ripping jobs...
    public void cancelRippingJob(AnalyticsView theAnalyticsView, String theJobNumber) {
        sendEvent("Cancel Ripping Job", getViewString(theAnalyticsView), theJobNumber, 0);
    }

    // To record: Job search...
    public void jobSearch(String theSearchString, String theSearchInView) {
        // The search string is the action, so a null search sends no event.
        sendEvent("Job Search", theSearchString, theSearchInView, 0);
    }

    // To record: App status
    public void setAppStatus(AnalyticsAppStatus theAppStatus) {
        sendEvent("App Status", getAppStatusString(theAppStatus), "", 0);
    }

    // To record: Job import source
    public void setJobImportSource(AnalyticsJobImportSourceType theSourceType, AnalyticsJobImportSourceApp theSourceApp, String fileType) {
        // Example: Drive with fileType "pdf" gives the label "Google Drive - pdf", and a null
        // fileType gives "Google Drive - null".
        String label = getJobImportSourceAppString(theSourceApp) + " - " + fileType;
        sendEvent("Job Import Source", getJobImportSourceTypeString(theSourceType), label, 0);
    }
    
    //To record: Job import event with info such as file size/type, preset/copies, device/app name
    public void SetJobImportInfo(String fileSize, String fileType, String preset, String copies, String device){
      //description: Job import event
      if(preset == null)
      {
          // Only preset gets a replacement text. Other null arguments appear as "null" in the
          // label.
          preset = "Not supported";
      }
      // Example: "2 MB", preset null, "1", "Tablet" gives "File Size - 2 MB & Preset - Not
      // supported & Copies - 1 & Device - Tablet". fileType is the action, so a null fileType
      // sends nothing.
      String label = "File Size - "+ fileSize + " & Preset - "+ preset +" & Copies - "+ copies +" & Device - "+device;
      sendEvent("Job Import", fileType, label, 0);
    }

    // .....................................................................
    // Private helper methods...
    // .....................................................................

    // Helper method to conform to the standard. There is only one: APP_TRACKER.
    private enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * The argument is ignored, and every name returns the same tracker. That tracker is built on
     * first use from the app context and unique ID held by FierysViewData. synchronized so that
     * concurrent first calls on this instance create only one tracker.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(FierysViewData.getFierysViewData().getAppContext());

            // Check if it's the Android simulator...
            if ("generic".equals(Build.BRAND.toLowerCase(Locale.ENGLISH))) {
            }

            // Create the tracker with our tracker ID...
            mTracker = analytics.newTracker(mTrackerId);

            // Send the app's unique ID as the user ID.
            mTracker.set("&uid", FierysViewData.getFierysViewData().getUniqueId());
        }

        return mTracker;
    }

    /**
     * A null name, from an unmapped view or a null mPreviousView, sends nothing. setScreenName
     * stays set on the shared tracker, so later events also carry this screen.
     */
    public void sendScreen(String theScreenName) {
        if (theScreenName != null) {
            Tracker aTracker = getTracker(TrackerName.APP_TRACKER);
            aTracker.setScreenName(theScreenName);
            aTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Only a null action suppresses the hit. A null category or label is still sent.
     */
    public void sendEvent(String theCategory, String theAction, String theLabel, Integer theValue) {
        if (theAction != null) {
            getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(theCategory).setAction(theAction)
                    .setLabel(theLabel).build());
        }
    }

    // Helper method to get pretty view strings from the view enum...
    private String getViewString(AnalyticsView theAnalyticsView) {
        // Null or unmapped input gives null here and in the helpers below. The callers rely on
        // that null to drop the hit.
        if (mViewStringsMap.containsKey(theAnalyticsView)) {
            return mViewStringsMap.get(theAnalyticsView);
        } else {
            return null;
        }
    }

    // Helper method to get pretty job action strings...
    private String getJobActionString(JobAction theJobAction) {
        if (mJobActionStringsMap.containsKey(theJobAction)) {
            return mJobActionStringsMap.get(theJobAction);
        } else {
            return null;
        }
    }

    // Helper method to get pretty job setting strings...
    private String getJobSettingString(AnalyticsJobSetting theJobSetting) {
        if (mJobSettingStringsMap.containsKey(theJobSetting)) {
            return mJobSettingStringsMap.get(theJobSetting);
        } else {
            return null;
        }
    }

    // Helper method to get pretty login error strings...
    private String getLoginErrorString(LoginErrorStatus theErrStatus) {
        if (mLoginErrorStatus.containsKey(theErrStatus)) {
            return mLoginErrorStatus.get(theErrStatus);
        } else {
            return null;
        }
    }

    // Helper method to get pretty app status strings...
    private String getAppStatusString(AnalyticsAppStatus theStatus) {
        if (mAnalyticsAppStatus.containsKey(theStatus)) {
            return mAnalyticsAppStatus.get(theStatus);
        } else {
            return null;
        }
    }

    // Helper method to get pretty job import source strings...
    private String getJobImportSourceTypeString(AnalyticsJobImportSourceType theType) {
        if (mAnalyticsJobImportSourceType.containsKey(theType)) {
            return mAnalyticsJobImportSourceType.get(theType);
        } else {
            return null;
        }
    }

    // Helper method to get pretty job import source app strings...
    private String getJobImportSourceAppString(AnalyticsJobImportSourceApp theSource) {
        if (mAnalyticsJobImportSourceApp.containsKey(theSource)) {
            return mAnalyticsJobImportSourceApp.get(theSource);
        } else {
            return null;
        }
    }

    /**
     * Each value needs an entry in mAnalyticsJobImportSourceApp, or its label starts with "null".
     */
    public enum AnalyticsJobImportSourceApp {
        JobImportSourceDropBox,
        JobImportSourceDrive,
        JobImportSourceOthers
    }

    /**
     * Each value needs an entry in mAnalyticsJobImportSourceType, because it becomes the event
     * action.
     */
    public enum AnalyticsJobImportSourceType {
        JobImportSourceInside,
        JobImportSourceOutside
    }

    /**
     * Each value needs an entry in mAnalyticsAppStatus, or setAppStatus sends nothing.
     */
    public enum AnalyticsAppStatus {
        AppStatusLaunched,
        AppStatusSignIn,
        AppStatusSignUp
    }

    /**
     * Each value needs an entry in mJobSettingStringsMap. Without one, the event is still sent
     * with a null category.
     */
    public enum AnalyticsJobSetting {
        JobSettingPreset,
        JobSettingCopies
    }

    /**
     * Each value needs an entry in mViewStringsMap, or its screens and events are dropped.
     */
    public enum AnalyticsView {
        ViewAddFiery,
        ViewRemoveFiery,
        ViewFierysCoverFlow,
        ViewFierysTable,
        ViewFieryDetails,
        ViewHeldJobsTable,
        ViewPrintedJobsTable,
        ViewPrintQueueJobsTable,
        ViewProcessQueueJobsTable,
        ViewJobSettings,
        ViewJobPreview,
        ViewNotifications,
        ViewConsumables,
        ViewJobsSearch,
        ViewAbout,
        TermsOfUse,
        PrivacyStatement
    }
}
