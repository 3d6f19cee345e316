package com.norlerix.comm.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 * BaseActivity and BaseFragmentActivity add themselves in onCreate and remove themselves in
 * onDestroy, so the stack holds the live activities with the newest on top.
 */
public class AppManager {

	/**
	 * Not synchronized; it is changed from activity lifecycle callbacks, which run on the main
	 * thread.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 从堆栈移除Activity（onDestroy时调用）
	 */
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 获取当前Activity（堆栈中最后一个压入的），没有时为null
	 */
	public Activity currentActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.lastElement();
	}

	/**
	 * 结束当前Activity（堆栈中最后一个压入的）; nothing happens when no activity is live, as when
	 * the background task asks from the application context.
	 */
	public void finishActivity() {
		Activity activity = currentActivity();
		if (activity != null) {
			// Removed here so currentActivity moves on at once; the later removeActivity from
			// onDestroy then finds nothing to remove.
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivity() {
		// A copy, because a finished activity leaves the stack in its onDestroy.
		List<Activity> list = new ArrayList<Activity>(activityStack);
		// Cleared before finishing, so the removeActivity calls from each onDestroy find nothing
		// left to remove.
		activityStack.clear();
		for (Activity activity : list) {
			activity.finish();
		}
	}

	/**
	 * 判断程序是否在前台运行: this package's process has foreground importance
	 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The process list can be null; that counts as not in the foreground.
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (RunningAppProcessInfo info : processes) {
			// Only the process named after the package is looked at; the first match decides.
			if (info.processName.equals(packageName)) {
				// Only IMPORTANCE_FOREGROUND counts, so a visible but unfocused app gives false.
				return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
