package com.norlerix.comm.util;

/**
 * 运营商判断
 */
public class CallUtil {

	/** 中国移动号段 */
	private static final String[] MOBILE = { "134", "135", "136", "137", "138", "139", "147",
			"148", "150", "151", "152", "157", "158", "159", "165", "172", "178", "182", "183",
			"184", "187", "188", "195", "197", "198", "1440", "1703", "1705", "1706" };

	/** 中国联通号段 */
	private static final String[] UNICOM = { "130", "131", "132", "145", "146", "155", "156",
			"166", "167", "171", "175", "176", "185", "186", "196", "1704", "1707", "1708", "1709" };

	/** 中国电信号段 */
	private static final String[] TELECOM = { "133", "149", "153", "162", "173", "177", "180",
			"181", "189", "190", "191", "193", "199", "1349", "1410", "1700", "1701", "1702",
			"1740" };

	/**
	 * 号码所属运营商：0移动，1联通，2电信；无法判断时为0
	 */
	public static int GetCallType(String number) {
		String num = StringUtil.GetRelTel(number);
		// Fewer than four digits after GetRelTel give 0, the same as mobile.
		if (num.length() < 4) {
			return 0;
		}
		// 先比较4位号段（如1349、170x），再比较3位号段
		String p4 = num.substring(0, 4);
		String p3 = num.substring(0, 3);
		// Four-digit segments are checked first: 1349 is listed as Telecom, while its three-digit
		// prefix 134 is Mobile.
		if (contains(TELECOM, p4)) {
			return 2;
		}
		if (contains(UNICOM, p4)) {
			return 1;
		}
		if (contains(MOBILE, p4)) {
			return 0;
		}
		// Mobile's three-digit list is never consulted, since anything not matched as Telecom or
		// Unicom returns 0 anyway.
		if (contains(TELECOM, p3)) {
			return 2;
		}
		if (contains(UNICOM, p3)) {
			return 1;
		}
		return 0;
	}

	private static boolean contains(String[] segments, String prefix) {
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].equals(prefix)) {
				return true;
			}
		}
		return false;
	}
}
