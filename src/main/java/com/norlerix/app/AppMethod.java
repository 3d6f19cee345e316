package com.norlerix.app;

import android.app.Activity;

import cn.sharesdk.framework.ShareSDK;

import com.norlerix.dindin.R;
import com.norlerix.share.OnekeyShare;
import com.norlerix.view.MainActivity;

/**
 * 公共操作
 */
public class AppMethod {

	/**
	 * 分享本应用: the same content as the menu's share in MainActivity
	 */
	public static void SendShare(Activity activity) {
		String siteUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.norlerix.dindin";
		// 分享文字: the resource message followed by the download page
		String strcmt = activity.getString(R.string.sys_str_share_msg) + siteUrl;

		// The SDK is initialised on every call, before the OnekeyShare is built.
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setNotification(R.drawable.logo, activity.getString(R.string.app_name));
		oks.setTitle(activity.getString(R.string.share));
		// The download page serves as title link, link and site link alike.
		oks.setTitleUrl(siteUrl);
		oks.setText(strcmt);
		oks.setImagePath(MainActivity.TEST_IMAGE);
		oks.setUrl(siteUrl);
		oks.setComment(strcmt);
		oks.setSite(activity.getString(R.string.app_name));
		oks.setSiteUrl(siteUrl);
		oks.show(activity);
	}
}
