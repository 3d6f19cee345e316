package com.norlerix.share;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * 快捷分享: keeps the content set on it and on show() hands it to ShareSDK, which passes it to
 * the system share chooser.
 */
public class OnekeyShare {

	/**
	 * One params object collects what the setters give, and every show() call sends the same
	 * instance.
	 */
	private Platform.ShareParams sp = new Platform.ShareParams();
	// 分享时的通知图标和标题
	private int notifyIcon;
	private String notifyTitle;
	// 授权时不使用SSO
	private boolean disableSSO = false;

	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	public void setNotification(int icon, String title) {
		notifyIcon = icon;
		notifyTitle = title;
	}

	public void setTitle(String title) {
		sp.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		sp.setTitleUrl(titleUrl);
	}

	public void setText(String text) {
		sp.setText(text);
	}

	public void setImagePath(String imagePath) {
		sp.setImagePath(imagePath);
	}

	public void setUrl(String url) {
		sp.setUrl(url);
	}

	public void setComment(String comment) {
		sp.setComment(comment);
	}

	public void setSite(String site) {
		sp.setSite(site);
	}

	public void setSiteUrl(String siteUrl) {
		sp.setSiteUrl(siteUrl);
	}

	public void show(Context context) {
		// Only sp is passed. The notification and SSO settings are not part of this call.
		ShareSDK.share(context, sp);
	}
}
