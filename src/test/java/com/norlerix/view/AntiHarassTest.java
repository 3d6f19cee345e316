package com.norlerix.view;

import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norlerix.AppTestBase;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.dindin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AntiHarassTest extends AppTestBase {

	/** Opens the edit screen through the list's add button, fills it in and submits; hands its result back. */
	private AntiHarassEditActivity add(AntiHarassListActivity list, String alias, String number) throws Exception {
		clickHandler(list, "btnAddClick");
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		AntiHarassEditActivity edit = Robolectric.buildActivity(AntiHarassEditActivity.class, asked.intent).setup().get();
		((EditText) edit.findViewById(R.id.txtSname)).setText(alias);
		((EditText) edit.findViewById(R.id.txtTelNum)).setText(number);
		clickHandler(edit, "btnEditClick");
		// Only a finishing edit screen hands a result back; a rejected entry keeps the screen open
		// and the list gets nothing.
		if (edit.isFinishing())
			shadowOf(list).receiveResult(asked.intent, shadowOf(edit).getResultCode(), null);
		return edit;
	}

	/**
	 * Counts stored numbers for one user straight from the table, apart from what the list shows.
	 */
	private int rows(String userId) {
		return dbInt("select count(*) from AntiHarass where userid=?", userId);
	}

	@Test
	public void addListDeleteAndSwitchesKept() throws Exception {
		config.set("userId", "u1");
		AntiHarassListActivity list = start(AntiHarassListActivity.class);
		ListView lst = (ListView) list.findViewById(R.id.lstTel);

		// Each empty field is refused with its own message and the edit screen stays open.
		assertFalse(add(list, "", "13900000000").isFinishing());
		assertEquals("号码别名不能为空!", lastMessage());
		assertFalse(add(list, "推销", "").isFinishing());
		assertEquals("电话号码不能为空!", lastMessage());
		assertTrue(add(list, "推销", "13900000000").isFinishing());
		assertEquals("操作成功", lastToast());
		// One stored number shows as three list rows: the list always carries two extra rows, and
		// position 1 is the first number.
		waitFor(() -> lst.getCount() == 3);
		TextView row = (TextView) lst.getAdapter().getView(1, null, lst).findViewById(R.id.txtTitle);
		assertEquals("推销(13900000000)", row.getText().toString());
		// Duplicates are judged by number alone: a new alias for the same number is refused and
		// the count stays at 1.
		assertFalse(add(list, "又一个", "13900000000").isFinishing());
		assertEquals("号码已经存在不能重复添加!", lastMessage());
		assertEquals(1, rows("u1"));

		// Removal goes through a confirmation dialog, and the row leaves both the list and the
		// table.
		lst.getAdapter().getView(1, null, lst).findViewById(R.id.imgRemove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		waitFor(() -> lst.getCount() == 2);
		assertEquals(0, rows("u1"));

		// Both switches save "1" to config at once and are read back on the next start.
		list.findViewById(R.id.mtog).performClick();
		list.findViewById(R.id.mcheck).performClick();
		assertEquals("1", config.get("anti_use"));
		assertEquals("1", config.get("anti_sys"));
		AntiHarassListActivity again = start(AntiHarassListActivity.class);
		assertTrue(((ToggleButton) again.findViewById(R.id.mtog)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.mcheck)).isChecked());
	}

	@Test
	public void morePagesLoadBelowWhereTheListStood() throws Exception {
		config.set("userId", "u1");
		SQLiteDatabase db = DBHelper.GetDataBase(app);
		// 25 numbers fill two full pages of 10 and part of a third.
		for (int i = 0; i < 25; i++)
			db.execSQL("insert into AntiHarass values (?,?,'','','号码',0)", new Object[] { "u1", "1390000" + (1000 + i) });
		db.close();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		AntiHarassListActivity list = start(AntiHarassListActivity.class);
		ListView lst = (ListView) list.findViewById(R.id.lstTel);
		// The first page is 10 numbers plus the two extra rows, and the tag says more pages
		// remain.
		waitFor(() -> lst.getCount() == 10 + 2 && Integer.valueOf(UIHelper.LISTVIEW_DATA_MORE).equals(lst.getTag()));

		// Reaching the last row loads the next page of 10: 20 + 2 rows.
		scrolled(lst, lst.getCount() - 1);
		waitFor(() -> lst.getCount() == 20 + 2);
		// The list must stay where it was scrolled rather than jump back to the top.
		assertTrue(lst.getFirstVisiblePosition() > 0);
	}
}
