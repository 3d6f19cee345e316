/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager): no push cloud here.
 * startWork answers at once with a bind broadcast to the app's own push receiver, carrying a user id
 * and a channel id made once per install and kept in this stand-in's SharedPreferences "push_stub".
 */
package com.baidu.android.pushservice;

import java.util.Random;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PushManager {

	private static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
	private static final String PREFS_NAME = "push_stub";

	/**
	 * 启动推送：立即以 errorCode 0 回应一次绑定
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Random random = new Random();
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String userId = sp.getString("userId", null);
		String channelId = sp.getString("channelId", null);
		if (userId == null || channelId == null) {
			userId = randomDigits(random, 18);
			channelId = randomDigits(random, 19);
			sp.edit().putString("userId", userId).putString("channelId", channelId).commit();
		}

		Intent intent = new Intent(ACTION_BIND);
		intent.setPackage(context.getPackageName());
		intent.putExtra("errorCode", 0);
		intent.putExtra("appid", apiKey);
		intent.putExtra("userId", userId);
		intent.putExtra("channelId", channelId);
		intent.putExtra("requestId", randomDigits(random, 10));
		context.sendBroadcast(intent);
	}

	private static String randomDigits(Random random, int len) {
		StringBuilder sb = new StringBuilder();
		// 首位不为 0
		sb.append(1 + random.nextInt(9));
		for (int i = 1; i < len; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
