/*
 * Handles incoming Firebase Cloud Messaging data messages and turns each one into a local
 * notification. It first reads the game code from shared preferences, and an empty code stops all
 * further work. Otherwise it stores the message's pushId, abTest and in-game flag in instance
 * fields and sends a reception log. It then builds a NotificationPayload from the data map and its
 * JSON "content-data" string, and shows it unless the app is in the foreground and the matching
 * preference forbids it. The click and dismiss PendingIntents read those same fields, so they must
 * be set before the payload is built.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {
    private final String TAG = "FCMService";

    /**
     * Per-message state, overwritten at the start of each onMessageReceived call and read later by
     * the log calls and both intent builders, so it only ever describes the message currently
     * being handled.
     */
    private String mGameCode = "";
    private String mPushId   = "";
    private String mABTest   = "";
    private boolean mIsInGamePush = false;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        final Map<String, String> data = message.getData();
        DLog.d("onMessageReceived: " + data);

        Log.i("NMTESTPUSH", "onMessageReceived data=" + data);

        // This is the only call that passes a context to the preference singleton; the later
        // getInstance() calls in this method come after it.
        mGameCode = CPPNativeShredPref.getInstanceWithInit(getApplicationContext()).getCommonLogData().gameCode;
        if (!mGameCode.isEmpty()) {
            // A missing pushId becomes "0" for logs and intents, while isInGamePush still reads
            // the raw map value. So a message without the key is logged with pushId "0" yet
            // treated as in-game.
            mPushId = Utils.optString(data.get("pushId"), "0");
            mABTest = Utils.optString(data.get("abTest"));

            // Only the channel id is parsed here, so the reception log can check whether that
            // channel is enabled before the full payload is built.
            String channelId = getCustomChannelId(data);

            // Report reception, flagging PUSH_OFF when the channel's notifications are disabled
            sendReceivePushLog(channelId);

            // A push without a pushId value is treated as an in-game push
            mIsInGamePush = isInGamePush(data);
            Log.i("NMTESTPUSH", "classify inGame=" + mIsInGamePush
                    + " pushId='" + mPushId + "'"
                    + " hasPushIdKey=" + data.containsKey("pushId")
                    + " isForeground=" + NotificationUtils.isAppForeground(getApplicationContext())
                    + " fgNotice=" + CPPNativeShredPref.getInstance().isAllowForegroundNoticePush()
                    + " fgGame=" + CPPNativeShredPref.getInstance().isAllowForegroundGamePush());

            // Built after mIsInGamePush is set because the click intent leaves out the execute URL
            // for in-game pushes.
            final NotificationPayload payload = makePayloadFromRemoteData(data);

            // In the foreground a RECEIVED_RUN log is sent whether or not the notification is then
            // shown or suppressed.
            if (NotificationUtils.isAppForeground(getApplicationContext())) {
                ArrayList<String> logTypeList = new ArrayList<>();
                logTypeList.add("RECEIVED_RUN");
                PushLogSender pushLogSender = new PushLogSender();
                pushLogSender.sendLog(logTypeList, mGameCode, mPushId, mABTest);

                // In the foreground, show the notification only if the matching preference allows it
                if (mIsInGamePush) {
                    if (CPPNativeShredPref.getInstance().isAllowForegroundGamePush()) {
                        Log.i("NMTESTPUSH", "decision=SHOW branch=foreground-game");
                        NotificationController notificationController = new NotificationController();
                        notificationController.showNotification(getApplicationContext(), payload);
                    } else {
                        Log.i("NMTESTPUSH", "decision=SUPPRESS branch=foreground-game");
                        DLog.d("Foreground game notification is NOT allowed");
                    }
                } else {
                    if (CPPNativeShredPref.getInstance().isAllowForegroundNoticePush()) {
                        Log.i("NMTESTPUSH", "decision=SHOW branch=foreground-notice");
                        NotificationController notificationController = new NotificationController();
                        notificationController.showNotification(getApplicationContext(), payload);
                    } else {
                        Log.i("NMTESTPUSH", "decision=SUPPRESS branch=foreground-notice");
                        DLog.d("Foreground notice notification is NOT allowed");
                    }
                }
            } else {
                // In the background both kinds of push are shown with no preference check.
                Log.i("NMTESTPUSH", "decision=SHOW branch=background-unconditional");
                NotificationController notificationController = new NotificationController();
                notificationController.showNotification(getApplicationContext(), payload);
            }
        } else {
            DLog.d("Did not show notification because the game code is empty");
        }
    }

    /**
     * Decides only on the pushId value: "123" gives false (notice push), while an empty string
     * gives true (in-game push).
     */
    private boolean isInGamePush(@NonNull Map<String, String> data) {
        return TextUtils.isEmpty(Utils.optString(data.get("pushId")));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        DLog.d("onNewToken");
    }

    /**
     * Make the notification data using the remote message data.
     */
    private NotificationPayload makePayloadFromRemoteData(@NonNull Map<String, String> remoteData) {
        // Each payload takes its id from NotificationUtils, so each message gets its own id rather
        // than a fixed one.
        int notificationId = NotificationUtils.getNotificationId(getApplicationContext());

        String bigContentTitle = "";
        String bigContentText = "";
        String bigPictureUrl = "";
        String characterTitle = "";
        String characterMessage = "";
        String characterBigTitle = "";
        String characterBigMessage = "";
        String customChannelId = "";
        // Stays 0 when "type" is absent or content-data cannot be parsed.
        int remoteType = 0;
        String pushExecuteUrl = "";

        String contentData = remoteData.get("content-data");
        // When content-data is missing or is not valid JSON, every big-text, character, channel
        // and execute-URL field keeps its empty default. The JSONObject constructor is the only
        // call here that throws, and optString never does.
        if (contentData != null) {
            try {
                JSONObject jsonObject = new JSONObject(contentData);
                bigContentTitle = jsonObject.optString("big-title", "");
                bigContentText = jsonObject.optString("big-alert", "");
                bigPictureUrl = jsonObject.optString("url", "");
                characterTitle = jsonObject.optString("characterTitle", "");
                characterMessage = jsonObject.optString("characterMSG", "");
                characterBigTitle = jsonObject.optString("characterBigTitle", "");
                characterBigMessage = jsonObject.optString("characterBigMSG", "");
                customChannelId = jsonObject.optString("channelId", "");
                remoteType = jsonObject.optInt("type", 0);

                JSONObject executeData = jsonObject.optJSONObject("execute-data");
                if(executeData != null) {
                    pushExecuteUrl = executeData.optString("url", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Keeps the last eight digits of the clock so the value fits in an int. For example
        // 1,700,000,012,345 ms gives 12,345. The dismiss intent uses requestCode - 1, so the click
        // and dismiss PendingIntents get different request codes (12,345 and 12,344).
        int requestCode = (int) (System.currentTimeMillis() % 100000000L);

        String contentTitle = remoteData.get("title");
        String contentText = remoteData.get("alert");
        String largeIconUrl = remoteData.get("large-icon");

        final NotificationPayload payload = new NotificationPayload();

        payload.notificationId = notificationId;

        // Every notification built here shares the same group id and key.
        payload.notificationGroupId = 200000;
        payload.notificationGroupKey = "Default";

        // Only a missing "title" key falls back to the application label; an empty title passes
        // through decodeString and stays empty.
        payload.contentTitle = contentTitle == null ? Utils.getApplicationLabel(getApplicationContext()) : decodeString(contentTitle);
        payload.contentText = decodeString(Utils.optString(contentText));

        payload.largeIconUrl = Utils.optString(largeIconUrl);

        payload.bigContentTitle = bigContentTitle;
        payload.bigContentText = bigContentText;
        payload.bigPictureUrl = bigPictureUrl;

        payload.clickIntent = getNotificationClickIntent(pushExecuteUrl, requestCode);
        payload.dismissIntent = getNotificationDismissIntent(requestCode - 1);

        payload.remoteType = remoteType;
        payload.characterTitle = characterTitle;
        payload.characterMessage = characterMessage;
        payload.characterBigTitle = characterBigTitle;
        payload.characterBigMessage = characterBigMessage;
        payload.customChannelId = customChannelId;

        return payload;
    }

    /**
     * Reads only "channelId" from content-data and returns "" when the field is absent or the JSON
     * cannot be parsed.
     */
    private String getCustomChannelId(@NonNull Map<String, String> remoteData) {
        String customChannelId = "";

        String content_data = remoteData.get("content-data");
        if(content_data != null) {
            try {
                JSONObject jsonObject = new JSONObject(content_data);
                customChannelId = jsonObject.optString("channelId", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return customChannelId;
    }

    private PendingIntent getNotificationClickIntent(String executeUrl, int idx) {
        PendingIntent pendingIntent = null;

        // Without a launch intent for this package the method returns null, so the payload gets no
        // click intent.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if(intent != null) {
            JSONObject output = new JSONObject();
            try {
                // The click log JSON carries the identifying fields, e.g.
                // {"gameCode":"G","pushId":"0"}, and adds "abTest" only when it is non-empty.
                output.put("gameCode", mGameCode)
                        .put("pushId", mPushId);
                if (mABTest != null && !mABTest.isEmpty())
                    output.put("abTest", mABTest);
            } catch (JSONException e) {
            }

            intent.putExtra("pushClickLog", output.toString());

            // The execute URL is attached only to notice pushes and only when content-data
            // supplied a non-empty execute-data.url.
            if(!mIsInGamePush) {
                if(!executeUrl.isEmpty()) {
                    intent.putExtra("pushExecuteUrl", executeUrl);
                }
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The package-specific action lets the launched activity tell a notification click
            // apart from a normal launch.
            intent.setAction(getPackageName() + ".push.action.CLICK");
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), idx, intent, NotificationUtils.getUpdateCurrentFlag());
        }

        return pendingIntent;
    }

    private PendingIntent getNotificationDismissIntent(int idx) {
        PendingIntent deleteIntent = null;

        // Sends an explicit broadcast to NotificationDismissReceiver carrying the same gameCode,
        // pushId and optional abTest as the click log, so both paths identify the same message.
        Intent intent = new Intent(getApplicationContext(), NotificationDismissReceiver.class);
        intent.putExtra("gameCode", mGameCode)
                .putExtra("pushId", mPushId);
        if(mABTest != null && !mABTest.isEmpty())
            intent.putExtra("abTest", mABTest);

        intent.setAction(NotificationDismissReceiver.ACTION_DISMISS);
        deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), idx, intent, NotificationUtils.getUpdateCurrentFlag());

        return deleteIntent;
    }

    /**
     * URL-decodes as UTF-8, so "Hi%21+there" becomes "Hi! there". If decoding throws, for example
     * on a malformed %-sequence, or yields an empty string, the original text is returned
     * unchanged.
     */
    private String decodeString(String encoded) {
        String decoded = "";
        try {
            decoded = URLDecoder.decode(encoded, "UTF-8");
        } catch (Exception ignore) {}

        if(!decoded.isEmpty()) {
            return decoded;

        } else {
            return encoded;
        }
    }

    /**
     * Always logs RECEIVED and adds PUSH_OFF when the given channel's notifications are disabled,
     * giving ["RECEIVED","PUSH_OFF"]. It reads mGameCode, mPushId and mABTest, so it must run
     * after those fields are set for the current message.
     */
    private void sendReceivePushLog(String customChannelId) {
        ArrayList<String> logTypeList = new ArrayList<>();
        logTypeList.add("RECEIVED");

        if(!NotificationUtils.isNotificationEnabled(getApplicationContext(), customChannelId))
            logTypeList.add("PUSH_OFF");

        PushLogSender pushLogSender = new PushLogSender();

        pushLogSender.sendLog(logTypeList, mGameCode, mPushId, mABTest);
    }
}
