/*
 * Final step of password recovery. After the same length and match checks as the edit page, it
 * sends the UserInfo's UserId and the MD5 of the new password as "editpwd". On a successful reply,
 * execute saves login state to AppConfig and to the UserInfo instance, using the "telNum" extra
 * from the previous step and the id returned in "result". It then opens MainActivity when the
 * success message is dismissed.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppClient.HttpCallback;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.app.UIHelper.CallBack;
import com.norlerix.app.UIHelper.CloseType;
import com.norlerix.app.UIHelper.MessageType;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.MD5;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class FindPwd02Activity extends BaseActivity implements HttpCallback {

	private EditText txtpwd1;
	private EditText txtpwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_findpwd02);

		txtpwd1 = (EditText) findViewById(R.id.txtPwd1);
		txtpwd2 = (EditText) findViewById(R.id.txtPwd2);
	}

	/**
	 * 修改密码
	 * @param v
	 */
	public void btnUpdateClick(View v) {
		String strPwd1 = txtpwd1.getText().toString().trim();
		String strPwd2 = txtpwd2.getText().toString().trim();

		if (strPwd1.length() < 6) {
			UIHelper.ShowMessage(FindPwd02Activity.this, R.string.up_pwd_len_error);
			txtpwd1.setText("");
			txtpwd2.setText("");
			return;
		}

		if (!strPwd1.equals(strPwd2)) {

			UIHelper.ShowMessage(FindPwd02Activity.this, R.string.up_pwd_same_error);
			txtpwd1.setText("");
			txtpwd2.setText("");
			return;
		}

		// 提交程序
		AppContext appContext = (AppContext) getApplication();
		// FindPwdActivity writes UserId through UserInfo.getInstall and saveInstall before this
		// page is reached, and the id read here is sent as "userId".
		UserInfo myUser = UserInfo.getInstall(appContext);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", myUser.UserId);
		params.put("newpwd", MD5.getMD5(strPwd1));
		AppClient.SendRequest(appContext, "editpwd", params, this,false);
	}


	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			if (json != null) {
				boolean state = json.getBoolean("state");
				if (state) {

					String telNum = getIntent().getStringExtra("telNum");
					String upwd = params.get("newpwd");
					// The server's "result" string becomes the stored user id. The phone number
					// fills UserName, BindPhone and Enumber alike, both in AppConfig and in the
					// saved UserInfo.
					String userId =  json.getString("result");

					AppConfig appConfig = AppConfig.getAppConfig(this);
					appConfig.set("login_auto", "true");
					appConfig.set("uname", telNum);
					appConfig.set("upwd", upwd);
					appConfig.set("userId", userId);

					AppContext appContext = (AppContext) getApplication();
					UserInfo myUser = UserInfo.getInstall(appContext);
					myUser.UserId = userId;
					myUser.UserName = telNum;
					myUser.BindPhone = telNum;
					myUser.Enumber = telNum;
					myUser.saveInstall(appContext);

					UIHelper.ShowMessage(FindPwd02Activity.this, R.string.up_pwd_succes, MessageType.Success, new CallBack() {
						@Override
						public void OnClick(CloseType type) {
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(intent);
							finish();
						}
					});
				}
				else {
					UIHelper.ShowMessage(FindPwd02Activity.this, R.string.up_pwd_faild);
				}
			}
			else {
				UIHelper.ShowMessage(FindPwd02Activity.this, R.string.com_request_error);
			}
		} catch (Exception e) {
			// Any exception, such as a missing "state" or "result", is shown as the failure text
			// followed by its message. If it came from those JSON reads, nothing has been saved
			// yet.
			String strMsg = this.getResources().getString(R.string.up_pwd_faild) + e.getMessage();
			UIHelper.ShowMessage(FindPwd02Activity.this, strMsg);
		}
	}
}
