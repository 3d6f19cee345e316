package com.norlerix.comm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 应用程序及设备信息
 */
public class AppInfoUtil {

	/**
	 * 当前应用的包信息
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info == null) {
			// Never returns null: an empty PackageInfo stands in, with versionCode 0 and
			// versionName null.
			info = new PackageInfo();
		}
		return info;
	}

	/**
	 * 本次安装的唯一标识（首次调用时生成并保存）
	 */
	public static synchronized String getAppId(Context context) {
		AppConfig config = AppConfig.getAppConfig(context);
		String appId = config.get("app_id", "");
		if (appId.length() == 0) {
			appId = UUID.randomUUID().toString();
			config.set("app_id", appId);
		}
		return appId;
	}

	/**
	 * 设备标识：手机的IMEI，取不到时用ANDROID_ID
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (deviceId == null || deviceId.length() == 0) {
			// ANDROID_ID is used when reading the IMEI throws, for example without the phone
			// permission, or when it gives null or "".
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
}
