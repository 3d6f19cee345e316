/*
 * Second registration step, reached with the phone number in the "tel" extra and a password hash
 * in the "pwd" extra. On creation it requests a verification code ("regget") and starts a
 * 60-second countdown on txtTime. When the countdown ends or that request fails, SetRegGet makes
 * txtTime clickable again so RegGetClick can resend. btnRegClick sends the typed code with the
 * credentials and device details as "regcheck". Both replies arrive in execute, which branches on
 * the request's "method". On success it stores the user and credentials, closes every activity
 * through AppManager and opens ActivateActivity.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.app.AppManager;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.AppInfoUtil;
import com.norlerix.comm.util.SmsObserver;
import com.norlerix.comm.widget.EnableTextWatcher;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Regist2Activity extends BaseActivity implements AppClient.HttpCallback {

    /**
     * Runs showProg. It is built with the looper of the thread that constructs the activity, so
     * each tick runs there and may update views.
     */
    private Handler handlerProg=new Handler();
    /**
     * Seconds left in the countdown. RegGetClick resets it to 60, and it is decremented before
     * display, so the first label shown reads 59.
     */
    private int ptime=60;
    private EditText txtCheck;
    private TextView txtTime;
    private Button btnRegist;
    private AppContext appContext;
    private SmsObserver smsObserver;
    /**
     * Each run decrements ptime. While it is above zero, it relabels txtTime and re-posts itself
     * one second later. Starting from 60, the run that reaches 0 calls SetRegGet instead, about 60
     * seconds after the request.
     */
    private Runnable showProg = new Runnable() {
        @Override
        public void run() {
            ptime--;
            if(ptime>0){
                String dstr="接收短信大概需要";
                String time=dstr+"("+ptime+")秒";
                txtTime.setText(time);
                handlerProg.postDelayed(showProg, 1000);
            }
            else{
                SetRegGet();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_regist2);

        TextView txtTel=(TextView)findViewById(R.id.txtTel);
        appContext=(AppContext)getApplication();

        txtTime=(TextView)findViewById(R.id.txtTime);
        txtCheck=(EditText)findViewById(R.id.txtCheck);
        btnRegist=(Button)findViewById(R.id.btnRegist);

        txtCheck.addTextChangedListener(new EnableTextWatcher(btnRegist));

        String tel=getIntent().getStringExtra("tel");
        txtTel.setText(tel);

        // Starts the first request and countdown without a tap; the view argument is not used.
        RegGetClick(txtTime);

        String pat=getResources().getString(R.string.check_format);
        // The observer gets the code field and the check_format pattern. It is registered with
        // notifyForDescendants true, so changes under child URIs of SMS_BOX also reach it.
        // onDestroy unregisters it.
        smsObserver=new SmsObserver(this,txtCheck,null,pat);
        getContentResolver().registerContentObserver(SmsObserver.SMS_BOX, true, smsObserver);
    }

    public void RegGetClick(View v) {
        // Blocking clicks while counting stops a second request from posting showProg twice, which
        // would make the countdown drop two per second.
        txtTime.setClickable(false);
        txtTime.setTextColor(getResources().getColor(R.color.grey));
        ptime=60;
        String tel=getIntent().getStringExtra("tel");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tel", tel);
        // The reply comes back through execute with method "regget".
        AppClient.SendRequest(this,"regget",params,this,true);
        handlerProg.postDelayed(showProg, 1000);
    }

    private void SetRegGet() {
        // Cancels any pending tick, so a failed request in execute stops the countdown at once.
        handlerProg.removeCallbacks(showProg);
        txtTime.setText("重新获取验证码");
        txtTime.setClickable(true);
        txtTime.setTextColor(getResources().getColor(R.color.black));
    }
    public void btnRegClick(View v) {
        String check=txtCheck.getText().toString();


        if(check.length()==0){
            UIHelper.ShowMessage(this,"验证码错误", "请输入验证码", UIHelper.MessageType.Prompt, null);
        }
        else{
            // With both anchors, find() accepts only exactly six digits: "123456" passes, "12345"
            // and "1234567" fail.
            Pattern pattern = Pattern.compile("^[0-9]{6}$");
            Matcher matcher = pattern.matcher(check);
            if(matcher.find()){
                // Stays disabled until the "regcheck" reply re-enables it, so repeated taps cannot
                // send duplicate requests.
                btnRegist.setEnabled(false);

                HashMap<String, String> params = new HashMap<String, String>();
                String tel=getIntent().getStringExtra("tel");
                // This is the MD5 hash made by RegistActivity, sent as upwd.
                String pwd=getIntent().getStringExtra("pwd");

                params.put("check", check);
                params.put("uname", tel);
                params.put("upwd", pwd);

                AppConfig config=AppConfig.getAppConfig(this);
                // The device id is generated once, when the stored value is empty, then saved and
                // reused on later registrations.
                String deviceUId = config.get("deviceUId","");
                if(deviceUId.length() == 0){
                    deviceUId = AppInfoUtil.getAppId(appContext);
                    config.set("deviceUId", deviceUId);
                }
                params.put("deviceUId", deviceUId);
                params.put("channelId","");
                params.put("OsType", "android");
                params.put("OsVersion", Build.VERSION.RELEASE);
                String vCode=String.valueOf(AppInfoUtil.getPackageInfo(appContext).versionCode);//版本号
                params.put("OsCode", vCode);
                params.put("model", Build.MODEL);

                AppClient.SendRequest(this,"regcheck",params,this,true);
            }
            else{
                UIHelper.ShowMessage(this,"验证码错误", "不是有效的验证码格式", UIHelper.MessageType.Prompt, null);
            }
        }
    }

    @Override
    public void execute(HashMap<String, String> params, JSONObject json) {
        try {
            String method=params.get("method");
            if(method.equalsIgnoreCase("regget")){
                // A reply whose state is true does nothing here, so the countdown keeps running. A
                // null reply counts as failure.
                if(json!=null) {
                    if(!json.getBoolean("state")){
                        // If the server answers "tel_exist", closing the message finishes this
                        // screen and returns to the previous one.
                        if(json.getString("msg").equalsIgnoreCase("tel_exist")){
                            UIHelper.ShowMessage(this,R.string.regist_str_tel_exist_error, UIHelper.MessageType.Prompt, new UIHelper.CallBack() {
                                @Override
                                public void OnClick(UIHelper.CloseType closeType) {
                                    finish();
                                }
                            });
                        }
                        else{
                            UIHelper.ShowMessage(this,"消息提示", "验证码获取失败,请点击重新获取验证码!", UIHelper.MessageType.Prompt, null);
                        }
                        // Both failure branches end the countdown so the user can request a new
                        // code.
                        SetRegGet();
                    }
                }
                else{
                    UIHelper.ShowMessage(this,"消息提示", "验证码获取失败,请点击重新获取验证码!", UIHelper.MessageType.Prompt, null);
                    SetRegGet();
                }
            }
            else if(method.equalsIgnoreCase("regcheck")){
                // Re-enabled before the reply is inspected, so every outcome allows another
                // attempt.
                btnRegist.setEnabled(true);
                if(json!=null) {
                    if (json.getBoolean("state")) {
                       String strTel= getIntent().getStringExtra("tel");

                        // BindPhone is first saved from the extra, then overwritten with the
                        // server's value further down.
                        UserInfo myUser=UserInfo.getInstall(appContext);
                        myUser.BindPhone=strTel;
                        myUser.saveInstall(appContext);

                        AppConfig config=AppConfig.getAppConfig(this);
                        String newpwd=params.get("upwd");
                        config.set("uname", strTel);
                        config.set("upwd", newpwd);

                        // getString and getInt throw JSONException on a missing key. That
                        // exception lands in the catch after uname and upwd are already written.
                        JSONObject result=json.getJSONObject("result");
                        myUser.UserId=result.getString("userid");
                        myUser.UserName=result.getString("username");
                        myUser.Enumber=result.getString("enumber");
                        myUser.BindPhone=result.getString("BindPhone");
                        myUser.HeaderUrl=result.getString("HeaderUrl");
                        myUser.BusStates=result.getInt("BusStates");
                        myUser.saveInstall(appContext);
                        config.set("userId", myUser.UserId);
                        //注册成功,关闭之前的所有界面,跳到激活界面
                        UIHelper.ToastMessage(this, R.string.regist_str_reg_suc);
                        AppManager appManager=AppManager.getAppManager();
                        // Finishing every activity, this one included, before starting
                        // ActivateActivity leaves it as the only screen.
                        appManager.finishAllActivity();
                        Intent intent=new Intent();
                        intent.putExtra("tel",strTel);
                        intent.setClass(this,ActivateActivity.class);
                        startActivity(intent);
                    }
                    else{
                        //验证码错误
                        if(json.getString("msg").equalsIgnoreCase("check_error")){
                            UIHelper.ShowMessage(this,R.string.regist_str_code_error, UIHelper.MessageType.Prompt, new UIHelper.CallBack() {
                                @Override
                                public void OnClick(UIHelper.CloseType closeType) {
                                    finish();
                                }
                            });
                        }
                        else{
                            UIHelper.ShowMessage(this,"消息提示", "注册失败,请稍后重试!", UIHelper.MessageType.Prompt, null);
                        }
                    }
                }
                else{
                    UIHelper.ShowMessage(this,"消息提示", "注册失败,请稍后重试!", UIHelper.MessageType.Prompt, null);
                }
            }

        }
        catch (Exception e){
            // Any JSON or other exception is only printed, and the UI stays as it was.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, and the screen closes only if the user confirms with Submit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UIHelper.ShowMessage(this, "操作提示", "正在获取验证码,你确定要反回重新设置吗?", UIHelper.MessageType.Quest, new UIHelper.CallBack() {
                @Override
                public void OnClick(UIHelper.CloseType closeType) {
                    if(closeType== UIHelper.CloseType.Submit){
                        finish();
                    }
                }
            });
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy(){
      // Unregistering the observer and cancelling pending ticks keeps callbacks from reaching
      // views after the activity is destroyed.
      getContentResolver().unregisterContentObserver(smsObserver);
      handlerProg.removeCallbacks(showProg);
      super.onDestroy();
    }
}
