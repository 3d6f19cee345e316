package com.norlerix.app;

import android.content.pm.PackageInfo;

import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 接口初始化助手: registers this device's push channel for the signed-in user with the server,
 * once per start (Appstart sets "HasBind" to "0" at every start).
 */
public class InitHelper {

	private AppContext appContext;

	public InitHelper(AppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * 启动接口异步线程
	 */
	public void startLoad() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					AppConfig config = AppConfig.getAppConfig(appContext);
					String hasBind = config.get("HasBind", "");
					String userId = config.get("userId", "");
					String deviceUId = config.get("deviceUId", "");
					String channelId = config.get("channelId", "");
					// Registers only when not yet bound since this start and user, device id and
					// channel are all present; a missing value skips the request.
					if (hasBind.equals("0") && userId.length() > 0
							&& deviceUId.length() > 0 && channelId.length() > 0) {
						// 与PushMessageReceiver.bindDevice相同的注册字段
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("OsType", "android");
						params.put("OsVersion", android.os.Build.VERSION.RELEASE);
						params.put("deviceUId", deviceUId);
						params.put("channelId", channelId);
						PackageInfo pi = AppInfoUtil.getPackageInfo(appContext);
						// getPackageInfo never returns null; on failure its empty PackageInfo
						// gives versionCode 0.
						params.put("OsCode", String.valueOf(pi.versionCode));
						params.put("model", android.os.Build.MODEL);

						JSONObject json = AppClient.SendRequest(appContext,
								"regpush", params, null);
						if (json != null && json.getBoolean("state")) {
							// HasBind turns "1" only when state is true, so a failed registration
							// is tried again on the next startLoad.
							config.set("HasBind", "1");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
