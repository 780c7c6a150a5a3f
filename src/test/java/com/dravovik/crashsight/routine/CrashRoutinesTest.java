/*
 * Runs the crash routines against a local report server and checks the JSON they post. Each test
 * points CrashReport at a fresh server. Teardown stops the FD monitor and waits for both routine
 * threads, so a late report does not land in the next test. The server keeps every body in arrival
 * order, so the number and order of reports are part of what is checked.
 */
package com.dravovik.crashsight.routine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.evrivel.unreal.GameServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CrashRoutinesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GameServers servers;

    @Before
    public void startServers() throws Exception {
        servers = new GameServers(Files.createTempDirectory("reports").toFile());
        // Set before any routine starts, because CrashReport reads this URL on each post.
        CrashReport.setServerUrl(servers.url("/report"));
    }

    @After
    public void stopAll() throws Exception {
        FdMonitor.stop();
        awaitThreadEnd("CrashSight_FdRoutine");
        awaitThreadEnd("CrashSight_DumpRoutine");
        servers.close();
    }

    private static boolean threadAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }

    /**
     * Gives up after 100 polls of 50 ms, about five seconds, without failing. Tests that need the
     * thread gone assert that afterwards.
     */
    private static void awaitThreadEnd(String name) throws InterruptedException {
        for (int i = 0; i < 100 && threadAlive(name); i++) {
            Thread.sleep(50);
        }
    }

    private List<String> reports(int count) throws InterruptedException {
        // Waits up to 5000 ms for count posts and returns every body posted so far. A shorter list
        // means fewer reports, not an error.
        return servers.posts("/report", count, 5000);
    }

    @Test
    public void dumpRoutinePostsCountReportsAndExtraOnlyWhenAsked() throws Exception {
        // With these arguments, three reports are expected, with messages dump count:0 to dump
        // count:2. Each carries dumpFlag 2 and the extra info.
        DumpRoutine.start(context, 2, 1, 100, 100, 3, true, "level=5");
        List<String> posted = reports(3);
        assertEquals(3, posted.size());
        for (int i = 0; i < 3; i++) {
            JSONObject report = new JSONObject(posted.get(i));
            assertEquals(11, report.getInt("category"));
            assertEquals("Routined Dump", report.getString("type"));
            assertEquals("dump count:" + i, report.getString("message"));
            assertEquals(2, report.getInt("dumpFlag"));
            assertEquals("level=5", report.getString("extraInfo"));
        }
        awaitThreadEnd("CrashSight_DumpRoutine");

        DumpRoutine.start(context, 0, 2, 0, 100, 1, false, "level=5");
        // The three earlier bodies plus one new one make four. The new one, started with false,
        // has no extraInfo key at all.
        posted = reports(4);
        assertEquals(4, posted.size());
        assertFalse(new JSONObject(posted.get(3)).has("extraInfo"));
    }

    @Test
    public void secondStartWhileWaitingRunsTheNewSettings() throws Exception {
        DumpRoutine.start(context, 0, 1, 3000, 100, 1, true, "old");
        // A second start while the first is still waiting replaces it. Waiting for three reports
        // later still finds two, both tagged new, so the old settings never posted.
        DumpRoutine.start(context, 0, 0, System.currentTimeMillis() + 200, 100, 2, true, "new");
        reports(2);
        awaitThreadEnd("CrashSight_DumpRoutine");
        List<String> posted = reports(3);
        assertEquals(2, posted.size());
        for (String report : posted) {
            assertEquals("new", new JSONObject(report).getString("extraInfo"));
        }
    }

    @Test
    public void fdMonitorOverItsLimitReportsOnceAndEnds() throws Exception {
        FdMonitor.start(50, 1, 3);
        List<String> posted = reports(1);
        JSONObject report = new JSONObject(posted.get(0));
        assertEquals(12, report.getInt("category"));
        assertEquals("Number of FDs over limit: 1", report.getString("type"));
        assertTrue(report.getString("message").matches("Recent 1 FD counts: \\[\\d+\\]"));
        assertEquals(3, report.getInt("dumpFlag"));
        awaitThreadEnd("CrashSight_FdRoutine");
        assertFalse(threadAlive("CrashSight_FdRoutine"));
        // Still one report after the thread ended: once over its limit, the monitor reports once
        // and stops.
        assertEquals(1, reports(2).size());
    }

    @Test
    public void fdMonitorStopsRestartsAndFollowsReconfigureRules() throws Exception {
        FdMonitor.start(100, 100000, 1);
        // Here 0 and -1 leave every old value in place. Below, dump type 7 is expected to fall
        // back to 0 while interval and limit keep their values.
        FdMonitor.reconfigure(0, -1, -1);
        assertMonitor(100, 100000, 1);
        FdMonitor.reconfigure(200, 50000, 3);
        assertMonitor(200, 50000, 3);
        FdMonitor.reconfigure(-1, 0, 7);
        assertMonitor(200, 50000, 0);

        FdMonitor.stop();
        awaitThreadEnd("CrashSight_FdRoutine");
        assertFalse(threadAlive("CrashSight_FdRoutine"));
        assertEquals(0, reports(0).size());

        // A start after stop runs a new monitor, which reports again at limit 1.
        FdMonitor.start(50, 1, 3);
        assertEquals(1, reports(1).size());
    }

    private static void assertMonitor(int interval, int limit, int type) {
        assertEquals(interval, (int) ReflectionHelpers.getField(FdMonitor.current, "intervalMs"));
        assertEquals(limit, (int) ReflectionHelpers.getField(FdMonitor.current, "fdLimit"));
        assertEquals(type, (int) ReflectionHelpers.getField(FdMonitor.current, "dumpType"));
    }

    @Test
    public void checkFdLimitReportsOnlyWhenOverAndAsked() throws Exception {
        // True when the count is over the limit, with a post only when the third argument is true.
        // A limit of 0, or one above the count, gives false.
        assertTrue(FdMonitor.checkFdLimit(1, 2, true));
        List<String> posted = reports(1);
        assertEquals(1, posted.size());
        JSONObject report = new JSONObject(posted.get(0));
        assertTrue(report.getString("message").matches("FD counts: \\d+"));
        assertEquals(2, report.getInt("dumpFlag"));

        assertTrue(FdMonitor.checkFdLimit(1, 2, false));
        assertFalse(FdMonitor.checkFdLimit(0, 2, true));
        assertFalse(FdMonitor.checkFdLimit(100000, 2, true));
        // Still one report: the call with false and the two false checks posted nothing.
        assertEquals(1, reports(0).size());
    }

    @Test
    public void collectFdInfoCountsTheProcessFds() {
        // Empty until the shadow pid is set to the real one below.
        assertEquals("", FdMonitor.collectFdInfo());

        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        String info = FdMonitor.collectFdInfo();
        // Expected layout: the max, current and available counts, then one name::count line per
        // kind, whose counts add up to current.
        Matcher m = Pattern.compile("FD infos:\nmax_FDs:(\\d+)\ncurrent_FDs:(\\d+)\navailable_FDs:(\\d+)\n((?:.+::\\d+\n)+)")
                .matcher(info);
        assertTrue(info, m.matches());
        int current = Integer.parseInt(m.group(2));
        // available must equal max minus current. For example, 32768 and 120 give 32648.
        assertEquals(Integer.parseInt(m.group(1)) - current, Integer.parseInt(m.group(3)));
        int sum = 0;
        for (String line : m.group(4).split("\n")) {
            sum += Integer.parseInt(line.substring(line.lastIndexOf("::") + 2));
        }
        assertEquals(current, sum);
        assertTrue(new File("/proc/" + pid + "/fd").list().length > 0);
    }
}
