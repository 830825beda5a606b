/*
 * Stand-in for Google Play services Analytics' hit builders: each builds the map of fields that
 * Tracker.send logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder {
        final Map<String, String> mFields = new HashMap<>();

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            mFields.put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            mFields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("&el", label);
            return this;
        }
    }
}
