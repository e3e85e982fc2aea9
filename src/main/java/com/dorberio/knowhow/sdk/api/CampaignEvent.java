/*
 * Parses one event of a campaign rule: its type, a delay read with optLong (0 when the key is
 * missing), and the trigger event codes, where a missing triggers array gives an empty list and a
 * trigger without eventCode gets an empty string.
 */
package com.dorberio.knowhow.sdk.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignEvent {
    private final String type;
    private final long delay;
    private final List<EventTrigger> triggers = new ArrayList<>();

    CampaignEvent(JSONObject json) throws JSONException {
        type = json.optString("type");
        delay = json.optLong("delay");
        JSONArray array = json.optJSONArray("triggers");
        for (int i = 0; array != null && i < array.length(); i++) {
            triggers.add(new EventTrigger(array.getJSONObject(i).optString("eventCode")));
        }
    }

    String getType() {
        return type;
    }

    // seconds
    long getDelay() {
        return delay;
    }

    List<EventTrigger> getTriggers() {
        return triggers;
    }
}
