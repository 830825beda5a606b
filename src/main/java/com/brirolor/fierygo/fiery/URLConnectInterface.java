package com.brirolor.fierygo.fiery;

public interface URLConnectInterface {
    FieryUIInterface.LoginErrorStatus connectURLResponse(int status, String deviceName, String fierySessionCookie);
    boolean connectURLUIResponse(FieryUIInterface.LoginErrorStatus response);
}
