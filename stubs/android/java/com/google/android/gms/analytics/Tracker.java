/*
 * Stand-in for Google Play services Analytics' Tracker: it logs each hit, with the tracker's
 * fields, under the tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> mFields = new TreeMap<>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(mFields);
        hit.putAll(params);
        Log.i("Analytics", hit.toString());
    }
}
