package com.norlerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.app.AppContext;
import com.norlerix.app.MissCallDataUtil;
import com.norlerix.app.UIHelper;
import com.norlerix.dindin.R;
import com.norlerix.view.LogSearchActivity;
import com.norlerix.view.MissCallDetailActivity;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PullAdaptersTest extends AppTestBase {

	static final String ME = "13800000001";

	void feed(int n, String caller) throws Exception {
		signIn(ME, "secret1");
		long now = System.currentTimeMillis();
		// Calls are one minute apart going back, so m0 is the newest. With no caller given, each
		// call uses its own number, 13900001010 onward.
		for (int i = 0; i < n; i++)
			server.forwardCall(ME, caller == null ? "139000010" + (10 + i) : caller, new Date(now - (i + 1) * 60000L), "", 0, "m" + i);
		// Pulls the forwarded calls into the app's local data before the screens open.
		new MissCallDataUtil((AppContext) app).GetOldMissCall();
	}

	static String texts(ListView list) {
		// The list wraps its adapter with the header row, so rows are read from the inner adapter.
		MissCallDetailAdapter adapter = (MissCallDetailAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.txtSms)).getText()).append(' ');
		return sb.toString().trim();
	}

	MissCallDetailActivity detail(String caller) {
		return start(MissCallDetailActivity.class, new Intent(app, MissCallDetailActivity.class).putExtra("CallInTel", caller)
				.putExtra("TelPlace", "").putExtra("UserId", config.get("userId")));
	}

	@Test
	public void detailShowsNewestPageOldestFirstAndLoadsOlderRowsAboveAtTheTop() throws Exception {
		feed(12, "13900000002");
		MissCallDetailActivity page = detail("13900000002");
		ListView list = page.findViewById(R.id.lstview);
		// The newest page of 10 is shown oldest first, and scrolling to the top adds the 2 older
		// rows above.
		waitFor(() -> texts(list).equals("m9 m8 m7 m6 m5 m4 m3 m2 m1 m0"));
		assertEquals(UIHelper.LISTVIEW_DATA_MORE, list.getTag());
		scrolled(list, 0);
		waitFor(() -> texts(list).equals("m11 m10 m9 m8 m7 m6 m5 m4 m3 m2 m1 m0"));
		assertEquals(UIHelper.LISTVIEW_DATA_FULL, list.getTag());
		assertEquals(string(R.string.load_full), text(page, R.id.listview_foot_more));
	}

	@Test
	public void detailLoadsOlderRowsAgainAfterAPageWithoutNetwork() throws Exception {
		feed(22, "13900000002");
		MissCallDetailActivity page = detail("13900000002");
		ListView list = page.findViewById(R.id.lstview);
		// 1 + 10 is the header row plus one page.
		waitFor(() -> list.getCount() == 1 + 10 && Integer.valueOf(UIHelper.LISTVIEW_DATA_MORE).equals(list.getTag()));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		scrolled(list, 0);
		// With no network the next page still appears, but the foot shows the no-network text and
		// the tag stays MORE, so a later scroll loads again.
		waitFor(() -> list.getCount() == 1 + 20);
		assertEquals(string(R.string.load_nonetwork), text(page, R.id.listview_foot_more));
		assertEquals(UIHelper.LISTVIEW_DATA_MORE, list.getTag());

		shadowOf(cm).setActiveNetworkInfo(network);
		scrolled(list, 0);
		waitFor(() -> Integer.valueOf(UIHelper.LISTVIEW_DATA_FULL).equals(list.getTag()));
		assertEquals(1 + 22, list.getCount());
	}

	@Test
	public void aFullLastPageIsTakenForMoreUntilTheEmptyNextPageSetsTheTotal() throws Exception {
		feed(10, null);
		LogSearchActivity page = start(LogSearchActivity.class);
		ListView list = page.findViewById(R.id.lstview);
		LogSearchAdapter adapter = (LogSearchAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		((EditText) page.findViewById(R.id.txtKey)).setText("139");
		waitFor(() -> adapter.getCount() == 10 && Integer.valueOf(UIHelper.LISTVIEW_DATA_MORE).equals(list.getTag()));
		// A full page of 10 reports 11 as the total, and only the empty next page sets it to 10.
		assertEquals(11, adapter.totalSize);
		scrolled(list, list.getCount() - 1);
		waitFor(() -> Integer.valueOf(UIHelper.LISTVIEW_DATA_FULL).equals(list.getTag()));
		assertEquals(10, adapter.totalSize);
		assertEquals(10, adapter.getCount());
	}
}
