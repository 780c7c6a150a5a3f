/*
 * Turns a payload into a posted notification. It makes sure the default channel exists, takes the
 * payload's channel if it exists, and picks the plain or character texts. It then fetches the
 * large icon and big picture over the network on the calling thread. Finally it posts the
 * notification and a group summary under the same group key, so the call lasts as long as both
 * downloads.
 */
package com.zalvovan.pushnotification.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.Utils;
import com.zalvovan.util.DLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Posts a push notification, and its group's summary, from a payload. Images are loaded from
 * their URLs on the calling thread.
 */
public class NotificationController {

    public void showNotification(Context context, NotificationPayload payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only when absent, so the default id that getChannelId falls back to names a real
        // channel.
        if (manager.getNotificationChannel(NotificationUtils.DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(NotificationUtils.DEFAULT_CHANNEL_ID,
                    Utils.getApplicationLabel(context), NotificationManager.IMPORTANCE_HIGH));
        }
        String channelId = NotificationUtils.getChannelId(manager, payload.customChannelId);

        // Any non-zero remoteType swaps all four texts for the character ones. For example,
        // remoteType 2 takes characterTitle even when it is null.
        boolean character = payload.remoteType != 0;
        String title = character ? payload.characterTitle : payload.contentTitle;
        String text = character ? payload.characterMessage : payload.contentText;
        String bigTitle = character ? payload.characterBigTitle : payload.bigContentTitle;
        String bigText = character ? payload.characterBigMessage : payload.bigContentText;

        // Looked up by name at run time, and 0 when the app has no drawable called push_icon.
        int iconId = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setGroup(payload.notificationGroupKey)
                .setContentIntent(payload.clickIntent)
                .setDeleteIntent(payload.dismissIntent);

        Bitmap largeIcon = loadBitmap(payload.largeIconUrl);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // A loaded picture wins over big text, which then becomes the summary line under the
        // picture. With no picture and empty big text, no style is set.
        Bitmap bigPicture = loadBitmap(payload.bigPictureUrl);
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture)
                    .setBigContentTitle(bigTitle).setSummaryText(bigText));
        } else if (!TextUtils.isEmpty(bigText)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(bigTitle));
        }

        // The notification and the summary share the group key but not the id. Posting again with
        // the same notificationGroupId replaces the one summary rather than adding a second.
        manager.notify(payload.notificationId, builder.build());
        manager.notify(payload.notificationGroupId, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconId)
                .setGroup(payload.notificationGroupKey)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Null for an empty URL or an image that cannot be loaded.
     */
    private static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            DLog.e("Image not loaded from " + url + ": " + e);
            return null;
        }
    }
}
