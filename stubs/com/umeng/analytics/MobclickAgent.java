/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): no analytics service here;
 * the page calls only log the page name.
 */
package com.umeng.analytics;

import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onPageStart(String pageName) {
		Log.d(TAG, "onPageStart " + pageName);
	}

	public static void onPageEnd(String pageName) {
		Log.d(TAG, "onPageEnd " + pageName);
	}
}
