/*
 * Bundles an icon bitmap, text label and click listener together.
 */
package com.norlerix.share;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义分享平台图标
 */
public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
