/*
 * Callbacks telling the UI whether connecting to a server succeeded.
 */
package com.brirolor.fierygo.fiery;

public interface FieryConnectUIInterface {
    public boolean didReceiveConnectSuccess(String ip);
    public boolean didReceiveConnectFail(String ip, FieryUIInterface.LoginErrorStatus type);
}
