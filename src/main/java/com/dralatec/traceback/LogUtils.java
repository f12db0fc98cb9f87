/*
 * Wraps android.util.Log behind a public static switch that is off by default and read on every
 * call; a dropped debug message has still been built by its caller.
 */
package com.dralatec.traceback;

import android.util.Log;

/**
 * The SDK's log lines. Debug lines are written only while logDebug is on; error lines always.
 */
public class LogUtils {

    public static boolean logDebug = false;

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
