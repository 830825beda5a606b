package com.brirolor.fierygo.fiery;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brirolor.fierygo.fiery.FieryUIInterface.JobAction;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobImportAction;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobSort;
import com.brirolor.fierygo.fiery.FieryUIInterface.JobState;
import com.brirolor.fierygo.fiery.FieryUIInterface.LoginErrorStatus;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Fiery implements URLConnectInterface {
    public enum FieryStatus {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }
    private static final String FIERY_EVENT_DEVICE_KEY = "device";
    private static final String FIERY_EVENT_PROPERTY_KEY = "property";
    private static final String FIERY_EVENT_PROPERTY_TRAYS_KEY = "trays";
    private static final String FIERY_EVENT_QUEUE_KEY = "queue";
    private static final String FIERY_EVENT_PRESET_KEY = "preset";
    private static final String FIERY_EVENT_JOB_KEY = "job";
    private static final String FIERY_EVENT_JOB_PROGRESS_KEY = "jobprogress";

    private static HashMap<String, FieryStatus> mStatus = new HashMap<String, FieryStatus>();

    private String[] currentAgaliVersion;
    private static String mIp;
    private String mUser;
    private String mConnectURLPostString;
    private String mToken;

    private Localizer mLocalizer = null;
    private Server mServer = null;
    private Consumables mConsumables = null;
    private Presets mPresets = null;
    private Jobs mJobs = null;

    private static Object mFieryUIInterface = null;

    private ArrayList<String> mLdapGroups = null;

    public static boolean isHSIJ =false;

    /**
     * @param ip Required parameter. Fiery IP string.
     * @param username Required parameter. Username string.
     * @param password Required parameter. Password string.
     * @param fieryUIInterface Required parameter.
     * See also FieryConnectUIInterface,
     * FieryPresetsUIInterface, FieryJobsUIInterface, FieryConsumablesUIInterface.
     * Interface for UI.
     */
    public Fiery (String ip, String username, String password, Object fieryUIInterface) {
        init(ip, username, password, fieryUIInterface);
        mServer = new Server(ip, fieryUIInterface, mUser, mLocalizer);
        requestConnect(ip);
    }

    /**
     * @param ip Required parameter. Fiery IP string.
     * @param serverName Required parameter. Fiery server name string.
     * @param serverLabel Required parameter. Fiery server label string.
     * @param username Required parameter. Username string.
     * @param password Required parameter. Password string.
     * @param fieryUIInterface Required parameter. 
     * See also FieryConnectUIInterface,
     * FieryPresetsUIInterface, FieryJobsUIInterface, FieryConsumablesUIInterface.
     * Interface for UI.
     */
    public Fiery (String ip, String serverName, String serverLabel, String username, String password, Object fieryUIInterface) {
        init(ip, username, password, fieryUIInterface);        
        mServer = new Server(ip, fieryUIInterface, serverName, serverLabel, mUser, mLocalizer);
        requestConnect(ip);
    }
    private void init(String ip, String username, String password, Object fieryUIInterface) {
        mStatus.put(ip, FieryStatus.CONNECTING);
        mFieryUIInterface = fieryUIInterface;
        mIp = ip;
        mUser = username;
        if(mUser.contains("\\")) {
            String[] temp;
            temp = mUser.split("\\\\");
            mUser = temp[1];
        }
        mLocalizer = new Localizer(ip);
        try {
            // The login posts the username as entered, including any domain part.
            mConnectURLPostString = "username=" + URLEncoder.encode(username, "UTF-8") + 
                    "&password=" + URLEncoder.encode(password, "UTF-8") + 
                    "&accessrights[a1]=" + URLEncoder.encode(getAPIkey(), "UTF-8") ;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * @return boolean Disconnects current server.  Server data, consumables, presets and jobs are cleared.
     *
     */
    public boolean disConnect() {
        mServer.disConnect();
        clear();
        return true;
    }

    /**
     * @return boolean Requests a reconnect to the current server.
     *
     */
    public boolean reConnect() {
        mStatus.put(getIp(), FieryStatus.CONNECTING);
        return requestConnect();
    }

    private void clear() {

        if (mStatus.get(getIp()) == FieryStatus.DISCONNECTED) {
            return;
        }

        mStatus.put(getIp(), FieryStatus.DISCONNECTED);

        try {
            mServer.clear();
            if (mConsumables != null) {
                mConsumables.clear();
            }
            if (mPresets != null) {
                mPresets.clear();
            }
            if (mJobs != null) {
                mJobs.clear();
            }
            if (mWebSocketclient != null) {
               
                    mWebSocketclient.disconnect();
                    mWebSocketclient = null;
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * @return String Current server IP address.
     *
     */
    public String getIp() {
        return (mServer.getIP());
    }

    public void putIp(String ip) {
        mServer.setIP(ip);
    }

    /**
     * @return String Current server name.
     *
     */
    public String getName() {
        return (mServer.name());
    }

    /**
     * @return String The device name of the current server.
     *
     */
    public String getDeviceName() {
        return mServer.deviceName();
    }

    /**
     * @return FieryStatus Current server connect status.
     * See also FieryStatus
     */
    public FieryStatus getStatus() {
        return mStatus.get(getIp());
    }

    public FieryStatus getStatus(String ip) {
    	if (ip == null || ip.isEmpty()) {
    		return getStatus();
    	}
        return mStatus.get(ip);
    }


    /**
     * @return boolean Server disk full status.
     *
     */
    public boolean isDiskFull() {
        return mServer.isDiskFull();
    }

    /**
     * @return HashMap<String, String> Current server device messages.
     *
     */
    public HashMap<String, String> getCurrentDeviceMessage() {
        if (getIp() != null && !getIp().isEmpty()) {
            Log.d("FieryGo", "Fiery IP >> " + getIp());
            return mServer.getCurrentDeviceMessage(getIp());
        }
        return mServer.getCurrentDeviceMessage();
    }
    
    public HashMap<String, String> getCurrentDeviceMessage(String ip) {
        if (ip != null && !ip.isEmpty()) {
	        Log.d("FieryGo", "Fiery IP >> " + ip);
	        return mServer.getCurrentDeviceMessage(ip);
        }    	
    	return mServer.getCurrentDeviceMessage();
    }

    /**
     * @return boolean Requests for jobs.
     *
     */
    public boolean requestJobs() {
        if (mStatus.get(getIp()) == FieryStatus.DISCONNECTED) {
            return false;
        }
        if (mJobs == null) {
            FieryJobsUIInterface jobsUIInterface;
            if (mFieryUIInterface instanceof FieryJobsUIInterface) {
                jobsUIInterface = (FieryJobsUIInterface) mFieryUIInterface;
            } else {
                jobsUIInterface = null;
            }
            mJobs = new Jobs(getIp(), mServer, jobsUIInterface);
        }
        mJobs.init(mToken);

        return true;
    }

    /**
     * @param jobName Required parameter. The job name that shows in the queue.  
     * @param uri Required parameter. The URI to the job data.
     * @param jobType Required parameter. The job type *.prn, *.ps, etc.
     * @param jobImportAction Required parameter. The job import action.
     * See also JobImportAction
     * @param copy Required parameter. The number of copies of the job.
     * 
     * @return void Request for job importing.
     * 
     */
    public void requestImportJob (String jobName, Uri uri, String jobType, JobImportAction jobImportAction, int copy) {
        mServer.requestImportJob(jobName, uri, jobType, jobImportAction, copy);
    }

    /**
     *
     * @param jobName Required parameter. The job name that shows in the queue.
     * @param uri Required parameter. The URI to the job data.
     * @param jobType Required parameter. The job type *.prn, *.ps, etc.
     * @param copy Required parameter. The number of copies of the job.
     *
     * @return void Request for job importing.
     *
     */
    public void requestImportJob (String jobName, Uri uri, String jobType, int copy) {
        mServer.requestImportJob(jobName, uri, jobType, copy);
    }

    /**
     * @param index Required parameter. The job index.
     * @param jobAction Required parameter. The JobAction enum value to set.
     * See also JobAction.
     * @param state Required parameter. The JobState to index into.
     * See also JobState.
     * @param sort Required parameter. This determines which ordering of jobs to use (the index applies to this ordering).
     * See also JobSort
     * 
     * @return boolean Set the job with the corresponding index to the action. Jobs are based on job state and sort.
     *
     */
    public boolean requestJobAction(int index, JobAction jobAction, JobState state, JobSort sort) {
        return mJobs.requestAction(index, jobAction, state, sort);
    }

    /**
     * @param index Required parameter. The job indexes.
     * @param jobAction Required parameter. The JobAction enum value to set.
     * See also JobAction.
     * @param state Required parameter. The JobStates to index into.
     * See also JobState.
     * @param sort Required parameter. This determines which ordering of jobs to use (the index applies to this ordering).
     * See also JobSort
     * 
     * Set the jobs with the corresponding indexes to the action. Jobs are based on job state and sort.
     *
     */

    public boolean requestJobAction(ArrayList<Integer> index, JobAction jobAction, ArrayList<JobState> state, JobSort sort) {
        return mJobs.requestAction(index, jobAction, state, sort);
    }

    /**
     * @param index Required parameter. The job index.
     * @param attributes Required parameter. The job attributes to set.
     * @param state Required parameter. The job state to index into.
     * See also JobState.
     * @param sort Required parameter. This determines which ordering of jobs to use (the index applies to this ordering).
     * See also JobSort
     * 
     * @return HashMap<String, String> Result of setting the job attributes.
     *
     */
    public HashMap<String, String> requestSetJobAttributes(int index, HashMap<String, String> attributes, JobState state, JobSort sort) {
        return mJobs.requestSetAttributes(index, attributes, state, sort);
    }

    /**
     * @return boolean Cancel current job printing.
     *
     */
    public boolean requestCancelPrinting() {
        return mJobs.requestCancelPrinting();
    }

    /**
     * @return boolean Cancel current job processing.
     */
    public boolean requestCancelProcessing() {
        return mJobs.requestCancelProcessing();
    }

    /**
     * @param index Required parameter. The job index.
     * @param pageNumber Required parameter. The page number of the preview to get.
     * @param state Required parameter. The job state to index into.
     * See also JobState
     * @param sort Required parameter. This determines which ordering of jobs to use (the index applies to this ordering).
     * See also JobSort
     * @param filePath Required parameter. The path of the downloaded job preview image.
     * 
     * @return boolean Request for download job preview image.
     *
     */
    
    public boolean requestJobPreview(int index, int pageNumber, JobState state, JobSort sort, String filePath) {
        return mJobs.requestPreview(index, pageNumber, state, sort, filePath);
    }
	
	/**
     * @return boolean Requests for consumables such as trays and toners.
     *
     */
    public boolean requestConsumables() {
        if (mStatus.get(getIp()) != FieryStatus.CONNECTED) {
            return false;
        }
        if (mConsumables == null) {
            FieryConsumablesUIInterface consumablesUIInterface;
            if (mFieryUIInterface instanceof FieryConsumablesUIInterface) {
                consumablesUIInterface = (FieryConsumablesUIInterface) mFieryUIInterface;
            } else {
                consumablesUIInterface = null;
            }
            mConsumables = new Consumables(getIp(), mServer, consumablesUIInterface);
        }
        mConsumables.init(mToken);
        return true;

    }

    WebSocketClient mWebSocketclient;

    /**
     * @return void Subscribes to server events such as device, trays, queue, preset and job events.
     *
     */  
    public void getEvents() {
        if (mStatus.get(getIp()) != FieryStatus.CONNECTED) {
            return;
        }

        try {
            if (mWebSocketclient == null) {
                ArrayList<BasicNameValuePair> extraHeaders = null;
                String urlString = "wss://%s/live/api/v1/events";
                if (shouldUseV2()) {
                    extraHeaders = new ArrayList<>();
                    extraHeaders.add(new BasicNameValuePair("cookie", mToken.trim()));
                    urlString = "wss://%s/live/api/v2/events";
                }
                mWebSocketclient = new WebSocketClient(URI.create(String.format(urlString, getIp())), new WebSocketClient.Listener() {
                    @Override
                    public void onConnect() {
                        Log.d("FieryGo", "WebSockets : " + getIp() + " >>> Connected!");
                    }

                    @Override
                    public void onMessage(String message) {
                        try {
                            Object objResponse = new JSONTokener(message).nextValue();
                            if (objResponse != null && objResponse instanceof JSONObject) {
                                if (((JSONObject)objResponse).has(FIERY_EVENT_DEVICE_KEY)) {
                                    JSONObject objEventDevice = (JSONObject)((JSONObject) objResponse).get(FIERY_EVENT_DEVICE_KEY);
                                    if (objEventDevice != null) {
                                        mServer.updateDeviceMessage(getIp(), objEventDevice);
                                    }
                                } else if (((JSONObject) objResponse).has(FIERY_EVENT_PROPERTY_KEY)) {
                                    JSONObject objEventProperty = (JSONObject)((JSONObject) objResponse).get(FIERY_EVENT_PROPERTY_KEY);
                                    if (objEventProperty != null && objEventProperty.has(FIERY_EVENT_PROPERTY_TRAYS_KEY) && mConsumables != null) {
                                        JSONArray arrTrays = (JSONArray) objEventProperty.get(FIERY_EVENT_PROPERTY_TRAYS_KEY);
                                        mConsumables.updateTraysMessage(arrTrays);
                                    }
                                } else if (((JSONObject) objResponse).has(FIERY_EVENT_PRESET_KEY)) {
                                    JSONObject objEventPresets = (JSONObject)((JSONObject) objResponse).get(FIERY_EVENT_PRESET_KEY);
                                    if (objEventPresets != null && mPresets != null) {
                                        mPresets.updatePresetsMessage(objEventPresets);
                                    }
                                } else if (((JSONObject) objResponse).has(FIERY_EVENT_QUEUE_KEY)) {
                                    JSONObject objEventQueue = (JSONObject)((JSONObject) objResponse).get(FIERY_EVENT_QUEUE_KEY);
                                    if (objEventQueue != null) {
                                        mServer.updateQueueMessage(objEventQueue);
                                    }
                                } else if (((JSONObject) objResponse).has(FIERY_EVENT_JOB_KEY)) {
                                    JSONObject objEventJob = (JSONObject)((JSONObject) objResponse).get(FIERY_EVENT_JOB_KEY);
                                    if (objEventJob != null && mJobs != null) {
                                        mJobs.updateJobMessage(objEventJob);
                                    }
                                } else if (((JSONObject) objResponse).has(FIERY_EVENT_JOB_PROGRESS_KEY)) {
                                    JSONObject objEventJobProgress = (JSONObject)((JSONObject) objResponse).get(FIERY_EVENT_JOB_PROGRESS_KEY);
                                    if (objEventJobProgress != null && mJobs != null) {
                                        mJobs.updateJobProgressMessage(objEventJobProgress);
                                    }
                                }
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMessage(byte[] data) {
                    }

                    @Override
                    public void onDisconnect(int code, String reason) {
                        connectionLost();
                    }

                    @Override
                    public void onError(Exception error) {
                        connectionLost();
                    }

                }, extraHeaders);
                WebSocketClient.setTrustManagers(URLConnectionTask.trustAllHosts());
            }

            mWebSocketclient.connect();
        } catch (Exception e) {
            connectionLost();
            e.printStackTrace();
        }
    }

    /**
     * @param state Required parameter. The job state. Filter to find only jobs of this job state.
     * See also JobState
     * 
     * @return int The number of jobs of this job state.
     *
     */
    public int getJobCount(JobState state) {
        if (mJobs == null) {
            return 0;
        }
        return mJobs.getCount(state);
    }

    /**
     * @param index Required parameter. The index of the job.
     * @param state Required parameter. The job state. Filter to find only jobs of this job state.
     * See also JobState
     * @param sort Required parameter. This determines which ordering of jobIds to use (the index applies to this ordering).
     * See also JobSort 
     * 
     * @return String ID at the index. Sorted on the state and sort.
     *
     */
    public String getJobIdAtIndex(int index, JobState state, JobSort sort) {
        if (mJobs == null) {
            return null;
        }
        return mJobs.getIdAtIndex(index, state, sort);
    }

    /**
     * @return String The JobId of the job that was pause printing, if any.
     */
    public String getPausePrintingJobId() {
        return mJobs.getPausePrintingId();
    }

    /**
     * @return boolean Convenience method to determine if a job is printing.
     * 
     */
    public boolean isJobPrinting() {
        if (mJobs == null) {
            return false;
        }
        return mJobs.isPrinting();
    }

    /**
     * @return String The JobId of the printing job.
     */
    public String getPrintingJobId() {
        return mJobs.getPrintingId();
    }

    /**
     * @return HashMap<String, String> Print progress of the printing job.
     */
    public HashMap<String, String> getJobPrintProgress() {
        if (mJobs != null) {
            return mJobs.getPrintProgress();
        } else {
            return null;
        }
    }

    /**
     * @return boolean ripping status.
     */
    public boolean isJobRipping() {
        if (mJobs == null) {
            return false;
        }
        return mJobs.isRipping();
    }

    /**
     * @return String The Job Id of the ripping job.
     *
     */
    public String getRippingJobId() {
        return mJobs.getRippingId();
    }

    /**
     * @return HashMap<String, String> Rip progress of the job being ripped.
     */
    public HashMap<String, String> getJobRipProgress() {
        if (mJobs != null) {
            return mJobs.getRipProgress();
        } else {
            return null;
        }
    }

    /**
     * @param jobId Required parameter. Get job attributes dictionary for the job with this jobId.
     * 
     * @return HashMap<String, String> Job attributes.
     * 
     */

    public HashMap<String, String> getJobAttributes(String jobId) {
        return mJobs.getAttributes(jobId);
    }

    /**
     * @param state Required parameter. 
     *              The job state.
     *              See also JobState
     * @param sort Required parameter. 
     *             This determines which ordering of jobs to use.
     *             See also JobSort
     * 
     * @return List<String> The job titles of all jobs in a state ordered by sort.
     *  
     */

    public List<String> getJobTitles(JobState state, JobSort sort) {
        if (mJobs == null) {
            return null;
        }
        return mJobs.getTitles(state, sort);
    }

    /**
     *
     * @param index Required parameter.
     *              The index of the job.
     *              This is the index based on the jobs array (in a particular state and sort).
     * @param state Required parameter.
     *              The job state to index into.
     *              See also JobState
     * @param sort Required parameter. This determines which ordering of jobs to use (the index applies to this ordering).
     *             See also JobSort
     * @return String job title at a specific index.
     *
     */

    public String getJobTitle(int index, JobState state, JobSort sort) {
        if (mJobs == null) {
            return null;
        }
        return mJobs.getTitle(index, state, sort);
    }

    /**
     * @param jobId Required parameter. Get the job title for the job with this jobId.
     *
     * @return String The job title of the job with the ID jobId.
     */

    public String getJobTitle(String jobId) {
        if (mJobs == null) {
            return null;
        }
        return mJobs.getTitle(jobId);
    }

    /**
     *
     * @param jobId Required parameter. Get the job author for the job with this jobId.
     *
     * @return String String of the job author of the job with the id job id.
     */
    public String getJobUsername(String jobId){
        return mJobs.getUsername(jobId);
    }

    /**
     * @param jobId Required parameter. Look for a job with this Job Id.
     * 
     * @return int Number of pages of job with this Job Id.
     *
     */

    public int getJobPages(String jobId) {
        if (mJobs == null) {
            return 0;
        }
        return mJobs.getPages(jobId);
    }

    /**
     * @param jobId Required parameter. Look for a job with this Job Id.
     * 
     * @return String Error string of job with this Job Id.
     *
     */
    public String getJobError(String jobId) {
        return mJobs.getError(jobId);
    }

    /**
     * @param jobId Required parameter. Look for a job with this Job Id.
     * 
     * @return boolean True if the job's preset is valid.
     *
     */
    public boolean isJobPresetValid(String jobId){
        return mJobs.isPresetValid(jobId);
    }

    /**
     * @param jobId Required parameter. Look for a job with this Job Id.
     * 
     * @return HashMap<String, String> The "enable"/"disable" state of the "presets" and "copies" controls.
     *
     */
    public HashMap<String, String> getJobSettingsControls(String jobId) {
        HashMap<String, String> controls = new HashMap<String, String>();
        if (mServer.isFeatureExists("Preset")) {
            controls.put("presets", "enable");
        }
        controls.put("copies", mJobs.isAttributeEditable(jobId, "num copies") ? "enable" : "disable");
        return controls;
    }

    /**
     * @param jobId Job id
     * 
     * @return boolean Whether a preview image is available.
     */
    public boolean hasJobPreview(String jobId) {
        return mJobs.hasPreview(jobId);
    }

    /**
     * @return ArrayList<HashMap<String, String>> The array of trays.
     *
     */
    public ArrayList<HashMap<String, String>> getTrays() {
        if (mConsumables == null) {
            return null;
        }
        return mConsumables.getTrays();
    }

    /**
     * @return ArrayList<HashMap<String, String>> The array of toners.
     *
     */
    public ArrayList<HashMap<String, String>> getToners() {
        if (mConsumables == null) {
            return null;
        }
        return mConsumables.getToners();
    }

    /**
     * @return ArrayList<String> The array of presets.
     * 
     */
    public ArrayList<String> getPresets() {
        return mServer.getPresetNames();
    }

    /**
     * @param presetName Required parameter. 
     *                   The name of the preset.
     * 
     * @return HashMap<String,String> attributes of preset
     *
     */
    public HashMap<String, String> getPresetAttributes(String presetName) {
        return mServer.getPresetAttributes(presetName);
    }

    /**
     * @return ArrayList<String> array of published queues
     *
     */
    public ArrayList<String> getVirtualPrinters() {
        return mServer.getPublishedQueueNames(true);
    }

    /**
     * @param queueName Required parameter. 
     *                  The name of the queue.
     * 
     * @return HashMap<String,String> attributes of queue, such as job action, number of copies.
     *
     */
    public HashMap<String, String> getVirtualPrinterAttributes(String queueName) {
        HashMap<String, String> attributes = new HashMap<String, String>();
        String value = mServer.getQueueNumCopies(queueName);
        if (value != null) {
            attributes.put("num copies", value);
        }
        value = mServer.getQueueQueueName(queueName);
        if (value != null) {
            attributes.put("job action", value);
        }
        return attributes;
    }

    /**
     * @return ArrayList<String> The job actions of the server's queues.
     */
    public ArrayList<String> getjobActions() {
        ArrayList<String> queueNames = mServer.getQueueNames(false);
        ArrayList<String> actions = new ArrayList<String>(queueNames.size());
        for (String queueName : queueNames) {
            String content = mServer.getQueueQueueName(queueName);
            if (content != null) {
                actions.add(content);
            }
        }
        return actions;
    }

    /**
     * @param featureName Required parameter. Check if this feature is supported.
     * 
     * @return boolean Check if this feature is supported. E.g. "Preset"
     * 
     */
    public boolean isFeatureSupported(String featureName) {
        return mServer.isFeatureExists(featureName);
    }

    private boolean requestConnect() {
        if (mStatus.get(getIp()) == FieryStatus.DISCONNECTED) {
            return false;
        }
        URLConnectionTask.connectAsync(String.format(Locale.ENGLISH, "https://%s/live/login", getIp()),
                mConnectURLPostString, this);
        mStatus.put(getIp(), FieryStatus.CONNECTING);
        return true;
    }

    private boolean requestConnect(String ip) {
        if (mStatus.get(ip) == FieryStatus.DISCONNECTED) {
            return false;
        }
        URLConnectionTask.connectAsync(String.format(Locale.ENGLISH, "https://%s/live/login", ip), mConnectURLPostString, this);
        mStatus.put(ip, FieryStatus.CONNECTING);
        return true;
    }

    private boolean checkLdapGroups(ArrayList<String> domainUsers) {
        if (mLdapGroups == null) {
            return false;
        }
        boolean userExists = false;
        return userExists;
    }

    private boolean checkForLdapAndFieryUsers(String userUrl) {
        boolean userExists = false;
        String[] usersJSONString = {""};
        int status = URLConnectionTask.getSync(userUrl, mToken, usersJSONString);
        if (status == HttpURLConnection.HTTP_OK) {
            try {
                final Object objResponse = new JSONTokener(usersJSONString[0]).nextValue();
                if (objResponse instanceof JSONArray) {
                    JSONArray users = (JSONArray) objResponse;
                    ArrayList<String> fieryUsers = new ArrayList<String>(users.length());
                    ArrayList<String> domainUsers = new ArrayList<String>(users.length());
                    for (int i = 0; i < users.length(); i++) {
                        final JSONObject user = (JSONObject) users.get(i);
                        String username = (String)user.get("id");
                        if (username.contains("\\")) {
                            String[] temp;
                            try {
                                temp = username.split("\\\\");
                                if (temp.length > 1) {
                                    username = temp[temp.length - 1].toLowerCase();
                                    domainUsers.add(username);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            fieryUsers.add(username.toLowerCase());
                        }
                    }
                    boolean isLdapUser = domainUsers.contains(mUser.toLowerCase());
                    boolean isFieryUser = fieryUsers.contains(mUser.toLowerCase());
                    if (isLdapUser || isFieryUser) {
                        userExists = true;
                    } else {
                        userExists = checkLdapGroups(domainUsers);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userExists;
    }

    private boolean checkOperatorUsers() {
        String userURL = String.format(Locale.ENGLISH, "https://%s/live/api/v1/auth/groups/Operators/users", getIp());
        return checkForLdapAndFieryUsers(userURL);
    }

    private boolean checkAdminUsers() {
        String userURL = String.format(Locale.ENGLISH, "https://%s/live/api/v1/auth/groups/Administrators/users", getIp());
        return checkForLdapAndFieryUsers(userURL);
    }

    private boolean checkUser() {
        boolean userExists = checkAdminUsers();
        if (!userExists) {
            userExists =  checkOperatorUsers();
        }
        return userExists;
    }

    private boolean checkVersion() {
        String versionURL = String.format(Locale.ENGLISH, "https://%s/live/version", getIp());
        String[] versionJSONString = {""};
        int status = URLConnectionTask.getSync(versionURL, mToken, versionJSONString);
        if (status == HttpURLConnection.HTTP_OK) {
            try {
                final Object objResponse = new JSONTokener(versionJSONString[0]).nextValue();
                if (!(objResponse instanceof JSONObject)) {
                    return false;
                }
                String version = (String)((JSONObject)objResponse).get("AgaliVersion");
                if (version == null) {
                    return false;
                }
                currentAgaliVersion = version.split("\\.");
                String[] base = "1.1.0.14".split("\\.");
                // Compare version parts until the first difference; equal prefixes count as compatible.
                for (int i = 0; i < currentAgaliVersion.length && i < base.length; i++) {
                    if (Integer.parseInt(currentAgaliVersion[i]) != Integer.parseInt(base[i])) {
                        if (Integer.valueOf(currentAgaliVersion[i]).compareTo(Integer.valueOf(base[i])) < 0) {
                            return false;
                        }
                        return true;
                    }
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean shouldUseV2() {
    	if (currentAgaliVersion != null) {
	        String[] base = "1.2.0.35".split("\\.");
	        for (int i = 0; i < currentAgaliVersion.length && i < base.length; i++) {
	            if (Integer.parseInt(currentAgaliVersion[i]) != Integer.parseInt(base[i])) {
	                if (Integer.valueOf(currentAgaliVersion[i]).compareTo(Integer.valueOf(base[i])) < 0) {
	                    return false;
	                }
	                return true;
	            }
	        }
    	} else {
    		return false;
    	}
        return true;
    }

    @Override
    public LoginErrorStatus connectURLResponse(final int status, final String JSONString, String token) {
        mToken = token;
        LoginErrorStatus loginStatus = LoginErrorStatus.LOGIN_INVALID_IP;

        try {
            final Object objResponse = new JSONTokener(JSONString).nextValue();
            if (objResponse instanceof JSONObject) {
                JSONObject response = (JSONObject) objResponse;
                boolean authenticated = (Boolean) response.get("authenticated");
                if (authenticated) {
                    boolean compatibility = checkVersion();
                    if (compatibility) {
                        if (checkUser()) {
                            mLocalizer.init(mToken);
                            mServer.setToken(mToken);
                            mServer.requestDefaultsKey();
                            mServer.getInfo();
                            mServer.getDeviceInfo();
                            mServer.getFeatures();
                            loginStatus = LoginErrorStatus.LOGIN_SUCCESS;
                        } else {
                            loginStatus = LoginErrorStatus.LOGIN_FAIL;
                        }
                    } else {
                        loginStatus = LoginErrorStatus.LOGIN_INVALID_NEXT_FIERY;
                    }
                } else {
                    loginStatus = LoginErrorStatus.LOGIN_FAIL;
                }
            } else {
                loginStatus = LoginErrorStatus.LOGIN_NO_NEXT_FIERY;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return loginStatus;
    }

    @Override
    public boolean connectURLUIResponse(final LoginErrorStatus loginStatus) {
        if (loginStatus == LoginErrorStatus.LOGIN_SUCCESS) {
            mServer.requestDefaultMedia();
            mServer.requestQueues();
            if (mServer.isFeatureExists("Preset")) {
                if (mPresets == null) {
                    FieryPresetsUIInterface presetsUIInterface;
                    if (mFieryUIInterface instanceof FieryPresetsUIInterface) {
                        presetsUIInterface = (FieryPresetsUIInterface) mFieryUIInterface;
                    } else {
                        presetsUIInterface = null;
                    }
                    mPresets = new Presets(getIp(), presetsUIInterface);
                    mServer.setPresets(mPresets);
                }
                mPresets.init(mToken);
            }

            if ( mServer.isFeatureExists("PRESS_QUEUE_SUPPORT") )
            {
            	 mStatus.put(getIp(), FieryStatus.DISCONNECTED);
                 if (mFieryUIInterface instanceof FieryConnectUIInterface) {
                     ((FieryConnectUIInterface) mFieryUIInterface).didReceiveConnectFail(getIp(), LoginErrorStatus.FIERY_NOT_SUPPORTED);
                 }
            } else {
            	System.out.println("Fiery.java >> isHSIJ : " +isHSIJ);
            	if (!isHSIJ){
	                mStatus.put(getIp(), FieryStatus.CONNECTED);
	                if (mFieryUIInterface instanceof FieryConnectUIInterface) {
	                    ((FieryConnectUIInterface) mFieryUIInterface).didReceiveConnectSuccess(getIp());
	
	                }
            	}else{
            		mStatus.put(getIp(), FieryStatus.DISCONNECTED);
                    if (mFieryUIInterface instanceof FieryConnectUIInterface) {
                        ((FieryConnectUIInterface) mFieryUIInterface).didReceiveConnectFail(getIp(), LoginErrorStatus.FIERY_NOT_SUPPORTED);
                    }
            	}
            }
        } else {
            if (loginStatus == LoginErrorStatus.LOGIN_NO_NEXT_FIERY || 
                    loginStatus == LoginErrorStatus.LOGIN_INVALID_NEXT_FIERY || 
                    loginStatus == LoginErrorStatus.LOGIN_INVALID_IP) {
                new PingFieryServerTask(loginStatus).execute(getIp());
            }
            mStatus.put(getIp(), FieryStatus.DISCONNECTED);
            if (mFieryUIInterface instanceof FieryConnectUIInterface) {
                ((FieryConnectUIInterface) mFieryUIInterface).didReceiveConnectFail(getIp(), loginStatus);
            }
        }

        return false;
    }
    
    public static void updateStatus(boolean arg) {
	    	System.out.println("Fiery.java >> inside updateStatus");
	    	
    	
    }
    
    private void connectionLost() {
        clear();
    }

    private class PingFieryServerTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        private String mIp;
        private LoginErrorStatus mLoginErrorStatus;

        public PingFieryServerTask (LoginErrorStatus loginErrorStatus) {
            mLoginErrorStatus = loginErrorStatus;
        }

        private int getInt32(byte[] data, int baseIdx) {
            int value = 0;
            int idx = baseIdx;
            value += data[idx++] << 24;
            value += (data[idx++] & 0xff) << 16;
            value += (data[idx++] & 0xff) << 8;
            value += (data[idx++] & 0xff) << 0;
            return value;
        }

        private String getString(byte[] data, int idx) {
            int strEnd = idx;
            while (strEnd < data.length && data[strEnd] != 0) {
                strEnd+=1;
            }

            return new String(data, idx, strEnd - idx);
        }

        private int getFieryServerInfo(String hostname, HashMap<String, Object> fieryServerInfo) {
            DatagramSocket ds = null;
            try {
                ds = new DatagramSocket();
                ds.setSoTimeout(5000);
            } catch (SocketException e) {
                return -1;
            }

            InetAddress ia = null;
            try {
                ia = InetAddress.getByName(hostname);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                ds.close();
                return -1;
            }

            String knockKnock = "Knock Knock!";
            byte[] sendBuffer = knockKnock.getBytes();

            DatagramPacket dpSend = new DatagramPacket(sendBuffer, knockKnock.length(), ia, 9906);

            try {
                ds.send(dpSend);
            } catch (IOException e) {
                e.printStackTrace();
                ds.close();
                return -1;
            }

            byte[] receivedBuffer = new byte[1500];
            DatagramPacket dpReceive = new DatagramPacket(receivedBuffer, receivedBuffer.length);

            try {
                ds.receive(dpReceive);
            } catch (IOException e) {
                e.printStackTrace();
                ds.close();
                return -1;
            }

            int offset = 0;
            int recvBufferSize = getInt32(receivedBuffer, offset);
            fieryServerInfo.put("size", String.format("%d", recvBufferSize));
            offset += 4;
            fieryServerInfo.put("version", String.format("%d", getInt32(receivedBuffer, offset)));
            offset += 4;

            String name = getString(receivedBuffer, offset);
            fieryServerInfo.put("name", name);
            offset += name.length() + 1;

            int deviceNumber = getInt32(receivedBuffer, offset);
            ArrayList<String> prettyDevicenames = new ArrayList<String>();
            offset += 4;
            for (int i = 0; i < deviceNumber; i++) {
                String deviceName = getString(receivedBuffer, offset);
                offset += deviceName.length() + 1;
                prettyDevicenames.add(deviceName);
            }
            fieryServerInfo.put("pretty_devicenames", prettyDevicenames);

            ArrayList<String> shortDevicenames = new ArrayList<String>();
            for (int i = 0; i < deviceNumber; i++) {
                String deviceName = getString(receivedBuffer, offset);
                offset += deviceName.length() + 1;
                shortDevicenames.add(deviceName);
            }
            fieryServerInfo.put("ugly_devicenames", shortDevicenames);

            String trpcVersion = getString(receivedBuffer, offset);
            fieryServerInfo.put("trpc_version", trpcVersion);
            offset += trpcVersion.length() + 1;

            String serialNumber = getString(receivedBuffer, offset);
            fieryServerInfo.put("serial_number", serialNumber);
            offset += serialNumber.length() + 1;

            String serverVersion = getString(receivedBuffer, offset);
            fieryServerInfo.put("server_version", serverVersion);
            offset += serverVersion.length() + 1;

            String os = getString(receivedBuffer, offset);
            fieryServerInfo.put("os", os);
            offset += os.length() + 1;

            String buildType = getString(receivedBuffer, offset);
            fieryServerInfo.put("build_type", buildType);
            offset += buildType.length() + 1;

            String jmiVersion = getString(receivedBuffer, offset);
            fieryServerInfo.put("jmi_version", jmiVersion);

            ds.close();
            return 0;
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            final HashMap<String, Object> fieryServerInfo = new HashMap<String, Object>();

            mIp = params[0];
            if (getFieryServerInfo(mIp, fieryServerInfo) == 0) {
                return fieryServerInfo;
            }
            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> fieryServerInfo) {
            Intent i = new Intent("NO_NEXT_SERVERINFO_NOTIFICATION");
            HashMap<String, Object> noNextInfo = new HashMap<String, Object>();
            noNextInfo.put("ip", mIp);
            if (fieryServerInfo != null) {
                final ArrayList<String> prettyDevicenames = (ArrayList<String>) fieryServerInfo.get("pretty_devicenames");
                if (prettyDevicenames != null) {
                    if (prettyDevicenames.size() > 0) {
                        noNextInfo.put("devicename", prettyDevicenames.get(0));
                    }
                }
                if (fieryServerInfo.containsKey("server_version")) {
                    noNextInfo.put("version", (String) fieryServerInfo.get("server_version"));
                }
            }
            noNextInfo.put("loginErrorStatus", mLoginErrorStatus.name());
            i.putExtra("NO_NEXT_SERVERINFO_NOTIFICATION", noNextInfo);
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(i);
        }
    }

    private static String getAPIkey() {
        return "hscPvGULGj8dNgLUVGdObw2+TuFt6gEmDYNQ92mGPASxlInlXXVHiyDrnNCJg239+W5K6ow++Yr9tn3p+sJdCKEtDO8/rrT26QWrUXmzbswH1DmwrADnpMdXCSw0ZNBrrmHAtfUN0ARDd8trWCmk+9QvrLSfeqTPqGmyrdCk2idtZEl1C/o6B5mRQzeUNqUVdI0vBOVaPULW0QW1tT+MQN6JMDgXZRJm8lC4+HqXAr13vo8pQy/TbY9XaNCyZOMyUqxGftSWGHRzsZa3RL5lFMGtUufkqPpaP7w22dFYmiYkXI0vtYn7VsUr+5r/y7M0MVnw5GiqDwAJ0ce9QIbjHQ==";
    }
}
