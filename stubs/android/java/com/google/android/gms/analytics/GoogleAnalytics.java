/*
 * Stand-in for Google Play services Analytics (its implementation part is not served). It keeps
 * the members the app calls; the trackers it makes log each hit with Log.i under the tag
 * "Analytics" instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
