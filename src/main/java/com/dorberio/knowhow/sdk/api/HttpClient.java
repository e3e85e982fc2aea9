/*
 * Sends one JSON request per call over HttpURLConnection, throttled by the per-operation ApiState
 * that Dorberio keeps. send first asks the request's shouldSend, then sets headers, writes the
 * optional body, rejects a non-2xx status, reads and parses the reply, hands it to onResponse and
 * records when the operation may next be sent. Any exception, an onResponse failure included, is
 * logged and becomes null, so a caller sees null both for a skipped request and for a failed one.
 */
package com.dorberio.knowhow.sdk.api;

import android.util.Log;

import com.dorberio.knowhow.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

// JSON over HTTPS; the answer goes to the request's onResponse and back to the caller, a failure gives null
class HttpClient {

    static JSONObject get(String url, Map<String, String> headers, ApiRequest request) {
        return send("GET", url, null, headers, request);
    }

    static JSONObject post(String url, Map<String, Object> body, Map<String, String> headers, ApiRequest request) {
        return send("POST", url, body, headers, request);
    }

    private static JSONObject send(String method, String url, Map<String, Object> body, Map<String, String> headers, ApiRequest request) {
        String operation = request.getOperationName();
        ApiState state = Dorberio.getApiState(operation);
        // A skipped request leaves the state untouched and is logged only in debug mode.
        if (!request.shouldSend(state, body)) {
            Logger.debug("[SDK HTTP]: " + operation + " not sent again");
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for waiting on data; a timeout throws and ends
            // as null below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set only when there is a body, so GET requests carry no content type; the map is
                // serialized through JSONObject as UTF-8.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, 301 gives 3 and
            // throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the reply in 4096-byte chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject result = new JSONObject(bytes.toString("UTF-8"));
            Logger.debug("[SDK HTTP]: " + operation + " -> " + result);
            request.onResponse(result, body);
            // Runs only after onResponse succeeded, so a failed reply doesn't delay a retry. A
            // nextRequestInterval of 30 holds the same key back for 30000 ms; a missing interval
            // gives 0, so the next call may go at once.
            state.update(System.currentTimeMillis() + result.optLong("nextRequestInterval") * 1000, request.getRequestKey(body));
            return result;
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK HTTP]: " + operation + " failed: " + e);
            return null;
        }
    }
}
