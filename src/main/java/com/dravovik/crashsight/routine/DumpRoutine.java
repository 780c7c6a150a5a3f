/*
 * Runs periodic diagnostic dumps on a background thread. start either creates the single shared
 * routine, or overwrites the settings of the one already running under the class lock and raises
 * stopRequested, so its thread abandons the current wait or dump sequence and begins again with
 * the new settings. Each pass computes an initial delay and waits it out in one-second steps. It
 * then posts count reports through CrashReport.postException, waiting interval ms between them.
 * When a pass ends without a reconfiguration, the shared reference is cleared so the next start
 * spawns a new thread.
 */
package com.dravovik.crashsight.routine;

import android.content.Context;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.utils.ELog;

/**
 *<p>定时转储</p>
 */
public class DumpRoutine implements Runnable {
    /**
     * The single live routine; null means the next start creates and launches a new thread. It is
     * read and written only under the class lock.
     */
    private static DumpRoutine current;
    private String dumpDir;
    private int dumpFlag;

    /**
     * 0 treats startTime as an absolute wall-clock time in ms, 1 treats it as a delay in ms from
     * the start of the pass, and any other value starts at once.
     */
    private int startMode;
    private long startTime;
    private long interval;
    private int count;
    private boolean attachExtra;
    private String extraInfo;
    /**
     * Set by start when it reconfigures a running routine; polled between sleeps and dumps to cut
     * the current pass short, and cleared at the start of each pass.
     */
    private boolean stopRequested;

    /**
     * Both branches resolve the private "crashSight" directory through Context.getDir, which
     * creates it if absent; the reconfigure branch keeps the existing thread and only swaps its
     * settings.
     */
    public static synchronized void start(Context context, int dumpFlag, int startMode, long startTime,
                                          long interval, int count, boolean attachExtra, String extraInfo) {
        if (current == null) {
            ELog.warn("Start a new dump routine");
            current = new DumpRoutine(context, dumpFlag, startMode, startTime, interval, count, attachExtra,
                    extraInfo);
            Thread p = new Thread(current);
            p.setName("CrashSight_DumpRoutine");
            p.start();
        } else {
            synchronized (DumpRoutine.class) {
                ELog.warn("There is already a dump routine! Modify it.");
                current.dumpFlag = dumpFlag;
                current.startMode = startMode;
                current.startTime = startTime;
                current.interval = interval;
                current.count = count;
                current.attachExtra = attachExtra;
                current.extraInfo = extraInfo;
                // Makes the running thread leave waitInterval within about a second and restart
                // its loop with the values just written.
                current.stopRequested = true;
                current.dumpDir = context.getDir("crashSight", Context.MODE_PRIVATE).getAbsolutePath();
            }
        }
    }


    private DumpRoutine(Context context, int dumpFlag, int startMode, long startTime, long interval, int count,
                        boolean attachExtra, String extraInfo) {
        this.dumpFlag = dumpFlag;
        this.startMode = startMode;
        this.startTime = startTime;
        this.interval = interval;
        this.count = count;
        this.attachExtra = attachExtra;
        this.extraInfo = extraInfo;
        this.stopRequested = false;
        this.dumpDir = context.getDir("crashSight", Context.MODE_PRIVATE).getAbsolutePath();
    }


    /**
     * Sleeps in slices of at most 1000 ms so a reconfigure is noticed between slices; e.g. 2500 ms
     * becomes sleeps of 1000, 1000 and 500 unless stopRequested turns true first. An interrupt is
     * logged and ends the wait early.
     */
    private void waitInterval(long delayMs) {
        try {
            do {
                if (delayMs <= 0) {
                    return;
                }
                if (delayMs >= 1000) {
                    Thread.sleep(1000);
                    delayMs -= 1000;
                } else {
                    Thread.sleep(delayMs);
                    delayMs = 0;
                }
            } while (!this.stopRequested);
        } catch (Exception exc) {
            ELog.error(exc);
        }
    }

    public void run() {
        do {
            long delay = 0;

            // Settings are read under the lock so a concurrent start cannot leave a half-updated
            // mix; e.g. startMode 0 with startTime five seconds ahead gives a delay near 5000 ms,
            // while a past time gives a negative delay and an immediate start.
            synchronized (DumpRoutine.class) {
                this.stopRequested = false;
                if (this.startMode == 0) {
                    delay = startTime - System.currentTimeMillis();
                } else if (this.startMode == 1) {
                    delay = startTime;
                }

            }

            if (delay <= 0) {
                ELog.error("Start immediately！");
            } else {
                waitInterval(delay);
            }

            // With count 3 this posts dumps 0, 1 and 2; a count of zero or less posts nothing.
            for (int i = 0; (i < count) && (!this.stopRequested); i++) {
                try {
                    // Holding the lock while posting keeps attachExtra, extraInfo and dumpFlag
                    // consistent with one another for this report.
                    synchronized (DumpRoutine.class) {
                        String msg = null;
                        if (attachExtra) {
                            msg = extraInfo;
                        }
                        CrashReport.postException(11, "Routined Dump", "dump count:" + i, null, null, dumpFlag, msg);
                    }
                    // No wait follows the last dump, so the pass ends right after it.
                    if ((i + 1 != this.count) && (!this.stopRequested)) {
                        waitInterval(this.interval);
                    }
                } catch (Exception e) {
                    ELog.error(e);
                }

            }

            // Lets a later start create a fresh routine. Checked under the lock, so a start that
            // reconfigures this routine meanwhile runs it again instead of being lost.
            synchronized (DumpRoutine.class) {
                if (!this.stopRequested) {
                    current = null;
                }
            }
        // run again when the routine was reconfigured meanwhile
        } while (this.stopRequested);
        ELog.info("dumpRoutine finished!");
    }
}
