/*
 * Stand-in for the Baidu push SDK (com.baidu.frontia.api.FrontiaPushMessageReceiver): a plain
 * BroadcastReceiver that turns this stand-in's push intents into the abstract calls the app implements.
 * Actions and extras:
 *   com.baidu.android.pushservice.action.BIND               errorCode(int), appid, userId, channelId, requestId -> onBind
 *   com.baidu.android.pushservice.action.UNBIND             errorCode(int), requestId -> onUnbind
 *   com.baidu.android.pushservice.action.MESSAGE            message, customContentString -> onMessage
 *   com.baidu.android.pushservice.action.notification.CLICK title, description, customContentString -> onNotificationClicked
 * The tag calls are declared for the app's overrides; nothing here sends them.
 */
package com.baidu.frontia.api;

import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

	private static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
	private static final String ACTION_UNBIND = "com.baidu.android.pushservice.action.UNBIND";
	private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	private static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_BIND.equals(action)) {
			onBind(context, intent.getIntExtra("errorCode", 0),
					intent.getStringExtra("appid"), intent.getStringExtra("userId"),
					intent.getStringExtra("channelId"), intent.getStringExtra("requestId"));
		} else if (ACTION_UNBIND.equals(action)) {
			onUnbind(context, intent.getIntExtra("errorCode", 0),
					intent.getStringExtra("requestId"));
		} else if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra("message"),
					intent.getStringExtra("customContentString"));
		} else if (ACTION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra("title"),
					intent.getStringExtra("description"),
					intent.getStringExtra("customContentString"));
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId);

	public abstract void onMessage(Context context, String message,
			String customContentString);

	public abstract void onNotificationClicked(Context context, String title,
			String description, String customContentString);

	public abstract void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags,
			String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);
}
