/*
 * Static helpers for the push code. getChannelId is the single place where a requested channel
 * falls back to the default. The controller and the enabled check both go through it, so they
 * agree on the channel. Notification ids come from a counter kept in shared preferences.
 */
package com.zalvovan.pushnotification.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

public final class NotificationUtils {
    static final String DEFAULT_CHANNEL_ID = "push_default";
    private static final String PREF_NAME = "push_notification";
    private static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";

    /**
     * True while this process has a foreground importance.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and then the app counts as not in the
        // foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only this process's own entry decides. If it is not listed, the answer is false.
            if (info.pid == Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The given channel when it exists, else the default one.
     */
    static String getChannelId(NotificationManager manager, String customChannelId) {
        if (!TextUtils.isEmpty(customChannelId) && manager.getNotificationChannel(customChannelId) != null) {
            return customChannelId;
        }
        return DEFAULT_CHANNEL_ID;
    }

    /**
     * False when the app's notifications are off or the channel the notification would use is
     * blocked.
     */
    public static boolean isNotificationEnabled(Context context, String channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(getChannelId(manager, channelId));
        // When even the default channel has not been created yet, there is nothing blocked and the
        // answer is true.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * A new id on each call, counted on across restarts.
     */
    public static synchronized int getNotificationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Starts at 1 on a fresh install (0 + 1). After Integer.MAX_VALUE the addition wraps to a
        // negative id.
        int id = preferences.getInt(KEY_LAST_NOTIFICATION_ID, 0) + 1;
        // apply writes to disk in the background but updates the in-memory value at once.
        // synchronized stops two callers from reading the same last id.
        preferences.edit().putInt(KEY_LAST_NOTIFICATION_ID, id).apply();
        return id;
    }

    public static int getUpdateCurrentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
