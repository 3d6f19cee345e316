package com.norlerix.share;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * 快捷分享: keeps the content set on it and on show() hands it to ShareSDK, which passes it to
 * the system share chooser.
 */
public class OnekeyShare {

	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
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
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void show(Context context) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setTitleUrl(titleUrl);
		sp.setText(text);
		sp.setImagePath(imagePath);
		sp.setUrl(url);
		sp.setComment(comment);
		sp.setSite(site);
		sp.setSiteUrl(siteUrl);
		ShareSDK.share(context, sp);
	}
}
