/*
 * Callback fired when a server's presets have been received.
 */
package com.brirolor.fierygo.fiery;

public interface FieryPresetsUIInterface {
    public boolean didReceivePresets(String ip);
}
