/*
 * Second step of password recovery: it shows the phone number passed in the "telNum" extra, lets
 * the user enter the SMS code and sends it as "checkcode". A successful check opens
 * FindPwd02Activity with the same number and closes this page. An SmsObserver registered on
 * SmsObserver.SMS_BOX is given the code field and the check_format pattern. A Handler-driven
 * countdown labels the resend button until it can be used again. Both are torn down in onDestroy,
 * and execute serves the replies to both "getcheck" and "checkcode".
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppClient.HttpCallback;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.SmsObserver;
import com.norlerix.comm.widget.EnableTextWatcher;
import com.norlerix.dindin.R;

import java.util.HashMap;

import org.json.JSONObject;

public class FindPwd01Activity extends BaseActivity implements HttpCallback {

	private TextView txtTelNum;
	private EditText txtCheck;
	private Button btnReSend;
	private AppContext appContext;

	private Handler handler = new Handler();
	/**
	 * Seconds left before resending is allowed; showProg decrements it once per tick and
	 * btnReSendClick resets it to 60.
	 */
	private int ptime = 60;
	private SmsObserver smsObserver;

	/**
	 * Each tick decrements first, so starting from 60 the label shows 59 down to 1. The 60th tick,
	 * about 60 s after posting, reaches 0, swaps in the re-get label and re-enables the button
	 * instead of posting again.
	 */
	private Runnable showProg = new Runnable() {
		@Override
		public void run() {
			ptime--;
			if (ptime > 0) {
				String tag = getResources().getString(R.string.check_code_get);
				String time = tag + "(" + ptime + ")";
				btnReSend.setText(time);
				handler.postDelayed(showProg, 1000);// 每隔1秒  
			}
			else {
				String tag = getResources().getString(R.string.check_code_reget);
				handler.removeCallbacks(showProg);// 停止计数器  
				btnReSend.setText(tag);
				btnReSend.setEnabled(true);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_findpwd01);

		txtTelNum = (TextView) findViewById(R.id.txtTelNum);
		txtCheck = (EditText) findViewById(R.id.txtCheck);

		String telNum = getIntent().getStringExtra("telNum");
		txtTelNum.setText(telNum);

		appContext = (AppContext) getApplication();

		View submit = findViewById(R.id.btnSubmit);
		EnableTextWatcher watcher = new EnableTextWatcher(submit);
		txtCheck.addTextChangedListener(watcher);
		//短信监听
		String pat = getResources().getString(R.string.check_format);
		smsObserver = new SmsObserver(this,txtCheck,null,pat);
		getContentResolver().registerContentObserver(SmsObserver.SMS_BOX, true, smsObserver);

		// btnReSend must be assigned before the first tick, which runs one second after the post
		// below.
		btnReSend = (Button) findViewById(R.id.btnReSend);
		handler.postDelayed(showProg, 1000);// 每隔1秒  
	}

	/**
	 * 重新获取验证码
	 * @param v
	 */
	public void btnReSendClick(View v) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ntype", "findpwd");
		params.put("revTel", txtTelNum.getText().toString());
		AppClient.SendRequest(appContext, "getcheck", params, this,true);
		ptime = 60;
		handler.postDelayed(showProg, 1000);// 每隔1秒  
		btnReSend.setEnabled(false);
	}

	public void btnOkClick(View v) {
		String checkCode = txtCheck.getText().toString().trim();
		if (checkCode.length() == 0) {
			UIHelper.ShowMessage(FindPwd01Activity.this, R.string.find_pwd_error_noinput);
			return;
		}
		// 检测验证码
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("checkcode", checkCode);
		params.put("ntype", "findpwd");
		AppClient.SendRequest(appContext, "checkcode", params, this,true);
	}

	@Override
	protected void onDestroy() {
		// Unregistering the observer and removing pending ticks stops either from touching this
		// activity's views after it is destroyed.
		getContentResolver().unregisterContentObserver(smsObserver);
		handler.removeCallbacks(showProg);
		super.onDestroy();
	}

	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			if (json != null) {
				// The "method" entry of the returned params tells the two replies apart; it is
				// compared case-insensitively with "getcheck" and "checkcode".
				String method = params.get("method");
				boolean state = json.getBoolean("state");
				if (method.equalsIgnoreCase("getcheck")) {
					if (state) {
						UIHelper.ToastMessage(FindPwd01Activity.this, R.string.find_pwd_check_send_again);
					}
					else {
						UIHelper.ShowMessage(FindPwd01Activity.this, R.string.bind_get_check_faild);
					}
				}
				else if (method.equalsIgnoreCase("checkcode")) {
					if (state) {
						Intent intent = new Intent(this, FindPwd02Activity.class);
						intent.putExtra("telNum", txtTelNum.getText().toString());
						startActivity(intent);
						this.finish();
					}
					else {
						// Only the "not_exist" and "code_error" messages get a dialog, and any
						// other msg value shows nothing.
						String result = json.getString("msg");
						if (result.equalsIgnoreCase("not_exist")) {
							UIHelper.ShowMessage(FindPwd01Activity.this, R.string.bind_alert_faild_not_exit);
						}
						else if (result.equalsIgnoreCase("code_error")) {
							UIHelper.ShowMessage(FindPwd01Activity.this,R.string.bind_alert_faild_check_error);
						}
					}
				}
			}
			else {
				UIHelper.ShowMessage(FindPwd01Activity.this, R.string.com_request_error);
			}
		} catch (Exception e) {
			String strMsg = this.getResources().getString(R.string.com_request_error) + e.getMessage();
			UIHelper.ShowMessage(FindPwd01Activity.this,strMsg);
		}
	}	
}
