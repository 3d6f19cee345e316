package com.norlerix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 服务器接口访问类
 */
public class AppClient {

	private static final String TAG = "AppClient";

	/** 默认服务器地址 */
	private static final String DF_HOST_URL = "http://203.0.113.10:3321/ghweb";

	/** 接口处理程序 */
	private static final String HANDLER_PATH = "/Iout/AppHandler.ashx";

	/** 下拉刷新后显示的时间格式 */
	public static SimpleDateFormat FlushFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

	/**
	 * 接口回调，在主线程执行；请求失败时json为null
	 */
	public interface HttpCallback {
		void execute(HashMap<String, String> params, JSONObject json);
	}

	/**
	 * 服务器根地址
	 */
	public static String getHostUrl(Context context) {
		// A non-empty "DF_HOST_URL" in the app config overrides the built-in host; an empty stored
		// value counts as unset.
		String url = AppConfig.getAppConfig(context).get("DF_HOST_URL", "");
		if (url.length() == 0) {
			url = DF_HOST_URL;
		}
		return url;
	}

	/**
	 * 同步调用接口（在工作线程中调用），失败时返回null
	 */
	public static JSONObject SendRequest(Context context, String method,
			HashMap<String, String> params, HashMap<String, File> files) {
		HashMap<String, String> args = prepareParams(context, method, params);
		return post(context, args, files);
	}

	/**
	 * 异步调用接口
	 * alert: 因没有网络而失败时是否提示
	 */
	public static void SendRequest(Context context, String method,
			HashMap<String, String> params, HttpCallback callback, boolean alert) {
		SendRequest(context, method, params, null, callback, alert);
	}

	/**
	 * 异步调用接口（带上传文件，文件按map的键名提交）
	 * alert: 因没有网络而失败时是否提示
	 */
	public static void SendRequest(final Context context, String method,
			HashMap<String, String> params, final HashMap<String, File> files,
			final HttpCallback callback, final boolean alert) {
		// Params are prepared on the calling thread, and this same map goes back to the callback,
		// so the callback also sees the method and userId added here.
		final HashMap<String, String> args = prepareParams(context, method, params);
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread th = new Thread() {
			@Override
			public void run() {
				final JSONObject json = post(context, args, files);
				// The alert shows only when the request failed, alert is set and the device has no
				// connection; a failed reply with a network shows nothing.
				if (json == null && alert && !AppContext.isNetworkConnected(context)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ClientHelper.NoNetWorkAlert();
						}
					});
				}
				// The callback always runs, with json null on failure, after any alert posted
				// above; callback must not be null.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.execute(args, json);
					}
				});
			}
		};
		th.start();
	}

	/**
	 * 把method和当前登陆用户写入调用者的参数表
	 */
	private static HashMap<String, String> prepareParams(Context context,
			String method, HashMap<String, String> params) {
		// The caller's map is changed in place: "method" is always overwritten, while a userId the
		// caller already put is kept.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put("method", method);
		if (!params.containsKey("userId")) {
			String userId = AppConfig.getAppConfig(context).get("userId", "");
			if (userId.length() > 0) {
				params.put("userId", userId);
			}
		}
		return params;
	}

	private static JSONObject post(Context context, HashMap<String, String> args,
			HashMap<String, File> files) {
		JSONObject json = null;
		try {
			String url = getHostUrl(context) + HANDLER_PATH;
			// Copied into an Object map for HttpHelper. A reply that is not JSON makes the
			// JSONObject constructor throw, so the result is null.
			Map<String, Object> fields = new HashMap<String, Object>(args);
			String result = HttpHelper.http_post(context, url, fields, files);
			json = new JSONObject(result);
		} catch (Exception e) {
			Log.e(TAG, "request " + args.get("method") + " failed: " + e);
			json = null;
		}
		return json;
	}
}
