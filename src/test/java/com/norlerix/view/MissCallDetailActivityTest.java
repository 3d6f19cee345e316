package com.norlerix.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.adapter.MissCallDetailAdapter;
import com.norlerix.app.AppContext;
import com.norlerix.app.MissCallDataUtil;
import com.norlerix.comm.util.MediaUtil;
import com.norlerix.dindin.R;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import static com.norlerix.view.MissCallFragmentTest.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MissCallDetailActivityTest extends AppTestBase {

	static final String CALLER = "13900000002";

	static MissCallDetailAdapter adapter(ListView list) {
		return (MissCallDetailAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** What row i shows: the voice length (with * while unread), "-" for a call without voice, or the text. */
	static String row(ListView list, int i) {
		View v = adapter(list).getView(i, null, list);
		if (v.findViewById(R.id.lyAudio).getVisibility() != View.VISIBLE)
			return ((TextView) v.findViewById(R.id.txtSms)).getText().toString();
		String len = ((TextView) v.findViewById(R.id.txtVideoLen)).getText().toString();
		// An empty length text means a call without voice and shows as "-"; a trailing "*" marks
		// it unread.
		return (len.isEmpty() ? "-" : len) + (v.findViewById(R.id.imgNewVideo).getVisibility() == View.VISIBLE ? "*" : "");
	}

	JSONObject record(String userId, String id) throws Exception {
		for (JSONObject r : server.records(userId))
			if (r.getString("id").equals(id))
				return r;
		return null;
	}

	@Test
	public void callerPageListsPlaysDeletesRepliesCallsBackAndOpensPerson() throws Exception {
		String userId = signIn(ME, "secret1");
		long now = System.currentTimeMillis();
		// Three calls from one caller: a 5-second voice, a text and a 12-second voice. Only the
		// first voice file exists on the server.
		String v1 = server.forwardCall(ME, CALLER, new Date(now - 3 * 3600000), "voice/1.amr", 5, "");
		server.forwardCall(ME, CALLER, new Date(now - 2 * 3600000), "", 0, "我是老王");
		String v3 = server.forwardCall(ME, CALLER, new Date(now - 3600000), "voice/3.amr", 12, "");
		server.putFile("voice/1.amr", new byte[] { 1, 2, 3 });
		// Every clip reports 5000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		MainActivity main = start(MainActivity.class);
		ListView groups = main.findViewById(R.id.lstview);
		waitFor(() -> MissCallFragmentTest.adapter(groups).getCount() == 1);
		// The group shows all 3 records unread.
		assertEquals(CALLER + ":3", MissCallFragmentTest.row(groups, 0));
		// Position 1 is the first group, because the list's header sits at 0.
		groups.performItemClick(null, 1, 1);
		MissCallDetailActivity page = start(MissCallDetailActivity.class, nextStarted(main));
		assertEquals(CALLER, text(page, R.id.contact_name));
		ListView list = page.findViewById(R.id.lstview);
		waitFor(() -> adapter(list).getCount() == 3);
		assertEquals("5\"*|我是老王|12\"*", row(list, 0) + "|" + row(list, 1) + "|" + row(list, 2));
		// the text has been read by showing it
		waitFor(() -> MissCallFragmentTest.row(groups, 0).equals(CALLER + ":2"));

		View voice = adapter(list).getView(0, null, list);
		voice.findViewById(R.id.imgVideoLen).performClick();
		assertTrue(((ImageView) voice.findViewById(R.id.imgPlay)).getDrawable() instanceof AnimationDrawable);
		// Playing marks only that voice read, locally (ReadState 1) and on the server, and the
		// group count drops from 2 to 1.
		waitFor(() -> MissCallFragmentTest.row(groups, 0).equals(CALLER + ":1"));
		assertEquals(1, dbInt("select ReadState from MissCallDetail where Id='" + v1 + "'"));
		assertEquals("5\"", row(list, 0));
		assertTrue(record(userId, v1).getBoolean("rstate"));
		assertFalse(record(userId, v3).getBoolean("rstate"));

		// Position 3 past the header is the third record, the 12-second voice.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		assertEquals(string(R.string.record_log_detail_delete_content), lastMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		waitFor(() -> adapter(list).getCount() == 2);
		assertEquals(null, record(userId, v3));
		// With the last unread record gone, the badge hides and the stored NewCount is 0.
		waitFor(() -> MissCallFragmentTest.row(groups, 0).equals(CALLER + ":-"));
		assertEquals(0, dbInt("select NewCount from MissCallCount"));

		click(page, R.id.btnSend);
		assertEquals(string(R.string.record_log_send_msg_null), lastToast());
		((TextView) page.findViewById(R.id.txtMsg)).setText("马上回你");
		click(page, R.id.btnSend);
		// The reply goes out as an SMS and is added as a row at once.
		assertEquals(string(R.string.miss_call_send_msg, "马上回你"), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("5\"|我是老王|马上回你", row(list, 0) + "|" + row(list, 1) + "|" + row(list, 2));
		waitFor(() -> page.findViewById(R.id.btnSend).isEnabled());
		// After v3's removal the server's third record is the reply, stored URL-encoded.
		assertEquals(URLEncoder.encode("马上回你", "UTF-8"), server.records(userId).get(2).getString("msg"));

		click(page, R.id.imgTel);
		Intent call = nextStarted(page);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + CALLER, call.getDataString());
		// Calling back logs exactly one row in callLog.
		waitFor(() -> dbInt("select count(*) from callLog") == 1);
		click(page, R.id.imgMsg);
		PersonActivity person = start(PersonActivity.class, nextStarted(page));
		assertEquals(CALLER, text(person, R.id.txt_telnum));
		assertEquals(string(R.string.sys_str_01_01), text(person, R.id.lbl_teltype));
		click(page, R.id.btnBack);
		assertTrue(page.isFinishing());
	}

	@Test
	public void leavingThePageHeldToTheEarPutsTheAudioBackToNormal() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensors).addSensor(proximity);
		String userId = signIn(ME, "secret1");
		server.forwardCall(ME, CALLER, new Date(), "", 0, "在吗");
		new MissCallDataUtil((AppContext) app).GetOldMissCall();
		Intent intent = new Intent(app, MissCallDetailActivity.class).putExtra("CallInTel", CALLER).putExtra("UserId", userId);
		ActivityController<MissCallDetailActivity> page = Robolectric.buildActivity(MissCallDetailActivity.class, intent).setup();
		// Two readings of distance 0, under the sensor's range of 5, count as the phone held to
		// the ear.
		for (int i = 0; i < 2; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// At the ear the audio goes to call mode and the call button stops taking clicks.
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertFalse(page.get().findViewById(R.id.imgTel).isClickable());
		page.pause();
		// Pausing the page must put the audio mode back to normal.
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void aSecureVoiceAddressPlaysFromTheWeb() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// An https voice address must still be played.
		assertTrue(new MediaUtil(app).startPlaying("https://localhost/voice/1.amr", false, app, null));
	}
}
