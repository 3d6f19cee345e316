package com.norlerix.app;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.adapter.CallLogAdapter;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.dindin.R;
import com.norlerix.model.CallLogInfo;
import com.norlerix.view.PersonActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MobileHelperTest extends AppTestBase {

	/**
	 * Text of the TextView with that id inside a list row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void callOutNeedsSimDialsAndCountsThenDeleteAndSms() throws Exception {
		String userId = signIn("13800138000", "pwd123");
		PersonActivity person = start(PersonActivity.class, new Intent(app, PersonActivity.class).putExtra("telnum", "13900001111"));
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// With no SIM, only the no-SIM message shows and no call starts.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		clickHandler(person, "btnCallOut");
		assertEquals(string(R.string.call_no_sim), lastMessage());
		assertNull(nextStarted(person));

		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		clickHandler(person, "btnCallOut");
		Intent call = nextStarted(person);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900001111", call.getDataString());
		// The call log is written off the main thread, so the count is awaited.
		waitFor(() -> MobileHelper.GetCallLog(app, userId).size() == 1);
		// Calling the same number again raises CallCount on the existing row instead of adding
		// one. The log is kept per user.
		clickHandler(person, "btnCallOut");
		waitFor(() -> MobileHelper.GetCallLog(app, userId).get(0).CallCount == 2);
		List<CallLogInfo> log = MobileHelper.GetCallLog(app, userId);
		assertEquals(1, log.size());
		assertEquals(0, MobileHelper.GetCallLog(app, "someone else").size());
		// Each saved call also sends a Call_Out_Changed_Action broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MobileHelper.Call_Out_Changed_Action.equals(i.getAction())));

		View row = new CallLogAdapter(person, log).getView(0, null, null);
		// Without a contact name, the row shows the number with its call count, e.g.
		// "13900001111(2)", and an empty number line.
		assertEquals("13900001111(2)", text(row, R.id.txtName));
		assertEquals("", text(row, R.id.txtNum));
		assertEquals("中国移动", text(row, R.id.txtAddr));
		// A call made today shows only its time, as HH:mm.
		assertEquals(new SimpleDateFormat("HH:mm").format(log.get(0).CallTime), text(row, R.id.txtTime));

		// DeleteMsg removes the row by Id and confirms with a toast.
		MobileHelper.DeleteMsg(person, log.get(0).Id);
		assertEquals(string(R.string.com_str_remove_suc), lastToast());
		assertEquals(0, MobileHelper.GetCallLog(app, userId).size());

		// SendMsg opens the SMS composer on smsto: with the text in sms_body.
		MobileHelper.SendMsg(person, "13900001111", "稍后回电");
		Intent sms = nextStarted(person);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900001111", sms.getDataString());
		assertEquals("稍后回电", sms.getStringExtra("sms_body"));
	}

	/**
	 * Dropping callLog makes the save fail. The call must still start, and nothing may throw on
	 * any thread.
	 */
	@Test
	public void aCallLogThatCannotBeSavedStillLeavesTheCallAndNoCrash() throws Exception {
		signIn("13800138000", "pwd123");
		PersonActivity person = start(PersonActivity.class, new Intent(app, PersonActivity.class).putExtra("telnum", "13900001111"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		SQLiteDatabase db = DBHelper.GetDataBase(app);
		db.execSQL("drop table callLog");
		db.close();
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		// Background threads report crashes to the default handler. The previous handler is put
		// back in finally so later tests keep it.
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			clickHandler(person, "btnCallOut");
			assertEquals(Intent.ACTION_CALL, nextStarted(person).getAction());
			// Lets the background save run and fail before crashes are checked.
			settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertEquals(Collections.emptyList(), crashes);
	}
}
