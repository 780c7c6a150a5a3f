/*
 * Runs downloads as an Android foreground service and reports their progress in a notification and
 * to native code. beginTask sets up the shared main-thread Handler, the callbacks and a fixed-size
 * thread pool, then starts the service. create queues requests in waitingList, whose monitor also
 * guards the other shared static state. onStartCommand starts a polling thread that every 500 ms
 * hands queued requests to the pool, with the service as their callback, and posts a progress
 * refresh to the main thread. Requests report bytes and completions through the callback methods
 * into the static counters, and endTask tears down the pool, thread and service so beginTask can
 * run again.
 */
package com.seldarel.backgrounddownload;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evrivel.unreal.GameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundDownloadService extends Service implements IBackgroundDownloadCallback  {

	public static final String logtag = "LogNMPatch_Java";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Handed to clients in onBind; it receives this service as its callback.
	 */
	private BackgroundDownloadBinder binder = new BackgroundDownloadBinder(this);

	/**
	 * Static and atomic because pool threads, the polling thread and the main thread update and
	 * read them. beginTask resets only the downloaded figures, while the totals come from
	 * setDownloadInfo.
	 */
	private static AtomicInteger downloadedFileCount = new AtomicInteger(0);
	private static AtomicLong totalDownloadedSize = new AtomicLong(0);
	private static AtomicLong totalDownloadSize = new AtomicLong(1);
	private static AtomicInteger totalDownloadFileCount = new AtomicInteger(0);

	private static String notification_downloading_msg = "Patch started.";
	private static String notification_complete_msg = "Patch completed.";
	private static String notification_downloading_fail = "Patch stopped.";

	/**
	 * Baseline for speed: the time and byte total at the last reset; 0 ms means no baseline yet.
	 */
	private static long notification_beforeMs = 0;
	private static long notification_beforeDownloadSize = 0;
	static void InitDownloadSpeed()
	{
    	notification_beforeMs = System.currentTimeMillis();
		notification_beforeDownloadSize = 0;
	}

	static long ByteToKByte(long size) {
		return (size / 1024);
	}
	static long ByteToMByte(long size) {
		return (size / (1024 * 1024));
	}
	/**
	 * Truncates to whole units: 1572864 gives "1MB", 1500 gives "1KB", 500 gives "500".
	 */
	static String ByteToString(long size) {
		return size >= (1024 * 1024) ? ByteToMByte(size) + "MB" : size >= 1024 ? ByteToKByte(size) + "KB" : ""
			+ Long.toString(size);
	}
	/**
	 * Picks the unit from max so size and max scale alike; e.g. max 5 MB and size 2.5 MB gives 2.
	 */
	static int ByteToProgressInt(long size, long max) {
		return (int)(max >= (1024 * 1024) ? ByteToMByte(size) : max >= 1024 ? ByteToKByte(size) : size);
	}

	/**
	 * Above 1024, both values are first reduced to whole kilobytes; e.g. 1048576 of 4194304
	 * becomes 1024 of 4096 and yields "25.0%". The caller ensures the total is positive.
	 */
	static String DownloadPercentToString(long downloadedSize, long totalDownloadSize) {
		if(totalDownloadSize > 1024) {
			downloadedSize /= 1024;
			totalDownloadSize /= 1024;
		}
		return String.format("%.1f%%", ((double) downloadedSize / totalDownloadSize) * 100);
	}
	
	/**
	 * The first call only sets the baseline and returns "-/s". After that, bytes gained since the
	 * baseline are divided by the seconds elapsed, and the baseline moves only once 3000 ms have
	 * passed, so speed averages over up to about three seconds. E.g. 600000 bytes in 2000 ms gives
	 * 300000 B/s, shown as "292KB/s".
	 */
	static String GetDownloadSpeed(long downloadedSize, long totalDownloadSize)
	{
		if(notification_beforeMs == 0)
		{
			InitDownloadSpeed();
			return "-/s";
		}
		double speed;
		long curMs = System.currentTimeMillis();
		speed = Math.max(0, (downloadedSize - notification_beforeDownloadSize));
		double durationMs = Math.max(0, (curMs - notification_beforeMs));
		if(durationMs > 0)
			speed /= durationMs / 1000.0;
		if(durationMs >= 3000.0)
		{
			notification_beforeDownloadSize = downloadedSize;
			notification_beforeMs = curMs;
		}

		return ByteToString((long)speed) + "/s";
	}

	/**
	 * Runs on the main thread through onProgress, and shows nothing once count reaches maxCount.
	 * With 3 of 10 files and 1 MB of 4 MB done, the text reads like "25.0%(3/10) (1MB/4MB)
	 * (292KB/s)".
	 */
	public static void ShowNotificationProgress()
	{	
		if(totalDownloadFileCount.get() <= 0) // All download have been skipped
			return;

		int count = downloadedFileCount.get();
		int maxCount = totalDownloadFileCount.get();
		boolean hasCompleted = count >= maxCount;

		String sub = "";
		if (!hasCompleted) {
			long downloadedSize = totalDownloadedSize.get();
			long totalDownloadSize = BackgroundDownloadService.totalDownloadSize.get();
			
			if (maxCount > 0)
			{
				if (totalDownloadSize > 0)
					sub += DownloadPercentToString(downloadedSize, totalDownloadSize);
				sub += "(" + count + "/" + maxCount + ")";
			}
			else
			{
				sub += "(" + count + ")";
			}

			if (totalDownloadSize > 0)
			{
				sub += " (" + ByteToString(downloadedSize) + "/" + ByteToString(totalDownloadSize) + ")";
			}
			else
			{
				sub += " (" + ByteToString(downloadedSize) + ")";
			}

			if (!hasCompleted)
			{
				sub += " (" + GetDownloadSpeed(downloadedSize, totalDownloadSize) + ")";
			}

			Log.d(logtag, sub);
			BackgroundDownloadNotification.ShowProgress(BackgroundDownloadService.GetActivity(), notification_downloading_msg, sub, count, maxCount, true);
		}
	}

	/**
	 * Called by requests with each chunk's byte count, possibly from several pool threads at once,
	 * hence the atomic add.
	 */
	@Override
	public void OnDownloadProgress(long downloadedBytes) {
		totalDownloadedSize.addAndGet(downloadedBytes);
	}

	public static Activity GetActivity()
	{
		return GameActivity.Get();
	}

	/**
	 * Every completion, skipped or not, counts toward the files done, so skipped files still
	 * advance the (count/max) figure.
	 */
	@Override
	public void onDownloadComplete(boolean skipped) {
		downloadedFileCount.addAndGet(1);
		Log.d(logtag, "Service onDownloadComplete: Cnt=" + downloadedFileCount.get() + " Cancel=" + skipped);
		
		// handler and onFinish are null after endTask, so late completions are ignored. Otherwise
		// the tick runs on the main looper. Read under the lock that endTask nulls them under.
		synchronized (waitingList) {
			if(handler != null && onFinish != null && !skipped) 
			{
				handler.post(onFinish);
			}
		}
	}

	private static Thread mThread = null;

	/**
	 * Callers hold the waitingList lock. The interrupt wakes the polling thread's sleep, which
	 * makes it leave its loop.
	 */
	static void StopThread() {
		if(mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	/**
	 * Only a start command arriving while no polling thread exists promotes the service to
	 * foreground and starts the thread; later ones just log. START_NOT_STICKY tells the system not
	 * to recreate the service if its process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(mThread == null)
		{
			NotificationCompat.Builder builder = BackgroundDownloadNotification.CreateBuilder(GetActivity(), notification_downloading_msg,
					"",false, false, false);

			startForeground(BackgroundDownloadNotification.getId(),builder.build());
			Log.d(logtag, "onStartCommand, startForeground");

			mThread = new Thread("NMPatch Thread") {

				public void run() {
					while (true) {
						// Requests queued by create before the service existed are picked up here
						// on the first pass.
						synchronized (waitingList) {
							for (BackgroundDownloadRequest r : waitingList) {
								r.setCallback(service);
								if (executor != null)
									executor.execute(r);
							}
							waitingList.clear();
						}
						try {
							Thread.sleep(500);
							synchronized (waitingList) {
								// Posting under the lock keeps it from interleaving with endTask
								// nulling handler and onProgress.
								if (handler != null && onProgress != null) {
									handler.post(onProgress);
								}
							}
						}
						catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			};
			mThread.start();
		}
		else
		{
			Log.d(logtag, "onStartCommand");
		}

		return START_NOT_STICKY;
	}

	/**
	 * Set in onCreate and cleared in onDestroy; endTask uses it to leave the foreground state.
	 */
	private static BackgroundDownloadService service = null;
	/**
	 * Pending requests not yet handed to the pool; its monitor also guards service, handler, the
	 * callbacks, executor and Serviceintent.
	 */
	private final static List<BackgroundDownloadRequest> waitingList = new ArrayList<BackgroundDownloadRequest>();
    
    private static Handler handler = null;
    private static Runnable onFinish = null;
    private static Runnable onProgress = null;
	private static ThreadPoolExecutor executor = null;
	/**
	 * Non-null exactly while a task is active; beginTask refuses to start a second one.
	 */
	private static Intent Serviceintent = null;

    public static native void nativeProcessTick();

    @Override
    public void onCreate() {
    	synchronized (waitingList) {
    		Log.d(logtag, "onCreate");
			service = this;
		}
    }
    
    @Override
    public void onTaskRemoved(Intent root)
    {
    	Log.d(logtag, "onTaskRemoved");
    }

    @Override
    public void onDestroy() {
    	synchronized (waitingList) {
			Log.d(logtag, "onDestroy");
			StopThread();
			service = null;
		}

		super.onDestroy();
    }

	public static void cancelNotification()
	{
		BackgroundDownloadNotification.Cancel(GetActivity());
	}

	public static void showCompletedNotification() {
		BackgroundDownloadNotification.Show(GetActivity(), notification_complete_msg, "",true,true,true);
    }

	public static void showNotification(String message) {
		BackgroundDownloadNotification.Show(GetActivity(), message, "",true,true,true);
	}

	/**
	 * Only the downloading and completed texts change; the failure text keeps its default.
	 */
	public static void setNotificationtext(String downloading_msg, String complete_msg) {
		notification_downloading_msg = downloading_msg;
		notification_complete_msg = complete_msg;
	}

    public static BackgroundDownloadRequest create(String url) {
    	BackgroundDownloadRequest r = new BackgroundDownloadRequest(url);

    	synchronized (waitingList) {
	    	waitingList.add(r);
		}
    	
    	return r;
    }
    
    /**
     * Counts a file already present as done and adds its size, so percentages include it.
     */
    public static void existingDownload(long fileSize) {
    	downloadedFileCount.addAndGet(1);
    	totalDownloadedSize.addAndGet(fileSize);
    }
    
    public static long getTotalDownloadedSize() {
    	return totalDownloadedSize.get();
    }
    
    /**
     * Supplies the totals for the percentage and the (count/max) figure; a maxCount of 0 or less
     * suppresses progress notifications.
     */
    public static void setDownloadInfo(int maxCount, long maxSize) {
    	totalDownloadFileCount.set(maxCount);
    	
    	totalDownloadSize.set(maxSize);
    }

	public static void beginTask(int maxJob) {
		synchronized (waitingList) {
			if (Serviceintent != null) {
				return;
			}
			Log.d(logtag, "beginTask : " + maxJob);
			Log.d(logtag, "android.os.Build : " + Build.VERSION.SDK_INT);
			
			handler = new Handler(GetActivity().getMainLooper());
			onFinish = new Runnable()
			{
				public void run()
				{
					nativeProcessTick();
				}
			};
			onProgress = new Runnable()
			{
				public void run()
				{
					ShowNotificationProgress();
				}
			};

			// Core and maximum size are both maxJob over an unbounded queue, so at most maxJob
			// requests download at once and the rest wait. ThreadPoolExecutor rejects a maxJob of
			// 0 or less with IllegalArgumentException.
			executor = new ThreadPoolExecutor(maxJob, maxJob, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

			Serviceintent = new Intent(GetActivity(), BackgroundDownloadService.class);
			Log.d(logtag, "startForegroundService");
			// startForegroundService obliges the service to call startForeground soon after, which
			// onStartCommand does when it starts the polling thread.
			GetActivity().startForegroundService(Serviceintent);

			// Progress counters restart at zero for each task, and the speed baseline restarts
			// now.
			totalDownloadedSize.set(0);
			downloadedFileCount.set(0);
			InitDownloadSpeed();
		}
	}

	public static native void nativeWillTerminated();

	/**
	 * Native code is told only when a task is active; endTask is called either way and does
	 * nothing without one.
	 */
	public static void OnWillTerminatedActivity() {
		if (Serviceintent != null) {
			Log.d(logtag, "OnWillTerminatedActivity_1");
			nativeWillTerminated();
		}
		Log.d(logtag, "OnWillTerminatedActivity_2");

		endTask();
		
	}

    public static void endTask() {
		synchronized (waitingList) {
			if (Serviceintent != null) {
				Log.d(logtag, "endTask : 1");

				// Callbacks are detached first so in-flight completions stop posting to the main
				// thread. Queued requests are dropped, and the pool's threads end after their
				// running request.
				waitingList.clear();
				
				// shutdownNow also interrupts requests already running; whether they stop early
				// depends on how they respond to the interrupt.
				executor.shutdownNow();
				executor = null;
				handler = null;
				onFinish = null;
				onProgress = null;

				StopThread();

				try {
					if (service != null) {
						// STOP_FOREGROUND_DETACH leaves the notification showing while the service
						// leaves the foreground state.
						service.stopForeground(STOP_FOREGROUND_DETACH);
						Log.d(logtag, "endTask : 2");
					}
				} catch (Exception e) {
					Log.d(logtag, "endTaskexception: " + e.toString());
				} finally {
					// In finally, so the service is stopped and Serviceintent cleared even if
					// stopForeground throws, which lets a later beginTask proceed.
					GetActivity().stopService(Serviceintent);
					Serviceintent = null;
				}
			} else {
				Log.d(logtag, "endTask : returned");
			}
		}
    }
}
