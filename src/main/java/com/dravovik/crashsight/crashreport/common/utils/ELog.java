package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

/**
 * Writes the crash routines' messages to the Android log under one tag.
 */
public final class ELog {
    private static final String TAG = "CrashSight";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }
}
