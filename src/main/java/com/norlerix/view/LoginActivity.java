/*
 * Logs the user in and checks for an app update. On start, the last saved user name is filled in,
 * and if a network is present a "sysinit" request is sent, whose reply callback_v compares server
 * and installed version codes. LoginClick checks that both fields are filled and that a network is
 * present, then sends the user name with an MD5 hash of the password. The reply goes to callback,
 * which opens MainActivity on success. A loading dialog shown after the request is sent is always
 * dismissed in that callback.
 */
package com.norlerix.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.ClientHelper;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.comm.util.MD5;
import com.norlerix.comm.util.UpdateManager;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.dindin.R;
import com.norlerix.sutil.LoginUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends BaseActivity {
	private AppContext appContext;
	private AppConfig config;
	private LoadingDialog dlg_load = null;
	private EditText txtUname = null;
	private EditText txtUpwd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);

		appContext = (AppContext) getApplication();
		config = AppConfig.getAppConfig(this);

		txtUname = (EditText) findViewById(R.id.login_userName);
		txtUpwd = (EditText) findViewById(R.id.login_userPwd);
		// A missing or empty saved name leaves the field as the layout defines it.
		String uname = config.get("uname");
		if (uname != null && uname.length() > 0)
			txtUname.setText(uname);

		// Without a network the version check is skipped entirely, with no message shown.
		if (AppContext.isNetworkConnected(appContext)) {
			AppClient.SendRequest(this, "sysinit", null, callback_v, true);
		}
	}

	public void LoginClick(View v) {
		String strUname = txtUname.getText().toString();
		String strUpwd = txtUpwd.getText().toString();
		// The checks run in order: empty name, then empty password, then network. Only the first
		// failing check is reported.
		if (strUname.length() == 0)
			UIHelper.ShowMessage(this, R.string.login_msg_str_04);
		else if (strUpwd.length() == 0)
			UIHelper.ShowMessage(this, R.string.login_msg_str_05);
		else if (AppContext.isNetworkConnected(appContext)) {
			HideKeyBord();
			ajaxLogin(strUname, strUpwd);
		} else
			ClientHelper.NoNetWorkAlert();
	}

	private void ajaxLogin(String strUname, String strUpwd) {
		// The plain password is not sent. Only its MD5 hash goes to LoginUtil.
		String upwd = MD5.getMD5(strUpwd);
		LoginUtil.ajaxLogin(this, callback, strUname, upwd);
		dlg_load = new LoadingDialog(this);
		dlg_load.show();
	}

	/**
	 * 用户注册界面
	 * 
	 * @param v
	 */
	public void RegistClick(View v) {
		Intent intent = new Intent(this, RegistActivity.class);
		startActivity(intent);
	}

	/**
	 * 找回密码界面
	 * 
	 * @param v
	 */
	public void PwdClick(View v) {
		Intent intent = new Intent(this, FindPwdActivity.class);
		startActivity(intent);
	}

	/**
	 * 登陆回调
	 */
	private AppClient.HttpCallback callback = new AppClient.HttpCallback() {
		@Override
		public void execute(HashMap<String, String> params, JSONObject jobj) {
			try {
				// A null reply or a missing "state" key throws and shows message 02. Any state
				// other than "true" (in any letter case) shows message 03.
				String state = jobj.getString("state");
				if (state.equalsIgnoreCase("true")) {
					UIHelper.ToastMessage(LoginActivity.this,
							R.string.login_msg_str_01);
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// The login screen is closed, so Back from MainActivity does not return to it.
					finish();
				} else
					UIHelper.ShowMessage(LoginActivity.this,
							R.string.login_msg_str_03);
			} catch (Exception e) {
				UIHelper.ShowMessage(LoginActivity.this,
						R.string.login_msg_str_02);
			} finally {
				// The dismiss runs in finally, so the dialog closes on success, rejection and
				// error alike.
				dlg_load.dismiss();
			}
		}
	};

	private void HideKeyBord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 只隐藏：键盘已收起时不会像toggleSoftInput那样又打开
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	private AppClient.HttpCallback callback_v = new AppClient.HttpCallback() {
		@Override
		public void execute(HashMap<String, String> params, JSONObject jobj) {
			try {
				JSONObject result = jobj.getJSONObject("result");
				// A version the user declined is kept in config under "IgnoreVersion", which
				// defaults to "0" when never set.
				int ignoredVersion = Integer.valueOf(config.get(
						"IgnoreVersion", "0"));
				final int new_v = result.getInt("vCode");
				int old_v = AppInfoUtil.getPackageInfo(LoginActivity.this).versionCode;
				// The prompt appears only for a newer version that was not declined. With
				// installed 5 and server 7, an ignored value of 7 gives no prompt, while 6 gives
				// one.
				if (old_v < new_v && ignoredVersion != new_v) {
					Resources res = getResources();
					String strTitle = res.getString(R.string.start_title_up);
					String strSubmit = res.getString(R.string.start_btn_up);
					String strMsg = result.getString("vMsg");

					UIHelper.ShowMessage(LoginActivity.this, strTitle, strMsg,
							strSubmit, UIHelper.MessageType.Quest, new UIHelper.CallBack() {
								@Override
								public void OnClick(UIHelper.CloseType ct) {
									if (ct == UIHelper.CloseType.Submit) {
										// The package URL is built from the configured host plus a
										// fixed relative path.
										String apkUrl = AppClient
												.getHostUrl(LoginActivity.this)
												+ "/"
												+ "upload/android/wly.apk";
										UpdateManager mUpdateManager = new UpdateManager(
												LoginActivity.this, apkUrl);
										mUpdateManager.showDownloadDialog();
									} else
										config.set("IgnoreVersion", String
												.valueOf(new_v));
								}
							});
				}
			} catch (Exception e) {
				// Any failure while parsing the reply or reading the package info is only logged,
				// and login continues normally.
				e.printStackTrace();
			}
		}
	};
}
