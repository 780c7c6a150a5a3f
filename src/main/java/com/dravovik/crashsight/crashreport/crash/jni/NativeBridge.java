package com.dravovik.crashsight.crashreport.crash.jni;

import java.io.File;

/**
 * Process-level facts that the crash routines sample.
 */
public final class NativeBridge {
    private static final NativeBridge INSTANCE = new NativeBridge();

    public static NativeBridge getInstance() {
        return INSTANCE;
    }

    /**
     * The number of file descriptors the process has open, or -1 when /proc/self/fd cannot be
     * listed.
     */
    public int getFdCount() {
        String[] fds = new File("/proc/self/fd").list();
        return fds == null ? -1 : fds.length;
    }
}
