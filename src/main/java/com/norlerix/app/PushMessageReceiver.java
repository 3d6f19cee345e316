/*
 * Handles push callbacks. A successful bind registers the device with the server through a
 * "regpush" request and records the ids in AppConfig, retrying a limited number of times on
 * failure. A message of type "notify" becomes a status-bar notification that opens MainActivity.
 * Any other message whose userid matches the stored userId starts a background check that may
 * reload missed-call data. Registration needs the userId that SysInitAsyncTask stores after a
 * successful login check, and unbinding marks bind_flag as not.
 */
package com.norlerix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.dindin.R;
import com.norlerix.sutil.MissCallUtil;
import com.norlerix.view.MainActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Push消息处理receiver
 * 即百度推送接口
 */
public class PushMessageReceiver extends FrontiaPushMessageReceiver {

	/** TAG to Log */
	public static final String TAG = PushMessageReceiver.class.getSimpleName();
	
	public static final String push_receive_new_action = "push_receive_new_action";
    public final static int NOTIF_CONNECTED = 0;

	/**
	 * Created lazily by doCheckState, then reused for later messages handled by the same receiver
	 * instance.
	 */
	public MissCallDataUtil missCallDataUtil=null;
	private static final int BIND_RETRY = 3;
	/**
	 * Shared by every bind attempt made through this instance and only ever incremented, so
	 * BIND_RETRY caps the total number of retries this instance schedules.
	 */
	private int bindRetry = 0;
	
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// Registration goes ahead only on a successful bind (errorCode 0) that supplied both ids.
		if (errorCode == 0 && userId != null
				&& channelId != null) {
			
			bindDevice(context,userId,channelId);
		}
	}
	
	/**
	 * 向服务器注册推送设备，失败时重试
	 */
	private void bindDevice(final Context context,final String deviceUId,final String channelId){
		AppConfig c = AppConfig.getAppConfig(context);
        String userId = c.get("userId","");
		// Nothing is sent unless both push ids and the stored userId are non-empty, so a device
		// bound before login is not registered here.
		if(deviceUId.length()>0&&channelId.length()>0&&userId.length()>0){
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("OsType", "android");
			params.put("OsVersion", Build.VERSION.RELEASE);
			params.put("deviceUId", deviceUId);
			params.put("channelId", channelId);
			
			PackageInfo pi = AppInfoUtil.getPackageInfo(context);
			params.put("OsCode", String.valueOf(pi.versionCode));
			params.put("model", Build.MODEL);
			
			AppClient.SendRequest(context, "regpush", params, new AppClient.HttpCallback(){
				@Override
				public void execute(HashMap<String, String> params,JSONObject response) {
					try{
						// Only a state of "true", in any case, records the ids and sets bind_flag
						// to ok. Any other state, or a response that is null or has no state
						// field, goes to retryBind.
						if(response.getString("state").equalsIgnoreCase("true"))
						{
							AppConfig c = AppConfig.getAppConfig(context);
							c.set("deviceUId",deviceUId);
							c.set("channelId",channelId);
							c.set("bind_flag","ok");
						}
						else{
							retryBind(context,deviceUId,channelId);
						}
					}
					catch(Exception ee){
						ee.printStackTrace();
						retryBind(context,deviceUId,channelId);	
					}
				}					
			},false);
		}		
	}
	
	/**
	 * 注册失败后隔1秒再试，不阻塞主线程，最多重试BIND_RETRY次
	 */
	private void retryBind(final Context context,final String deviceUId,final String channelId){
		// The post-increment compares the old count. With BIND_RETRY 3, failures at counts 0, 1
		// and 2 each schedule another attempt, and the fourth failure, at count 3, stops retrying.
		if(bindRetry++<BIND_RETRY){
			// new Handler() binds to the looper of the thread running this method, and the
			// one-second delay spaces the attempts without sleeping.
			new Handler().postDelayed(new Runnable(){
				public void run(){
					bindDevice(context,deviceUId,channelId);
				}
			},1000);
		}
	}
	
	/**
	 * 接收透传消息 1.receive MissCall 自动重置校讯记录、及更新集合，,2.消息通知，显示 
	 * */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		try{
			Log.e(TAG, "onMessage");
			JSONTokener jsonTokener = new JSONTokener(message);
            // A message that is not a JSON object fails the cast, and one without a type field
            // throws. Both cases are caught below and the message is dropped.
            JSONObject json = (JSONObject) jsonTokener.nextValue();
            if(json.getString("type").equalsIgnoreCase("notify"))
            {
            	String msg = json.getString("msg");
            	Notity(context,msg);
            }
            else
            {
            	String saveId = AppConfig.getAppConfig(context).get("userId");
            	String userid = json.getString("userid");
        		// Messages for a different user, or arriving when no userId is stored, are
        		// ignored. The match ignores case.
        		if(userid!=null&&saveId!=null&&userid.equalsIgnoreCase(saveId))
        		{
        			//检测状态
        			doCheckState(context);
        		}
            }
            
		}
		catch(Exception ex){
			ex.printStackTrace();
		}	
	}
	
	/**
	 * 重置校讯通记录
	 * @param context
	 */
	private void doCheckState(Context context){
		final AppContext appContext =(AppContext)context.getApplicationContext();
    	if(this.missCallDataUtil==null){
    		this.missCallDataUtil= new MissCallDataUtil(appContext);
    	}
    	// The check and any reload run off the calling thread, and any error there is only
    	// printed.
    	Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                	missCallDataUtil.doCheckState();
                	if(missCallDataUtil.hasNew==1){
                		MissCallUtil.LoadData(appContext, false, 1, 10);
                	}
                	
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
	}
	
	/**
	 * 以通知栏消息显示
	 * @param context
	 * @param text
	 */
	private void Notity(Context context,String text){
		NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class); 
		intent.putExtra("clearcall", true);
		
		// Request code 0 and a fixed intent mean every notification reuses the same PendingIntent,
		// which carries clearcall=true to MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent,PendingIntent.FLAG_IMMUTABLE);    //点击跳转

		int icon = R.drawable.logo;
		String title = context.getResources().getString(R.string.notify_msg_title_01);//提示消息
		//构建通知
		Notification n = new Notification(); 
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_ALL;
		n.icon = icon;
		n.when = System.currentTimeMillis();
		n.setLatestEventInfo(context, title, text, contentIntent);
		//发出通知
		mNotifMan.notify(0, n);
	}
	
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		Log.e(TAG, description);
	}

	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		AppConfig config = AppConfig.getAppConfig(context);
		// Set whatever errorCode reports, so bind_flag reads not after any unbind callback.
		config.set("bind_flag","not");
	}
	
}
