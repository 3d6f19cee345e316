package com.norlerix.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.app.TaskReceiver;
import com.norlerix.dindin.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	private int background(View view) {
		// Compares the resource id each background was made from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void assertTab(MainActivity main, int page) {
		assertEquals(page, ((ViewPager) main.findViewById(R.id.tabpager)).getCurrentItem());
		// Tab 0 is tably and tab 1 is tabms; only the current tab has the pressed background.
		assertEquals(page == 0 ? R.drawable.main_tab_pressed : R.drawable.main_tab_nomal, background(main.findViewById(R.id.tably)));
		assertEquals(page == 1 ? R.drawable.main_tab_pressed : R.drawable.main_tab_nomal, background(main.findViewById(R.id.tabms)));
	}

	private String opened(Activity activity) {
		return nextStarted(activity).getComponent().getClassName();
	}

	@Test
	public void tabsMenuRowsSearchAndBackTwiceExits() throws Exception {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);

		click(main, R.id.tabms);
		assertTab(main, 1);
		click(main, R.id.tably);
		assertTab(main, 0);
		// Tabs can also be switched by this broadcast; settle lets the receiver run.
		app.sendBroadcast(new Intent("Tab_Changed_Action").putExtra("index", 1));
		settle();
		assertTab(main, 1);

		click(main, R.id.mainmenu);
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// The menu button stays disabled while the popup shows, so it cannot open twice; it is
		// enabled again after dismiss.
		assertFalse(main.findViewById(R.id.mainmenu).isEnabled());
		View panel = menu.getContentView();
		assertEquals("13800000001", ((TextView) panel.findViewById(R.id.txt_uname)).getText().toString());
		panel.findViewById(R.id.sys_menu_lyset).performClick();
		assertEquals(ModulActivity.class.getName(), opened(main));
		panel.findViewById(R.id.sys_menu_editpwd).performClick();
		assertEquals(EditPwdActivity.class.getName(), opened(main));
		panel.findViewById(R.id.sys_menu_about).performClick();
		assertEquals(AboutActivity.class.getName(), opened(main));
		panel.findViewById(R.id.sys_menu_help).performClick();
		// Help shows a message and opens no screen.
		assertEquals(string(R.string.help_msg), lastMessage());
		assertNull(nextStarted(main));
		panel.findViewById(R.id.sys_menu_share).performClick();
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("微留言可以设置个性化问候语"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("pkgname=com.norlerix.dindin"));
		menu.dismiss();
		waitFor(() -> main.findViewById(R.id.mainmenu).isEnabled());

		clickHandler(main, "SearchClick");
		assertEquals(LogSearchActivity.class.getName(), opened(main));

		// The first back press only warns; a second press goes to the home screen and finishes.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(string(R.string.notity_exit_alert), lastToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(nextStarted(main).hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anExpiredLoginSeenOnAConnectivityChangeShowsNoPasswordAndOpensLogin() throws Exception {
		signIn("13800000001", "123456");
		MainActivity main = start(MainActivity.class);
		settle();
		server.removeAccount("13800000001");
		// A connectivity change makes the app check the login; the account is gone, so the login
		// has expired.
		new TaskReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> lastMessage() != null && lastMessage().startsWith(string(R.string.lg_expired_msg)));
		// The expiry message must not show the saved password.
		assertFalse(lastMessage().contains(config.get("upwd")));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertEquals(LoginActivity.class.getName(), opened(main));
		assertTrue(main.isFinishing());
	}
}
