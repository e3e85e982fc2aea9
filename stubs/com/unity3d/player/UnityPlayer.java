package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which loads these plug-in classes and cannot be had
 * here. It holds the current activity and hands each UnitySendMessage on by logging it under the
 * tag "Unity", so runs and tests read what the game would get.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
