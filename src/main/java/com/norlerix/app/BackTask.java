package com.norlerix.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norlerix.comm.util.AppConfig;
import com.norlerix.sutil.MissCallUtil;

/**
 * 后台任务: while it runs and a user is signed in, it checks the server for new missed calls
 * every CHECK_INTERVAL on a worker thread, the same check the push receiver runs, so records
 * arrive without push. Stopping the service ends the checks.
 */
public class BackTask extends Service {

	// 检测间隔 60秒
	private static final long CHECK_INTERVAL = 60 * 1000;

	private AppContext appContext;
	private MissCallDataUtil missCallDataUtil;
	private Thread checkThread;
	/**
	 * Volatile because onStartCommand and onDestroy write it on the main thread while the check
	 * thread reads it.
	 */
	private volatile boolean isRun = false;

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, BackTask.class);
		context.startService(intent);
	}

	public static void actionStop(Context context) {
		Intent intent = new Intent(context, BackTask.class);
		context.stopService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = (AppContext) getApplicationContext();
		// Made here on the main thread: its handler shows the results on the main looper.
		missCallDataUtil = new MissCallDataUtil(appContext);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request arrives here; only the first one starts the checks.
		if (!isRun) {
			isRun = true;
			checkThread = new Thread(checkRunnable);
			checkThread.start();
		}
		// START_STICKY lets the system recreate the service after it is killed; a new instance
		// starts with isRun false, so its checks start again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRun = false;
		if (checkThread != null) {
			// The interrupt wakes the sleep, so the thread ends at once instead of after up to a
			// full interval.
			checkThread.interrupt();
			checkThread = null;
		}
		super.onDestroy();
	}

	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			AppConfig config = AppConfig.getAppConfig(appContext);
			while (isRun) {
				// The first check waits one interval: the screen that starts the task has just
				// run its own check.
				try {
					Thread.sleep(CHECK_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
				// A stop can arrive while the thread is not sleeping, so the flag is read again
				// before doing any work.
				if (!isRun) {
					return;
				}
				String userId = config.get("userId", "");
				// No check runs while no user is signed in, but the loop keeps going, so signing
				// in later resumes the checks.
				if (userId.length() > 0) {
					try {
						// 检测状态
						missCallDataUtil.doCheckState();
						if (missCallDataUtil.hasNew == 1) {
							MissCallUtil.LoadData(appContext, false, 1, 10);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
