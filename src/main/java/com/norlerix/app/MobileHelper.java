/*
 * Places outgoing calls and keeps a per-user log of them in the callLog table. CallOut checks the
 * SIM, starts the call and hands the number to SaveCallData. On its own thread, SaveCallData
 * either bumps the existing row for that user and number or inserts a new one. Each write or
 * delete broadcasts Call_Out_Changed_Action so listeners can reload through GetCallLog, which
 * returns the 30 newest rows.
 */
package com.norlerix.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.CallLogInfo;
import com.norlerix.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MobileHelper
{
	public static final String Call_Out_Changed_Action = "Call_Out_Changed_Action";
	/**
	 * SaveCallData writes CallTime with this pattern and GetCallLog parses it back with the same
	 * one, so a row in any other shape makes the parse throw and stops the read.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat(			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
	public static void CallOut(final Activity activity, String telNo)
	{
		TelephonyManager tmg = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a ready SIM only a message is shown; no call is placed and nothing is logged.
		if (tmg.getSimState() != TelephonyManager.SIM_STATE_READY)
		{
			UIHelper.ShowMessage(activity, R.string.call_no_sim);
		}
		else
		{
			AppContext appContext = (AppContext) activity.getApplication();
			final UserInfo myUser = UserInfo.getInstall(appContext);
			// A null or blank number does nothing. The dial string goes through GetRelTel, while
			// the log keeps telNo as passed in.
			if (telNo != null && !"".equals(telNo.trim()))
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + StringUtil.GetRelTel(telNo)));
				activity.startActivity(intent);
				// Logged as soon as the call intent is started, whether or not the call connects.
				SaveCallData(activity, myUser, telNo);
			}
		}
	}

	private static void SaveCallData(final Activity activity,
			final UserInfo myUser, final String telNo)
	{
		Thread mthread = new Thread()
		{
			@Override
			public void run()
			{
				SQLiteDatabase dbHelper = null;
				Cursor cursor = null;
				try
				{
					dbHelper = DBHelper.GetDataBase(activity);

					String[] columns = { "Id", "CallCount" };
					String[] selectionArgs = { myUser.UserId, telNo };
					cursor = dbHelper
							.query("callLog", columns,
									"userId=? and CalledNum=?", selectionArgs,
									null, null, "CallTime desc");
					// A match means this user has called the number before; with CallTime desc the
					// newest such row is updated, e.g. CallCount 3 becomes 4 and CallTime becomes
					// now.
					if (cursor.moveToNext())
					{
						String Id = cursor.getString(0);
						int count = cursor.getInt(1);
						ContentValues cv = new ContentValues();
						Date date = new Date();
						cv.put("CallTime", format.format(date));
						cv.put("CallCount", count + 1);
						String[] whereArgs = { Id };
						dbHelper.update("callLog", cv, "Id=?", whereArgs);
					}
					else
					{
						// The address lookup runs only when a number is logged for the first time.
						String addr = AddressHelper.GetAddrByTelNo(telNo);
						ContentValues cv = new ContentValues();
						Date date = new Date();
						cv.put("Id", UUID.randomUUID().toString());
						cv.put("userId", myUser.UserId);
						cv.put("CallTime", format.format(date));
						cv.put("CalledNum", telNo);
						cv.put("CalledAddr", addr);
						cv.put("CallCount", 1);
						dbHelper.insert("callLog", null, cv);
					}

					Intent intent = new Intent();
					intent.setAction(Call_Out_Changed_Action);
					activity.sendBroadcast(intent);
				}
				catch (Exception e)
				{
					Log.e("CallOut", e.getMessage());
				}
				finally
				{
					// If GetDataBase or the query throws, cursor and dbHelper may still be null.
					if (cursor != null)
					{
						cursor.close();
					}
					if (dbHelper != null)
					{
						dbHelper.close();
					}
				}
			}
		};
		
		mthread.start();
	}

	/**
	 * Returns up to 30 rows, newest first; on any error it returns the rows read so far, possibly
	 * none, never null.
	 */
	public static List<CallLogInfo> GetCallLog(Context context, String userId)
	{
		List<CallLogInfo> list = new ArrayList<CallLogInfo>();
		SQLiteDatabase dbHelper = null;
		Cursor cursor = null;
		try
		{
			dbHelper = DBHelper.GetDataBase(context);
			String[] columns = { "Id", "UserId", "CallTime", "CalledNum",
					"CalledAddr", "CallCount" };
			String[] selectionArgs = { userId };
			cursor = dbHelper.query("callLog", columns, "userId=?",
					selectionArgs, null, null, "CallTime desc", "30");

			while (cursor.moveToNext())
			{

				CallLogInfo info = new CallLogInfo();

				info.Id = cursor.getString(0);
				info.UserId = cursor.getString(1);
				info.CallTime = format.parse(cursor.getString(2));
				info.CalledNum = cursor.getString(3);
				info.CalledAddr = cursor.getString(4);
				info.CallCount = cursor.getInt(5);
				list.add(info);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (dbHelper != null)
			{
				dbHelper.close();
			}
		}

		return list;
	}

	/**
	 * A non-matching Id still reports success. The database handle is closed after the delete.
	 */
	public static void DeleteMsg(final Activity activity, String Id)
	{
		try
		{
			SQLiteDatabase dbHelper = DBHelper.GetDataBase(activity);
			String[] whereArgs = { Id };
			try
			{
				dbHelper.delete("callLog", "Id=?", whereArgs);
			}
			finally
			{
				dbHelper.close();
			}
			UIHelper.ToastMessage(activity, R.string.com_str_remove_suc);
			Intent intent = new Intent();
			intent.setAction(Call_Out_Changed_Action);
			activity.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			UIHelper.ToastMessage(activity, R.string.com_str_remove_faild);
		}
	}

	/**
	 * Opens the SMS composer for telNo with strMsg prefilled; nothing is sent here.
	 */
	public static void SendMsg(Context context, String telNo, String strMsg)
	{
		Uri uri = Uri.parse("smsto:" + telNo);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", strMsg);
		context.startActivity(it);
	}
}
