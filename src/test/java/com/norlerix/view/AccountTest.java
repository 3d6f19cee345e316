package com.norlerix.view;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlerix.AppTestBase;
import com.norlerix.comm.util.MD5;
import com.norlerix.comm.util.SmsObserver;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;
import com.norlerix.sutil.LoginUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign in, register, activate, find password and change password, through their screens. */
public class AccountTest extends AppTestBase {

	/** The phone's SMS store: empty, or the one message in body. The code screens read it when they open. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Static so a test can fill it without reaching the provider instance. It is cleared right
		 * after use so later screens find an empty inbox.
		 */
		static String body;
		public boolean onCreate() { return true; }
		/**
		 * Every query gets the same single-column cursor; uri, selection and order are ignored.
		 */
		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "body" });
			if (body != null)
				c.addRow(new Object[] { body });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	private void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks the button showing the label (the layouts bind these by android:onClick, without ids). */
	private void clickLabel(Activity a, int label) {
		// The search starts at the decor view, since these buttons have no ids.
		View button = find(a.getWindow().getDecorView(), string(label));
		assertTrue(button.performClick());
	}

	/**
	 * Depth-first search that returns the first Button whose text equals label, or null.
	 */
	private View find(View v, String label) {
		if (v instanceof Button && label.contentEquals(((Button) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null)
				return found;
		}
		return null;
	}

	private void ok() {
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick());
	}

	/**
	 * Waits, because some screens start the next one only after a server answer.
	 */
	private Intent started(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(a)) != null);
		return next[0];
	}

	/**
	 * A null uname uses the overload without credentials, which signs in with the stored ones.
	 */
	private JSONObject login(String uname, String upwd) throws Exception {
		JSONObject[] answer = new JSONObject[1];
		if (uname == null)
			LoginUtil.ajaxLogin(app, (p, json) -> answer[0] = json);
		else
			LoginUtil.ajaxLogin(app, (p, json) -> answer[0] = json, uname, upwd);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void signInOffersUpdateChecksInputAndOpensMainWithTheRightPassword() throws Exception {
		String userId = signUp("13800138000", "secret1");
		// Version 6 on the server is newer, so the sign-in screen offers the update as soon as it
		// opens.
		server.setNewestVersion(6, "1.6", "修正了若干问题");
		server.putFile("upload/android/wly.apk", new byte[] { 1, 2, 3 });
		LoginActivity login = start(LoginActivity.class);
		waitFor(() -> "修正了若干问题".equals(lastMessage()));
		ok();
		Intent install = started(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets the downloaded file byte for byte.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// An empty name and then an empty password are each caught on the screen. A wrong password
		// is refused and stores no userId.
		clickLabel(login, R.string.lbl_page_login_login);
		assertEquals(string(R.string.login_msg_str_04), lastMessage());
		type(login, R.id.login_userName, "13800138000");
		clickLabel(login, R.string.lbl_page_login_login);
		assertEquals(string(R.string.login_msg_str_05), lastMessage());
		type(login, R.id.login_userPwd, "secret2");
		clickLabel(login, R.string.lbl_page_login_login);
		waitFor(() -> string(R.string.login_msg_str_03).equals(lastMessage()));
		assertNull(config.get("userId"));

		// The right password opens MainActivity, closes sign-in and stores userId, the MD5
		// password and the UserInfo instance.
		type(login, R.id.login_userPwd, "secret1");
		clickLabel(login, R.string.lbl_page_login_login);
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(userId, config.get("userId"));
		assertEquals(MD5.getMD5("secret1"), config.get("upwd"));
		assertEquals(userId, UserInfo.getInstall(app).UserId);
	}

	@Test
	public void registerChecksInputThenTheCodeAndOpensActivation() throws Exception {
		String tel = "13900139000";
		// Serves SmsInbox under the "sms" authority.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		RegistActivity reg = start(RegistActivity.class);
		// Checked in order: a number not starting with 1, a password under 6 characters, a
		// mismatch, then a valid form that asks for confirmation.
		String[][] cases = { { "12900139000", "secret1", "secret1", "你输入的是一个无效的手机号码" },
				{ tel, "12345", "12345", "你输入的密码少于6位" }, { tel, "secret1", "secret2", "两次输入的密码不一致" },
				{ tel, "secret1", "secret1", "我们将发送验证码到这个号码：" + tel } };
		for (String[] c : cases) {
			type(reg, R.id.txtPhone, c[0]);
			type(reg, R.id.txtPassword, c[1]);
			type(reg, R.id.txtPassword2, c[2]);
			clickLabel(reg, R.string.lbl_page_regist_next);
			assertEquals(c[3], lastMessage());
		}
		// Nothing starts until the dialog is confirmed, and the password is passed on as its MD5.
		assertNull(nextStarted(reg));
		ok();
		Intent next = nextStarted(reg);
		assertEquals(MD5.getMD5("secret1"), next.getStringExtra("pwd"));

		Regist2Activity check = start(Regist2Activity.class, next);
		// Opening the code screen asks the server for a code.
		waitFor(() -> server.lastCode(tel) != null);
		String code = server.lastCode(tel);
		// Changing the first digit guarantees a wrong code.
		type(check, R.id.txtCheck, (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
		click(check, R.id.btnRegist);
		waitFor(() -> string(R.string.regist_str_code_error).equals(lastMessage()));
		ok();
		// After a wrong code, OK ends the screen and no account exists.
		assertTrue(check.isFinishing());
		assertNull(server.account(tel));

		// Opening again sends a new code, so the wait is for one that differs from the first.
		Regist2Activity again = start(Regist2Activity.class, next);
		waitFor(() -> !code.equals(server.lastCode(tel)));
		// The SMS change notice makes the screen read the inbox and fill the code from the message
		// body.
		SmsInbox.body = "【微留言】您的验证码为" + server.lastCode(tel) + "，请勿告诉他人";
		app.getContentResolver().notifyChange(SmsObserver.SMS_BOX, null);
		SmsInbox.body = null;
		waitFor(() -> server.lastCode(tel).equals(text(again, R.id.txtCheck)));
		click(again, R.id.btnRegist);
		// The right code creates the account with the hashed password, signs in as it and opens
		// activation with the number.
		Intent activate = started(again);
		assertEquals(ActivateActivity.class.getName(), activate.getComponent().getClassName());
		assertEquals(tel, activate.getStringExtra("tel"));
		JSONObject account = server.account(tel);
		assertEquals(MD5.getMD5("secret1"), account.getString("pwd"));
		assertEquals(account.getString("userid"), config.get("userId"));
	}

	@Test
	public void activateSwitchesForwardingOnDialsTheCarriersCodeAndOpensMain() throws Exception {
		String tel = "13700137000";
		signIn(tel, "secret1");
		ActivateActivity page = start(ActivateActivity.class, new Intent(app, ActivateActivity.class).putExtra("tel", tel));
		clickLabel(page, R.string.lbl_page_activate_ok);
		Intent call = started(page);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// This is the busy-forwarding code of the first carrier kind. The decoded part shows '#'
		// where the raw data has %23.
		assertEquals("**67*01000000000#", call.getData().getSchemeSpecificPart());
		assertTrue(server.account(tel).getBoolean("gstate3"));
		// MainActivity follows the call, and activation closes.
		assertEquals(MainActivity.class.getName(), started(page).getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void findPasswordByCodeSetsTheNewPasswordAndSignsIn() throws Exception {
		// Steps: number, code from the server, the new password twice, then the success dialog and
		// MainActivity.
		String tel = "13600136000";
		String userId = signUp(tel, "secret1");
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		FindPwdActivity find = start(FindPwdActivity.class);
		type(find, R.id.txtBindPhone, tel);
		clickLabel(find, R.string.lbl_page_findpwd_next);
		FindPwd01Activity check = start(FindPwd01Activity.class, started(find));
		type(check, R.id.txtCheck, server.lastCode(tel));
		click(check, R.id.btnSubmit);
		FindPwd02Activity set = start(FindPwd02Activity.class, started(check));
		type(set, R.id.txtPwd1, "secret2");
		type(set, R.id.txtPwd2, "secret2");
		clickLabel(set, R.string.lbl_page_findpwd02_submit);
		waitFor(() -> string(R.string.up_pwd_succes).equals(lastMessage()));
		ok();
		assertEquals(MainActivity.class.getName(), nextStarted(set).getComponent().getClassName());
		assertEquals(userId, config.get("userId"));
		// The stored credentials sign in, so they now hold the new password.
		assertTrue(login(null, null).getBoolean("state"));
	}

	@Test
	public void changePasswordChecksInputAndTheNextSignInNeedsTheNewOne() throws Exception {
		String tel = "13500135000";
		signIn(tel, "secret1");
		EditPwdActivity page = start(EditPwdActivity.class);
		// Too short, then mismatched. Neither reaches the server, which still holds the old
		// password.
		String[][] cases = { { "12345", "12345", string(R.string.up_pwd_len_error) },
				{ "secret2", "secret3", string(R.string.up_pwd_same_error) } };
		for (String[] c : cases) {
			type(page, R.id.txtPwd1, c[0]);
			type(page, R.id.txtPwd2, c[1]);
			click(page, R.id.btnChange);
			assertEquals(c[2], lastMessage());
		}
		assertEquals(MD5.getMD5("secret1"), server.account(tel).getString("pwd"));
		type(page, R.id.txtPwd1, "secret2");
		type(page, R.id.txtPwd2, "secret2");
		click(page, R.id.btnChange);
		waitFor(() -> string(R.string.up_pwd_succes).equals(lastMessage()));
		// The button is enabled again once the answer has come.
		assertTrue(page.findViewById(R.id.btnChange).isEnabled());
		ok();
		assertTrue(page.isFinishing());
		// The old password is refused, while the stored credentials, now the new password, are
		// accepted.
		assertFalse(login(tel, MD5.getMD5("secret1")).getBoolean("state"));
		assertTrue(login(null, null).getBoolean("state"));
	}
}
