/*
 * Logs the user in through the "ulogin" request, either with the account stored in AppConfig or
 * with one passed in. The request carries device and OS details. On a successful reply the account
 * is written back to AppConfig, and the returned profile is copied into the UserInfo instance and
 * saved. Its user id is stored as "userId" for later per-user lookups. The caller's callback runs
 * after that handling, whether or not it succeeded.
 */
package com.norlerix.sutil;

import android.content.Context;
import android.os.Build;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.model.UserInfo;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 系统登陆操作帮助类
 */
public class LoginUtil {

	/**
	 * 直接调用接口登陆，使用配置文件内帐号信息
	 */
	public static void ajaxLogin(Context context,final AppClient.HttpCallback callback){
		// Uses the saved "uname"/"upwd" entries, so it relies on an earlier successful login
		// having stored them.
		AppConfig config=AppConfig.getAppConfig(context);
		String uname=config.get("uname");
		String upwd=config.get("upwd");
		ajaxLogin(context, callback, uname, upwd);
	}
	
	/**
	 * 直接调用接口登陆，使用自定义帐号
	 */
	public static void ajaxLogin(Context context,final AppClient.HttpCallback callback,String uname,String upwd){
		try {
			final AppContext appContext=(AppContext) context.getApplicationContext();
			final AppConfig config=AppConfig.getAppConfig(context);
			String deviceUId=config.get("deviceUId","");
			// A device id is generated once and persisted, so later logins send the same value;
			// channelId falls back to "1".
			if(deviceUId.length()==0){
				deviceUId=AppInfoUtil.getAppId(appContext);
				config.set("deviceUId", deviceUId);
			}
			String channelId=config.get("channelId","1");
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("uname", uname);
			params.put("upwd", upwd);
			params.put("deviceUId", deviceUId);
			params.put("channelId", channelId);
			params.put("deviceId", AppInfoUtil.getDeviceId(context));
			params.put("OsType","android");
			params.put("OsVersion",  Build.VERSION.RELEASE);
			params.put("OsCode", String.valueOf(AppInfoUtil.getPackageInfo(context).versionCode));
			params.put("model",  Build.MODEL);
			AppClient.SendRequest(context, "ulogin", params, new AppClient.HttpCallback() {
				@Override
				public void execute(HashMap<String, String> params, JSONObject json) {
					try {
						// Only a "state" of "true" in any letter case counts as success; the
						// stored credentials come from the params map handed back with the reply.
						if(json.getString("state").equalsIgnoreCase("true")){
							String newpwd=params.get("upwd");
							String uname=params.get("uname");
							config.set("uname",uname);
							config.set("upwd",newpwd);
							JSONObject result=json.getJSONObject("result");
							//创建登陆成功后的用户对象数据
							UserInfo myUser=UserInfo.getInstall(appContext);
							myUser.UserId=result.getString("userid");
							myUser.UserName=result.getString("username");
							myUser.Enumber=result.getString("enumber");
							myUser.BindPhone=result.getString("BindPhone");
							myUser.HeaderUrl=result.getString("HeaderUrl");
							myUser.BusStates=result.getInt("BusStates");
							myUser.saveInstall(appContext);
							//保存会话信息
							config.set("userId", myUser.UserId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Runs in finally so the caller is notified even when the reply lacks a
						// field and parsing throws.
						if(callback!=null)callback.execute(params, json);
					}
				}
			}, true);
		} catch (Exception e) {
			// Failures while building the request are only printed, and the callback is not called
			// then.
			e.printStackTrace();
		}
	}
}
