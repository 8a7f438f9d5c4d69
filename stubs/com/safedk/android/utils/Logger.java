/*
 * Stand-in for the SafeDK logger (an ad-monitoring SDK that no registry here serves). It only
 * writes each message to android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
