/*
 * Shows the message and missed-call history with one caller and lets the user call back, send an
 * SMS, delete single entries and page in older entries. The caller's number, place, name and user
 * id come from the Intent into a MissCallGroup that the MissCallDetailAdapter loads against, and
 * load results come back through onDataInited and onShowMoreLoad. The list's tag holds the paging
 * state, and both the scroll listener and the load callbacks read and write it. A sent SMS goes
 * out through SmsManager, is reported to the server as "sendmsg" and is stored locally under one
 * shared id, so the sent-result broadcast and execute can find it again. Proximity readings,
 * listened to only between onResume and onPause, switch the audio mode and the top buttons'
 * clickability.
 */
package com.norlerix.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlerix.adapter.MissCallDetailAdapter;
import com.norlerix.adapter.PullBaseAdapter;
import com.norlerix.app.AddressHelper;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.AppMethod;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.MobileHelper;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.ContactsUtil;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallDetail;
import com.norlerix.model.MissCallGroup;
import com.norlerix.model.UserInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as its own adapter callback, address-lookup callback, HTTP callback and proximity listener,
 * so every asynchronous result arrives on one of the methods below.
 */
public class MissCallDetailActivity extends BaseActivity implements
		PullBaseAdapter.PullAdapterCallBack, AddressHelper.MobileCallBack,
		AppClient.HttpCallback, SensorEventListener {
	private View btnBack;
	private TextView txtTopMsg;
	private TextView contact_name;
	private TextView contact_dress;
	private View imgTel;
	private View imgMsg;
	private TextView lvNews_foot_more;
	private ProgressBar lvNews_foot_progress;
	private View lvNews_footer;
	private EditText txtMsg;
	private Button btnSend;
	private String send_msg;

	/**
	 * Built once in onCreate from the Intent extras and handed to the adapter, which loads the
	 * entries for this caller.
	 */
	private MissCallGroup group = null;
	/**
	 * True until the first load finishes, so only that load jumps to the last row.
	 */
	private boolean isFirst = true;
	private MissCallDetailAdapter adapter = null;
	private ListView lstview = null;
	private AppContext appContext;
	private Handler handler = new Handler();
	private LoadingDialog dlg_load = null;
	private AudioManager audioManager;
	private SensorManager mSensorManager;
	private Sensor mSensor;

	private MissCallDetail md;
	public final static String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so send results are heard for the
	 * whole life of the screen.
	 */
	private SMSSendResultReceiver mSMSReceiver = new SMSSendResultReceiver();
	private IntentFilter mSMSResultFilter = new IntentFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// 获得距离传感器，如果没有距离传感器mSensor=null
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Shown while an SMS is being sent and dismissed in execute when the "sendmsg" reply is
		// handled.
		this.dlg_load = new LoadingDialog(MissCallDetailActivity.this);
		this.dlg_load.setLoadText(R.string.submit_ing);
		setContentView(R.layout.page_calllog);

		this.appContext = (AppContext) getApplication();
		Intent intent = getIntent();
		group = new MissCallGroup();
		send_msg = getResources().getString(R.string.miss_call_send_msg);
		group.UserId = intent.getStringExtra("UserId");
		group.CallInTel = intent.getStringExtra("CallInTel");
		group.TelPlace = intent.getStringExtra("TelPlace");
		group.UserName = intent.getStringExtra("UserName");
		// The header image is looked up from the contacts by number, not passed in the Intent.
		group.HeaderImg = ContactsUtil.GetHeaderByTel(this, group.CallInTel);
		this.btnBack = findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.imgTel = findViewById(R.id.imgTel);
		this.imgMsg = findViewById(R.id.imgMsg);
		this.txtTopMsg = (TextView) findViewById(R.id.txtTopMsg);
		this.contact_name = (TextView) findViewById(R.id.contact_name);
		// Falls back to the formatted number when there is no name or the name is just the number
		// itself.
		if (StringUtil.isEmpty(group.UserName)
				|| group.UserName.equalsIgnoreCase(group.CallInTel)) {
			this.contact_name.setText(StringUtil.GetRelTel(group.CallInTel));
		} else {
			this.contact_name.setText(group.UserName);
		}
		this.contact_dress = (TextView) findViewById(R.id.contact_dress);
		// With no place passed in, the lookup runs through AddressHelper and the result is shown
		// by onMobileCallBack.
		if (group.TelPlace == null || group.TelPlace.length() == 0) {
			AddressHelper.GetAddrByTelNo(this, group.CallInTel);
		} else {
			this.contact_dress.setText(group.TelPlace);
		}
		lstview = (ListView) findViewById(R.id.lstview);

		lvNews_footer = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		lvNews_foot_more = (TextView) lvNews_footer
				.findViewById(R.id.listview_foot_more);
		lvNews_foot_progress = (ProgressBar) lvNews_footer
				.findViewById(R.id.listview_foot_progress);
		// The footer layout is added as a header, so "load more" sits above the entries and older
		// entries page in at the top; this is also why list positions are one ahead of adapter
		// positions.
		lstview.addHeaderView(lvNews_footer);

		lstview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (adapter.getCount() == 0)
					return;
				boolean scrollEnd = false;
				try {
					// Scrolling counts as reaching the end only when the header row is the first
					// visible row; an exception leaves scrollEnd false.
					if (view.getPositionForView(lvNews_footer) == view
							.getFirstVisiblePosition())
						scrollEnd = true;
				} catch (Exception ex) {

				}
				int lvDataState = StringUtil.toInt(lstview.getTag());
				// 1: more data available, 2: loading
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					// Setting the loading state first stops further scrolls from starting a second
					// load before this one reports back.
					lstview.setTag(UIHelper.LISTVIEW_DATA_LOADING);
					lvNews_foot_more.setText(com.norlerix.comm.R.string.load_ing);
					lvNews_foot_progress.setVisibility(View.VISIBLE);
					adapter.ShowMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		adapter = new MissCallDetailAdapter(this, this, this.appContext, group);
		lstview.setOnItemLongClickListener(itemLongClickListener);
		lstview.setAdapter(adapter);
		adapter.InitData();

		View sendly = findViewById(R.id.sendly);
		this.txtMsg = (EditText) sendly.findViewById(R.id.txtMsg);
		this.btnSend = (Button) sendly.findViewById(R.id.btnSend);
		// The send bar is only for numbers that pass IsPhone; otherwise it is hidden and has no
		// click listener.
		if (StringUtil.IsPhone(group.CallInTel))
			btnSend.setOnClickListener(this.sendListener);
		else
			sendly.setVisibility(View.GONE);
		mSMSResultFilter.addAction(SENT_SMS_ACTION);
		registerReceiver(mSMSReceiver, mSMSResultFilter);
	}

	public void btnCallOut(View v) {
		try {
			// Any failure to start the call is printed and otherwise ignored.
			MobileHelper.CallOut(this, this.group.CallInTel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void btnSendMsg(View v) {
		// The caller's number, place and name are passed on so PersonActivity can show the same
		// contact.
		Intent intent = new Intent(this, PersonActivity.class);
		intent.putExtra("telnum", group.CallInTel);
		intent.putExtra("addr", group.TelPlace);
		intent.putExtra("uname", group.UserName);
		startActivity(intent);
	}

	public void btnJoin(View v) {
		AppMethod.SendShare(this);
	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 is the header row, so subtracting 1 gives the row index among entries,
			// and a long press on the header is ignored.
			int pos = position - 1;
			if (pos >= 0) {
				try {
					if (pos < adapter.getCount()) {
						// Rows are shown in the reverse of adapter order, so the index is
						// mirrored: with 5 entries, list position 1 gives row 0 and adapter index
						// 4.
						pos = adapter.getCount() - pos - 1;
						final MissCallDetail detail = (MissCallDetail) adapter.getItem(pos);
						String msg = getResources().getString(
								R.string.record_log_detail_delete_content);
						String title = getResources().getString(
								R.string.miss_call_delete_title);
						UIHelper.ShowMessage(MissCallDetailActivity.this,
								title, msg, UIHelper.MessageType.Quest,
								new UIHelper.CallBack() {
									@Override
									public void OnClick(UIHelper.CloseType closeType) {
										if (closeType == UIHelper.CloseType.Submit) {
											HashMap<String, String> params = new HashMap<String, String>();
											// dtype "0" tells execute to remove one item; items
											// holds the id in single quotes, which execute strips
											// again.
											params.put("rtype", "item");
											params.put("dtype", "0");
											params.put("items", "'"
													+ detail.Id + "'");
											// isNew is true for an unread entry, so execute can
											// send a read broadcast after the server confirms the
											// deletion.
											params.put(
													"isNew",
													String.valueOf(
															!detail.ReadState));
											AppClient
													.SendRequest(
															MissCallDetailActivity.this.appContext,
															"removemisscall",
															params,
															MissCallDetailActivity.this,
															true);
										}
									}
								});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any playback from the adapter when the screen is no longer visible.
		this.adapter.StopPlay();
	}

	@Override
	public void onDataInited(boolean isSuccess) {
		try {
			// A finished load leaves the loading state: with no network or on failure the tag goes
			// back to 1, so the next scroll to the top tries again.
			if (StringUtil.toInt(this.lstview.getTag()) == UIHelper.LISTVIEW_DATA_LOADING)
				this.lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
			// Tag states after a load: on success with network, EMPTY when there are no entries,
			// FULL when the adapter holds totalSize entries, otherwise MORE; without network or on
			// failure only the footer text changes.
			if (isSuccess) {
				if (!AppContext.isNetworkConnected(this.appContext))
					this.lvNews_foot_more.setText(R.string.load_nonetwork);
				else {
					if (this.adapter.getCount() == 0) {
						this.lstview.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
						this.lvNews_foot_more.setText(R.string.load_empty);
						this.lvNews_foot_progress.setVisibility(View.GONE);
					} else if (adapter.totalSize == adapter.getCount()) {
						this.lstview.setTag(UIHelper.LISTVIEW_DATA_FULL);
						this.lvNews_foot_more.setText(R.string.load_full);
						this.lvNews_foot_progress.setVisibility(View.GONE);
					} else
						this.lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
				}
			} else
				this.lvNews_foot_more.setText(R.string.load_error);
			// The first load selects the last row so the newest entry shows; later loads select
			// row 1, the first entry just below the header.
			if (this.isFirst) {
				isFirst = false;
				this.lstview.setSelection(this.lstview.getCount() - 1);
			} else
				this.lstview.setSelection(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onShowMoreLoad(boolean isSuccess) {
		// A "show more" load ends the same way as the first load, so both share one handler.
		this.onDataInited(isSuccess);
	}

	/**
	 * 发短信
	 */
	public View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TelephonyManager tmg = (TelephonyManager) MissCallDetailActivity.this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// No ready SIM means no SMS can go out, so the user is told and nothing is sent.
			if (tmg.getSimState() != TelephonyManager.SIM_STATE_READY)
				Toast.makeText(MissCallDetailActivity.this,
						R.string.record_log_send_nosd, Toast.LENGTH_LONG)
						.show();
			else {
				String strMsg = txtMsg.getText().toString();
				if (strMsg.length() == 0)
					Toast.makeText(MissCallDetailActivity.this,
							R.string.record_log_send_msg_null,
							Toast.LENGTH_LONG).show();
				else {
					// The button stays disabled and the dialog shown until execute handles the
					// server's "sendmsg" reply.
					btnSend.setEnabled(false);
					txtMsg.setText("");
					dlg_load.show();
					// One random id ties together the sent-result PendingIntent, the server record
					// (pkId) and the local record, so the result broadcast can mark the right
					// item.
					final String strId = UUID.randomUUID().toString();
					String telNo = StringUtil.GetRelTel(group.CallInTel);
					UserInfo myUser = UserInfo
							.getInstall(MissCallDetailActivity.this.appContext);
					SmsManager smsManager = SmsManager.getDefault();
					Intent intent = new Intent(SENT_SMS_ACTION);
					intent.putExtra("strId", strId);
					// A request code of its own keeps each message's id in its own PendingIntent.
					PendingIntent sentIntent = PendingIntent.getBroadcast(
							getApplicationContext(), strId.hashCode(), intent, 0);
					// The SMS text is the send_msg resource formatted with the typed text, while
					// the server and the local record keep only the typed text.
					String sendMsg = String.format(send_msg, strMsg);
					smsManager.sendTextMessage(telNo, null, sendMsg,
							sentIntent, null);
					// The same timestamp goes to the server and the local record so both show one
					// send time.
					Date ctime = new Date();
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("pkId", strId);
					params.put("msg", strMsg);
					params.put("revTel", telNo);
					params.put("callTime", MissCallDetail.format.format(ctime));
					params.put("enumber", myUser.Enumber);
					AppClient.SendRequest(MissCallDetailActivity.this.appContext,
							"sendmsg", params, MissCallDetailActivity.this, true);

					// The new entry is added as sent (SendNote true) before the result is known;
					// SMSSendResultReceiver clears that flag if sending fails.
					md = new MissCallDetail();
					md.Id = strId;
					md.Content = strMsg;
					md.CallTime = ctime;
					md.CreateTime = md.CallTime;
					md.NoteType = 1;
					md.ReadState = true;
					md.TelNum = telNo;
					md.UserId = group.UserId;
					md.SendNote = true;
					MissCallDetail.Add(MissCallDetailActivity.this, md);
					adapter.AddItem(md);
					adapter.notifyDataSetChanged();
					// Jumps to the last row so the just-sent message is visible.
					lstview.setSelection(lstview.getCount() - 1);
				}
			}
		}
	};

	/**
	 * Any result code other than RESULT_OK counts as a failure, which is reported with a toast.
	 */
	class SMSSendResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean state = false;
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				state = true;
				Toast.makeText(MissCallDetailActivity.this,
						R.string.record_log_send_msg_suc, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				Toast.makeText(MissCallDetailActivity.this,
						R.string.record_log_send_msg_faild, Toast.LENGTH_LONG)
						.show();
				break;
			}
			// Only a failure updates the stored item: the message whose id the result carries.
			String strId = intent.getStringExtra("strId");
			if (!state && strId != null) {
				MissCallDetail.SetSendState(context, strId, state);
				MissCallDetail detail = adapter.GetItem(strId);
				if (detail != null) {
					detail.SendNote = state;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onMobileCallBack(String TelNo, String addr) {
		// Address results for any other number are ignored, so a late lookup cannot show the wrong
		// place.
		if (TextUtils.equals(this.group.CallInTel, TelNo)) {
			this.contact_dress.setText(addr);
		}
	}

	@Override
	public void execute(HashMap<String, String> params, JSONObject json) {
		// Which request is being answered comes from the "method" entry in params; an exception,
		// such as a null method or a missing JSON field, is printed and the reply dropped.
		String method = params.get("method");
		try {
			if (method.equalsIgnoreCase("removemisscall")) {
				if (json != null && json.getBoolean("state")) {
					// The delete request built on long press always sends dtype "0", so from this
					// screen only the single-item branch runs; any other value removes every entry
					// for this user and number.
					int dtype = Integer.valueOf(params.get("dtype"));
					String strId = params.get("items").replace("'", "");
					if (dtype == 0) {
						MissCallDetail detail = this.adapter.GetItem(strId);
						// The local record is removed as well as the adapter row, so the entry
						// stays gone after a reload.
						MissCallDetail.Remove(this, detail);
						this.adapter.RemoveItem(strId);
					} else {
						MissCallDetail.Remove(this, this.group.UserId,
								this.group.CallInTel);
						this.adapter.ClearItem();
					}
					this.adapter.notifyDataSetChanged();
					UIHelper.ToastMessage(this, R.string.com_str_remove_suc);
					if (params.get("isNew").equalsIgnoreCase("true")) {
						this.adapter.SendReadBroad(1);
					}
				} else
					UIHelper.ToastMessage(this, R.string.com_str_remove_faild);
			} else if (method.equalsIgnoreCase("sendmsg")) {
				// Re-enables sending whatever the reply says; the outcome of the SMS itself is
				// reported by the broadcast receiver.
				this.btnSend.setEnabled(true);
				this.dlg_load.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first reading after creation only sets the tag and is otherwise ignored; the tag
		// stays set, so every later reading is acted on.
		if (this.txtTopMsg.getTag() != null) {
			AudioManager mg = (AudioManager) this
					.getSystemService(AUDIO_SERVICE);
			// With a wired headset plugged in, the audio mode and buttons are left as they are.
			if (mg.isWiredHeadsetOn()) {
				return;
			}
			float distance = event.values[0];
			// A reading equal to the sensor's maximum range means nothing is near: with a range of
			// 5.0, 5.0 gives normal mode and 0.0 gives in-call mode, replay through the adapter
			// and locked buttons.
			if (distance == mSensor.getMaximumRange()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				this.txtTopMsg
						.setText(R.string.log_audio_model_01);
				this.unLockScreen();
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				this.txtTopMsg
						.setText(R.string.log_audio_model_02);
				this.adapter.RePlay();
				this.lockScreen();
			}
			this.txtTopMsg.setVisibility(View.VISIBLE);
			// Removing the pending hide before posting it again keeps the message up for 3 seconds
			// after the latest reading.
			this.handler.removeCallbacks(runnable);
			this.handler.postDelayed(runnable, 3000);
		} else {
			this.txtTopMsg.setTag("1");
		}
	}

	@Override
	protected void onPause() {
		// Paired with onResume so the sensor is only listened to while the screen is in the
		// foreground; the audio mode goes back to normal until the next reading.
		mSensorManager.unregisterListener(this);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Proximity readings start again each time the screen comes to the front, undoing the
		// unregister in onPause.
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(mSMSReceiver);
		super.onDestroy();
	}

	/**
	 * Hides the audio-mode message posted by onSensorChanged.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			txtTopMsg.setVisibility(View.GONE);
		}
	};

	/**
	 * Undoes lockScreen once the phone is moved away from the ear.
	 */
	public void unLockScreen() {
		this.imgTel.setClickable(true);
		this.imgMsg.setClickable(true);
		this.btnBack.setClickable(true);
	}

	/**
	 * Stops the top buttons taking taps while the phone is held to the ear.
	 */
	public void lockScreen() {
		this.imgTel.setClickable(false);
		this.imgMsg.setClickable(false);
		this.btnBack.setClickable(false);
	}
}
