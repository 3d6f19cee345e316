package com.norlerix.comm.util;

import android.content.Context;

import com.norlerix.comm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串帮助类
 */
public class StringUtil {

	/**
	 * 是否为空（null、空串或只有空白字符）
	 */
	public static boolean isEmpty(String input) {
		if (input == null) {
			return true;
		}
		// Whitespace-only text counts as empty, so "  " gives true.
		return input.trim().length() == 0;
	}

	/**
	 * 取得实际拨打的号码：去掉空格、横线，以及11位号码前的+86或86
	 */
	public static String GetRelTel(String tel) {
		if (tel == null) {
			return "";
		}
		// "+86 138-0000-0001" becomes "13800000001". A prefix is stripped only when exactly 11
		// digits remain, so "8610086" stays as it is.
		String num = tel.replace(" ", "").replace("-", "");
		if (num.startsWith("+86") && isDigits(num.substring(3), 11)) {
			num = num.substring(3);
		} else if (num.startsWith("86") && isDigits(num.substring(2), 11)) {
			num = num.substring(2);
		}
		return num;
	}

	/**
	 * 转为整数，null或不是数字时返回0
	 */
	public static int toInt(Object obj) {
		if (obj == null) {
			return 0;
		}
		try {
			// Decimals, overflow and blank text all give 0, for example "12.5" and "99999999999".
			return Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 是否为11位手机号码（1开头）
	 */
	public static boolean IsPhone(String tel) {
		return tel != null && tel.startsWith("1") && isDigits(tel, 11);
	}

	/**
	 * 用分隔符连接数组
	 */
	public static String join(String sep, Object[] items) {
		StringBuilder sb = new StringBuilder();
		// Throws on a null array. A null element appears as "null".
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * 未接来电列表的时间：今天 HH:mm，昨天，今年 MM-dd，更早 yyyy-MM-dd
	 */
	public static String friendly_time(Context context, Date time) {
		return friendly(context, time, "", "MM-dd", "yyyy-MM-dd");
	}

	/**
	 * 拨号记录的时间：今天 HH:mm，昨天 HH:mm，今年 MM-dd HH:mm，更早 yyyy-MM-dd
	 */
	public static String friendly_time_1(Context context, Date time) {
		return friendly(context, time, " HH:mm", "MM-dd HH:mm", "yyyy-MM-dd");
	}

	/**
	 * 留言消息的时间：今天 HH:mm，昨天 HH:mm，今年 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm
	 */
	public static String friendly_time_2(Context context, Date time) {
		return friendly(context, time, " HH:mm", "MM-dd HH:mm", "yyyy-MM-dd HH:mm");
	}

	/**
	 * 按日历日选格式：今天、昨天、今年、更早
	 */
	private static String friendly(Context context, Date time, String yesterdayTime, String thisYear, String older) {
		// Future times give a negative day count, so they get this year's or the older format,
		// never "HH:mm".
		if (time == null) {
			return "";
		}
		int days = daysAgo(time);
		if (days == 0) {
			return format("HH:mm", time);
		} else if (days == 1) {
			// The quotes make the yesterday text a literal for SimpleDateFormat. An apostrophe
			// inside that text would end the quote.
			return format("'" + context.getString(R.string.str_yesterday) + "'" + yesterdayTime, time);
		} else if (sameYear(time)) {
			return format(thisYear, time);
		}
		return format(older, time);
	}

	private static boolean isDigits(String str, int len) {
		if (str.length() != len) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String format(String pattern, Date time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
	}

	/**
	 * 按日历日计算：0今天，1昨天，其它为相差天数（将来的时间为负数）
	 */
	private static int daysAgo(Date time) {
		Calendar today = Calendar.getInstance();
		startOfDay(today);
		Calendar day = Calendar.getInstance();
		day.setTime(time);
		startOfDay(day);
		// Both sides are midnights, so 23:59 yesterday against 00:01 today gives 1.
		long diff = today.getTimeInMillis() - day.getTimeInMillis();
		// 四舍五入，避开夏令时带来的整点误差
		return (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
	}

	private static void startOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static boolean sameYear(Date time) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Compares calendar years only, so a date two days ago that falls in last year uses the
		// "older" format.
		return now.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
	}
}
