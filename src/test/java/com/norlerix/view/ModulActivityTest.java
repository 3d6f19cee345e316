package com.norlerix.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ToggleButton;

import com.norlerix.AppTestBase;
import com.norlerix.app.AppClient;
import com.norlerix.dindin.R;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModulActivityTest extends AppTestBase {

	private static final String TEL = "13800000002";

	private void switchOn(String typeId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("typeId", typeId);
		params.put("useType", "1");
		assertTrue(AppClient.SendRequest(app, "UseDinDin", params, null).optBoolean("state"));
	}

	/** Clicks the switch and waits for the request's answer to enable it again. */
	private void toggle(ToggleButton tog) throws Exception {
		tog.performClick();
		assertFalse(tog.isEnabled());
		waitFor(tog::isEnabled);
	}

	private void assertDialled(Activity activity, String code) {
		Intent call = nextStarted(activity);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + code, call.getData().toString());
	}

	private boolean gstate(int typeId) {
		return server.account(TEL).optBoolean("gstate" + typeId);
	}

	@Test
	public void eachSwitchSendsItsRequestAndDialsItsCodeARefusalFlipsItBack() throws Exception {
		signIn(TEL, "123456");
		switchOn("1");
		switchOn("2");
		ModulActivity modul = start(ModulActivity.class);
		ToggleButton tog01 = (ToggleButton) modul.findViewById(R.id.tog01);
		ToggleButton tog03 = (ToggleButton) modul.findViewById(R.id.tog03);
		waitFor(tog01::isChecked);
		assertFalse(tog03.isChecked());
		assertEquals(string(R.string.modul_nomal_qt), text(modul, R.id.lbldes01));

		toggle(tog03);
		assertTrue(tog03.isChecked());
		assertTrue(gstate(3));
		assertDialled(modul, "**67*01000000000%23");
		toggle(tog01);
		assertFalse(tog01.isChecked());
		assertFalse(gstate(1));
		assertDialled(modul, "%23%2362%23");

		clickHandler(modul, "lyMoreSetClick");
		AdvancedActivity advanced = start(AdvancedActivity.class, nextStarted(modul));
		ToggleButton tog02 = (ToggleButton) advanced.findViewById(R.id.tog02);
		waitFor(tog02::isChecked);
		toggle(tog02);
		assertFalse(gstate(2));
		assertDialled(advanced, "%23%2321%23");
		toggle(tog02);
		assertTrue(gstate(2));
		assertDialled(advanced, "**21*01000000000%23");

		server.removeAccount(TEL);
		toggle(tog02);
		assertTrue(tog02.isChecked());
		assertEquals(string(R.string.com_request_error), lastToast());
		assertNull(nextStarted(advanced));
	}
}
