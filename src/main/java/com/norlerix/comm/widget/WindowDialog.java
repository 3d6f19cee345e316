/*
 * Adds a view straight to the window manager as a translucent overlay that takes no focus and no
 * touches. It keeps one flag that records whether ShowView or dimmisView ran last.
 */
package com.norlerix.comm.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

public class WindowDialog {
	private WindowManager wManager;
	/**
	 * A single flag that does not record which view was added.
	 */
	private boolean _isShowing = false;

	public WindowDialog(Context context) {
		wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void ShowView(View contentView) {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
				PixelFormat.TRANSLUCENT);
		wManager.addView(contentView, layoutParams);
		_isShowing = true;
	}
	
	public boolean IsShowing()
	{
		return  _isShowing;
	}
	
	public void dimmisView(View contentView)
	{
		// Expects the same view that was given to ShowView.
		wManager.removeView(contentView);
		_isShowing = false;
	}
}
