package com.dorberio.knowhow.sdk.api;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// one SDK call: which API it is, what to do with a good answer, and whether to send it now
abstract class ApiRequest {

    public abstract String getOperationName();

    protected String getRequestKey(Map<String, Object> requestBody) {
        return null;
    }

    protected void onResponse(JSONObject jsonObject, Map<String, Object> requestBody) throws JSONException {
    }

    // the same key waits until the API's next request time
    protected boolean shouldSend(ApiState state, Map<String, Object> body) {
        String key = getRequestKey(body);
        return System.currentTimeMillis() >= state.getNextRequestTime()
                || (key != null && !key.equals(state.getRequestKey()));
    }
}
