/*
 * Holds one campaign parsed from a JSON object: an id that getString requires (a missing id throws
 * JSONException), an optional code, a display color that falls back to "#FFF" when absent, and a
 * Rule that collects the CampaignEvent entries able to bring the campaign up.
 */
package com.dorberio.knowhow.sdk.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Campaign {
    private final String id;
    private final String code;
    private final String color;
    private final Rule rule;

    Campaign(JSONObject json) throws JSONException {
        id = json.getString("id");
        code = json.optString("code");
        color = json.optString("color", "#FFF");
        rule = new Rule(json.optJSONObject("rule"));
    }

    String getId() {
        return id;
    }

    String getCode() {
        return code;
    }

    String getColor() {
        return color;
    }

    Rule getRule() {
        return rule;
    }

    // the events that bring the campaign up
    static class Rule {
        private final List<CampaignEvent> events = new ArrayList<>();

        Rule(JSONObject json) throws JSONException {
            // A missing rule object, or a rule without an events array, leaves the list empty
            // rather than failing; a non-object element still throws.
            JSONArray array = json == null ? null : json.optJSONArray("events");
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(new CampaignEvent(array.getJSONObject(i)));
            }
        }

        List<CampaignEvent> getEvents() {
            return events;
        }
    }
}
