package com.norlerix.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlerix.AppTestBase;
import com.norlerix.comm.util.DBHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MissCallDetailTest extends AppTestBase {

	static final String TEL = "13900000002";

	MissCallDetail detail(String id, String user, String time, boolean read, int duration) throws Exception {
		MissCallDetail d = new MissCallDetail();
		d.Id = id;
		d.UserId = user;
		d.TelNum = TEL;
		d.VoxFile = "";
		d.Content = "";
		d.Duration = duration;
		d.ReadState = read;
		// Times carry ".0" because LastTime is read back in that form, e.g. "2024-05-01
		// 10:00:00.0".
		d.CallTime = MissCallDetail.format.parse("2024-05-01 " + time);
		d.CreateTime = d.CallTime;
		return d;
	}

	boolean add(String id, String user, String time, boolean read) throws Exception {
		return MissCallDetail.Add(app, detail(id, user, time, read, 0));
	}

	/** The user's group row of TEL as "NewCount LastTime"; "none" or "twice" when there are not one. */
	String group(String user) {
		SQLiteDatabase db = DBHelper.GetDataBase(app);
		Cursor c = db.rawQuery("select NewCount, LastTime from MissCallCount where UserId=? and TelNum=?", new String[] { user, TEL });
		// More than one row for a user and number reads as "twice", so a duplicate group fails
		// every comparison.
		String s = c.getCount() > 1 ? "twice" : c.moveToFirst() ? c.getInt(0) + " " + c.getString(1) : "none";
		c.close();
		db.close();
		return s;
	}

	@Test
	public void addKeepsOneGroupPerUserAndNumberCountingUnreadAndTheLaterTime() throws Exception {
		assertTrue(add("a", "u1", "10:00:00.0", false));
		assertEquals("1 2024-05-01 10:00:00.0", group("u1"));
		// An earlier unread call adds to the count but leaves LastTime.
		assertTrue(add("b", "u1", "09:00:00.0", false));
		assertEquals("2 2024-05-01 10:00:00.0", group("u1"));
		// A read call moves LastTime forward but not the count.
		assertTrue(add("c", "u1", "11:00:00.0", true));
		assertEquals("2 2024-05-01 11:00:00.0", group("u1"));
		// A repeated Id is refused and changes nothing, even with a later time.
		assertFalse(add("b", "u1", "12:00:00.0", false));
		assertEquals("2 2024-05-01 11:00:00.0", group("u1"));
		// Another user gets a separate group. A read call gives NewCount 0.
		assertTrue(add("d", "u2", "08:00:00.0", true));
		assertEquals("0 2024-05-01 08:00:00.0", group("u2"));
		assertEquals("2 2024-05-01 11:00:00.0", group("u1"));
	}

	@Test
	public void readingAndRemovingRecountUnreadAndDropTheEmptyGroup() throws Exception {
		add("a", "u1", "10:00:00.0", false);
		add("b", "u1", "11:00:00.0", false);
		add("c", "u1", "12:00:00.0", false);
		add("d", "u2", "12:00:00.0", false);
		// Ids go as a quoted, comma-separated list. Marking two of three unread calls leaves 1.
		MissCallDetail.UpdateState(app, "u1", TEL, "'a','b'");
		assertEquals("1 2024-05-01 12:00:00.0", group("u1"));
		// Marking an already read call again leaves the count as it is.
		MissCallDetail.UpdateState(app, "u1", TEL, "'a'");
		assertEquals("1 2024-05-01 12:00:00.0", group("u1"));
		// Removing an unread call lowers the count, and LastTime stays at the removed call's time.
		MissCallDetail.Remove(app, detail("c", "u1", "12:00:00.0", false, 0));
		assertEquals("0 2024-05-01 12:00:00.0", group("u1"));
		MissCallDetail.Remove(app, detail("a", "u1", "10:00:00.0", true, 0));
		MissCallDetail.Remove(app, detail("b", "u1", "11:00:00.0", true, 0));
		// The group goes once its last call is removed. u2's group is untouched.
		assertEquals("none", group("u1"));
		assertEquals("1 2024-05-01 12:00:00.0", group("u2"));
		// Removing by user and number drops the details too, so Id "d" can be added again.
		MissCallDetail.Remove(app, "u2", TEL);
		assertEquals("none", group("u2"));
		assertTrue(add("d", "u2", "12:00:00.0", true));
	}
}
