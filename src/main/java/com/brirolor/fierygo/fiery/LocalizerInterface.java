/*
 * Callback Localizer uses to pass batches of fetched translations to listeners.
 */
package com.brirolor.fierygo.fiery;

import java.util.ArrayList;
import java.util.HashMap;

public interface LocalizerInterface {
    public boolean localizeResponse(ArrayList<HashMap<String, String>> results);
}
