/*
 * Forwards one analytics event to the Dorberio SDK. The JSON in valueData supplies a single key
 * and value, which are wrapped in a one-entry map and sent under eventName along with the given
 * Context.
 */
package com.daldemex.dorberio;

import android.content.Context;

import com.dorberio.knowhow.sdk.api.Dorberio;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DorberioPlus {
    public static final String TAG = "DorberioPlus";

    public static void PostEvent(String eventName, String valueData, Context unity) throws JSONException {
        System.out.println("data: " + valueData);
        JSONObject jsonObject = new JSONObject();
        try {
            // If valueData is not valid JSON, the stack trace is printed and jsonObject stays
            // empty. The getString call below then throws JSONException to the caller.
            jsonObject = new JSONObject(valueData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String keyData = jsonObject.getString("keyData");
        Object value = jsonObject.get("valueData");
        System.out.println("keyData: " + keyData);
        System.out.println("valueData: " + value);
        // For example, {"keyData":"level","valueData":3} becomes the map {level=3}.
        HashMap<String, Object> map = new HashMap<>();
        map.put(keyData, value);
        Dorberio.event(eventName, map, unity);
    }
}
