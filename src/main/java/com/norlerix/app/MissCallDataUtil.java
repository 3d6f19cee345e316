/*
 * Fetches missed-call records from the server into the local MissCallDetail table for the
 * signed-in user and reports them to the UI. doInitMethod runs one worker thread that first pages
 * back through older records, then makes one request for records newer than the latest stored one.
 * That check sets the shared fields hasNew and exist and posts to TaskHandler. On its looper
 * thread, TaskHandler broadcasts Fixed_Info_Changed_Action and notifies; when the server reports
 * the account gone, it stops further checks and opens the logout dialog, which leads to a fresh
 * login or to closing the app.
 */
package com.norlerix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.norlerix.comm.app.AppManager;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallDetail;
import com.norlerix.sutil.LoginUtil;
import com.norlerix.view.LoginActivity;
import com.norlerix.view.MainActivity;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissCallDataUtil
{
	public static String Fixed_Info_Changed_Action = "Fixed_Info_Changed_Action";
	private static final SimpleDateFormat format = new SimpleDateFormat(			"yyyy-MM-dd HH:mm:ss.S");
	/**
	 * Static, so only one logout dialog can be open across all instances; alertExit sets it and
	 * the dialog callback clears it after any choice.
	 */
	private static boolean isShow = false;
	private String tag = "MissCallBaseUtil";
	public TaskHandler mHandler = null;
	private AppContext context = null;
	private AppConfig config = null;
	private LoadingDialog dlg_load = null;
	private boolean isRun = false;
	/**
	 * Account status taken from the server's "e" field: 1 keeps running, while 0 clears userId and
	 * triggers the logout dialog; doInitMethod resets it to 1.
	 */
	private int exist = 1;
	/**
	 * Set to 1 when the latest doCheckState stored at least one record that MissCallDetail.Add
	 * reported as added; TaskHandler reads it to decide whether to notify.
	 */
	public int hasNew = 0;

	public MissCallDataUtil(AppContext context)
	{
		// TaskHandler uses Handler's default constructor, which binds to the current thread's
		// Looper, so this object must be built on a thread that has one, such as the main thread.
		mHandler = new TaskHandler(this);
		this.context = context;
		this.config = AppConfig.getAppConfig(this.context);
	}

	public void doInitMethod()
	{
		// GetNewMissCall returns at once while isRun is false; TaskHandler clears it when the
		// account is reported gone.
		isRun = true;
		exist = 1;
		Thread thread = new Thread()
		{
			public void run()
			{
				GetOldMissCall();
				GetNewMissCall();
			}
		};

		thread.start();
	}

	public void GetOldMissCall()
	{
		try
		{
			String loginId = config.get("userId", "");
			boolean isFinish = false;
			// Pages backwards in time using the oldest stored CallTime until the server returns an
			// empty list. The loop also ends when userId is cleared, or when a request fails (null
			// or state false); the next start pages on from the oldest stored record.
			while (!isFinish && loginId.length() > 0)
			{
				Log.i(tag, "GetOldMissCall");
				HashMap<String, String> params = new HashMap<String, String>();
				// Oldest stored CallTime for this user, or an empty string when the user has no
				// rows yet.
				String lastTime = getMaxOrMinTime(false);
				params.put("t", lastTime);

				JSONObject json = AppClient.SendRequest(context, "old", params, null);
				if (json != null && json.getBoolean("state"))
				{
					JSONArray result = json.getJSONArray("result");

					if (result.length() > 0)
					{
						for (int i = 0; i < result.length(); i++)
						{
							JSONObject md = result.getJSONObject(i);
							// AppClient put the signed-in "userId" into params.
							String userId = params.get("userId");
							AddMissCall(md, userId);
						}
						Intent bintent = new Intent();
						bintent.setAction(MissCallDataUtil.Fixed_Info_Changed_Action);
						context.sendBroadcast(bintent);
						Log.i("BackTask", "收到新消息");
					}
					else
					{
						isFinish = true;
					}
				}
				else
				{
					isFinish = true;
				}
				loginId = config.get("userId", "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps one server record to a MissCallDetail and stores it. The message text is URL-decoded as
	 * UTF-8, and both times are parsed with format. A missing key or a time in another shape
	 * throws, which in GetOldMissCall ends the whole paging loop through its outer catch.
	 * doCheckState counts a true result from MissCallDetail.Add as a new record.
	 */
	private boolean AddMissCall(JSONObject md, String userId) throws Exception
	{
		MissCallDetail detail = new MissCallDetail();
		detail.Id = md.getString("id");
		detail.UserId = userId;
		detail.TelNum = StringUtil.GetRelTel(md.getString("tel"));
		detail.VoxFile = md.getString("file");
		detail.Duration = md.getInt("dlen");
		detail.CallInState = md.getInt("ctype");
		detail.NoteType = md.getInt("ntype");
		detail.Content = URLDecoder.decode(md.getString("msg"), "UTF-8");
		detail.ReadState = md.getBoolean("rstate");
		detail.CallTime = format.parse(md.getString("time"));
		detail.CreateTime = format.parse(md.getString("atime"));
		return MissCallDetail.Add(context, detail);
	}

	public void GetNewMissCall()
	{
		String userId = config.get("userId", "");
		if (!isRun || userId.length() <= 0)
		{
			return;
		}

		try
		{
			doCheckState();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs min or max over CallTime for the current user and returns it as text. An aggregate
	 * without GROUP BY yields one row even when nothing matches, holding NULL, so an empty table
	 * gives an empty string. Each call opens and closes its own database handle.
	 */
	private String getMaxOrMinTime(boolean isMax)
	{
		String lastTime = "";
		SQLiteDatabase dbHelper = null;
		Cursor cursor = null;
		try
		{
			String userId = config.get("userId", "");
			dbHelper = DBHelper.GetDataBase(this.context);
			String sql_last = "select min(CallTime) from MissCallDetail where userid=?";
			if (isMax)
			{
				sql_last = "select max(CallTime) from MissCallDetail where userid=?";
			}
			cursor = dbHelper.rawQuery(sql_last, new String[] { userId });
			if (cursor.moveToNext())
			{
				String time = cursor.getString(0);
				if (time != null)
				{
					lastTime = time;
				}
			}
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

		return lastTime;
	}

	/**
	 * Sends the device id and the newest stored CallTime to the "r" endpoint, which answers with
	 * newer records and the account status. If the status is 0, userId is cleared so the paging
	 * loop and later checks stop. The handler is messaged only when there is something to show, so
	 * the UI work runs on its looper thread rather than on this worker.
	 */
	public void doCheckState() throws Exception
	{
		hasNew = 0;

		String lastTime = getMaxOrMinTime(true);

		String deviceUId = config.get("deviceUId", "");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("d", deviceUId);
		params.put("t", lastTime);
		JSONObject json = AppClient.SendRequest(context, "r", params, null);
		if (json != null && json.getBoolean("state"))
		{
			JSONObject result = json.getJSONObject("result");
			exist = result.getInt("e");

			JSONArray items = result.getJSONArray("r");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject md = items.getJSONObject(i);
				String userId = params.get("userId");
				if (AddMissCall(md, userId))
				{
					hasNew = 1;
				}
			}

			if (exist == 0)
			{
				config.set("userId", "");
			}
			if (exist == 0 || hasNew == 1)
			{
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	private void alertExit()
	{
		// Close and Cancel both wipe the saved userId and password, stop BackTask and finish every
		// activity; Submit starts a new login.
		if (!isShow)
		{
			isShow = true;
			Resources res = context.getResources();
			String strTitle = res.getString(R.string.com_str_lgout_title);
			String strMsg = res.getString(R.string.com_str_lgout_msg);
			String submit = res.getString(R.string.com_str_relogin);
			String cancle = res.getString(R.string.com_str_lgout_exit);

			UIHelper.ShowMessage(context, strTitle, strMsg, submit, cancle,
					UIHelper.MessageType.Quest, true, new UIHelper.CallBack()
					{
						@Override
						public void OnClick(UIHelper.CloseType type)
						{
							switch (type)
							{
							case Close:
							case Cancel:
								try
								{
									config.set("userId", "");
									config.set("upwd", "");
									BackTask.actionStop(context);
									AppManager.getAppManager().finishAllActivity();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								break;

							case Submit:
								ajaxLogin();
								break;

							default:
								break;
							}
							isShow = false;
						}
					});
		}
	}

	/**
	 * 执行用户登录方法
	 */
	private void ajaxLogin()
	{
		try
		{
			// loginBack dismisses and clears this dialog when the login answer arrives.
			// TYPE_SYSTEM_ALERT is set because the dialog is shown from the application context,
			// not from an activity.
			LoginUtil.ajaxLogin(context, loginBack);
			dlg_load = new LoadingDialog(context);
			dlg_load.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dlg_load.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A failed answer or an exception sends the user to LoginActivity, while success restarts
	 * BackTask; the loading dialog is closed in every case.
	 */
	private AppClient.HttpCallback loginBack = new AppClient.HttpCallback()
	{
		@Override
		public void execute(HashMap<String, String> params, JSONObject json)
		{
			try
			{
				if (json == null || !json.getBoolean("state"))
				{
					ReLogin();
				}
				else
				{
					BackTask.actionStart(context);
				}
			}
			catch (Exception e)
			{
				ReLogin();
			}
			finally
			{
				if (dlg_load != null)
				{
					dlg_load.dismiss();
					dlg_load = null;
				}
			}
		}
	};

	/**
	 * Stops background checking, closes the current activity and opens LoginActivity;
	 * FLAG_ACTIVITY_NEW_TASK is needed because it is started from the application context.
	 */
	private void ReLogin()
	{
		Toast.makeText(context, R.string.login_msg_str_03, Toast.LENGTH_LONG)
				.show();

		BackTask.actionStop(context);
		AppManager.getAppManager().finishActivity();

		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Posts notification id 0, which opens MainActivity with the clearcall extra on a cleared
	 * stack. Reusing id 0 replaces any earlier notification. When the app is in the foreground,
	 * notfiy_cancle on mHandler removes it again 3000 ms later.
	 */
	private void Notify(String text)
	{
		NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("clearcall", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,	intent, PendingIntent.FLAG_IMMUTABLE);

		int icon = R.drawable.logo;
		String title = context.getResources().getString(R.string.notify_msg_title_01);
		Notification n = new Notification();
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_ALL;
		n.icon = icon;
		n.when = System.currentTimeMillis();
		n.setLatestEventInfo(context, title, text, contentIntent);
		mNotifMan.notify(0, n);

		if (AppManager.isRunningForeground(context))
		{
			mHandler.postDelayed(notfiy_cancle, 3000);
		}
	}

	private Runnable notfiy_cancle = new Runnable() {
		public void run()
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
		}
	};

	/**
	 * Non-static inner class: after checking the weak reference, it reads hasNew, exist and
	 * context of the enclosing instance directly.
	 */
	class TaskHandler extends Handler
	{
		private WeakReference<MissCallDataUtil> reference;

		public TaskHandler(MissCallDataUtil owner)
		{
			reference = new WeakReference<MissCallDataUtil>(owner);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MissCallDataUtil owner = reference.get();
			if (owner != null)
			{
				if (hasNew == 1)
				{
					Intent bintent = new Intent();
					bintent.setAction(Fixed_Info_Changed_Action);
					context.sendBroadcast(bintent);

					String text = context.getResources().getString(R.string.notity_receive_new);
					Notify(text);
				}

				// Clearing isRun before the dialog keeps GetNewMissCall from requesting again
				// while the user decides.
				if (exist == 0)
				{
					isRun = false;
					alertExit();
				}
			}
		}
	}
}
