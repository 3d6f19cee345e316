package com.norlerix.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.norlerix.AppTestBase;
import com.norlerix.dindin.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NoticeActivityTest extends AppTestBase {

	@Test
	public void enterSwitchesMainToTheGreetingsTab() throws Exception {
		signIn("13800000004", "123456");
		MainActivity main = start(MainActivity.class);
		NoticeActivity notice = start(NoticeActivity.class);
		click(notice, R.id.imgType);
		assertEquals(View.VISIBLE, notice.findViewById(R.id.lyAlert).getVisibility());
		click(notice, R.id.btnClose);
		assertFalse(notice.isFinishing());

		clickHandler(notice, "EnterClick");
		settle();
		assertTrue(notice.isFinishing());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.tabpager)).getCurrentItem());
	}
}
