package com.brirolor.fierygo.fieryui;

/*
 * WifiDownInterface is the callback used by the ui when the wifi connection goes down.
 */
public interface WifiDownInterface {
	/*
     * Called whenever the device wifi connection goes down.
     */
    boolean wifiDown();
}
