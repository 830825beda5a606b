package com.brirolor.fierygo.fiery;

import java.util.ArrayList;

public interface URLInterface {
    /**
     * token identifies which request the response belongs to.
     */
    public boolean urlResponse(int responseCode, String response,
                               String token, ArrayList<Object> additionalObjects);
    public boolean urlUIResponse(String token, ArrayList<Object> additionalObjects);
}
