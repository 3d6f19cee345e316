/*
 * Keeps per-call rows in MissCallDetail and one summary row per user and number in MissCallCount,
 * in step within the local SQLite database. Add either inserts a new detail and creates or updates
 * the matching summary, or only refreshes the call time of an existing detail. Remove and
 * UpdateState recount the unread rows after deleting rows or marking them read. Each method opens
 * its own database handle through DBHelper.GetDataBase and closes it before returning. Dates are
 * stored as text in the shared format.
 */
package com.norlerix.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlerix.comm.util.ContactsUtil;
import com.norlerix.comm.util.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MissCallDetail extends Entity {

	private static final long serialVersionUID = 1L;

	public String Id;

	public String UserId;

	public String TelNum;

	public String VoxFile;

	public int Duration;

	public int CallType;

	public int CallInState;

	public int NoteType;

	public String Content;

	public boolean HasVoice;

	public boolean ReadState;

	public Date CreateTime;

	public Date CallTime;

	public boolean SendNote;

	/**
	 * Used both to write and to parse every date column, so the stored text must match this
	 * pattern.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

	/**
	 * Returns true only when a new detail row is inserted. If the Id already exists, only its
	 * CallTime is updated, through SetRevTime, which opens and closes its own handle, and the
	 * method returns false.
	 */
	public static boolean Add(Context context, MissCallDetail detail) {
		SQLiteDatabase dbHelper = null;
		Cursor c_detail = null;
		boolean result = false;
		Cursor c_exist = null;
		try {
			dbHelper = DBHelper.GetDataBase(context);
			String sql = "select Id from MissCallDetail where Id=?";
			c_detail = dbHelper.rawQuery(sql, new String[] { detail.Id });
			if (c_detail.moveToNext()) {
				// already stored: only refresh the call time
				String strId = c_detail.getString(0);
				SetRevTime(context, strId, detail.CallTime);
			} else {
				// This value may be replaced below by a later LastTime that is already in the
				// summary row.
				String callTime = format.format(detail.CallTime);
				String createTime = format.format(detail.CreateTime);
				ContentValues cv = new ContentValues();
				cv.put("Id", detail.Id);
				cv.put("UserId", detail.UserId);
				cv.put("TelNum", detail.TelNum);
				cv.put("VoxFile", detail.VoxFile);
				cv.put("Duration", detail.Duration);
				cv.put("CallInState", detail.CallInState);
				cv.put("NoteType", detail.NoteType);
				cv.put("Content", detail.Content);
				cv.put("ReadState", detail.ReadState);
				cv.put("CallTime", callTime);
				cv.put("CreateTime", createTime);
				// New rows always start with SendNote set to true, whatever the detail holds.
				cv.put("SendNote", true);
				dbHelper.insert("MissCallDetail", null, cv);

				String UserName = ContactsUtil.GetDisplayNameByTel_2(context, detail.TelNum);
				String sql_exist = "select NewCount,LastTime from MissCallCount where UserId=? and TelNum=? limit 1";
				c_exist = dbHelper.rawQuery(sql_exist, new String[] { detail.UserId, detail.TelNum });
				if (c_exist.moveToNext()) {
					int NewCount = c_exist.getInt(0);
					String strTime = c_exist.getString(1);
					Date oldTime;
					// Keeps LastTime as the later of the stored time and this call's time. If
					// parsing fails, the new call time is used.
					try {
						oldTime = format.parse(strTime);
						if (oldTime.after(detail.CallTime))
							callTime = format.format(oldTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ContentValues cv2 = new ContentValues();
					cv2.put("UserName", UserName);
					// An unread call adds one to the count, so 2 becomes 3. A read call leaves the
					// count as it is.
					if (!detail.ReadState)
						NewCount++;
					cv2.put("NewCount", NewCount);
					// Any call with a positive duration is stored as type 1, so a duration of 12
					// gives 1 and a duration of 0 gives 0.
					cv2.put("CallType", detail.Duration > 0 ? 1 : 0);
					cv2.put("LastTime", callTime);
					String whereClause = "UserId=? and TelNum=?";
					String[] whereArgs = new String[] { detail.UserId, detail.TelNum };
					dbHelper.update("MissCallCount", cv2, whereClause, whereArgs);
				} else {
					ContentValues cv2 = new ContentValues();
					cv2.put("UserId", detail.UserId);
					cv2.put("TelNum", detail.TelNum);
					cv2.put("UserName", UserName);
					// A first summary row starts with a count of 1 if the call is unread and 0 if
					// it is read.
					cv2.put("NewCount", detail.ReadState ? 0 : 1);
					cv2.put("Address", "");
					cv2.put("CallType", detail.Duration > 0 ? 1 : 0);
					cv2.put("LastTime", callTime);
					dbHelper.insert("MissCallCount", null, cv2);
				}
				result = true;
			}
		} finally {
			// Cursors are closed before the database, on both the success path and the exception
			// path.
			if (c_detail != null)
				c_detail.close();
			if (c_exist != null)
				c_exist.close();
			if (dbHelper != null)
				dbHelper.close();
		}
		return result;
	}

	/**
	 * Changes only the SendNote column of one detail row and leaves the summary table untouched.
	 */
	public static void SetSendState(Context context, String strId, boolean state) {
		SQLiteDatabase dbHelper = DBHelper.GetDataBase(context);
		ContentValues cv = new ContentValues();
		cv.put("SendNote", state);
		String whereClause = "Id=?";
		String[] whereArgs = { strId };
		dbHelper.update("MissCallDetail", cv, whereClause, whereArgs);
		dbHelper.close();
	}

	/**
	 * Overwrites CallTime for one detail row. The summary's LastTime is not updated here.
	 */
	public static void SetRevTime(Context context, String strId, Date cTime) {
		String callTime = format.format(cTime);
		SQLiteDatabase dbHelper = DBHelper.GetDataBase(context);
		ContentValues cv = new ContentValues();
		cv.put("CallTime", callTime);
		String whereClause = "Id=?";
		String[] whereArgs = { strId };
		dbHelper.update("MissCallDetail", cv, whereClause, whereArgs);
		dbHelper.close();
	}

	/**
	 * Deletes one detail row, then recounts the rows for the same user and number. If 3 rows
	 * remain and 1 is unread, NewCount becomes 1. If none remain, the summary row is deleted.
	 */
	public static void Remove(Context context, MissCallDetail detail) {
		SQLiteDatabase dbHelper = null;
		Cursor c_count = null;
		try {
			dbHelper = DBHelper.GetDataBase(context);
			dbHelper.delete("MissCallDetail", "Id=?", new String[] { detail.Id });
			// The CASE gives 1 for unread rows and null otherwise, and COUNT skips nulls, so the
			// second column counts rows where ReadState is 0.
			String sql_count = "select COUNT(*) Total,COUNT(case when(ReadState=0) then 1 else null end) NewCount FROM MissCallDetail WHERE UserId=? AND TelNum=?";
			c_count = dbHelper.rawQuery(sql_count, new String[] { detail.UserId, detail.TelNum });
			if (c_count.moveToNext()) {
				int total = c_count.getInt(0);
				int newcount = c_count.getInt(1);
				if (total > 0) {
					ContentValues values = new ContentValues();
					values.put("NewCount", newcount);
					dbHelper.update("MissCallCount", values, "UserId=? AND TelNum=?", new String[] { detail.UserId, detail.TelNum });
				} else {
					dbHelper.delete("MissCallCount", "UserId=? AND TelNum=?", new String[] { detail.UserId, detail.TelNum });
				}
			}
		} finally {
			if (c_count != null)
				c_count.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}

	/**
	 * Deletes every detail row and the summary row for this user and number, with no recount
	 * needed.
	 */
	public static void Remove(Context context, String userId, String telNum) {
		SQLiteDatabase dbHelper = DBHelper.GetDataBase(context);
		dbHelper.delete("MissCallDetail", "userId=? and telNum=?", new String[] { userId, telNum });
		dbHelper.delete("MissCallCount", "UserId=? AND TelNum=?", new String[] { userId, telNum });
		dbHelper.close();
	}

	/**
	 * Marks the listed details as read, then sets NewCount to the number of rows still unread for
	 * this pair. Unlike Remove, it never deletes the summary row.
	 */
	public static void UpdateState(Context context, String userId, String telNum, String items) {
		SQLiteDatabase dbHelper = null;
		Cursor c_count = null;
		try {
			dbHelper = DBHelper.GetDataBase(context);
			ContentValues cv = new ContentValues();
			cv.put("ReadState", true);
			// items is placed into the SQL text as it is, so it must already form a valid IN list
			// of Id values.
			String whereClause = "Id in(" + items + ")";
			dbHelper.update("MissCallDetail", cv, whereClause, null);
			String sql_count = "select COUNT(*) FROM MissCallDetail WHERE ReadState=0 AND UserId=? AND TelNum=?";
			c_count = dbHelper.rawQuery(sql_count, new String[] { userId, telNum });
			if (c_count.moveToNext()) {
				int newcount = c_count.getInt(0);
				ContentValues values = new ContentValues();
				values.put("NewCount", newcount);
				dbHelper.update("MissCallCount", values, "UserId=? AND TelNum=?", new String[] { userId, telNum });
			}
		} finally {
			if (c_count != null)
				c_count.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}
}
