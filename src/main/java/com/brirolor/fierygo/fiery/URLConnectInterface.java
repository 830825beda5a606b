/*
 * Callback pair for a login connection: one receives the raw result on the worker thread, the
 * other the resulting status on the UI thread.
 */
package com.brirolor.fierygo.fiery;

public interface URLConnectInterface {
    FieryUIInterface.LoginErrorStatus connectURLResponse(int status, String response, String fierySessionCookie);
    boolean connectURLUIResponse(FieryUIInterface.LoginErrorStatus loginStatus);
}
