/*
 * Runs the background download service under Robolectric against local HTTP servers. It checks
 * what reaches the native side, the foreground notification and the service's static totals.
 * startTask sets the task and its totals, then builds and starts the service. Tests then queue
 * URLs with create and wait on the recorded native calls. Teardown ends the task before destroying
 * the service.
 */
package com.seldarel.backgrounddownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evrivel.unreal.EngineExample.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evrivel.unreal.GameActivity;
import com.evrivel.unreal.GameServers;
import com.evrivel.unreal.NativeSide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    private GameActivity activity;
    private GameServers servers;
    private File folder;
    private ServiceController<BackgroundDownloadService> service;

    @Before
    public void setUp() throws Exception {
        NativeSide.clear();
        // The notification helper keeps the first manager it saw; each test has a new one.
        ReflectionHelpers.setStaticField(BackgroundDownloadNotification.class, "mNotificationManager", null);
        // Cleared along with the manager, so each test builds its notification anew.
        ReflectionHelpers.setStaticField(BackgroundDownloadNotification.class, "mBuilder", null);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Files written here are what the local server serves, such as a.pak at /a.pak.
        folder = Files.createTempDirectory("patches").toFile();
        servers = new GameServers(folder);
    }

    @After
    public void tearDown() {
        // Ends the static task first. Some tests never build the service, so destroy is guarded.
        BackgroundDownloadService.endTask();
        if (service != null) {
            service.destroy();
        }
        servers.close();
    }

    private void startTask(int files, long bytes) {
        // The task and its totals are set before the service is built and started, so it starts
        // with them already known.
        BackgroundDownloadService.beginTask(2);
        BackgroundDownloadService.setDownloadInfo(files, bytes);
        service = Robolectric.buildService(BackgroundDownloadService.class).create().startCommand(0, 1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(BackgroundDownloadNotification.getId());
    }

    @Test
    public void taskDownloadsEachFileToTheEngine() throws Exception {
        byte[] first = "first file".getBytes();
        // Casting i to byte repeats 0 to 127, then -128 to -1, so a shifted or dropped chunk
        // changes the content.
        byte[] second = new byte[300000];
        for (int i = 0; i < second.length; i++) {
            second[i] = (byte) i;
        }
        Files.write(new File(folder, "a.pak").toPath(), first);
        Files.write(new File(folder, "b.pak").toPath(), second);

        startTask(2, first.length + second.length);
        assertEquals(BackgroundDownloadNotification.getId(), shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Patch_bd_r2", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        BackgroundDownloadService.create(servers.url("/a.pak"));
        BackgroundDownloadService.create(servers.url("/b.pak"));
        // One nativeProcessTick is expected per finished file, so two ticks mean both downloads
        // are done.
        await(() -> NativeSide.calls("nativeProcessTick").size() == 2, 10000);

        List<NativeSide.Call> finished = NativeSide.calls("nativeDownloadFinishedWithBuffer");
        assertEquals(2, finished.size());
        for (NativeSide.Call call : finished) {
            // Files can finish in either order, so the expected bytes are chosen by the URL in
            // args[1].
            byte[] expected = call.args[1].equals(servers.url("/a.pak")) ? first : second;
            assertArrayEquals(expected, (byte[]) call.args[0]);
            assertEquals(0, call.args[2]);
            // Status 206 even for a whole file, because the service asks with a Range header from
            // byte 0 onward.
            assertEquals(206, call.args[3]);
        }
        assertEquals(2, NativeSide.calls("nativeProcessTick").size());
        // The total must equal the byte sum, 10 + 300000 = 300010.
        assertEquals(first.length + second.length, BackgroundDownloadService.getTotalDownloadedSize());
    }

    @Test
    public void progressTextShowsPercentCountSizesAndSpeed() {
        startTask(2, 2 * 1024 * 1024);
        // Marks 1 MB of the 2 MB as already done. 1048576 / 2097152 gives 50.0%, and with two
        // files the bar is expected at 1 of 2.
        BackgroundDownloadService.existingDownload(1024 * 1024);
        BackgroundDownloadService.ShowNotificationProgress();
        Notification shown = notification();
        String text = shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The speed depends on timing, so only its form is checked: a number, then an optional MB
        // or KB unit.
        assertTrue(text, text.matches("50\\.0%\\(1/2\\) \\(1MB/2MB\\) \\(\\d+(MB|KB)?/s\\)"));
        assertEquals(2, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void missingFileFailsAfterTheRetries() throws Exception {
        startTask(1, 100);
        BackgroundDownloadService.create(servers.url("/missing.pak"));
        // The long wait leaves room for the retries before the failure is reported.
        await(() -> !NativeSide.calls("nativeDownloadFinishedWithBuffer").isEmpty(), 20000);
        List<NativeSide.Call> finished = NativeSide.calls("nativeDownloadFinishedWithBuffer");
        assertEquals(1, finished.size());
        // A failed file reaches the engine with a null buffer and result -1. It still takes its
        // one tick and adds nothing to the total.
        assertNull(finished.get(0).args[0]);
        assertEquals(-1, finished.get(0).args[2]);
        assertEquals(1, NativeSide.calls("nativeProcessTick").size());
        assertEquals(0, BackgroundDownloadService.getTotalDownloadedSize());
    }

    @Test
    public void cutTransferResumesWithARange() throws Exception {
        // The first request asks from byte 0. After the cut at 120000 bytes, the retry asks from
        // there.
        assertEquals(List.of("bytes=0-", "bytes=120000-"), cutTransfer(206));
    }

    @Test
    public void cutTransferStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        cutTransfer(200);
        // A 200 retry sends the whole body again. The total ends at 200000, not 120000 + 200000 =
        // 320000, so the bytes counted from the cut attempt are taken back.
        assertEquals(200000, BackgroundDownloadService.getTotalDownloadedSize());
    }

    /**
     * Cuts the first answer short and answers the retry with retryStatus: 206 with the rest, or
     * 200 with the whole body. Returns the Range headers received.
     */
    private List<String> cutTransfer(int retryStatus) throws Exception {
        byte[] body = new byte[200000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        int cut = 120000;
        List<String> ranges = new ArrayList<>();
        HttpServer cutting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutting.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips the non-digits, so bytes=120000- gives 120000 and bytes=0- gives 0.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            if (from == 0) {
                // Chunked, then the connection drops before the body ends.
                exchange.sendResponseHeaders(206, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, cut);
                out.flush();
                // Throwing after the flush makes the server drop the exchange with only the first
                // 120000 bytes sent.
                throw new IOException("connection cut");
            }
            // With 206, the retry sends from the requested offset: 80000 bytes. With 200, it
            // ignores the offset and sends all 200000.
            int start = retryStatus == 206 ? from : 0;
            exchange.sendResponseHeaders(retryStatus, body.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, body.length - start);
            }
        });
        cutting.start();
        try {
            String url = "http://127.0.0.1:" + cutting.getAddress().getPort() + "/big.pak";
            startTask(1, body.length);
            BackgroundDownloadService.create(url);
            await(() -> !NativeSide.calls("nativeDownloadFinishedWithBuffer").isEmpty(), 15000);
            NativeSide.Call finished = NativeSide.calls("nativeDownloadFinishedWithBuffer").get(0);
            assertEquals(0, finished.args[2]);
            // Either way, the engine must receive the exact 200000-byte body, with nothing doubled
            // or missing.
            assertArrayEquals(body, (byte[]) finished.args[0]);
            return ranges;
        } finally {
            cutting.stop(0);
        }
    }

    @Test
    public void endTaskStopsTheServiceThePoolAndKeepsTheNotification() {
        // With no task yet, the terminate hook is expected to do nothing.
        BackgroundDownloadService.OnWillTerminatedActivity();
        assertTrue(NativeSide.calls("nativeWillTerminated").isEmpty());

        startTask(1, 100);
        // Fetched before termination, so its shutdown can be checked afterwards.
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(BackgroundDownloadService.class, "executor");
        BackgroundDownloadService.OnWillTerminatedActivity();
        assertEquals(1, NativeSide.calls("nativeWillTerminated").size());
        assertTrue(pool.isShutdown());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The service leaves the foreground, but its notification stays posted.
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        assertNotNull(notification());
        assertNotNull(shadowOf(activity).getNextStoppedService());
        // A second termination must not call the native side again.
        BackgroundDownloadService.OnWillTerminatedActivity();
        assertEquals(1, NativeSide.calls("nativeWillTerminated").size());
    }

    @Test
    public void textRules() {
        // 1572864 bytes is 1.5 MB and shows as 1MB, and 2000 shows as 1KB. Sizes are cut down to
        // whole units, and 500 shows with no unit.
        assertEquals("1MB", BackgroundDownloadService.ByteToString(1572864));
        assertEquals("1KB", BackgroundDownloadService.ByteToString(2000));
        assertEquals("500", BackgroundDownloadService.ByteToString(500));
        assertEquals("50.0%", BackgroundDownloadService.DownloadPercentToString(512000, 1024000));
        // One decimal place, so 1/3 gives 33.3%.
        assertEquals("33.3%", BackgroundDownloadService.DownloadPercentToString(1, 3));
        // With the stored sample time reset to 0, 5000 bytes are expected to show as -/s and 0
        // bytes as 0/s.
        ReflectionHelpers.setStaticField(BackgroundDownloadService.class, "notification_beforeMs", 0L);
        assertEquals("-/s", BackgroundDownloadService.GetDownloadSpeed(5000, 10000));
        assertEquals("0/s", BackgroundDownloadService.GetDownloadSpeed(0, 10000));
    }
}
