package com.norlerix.comm.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息
 */
public class SIMCardUtil {

	private TelephonyManager telephonyManager;

	public SIMCardUtil(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码（SIM卡的Line1号码），取不到时为null
	 */
	public String getNativePhoneNumber() {
		// getLine1Number can throw without the phone permission, and can return an empty number
		// even when it works.
		try {
			return telephonyManager.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
