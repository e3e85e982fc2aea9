package com.huawei.hihealthkit.data.store;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hihealth.listener.ResultCallback;
import com.huawei.hihealthkit.HiHealthDataQuery;
import com.huawei.hihealthkit.data.HiHealthPointData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Huawei Health app and the fitness machine it drives (a device, not rebuilt).
 * Each call answers result code 0 with the readings of a run, read from the JSON file that the
 * system property DATA_PROPERTY names (none: no data):
 * {"steps":[point values], "heartRate":[reading objects], "sportData":[sample objects]};
 * a sport sample's "state" is its state and its numbers its Bundle (whole numbers as int, others as
 * float). Commands sent to the machine are logged under TAG.
 */
public class HiHealthDataStore {
    public static final String DATA_PROPERTY = "huawei.health.data";
    public static final String TAG = "HiHealthDataStore";

    public static void execQuery(Context context, HiHealthDataQuery query, int timeout, ResultCallback callback) {
        JSONArray steps = readings("steps");
        List<HiHealthPointData> points = new ArrayList<>();
        for (int i = 0; i < steps.length(); i++) {
            points.add(new HiHealthPointData(steps.optInt(i)));
        }
        callback.onResult(0, points);
    }

    public static void startReadingHeartRate(Context context, HiRealTimeListener listener) {
        listener.onResult(0);
        JSONArray readings = readings("heartRate");
        for (int i = 0; i < readings.length(); i++) {
            listener.onChange(0, readings.optJSONObject(i).toString());
        }
    }

    public static void stopReadingHeartRate(Context context, HiRealTimeListener listener) {
        listener.onResult(0);
    }

    public static void startSport(Context context, int sportType, ResultCallback callback) {
        Log.i(TAG, "startSport " + sportType);
        callback.onResult(0, null);
    }

    public static void stopSport(Context context, ResultCallback callback) {
        Log.i(TAG, "stopSport");
        callback.onResult(0, null);
    }

    public static void registerSportData(Context context, HiSportDataCallback callback) {
        callback.onResult(0);
        JSONArray samples = readings("sportData");
        for (int i = 0; i < samples.length(); i++) {
            JSONObject sample = samples.optJSONObject(i);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = sample.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = sample.opt(key);
                if (value instanceof Integer || value instanceof Long) {
                    bundle.putInt(key, ((Number) value).intValue());
                } else if (value instanceof Number) {
                    bundle.putFloat(key, ((Number) value).floatValue());
                }
            }
            callback.onDataChanged(sample.optInt("state"), bundle);
        }
    }

    public static void unregisterSportData(Context context, HiSportDataCallback callback) {
        callback.onResult(0);
    }

    public static void sendDeviceControlinstruction(Context context, String command, ResultCallback callback) {
        Log.i(TAG, "command " + command);
        callback.onResult(0, null);
    }

    /** The run's readings of one kind from the data file; an empty array when none is named. */
    private static JSONArray readings(String kind) {
        String file = System.getProperty(DATA_PROPERTY);
        if (file == null || file.isEmpty()) {
            return new JSONArray();
        }
        try {
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            JSONArray array = new JSONObject(json).optJSONArray(kind);
            return array != null ? array : new JSONArray();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Health data file " + file + " unreadable", e);
        }
    }
}
