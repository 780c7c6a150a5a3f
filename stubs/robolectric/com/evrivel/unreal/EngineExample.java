/*
 * The start: plays the game engine under Robolectric. It starts GameActivity and the servers
 * stand-in, makes the engine's calls into each plug-in with sample input, and prints each native
 * call ("[native]") and each post the servers get ("[server]").
 * Run: mvn -q test -Dtest=EngineExample
 */
package com.evrivel.unreal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.routine.DumpRoutine;
import com.dravovik.crashsight.routine.FdMonitor;
import com.google.firebase.messaging.RemoteMessage;
import com.seldarel.backgrounddownload.BackgroundDownloadService;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.remote.FCMService;
import com.zalvovan.samsung.SamsungIAPWrapper;
import com.zalvovan.util.AppSetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * Runs the main looper until done holds, for up to timeoutMs.
     */
    public static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        File folder = Files.createTempDirectory("game-files").toFile();
        Files.writeString(new File(folder, "patch1.pak").toPath(), "first patch file");
        Files.writeString(new File(folder, "patch2.pak").toPath(), "second patch file, a little longer");

        try (GameServers servers = new GameServers(folder)) {
            CrashReport.setServerUrl(servers.url("/report"));
            activity.getSharedPreferences(CPPNativeShredPref.PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putString(CPPNativeShredPref.KEY_GAME_CODE, "G001")
                    .putString(CPPNativeShredPref.KEY_PUSH_LOG_URL, servers.url("/push-log")).commit();

            System.out.println("== background download of two files");
            BackgroundDownloadService.beginTask(2);
            BackgroundDownloadService.setDownloadInfo(2, 16 + 34);
            BackgroundDownloadService.create(servers.url("/patch1.pak"));
            BackgroundDownloadService.create(servers.url("/patch2.pak"));
            Robolectric.buildService(BackgroundDownloadService.class).create().startCommand(0, 1);
            await(() -> NativeSide.calls("nativeProcessTick").size() == 2, 10000);
            BackgroundDownloadService.endTask();

            System.out.println("== Google sign-in");
            SignInService.setAccount("player@example.com", "example-id-token");
            GoogleLogin login = new GoogleLogin(activity);
            login.Init("example-client-id.apps.googleusercontent.com");
            login.Login();

            System.out.println("== owned products");
            SamsungIAPWrapper.init(activity);
            SamsungIAPWrapper.getOwnedList("all");

            System.out.println("== push message");
            FCMService fcm = Robolectric.buildService(FCMService.class).get();
            fcm.onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com")
                    .addData("pushId", "1001").addData("title", "New+event").addData("alert", "Come+back%21").build());
            servers.posts("/push-log", 2, 5000);

            System.out.println("== dump routine, count 2");
            DumpRoutine.start(activity, 0, 1, 200, 200, 2, true, "example extra info");
            servers.posts("/report", 2, 5000);

            System.out.println("== FD check: over a limit of 1: " + FdMonitor.checkFdLimit(1, 0, true));

            System.out.println("== App Set ID");
            AppSetManager.getAppSetId(activity);
            await(() -> !AppSetManager.getAppSetId(activity).isEmpty(), 5000);
            System.out.println("App Set ID " + AppSetManager.getAppSetId(activity)
                    + ", scope " + AppSetManager.getAppSetIdScope(activity));
        }
    }
}
