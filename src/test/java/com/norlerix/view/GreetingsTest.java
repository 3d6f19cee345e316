package com.norlerix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.app.AppClient;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.dindin.R;
import com.norlerix.model.DindinyuInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class GreetingsTest extends AppTestBase {

	private static final String TEL = "13800138000";
	private static final String S2 = "正在开会，稍后给您回电";
	private static final String S4 = "开车中，请留言，我会尽快回复";

	/** With s2 chosen on the server, opens the greetings tab and waits until the choice shows. */
	private MainActivity openTab() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("enumber", TEL);
		params.put("id", "s2");
		params.put("typeId", "1");
		// Chooses s2 on the server first, so the tab has a known choice to show.
		AppClient.SendRequest(app, "setdindin", params, null);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.tabms);
		waitFor(() -> main.findViewById(R.id.lstSound) != null && S2.equals(text(main, R.id.txtName)));
		return main;
	}

	/**
	 * Gives -1 when no entry has that name; rows that are not DindinyuInfo are skipped.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof DindinyuInfo && name.equals(((DindinyuInfo) item).getdName()))
				return i;
		}
		return -1;
	}

	private static TextView nameOf(ListView list, int position) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtName);
	}

	private void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Arguments are down time, event time, action, x, y and meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	/** Holds the record button for millis of the main looper's clock, with bytes standing in for the microphone. */
	private void record(View button, long millis, byte[] voice) throws Exception {
		touch(button, MotionEvent.ACTION_DOWN);
		// Moves the main looper's clock forward so the app measures the hold as millis long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The file is written before release, and the test later checks the upload carries these
		// bytes and the file is gone.
		Files.write(new File(Environment.getExternalStorageDirectory(), "fixed_temp.mp3").toPath(), voice);
		touch(button, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] fetch(String path) throws Exception {
		try (InputStream in = new URL(server.getHostUrl() + "/" + path).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void tabLoadsChoosesRecordsUploadsAndDeletes() throws Exception {
		signIn(TEL, "pwd123");
		MainActivity main = openTab();
		ListView list = (ListView) main.findViewById(R.id.lstSound);
		// Position 2 holds the default greeting; the tab then totals 1 + 2 + 5 = 8 rows.
		assertEquals(string(R.string.din_str_df), ((DindinyuInfo) list.getItemAtPosition(2)).getdName());
		assertEquals(1 + 2 + 5, list.getCount());
		int checked = main.getResources().getColor(R.color.din_check);
		// The chosen entry is drawn in the din_check colour.
		assertEquals(checked, nameOf(list, row(list, S2)).getCurrentTextColor());

		int s4 = row(list, S4);
		list.performItemClick(null, s4, s4);
		waitFor(() -> S4.equals(text(main, R.id.txtName)));
		assertEquals("s4", server.account(TEL).getJSONObject("dindin").getString("1"));
		assertEquals(string(R.string.din_cnt_set_suc), lastToast());
		assertEquals(checked, nameOf(list, s4).getCurrentTextColor());
		assertTrue(checked != nameOf(list, row(list, S2)).getCurrentTextColor());

		View button = main.findViewById(R.id.voice_record);
		// A 2500 ms hold is under the 3-second minimum and only gives a toast; a 3500 ms hold
		// opens the save dialog.
		record(button, 2500, new byte[] { 1 });
		assertEquals(string(R.string.din_str_deficiency_time, 3), lastToast());
		byte[] voice = { 7, 8, 9, 10 };
		record(button, 3500, voice);
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save.isShowing());
		// An empty title is refused and the dialog stays up.
		save.findViewById(R.id.btnOK).performClick();
		assertEquals(string(R.string.record_not_set_title), lastToast());
		((EditText) save.findViewById(R.id.txtTitle)).setText("我的留言");
		save.findViewById(R.id.btnOK).performClick();
		// The record button comes back enabled only after the upload ends.
		waitFor(() -> row(list, "我的留言") > 0 && button.isEnabled());
		DindinyuInfo mine = (DindinyuInfo) list.getItemAtPosition(row(list, "我的留言"));
		// Recordings of the user's own have type 1.
		assertEquals(1, mine.getdType());
		assertArrayEquals(voice, fetch(mine.getdUrl()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "fixed_temp.mp3").exists());

		int sys = row(list, S2);
		// For a system greeting the delete button btn3 is hidden; btn4 closes the dialog. An own
		// greeting shows btn3, which deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, sys, sys);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn3).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn4).performClick();
		int own = row(list, "我的留言");
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, own, own));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn3).performClick();
		waitFor(() -> row(list, "我的留言") < 0);
		assertEquals(string(R.string.request_dlt_suc), lastToast());
		// After a delete the server must no longer serve the file.
		try {
			fetch(mine.getdUrl());
			fail("the stand-in still serves the deleted greeting");
		} catch (FileNotFoundException expected) {
		}

		// Choosing the default entry stores "0" as the choice on the server.
		list.performItemClick(null, 2, 2);
		waitFor(() -> string(R.string.din_str_df).equals(text(main, R.id.txtName)));
		assertEquals("0", server.account(TEL).getJSONObject("dindin").getString("1"));
		assertEquals(string(R.string.sys_str_set_suc), lastToast());
	}

	@Test
	public void withTheServerFailingTheTabShowsItsCacheAndAFailedUploadLeavesNoLoadingDialog() throws Exception {
		signIn(TEL, "pwd123");
		openTab();
		// Requests to this host fail, so the tab must fall back to what the first opening cached.
		config.set("DF_HOST_URL", server.getHostUrl() + "/gone");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.tabms);
		waitFor(() -> main.findViewById(R.id.lstSound) != null && row((ListView) main.findViewById(R.id.lstSound), S4) > 0);
		assertEquals(1 + 2 + 5, ((ListView) main.findViewById(R.id.lstSound)).getCount());

		record(main.findViewById(R.id.voice_record), 3500, new byte[] { 7, 8 });
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.txtTitle)).setText("我的留言");
		save.findViewById(R.id.btnOK).performClick();
		waitFor(() -> string(R.string.request_app_error).equals(lastMessage()));
		// A failed upload must not leave a loading dialog on screen.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
	}

	@Test
	public void pickerSearchesChoosesAndReturnsTheChoiceToTheTab() throws Exception {
		signIn(TEL, "pwd123");
		MainActivity main = openTab();
		ListView list = (ListView) main.findViewById(R.id.lstSound);
		// The "more" link on row 1 opens the picker for a result.
		list.getAdapter().getView(1, null, list).findViewById(R.id.txtMore).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DindinSltPage.class.getName(), asked.intent.getComponent().getClassName());

		DindinSltPage picker = Robolectric.buildActivity(DindinSltPage.class, asked.intent).setup().get();
		ListView found = (ListView) picker.findViewById(R.id.lstSound);
		waitFor(() -> row(found, S4) > 0);
		assertEquals(main.getResources().getColor(R.color.din_check), nameOf(found, row(found, S2)).getCurrentTextColor());
		((EditText) picker.findViewById(R.id.txtKey)).setText("开");
		click(picker, R.id.btnSearch);
		waitFor(() -> row(found, S4) > 0 && row(found, "出差中，有事请留言") < 0);
		assertEquals(2, row(found, S4));

		found.performItemClick(null, 2, 2);
		click(picker, R.id.btnSlt);
		waitFor(picker::isFinishing);
		assertEquals("s4", server.account(TEL).getJSONObject("dindin").getString("1"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// The picker's result is handed to the tab here to show the choice it receives.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
		assertEquals(S4, text(main, R.id.txtName));
	}

	@Test
	public void offlineThePickerShowsItsOwnCacheNotTheTabs() throws Exception {
		signIn(TEL, "pwd123");
		// Opened online first so the picker caches its own list before the tab caches a different
		// one.
		DindinSltPage online = start(DindinSltPage.class);
		waitFor(() -> row((ListView) online.findViewById(R.id.lstSound), S4) > 0);
		openTab();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DindinSltPage offline = start(DindinSltPage.class);
		ListView cached = (ListView) offline.findViewById(R.id.lstSound);
		// Also stops on the load-error footer, so an empty offline list fails the assertion below
		// rather than timing out.
		waitFor(() -> cached.getCount() > 2 || string(R.string.load_error).equals(text(offline, R.id.listview_foot_more)));
		// 4 greetings plus the two extra rows: the picker's cache, not the tab's 1 + 2 + 5.
		assertEquals(4 + 2, cached.getCount());
	}
}
