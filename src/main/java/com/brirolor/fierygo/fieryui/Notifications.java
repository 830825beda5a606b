/*
 * Keeps an in-memory, newest-first list of at most ten notifications from known servers, fed by
 * local "DEVICE_NOTIFICATION" broadcasts. init() builds the singleton and registers the receiver
 * once, and getNotificationsData() calls it lazily. Each error, warning or disconnect becomes a
 * display map, older duplicates are removed, and the new entry goes in at index 0. Each insert and
 * removal is announced as a "LOCAL_NOTIFICATION" broadcast carrying its index, the number of
 * unseen entries and the total, and close() marks every entry as seen.
 */
package com.brirolor.fierygo.fieryui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.fiery.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Notifications {
    /**
     * Index 0 holds the newest entry. Each map has errorMessage, errorMessageId, serverName, time
     * (milliseconds since the epoch), new ("1" or "0"), status and ip, plus "compare" when it
     * takes part in duplicate removal.
     */
    private ArrayList<HashMap<String, String>> mNotifications;
    private static BroadcastReceiver broadcastReceiver;
    private int mMaxCount;

    private static Notifications mNotificationInstance = null;

    private Notifications() {
        mNotifications = new ArrayList<HashMap<String, String>>();
        // Cap on the list: adding an eleventh entry drops the oldest one.
        mMaxCount = 10;
    }

    /**
     * Only the first call does work. It needs FierysViewData's app context to be available,
     * because the receiver is registered with that context's LocalBroadcastManager.
     */
    public static void init() {
        if (mNotificationInstance == null) {
            mNotificationInstance = new Notifications();
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("DEVICE_NOTIFICATION".equals(intent.getAction())) {
                        HashMap<String, String> notification = (HashMap<String, String>) intent.getSerializableExtra("DEVICE_NOTIFICATION");

                        // Disk notifications are not shown here.
                        String status = notification.get("status");
                        // Disk events are dropped here, before addNotifications sees them.
                        if (status.equals("DeviceDisk")) {
                            return;
                        }

                        mNotificationInstance.addNotifications(notification);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("DEVICE_NOTIFICATION");
            LocalBroadcastManager.getInstance(FierysViewData.getFierysViewData().getAppContext()).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    public static Notifications getNotificationsData() {
        init();
        return mNotificationInstance;
    }

    /**
     * Runs on each incoming broadcast. It ignores unknown servers, maps the status to a text and a
     * code, removes duplicates, inserts at the front, trims the list to mMaxCount and broadcasts
     * each change.
     */
    private void addNotifications(HashMap<String, String> notification) {
        String ip = notification.get("ip");

        // Ignore notifications from servers that are not known.
        if (FierysViewData.getFierysViewData().getFiery(ip) == null) {
            return;
        }

        String status = notification.get("status");
        String errorText = null;
        String errorCode = null;
        HashMap<String, String> updatedNotification = new HashMap<String, String>();

        // Only these three statuses produce an entry; any other status leaves errorText null and
        // is dropped. A disconnect gets a fixed localized text and the code "Disconnected".
        if (status.equals("DeviceError") || status.equals("DeviceWarning")) {
            errorText = notification.get("message");
            errorCode = notification.get("messageid");
        } else if (status.equals("DeviceDown")) {
            errorText = FierysViewData.getFierysViewData().getAppContext().getString(R.string.disconnected_notification);
            errorCode = "Disconnected";
        }

        if (errorText != null) {
            // A warning is compared only with the newest entry, index 0, so an identical warning
            // found further down the list is still added.
            if (mNotifications.size() > 0) {
                // Skip a warning identical to the most recent notification.
                if (status.equals("DeviceWarning")) {
                    HashMap<String, String> current = mNotifications.get(0);
                    if (current.get("ip").equals(ip)) {
                        if (current.get("status").equals("DeviceWarning")) {
                            if (current.get("errorMessage").equals(errorText)) {
                                return;
                            }
                        }
                    }
                }
            }

            // Check the class during compare only on Error messages and not warnings.
            boolean compareFlag = false;
            String ptrn = null;
            // Codes containing VID_som_message or DISKSPACE_LOW (case-insensitive) define a class;
            // saved errors from the same server that carry the compare flag and whose code matches
            // that class are removed, so only the latest one stays.
            if (errorCode.matches("(?i:.*VID_som_message.*)")) {
                ptrn = "VID_som_message";
            } else if (errorCode.matches("(?i:.*DISKSPACE_LOW.*)")) {
                ptrn = "DISKSPACE_LOW";
            }

            if (ptrn != null) {
                compareFlag = true;

                // Need to check if any notification already exist.
                for (int i=0; i<mNotifications.size(); i++) {
                    HashMap<String, String> currentNotification = mNotifications.get(i);
                    String savedStatus = currentNotification.get("status");
                    if (savedStatus.equals("DeviceError") && currentNotification.containsKey("compare")) {
                        String existingIp = currentNotification.get("ip");
                        // Now compare the class.
                        if (existingIp.equals(ip)) {
                            String savedErrorCode = currentNotification.get("errorMessageId");
                            if (savedErrorCode.matches("(?i:.*" + ptrn + ".*)")) {
                                // Delete the duplicate.
                                deleteAtIndex(i);
                            }
                        }
                    }
                }
            } else {
	            // Otherwise the text is split on "):", escaped because ")" is special in a regex.
	            // For example, "E12 (Tray 2): Paper jam" splits into "E12 (Tray 2" and " Paper
	            // jam".
	            String ptrnStr = "):";
	            String[] errorTextParts = null;
                if (errorText.contains(ptrnStr)) {
                    ptrnStr = "\\" + ptrnStr;
                    errorTextParts = errorText.split(ptrnStr);
                }

                // Only a text with exactly one separator gets the compare flag; text with none or
                // several neither removes older entries nor can be removed by later ones.
                if (errorTextParts != null && errorTextParts.length == 2) {
                    compareFlag = true;
	                // need to check if any notification already exist.
	                for (int i=0; i<mNotifications.size(); i++) {
		                HashMap<String, String> currentNotification = mNotifications.get(i);
		                String savedStatus = currentNotification.get("status");
						// Only do the following comparison for Error Notifications
		                if (savedStatus.equals("DeviceError") && currentNotification.containsKey("compare")) {
			                String existingIp = currentNotification.get("ip");
			                // Now compare the class.
			                if (existingIp.equals(ip)) {
				                String savedErrorText = currentNotification.get("errorMessage");
				                // ptrnStr already holds the escaped separator, so the saved text
				                // is split the same way as the new one.
				                String[] savedErrorTextParts = savedErrorText.split(ptrnStr);
				                // A saved text without the separator (flagged by its code) has no second part.
				                if (errorTextParts.length == 2 && savedErrorTextParts.length > 1) {
					                // Entries match on the text after the separator, so one
					                // message with a different prefix replaces the other; only the
					                // first match is removed before the loop stops.
					                if (errorTextParts[1].equals(savedErrorTextParts[1])) {
						                // Delete the duplicate.
						                deleteAtIndex(i);
						                break;
					                }
				                } else if (errorTextParts.length == 1) {
					                if (errorTextParts[0].equals(savedErrorTextParts[1])) {
						                // Delete the duplicate.
						                deleteAtIndex(i);
						                break;
					                }
				                }
			                }
		                }
	                }
                }
            }

            updatedNotification.put("errorMessage", errorText);
            updatedNotification.put("errorMessageId", errorCode);
            updatedNotification.put("serverName", FierysViewData.getFierysViewData().getFiery(ip).getName());
            // The creation time in milliseconds, stored as a decimal string.
            updatedNotification.put("time", String.format("%d", new Date().getTime()));
            updatedNotification.put("new", "1");
            updatedNotification.put("status", status);
            updatedNotification.put("ip", ip);

            // Marks the entry so later errors from the same server can find it and remove it as a
            // duplicate.
            if (compareFlag == true) {
                updatedNotification.put("compare", "1");
            }

            mNotifications.add(0, updatedNotification);

            // Announced after the insert, so the counts include the new entry at index 0.
            sendNotifications(updatedNotification, "Add", 0, countOfNewNotifications(), mNotifications.size());

            // Check if more than MAX.. only then delete.
            if (mNotifications.size() > mMaxCount) {
                mNotifications.remove(mNotifications.size() - 1);

                sendNotifications(updatedNotification, "Delete", mMaxCount, countOfNewNotifications(), mNotifications.size());
            }
        }
    }

    /**
     * Announces the removal with an empty map, so the listener gets only the status, index and
     * counts.
     */
    private void deleteAtIndex(int index) {
        HashMap<String, String> updatedNotification = new HashMap<String, String>();

        mNotifications.remove(index);

        sendNotifications(updatedNotification, "Delete", index, countOfNewNotifications(), mNotifications.size());
    }

    /**
     * Works on a clone so that status can be overwritten with "Add" or "Delete" without changing
     * the stored entry. The index, unseen count and total are added as decimal strings for the
     * receiver.
     */
    public void sendNotifications(HashMap<String, String> notification, String status, int index, int newCount, int count) {

        HashMap<String, String> updatedNotification = (HashMap<String, String>)notification.clone();
        updatedNotification.put("status", status);
        updatedNotification.put("index", String.format("%d", index));
        updatedNotification.put("newNotificationCount", String.format("%d", newCount ));
        updatedNotification.put("count", String.format("%d", count));

        Intent intent = new Intent("LOCAL_NOTIFICATION");
        intent.putExtra("LOCAL_NOTIFICATION", updatedNotification);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    // clear the notification
    public void clear() {
        // Sends no broadcast, so listeners are not told that the list was emptied.
        synchronized (mNotifications) {
            mNotifications.clear();
        }
    }

    // When the notification centre is opened set all the new notification to false
    public void close() {
        // Every entry built by addNotifications has "new", so each one is set to "0"; no broadcast
        // follows.
        for(int i=0; i< mNotifications.size(); i++) {
            HashMap<String, String> notification = mNotifications.get(i);
            if (notification.get("new") != null) {
                mNotifications.get(i).put("new", "0");
            }
        }
    }

    public int count() {
        return mNotifications.size();
    }

    public int countOfNewNotifications() {
        int newCount = 0;
        for(int i=0; i<this.count(); i++) {
            // parseInt relies on each entry holding a numeric "new" value, which addNotifications
            // and close() always write as "1" or "0".
            int newStatus = Integer.parseInt(mNotifications.get(i).get("new"));
            if (newStatus != 0) {
                newCount = newCount + 1;
            }
        }
        return newCount;
    }

    /**
     * Returns the stored map itself, not a copy. The index must be in 0..count()-1.
     */
    public HashMap<String, String> valueAtIndex(int index) {
        return mNotifications.get(index);
    }

}
