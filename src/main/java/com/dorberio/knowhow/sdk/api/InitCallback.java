/*
 * Applies the init reply to Dorberio's shared session: it first builds Campaign objects from the
 * campaigns array, then, under the Dorberio class lock, stores campaigns, access token and update
 * stamp together. An enabled reply resets the session; otherwise the session is marked disabled
 * with the server's reason and next enabled time.
 */
package com.dorberio.knowhow.sdk.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InitCallback extends ApiRequest {
    static final InitCallback INSTANCE = new InitCallback();

    @Override
    public String getOperationName() {
        return "init";
    }

    @Override
    protected void onResponse(JSONObject jsonObject, Map<String, Object> requestBody) throws JSONException {
        SdkSession session = Dorberio.session;
        // A missing campaigns, accessToken, enabled or nextEnabledTime key throws JSONException,
        // which HttpClient logs and turns into null without updating the API state.
        JSONArray array = jsonObject.getJSONArray("campaigns");
        List<Campaign> campaigns = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            campaigns.add(new Campaign(array.getJSONObject(i)));
        }
        synchronized (Dorberio.class) {
            session.setCampaigns(campaigns);
            session.setAccessToken(jsonObject.getString("accessToken"));
            session.setCampaignsUpdatedAt(jsonObject.optString("campaignsUpdatedAt"));
        }
        if (jsonObject.getBoolean("enabled")) {
            session.reset();
        } else {
            session.setEnabled(false);
            session.setDisabledReason(jsonObject.optString("disabledReason"));
            session.setNextEnabledTime(jsonObject.getLong("nextEnabledTime"));
        }
    }
}
