/*
 * Keeps the client-side view of one print server reached by IP over HTTPS: its name, device name,
 * feature map, queues, default media values and a three-slot device status, and turns server
 * events into local broadcasts. Blocking getters such as getInfo, getDeviceInfo and getFeatures
 * fill fields directly. The request methods instead fire requests tagged with a token string, and
 * urlResponse and urlUIResponse dispatch each reply on that token. Events arrive through
 * updateDeviceMessage and updateQueueMessage; device text may need translating, so a status can
 * wait in a pending set until localizeResponse delivers the text and the broadcast goes out then.
 * Queue lookups and job import depend on requestQueues having filled the queue map, and every
 * request carries the session token set by setToken.
 */
package com.brirolor.fierygo.fiery;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own URL callback and localizer callback, so the replies to its async requests and
 * localization results come back into the methods at the bottom of the class.
 */
public class Server implements URLInterface, LocalizerInterface {

    /**
     * Maps the feature names callers pass to isFeatureExists onto the keys the server reports in
     * its feature list; a name with no entry looks up null and so reports false.
     */
    private static final HashMap<String, String> mFeatureKeys = new HashMap<>();
    /**
     * Request tokens tag each async call so urlResponse can tell replies apart; the default media
     * token is used as a prefix with the property key appended, as in DEFAULT_MEDIA followed by
     * PageSize.
     */
    private static final String URL_TOKEN_DISCONNECT = "DISCONNECT";
    private static final String URL_TOKEN_QUEUES = "URL_TOKEN_QUEUES";
    private static final String URL_TOKEN_IMPORT_JOB = "URL_TOKEN_IMPORT_JOB";
    private static final String URL_DEFAULTS_KEY = "DEFAULTS_KEY";
    private static final String URL_TOKEN_DEFAULT_MEDIA = "DEFAULT_MEDIA";
    /**
     * Field names read from a device event payload: the numeric message id and its text.
     */
    private static final String FIERY_EVENT_DEVICE_ID_KEY = "id";
    private static final String FIERY_EVENT_DEVICE_MESSAGE_KEY = "message";
    static {
        mFeatureKeys.put("Preset", "JOB_PRESET");
    }
    /**
     * Set in init by instanceof checks on the constructor's UI object; an object that implements
     * neither interface leaves both null.
     */
    private FieryVirtualPrinterUIInterface mFieryVirtualPrinterUIInterface = null;
    private FieryJobImportServiceInterface mJobImportUIInterface = null;
    private String mName;
    private String mDeviceName;
    private String mIp;
    /**
     * Stays null until getFeatures runs, and getFeatures also treats a non-null map as already
     * fetched.
     */
    private HashMap<String, String> mFeatures = null;
    private String mUserName;
    private String mServerToken;
    private Presets mPresets;
    /**
     * Each slot always holds the keys ip, status, message and messageid; an empty message marks
     * the Warning or Error slot as inactive.
     */
    private ArrayList<HashMap<String, String>> mDeviceMessages; // 3 datasets: Idle, Warning and Error
    /**
     * Set to the chosen slot when its broadcast is held back until the text is translated;
     * localizeResponse then sends it and resets this to -1.
     */
    private int mDeviceMessageIndex = -1;  // -1:clean, 0:Idle, 1:Warning or 2:Error
    /**
     * getCurrentDeviceMessage returns this same map, so putAll in clear and localizeResponse
     * changes what earlier callers hold, while updateDeviceMessage replaces it with a fresh clone.
     */
    private HashMap<String, String> mDeviceMessage; // notify only the latest Idle, Warning, or Error
    private Localizer mLocalizer;
    /**
     * Used as a set, each key mapped to itself, of raw message keys whose translated text has not
     * arrived yet.
     */
    private HashMap<String, String> mLocalizeDeviceMessages; // device messages waiting for localization
    /**
     * Keyed by queue name; each value is the queue JSON, flattened for queues added by events as
     * updateNewQueue does.
     */
    private HashMap<String, JSONObject> mQueues;
    private boolean mIsDiskFull = false;
    /**
     * Raw, untranslated default values keyed by property name such as PageSize, filled from async
     * replies.
     */
    private HashMap<String, String> mDefaultMediaValue = null;

    /**
     * Leaves the display name as the IP and the device name empty until getInfo and getDeviceInfo
     * fill them.
     */
    public Server(String ip, Object fieryUIInterface, String userName, Localizer localizer) {
        init(ip, userName, localizer, fieryUIInterface);
    }

    /**
     * The name and device name are assigned after init because init resets mName to the IP and
     * mDeviceName to an empty string.
     */
    public Server(String ip, Object fieryUIInterface, String name, String deviceName, String userName, Localizer localizer) {
        init(ip, userName, localizer, fieryUIInterface);

        mName = name;
        mDeviceName = deviceName;
    }

    /**
     * Must run before any other method: it builds the three fixed status slots and the queue and
     * media maps, then registers this object as the localizer's callback.
     */
    private void init(String ip, String userName, Localizer localizer, Object fieryUIInterface) {
        setIP(ip);
        mIp = ip;
        mLocalizer = localizer;
        if (fieryUIInterface instanceof FieryVirtualPrinterUIInterface) {
            mFieryVirtualPrinterUIInterface = (FieryVirtualPrinterUIInterface)fieryUIInterface;
        }
        if (fieryUIInterface instanceof FieryJobImportServiceInterface) {
            mJobImportUIInterface = (FieryJobImportServiceInterface)fieryUIInterface;
        }

        mPresets = null;
        mDefaultMediaValue = new HashMap<>();
        mDeviceMessages = new ArrayList<>(3);
        mLocalizeDeviceMessages = new HashMap<>();
        mQueues = new HashMap<>();

        mName = ip;
        mDeviceName = "";
        mUserName = userName;

        // The Idle slot starts with the text Idle, and mDeviceMessage starts as a separate copy of
        // it, so later slot edits don't reach the UI snapshot until they are copied over.
        HashMap<String, String> deviceNotification = new HashMap<>(4);
        deviceNotification.put("ip", ip);
        deviceNotification.put("status", "DeviceOK");
        deviceNotification.put("message", "Idle");
        deviceNotification.put("messageid", "");
        mDeviceMessages.add(deviceNotification);
        mDeviceMessage = new HashMap<>(deviceNotification);

        // The Warning and Error slots start with empty messages, which the priority check in
        // updateDeviceMessage reads as inactive.
        deviceNotification = new HashMap<>(4);
        deviceNotification.put("ip", ip);
        deviceNotification.put("status", "DeviceWarning");
        deviceNotification.put("message", "");
        deviceNotification.put("messageid", "");
        mDeviceMessages.add(deviceNotification);

        deviceNotification = new HashMap<>(4);
        deviceNotification.put("ip", ip);
        deviceNotification.put("status", "DeviceError");
        deviceNotification.put("message", "");
        deviceNotification.put("messageid", "");
        mDeviceMessages.add(deviceNotification);

        mLocalizer.setLocalizerInterface(this);
    }

    /**
     * Callback contract carrying a single boolean result.
     */
    public interface UpdateFieryStatus {
        void updateStatus(boolean result);
    }

    public void setToken(String token) {
        mServerToken = token;
    }

    /**
     * Converts a length in points to inches when the default locale's country is US, or to
     * millimeters otherwise, and writes the unit into currentUnit[0], which must have at least one
     * element. Example: 144 points gives 144/72 + 0.00005 = 2.00005 in, or 2 × 25.4 + 0.00005 =
     * 50.80005 mm. The 0.00005 is added in both cases before narrowing to float.
     */
    public static float getCurrentMeasurementValue(float value, String[] currentUnit) {
        float result;
        String country = Locale.getDefault().getCountry();
        // points to inches or millimeters, 1 inch = 72 points, 1 inch = 25.4 millimeters
        if (country.equals("US")) {
            result = (float)(value/72.0 + 0.00005);  // points to inches
            currentUnit[0] = "in";
        } else {
            result = (float)((value/72.0)*25.4 + 0.00005); // points to millimeters
            currentUnit[0] = "mm";
        }

        return result;
    }

    /**
     * Sends the logout asynchronously with the session token and returns true without waiting;
     * urlResponse has no branch for the DISCONNECT token, so the reply is not inspected.
     */
    public boolean disConnect() {
        boolean result = true;
        String request = String.format(Locale.ENGLISH, "https://%s/live/logout", mIp );

        URLConnectionTask.postAsync(request, null, URL_TOKEN_DISCONNECT, mServerToken, this, null);
        return result;
    }

    /**
     * Resets every status slot to its initial text and id, copies the Idle slot into the UI
     * snapshot, clears the disk-full flag and the default media, then broadcasts a DeviceDown
     * status for this IP. Queues, features, presets and the token are kept.
     */
    public void clear() {
        mDefaultMediaValue.clear();

        // Slot text is reset under the slot-list lock, the same lock updateDeviceMessage and
        // localizeResponse hold while editing slots.
        synchronized (mDeviceMessages) {
            // Clear device message
            mDeviceMessages.get(0).put("message", "Idle");
            mDeviceMessages.get(1).put("message", "");
            mDeviceMessages.get(2).put("message", "");
            mDeviceMessages.get(0).put("messageid", "");
            mDeviceMessages.get(1).put("messageid", "");
            mDeviceMessages.get(2).put("messageid", "");
        }
        synchronized (mDeviceMessage) {
            mDeviceMessage.putAll(mDeviceMessages.get(0));
        }

        mIsDiskFull = false;

        // The DeviceDown notice has no messageid key, unlike the slot maps.
        HashMap<String, String> deviceMessage = new HashMap<>();
        deviceMessage.put("ip", mIp);
        deviceMessage.put("status", "DeviceDown");
        deviceMessage.put("message", "");
        broadcastDeviceNotification(deviceMessage);

    }

    public void setPresets(Presets presets) {
        mPresets = presets;
    }

    // Gets
    public String name() {
        return mName;
    }

    public String getIP() {
        return mIp;
    }

    public void setIP(String ip) {
        mIp = ip;
    }

    public String userName() {
        return mUserName;
    }

    public String deviceName() {
        return mDeviceName;
    }

    public boolean isDiskFull() {
        return mIsDiskFull;
    }

    /**
     * Translates the public name through mFeatureKeys and checks whether the server's feature list
     * contains that key; only presence matters, not the value. getFeatures must have run first,
     * since mFeatures starts as null.
     */
    public boolean isFeatureExists(String feature) {
        boolean result = false;
        synchronized (mFeatures) {
            if (mFeatures.containsKey(mFeatureKeys.get(feature))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Blocking GET of the server info; on HTTP 200 with a JSON object that has a name, it replaces
     * mName. Any other status or a parse error leaves mName as it was, and true is returned in
     * every case.
     */
    public boolean getInfo() {
        boolean result = true;
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/info", mIp);

        String[] response = new String[1];
        response[0] = "";
        int responseCode = URLConnectionTask.getSync(
                request,
                mServerToken,
                response);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jsonObject;
                JSONTokener jsonTokener = new JSONTokener(response[0]);
                Object value = jsonTokener.nextValue();
                if (value instanceof JSONObject) {
                    jsonObject = (JSONObject) value;
                    if (jsonObject.has("name")) {
                        mName = (String) jsonObject.get("name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Blocking GET of the device list that takes prettyname from the first element only.
     * mDeviceName stays unchanged for an empty array, a body that isn't an array, or a reply other
     * than 200, and true is returned regardless.
     */
    public boolean getDeviceInfo() {
        boolean result = true;
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/devices", mIp);

        String[] response = new String[1];
        response[0] = "";
        int responseCode = URLConnectionTask.getSync(
                request,
                mServerToken,
                response);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONArray jsonArray;
                JSONTokener jsonTokener = new JSONTokener(response[0]);
                Object value = jsonTokener.nextValue();
                if (value instanceof JSONArray) {
                    jsonArray = (JSONArray) value;
                    if (jsonArray.length() > 0) {
                        JSONObject deviceObj = (JSONObject) jsonArray.get(0);
                        mDeviceName = (String) deviceObj.get("prettyname");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Fetches the feature map once. The map is created before the request, so a second call
     * returns at once even if the first request failed and left it empty.
     */
    public boolean getFeatures() {
        boolean result = true;
        if (mFeatures == null) {
            mFeatures = new HashMap<>();
        } else {
            return result;
        }
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/features", mIp);

        String[] response = new String[1];
        response[0] = "";
        int responseCode = URLConnectionTask.getSync(
                request,
                mServerToken,
                response);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jsonObject;
                JSONTokener jsonTokener = new JSONTokener(response[0]);
                Object value = jsonTokener.nextValue();
                if (value instanceof JSONObject) {
                    jsonObject = (JSONObject) value;
                    Iterator<String> keysItr = jsonObject.keys();
                    while(keysItr.hasNext()) {
                        String key = keysItr.next();
                        mFeatures.put(key, (String)jsonObject.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Looks up the raw default stored by the async media request and returns the localizer's text
     * for it from the list named by the same key when one exists. Otherwise it returns the raw
     * value, or null if the key was never filled. The map lock is held only for the lookup;
     * translation runs outside it.
     */
    public String getDefaultMediaValue(String key) {
        String defaultMediaValue;
        synchronized (mDefaultMediaValue) {
            defaultMediaValue = mDefaultMediaValue.get(key);
        }
        if (defaultMediaValue != null) {
            String[] localizeMediaValue = new String[1];
            localizeMediaValue[0] = "";
            boolean localized = mLocalizer.getLocalizeKey(defaultMediaValue, key, localizeMediaValue);
            if (localized) {
                defaultMediaValue = localizeMediaValue[0];
            }
        }

        return defaultMediaValue;
    }

    // Localization
    public void setLocalizerInterface(LocalizerInterface localizerInterface) {
        mLocalizer.setLocalizerInterface(localizerInterface);
    }

    /**
     * Both localization methods pass straight to the localizer; listname selects the list the keys
     * are looked up in, as the media code uses the property key for it.
     */
    public boolean getLocalizeKeys(JSONArray keys, String listname, List<String> localizedStrings) {
        return mLocalizer.getLocalizeKeys(keys, listname, localizedStrings);
    }

    public boolean getLocalizeKey(String key, String listname, String[] localizedString) {
        return mLocalizer.getLocalizeKey(key, listname, localizedString);
    }

    // Presets
    public String getPresetId(String presetName) {
        // All preset lookups delegate to mPresets, which stays null until setPresets is called.
        return mPresets.getId(presetName);
    }

    public String getPresetTimeStampOf(String presetName) {
        return mPresets.getTimeStampOf(presetName);
    }

    public ArrayList<String> getPresetNames() {
        return mPresets.getNames();
    }

    public HashMap<String, String> getPresetAttributes(String presetName) {
        return mPresets.getAttributes(presetName);
    }

    // Queues
    public ArrayList<String> getQueueNames(boolean virtualOnly) {
        // Returns the names of virtual queues when virtualOnly is true, and of non-virtual ones
        // otherwise. A queue whose virtual field is missing or not boolean throws inside the try
        // and is left out of both lists. Order follows the HashMap, not any server order.
        ArrayList<String> queueNames = new ArrayList<>();
        synchronized (mQueues) {
            Iterator<String> iterator = mQueues.keySet().iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                JSONObject queue = mQueues.get(key);
                try {
                    // get virtual queues
                    if (virtualOnly && (boolean)queue.get("virtual")) {
                        queueNames.add(queue.getString("name"));
                        continue;
                    }

                    // get non-virtual queues (hot+warm+cold)
                    if (!virtualOnly && !(boolean)queue.get("virtual")) {
                        queueNames.add(queue.getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return queueNames;
    }

    /**
     * Keeps only queues whose available attribute is true; a queue with no available attribute is
     * dropped because the lookup then returns null.
     */
    public ArrayList<String> getPublishedQueueNames(boolean virtualOnly) {
        ArrayList<String> allQueueNames = getQueueNames(virtualOnly);
        ArrayList<String> publishedQueueNames = new ArrayList<>(allQueueNames.size());
        for (String queueName: allQueueNames) {
            Object value = getQueueAttribute("available", queueName);
            if (value != null) {
                boolean available = (boolean)value;
                if (available)
                    publishedQueueNames.add(queueName);
            }
        }

        return publishedQueueNames;
    }

    /**
     * These accessors return the attribute as a string, or null when the queue name is unknown or
     * the attribute is absent, because the helpers below catch the resulting exception.
     */
    public String getQueueId(String queuename) {
        Object value = getQueueAttribute("id", queuename);
        if (value != null)
            return value.toString();

        return null;
    }

    /**
     * Reads num copies from the queue's nested job object rather than from the top level.
     */
    public String getQueueNumCopies(String queuename) {
        Object value = getQueueJobAttribute("num copies", queuename);
        if (value != null)
            return value.toString();

        return null;
    }

    public String getQueueQueueName(String queuename) {
        Object value = getQueueAttribute("queue name", queuename);
        if (value != null)
            return value.toString();

        return null;
    }

    /**
     * An unknown queue name gives null from the map, and the exception raised by using it is
     * caught, so null comes back; a missing key ends the same way.
     */
    private Object getQueueAttribute(String key, String queuename) {
        Object value = null;
        synchronized (mQueues) {
            try {
                JSONObject queue = mQueues.get(queuename);
                value = queue.get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Requires a nested job object; a missing job key throws in get and yields null.
     */
    private Object getQueueJobAttribute(String key, String queuename) {
        Object value = null;
        synchronized (mQueues) {
            try {
                JSONObject queue = mQueues.get(queuename);
                JSONObject jobObj = (JSONObject) queue.get("job");
                if (jobObj != null) {
                    value = jobObj.get(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * The public request methods only start asynchronous calls and return true; the data arrives
     * later through urlResponse.
     */
    public boolean requestDefaultMedia() {
        return requestDefaultMediaAsync();
    }

    public boolean requestQueues() {
        return requestQueuesAsync();
    }

    public boolean requestDefaultsKey() {
        return requestDefaultsKeyAsync();
    }

    /**
     * Returns the live snapshot map, not a copy.
     */
    public HashMap<String, String> getCurrentDeviceMessage() {
        return mDeviceMessage;
    }

    /**
     * The ip argument is ignored.
     */
    public HashMap<String, String> getCurrentDeviceMessage(String ip) {
        try {
            return mDeviceMessage;
        } catch (Exception e) {
            return mDeviceMessage;
        }
    }

    /**
     * Handles one device event. The server feature UTF8_VERSION decides which ids are honoured.
     * Below 3, ids 51, 59 and 52 write the raw text into the Idle, Warning and Error slots. At 3
     * or above, ids 76, 78 and 77 do the same but send the text through localization first and
     * keep the raw text as messageid. Ids 81 and 82 set or clear the disk-full flag for any
     * version.
     */
    public void updateDeviceMessage(String event, JSONObject jsonObject) {
        int utf8Version = 0;
        String fversion = mFeatures.get("UTF8_VERSION");
        if (fversion != null) {
            // A non-numeric UTF8_VERSION throws NumberFormatException here, before the lock is
            // taken.
            utf8Version = Integer.parseInt(fversion);
        }
        synchronized (mDeviceMessages) {
            try {
                int messageId = -1;
                int deviceMessageIndex = -1;
                // An id that isn't an Integer leaves messageId at -1, so none of the branches
                // below match and nothing is broadcast.
                Object messageObj = jsonObject.get(FIERY_EVENT_DEVICE_ID_KEY);
                if (messageObj instanceof Integer) {
                    messageId = (Integer)messageObj;
                }
                // The message field must be a string; a missing field throws JSONException, which
                // is caught at the end, so the event is dropped.
                String message = (String)jsonObject.get(FIERY_EVENT_DEVICE_MESSAGE_KEY);
                // Update device ready-to-update status message
                if (51 == messageId && utf8Version < 3) {
                    // Only the Idle slot puts Idle in place of empty text; empty Warning or Error
                    // text clears that slot.
                    if (message.isEmpty()) {
                        message = "Idle";
                    }
                    deviceMessageIndex = 0;
                    HashMap<String, String> dm = mDeviceMessages.get(deviceMessageIndex);
                    dm.put("message", message);
                    dm.put("messageid", message);
                } else if (59 == messageId && utf8Version < 3) {
                    deviceMessageIndex = 1;
                    HashMap<String, String> dm = mDeviceMessages.get(deviceMessageIndex);
                    dm.put("message", message);
                    dm.put("messageid", message);
                } else if (52 == messageId && utf8Version < 3) {
                    deviceMessageIndex = 2;
                    HashMap<String, String> dm = mDeviceMessages.get(deviceMessageIndex);
                    dm.put("message", message);
                    dm.put("messageid", message);
                } else if (76 == messageId && utf8Version >= 3) {
                    if (message.isEmpty()) {
                        message = "Idle";
                    }
                    deviceMessageIndex = 0;
                    // Localization
                    String[] localizeMessage = new String[1];
                    localizeMessage[0] = "";
                    // If no translation is available yet, getLocalizeDeviceMessage puts the raw
                    // key in the slot and marks it pending, and localizeResponse fills in the text
                    // later.
                    getLocalizeDeviceMessage(message, localizeMessage);
                    HashMap<String, String> dm = mDeviceMessages.get(deviceMessageIndex);
                    dm.put("message", localizeMessage[0]);
                    dm.put("messageid", message);
                } else if (78 == messageId && utf8Version >= 3) {
                    deviceMessageIndex = 1;
                    // Localization
                    String[] localizeMessage = new String[1];
                    localizeMessage[0] = "";
                    // Empty text skips localization, so the slot keeps an empty message and counts
                    // as inactive.
                    if (!message.isEmpty()) {
                        getLocalizeDeviceMessage(message, localizeMessage);
                    }
                    HashMap<String, String> dm = mDeviceMessages.get(deviceMessageIndex);
                    dm.put("message", localizeMessage[0]);
                    dm.put("messageid", message);
                } else if (77 == messageId && utf8Version >= 3) {
                    deviceMessageIndex = 2;
                    // Localization
                    String[] localizeMessage = new String[1];
                    localizeMessage[0] = "";
                    if (!message.isEmpty()) {
                        getLocalizeDeviceMessage(message, localizeMessage);
                    }
                    HashMap<String, String> dm = mDeviceMessages.get(deviceMessageIndex);
                    dm.put("message", localizeMessage[0]);
                    dm.put("messageid", message);
                } else if(81 == messageId) {
                    // disk full message Id
                    mIsDiskFull = true;
                } else if (82 == messageId) {
                    // disk normal message Id
                    mIsDiskFull = false;
                }

                // Verify update ready-to-update status message to notify UI or not
                if ((51 == messageId || 59 == messageId || 52 == messageId) && utf8Version < 3 ||
                        (76 == messageId || 78 == messageId || 77 == messageId) && utf8Version >= 3) {
                    // After any status event the slot to show is chosen by priority: Error if its
                    // text is non-empty, else Warning if non-empty, else Idle. Example: an empty
                    // Error slot and a Warning slot holding text select index 1 even when the
                    // event only updated Idle. Disk and other events set -1, so no status
                    // broadcast follows.
                    if (mDeviceMessages.get(2).get("message").equals("")) {
                        if (!mDeviceMessages.get(1).get("message").equals("")) {
                            deviceMessageIndex = 1;
                        } else {
                            deviceMessageIndex = 0;
                        }
                    } else {
                        deviceMessageIndex = 2;
                    }
                } else {
                    deviceMessageIndex = -1;
                }
                if (deviceMessageIndex != -1) {
                    synchronized (mDeviceMessage) {
                        // Compares sorted value lists rather than the maps, so a change in any of
                        // ip, status, message or messageid counts, and an unchanged status is not
                        // broadcast again.
                        List<String> deviceValues = new ArrayList<>(mDeviceMessage.values());
                        List<String> messageValues = new ArrayList<>(mDeviceMessages.get(deviceMessageIndex).values());
                        Collections.sort(deviceValues);
                        Collections.sort(messageValues);
                        if (!deviceValues.equals(messageValues)) {
                            // If the chosen slot still holds a raw key waiting for translation,
                            // only its index is stored, and localizeResponse sends the broadcast
                            // once the translated text arrives.
                            if (mLocalizeDeviceMessages.containsKey(mDeviceMessages.get(deviceMessageIndex).get("message"))) {
                                mDeviceMessageIndex = deviceMessageIndex;
                            } else {
                                try {
                                    mDeviceMessageIndex = -1;
                                    // The snapshot becomes a clone of the slot, so later slot
                                    // edits don't reach the UI map until the next copy.
                                    mDeviceMessage = (HashMap<String, String>)mDeviceMessages.get(deviceMessageIndex).clone();
                                    broadcastDeviceNotification(mDeviceMessage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if (81 == messageId || 82 == messageId){
                    // Disk events send their own DeviceDisk notice with Full or Normal text,
                    // separate from the status slots.
                    HashMap<String, String> deviceMessage = new HashMap<>(3);
                    deviceMessage.put("ip", mIp);
                    deviceMessage.put("status", "DeviceDisk");
                    deviceMessage.put("message", 81 == messageId ? "Full" : "Normal");
                    broadcastDeviceNotification(deviceMessage);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the stored queue from a new-queue event. It copies every top-level field except
     * attributes and type, then the entries of attributes on top, so an attribute with the same
     * name wins. With the example below, id 104, name queue-6, available false and queue name hot
     * end up side by side in one object. An event without attributes throws in the first get, and
     * the queue is not added.
     */
    private void updateNewQueue(JSONObject changeObject, String qname) {
        try {
            JSONObject queue = new JSONObject();
            JSONObject obj = (JSONObject)changeObject.get("attributes");
            // Loop attr
            Iterator<String> keysItr = changeObject.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                if (key.equals("attributes") || key.equals("type"))
                    continue;
                Object value = changeObject.get(key);
                queue.put(key, value);
            }
            // Loop obj
            keysItr = obj.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = obj.get(key);
                queue.put(key, value);
            }
            mQueues.put(qname, queue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one queue event to mQueues, keyed by name. A new event with an id adds a queue, and
     * deleted removes it. Changed merges attributes and available into a known queue, or adds an
     * unknown one like a new queue when it carries an id. Unknown types change nothing, and a
     * missing type or name throws before any broadcast.
     */
    public void updateQueueMessage(JSONObject changeObject) {
        try {
            // changeObject ex: obj={"type":"new","id":104,"name":"queue-6","available":false, "attributes"={"queue name":"hot"}}
            // changeObject ex2: obj={"type":"changed","name":"queue-6","available":true}
            synchronized (mQueues) {
                String type = (String) changeObject.get("type");
                String qname = changeObject.getString("name");
                // new queue
                if (type.equals("new")) {
                    if (changeObject.has("id")) {
                        updateNewQueue(changeObject, qname);
                    }
                } else if (type.equals("deleted")) {
                    // deleted queue
                    mQueues.remove(qname);
                } else if (type.equals("changed")) {
                    // check if queue was created before
                    if (mQueues.containsKey(qname)) {
                        // change queue
                        if (changeObject.has("attributes")) {
                            // Attribute changes overwrite fields of the stored object in place, so
                            // keys not mentioned keep their values.
                            JSONObject queue = mQueues.get(qname);
                            JSONObject obj = (JSONObject) changeObject.get("attributes");
                            Iterator<String> keysItr = obj.keys();
                            while(keysItr.hasNext()) {
                                String key = keysItr.next();
                                queue.put(key, obj.get(key));
                            }
                        }
                        if (changeObject.has("available")) {
                            JSONObject queue = mQueues.get(qname);
                            queue.put("available", changeObject.get("available"));
                        }
                    } else {
                        // add the queue since it was not known before
                        if (changeObject.has("id")) {
                            updateNewQueue(changeObject, qname);
                        }
                    }
                }
            }
            // Sends VIRTUAL_PRINTER_NOTIFICATION with this server's IP after every event that
            // parsed, whether or not a queue actually changed.
            if (mQueues != null) {
                // update UI
                Intent intent = new Intent("VIRTUAL_PRINTER_NOTIFICATION");
                intent.putExtra("ip", mIp);
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Job
    private void requestImportJob(String filename, Uri uri, String params, FieryUIInterface.JobAction action) {
        // Hands the upload to JobImportService with the jobs URL, IP, server name, job name, query
        // string, URI and session token, and the service does the sending. Each job takes a fresh
        // notification id from the app context, and a non-null action goes along by enum name as
        // postJobAction.
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/jobs", mIp);
        ArrayList<Object> actionList = new ArrayList<>();
        actionList.add(action);
        int notificationId = AppContext.getAppContext().getJobImportNotificationId();
        Intent myIntent = new Intent(AppContext.getContext(), JobImportService.class);
        myIntent.putExtra("id", notificationId);
        myIntent.putExtra("url", request);
        myIntent.putExtra("ip", mIp);
        myIntent.putExtra("fieryName", mName);

        myIntent.putExtra("jobName", filename);
        myIntent.putExtra("bodyString", params);
        if (action != null)
            myIntent.putExtra("postJobAction", action.name());
        myIntent.putExtra("cookie", mServerToken);
        myIntent.setData(uri);
        AppContext.getContext().startService(myIntent);
    }

    /**
     * Builds a query string of preset, queue and copies parts joined by &, then starts the import.
     * The action picks the queue name value to look for, and for print-hold and process-hold also
     * a follow-up job action. Example: preset id 7, a matching queue with id 104 and 2 copies give
     * preset=7&queue=104&attributes[num copies]=2.
     */
    public void requestImportJob(String filename, Uri uri, String preset, FieryUIInterface.JobImportAction action, int copies ) {
        String params = "";
        FieryUIInterface.JobAction jobAction = null;
        int numParams = 0;

        // Needs setPresets to have run; a preset with no id adds nothing to the query.
        if (preset != null) {
            String pid = getPresetId(preset);
            if (pid != null) {
                params = params.concat(String.format("preset=%s", pid));
                numParams++;
            }
        }
        String queue = "hold";
        switch (action) {
            case JOB_IMPORT_HOLD:
                queue = "hold";
            break;
            case JOB_IMPORT_PRINT:
                queue = "print";
            break;
            case JOB_IMPORT_PRINT_HOLD:
                queue = "hold";
                jobAction = FieryUIInterface.JobAction.JOB_ACTION_PRINT_HOLD;
            break;
            case JOB_IMPORT_PROCESS_HOLD:
                queue = "hold";
                jobAction = FieryUIInterface.JobAction.JOB_ACTION_RIP;
            break;
            case JOB_IMPORT_DIRECT:
                queue = "direct";
            break;
            default:
                queue = null;
            break;
        }
        // Takes the first non-virtual queue whose queue name attribute equals the target, and the
        // loop ends after that match even if the queue has no id.
        ArrayList<String> queueNames = getQueueNames(false);
        for (String queueName: queueNames) {
            String queueQueueName = getQueueQueueName(queueName);
            if(!queueQueueName.equals(queue)) {
                continue;
            }
            String queueId = getQueueId(queueName);
            if (queueId != null) {
                if (numParams > 0) {
                    params = params.concat("&");
                }
                params = params.concat(String.format("queue=%s", queueId));
                numParams++;
            }
            break;
        }

        // Zero copies adds no copies part to the query.
        if (copies != 0) {
            if (numParams > 0) {
                params = params.concat("&");
            }
            params = params.concat(String.format("attributes[num copies]=%d", copies));
            numParams++;
        }
        requestImportJob(filename, uri, params, jobAction);
    }

    /**
     * Variant for an explicit queue name: it looks up the queue's id directly and sends no
     * follow-up action. Example: queue id 104 and 0 copies give queue=104.
     */
    public void requestImportJob(String filename, Uri uri, String queue, int copies ) {
        String params = "";
        int numParams = 0;

        if (queue != null) {
            String queueId = getQueueId(queue);
            if (queueId != null) {
                params = params.concat(String.format("queue=%s", queueId));
                numParams++;
            }
        }

        if (copies != 0) {
            if (numParams > 0) {
                params = params.concat("&");
            }
            params = params.concat(String.format("attributes[num copies]=%d", copies));
            numParams++;
        }
        requestImportJob(filename, uri, params, null);
    }

    // Asynchronous requests
    private boolean requestDefaultMediaAsync() {
        // Fires one GET per property key, PageSize, EFMediaType and EFMediaWeight, each asking for
        // the value and its list of values. The key is appended to the token so urlResponse knows
        // which property replied, as with the suffix /PageSize?key[]=value&key[]=values.
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/properties", mIp);
        String url;
        List<String> mapKeys = Arrays.asList("PageSize", "EFMediaType", "EFMediaWeight");
        for(String mapkey: mapKeys) {
            url = request;
            url = url.concat(String.format("/%s?key[]=value&key[]=values", mapkey));

            URLConnectionTask.getAsync(url, URL_TOKEN_DEFAULT_MEDIA+mapkey, mServerToken, this, null);
        }

        return true;
    }

    /**
     * Asks for the PRESS_PRINT_METHOD property, and urlResponse sets Fiery.isHSIJ from the reply.
     */
    private boolean requestDefaultsKeyAsync() {
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/properties", mIp);
        String url;
        List<String> mapKeys = Arrays.asList("PRESS_PRINT_METHOD");
        for(String mapkey: mapKeys) {
            url = request;
            url = url.concat(String.format("/%s?key[]=value&key[]=values", mapkey));

            URLConnectionTask.getAsync(url, URL_DEFAULTS_KEY, mServerToken, this, null);
        }

        return true;
    }

    /**
     * The reply is parsed into mQueues in urlResponse, and urlUIResponse notifies the virtual
     * printer UI for the same token.
     */
    private boolean requestQueuesAsync() {
        boolean result = true;
        String request = String.format(Locale.ENGLISH, "https://%s/live/api/v1/queues", mIp);

        URLConnectionTask.getAsync(request, URL_TOKEN_QUEUES, mServerToken, this, null);
        return result;
    }

    // Localization
    private boolean getLocalizeDeviceMessage(String key, String[] localizeString) {
        // Looks the key up with no list name. When no translation is available now, it writes the
        // raw key as the output and records it as pending so localizeResponse can swap in the text
        // later. Returns whether a translation was found at once.
        boolean result = mLocalizer.getLocalizeKey(key, null, localizeString);
        if (!result) {
            mLocalizeDeviceMessages.put(key, key);
            localizeString[0] = key;
        }

        return result;
    }

    /**
     * Sends the map in a local broadcast named DEVICE_NOTIFICATION, under an extra of the same
     * name.
     */
    private void broadcastDeviceNotification(HashMap<String, String> notificationInfo) {
        Intent intent = new Intent("DEVICE_NOTIFICATION");
        intent.putExtra("DEVICE_NOTIFICATION", notificationInfo);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    // Url Callback
    @Override
    public boolean urlResponse(int responseCode, String result, String requesttoken, ArrayList<Object> userobjects) {
        // Dispatches an async reply by its token. Null or empty bodies are ignored for every
        // token, so a 404 for the defaults key clears the flag only when the body has text. Always
        // returns false.
        boolean cancel = false;

        if (requesttoken.equals(URL_TOKEN_IMPORT_JOB) && userobjects != null) {
            userobjects.add(responseCode);
        }

        if (result != null && !result.equals("")) {
            if (requesttoken.startsWith(URL_TOKEN_DEFAULT_MEDIA)) {
                try {
                    JSONObject jsonObject;
                    JSONTokener jsonTokener = new JSONTokener(result);
                    Object value = jsonTokener.nextValue();
                    if (value instanceof JSONObject) {
                        jsonObject = (JSONObject) value;
                        // Splitting DEFAULT_MEDIAPageSize on the prefix gives an empty string and
                        // PageSize, so tokenParts[1] is the property key.
                        String[] tokenParts = requesttoken.split(URL_TOKEN_DEFAULT_MEDIA);
                        if (tokenParts.length == 2) {
                            synchronized (mDefaultMediaValue) {
                                mDefaultMediaValue.put(tokenParts[1], jsonObject.getString("value"));
                            }

                            // The values list goes to the localizer under the same key as list
                            // name, which getDefaultMediaValue later uses to translate.
                            JSONArray jsonArray = (JSONArray) jsonObject.get("values");
                            mLocalizer.getLocalizeKeys(jsonArray, tokenParts[1], null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requesttoken.equals(URL_TOKEN_QUEUES)) {
                try {
                    JSONArray jsonArray;
                    JSONTokener jsonTokener = new JSONTokener(result);
                    Object value = jsonTokener.nextValue();
                    if (value instanceof JSONArray) {
                        jsonArray = (JSONArray) value;
                        // Entries are merged by name into the existing map, so queues known before
                        // but absent from this reply stay. These entries are stored as returned,
                        // without the flattening updateNewQueue applies.
                        synchronized (mQueues) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = (JSONObject) jsonArray.get(i);
                                mQueues.put(obj.getString("name"), obj);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requesttoken.equals(URL_TOKEN_IMPORT_JOB)) {
                if (userobjects != null) {
                    userobjects.add(responseCode);
                }
                // A follow-up action runs only on HTTP 200 or 201 and when the first user object
                // is a job action. The job id from the reply builds the action URL, which is sent
                // as a blocking PUT with a null body.
                if ((responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) && userobjects != null && userobjects.size() > 0 && userobjects.get(0) != null) {
                    try {
                        JSONObject jsonObject;
                        JSONTokener jsonTokener = new JSONTokener(result);
                        Object value = jsonTokener.nextValue();
                        if (value instanceof JSONObject) {
                            jsonObject = (JSONObject) value;
                            String id = jsonObject.getString("id");
                            FieryUIInterface.JobAction action = (FieryUIInterface.JobAction)userobjects.get(0);
                            String actionURL = Jobs.getJobActionURL(mIp, id, action);
                            String[] http_response = new String[1];
                            http_response[0] = "";
                            URLConnectionTask.putSync(actionURL, null, mServerToken, http_response);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if(requesttoken.equals(URL_DEFAULTS_KEY)) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject;
                        JSONTokener jsonTokener = new JSONTokener(result);
                        Object value = jsonTokener.nextValue();
                        if (value instanceof JSONObject) {
                            jsonObject = (JSONObject) value;
                            // Only a case-insensitive HSIJ sets the flag; other values leave it as
                            // it was.
                            String pressType = jsonObject.getString("value");
                            if (!pressType.isEmpty()) {
                                if (pressType.equalsIgnoreCase("HSIJ")) {
                                    Fiery.isHSIJ = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    Fiery.isHSIJ = false;
                }
            }
        }
        return cancel;
    }

    /**
     * Runs the UI step for the queues request only, telling the virtual printer UI, if one was
     * given, that this IP's queues are ready.
     */
    @Override
    public boolean urlUIResponse(String requesttoken, ArrayList<Object> userobjects) {
        boolean cancel = false;

        if (requesttoken.equals(URL_TOKEN_QUEUES)) {
            if (mFieryVirtualPrinterUIInterface != null) {
                mFieryVirtualPrinterUIInterface.didReceiveVirtualPrinters(mIp);
            }
        }

        return cancel;
    }

    /**
     * Receives translations as maps holding key and value. Each key still pending is removed from
     * the pending set, and every slot whose message equals the raw key gets the translated value.
     * If a broadcast was held back and that slot now shows this value, the slot is copied into the
     * snapshot and broadcast once, and the held index is cleared.
     */
    @Override
    public boolean localizeResponse(ArrayList<HashMap<String, String>> localizedStringArray) {
        boolean cancel = false;

        for (int i = 0; i < localizedStringArray.size(); i++) {
            HashMap<String, String> localizedString = localizedStringArray.get(i);
            String key = localizedString.get("key");
            if (mLocalizeDeviceMessages.containsKey(key)) {
                mLocalizeDeviceMessages.remove(localizedString.get("key"));

                // broadcast notification if needed
                String value = localizedString.get("value");
                synchronized (mDeviceMessages) {
                    if (mDeviceMessages.get(0).get("message").equals(key)) {
                        mDeviceMessages.get(0).put("message", value);
                    }
                    if (mDeviceMessages.get(1).get("message").equals(key)) {
                        mDeviceMessages.get(1).put("message", value);
                    }
                    if (mDeviceMessages.get(2).get("message").equals(key)) {
                        mDeviceMessages.get(2).put("message", value);
                    }
                    if (-1 != mDeviceMessageIndex &&   (mDeviceMessages.get(mDeviceMessageIndex).get("message").equals(value)) ) {
                        synchronized (mDeviceMessage) {
                            mDeviceMessage.putAll(mDeviceMessages.get(mDeviceMessageIndex));
                            broadcastDeviceNotification(mDeviceMessage);
                            mDeviceMessageIndex = -1;
                        }
                    }
                }
            }
        }
        return cancel;
    }
}
