package com.norlerix.trun;

import android.app.Activity;
import android.content.Intent;

import com.norlerix.AppTestBase;
import com.norlerix.comm.util.CallUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CallTrunBaseTest extends AppTestBase {

	/**
	 * A bare activity that only collects the started call intents.
	 */
	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	private String dialled(Runnable action) {
		action.run();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Only the tel: scheme is cut. The rest stays encoded, so '#' reads as %23.
		return call.getData().toString().replaceFirst("^tel:", "");
	}

	/** codes: on/off of all calls, on busy, on no connect, as the settings screens dial them. */
	private void assertCarrier(String number, int type, Class<?> kind, String... codes) {
		// GetInstall picks the carrier class from the number's prefix.
		CallTrunBase trun = CallTrunBase.GetInstall(screen, number);
		assertEquals(kind, trun.getClass());
		assertEquals(type, trun.GetType());
		assertEquals(codes[0], dialled(trun::TrunAll));
		assertEquals(codes[1], dialled(trun::UnTrunAll));
		assertEquals(codes[2], dialled(trun::TrunOnBusy));
		assertEquals(codes[3], dialled(trun::UnTrunOnBusy));
		assertEquals(codes[4], dialled(trun::TrunOnNoConnect));
		assertEquals(codes[5], dialled(trun::UnTrunOnNoConnect));
	}

	@Test
	public void carrierByNumberPrefixDialsItsForwardingCodes() {
		// Every code forwards to 01000000000. The second kind adds "*10", and the third uses star
		// codes without '#'.
		assertCarrier("13800000000", 0, MobileTrun.class, "**21*01000000000%23", "%23%2321%23",
				"**67*01000000000%23", "%23%2367%23", "**62*01000000000%23", "%23%2362%23");
		assertCarrier("13000000000", 1, UnicomTrun.class, "**21*01000000000*10%23", "%23%2321%23",
				"**67*01000000000*10%23", "%23%2367*10%23", "**62*01000000000*10%23", "%23%2362*10%23");
		assertCarrier("13300000000", 2, TelecomTrun.class, "*7201000000000", "*720",
				"*9001000000000", "*900", "*9201000000000", "*920");

		// GetCallType strips separators and +86 or 86 before matching prefixes. 1704 and 1700 map
		// differently, and a short or null number gives 0.
		assertEquals(2, CallUtil.GetCallType("13490000000"));
		assertEquals(1, CallUtil.GetCallType("17040000000"));
		assertEquals(2, CallUtil.GetCallType("17000000000"));
		assertEquals(2, CallUtil.GetCallType("+86 133-0000-0000"));
		assertEquals(1, CallUtil.GetCallType("8613000000000"));
		assertEquals(0, CallUtil.GetCallType("133"));
		assertEquals(0, CallUtil.GetCallType(null));
	}
}
