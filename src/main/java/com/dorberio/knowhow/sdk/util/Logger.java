/*
 * Sends messages to Android's debug log under the DORBERIO_SDK_LOG tag, gated by
 * Dorberio.isDebugMode on every call.
 */
package com.dorberio.knowhow.sdk.util;

import android.util.Log;

import com.dorberio.knowhow.sdk.api.Dorberio;

public class Logger {
    // logs only in debug mode
    public static void debug(String message) {
        if (Dorberio.isDebugMode()) {
            Log.d("DORBERIO_SDK_LOG", message);
        }
    }
}
