package com.norlerix.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.norlerix.comm.app.AppManager;
import com.norlerix.dindin.R;

/**
 * 客户端提示助手
 */
public class ClientHelper {

	/**
	 * 无网络提示: shown on the current activity (the top of AppManager's stack); nothing shows
	 * when no activity is live any more (a request answered after its screen closed).
	 */
	public static void NoNetWorkAlert() {
		Activity activity = AppManager.getAppManager().currentActivity();
		if (activity != null) {
			Toast.makeText(activity, R.string.load_nonetwork, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 悬浮窗提示: shows the text over other windows (the dialer comes up right after it) and
	 * removes it after millis. Falls back to a Toast when the window can't be added.
	 */
	public static void AlertWinMsg(Context context, int resId, int millis) {
		final WindowManager wManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final TextView view = new TextView(context);
		view.setText(resId);
		view.setTextColor(Color.WHITE);
		view.setTextSize(18);
		view.setBackgroundColor(0xCC000000);
		view.setGravity(Gravity.CENTER);
		view.setPadding(30, 30, 30, 30);

		// Before Android O this uses TYPE_SYSTEM_ALERT; from O on, overlay windows must use
		// TYPE_APPLICATION_OVERLAY.
		int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// Not focusable and not touchable, so keys and taps pass through to the window beneath,
		// such as the dialer.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.CENTER;
		try {
			wManager.addView(view, lp);
		} catch (Exception e) {
			// 无悬浮窗权限时以Toast提示
			Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
			return;
		}
		// The removal is only scheduled when addView succeeded, because the catch returns first;
		// it runs on the main looper after millis.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				wManager.removeView(view);
			}
		}, millis);
	}
}
