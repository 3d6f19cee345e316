/*
 * Runs a startup check in the background. When a network is connected it sends the stored
 * credentials in a "sysinit" request, then on the UI thread compares the server's version code
 * with the installed one. If a newer version exists that the user has not ignored, it offers the
 * download and skips the login check for that run. Otherwise it either refreshes the stored user
 * from the response, or reports that the login has expired and sends the user to LoginActivity.
 */
package com.norlerix.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.comm.util.UpdateManager;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;
import com.norlerix.view.LoginActivity;
import com.norlerix.view.MainActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 功能：
 * 		1.更新程序判断，需要更新时提示下载
 * 		2.检测登录状态，更新用户信息或提示重新登录
 */
public class SysInitAsyncTask extends AsyncTask<Integer,Integer, JSONObject> {
	private Context context;
	private AppConfig config;
	public SysInitAsyncTask(Context context){
		this.context=context;
		this.config = AppConfig.getAppConfig(context);
	}

	@Override
	protected JSONObject doInBackground(Integer... params) {

		// Stays null when offline or when the request throws, and onPostExecute then shows
		// nothing.
		JSONObject json = null;
		try {
			if (AppContext.isNetworkConnected(context)) {
				HashMap<String, String> par = new HashMap<String, String>();

				String uname = config.get("uname");
				String upwd = config.get("upwd");
				

				// 用户名密码
				par.put("uname", uname);
				par.put("upwd",upwd);
				
				json = AppClient.SendRequest(context, "sysinit", par, null);
				if (json != null) {
					// Carries the user name through to onPostExecute for the expired-login
					// message.
					json.put("_uname", uname);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		try {
			// A null json makes this call throw, and the catch at the end exits the method without
			// showing anything.
			JSONObject result = json.getJSONObject("result");
		
			int igv = Integer.valueOf(config.get("IgnoreVersion", "0"));
			final int new_v = result.getInt("vCode");
			final int old_v = AppInfoUtil.getPackageInfo(context).versionCode;
			// Example: installed 5, server 7 and IgnoreVersion 0 give a prompt. Closing the prompt
			// stores 7, so it stays hidden until the server offers 8.
			if (old_v < new_v&& igv != new_v) {
				Resources res = context.getResources();
				String strTitle = res.getString(R.string.start_title_up);
				String strSubmit = res.getString(R.string.start_btn_up);
				String strMsg = result.getString("vMsg");
				UIHelper.ShowMessage(context, strTitle,strMsg, strSubmit, UIHelper.MessageType.Quest,new UIHelper.CallBack() {
					public void OnClick(UIHelper.CloseType closeType) {
						// Going by how UIHelper wires its buttons, only OK is built with Submit.
						// The esc icon and the cancel button are both built with Close and land in
						// the ignore branch.
						if (closeType==UIHelper.CloseType.Submit) {
							final String apkUrl = AppClient.getHostUrl(context) + "/"
							+ "upload/android/wly.apk";
							UpdateManager mUpdateManager = new UpdateManager(MainActivity.Install, apkUrl);
							mUpdateManager.showDownloadDialog();
						}else{
							config.set("IgnoreVersion",String.valueOf(new_v));							
						}
					}
				});
			} else {
				boolean ulogin = result.getBoolean("lg");
				if(ulogin)
				{
					JSONObject user = result.getJSONObject("user");
					UserInfo myUser = UserInfo.getInstall(context);
					myUser.UserId = user.getString("userid");
					myUser.UserName = user.getString("username");
					myUser.Enumber = user.getString("enumber");
					myUser.BindPhone = user.getString("BindPhone");
					myUser.HeaderUrl = user.getString("HeaderUrl");
					myUser.BusStates = user.getInt("BusStates");
					
					myUser.saveInstall(context);
					// PushMessageReceiver needs this userId before it registers the device or
					// matches incoming messages.
					config.set("userId",myUser.UserId);
				}
				else
				{
					Resources res = context.getResources();
					String title = res.getString(R.string.lg_expired_title);
					String msg = res.getString(R.string.lg_expired_msg);
					String uname = json.get("_uname").toString();
					
					msg+="用户名:"+uname;
					// Shown on MainActivity.Install rather than on the task's context. On close,
					// the stored userId and password are cleared before switching to
					// LoginActivity.
					UIHelper.ShowMessage(MainActivity.Install, title,msg, UIHelper.MessageType.Prompt, new UIHelper.CallBack(){
						public void OnClick(UIHelper.CloseType closeType) {
							config.set("userId", "");
							config.set("upwd", "");//当期用户登录信息，清空(验证失败更新密码信息)
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// 从主界面启动：context可能是广播的上下文
							MainActivity.Install.startActivity(intent);
							MainActivity.Install.finish();						
						}									
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
}
