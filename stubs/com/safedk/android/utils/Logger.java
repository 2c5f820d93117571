package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the SafeDK ad SDK's logger (not served): it only logs.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
