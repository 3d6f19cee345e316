package com.norlerix.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norlerix.comm.util.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 号码归属地查询
 */
public class AddressHelper {

	/**
	 * 查询结果回调（主线程）
	 */
	public interface MobileCallBack {
		void onMobileCallBack(String TelNo, String addr);
	}

	/**
	 * 同步查询号码归属地（工作线程中调用），查不到时返回""
	 */
	public static String GetAddrByTelNo(String TelNo) {
		return GetAddr(AppContext.getInstance(), TelNo);
	}

	/**
	 * 异步查询号码归属地，结果交给实现了MobileCallBack的activity
	 */
	public static void GetAddrByTelNo(final Activity activity, final String TelNo) {
		// The handler is bound to the main looper, so the callback runs on the UI thread whichever
		// thread called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread th = new Thread() {
			@Override
			public void run() {
				final String addr = GetAddr(activity.getApplicationContext(), TelNo);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The result reaches the activity only when it implements MobileCallBack;
						// otherwise it is dropped.
						if (activity instanceof MobileCallBack) {
							((MobileCallBack) activity).onMobileCallBack(TelNo, addr);
						}
					}
				});
			}
		};
		th.start();
	}

	private static String GetAddr(Context context, String TelNo) {
		String addr = "";
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tel", StringUtil.GetRelTel(TelNo));
			JSONObject json = AppClient.SendRequest(context, "getaddr", params, null);
			// Any failure gives "": a null reply, state false, a missing or null result, or an
			// exception caught below.
			if (json != null && json.getBoolean("state") && !json.isNull("result")) {
				addr = json.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addr;
	}
}
