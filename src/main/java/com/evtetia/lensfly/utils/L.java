/*
 * Writes debug-level log lines, either under the app's fixed tag or under a tag the caller gives.
 */
package com.evtetia.lensfly.utils;

import android.util.Log;

/**
 * The app's debug log.
 */
public class L {
    private static final String TAG = "hulian";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
