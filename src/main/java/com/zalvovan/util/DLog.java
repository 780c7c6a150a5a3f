package com.zalvovan.util;

import android.util.Log;

/**
 * Debug log shared by the App Set and push plug-ins.
 */
public final class DLog {
    private static final String TAG = "DLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
