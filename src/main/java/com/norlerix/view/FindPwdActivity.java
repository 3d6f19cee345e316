/*
 * First step of password recovery: the user enters a phone number, or has it prefilled from the
 * SIM through SIMCardUtil, and it is sent as "findpwd". On success, execute copies the returned
 * user record into UserInfo, saves it, shows a toast naming the number and moves to
 * FindPwd01Activity with the number in "telNum". strTel carries the number from the click to that
 * reply.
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
import com.norlerix.comm.util.SIMCardUtil;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity implements HttpCallback {

	private EditText txtBindPhone;
	private String strTel;
	private AppContext appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_findpwd);
		
		txtBindPhone = (EditText) findViewById(R.id.txtBindPhone);
		appContext = (AppContext) getApplication();
		
		//获取手机号
		SIMCardUtil sutil = new SIMCardUtil(this);
		String phone = sutil.getNativePhoneNumber();
		// The SIM number is used only when present and accepted by StringUtil.IsPhone; otherwise
		// the field stays as the layout left it.
		if (phone != null && StringUtil.IsPhone(phone)) {
			txtBindPhone.setText(phone);
		}
	}
		

	public void btnOkClick(View v){
		strTel = txtBindPhone.getText().toString().trim();
		if(strTel.length() == 0){
			UIHelper.ShowMessage(FindPwdActivity.this, R.string.find_pwd_error_noinput);			
		}
		else {
			//提交程序
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("phone", strTel);
			params.put("ntype", "findpwd");
			AppClient.SendRequest(appContext, "findpwd", params, this,true);
		}
	}
	
	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			if(json != null){
				boolean state = json.getBoolean("state");
				if(state){
					// Each of these keys must be present in "result". Otherwise the read throws
					// before saveInstall, and the catch shows the request error instead of
					// advancing.
					JSONObject result = json.getJSONObject("result");
					
					UserInfo myUser = UserInfo.getInstall(appContext);
					myUser.UserId = result.getString("userid");
					myUser.UserName = result.getString("username");
					myUser.Enumber = result.getString("enumber");
					myUser.BindPhone = result.getString("BindPhone");
					myUser.HeaderUrl = result.getString("HeaderUrl");
					myUser.BusStates = result.getInt("BusStates");
					myUser.saveInstall(appContext);
					
					String subMsg = getResources().getString(R.string.bind_alert_cnf_subtitle) + strTel;
					UIHelper.ToastMessage(FindPwdActivity.this, subMsg);
					ClickOk();
				}
				else {
					UIHelper.ShowMessage(FindPwdActivity.this, R.string.find_pwd_check_bind_faild);
				}
			}
			else {
				UIHelper.ShowMessage(FindPwdActivity.this, R.string.com_request_error);
			}			
		} catch (Exception e) {
			String strMsg = this.getResources().getString(R.string.com_request_error) + e.getMessage();
			UIHelper.ShowMessage(FindPwdActivity.this, strMsg);
		}
	}
	
	/**
	 * Uses strTel as read at the last click, so the next page gets the same number the server
	 * looked up.
	 */
	private void ClickOk(){
			//跳转到验证页面
			Intent intent = new Intent(this, FindPwd01Activity.class);
			intent.putExtra("telNum", strTel);
			startActivity(intent);
			this.finish();
	}
	

	

}
