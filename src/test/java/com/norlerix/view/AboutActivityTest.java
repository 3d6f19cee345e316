package com.norlerix.view;

import android.content.Intent;
import android.widget.EditText;

import com.norlerix.AppTestBase;
import com.norlerix.dindin.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AboutActivityTest extends AppTestBase {

	/**
	 * Presses OK on the latest dialog.
	 */
	private void clickDialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
	}

	private void feedBack(FeedBackActivity feed, String content, String contact) {
		((EditText) feed.findViewById(R.id.txtContent)).setText(content);
		((EditText) feed.findViewById(R.id.txtContact)).setText(contact);
		click(feed, R.id.btnFeed);
	}

	@Test
	public void versionUpdateCheckFeedbackAndSignOut() throws Exception {
		signIn("13800000003", "123456");
		AboutActivity about = start(AboutActivity.class);
		// With no newer version on the server, the label reports the current one as newest.
		assertEquals(string(R.string.app_name) + "V1.5", text(about, R.id.lblversion));
		waitFor(() -> text(about, R.id.lbldes).equals(string(R.string.about_version_isnew)));

		// Version code 9 on the server is newer. Its notes show in a dialog, and OK downloads the
		// apk and opens the installer.
		server.setNewestVersion(9, "2.0", "修正了一些问题");
		server.putFile("upload/android/wly.apk", new byte[] { 1, 2, 3 });
		clickHandler(about, "lyCheckClick");
		waitFor(() -> "修正了一些问题".equals(lastMessage()));
		assertEquals(string(R.string.about_version_now, "2.0"), text(about, R.id.lbldes));
		clickDialogOk();
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = nextStarted(about)) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());

		clickHandler(about, "lyFeedBackClick");
		FeedBackActivity feed = start(FeedBackActivity.class, nextStarted(about));
		// Content that is too short fails first, then an empty contact. A valid pair is posted as
		// "contact: content".
		feedBack(feed, "太短了", "qq 12345");
		assertEquals(string(R.string.feed_back_error_len), lastMessage());
		feedBack(feed, "来电留言很好用，希望再加上转文字", "");
		assertEquals(string(R.string.feed_back_error_contact), lastMessage());
		feedBack(feed, "来电留言很好用，希望再加上转文字", "qq 12345");
		waitFor(() -> string(R.string.feed_back_succes).equals(lastMessage()));
		assertEquals(Arrays.asList("qq 12345: 来电留言很好用，希望再加上转文字"), server.feedbacks());
		// OK on the success dialog closes the feedback screen.
		clickDialogOk();
		assertTrue(feed.isFinishing());

		// Signing out clears userId and upwd, opens LoginActivity with CLEAR_TOP and finishes the
		// about screen.
		clickHandler(about, "lyLoginOutClick");
		assertEquals("", config.get("userId"));
		assertEquals("", config.get("upwd"));
		Intent login = nextStarted(about);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(about.isFinishing());
	}
}
