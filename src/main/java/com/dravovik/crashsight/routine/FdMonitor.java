/*
 * Watches the process's open file descriptor count and reports when it exceeds a limit. start
 * launches one background thread that samples the count through NativeBridge every intervalMs and
 * keeps the last 30 samples. Once the limit is passed, that thread posts a single CrashReport
 * exception with the samples and ends. reconfigure adjusts the running monitor and stop ends it.
 * checkFdLimit does a one-off comparison, while collectFdInfo builds a text summary from /proc of
 * the maximum, current and available descriptors and how many point to each target.
 */
package com.dravovik.crashsight.routine;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.jni.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 *  <p>FD数量监控</p>
 */
public final class FdMonitor implements Runnable {
	/**
	 * The running monitor, or null when none runs; start does nothing while it is set.
	 */
	public static FdMonitor current;
	private final NativeBridge bridge;
	/**
	 * Holds the latest samples, at most 30, oldest first, so a report shows the trend leading up
	 * to the overflow.
	 */
	private final Queue<Integer> recentFdCounts;
	private int intervalMs;
	private int fdLimit;

	private boolean stopRequested;
	private int dumpType;


	/**
	 * Returns true only when limit is positive, the native bridge exists and the current count is
	 * strictly above limit. E.g. limit 500 with 501 open descriptors posts a type-12 report if
	 * attachFdinfo is set and returns true, while exactly 500 returns false.
	 */
	public static synchronized boolean checkFdLimit(int limit,int type,boolean attachFdinfo) {
		NativeBridge nativeBridge = NativeBridge.getInstance();
		if(limit>0&&nativeBridge!=null){
			int fdCount = nativeBridge.getFdCount();
			if(fdCount>limit){
				if(attachFdinfo){
                    CrashReport.postException(12, "Number of FDs over limit: " + limit, "FD counts: " + fdCount,
                            "FD over limit report", null, type, null);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Each argument is applied only when meaningful: a non-positive interval or limit leaves the
	 * old value, type -1 leaves dumpType alone, 1 or 3 is kept, and any other type becomes 0.
	 */
	public static void reconfigure(int interval, int limit, int type) {
		if (current == null) {
			return;
		}

		if (interval > 0) {
			current.intervalMs = interval;
			ELog.warn("Reset FD monitor interval:" + interval);
		}
		if (limit > 0) {
			current.fdLimit = limit;
			ELog.warn("Reset FD monitor limit:" + limit);
		}
		if (type == 1 || type == 3) {
			current.dumpType = type;
			ELog.warn("Reset FD monitor dumpType:" + type);
		} else if (type != -1) {
			current.dumpType = 0;
			ELog.warn("Reset FD monitor dumpType:0");
		}
	}

	public static synchronized void start(int intervalMs, int limit, int type) {
		// Both interval and limit must be positive; otherwise no monitor starts and current stays
		// null.
		if ((current == null) && (intervalMs > 0) && (limit > 0)) {
			ELog.warn("Starting to monitor the number of FDs");
			current = new FdMonitor(intervalMs, limit, type);
			Thread t = new Thread(current);
			t.setName("CrashSight_FdRoutine");
			t.start();
		}
	}

	/**
	 * Returns an empty string when the pid is not usable, the limits file yields no "Max open
	 * files" value, or the fd directory cannot be listed.
	 */
	public static String collectFdInfo() {
		String fdStr = "";
		int pid = android.os.Process.myPid();
		if(pid <= 1){ //invalid pid
			return fdStr;
		}
		String fdLimitPath = "/proc/"+pid+"/limits";
		File file = new File(fdLimitPath);
		int maxfd = readMaxOpenFiles(file);
		if(maxfd == -1){
			return fdStr;
		}
		String fdDir = "/proc/"+pid+"/fd";
		File fdFolder = new File(fdDir);
		File[] allFiles = fdFolder.listFiles();
		if(allFiles == null){
			return fdStr;
		}
		// Each entry under /proc/<pid>/fd is one open descriptor, so the array length is the
		// current count passed to the report.
		Map<String,Integer> mapResult = countFdTargets(allFiles);
		return buildReport(maxfd,allFiles.length,mapResult);
	}

	public static synchronized void stop() {
		if (current != null) {
			current.stopRequested = true;
			// Lets a later start create a fresh monitor.
			current = null;
		}
	}

	//读取系统最大文件句柄数
	private static int readMaxOpenFiles(File procFile){
		// Stays -1, which collectFdInfo treats as failure, unless the "Max open files" line is
		// found. On that line every all-digit field is parsed and the largest kept, e.g. fields
		// 1024 and 4096 give 4096, while a word such as "unlimited" is skipped.
		int maxOpenFiles = -1;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(procFile));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("Max open files")) {
					String[] fields = line.split(" ");
					for (String field : fields) {
						if (field.matches("\\d+")) {
							int value = Integer.parseInt(field);
							if (value > maxOpenFiles) {
								maxOpenFiles = value;
							}
						}
					}
					// Only the first matching line is examined.
					break;
				}
			}
		} catch (Throwable e) {
			ELog.error(e);
			maxOpenFiles = -1;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t) {
					ELog.error(t);
				}
			}
		}
		return maxOpenFiles;
	}

	private static Map<String,Integer> countFdTargets(File[] fdFiles){
		// <targetPath,count>
		Map<String,Integer> fdTargets = new HashMap<>();
		for (File fdFile : fdFiles) {
			try {
				// The canonical path resolves the descriptor's link to what it points at, so
				// descriptors opened on the same file group under one key. An entry that fails to
				// resolve is logged and left out of the map, but still counts in the total.
				String canonicalPath = fdFile.getCanonicalPath();
				int count = 0;
				if(fdTargets.containsKey(canonicalPath)){
					count = fdTargets.get(canonicalPath);
				}
				// E.g. three descriptors open on one file end as that path mapped to 3.
				count += 1;
				fdTargets.put(canonicalPath,count);
			} catch (Throwable t) {
				ELog.error(t);
			}
		}
		return fdTargets;
	}

	private static String buildReport(int maxfd,int currentFd, Map<String,Integer> fdTargets){
		StringBuilder reportBuilder = new StringBuilder();
		reportBuilder.append("FD infos:\n");
		reportBuilder.append("max_FDs:");
		reportBuilder.append(maxfd);
		reportBuilder.append("\n");
		reportBuilder.append("current_FDs:");
		reportBuilder.append(currentFd);
		reportBuilder.append("\n");
		reportBuilder.append("available_FDs:");
		// E.g. max 1024 and 200 current gives 824 available.
		reportBuilder.append(maxfd-currentFd);
		reportBuilder.append("\n");
		// Entries follow HashMap order, which is unspecified.
		for (Map.Entry<String, Integer> entry : fdTargets.entrySet()) {
			reportBuilder.append(entry.getKey());
			reportBuilder.append("::");
			reportBuilder.append(entry.getValue());
			reportBuilder.append("\n");
		}
		return reportBuilder.toString();
	}

	private FdMonitor(int intervalMs, int limit, int dumpType) {
		this.intervalMs = intervalMs;
		this.fdLimit = limit;
		// Any type other than 1 or 3 is stored as 0, the same rule reconfigure applies.
		if (dumpType == 1 || dumpType == 3 ){
			this.dumpType = dumpType;
		}else{
			this.dumpType = 0;
		}
		this.bridge = NativeBridge.getInstance();
		this.recentFdCounts = new LinkedList<>();
		this.stopRequested = false;
	}

	public final void run() {
		while (true) {
			int fdCount = this.bridge.getFdCount();
			this.recentFdCounts.add(fdCount);
			// After the 31st sample the oldest is dropped, keeping the window at 30.
			if (this.recentFdCounts.size() > 30) {
				this.recentFdCounts.poll();
			}
			// The limit check runs before the stop flag, so a sample above the limit is still
			// reported even when stop was just requested.
			if (fdCount > this.fdLimit) {
                CrashReport.postException(12, "Number of FDs over limit: " + this.fdLimit,
                        "Recent " + this.recentFdCounts.size() + " FD counts: " + this.recentFdCounts,
						"FD over limit report", null, this.dumpType, null);
				// current is not cleared here, so start does nothing until stop is called.
				return;
			}

			// stop takes effect after at most one further sample, since the flag is only checked
			// once per interval.
			if (this.stopRequested) {
				return;
			}
			try {
				Thread.sleep(this.intervalMs);
			} catch (Throwable e) {
				ELog.error(e);
				// Restores the interrupt status that the thrown InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
		}
	}
}
