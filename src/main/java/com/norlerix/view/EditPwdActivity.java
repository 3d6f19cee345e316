/*
 * Lets a signed-in user set a new password. btnUpdateClick checks the two entries, sends the MD5
 * digest under "newpwd" as the "editpwd" request and disables the change button. execute is called
 * back with the same params and the reply JSON, and on success it stores that digest as "upwd" in
 * AppConfig. The button is turned back on in execute's finally block, so it stays off until a
 * reply is handled.
 */
package com.norlerix.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改密码页面
 *
 */
public class EditPwdActivity extends BaseActivity implements HttpCallback {

	private EditText txtpwd1;
	private EditText txtpwd2;
	private Button btnChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_editpwd);

		txtpwd1 = (EditText) findViewById(R.id.txtPwd1);
		txtpwd2 = (EditText) findViewById(R.id.txtPwd2);
		btnChange = (Button) findViewById(R.id.btnChange);
	}


	/**
	 * 修改密码
	 * @param v
	 */
	public void btnUpdateClick(View v) {
		String strPwd1 = txtpwd1.getText().toString().trim();
		String strPwd2 = txtpwd2.getText().toString().trim();

		// Length is counted after trim, so "  12345 " (5 characters) fails. On either check both
		// fields are cleared, so the user retypes the pair.
		if (strPwd1.length() < 6) {
			UIHelper.ShowMessage(EditPwdActivity.this,R.string.up_pwd_len_error);
			txtpwd1.setText("");
			txtpwd2.setText("");
			return;
		}

		if (!strPwd1.equals(strPwd2)) {

			UIHelper.ShowMessage(EditPwdActivity.this,R.string.up_pwd_same_error);
			txtpwd1.setText("");
			txtpwd2.setText("");
			return;
		}

		// 提交程序
		AppContext appContext = (AppContext) getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		// Only the digest leaves the page, and execute reads it back from params rather than
		// recomputing it.
		params.put("newpwd", MD5.getMD5(strPwd1));
		AppClient.SendRequest(appContext, "editpwd", params, this,false);
		btnChange.setEnabled(false);
	}


	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			if (json != null) {
				// A reply without a "state" boolean throws, which lands in the catch and shows the
				// failure text followed by the exception message.
				boolean state = json.getBoolean("state");
				if (state) {
					AppConfig appConfig = AppConfig.getAppConfig(this);
					String newpwd = params.get("newpwd");
					appConfig.set("upwd", newpwd);
					UIHelper.ShowMessage(EditPwdActivity.this, R.string.up_pwd_succes, MessageType.Success, new CallBack() {
						@Override
						public void OnClick(CloseType type) {
							finish();
						}
					});
				}
				else {
					UIHelper.ShowMessage(EditPwdActivity.this,R.string.up_pwd_faild);
				}
			}
			else {
				UIHelper.ShowMessage(EditPwdActivity.this, R.string.com_request_error);
			}
		} catch (Exception e) {
			String strMsg = this.getResources().getString(R.string.up_pwd_faild) + e.getMessage();
			UIHelper.ShowMessage(EditPwdActivity.this,strMsg);
		}
		finally {
			btnChange.setEnabled(true);
		}
	}
}
