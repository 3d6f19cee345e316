package com.norlerix.comm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用程序配置（SharedPreferences）
 */
public class AppConfig {

	private static final String PREF_NAME = "app_config";

	private SharedPreferences sp;

	private AppConfig(Context context) {
		sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static AppConfig getAppConfig(Context context) {
		// A new wrapper on every call, but all of them read one preferences file, so a value set
		// through one is seen by the rest.
		return new AppConfig(context);
	}

	/**
	 * 读取配置，没有时返回null
	 */
	public String get(String key) {
		return sp.getString(key, null);
	}

	public String get(String key, String def) {
		return sp.getString(key, def);
	}

	public void set(String key, String value) {
		// commit writes before returning, so a read right after sees the new value.
		sp.edit().putString(key, value).commit();
	}
}
