/*
 * Manages a list of short voice greetings: the user holds a button to record a clip of up to 20
 * seconds, names and uploads it, plays clips back, deletes their own, and picks one as the
 * default. The adapter loads the list. After a successful load the fragment asks the server for
 * the current default and shows its name. Recording state lives in the tags of the progress view
 * and its counter text, which the countdown runnable, the button listener and FinishRecord read
 * and reset. Replies to the default-state requests come to the fragment's own execute, while the
 * callback field handles add, delete and set replies.
 */
package com.norlerix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norlerix.adapter.DindinyuAdapter;
import com.norlerix.adapter.PullBaseAdapter;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.MediaUtil;
import com.norlerix.comm.widget.DrawableStateButton;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.comm.widget.PullToRefreshListView;
import com.norlerix.comm.widget.WindowDialog;
import com.norlerix.dindin.R;
import com.norlerix.model.DindinyuInfo;
import com.norlerix.model.UserInfo;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 定标语
 */
public class DindinyuFragment extends Fragment implements PullBaseAdapter.PullAdapterCallBack, AppClient.HttpCallback{
	private PullToRefreshListView lstview;
	private DindinyuAdapter adapter;
	private AppContext appContext;
	private LoadingDialog dlg_load = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getActivity().getApplication();
		dlg_load = new LoadingDialog(getActivity());
		dlg_load.setLoadText(R.string.submit_ing);
	}

	/**
	 * Window that hosts the recording progress view while the button is held.
	 */
	private WindowDialog winDialog;
	private TextView txtProg;
	private View viewProg;
	/**
	 * Posts the once-a-second countdown ticks and the runnable that re-enables the record button.
	 */
	private Handler handlerProg = new Handler();
	private String strProg;
	private MediaUtil mediaUtil;
	private DrawableStateButton voice_record;
	/**
	 * Path of the temporary recording file; it stays null until the button is first pressed while
	 * the recorder is idle.
	 */
	private String mfile;
	private Dialog dialog_save_record;
	private TextView txtName;
	private ImageView imgTest;
	/**
	 * The greeting currently shown as the default; it is replaced by server replies, by a
	 * successful set, or by an activity result.
	 */
	public DindinyuInfo dfmodel;
	/**
	 * Sent as typeId with every state, get and set request.
	 */
	private int typeId = 1;
	/**
	 * Candidate picked by SetDefault; it becomes dfmodel only when the setdindin reply reports
	 * success.
	 */
	private DindinyuInfo pfmodel;
	private View lyRecord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_dindinyu, null, false);
		lyRecord=view.findViewById(R.id.lyRecord);
		mediaUtil = new MediaUtil(getActivity());

		winDialog = new WindowDialog(getActivity());
		viewProg = inflater.inflate(R.layout.dailog_record, null);
		// A tag of "0" means the recording window is not shown; it becomes "1" once recording
		// starts.
		viewProg.setTag("0");
		txtProg = (TextView) viewProg.findViewById(R.id.txtProg);
		strProg = getResources().getString(R.string.din_str_recorded);
		
		txtName = (TextView) view.findViewById(R.id.txtName);
		imgTest = (ImageView) view.findViewById(R.id.imgTest);
		imgTest.setOnClickListener(imgtestListener);

		lstview = (PullToRefreshListView) view.findViewById(R.id.lstSound);
		lstview.setOnItemClickListener(clickListener);
		lstview.setOnItemLongClickListener(longClickListener);
		lstview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.InitData();
			}
		});
		voice_record = (DrawableStateButton) view
				.findViewById(R.id.voice_record);
		voice_record.SetOnStateChanged(stateChanged);

		// The name shows the loading text until execute receives the current default.
		txtName.setText(com.norlerix.comm.R.string.load_ing);
		imgTest.setVisibility(View.VISIBLE);
		adapter = new DindinyuAdapter(appContext, this, this);
		lstview.setAdapter(adapter);
		adapter.InitData();
		return view;
	}

	/**
	 * Countdown tick, run while recording; the counter text's tag holds the remaining seconds.
	 * Starting from 20, the first tick stores 19 and shows 0 minutes 19 seconds. At 0 the tick
	 * calls FinishRecord, so a clip lasts at most 20 seconds.
	 */
	private Runnable showProg = new Runnable() {
		@Override
		public void run() {
			// 修改界面的UI控件
			if (mediaUtil.isRecording()) {
				int total = 0;
				Object tag = txtProg.getTag();
				if (tag != null) {
					total = Integer.valueOf(tag.toString());
				}
				total--;
				txtProg.setTag(total);
				int minutes = total / 60;
				int seconds = total % 60;
				txtProg.setText(String.format(strProg, minutes, seconds));
				// When recording has stopped, no new tick is posted, so the loop ends on its own.
				if (total <= 0) {
					FinishRecord();
				} else {
					handlerProg.postDelayed(showProg, 1000);
				}
			}
		}
	};

	/**
	 * Stops the recorder and the countdown, then offers to save the clip if the recording window
	 * was open. Elapsed time is 20 minus the remaining seconds. With 15 remaining, 5 seconds have
	 * passed and the save dialog opens. With 18 remaining, only 2 have passed, so just the
	 * 3-second minimum toast appears. With 20 remaining, nothing happens.
	 */
	private void FinishRecord() {
		try {
			mediaUtil.stopRecording();
			handlerProg.removeCallbacks(showProg);
			File file = new File(mfile);
			// Read before the finally block resets it to "0". If the countdown already ended the
			// clip, the later button release finds "0" and does not open a second save dialog.
			String state=viewProg.getTag().toString();
			if (mediaUtil != null 
					&& file.exists() 
					&& state.equalsIgnoreCase("1")) {
				int total = 0;
				Object tag = txtProg.getTag();
				if (tag != null) {
					total = Integer.valueOf(tag.toString());
				}
				if (20 - total >= 3) {
					OnSucRecord(mfile);
				}else if (20 - total > 0){
					String df1 = getResources().getString(R.string.din_str_deficiency_time);
					String dtime=String.format(df1, 3);
					UIHelper.ToastMessage(getActivity(),dtime);
				}
			}
		} catch (Exception e) {
			// 保存失败
			Log.e("dindinyu", e.getMessage());
		} finally {
			// Reset for the next recording whether saving worked or threw.
			txtProg.setTag(20);
			if (viewProg.getTag().toString().equalsIgnoreCase("1")) {
				winDialog.dimmisView(viewProg);
				viewProg.setTag("0");
			}
		}
	}
	
	/**
	 * 开始播放
	 */
	public void StartPlay(DindinyuInfo model) {
		// Any clip that is playing is stopped before the new one starts.
		StopPlay();
		if (model != null) {
			// The clip's URL is the host URL joined to the item's stored path with a slash.
			String fileName=AppClient.getHostUrl(appContext)+"/"+model.getdUrl();
			mediaUtil.startPlaying(fileName, true, getActivity(), null);
		}
	}

	/**
	 * 停止播放
	 */
	public void StopPlay() {
		if (mediaUtil != null) {
			if (mediaUtil.isPlaying()) {
				// 停止播放
				mediaUtil.stopPlaying();
			}
		}
	}
	
	/**
	 * 停止录音
	 */
	private void StopRecord() {
		if (mediaUtil != null) {
			mediaUtil.stopRecording();
		}
	}

	/**
	 * 设置定标语
	 */
	public void SetDefault(int position) {
		// The position has already been shifted to the adapter's index by the list listeners.
		DindinyuInfo mymodel = (DindinyuInfo) adapter.getItem(position);
		SetDefault(mymodel);
	}
	
	public void SetDefault(DindinyuInfo mymodel) {
		if (mymodel != null) {
			// Choosing the item that is already the default sends nothing.
			if (dfmodel==null || !mymodel.getdId().equalsIgnoreCase(dfmodel.getdId())) {
				pfmodel=mymodel;
				// An item with id "0" is applied through setdindinstate, whose reply reaches this
				// fragment's execute. Any other id goes through setdindin, whose reply reaches the
				// callback field.
				if (mymodel.getdId().equalsIgnoreCase("0")) {
					UserInfo myUser = UserInfo.getInstall(appContext);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("enumber", myUser.Enumber);
					params.put("typeId", Integer.toString(typeId));
					params.put("state", "0");
					AppClient.SendRequest(appContext, "setdindinstate", params, this, true);
				}else {
					UserInfo myUser = UserInfo.getInstall(appContext);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("enumber", myUser.Enumber);
					params.put("id", mymodel.getdId());
					params.put("typeId", Integer.toString(typeId));
					AppClient.SendRequest(appContext, "setdindin", params, callback, true);
				}
			}
		}
	}
	
	/**
	 * Opens a dialog that the back key and outside touches cannot close, so the user names the
	 * recording. Upload sends the name as fname and the file as file1, and disables the record
	 * button. The callback's finally block enables it again, dismisses the loading dialog and
	 * deletes the temporary file.
	 */
	public void OnSucRecord(final String mfile) {
		dialog_save_record = new Dialog(getActivity(), R.style.Dialog);
		dialog_save_record.setContentView(R.layout.dailog_add_dindin);
		dialog_save_record.setCancelable(false);
		dialog_save_record.setCanceledOnTouchOutside(false);

		ImageView dailgo_esc = (ImageView) dialog_save_record
				.findViewById(R.id.dailgo_esc);
		final EditText txtTitle = (EditText) dialog_save_record
				.findViewById(R.id.txtTitle);
		final Button btnOk = (Button) dialog_save_record.findViewById(R.id.btnOK);

		dailgo_esc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_save_record.dismiss();
				HideKeyBord();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTitle=txtTitle.getText().toString();
				// An empty title keeps the dialog open and only shows a toast.
				if (strTitle.length()>0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("fname", strTitle);
					HashMap<String, File> files = new HashMap<String, File>();
					File temp = new File(mfile);
					files.put("file1", temp);
					AppClient.SendRequest(appContext, "adddindin", params,
							files, callback, true);
					voice_record.setEnabled(false);
					dialog_save_record.dismiss();
					dlg_load.show();
				} else {
					UIHelper.ToastMessage(appContext,R.string.record_not_set_title);
				}
				HideKeyBord();
			}
		});

		dialog_save_record.show();
		txtTitle.requestFocus();
	}
	
	private void HideKeyBord() {
		InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏键盘（键盘已收起时不会像toggleSoftInput那样又打开）
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

	}

	/**
	 * Handles the replies to delete, add and set. The finally block re-enables the record button
	 * for every method, even when json is null or parsing throws.
	 */
	private AppClient.HttpCallback callback = new AppClient.HttpCallback() {
		@Override
		public void execute(HashMap<String, String> params, JSONObject json) {
			String method = params.get("method");
			try {			
				if (json != null) {
					boolean state = json.getBoolean("state");
					// A successful delete removes the item by the id that was sent, then re-checks
					// whether the record area should show again.
					if (method.equalsIgnoreCase("dltdindin")) {
						if (state) {
							UIHelper.ToastMessage(getActivity(),R.string.request_dlt_suc);
							String strId=params.get("id");
							adapter.deleteItem(strId);
							SetRecordState();
						}						
					} else if (method.equalsIgnoreCase("adddindin")) {
						if (state) {
							JSONObject jresult = json.getJSONObject("result");
							DindinyuInfo model = new DindinyuInfo();
							model.setdName(params.get("fname"));
							// Type 1 marks a user-recorded clip, which the long-press menu lets
							// the user delete.
							model.setdType(1);
							model.setdUrl(jresult.getString("file"));
							model.setdId(jresult.getString("id"));
							adapter.addItem(model);
							SetRecordState();
							// When the list reaches 5 items, a long toast reports the limit;
							// SetRecordState has already hidden the record area.
							if (adapter.data.lstUser.size()>=5) {
								String max_alter = getResources().getString(
										R.string.din_str_top_num);
								max_alter = String.format(max_alter,5);
								Toast.makeText(getActivity(), max_alter,
										Toast.LENGTH_LONG).show();
							}
						}
						// Re-enables the button through the handler after an add reply, whether or
						// not it succeeded.
						handlerProg.postDelayed(enableRecord, 0);
					} else if (method.equalsIgnoreCase("setdindin")) {
						//切换标头语
						if (state) {
							// The pending choice is promoted only if SetDefault recorded one.
							if (pfmodel!=null) {
								dfmodel=pfmodel;
								imgTest.setVisibility(View.VISIBLE);
								txtName.setText(dfmodel.getdName());
								UIHelper.ToastMessage(getActivity(),R.string.din_cnt_set_suc);
								adapter.notifyDataSetChanged();
							}
						} else {
							UIHelper.ToastMessage(getActivity(),R.string.din_cnt_set_fail);
						}
					}
				}else {
					UIHelper.ShowMessage(getActivity(), R.string.request_app_error);
				}
			} catch (Exception e) {
				UIHelper.ShowMessage(getActivity(), R.string.request_app_error);
			} finally{
				voice_record.setEnabled(true);
				if (method.equalsIgnoreCase("adddindin")) {
					// dismissed on every reply, a failed or unreadable one too
					dlg_load.dismiss();
					File temp = new File(mfile);
					if (temp.exists()) {
						temp.delete();
					}
				} 
			}
		}
	};

	/**
	 * Reacts to the record button's drawable states: a pressed state starts a recording, and any
	 * state without pressed finishes it.
	 */
	private DrawableStateButton.OnDrawableStateChanged stateChanged = new DrawableStateButton.OnDrawableStateChanged() {

		@Override
		public void OnStateChanged(int[] states) {
			boolean IsPressed = false;
			for (int i = 0; i < states.length; i++) {
				if (states[i] == android.R.attr.state_pressed) {
					IsPressed = true;
					break;
				}
			}

			if (IsPressed) {
				// 开始录音
				if (!mediaUtil.isRecording()) {
					mfile = Environment.getExternalStorageDirectory().getPath()
							+ "/fixed_temp.mp3";
					// Recording cannot start while the progress window or the save dialog is
					// showing, so a press during naming is ignored.
					if (!winDialog.IsShowing()
							&& (dialog_save_record == null || !dialog_save_record
									.isShowing())) {
						// The window and countdown start only if the recorder reports that it
						// started; the counter begins at 20 seconds.
						if (mediaUtil.startRecording(mfile)) {
							winDialog.ShowView(viewProg);
							txtProg.setText(String.format(strProg, 0,20));
							txtProg.setTag(20);
							viewProg.setTag("1");
							// Removing any queued tick first keeps a single countdown loop
							// running.
							handlerProg.removeCallbacks(showProg);
							handlerProg.postDelayed(showProg, 1000);
						}
					}
				}
			} else {
				// 停止录音
				if (mfile != null) {
					// A release before any recording was ever started leaves mfile null and is
					// skipped.
					FinishRecord();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			// List positions run one higher than adapter indexes, so position 1 selects item 0.
			index-=1;
			SetDefault(index);
		}
	};

	/**
	 * A long press opens a menu to set the item as default, play it, delete it (user clips only)
	 * or close.
	 */
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int index, long arg3) {
			index-=1;
			final DindinyuInfo model = (DindinyuInfo) adapter.getItem(index);
			if (model != null) {
				final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
				dialog.setContentView(R.layout.dailog_edit_dindin);
				TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
				txtMsg.setText(model.getdName());
				ImageView dailgo_esc = (ImageView) dialog
						.findViewById(R.id.dailgo_esc);
				dailgo_esc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Copied into a final variable so the button listener can use it.
				final int index2=index;
				Button btn1 = (Button) dialog.findViewById(R.id.btn1);
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SetDefault(index2);
						dialog.dismiss();
					}
				});
				Button btn2 = (Button) dialog.findViewById(R.id.btn2);
				btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StartPlay(model);
						dialog.dismiss();
					}
				});
				Button btn3 = (Button) dialog.findViewById(R.id.btn3);
				// Only type 1 items get a working delete button; for others the button is hidden.
				if (model.getdType() == 1) {
					btn3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("id", model.getdId());
							AppClient.SendRequest(appContext, "dltdindin",
									params, callback, true);
							dialog.dismiss();
						}
					});
				} else {
					btn3.setVisibility(View.GONE);
				}

				Button btn4 = (Button) dialog.findViewById(R.id.btn4);
				btn4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}

			// Consumed, so no item click also sets this item as the default.
			return true;
		}
	};

	/**
	 * Re-enables the record button after an add reply.
	 */
	private Runnable enableRecord = new Runnable() {
		@Override
		public void run() {
			voice_record.setEnabled(true);
		}
	};

	/**
	 * Plays the current default; StartPlay does nothing when no default is set yet.
	 */
	private View.OnClickListener imgtestListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			StartPlay(dfmodel);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 4 that carries a "df" extra replaces the default and refreshes
		// the list.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				Serializable df = data.getSerializableExtra("df");
				if (df != null) {
					dfmodel = (DindinyuInfo) df;
					imgTest.setVisibility(View.VISIBLE);
					txtName.setText(dfmodel.getdName());
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * onStop stops both playback and any recording in progress; onPause below stops only playback.
	 */
	@Override
	public void onStop() {
		super.onStop();
		StopPlay();
		StopRecord();
	}

	@Override
	public void onDataInited(boolean suc) {
		onShowMoreLoad(suc);
		if (suc) {
			//获取设置
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("enumber", UserInfo.getInstall(appContext).Enumber);
			params.put("typeId", Integer.toString(typeId));
			AppClient.SendRequest(getActivity(), "getdindinstate", params, this, true);
		}
	}

	@Override
	public void onShowMoreLoad(boolean suc) {
		try {
			if (suc) {
				if (adapter.getCount() == 0) {
					lstview.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
				} else if (adapter.totalSize == adapter.getCount()) {
					lstview.setTag(UIHelper.LISTVIEW_DATA_FULL);
				} else {
					lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
				}
			}
			SetRecordState();
			// The refresh label is followed by the current time in the client's format.
			lstview.onRefreshComplete(getString(com.norlerix.comm.R.string.pull_to_refresh_update)
					+ AppClient.FlushFormat.format(new Date()));
			lstview.setSelection(0);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * 设置录制定标语按钮是否能用
	 */
	private void SetRecordState() {
		// The record area shows only below 5 items: 4 items keep it visible, and 5 hide it.
		if (adapter.data.lstUser.size()<5) {
			lyRecord.setVisibility(View.VISIBLE);
		}else {
			lyRecord.setVisibility(View.GONE);
		}
	}

	@Override
	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			String method = params.get("method");
			if (json != null) {
				boolean state = json.getBoolean("state");
				if (state) {
					if (method.equalsIgnoreCase("getdindinstate")) {
						JSONObject result = json.getJSONObject("result");
						// If the setting is off, the system default is used. Otherwise, an
						// existing md entry becomes the default, a df of "0" selects the system
						// default, and any other df shows the no-default text and hides the test
						// image.
						boolean isUse=result.getBoolean("state");
						if (isUse) {
							JSONObject md=result.getJSONObject("md");
							String df=result.getString("df");
							if (md.getString("exist").equalsIgnoreCase("1")) {
								dfmodel = new DindinyuInfo();
								dfmodel.setdId(md.getString("id"));
								dfmodel.setdName(md.getString("name"));
								dfmodel.setdType(md.getInt("type"));
								dfmodel.setdUrl(md.getString("file"));
								imgTest.setVisibility(View.VISIBLE);
								txtName.setText(dfmodel.getdName());
								adapter.notifyDataSetChanged();
							} else if (df.equalsIgnoreCase("0")){
								dfmodel = adapter.GetSysDefault();
								txtName.setText(dfmodel.getdName());
							}else {
								txtName.setText(R.string.din_str_nodf);
								imgTest.setVisibility(View.GONE);
							}												
						}else {
							dfmodel = adapter.GetSysDefault();
							txtName.setText(dfmodel.getdName());
						}
					}else if (method.equalsIgnoreCase("setdindinstate")) {
						// A successful reset always shows the system default and a success toast.
						dfmodel = adapter.GetSysDefault();
						txtName.setText(dfmodel.getdName());
						UIHelper.ToastMessage(getActivity(),R.string.sys_str_set_suc);
					}
					// Redraws the list after any successful reply so it reflects the new default.
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause.
		MobclickAgent.onPageStart("DindinyuFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		StopPlay();
		MobclickAgent.onPageEnd("DindinyuFragment");
	}
}
