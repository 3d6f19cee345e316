package com.norlerix.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.adapter.MissCallAdapter;
import com.norlerix.app.AppContext;
import com.norlerix.app.MissCallDataUtil;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.widget.PullToRefreshListView;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallGroup;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MissCallFragmentTest extends AppTestBase {

	static final String ME = "13800000001";

	static MissCallAdapter adapter(ListView list) {
		return (MissCallAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String row(ListView list, int i) {
		MissCallGroup g = (MissCallGroup) adapter(list).getItem(i);
		View v = adapter(list).getView(i, null, list);
		TextView badge = v.findViewById(R.id.txtNewNum);
		// Gives "number:unread", or "-" when the badge is hidden.
		return g.CallInTel + ":" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-");
	}

	/** Runs the main thread's due tasks only (no delayed ones) until the condition holds. */
	void idleUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 500 rounds of 20 ms, about 10 seconds.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	void push(String userId) {
		// The push is kept to this package; its JSON names the type and the user.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
				.putExtra("message", "{\"type\":\"misscall\",\"userid\":\"" + userId + "\"}"));
	}

	@Test
	public void recordsArriveOldThenNewGroupedWithUnreadCountsNotifyAndGoneAccountAlerts() throws Exception {
		String userId = signIn(ME, "secret1");
		long now = System.currentTimeMillis();
		// 13900000002 has 2 calls, the latest 30 minutes ago, so it sorts above 13700000003, which
		// has 1 call from 2 hours ago.
		server.forwardCall(ME, "13900000002", new Date(now - 3600000), "voice/a.amr", 5, "");
		server.forwardCall(ME, "13900000002", new Date(now - 1800000), "", 0, "");
		server.forwardCall(ME, "13700000003", new Date(now - 7200000), "", 0, "");
		MainActivity main = start(MainActivity.class);
		ListView list = main.findViewById(R.id.lstview);
		waitFor(() -> adapter(list).getCount() == 2);
		assertEquals("13900000002:2", row(list, 0));
		assertEquals("13700000003:1", row(list, 1));
		assertEquals(3, dbInt("select count(*) from MissCallDetail where UserId='" + userId + "'"));

		// A newer call moves 13700000003 to the top with 2 unread, and the push raises one
		// notification.
		server.forwardCall(ME, "13700000003", new Date(now - 60000), "voice/b.amr", 8, "");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(userId);
		idleUntil(() -> shadowOf(nm).size() == 1);
		assertEquals(string(R.string.notity_receive_new), shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		idleUntil(() -> row(list, 0).equals("13700000003:2"));
		assertEquals(4, dbInt("select count(*) from MissCallDetail"));

		server.removeAccount(ME);
		push(userId);
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(string(R.string.com_str_lgout_msg), lastMessage());
		// When the account is gone, the user id is cleared as soon as the alert shows; the
		// password is cleared once the alert is dismissed.
		assertEquals("", config.get("userId"));
		click(ShadowDialog.getLatestDialog(), R.id.btnCancel);
		assertEquals("", config.get("upwd"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void listPagesRefreshesOnPullAndLongPressDeletesGroup() throws Exception {
		String userId = signIn(ME, "secret1");
		long now = System.currentTimeMillis();
		// 12 callers, 13900001010 to 13900001021, called 1 to 12 minutes ago, so 1010 is newest; a
		// page holds 10.
		for (int i = 0; i < 12; i++)
			server.forwardCall(ME, "139000010" + (10 + i), new Date(now - (i + 1) * 60000L), "", 0, "");
		new MissCallDataUtil((AppContext) app).GetOldMissCall();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		MainActivity main = start(MainActivity.class);
		PullToRefreshListView list = main.findViewById(R.id.lstview);
		waitFor(() -> adapter(list).getCount() == 10 && Integer.valueOf(UIHelper.LISTVIEW_DATA_MORE).equals(list.getTag()));

		scrolled(list, list.getCount() - 1);
		waitFor(() -> adapter(list).getCount() == 12);
		// All 12 loaded: the tag turns FULL and the last row is the oldest caller.
		assertEquals(UIHelper.LISTVIEW_DATA_FULL, list.getTag());
		assertEquals("13900001021:1", row(list, 11));
		assertTrue(list.getFirstVisiblePosition() > 0);

		list.setSelection(0);
		settle();
		// A drag from y 10 to 400 at the top pulls to refresh, which goes back to the first page
		// of 10.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		waitFor(() -> adapter(list).getCount() == 10);
		assertEquals(UIHelper.LISTVIEW_DATA_MORE, list.getTag());
		assertTrue(text(main, R.id.pull_to_refresh_updated).startsWith(string(com.norlerix.comm.R.string.pull_to_refresh_update)));

		// Position 1 is the newest group, 13900001010, because the header sits at 0.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
		assertEquals(string(R.string.miss_call_delete_content, "13900001010"), lastMessage());
		click(ShadowDialog.getLatestDialog(), R.id.btnOk);
		waitFor(() -> adapter(list).getCount() == 9);
		assertEquals("13900001011:1", row(list, 0));
		assertEquals(string(R.string.com_str_remove_suc), lastToast());
		// The server keeps 11 of the 12 records.
		assertEquals(11, server.records(userId).size());
		assertEquals(0, dbInt("select count(*) from MissCallDetail where TelNum='13900001010'"));
		assertEquals(0, dbInt("select count(*) from MissCallCount where TelNum='13900001010'"));

		// the removed row is gone from the table too: the next page starts at a held row
		scrolled(list, list.getCount() - 1);
		// 9 rows remain; each load then adds one row, 1020 and then 1021, with none repeated or
		// skipped: 11 in all.
		waitFor(() -> adapter(list).getCount() == 10 && Integer.valueOf(UIHelper.LISTVIEW_DATA_MORE).equals(list.getTag()));
		scrolled(list, list.getCount() - 1);
		waitFor(() -> Integer.valueOf(UIHelper.LISTVIEW_DATA_FULL).equals(list.getTag()));
		assertEquals(11, adapter(list).getCount());
		assertEquals("13900001020:1", row(list, 9));
		assertEquals("13900001021:1", row(list, 10));
	}

	@Test
	public void oldRecordsStopPagingWhenARequestFails() throws Exception {
		signIn(ME, "secret1");
		config.set("DF_HOST_URL", server.getHostUrl() + "/gone");
		MissCallDataUtil util = new MissCallDataUtil((AppContext) app);
		// A failed request must end the paging loop; the daemon thread and 5-second join keep a
		// loop that never ends from blocking the run.
		Thread paging = new Thread(util::GetOldMissCall);
		paging.setDaemon(true);
		paging.start();
		paging.join(5000);
		assertFalse(paging.isAlive());
	}

	static void touch(View v, int action, int y) {
		// Down and event times are 0 and x is 50; only y varies.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	void click(android.app.Dialog d, int id) {
		// performClick returns true only when a click listener ran.
		assertTrue(d.findViewById(id).performClick());
	}
}
