/*
 * Posts a single download notification, either as plain text or with a progress bar, and removes
 * it again. Show and ShowProgress both fetch and cache the NotificationManager, then go through
 * CreateBuilder. CreateBuilder makes one shared builder on first use and creates or renames the
 * notification channel; later calls reuse that builder and change only its text and flags. Every
 * post uses NOTIFICATION_ID, so each call replaces the previous notification, and Cancel removes
 * it. All state is static, so the whole process shares this one notification.
 */
package com.seldarel.backgrounddownload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BackgroundDownloadNotification {

    /**
     * The only ID passed to notify and cancel, and also used as the PendingIntent request code, so
     * at most one download notification is shown at a time.
     */
    private static int NOTIFICATION_ID = 201000;
    /**
     * Cached by the first Show, Cancel or ShowProgress call from whatever Context it is given;
     * later calls reuse it and use their Context only in CreateBuilder.
     */
    private static NotificationManager mNotificationManager;

    private static final String NOTIFICATION_CHANNEL_ID = "Patch_bd_r2";
    private static final String NOTIFICATION_CHANNEL_NAME = "Patch background download";
    /**
     * Shared builder, set by the first CreateBuilder call that finds a NotificationManager;
     * nothing in this class resets it to null.
     */
    private static NotificationCompat.Builder mBuilder;

    public static void Show(Context context, String title, String message, boolean autoCancel, boolean ongoing, boolean onlyAlertOnce)
    {
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Send notification only when notificationManager is fine.
        if (mNotificationManager != null)
        {
            boolean indeterminate = false;
            NotificationCompat.Builder builder = CreateBuilder( context, title, message, autoCancel, ongoing, onlyAlertOnce );

            // Show and ShowProgress modify the same builder object, so a max of 0 here removes any
            // progress bar left by an earlier ShowProgress call.
            builder.setProgress(0, 0, indeterminate);
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());

        }
    }

    /**
     * Removes whatever is posted under NOTIFICATION_ID but keeps the shared builder, so a later
     * Show or ShowProgress reuses the first build's settings.
     */
    public static void Cancel(Context context)
    {
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(mNotificationManager != null)
            mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public static void ShowProgress(Context context, String title, String message, int progress, int max, boolean onlyAlertOnce)
    {
        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Send notification only when notificationManager is fine.
        if (mNotificationManager != null)
        {
            boolean indeterminate = false;
            // Progress posts are neither auto-cancelled nor ongoing. These flags stay on the
            // shared builder until the next Show call sets them again.
            NotificationCompat.Builder builder = CreateBuilder( context, title, message, false, false, onlyAlertOnce );

            // The bar shows progress out of max, for example 300 of 1200 fills a quarter; a max of
            // 0 shows no bar.
            builder.setProgress(max, progress, indeterminate);
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * The builder is built once and kept in a static field. Later calls only replace title,
     * message, autoCancel and ongoing, so the icon, tap intent, channel and onlyAlertOnce from the
     * first call stay in effect. Returns null only when that first build finds no
     * NotificationManager.
     */
    public static NotificationCompat.Builder CreateBuilder( Context context, String title, String message, boolean autoCancel, boolean ongoing, boolean onlyAlertOnce )
    {
        if (mBuilder != null)
        {
            mBuilder.setContentTitle(title).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(autoCancel).setOngoing(ongoing);
            return mBuilder;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager == null)
            return null;

        // The tap target is the runtime class of the first caller's Context. CLEAR_TOP with
        // SINGLE_TOP brings an existing instance to the front and hands it the intent, instead of
        // starting another one.
        Intent notificationIntent = new Intent(context, context.getClass());

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Apps targeting Android 12 or later must state mutability for a PendingIntent; immutable
        // is enough here because nothing fills in the intent later.
        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, flags);

        int iconId = getNotificationIconID(context);
        // setWhen is fixed at this first build, so later updates keep the timestamp of the first
        // post. On Android 8.0 and later the channel's importance, not PRIORITY_HIGH, decides how
        // it alerts.
        mBuilder = new NotificationCompat.Builder(context, getChannelId())
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pIntent)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setProgress(0, 0, false)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        mBuilder.setContentText(message);

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getChannelId());
        if( notificationChannel == null )
        {
            // A new channel gets default importance with vibration, lights, sound and badge turned
            // off, so repeated progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel(getChannelId(), getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);

            android.util.Log.d("LogNMPatch_Java", "createNotificationChannel");
        }
        else
        {
            // Creating a channel whose ID already exists only updates its name and description, so
            // this renames it to the first title while keeping the importance and sound settings
            // it was created with.
            notificationChannel.setName( title );
            notificationManager.createNotificationChannel(notificationChannel);

            android.util.Log.d("LogNMPatch_Java", "createNotificationChannel : setName : " + title);
        }

        mBuilder.setChannelId(getChannelId());
        mBuilder.setOnlyAlertOnce(onlyAlertOnce);

        return mBuilder;
    }

    public static int getId()
    {
        return NOTIFICATION_ID;
    }

    public static String getChannelId() { return NOTIFICATION_CHANNEL_ID; }
    public static String getChannelName() { return NOTIFICATION_CHANNEL_NAME; }

    public static int getNotificationIconID(Context context)
    {
        // Looks up the drawable "push_icon" by name in the app's own package and falls back to
        // "icon"; getIdentifier gives 0 when a name is absent, and that 0 is returned unchanged.
        int iconId = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
        if (iconId == 0)
        {
            iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        }
        return iconId;
    }
}
