package com.norlerix.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norlerix.AppTestBase;
import com.norlerix.dindin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppstartTest extends AppTestBase {

	/**
	 * Waits for the next screen Appstart opens, and checks that Appstart has finished itself.
	 */
	private Intent startAndFollow() throws Exception {
		final ActivityController<Appstart> start = Robolectric.buildActivity(Appstart.class).setup();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(start.get())) != null);
		assertTrue(start.get().isFinishing());
		return next[0];
	}

	@Test
	public void firstStartAsksConfigBuildsDatabaseAndOpensWhatsnewThenLoginThenMain() throws Exception {
		// An empty host address makes the first start fetch its settings from the server.
		config.set("DF_HOST_URL", "");
		Intent first = startAndFollow();
		assertEquals(Whatsnew.class.getName(), first.getComponent().getClassName());
		assertEquals(server.getHostUrl(), config.get("DF_HOST_URL"));
		assertEquals("2", config.get("DF_CONF_VER"));
		assertEquals("5", config.get("s_db_v"));
		// The count succeeds only if the start built the tables; they begin empty.
		assertEquals(0, dbInt("select count(*) from MissCallDetail"));

		// Whatsnew shows only on the first start; with no saved password the next start goes to
		// login, and with a password and user id it goes to the main screen.
		assertEquals(LoginActivity.class.getName(), startAndFollow().getComponent().getClassName());
		config.set("upwd", "x");
		config.set("userId", "u1");
		assertEquals(MainActivity.class.getName(), startAndFollow().getComponent().getClassName());
	}

	@Test
	public void stoppedServiceShowsMaintenanceNoticeAndClosingFinishes() throws Exception {
		server.setStopped(true);
		final ActivityController<Appstart> start = Robolectric.buildActivity(Appstart.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("系统维护中，暂停使用。", lastMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(start.get().isFinishing());
		// Closing the notice opens no other screen.
		assertEquals(null, nextStarted(start.get()));
	}

	@Test
	public void noConfigServerStillReachesLogin() throws Exception {
		// The settings address points at a port with nothing listening, and first_load holds the
		// current version code, so Whatsnew is skipped.
		config.set("DF_CONF_URL", "http://127.0.0.1:1/ghweb/Iout/CnfHandler.ashx");
		config.set("first_load", String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
		assertEquals(LoginActivity.class.getName(), startAndFollow().getComponent().getClassName());
	}

	@Test
	public void whatsnewButtonOpensLogin() throws Exception {
		Whatsnew page = start(Whatsnew.class);
		click(page, R.id.whatsnew_start);
		assertEquals(LoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
