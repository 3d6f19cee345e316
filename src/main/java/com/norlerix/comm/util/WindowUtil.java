package com.norlerix.comm.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.norlerix.comm.bean.WinSize;

/**
 * 窗口帮助类
 */
public class WindowUtil {

	/**
	 * 屏幕宽高（像素）
	 */
	public static WinSize GetWinSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// The size is the area given to the app; system bars may not be counted.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WinSize size = new WinSize();
		size.Width = dm.widthPixels;
		size.Height = dm.heightPixels;
		return size;
	}
}
