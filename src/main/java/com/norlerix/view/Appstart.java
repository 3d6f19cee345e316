/*
 * Runs the startup screen: it fetches a remote configuration, updates local settings and a bundled
 * database, then after a short delay picks the next screen. onCreate starts ServiceConfigTask. Its
 * onPostExecute either stops on a maintenance reply or calls InitDataBase. InitDataBase works on
 * its own thread and, in its finally block, always posts the message that makes handler start the
 * next activity. The config store is shared by all of these steps.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norlerix.app.BaseActivity;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.comm.util.CyptoUtil;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.HttpHelper;
import com.norlerix.comm.util.UIHelper;
import com.norlerix.dindin.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Appstart extends BaseActivity {
	
	private AppConfig config;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_appstart);
		config = AppConfig.getAppConfig(this);
		
		// Reset on every launch, before any network or database work starts.
		config.set("HasBind", "0");
		
		new ServiceConfigTask().execute();
	}
	
	/**
	 * Settings version below 2 clears the saved password and user id. Database version below 5
	 * re-initialises from the bundled raw resource. Each version key is bumped so the step runs
	 * only once per install.
	 */
	private void InitDataBase()
	{
		Thread th = new Thread(){
			@Override
			public void run() {
				try {
					//本地版本
					int cln_V = Integer.valueOf(config.get("s_lg_v", "0"));
					//正式版本，修改本地缓存版本号码
					if(cln_V < 2)
					{
						config.set("upwd", "");
						config.set("userId", "");
						config.set("s_lg_v", String.valueOf(2));
					}
					
					//本地数据库版本
					int cln_DB_V = Integer.valueOf(config.get("s_db_v", "0"));
					if(cln_DB_V < 5)
					{
						DBHelper.Init(Appstart.this,R.raw.mydata,true);
						config.set("s_db_v", String.valueOf(5));
					}
				} catch (IOException e) {
				
					e.printStackTrace();
				}
				
				finally
				{
					// Posted in finally, so the screen still moves on after an IOException. The
					// 500 ms delay keeps the splash visible briefly.
					handler.sendEmptyMessageDelayed(0, 500);
				} 
			}
		};
		th.start();
	}
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and can start
	 * activities.
	 */
	private Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		Intent intent = new Intent(Appstart.this, LoginActivity.class);
    		//检查是否为初次启动
    		String first_load= config.get("first_load","");
    		String upwd = config.get("upwd", "");
			
			String userId = config.get("userId","");
    		String versionCode = String.valueOf(AppInfoUtil.getPackageInfo(Appstart.this).versionCode);
    		
    		//版本变动，则为首次启动
    		if(first_load.length()==0||!first_load.equalsIgnoreCase(versionCode))
    		{
    			intent = new Intent(Appstart.this, Whatsnew.class);
    			config.set("first_load", versionCode);
    			config.set("userId", "");
    		}
    		else
    		{
    			if(upwd.length()>0&& userId.length()>0)
        		{
        			intent = new Intent(Appstart.this, MainActivity.class);
        		}
    		}

    		startActivity(intent);
    		
    		Appstart.this.finish();
    	}
    };
    
	
	/**
	 * Any failure in the request or parsing returns null, and onPostExecute then skips straight to
	 * InitDataBase.
	 */
	class ServiceConfigTask extends AsyncTask<String, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... ps) 
		{
			JSONObject json = null;
			try {
				AppConfig config = AppConfig.getAppConfig(Appstart.this);
				String vcode = config.get("DF_CONF_VER", "1");
				String url = config.get("DF_CONF_URL", "http://203.0.113.10:3321/ghweb/Iout/CnfHandler.ashx");
				
				Map<String, Object> params = new HashMap<String, Object>();
				
				//构造加密字符串
				JSONObject pm = new JSONObject();
				pm.put("method", "getconfig");
				pm.put("v", vcode);
				
				// The request body is the JSON {method, v}, encoded and sent as the single form
				// field "m".
				String str_m = CyptoUtil.encode("CONFIG_CRYPT_KEY",pm.toString());
				params.put("m",str_m);
				String result = HttpHelper.http_post(Appstart.this,url, params,null);
				JSONTokener jsonTokener = new JSONTokener(result);
				json = (JSONObject) jsonTokener.nextValue();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) 
		{
			if(json!= null)
			{
				try {
					// Read before s is checked, so a reply without "v" falls into the catch and
					// startup continues.
					String v = json.getString("v");
					int s = json.getInt("s");
					if(s==0)
					{
						AppConfig config = AppConfig.getAppConfig(Appstart.this);
						String vcode = config.get("DF_CONF_VER", "1");
						// The host URL is replaced only when the server's config version differs
						// from the stored one.
						if(!vcode.equalsIgnoreCase(v))
						{
							String surl = json.getString("surl");
							config.set("DF_HOST_URL", surl);
							config.set("DF_CONF_VER", v);
						}
					}
					else if(s==1)
					{
						UIHelper.ShowMessage(Appstart.this, "消息提示", "系统维护中，暂停使用。", UIHelper.MessageType.Prompt, 
								new UIHelper.CallBack(){
							@Override
							public void onCancel() {
								Appstart.this.finish();
							}
						});
						// Returns without InitDataBase, so handler never fires and the app stays
						// here until the dialog's cancel closes it.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			InitDataBase();	
		}
	}

}
