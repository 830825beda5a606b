package com.brirolor.fierygo.fiery;

import java.util.ArrayList;

public interface URLInterface {
    /**
     * requestId and requestUrl identify which request Response belongs to.
     */
    public boolean urlResponse(int requestId, String requestUrl,
                               String Response, ArrayList<Object> additionalObjects);
    public boolean urlUIResponse(String requestUrl, ArrayList<Object> additionalObjects);
}
