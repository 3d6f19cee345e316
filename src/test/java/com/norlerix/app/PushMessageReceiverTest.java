package com.norlerix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norlerix.AppTestBase;
import com.norlerix.dindin.R;
import com.norlerix.view.MainActivity;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageReceiverTest extends AppTestBase {

	private static final String TEL = "13800000005";

	private void push(String message) {
		// Delivered as the push service's message broadcast, limited to this package, with the
		// JSON in the "message" extra.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
				.putExtra("message", message));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int records(String userId) {
		return dbInt("select count(*) from MissCallDetail where UserId=?", userId);
	}

	@Test
	public void startRegistersPushNotifyRaisesANotificationAndAMissedCallBringsRecords() throws Exception {
		String userId = signIn(TEL, "123456");

		// A "notify" message raises one notification with msg as its text and a fixed title.
		push("{\"type\":\"notify\",\"msg\":\"新年快乐\"}");
		settle();
		assertEquals(1, notifications().size());
		assertEquals("新年快乐", shadowOf(notifications().get(0)).getContentText());
		assertEquals(string(R.string.notify_msg_title_01), shadowOf(notifications().get(0)).getContentTitle());

		// The server holds one forwarded call for TEL. A "misscall" push fetches it only when
		// userid is the signed-in user.
		server.forwardCall(TEL, "13900000009", new Date(), "", 0, "请回电");
		push("{\"type\":\"misscall\",\"userid\":\"someone-else\"}");
		settle();
		assertEquals(0, records(userId));
		push("{\"type\":\"misscall\",\"userid\":\"" + userId + "\"}");
		waitFor(() -> records(userId) == 1);

		// Opening MainActivity registers push. bind_flag becomes "ok" once the server holds the
		// device and channel ids with OsType "android".
		start(MainActivity.class);
		waitFor(() -> "ok".equals(config.get("bind_flag")));
		JSONObject push = server.account(TEL).getJSONObject("push");
		assertEquals(config.get("deviceUId"), push.getString("deviceUId"));
		assertEquals(config.get("channelId"), push.getString("channelId"));
		assertEquals("android", push.getString("OsType"));
	}

	@Test
	public void aRefusedPushRegistrationIsTriedAgainAFewTimesThenLeft() throws Exception {
		signIn(TEL, "123456");
		// With the account gone, the server refuses registration.
		server.removeAccount(TEL);
		new PushMessageReceiver().onBind(app, 0, "appid", "1234", "5678", "1");
		// A refused registration is sent four times in all, and no more follow after settling.
		// bind_flag stays unset.
		waitFor(() -> server.calls("regpush") == 4);
		settle();
		assertEquals(4, server.calls("regpush"));
		assertEquals(null, config.get("bind_flag"));
	}
}
