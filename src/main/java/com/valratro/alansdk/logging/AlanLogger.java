/*
 * Static wrapper over android.util.Log that writes every message under the single tag "AlanSDK".
 */
package com.valratro.alansdk.logging;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log. Only errors are written unless SHOULD_LOG is set.
 */
public class AlanLogger {
    private static final String TAG = "AlanSDK";

    /**
     * Public and mutable, so a host can change it at runtime.
     */
    public static boolean SHOULD_LOG = false;

    public static void init(Context context) {
    }

    public static void d(String message) {
        if (SHOULD_LOG) Log.d(TAG, message);
    }

    public static void i(String message) {
        if (SHOULD_LOG) Log.i(TAG, message);
    }

    public static void w(String message) {
        if (SHOULD_LOG) Log.w(TAG, message);
    }

    public static void event(String message) {
        // Events are written at info level, the same as i.
        if (SHOULD_LOG) Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        // Writes the throwable's text along with its stack trace.
        Log.e(TAG, throwable.toString(), throwable);
    }
}
