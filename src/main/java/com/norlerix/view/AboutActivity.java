/*
 * Shows the app name and installed version, offers help, feedback and logout actions, and checks
 * the server for a newer build. A "sysinit" request is sent from onCreate and again by the check
 * action. execute handles the reply: it hides the shared loading dialog and compares the server's
 * vCode with the installed versionCode. If the server's code is higher, it shows the offered
 * version name and a question dialog whose Submit choice starts a download through UpdateManager;
 * otherwise it marks the version as current. The loading dialog must be created before
 * lyCheckClick runs, since that method shows it.
 */
package com.norlerix.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.app.AppManager;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.comm.util.UpdateManager;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.dindin.R;

import java.util.HashMap;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements AppClient.HttpCallback {
	private TextView lbldes;
	/**
	 * Created in onCreate before the first check, shown by lyCheckClick and dismissed when the
	 * sysinit reply reaches execute.
	 */
	private LoadingDialog dlg_load = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.page_about);
		
		this.lbldes=(TextView)findViewById(R.id.lbldes);
		TextView lblv=(TextView)findViewById(R.id.lblversion); 
        PackageInfo pack=AppInfoUtil.getPackageInfo(this);
        // The label joins the app name, the letter V and versionName, e.g. the name followed by
        // "V1.2".
        lblv.setText(getResources().getString(R.string.app_name)+"V"+pack.versionName);
        dlg_load=new LoadingDialog(this);
        // Runs the update check as soon as the page opens; the null view is fine because the
        // handler never reads it.
        lyCheckClick(null);
	}
	
	public void lyHelpClick(View v)
	{
		UIHelper.ShowMessage(this, R.string.lbl_page_about_help, R.string.help_msg,
				UIHelper.MessageType.Prompt, null);
	}
	
	public void lyFeedBackClick(View v)
	{
		Intent intent = new Intent(this,FeedBackActivity.class);    
        startActivity(intent); 
	}
	
	public void lyCheckClick(View v)
	{
		dlg_load.show();
		// Sends no parameters; the reply arrives in execute, which tells requests apart by their
		// "method" entry.
		AppClient.SendRequest(this, "sysinit", null, this,true);
	}

	public void lyLoginOutClick(View v){
		// Clearing the auto-login flag, stored password and user id keeps the login screen from
		// signing the same user in again.
		AppConfig config=AppConfig.getAppConfig(this);	
		config.set("login_auto", "false");
		config.set("upwd", "");
		config.set("userId", "");
		Intent intent = new Intent();   
        intent.setClass(this, LoginActivity.class);   
        // FLAG_ACTIVITY_CLEAR_TOP reuses a LoginActivity already on the back stack and drops the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        startActivity(intent); 
		
		AppManager appManager = AppManager.getAppManager();
    	// Closes the activities the AppManager tracks, so the logged-out session's screens go away
    	// behind the login screen.
    	appManager.finishAllActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dlg_load.isShowing()) {
			dlg_load.dismiss();
			dlg_load = null;
		}
	}

	@Override
	public void execute(HashMap<String, String> params, JSONObject json) {		
		try{
			// Replies to any other method are ignored.
			if(params.get("method").equalsIgnoreCase("sysinit")){				
				dlg_load.dismiss();
				// A null reply or a false state leaves the description label unchanged and shows
				// no message.
				if(json!=null&&json.getBoolean("state")){
					JSONObject result=json.getJSONObject("result");
					int new_version=result.getInt("vCode");
					int old_version=AppInfoUtil.getPackageInfo(this).versionCode;
					// Integer codes are compared: a server vCode of 12 against an installed 10
					// offers the update, while 10 or lower reports the app as current.
					if(old_version<new_version){
						Resources res=getResources();
						String vName="";
						// A missing or JSON-null vName leaves the name empty, so the label is
						// replaced only when a name is given.
						if(!result.isNull("vName")){
							vName=result.getString("vName");
						}						
						if(vName.length()>0){
							String snow=res.getString(R.string.about_version_now);
							String dnow=String.format(snow, vName);
							lbldes.setText(dnow);
						}	
						String strTitle = res.getString(R.string.start_title_up);
						String strSubmit = res.getString(R.string.start_btn_up);
						String strMsg=result.getString("vMsg");
						UIHelper.ShowMessage(this, strTitle, strMsg,
								strSubmit, UIHelper.MessageType.Quest,
								new UIHelper.CallBack() {
									@Override
									public void OnClick(UIHelper.CloseType type) {
										if (type == UIHelper.CloseType.Submit) {
											// The package path is appended to the host URL that
											// AppClient supplies.
											String apkUrl = AppClient.getHostUrl(AboutActivity.this)+"/"+"upload/android/wly.apk";
											UpdateManager mUpdateManager = new UpdateManager(
													AboutActivity.this, apkUrl);
											mUpdateManager.showDownloadDialog();
										}
									}
								});

					}
					else{
						lbldes.setText(R.string.about_version_isnew);
					}					
				}				
			}
		}
		catch(Exception ex){
			// Any JSON error, such as a missing result, vCode or vMsg, ends here and the user is
			// shown nothing.
			ex.printStackTrace();
		}	
	}
	
	
}
