/*
 * Callback Consumables invokes with the server IP after the first load.
 */
package com.brirolor.fierygo.fiery;

public interface FieryConsumablesUIInterface {
    public boolean didReceiveConsumables(String ip);
}
