/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): no social-sharing service here. initSDK and
 * the timeouts have nothing to set up (the stand-in opens no connections); share hands the content to
 * Android's share chooser (ACTION_SEND).
 */
package cn.sharesdk.framework;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void setConnTimeout(int timeout) {
	}

	public static void setReadTimeout(int timeout) {
	}

	/**
	 * 调用系统分享：文字（加链接）、标题，图片文件存在时一并附上
	 */
	public static void share(Context context, Platform.ShareParams params) {
		Intent send = new Intent(Intent.ACTION_SEND);
		String text = params.getText();
		if (params.getUrl() != null) {
			text = text + " " + params.getUrl();
		}
		send.putExtra(Intent.EXTRA_TEXT, text);
		send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());

		File image = params.getImagePath() == null ? null : new File(params.getImagePath());
		if (image != null && image.isFile()) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		} else {
			send.setType("text/plain");
		}

		Intent chooser = Intent.createChooser(send, params.getTitle());
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
