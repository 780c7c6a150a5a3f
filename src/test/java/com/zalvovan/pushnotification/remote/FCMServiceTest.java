/*
 * Robolectric tests that feed data messages to FCMService and check both the notifications it
 * posts and the JSON logs it posts to the local push-log server. setUp serves a real image from a
 * temp folder through GameServers and writes the game code and push-log URL into the shared
 * preferences before the service is built. Each test first fixes the process importance with
 * setForeground, then calls receive, then reads the results through shown and logs. Log counts are
 * cumulative within a test: logs(2) after one message and logs(4) after two both read from the
 * start.
 */
package com.zalvovan.pushnotification.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.evrivel.unreal.GameServers;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    /**
     * The application context whose shared preferences and ActivityManager and NotificationManager
     * shadows are shared by the service under test and by every helper below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private GameServers servers;
    private FCMService service;

    @Before
    public void setUp() throws Exception {
        // A fresh temp folder per test. The relative source path resolves against the working
        // directory, so the tests must run from the module root.
        File folder = Files.createTempDirectory("push").toFile();
        Files.copy(Paths.get("src/main/res/drawable/push_icon.png"), new File(folder, "image.png").toPath());
        // Tests build URLs such as servers.url("/image.png") from this object and expect the
        // copied image to come back, since the large icon is asserted non-null.
        servers = new GameServers(folder);
        // commit writes synchronously, so the game code and log URL are in place before any
        // message arrives; emptyGameCodeDoesNothing removes the code again afterwards.
        preferences().putString(CPPNativeShredPref.KEY_GAME_CODE, "G1")
                .putString(CPPNativeShredPref.KEY_PUSH_LOG_URL, servers.url("/push-log")).commit();
        service = Robolectric.buildService(FCMService.class).get();
    }

    @After
    public void tearDown() {
        // Closing per test keeps one test's posted logs from being counted in the next.
        servers.close();
    }

    private android.content.SharedPreferences.Editor preferences() {
        return context.getSharedPreferences(CPPNativeShredPref.PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * Replaces the shadow's process list with one entry for this package and pid, so FOREGROUND or
     * CACHED is the only importance the service can observe.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    private void receive(Map<String, String> data) {
        // Only the data map varies between tests; the sender address is fixed.
        service.onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com").setData(data).build());
    }

    /**
     * The posted push notifications, group summaries left out.
     */
    private List<Notification> shown() {
        // Group summaries are skipped so that size checks count only message notifications, since
        // the posted notification carries the group "Default".
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                shown.add(n);
            }
        }
        return shown;
    }

    private List<JSONObject> logs(int count) throws Exception {
        List<JSONObject> logs = new ArrayList<>();
        // count and the 5000 ms limit go to servers.posts; callers index up to count - 1, so they
        // expect at least that many bodies, each parsed as one JSON log object.
        for (String body : servers.posts("/push-log", count, 5000)) {
            logs.add(new JSONObject(body));
        }
        return logs;
    }

    @Test
    public void backgroundMessageIsShownWithItsIntentsAndLogged() throws Exception {
        // Background process, so the message is expected to be shown and not suppressed.
        setForeground(false);
        // content-data travels as one JSON string inside the data map: big-title and big-alert
        // feed the expanded view, url the picture, and execute-data.url the click intent.
        String contentData = new JSONObject().put("big-title", "Big title").put("big-alert", "Big alert")
                .put("url", servers.url("/image.png"))
                .put("execute-data", new JSONObject().put("url", "game://shop")).toString();
        // Title and alert arrive form-encoded: "Big+Sale%21" decodes to "Big Sale!" ('+' to space,
        // %21 to '!') and "50%25+off" to "50% off", as asserted below.
        receive(Map.of("pushId", "77", "abTest", "B", "title", "Big+Sale%21", "alert", "50%25+off",
                "large-icon", servers.url("/image.png"), "content-data", contentData));

        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Big Sale!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("50% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big title", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Big alert", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // Either extra is accepted because the big-picture style stores the image as a bitmap or
        // as an icon depending on the API level.
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE) || n.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
        assertNotNull(n.getLargeIcon());
        assertEquals("Default", n.getGroup());

        // getSavedIntent gives the Intent wrapped by the PendingIntent; its pushClickLog extra is
        // JSON that joins the preference game code "G1" with pushId and abTest from the message.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        JSONObject clickLog = new JSONObject(click.getStringExtra("pushClickLog"));
        assertEquals("G1", clickLog.getString("gameCode"));
        assertEquals("77", clickLog.getString("pushId"));
        assertEquals("B", clickLog.getString("abTest"));
        assertEquals("game://shop", click.getStringExtra("pushExecuteUrl"));

        // The first post is the receive log, with one log type and the message's ids.
        JSONObject received = logs(1).get(0);
        assertEquals("[\"RECEIVED\"]", received.getJSONArray("logTypes").toString());
        assertEquals("77", received.getString("pushId"));
        assertEquals("B", received.getString("abTest"));

        // Android hands the dismiss intent to the receiver named in it.
        Intent dismiss = shadowOf(n.deleteIntent).getSavedIntent();
        // The test delivers the intent itself by passing it to onReceive, so the receiver's log
        // becomes the second post.
        assertEquals(NotificationDismissReceiver.class.getName(), dismiss.getComponent().getClassName());
        new NotificationDismissReceiver().onReceive(context, dismiss);
        JSONObject dismissed = logs(2).get(1);
        assertEquals("[\"DISMISS\"]", dismissed.getJSONArray("logTypes").toString());
        assertEquals("G1", dismissed.getString("gameCode"));
        assertEquals("77", dismissed.getString("pushId"));
        assertEquals("B", dismissed.getString("abTest"));
    }

    @Test
    public void foregroundMessagesFollowThePreferences() throws Exception {
        // Foreground with game pushes disallowed and notice pushes allowed.
        setForeground(true);
        preferences().putBoolean(CPPNativeShredPref.KEY_ALLOW_FOREGROUND_GAME_PUSH, false)
                .putBoolean(CPPNativeShredPref.KEY_ALLOW_FOREGROUND_NOTICE_PUSH, true).commit();

        // No pushId here: the message is expected to be suppressed, yet two logs are posted and
        // the first carries pushId "0".
        receive(Map.of("title", "In game", "alert", "Reward ready"));
        assertTrue(shown().isEmpty());
        List<JSONObject> logs = logs(2);
        assertEquals(2, logs.size());
        // The whole list is searched because the test does not fix the order of the two logs; the
        // list text doubles as the failure message.
        assertTrue(logs.toString(), logs.toString().contains("\"RECEIVED_RUN\""));
        assertEquals("0", logs.get(0).getString("pushId"));

        // With a pushId this message is expected on screen, and it adds two more logs, four in
        // all.
        receive(Map.of("pushId", "5", "title", "Notice", "alert", "Maintenance"));
        assertEquals(1, shown().size());
        assertEquals("Notice", shown().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(4, logs(4).size());
    }

    @Test
    public void characterPushOnABlockedChannelIsLoggedPushOff() throws Exception {
        setForeground(false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_NONE blocks the "events" channel that content-data names below.
        manager.createNotificationChannel(new NotificationChannel("events", "Events", NotificationManager.IMPORTANCE_NONE));
        String contentData = new JSONObject().put("channelId", "events").put("type", 1)
                .put("characterTitle", "Hero").put("characterMSG", "Come back")
                .put("characterBigMSG", "The hero misses you").toString();
        // The character fields are expected to replace title and alert: "Plain" becomes "Hero" and
        // "Plain text" becomes "Come back".
        receive(Map.of("pushId", "9", "title", "Plain", "alert", "Plain text", "content-data", contentData));

        // Both log types go in a single post: the message is logged as received and as pushed to a
        // blocked channel, yet it is still posted on that channel.
        assertEquals("[\"RECEIVED\",\"PUSH_OFF\"]", logs(1).get(0).getJSONArray("logTypes").toString());
        Notification n = shown().get(0);
        assertEquals("events", n.getChannelId());
        assertEquals("Hero", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("The hero misses you", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void emptyGameCodeDoesNothing() throws Exception {
        setForeground(false);
        // Without a game code nothing may be shown or logged.
        preferences().remove(CPPNativeShredPref.KEY_GAME_CODE).commit();
        receive(Map.of("pushId", "1", "title", "Hello"));
        assertTrue(shown().isEmpty());
        // A short 500 ms wait is enough here because no post is expected at all.
        assertFalse(servers.posts("/push-log", 1, 500).size() > 0);
    }
}
