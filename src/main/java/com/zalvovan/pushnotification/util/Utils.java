/*
 * Null-tolerant string helpers and the app's display label, for the push code.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;

public final class Utils {
    /**
     * Turns null into an empty string, such as for an absent intent extra.
     */
    public static String optString(String value) {
        return optString(value, "");
    }

    /**
     * Returns fallback when value is null.
     */
    public static String optString(String value, String fallback) {
        return value == null ? fallback : value;
    }

    public static String getApplicationLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
