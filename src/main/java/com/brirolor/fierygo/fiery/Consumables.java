/*
 * Keeps the toner and paper tray status of one server, fetched from its consumables endpoint and
 * refreshed by polling. init sends the first request, and each answer rebuilds the toner and tray
 * lists. After each answer, urlUIResponse schedules the next poll through a shared Handler, until
 * clear turns polling off. Tray values that need server localization or a paper catalog name are
 * first stored raw and recorded as pending, and localizeResponse and the paper catalog answers
 * later patch the stored trays in place. Broadcasts go out only when nothing is pending, and each
 * shared collection is guarded by its own monitor.
 */
package com.brirolor.fierygo.fiery;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.brirolor.fierygo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Consumables implements URLInterface, LocalizerInterface {

    static final private String URL_TOKEN_CONSUMABLES = "CONSUMABLES";
    static final private String URL_TOKEN_CONSUMABLES_POLLING = "CONSUMABLES_POLLING";
    static final private String URL_TOKEN_PAPERCATALOG = "PAPERCATALOG";
    static final private int CONSUMABLES_TIMER = 60000; // milliseconds
    /**
     * Display names for the known toner names, looked up when the class loads, so
     * AppContext.setContext has to have run first. Names missing here fall back to the toner's own
     * "i18n" field.
     */
    static HashMap<String, String> i18nToners = new HashMap<String, String>();

    static {
        i18nToners.put("Cyan", AppContext.getLocalizedString(R.string.cyan));
        i18nToners.put("Magenta", AppContext.getLocalizedString(R.string.magenta));
        i18nToners.put("Yellow", AppContext.getLocalizedString(R.string.yellow));
        i18nToners.put("Black", AppContext.getLocalizedString(R.string.black));
        i18nToners.put("Clear", AppContext.getLocalizedString(R.string.clear));
        i18nToners.put("Red", AppContext.getLocalizedString(R.string.red));
        i18nToners.put("Green", AppContext.getLocalizedString(R.string.green));
        i18nToners.put("Blue", AppContext.getLocalizedString(R.string.blue));
        i18nToners.put("White", AppContext.getLocalizedString(R.string.white));
    }
    private ArrayList<HashMap<String, String>> mToners;
    private ArrayList<HashMap<String, String>> mTrays;
    private Server mServer;
    private String mIp;
    /**
     * Raw values waiting for a server translation, each mapped to the attribute context it came
     * from.
     */
    private HashMap<String, String> mLocaliseKeys;
    /**
     * Maps a paper catalog id to its name. An id mapped to itself means its request is still in
     * flight.
     */
    private HashMap<String, String> mPaperCatalog;
    /**
     * Ids whose trays still show the raw id instead of a catalog name. While any remain,
     * broadcasts are held back.
     */
    private ArrayList<String> mPCMids;
    private String mServerToken;
    /**
     * Set by init and cleared by clear. A poll that fires while this is false sends no request, so
     * no answer arrives to schedule the next poll and the chain ends.
     */
    private boolean mActive;
    private FieryConsumablesUIInterface mUIInterface;

    /**
     * One Handler serves all instances. Each message carries its Consumables as obj, so instances
     * poll independently.
     */
    private static Handler mConsumablesHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Consumables consumables = (Consumables) message.obj;
            if (consumables.mActive) {
                consumables.requestConsumablesAsync(URL_TOKEN_CONSUMABLES_POLLING);
            }
        }
    };


    /**
     * Hands itself to the server as its LocalizerInterface, the interface whose localizeResponse
     * this class implements.
     */
    public Consumables(String ip, Server server, FieryConsumablesUIInterface consumableUIInterface) {
        mIp = ip;
        mServer = server;
        mUIInterface = consumableUIInterface;
        mToners = new ArrayList<HashMap<String, String>>();
        mTrays = new ArrayList<HashMap<String, String>>();
        mLocaliseKeys = new HashMap<String, String>();
        mPaperCatalog = new HashMap<String, String>();
        mPCMids = new ArrayList<String>();
        mActive = false;

        mServer.setLocalizerInterface(this);
    }

    /**
     * The token is sent with every later request, including polls and paper catalog lookups.
     */
    public void init(String token) {
        mActive = true;
        mServerToken = token;
        requestConsumablesAsync(URL_TOKEN_CONSUMABLES);
    }

    /**
     * Empties both lists but keeps the pending localization and catalog state. A poll message
     * already queued still fires but sends nothing.
     */
    public void clear() {
        mActive = false;
        synchronized (mTrays) {
            mTrays.clear();
        }
        synchronized (mToners) {
            mToners.clear();
        }
    }

    /**
     * Returns the internal list itself, not a copy. Every writer in this class changes it while
     * holding its monitor, which a caller can take as well.
     */
    public ArrayList<HashMap<String, String>> getTrays() {
        synchronized (mTrays) {
            return mTrays;
        }
    }

    public ArrayList<HashMap<String, String>> getToners() {
        synchronized (mToners) {
            return mToners;
        }
    }

    /**
     * Both tokens request the same URL. The token only tells urlResponse and urlUIResponse whether
     * this is the first load or a poll.
     */
    private boolean requestConsumablesAsync(String token) {

        String requestUrl = String.format(Locale.ENGLISH, "https://%s/live/api/v1/consumables", mIp);

        URLConnectionTask.getAsync(requestUrl, token, mServerToken, this, null);

        return true;
    }

    /**
     * True only when no localization and no paper catalog lookup is pending. The two monitors are
     * taken one after the other, never together.
     */
    private boolean isReadyToNotifiy() {
        boolean result = false;

        synchronized (mLocaliseKeys) {
            if (mLocaliseKeys.size() == 0)
                result = true;
        }

        if(result) {
            synchronized (mPCMids) {
                if (mPCMids.size() == 0)
                    result = true;
                else
                    result = false;
            }
        }

        return result;
    }

    /**
     * JSONObject.get throws on a missing key, so an answer lacking "colorants" changes nothing,
     * and one lacking "trays" updates only the toners. The first load passes doNotify as false and
     * leaves reporting to urlUIResponse.
     */
    private boolean didReceiveConsumables(String json, boolean doNotify) {

        try {

            Object obj = new JSONTokener(json).nextValue();
            if (obj instanceof JSONObject) {
                JSONObject consumables = (JSONObject) obj;
                rebuildToners((JSONArray) consumables.get("colorants"));
                // Built outside the tray lock, as getTrays takes the pending-id lock, which the
                // paper catalog answer holds while it takes the tray lock.
                ArrayList<HashMap<String, String>> trays = getTrays((JSONArray) consumables.get("trays"));
                synchronized (mTrays) {
                    // Replaces the whole tray list in place, keeping the same list object. Values
                    // merged in by earlier tray updates are dropped.
                    mTrays.clear();
                    mTrays.addAll(trays);
                    // A catalog answer handled while these trays were built renamed only the
                    // trays stored before, so names that have come by now replace the raw ids.
                    for (HashMap<String, String> tray : mTrays) {
                        String id = tray.get("paper catalog name");
                        String name;
                        synchronized (mPaperCatalog) {
                            name = mPaperCatalog.get(id);
                        }
                        if (name != null && !name.equals(id)) {
                            tray.put("paper catalog name", name);
                        }
                    }
                }
                if(doNotify) {
                    broadcastConsumableNotification();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Merges partial tray objects into the stored trays by "id", and drops updates for unknown
     * ids. Keys absent from an update keep their old values, except the paper catalog name. For
     * example, {id Tray1, level 50, paper catalog name Plain} updated with {id Tray1, level 30}
     * becomes {id Tray1, level 30}.
     */
    public void updateTraysMessage(JSONArray json) {
        ArrayList<HashMap<String, String>> traysList = getTrays(json);

        synchronized (mTrays) {
            for (HashMap<String, String> trayUpdate : traysList) {
                ListIterator<HashMap<String, String>> listIterator = mTrays.listIterator();
                while (listIterator.hasNext()) {
                    HashMap<String, String> trayHash = listIterator.next();
                    if (trayHash.containsKey("id") && trayHash.get("id").equals(trayUpdate.get("id"))) {
                        trayHash.putAll(trayUpdate);
                        if(trayHash.containsKey("paper catalog name")) {
                            if(!trayUpdate.containsKey("paper catalog name")) {
                                // the tray no longer reports a paper catalog
                                trayHash.remove("paper catalog name");
                            }
                        }
                        break;
                    }
                }
            }
        }
        broadcastConsumableNotification();
    }

    /**
     * If "name" is missing the result is "". If the name is unknown and "i18n" is missing, the
     * result is null, because the exception leaves the earlier lookup's value in place.
     */
    private String getTonerName(JSONObject toner) {
        String name = "";
        try {
            name = i18nToners.get(toner.get("name"));
            if (name == null) {
                name = (String) toner.get("i18n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Replaces the whole toner list under its lock. A colorant whose fields throw is skipped, and
     * the rest are kept.
     */
    private void rebuildToners(JSONArray colorants) {

        if (colorants == null) {
            return;
        }

        synchronized (mToners) {

            mToners.clear();
            for (int idx = 0; idx < colorants.length(); idx++) {
                try {
                    HashMap<String, String> hashTonerInfo = new HashMap<String, String>();
                    JSONObject object = (JSONObject) colorants.get(idx);

                    hashTonerInfo.put("name", getTonerName(object));

                    Object level = object.get("level");

                    // A String level is kept as sent and an Integer is formatted. Any other type,
                    // such as a decimal or JSON null, becomes "0".
                    if (level instanceof String) {
                        hashTonerInfo.put("level", (String) level);
                    } else if (level instanceof Integer) {
                        hashTonerInfo.put("level", String.format("%d", level));
                    } else {
                        hashTonerInfo.put("level", "0");
                    }

                    // JSON null arrives as JSONObject.NULL, which equals null, so the last test
                    // catches it and the toner falls to the else branch with 0, 0, 0.
                    if (object.has("color") && (object.get("color") != null) && !object.get("color").equals(null)) {
                        String color = (String) object.get("color");
                        // Scanner skips the leading "#" delimiter, so "#FF8000" yields "FF8000".
                        // That parses as 0xFF8000, giving red 255, green 128 and blue 0.
                        Scanner scColor = new Scanner(color);
                        scColor.useDelimiter("#");
                        String colorCode = scColor.next();
                        scColor.close();

                        if (colorCode != null){
                            Integer col = Integer.parseInt(colorCode, 16);
                            int R = (col >> 16) & 0xFF;
                            int G = (col >> 8) & 0xFF;
                            int B = (col & 0xFF);

                            hashTonerInfo.put("red", String.format("%d", R));
                            hashTonerInfo.put("green", String.format("%d", G));
                            hashTonerInfo.put("blue", String.format("%d", B));
                        }
                    } else {
                        hashTonerInfo.put("red", String.format("%d", 0));
                        hashTonerInfo.put("green", String.format("%d", 0));
                        hashTonerInfo.put("blue", String.format("%d", 0));
                    }

                    mToners.add(hashTonerInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a fresh list with one map per tray, without touching mTrays, but it may queue
     * localization keys and paper catalog lookups as side effects. A tray missing "level", "name"
     * or "attributes" throws and is left out of the list.
     */
    private ArrayList<HashMap<String, String>> getTrays(JSONArray jsonTrays) {

        if (jsonTrays == null) {
            return null;
        }

        ArrayList<HashMap<String, String>> trays = new ArrayList<HashMap<String, String>>();

        for (int idx = 0; idx < jsonTrays.length(); idx++) {
            try {
                HashMap<String, String> hashTrayInfo = new HashMap<String, String>();
                JSONObject object = (JSONObject) jsonTrays.get(idx);

                // first get i18n key value
                if (object.has("i18n")) {
                    String name = "";
                    Object i18nName = object.get("i18n");

                    // An array-valued or null "i18n" is not used, and the plain "name" is shown
                    // instead.
                    if ((i18nName == null) || (i18nName instanceof JSONArray)) {
                        name = (String) object.get("name");
                    } else {
                        if (i18nName instanceof String) {
                            name = (String) i18nName;
                        }
                    }
                    hashTrayInfo.put("name", name);
                }

                Object level = object.get("level");

                if (level instanceof String) {
                    hashTrayInfo.put("level", (String) level);
                } else if (level instanceof Integer) {
                    hashTrayInfo.put("level", String.format("%d", level));
                } else {
                    hashTrayInfo.put("level", "0");
                }

                // The untranslated "name" is the key updateTraysMessage matches on.
                hashTrayInfo.put("id",(String) object.get("name"));

                JSONObject attributes = (JSONObject) object.get("attributes");

                if (attributes != null) {
                    String pageSize = null;
                    if(attributes.has("PageSize")) {
                        pageSize = (String) attributes.get("PageSize");
                    }

                    if (pageSize != null) {
                        String customSize = null;
                        boolean lazyLocalize = false;
                        // An empty or "custom" size shows the localized custom label, replaced by
                        // the dimensions when present. Sizes of 8.5 and 11 with unit u become
                        // "(8.50u x 11.00u)", where Server.getCurrentMeasurementValue converts
                        // each value and supplies its unit.
                        if (pageSize.equals("") || pageSize.equals("custom")) {
                            customSize = AppContext.getLocalizedString(R.string.custom);
                            if (object.has("dimensions")) {
                                Object dims = object.get("dimensions");
                                if (dims != null && dims instanceof JSONArray) {
                                    JSONArray dimsArray = (JSONArray) dims;
                                    String widthUnit[] = {""};
                                    float width = Server.getCurrentMeasurementValue(Float.parseFloat(dimsArray.getString(0)), widthUnit);
                                    String heightUnit[] = {""};
                                    float height = Server.getCurrentMeasurementValue(Float.parseFloat(dimsArray.getString(1)), heightUnit);
                                    customSize = String.format("(%.2f%s x %.2f%s)", width, widthUnit[0], height, heightUnit[0]);

                                }
                            }
                        } else {
                            // Named sizes go through server localization, while custom labels are
                            // already localized.
                            lazyLocalize = true;
                            customSize = pageSize;
                        }

                        if (lazyLocalize) {
                            customSize = getLocalizeKey(customSize, "PageSize");
                        }
                        pageSize = customSize;
                    } else {
                        pageSize = AppContext.getLocalizedString(R.string.unknown);
                    }
                    hashTrayInfo.put("page size", pageSize);

                    if(attributes.has("EFMediaType")) {
                        String mediaType = (String) attributes.get("EFMediaType");

                        if(mediaType != null) {
                            if(!mediaType.equals("")) {
                                mediaType = getLocalizeKey(mediaType, "EFMediaType");
                                hashTrayInfo.put("media type", mediaType);
                            }
                        }
                    }

                    if (attributes.has("EFMediaWeight")) {
                        Object weight = attributes.get("EFMediaWeight");
                        if (weight != null) {
                            if (weight instanceof Integer) {
                                weight = String.format("%d", weight);
                            }
                            if (!((String)weight).equals("")) {
                                weight = getLocalizeKey((String) weight, "EFMediaWeight");
                                hashTrayInfo.put("media weight", (String) weight);
                            }
                        }
                    }
                }

                if (object.has("lef")) {
                    Object lef = object.get("lef");
                    if (lef != null) {
                        String feed = ((Boolean) lef ? AppContext.getLocalizedString(R.string.lef) : AppContext.getLocalizedString(R.string.sef));
                        hashTrayInfo.put("feed", feed);
                    }
                }

                // An empty catalog name stores nothing. If there is no name yet, the raw id is
                // stored and queued in mPCMids once, so the catalog answer can rename the tray
                // later.
                if (object.has("pcmid")) {
                    Object pcmid = object.get("pcmid");
                    if (pcmid instanceof Integer) {
                        pcmid = String.format("%d", pcmid);
                    }

                    String catalogName = getPaperCatalogName((String)pcmid);
                    if (catalogName != null) {
                        if (!catalogName.equals("")) {
                            hashTrayInfo.put("paper catalog name", catalogName);
                        }
                    } else {
                        // currently not present.
                        hashTrayInfo.put("paper catalog name", (String) pcmid);
                        synchronized (mPCMids) {
                            if(!mPCMids.contains(pcmid)) {
                                // add only once
                                mPCMids.add((String) pcmid);
                            }
                        }
                    }
                }

                trays.add(hashTrayInfo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return trays;
    }

    /**
     * Checks and records under one lock, so a localizeResponse cannot run in between and miss the
     * key. Keys are the raw values, so the same value seen in two contexts keeps only the later
     * context. Returns whatever the server filled in, or "" if it filled nothing.
     */
    private String getLocalizeKey(String value, String context) {
        String result[] = {""};
        synchronized (mLocaliseKeys) {
            boolean exists = mServer.getLocalizeKey(value, context, result);
            if (!exists) {
                mLocaliseKeys.put(value, context);
            }
        }
        return result[0];
    }

    private boolean requestPaperCatalog(String id) {

        String requestUrl = "";
        requestUrl = String.format(Locale.ENGLISH, "https://%s/live/api/v1/papercatalog", mIp);
        requestUrl = requestUrl.concat(String.format("/%s?key[]=id&key[]=name", id));
        // The token carries the id, so urlUIResponse can tell which request went unanswered.
        URLConnectionTask.getAsync(requestUrl, URL_TOKEN_PAPERCATALOG + id, mServerToken, this, null);

        return true;
    }

    /**
     * An id mapped to itself marks a request in flight. Each id is requested once, and again only
     * after a failed answer (see urlUIResponse); null is returned while waiting.
     */
    private String getPaperCatalogName(String id) {

        String result = null;

        synchronized (mPaperCatalog) {
            result = mPaperCatalog.get(id);

            if (result == null) {
                // Marking the id before sending stops a second tray with the same id from sending
                // another request.
                mPaperCatalog.put(id, id);
                requestPaperCatalog(id);
            } else {
                if (result.equals(id)) {
                    // waiting for response.
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Sends a local broadcast carrying the server IP as the only element of a list. Does nothing
     * while lookups are pending.
     */
    private void broadcastConsumableNotification() {

        if(isReadyToNotifiy()) {

            ArrayList<Object> info = new ArrayList<Object>();

            info.add(mIp);

            Intent intent = new Intent("CONSUMABLES_NOTIFICATION");
            intent.putExtra("CONSUMABLES_NOTIFICATION", info);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles a response body. An empty or missing body returns false and changes nothing. Polls
     * broadcast after updating, and the first load does not.
     */
    @Override
    public boolean urlResponse(int responseCode, String json, String token, ArrayList<Object> info) {

        boolean result = true;
        boolean doNotify = false;

        if (json == null || json.equals("")) {
            return false;
        }

        if (token.equals(URL_TOKEN_CONSUMABLES)) {
            didReceiveConsumables(json, doNotify);
        } else if(token.equals(URL_TOKEN_CONSUMABLES_POLLING)) {
            doNotify = true;
            didReceiveConsumables(json, doNotify);
        } else if (token.startsWith(URL_TOKEN_PAPERCATALOG)) {
            try {
                Object obj = new JSONTokener(json).nextValue();
                if (obj instanceof JSONObject) {
                    JSONObject object = (JSONObject) obj;
                    // A numeric id is turned into the decimal string used as the map key, so 42
                    // becomes "42".
                    Object id = object.get("id");
                    if (id instanceof Integer) {
                        id = String.format("%d", id);
                    }
                    String name = (String) object.get("name");
                    synchronized (mPaperCatalog) {
                        if ((id != null) && (name != null)) {
                            mPaperCatalog.put((String)id, name);
                        }
                    }
                    synchronized (mPCMids) {
                        // Trays are renamed only if the id was still pending. The lock order here,
                        // mPCMids then mTrays, is the one didReceiveConsumables avoids reversing.
                        if (mPCMids.remove((String)id)) {
                            synchronized (mTrays) {
                                // check for ones that match
                                for (HashMap<String, String> tray : mTrays) {
                                    if (tray.containsKey("paper catalog name")) {
                                        if (tray.get("paper catalog name").equals((String)id)) {
                                            tray.put("paper catalog name", name);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    broadcastConsumableNotification();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Either consumables token schedules the next poll in CONSUMABLES_TIMER ms, so polling
     * continues only while responses arrive here; a poll already scheduled is replaced, so there
     * is one polling chain. The UI callback fires only if nothing is pending. A paper catalog id
     * still pending once its request is over had a failed or incomplete answer: it is forgotten,
     * so the next poll asks again and broadcasts are not held back for it.
     */
    @Override
    public boolean urlUIResponse(String tokenBase, ArrayList<Object> info) {

        if (tokenBase.equals(URL_TOKEN_CONSUMABLES) || tokenBase.equals(URL_TOKEN_CONSUMABLES_POLLING)) {

            if (tokenBase.equals(URL_TOKEN_CONSUMABLES)) {
                if (isReadyToNotifiy()) {
                    if (mUIInterface != null) {
                        mUIInterface.didReceiveConsumables(mIp);
                    }
                }
            }

            // msg.what stays 0, and removeMessages with this object drops only this instance's
            // queued poll.
            Message msg = new Message();
            msg.obj = this;
            mConsumablesHandler.removeMessages(msg.what, this);
            mConsumablesHandler.sendMessageDelayed(msg, CONSUMABLES_TIMER);
        } else if (tokenBase.startsWith(URL_TOKEN_PAPERCATALOG)) {
            // "PAPERCATALOG42" gives "42".
            String id = tokenBase.substring(URL_TOKEN_PAPERCATALOG.length());
            boolean failed;
            synchronized (mPaperCatalog) {
                // Only the in-flight marker is removed, so a name that did arrive is kept.
                if (id.equals(mPaperCatalog.get(id))) {
                    mPaperCatalog.remove(id);
                }
            }
            synchronized (mPCMids) {
                failed = mPCMids.remove(id);
            }
            if (failed) {
                broadcastConsumableNotification();
            }
        }


        return false;
    }

    /**
     * Each entry whose key is pending under the same context is taken off the pending set. Its
     * value is then written into every tray field of that context that still holds the raw key,
     * and a broadcast is tried. Entries that match nothing are ignored. A null context cannot
     * reach that branch, because the recorded context is non-null and never equals null.
     */
    @Override
    public boolean localizeResponse(ArrayList<HashMap<String, String>> localizeEntries) {

        for (int i = 0; i < localizeEntries.size(); i++) {
            HashMap<String, String> entry = localizeEntries.get(i);

            String key = entry.get("key");
            String context = entry.get("context");
            boolean notify = false;

            synchronized (mLocaliseKeys) {
                String recordedContext = mLocaliseKeys.get(key);
                if ((recordedContext != null) && (recordedContext.equals(context))) {
                    mLocaliseKeys.remove(key);
                    notify = true;
                }
            }

            if(notify) {
                String localizedValue =  entry.get("value");

                synchronized (mTrays) {
                    if (context.equals("PageSize")) {
                        for (HashMap<String, String> tray : mTrays) {
                            if (tray.containsKey("page size")) {
                                if (tray.get("page size").equals(key)) {
                                    tray.put("page size", localizedValue);
                                }
                            }
                        }
                    } else if (context.equals("EFMediaType")) {
                        for (HashMap<String, String> tray : mTrays) {
                            if (tray.containsKey("media type")) {
                                if (tray.get("media type").equals(key)) {
                                    tray.put("media type", localizedValue);
                                }
                            }
                        }
                    } else if (context.equals("EFMediaWeight")) {
                        for (HashMap<String, String> tray : mTrays) {
                            if (tray.containsKey("media weight")) {
                                if (tray.get("media weight").equals(key)) {
                                    tray.put("media weight", localizedValue);
                                }
                            }
                        }
                    }
                }

                broadcastConsumableNotification();
            }
        }

        return true;
    }
}
