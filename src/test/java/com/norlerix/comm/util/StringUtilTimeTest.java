package com.norlerix.comm.util;

import com.norlerix.AppTestBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilTimeTest extends AppTestBase {

	/**
	 * Keeps the current seconds, moves back by calendar days and sets hour and minute.
	 */
	static Date at(int daysAgo, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	static String format(String pattern, Date d) {
		return new SimpleDateFormat(pattern).format(d);
	}

	String all(Date d) {
		return StringUtil.friendly_time(app, d) + " | " + StringUtil.friendly_time_1(app, d) + " | " + StringUtil.friendly_time_2(app, d);
	}

	@Test
	public void timesGoByCalendarDayThenYear() throws Exception {
		// Yesterday goes by calendar day: 00:01 and 23:59 of yesterday both get the yesterday
		// label, while today shows only the time.
		assertEquals("00:01 | 00:01 | 00:01", all(at(0, 0, 1)));
		assertEquals("昨天 | 昨天 00:01 | 昨天 00:01", all(at(1, 0, 1)));
		assertEquals("昨天 | 昨天 23:59 | 昨天 23:59", all(at(1, 23, 59)));
		Calendar c = Calendar.getInstance();
		// Day 10 or day 300 keeps the date in this year but at least 120 days away from today.
		c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) > 180 ? 10 : 300);
		Date thisYear = c.getTime();
		assertEquals(format("MM-dd", thisYear) + " | " + format("MM-dd HH:mm", thisYear) + " | " + format("MM-dd HH:mm", thisYear), all(thisYear));
		// Earlier years show the full date, and only friendly_time_2 adds the time.
		Date earlier = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2013-05-06 08:09");
		assertEquals("2013-05-06 | 2013-05-06 | 2013-05-06 08:09", all(earlier));
		// A null date gives empty text from all three.
		assertEquals(" |  | ", all(null));
	}
}
