package com.zalvovan.pushnotification.data;

import android.app.PendingIntent;

/**
 * Everything a push notification is built from.
 */
public class NotificationPayload {
    public int notificationId;
    public int notificationGroupId;
    public String notificationGroupKey;
    public String contentTitle;
    public String contentText;
    public String largeIconUrl;
    public String bigContentTitle;
    public String bigContentText;
    public String bigPictureUrl;
    public PendingIntent clickIntent;
    public PendingIntent dismissIntent;
    /**
     * Anything but 0 shows the character title and message in place of the plain ones.
     */
    public int remoteType;
    public String characterTitle;
    public String characterMessage;
    public String characterBigTitle;
    public String characterBigMessage;
    public String customChannelId;
}
