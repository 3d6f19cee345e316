/*
 * On every broadcast it starts the BackTask service. On a connectivity change it also reruns
 * SysInitAsyncTask, so the version and login checks repeat when the network changes.
 */
package com.norlerix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent in = new Intent(context, BackTask.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(in);
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			new SysInitAsyncTask(context).execute(0);
		}
	}
}
