package com.norlerix.comm.util;

import com.norlerix.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringUtilNumberTest extends AppTestBase {

	@Test
	public void relTelDropsCountryCodeAndSeparatorsAndIsPhoneWantsElevenDigitsFromOne() {
		// GetRelTel drops spaces, dashes and a leading +86 or 86 from an eleven-digit number, yet
		// "8610086" keeps its 86. A null input gives "".
		assertEquals("13800138000", StringUtil.GetRelTel("+86 138-0013-8000"));
		assertEquals("13800138000", StringUtil.GetRelTel("8613800138000"));
		assertEquals("01065521234", StringUtil.GetRelTel("010-6552 1234"));
		assertEquals("8610086", StringUtil.GetRelTel("8610086"));
		assertEquals("", StringUtil.GetRelTel(null));

		// IsPhone wants exactly 11 digits starting with 1. Any prefix, other character or other
		// length fails.
		assertTrue(StringUtil.IsPhone("13800138000"));
		assertFalse(StringUtil.IsPhone("1380013800"));
		assertFalse(StringUtil.IsPhone("23800138000"));
		assertFalse(StringUtil.IsPhone("1380013800a"));
		assertFalse(StringUtil.IsPhone("+8613800138000"));
		assertFalse(StringUtil.IsPhone(null));
	}
}
