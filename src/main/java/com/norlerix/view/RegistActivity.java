/*
 * First registration step. It collects a phone number and a password typed twice, pre-filling the
 * phone from the SIM when StringUtil.IsPhone accepts it. btnRegClick runs its checks in order and
 * shows only the first failing message. After the user confirms the number, it passes the phone
 * and the MD5 hash of the password to Regist2Activity in the "tel" and "pwd" extras.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.MD5;
import com.norlerix.comm.util.SIMCardUtil;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册
 */
public class RegistActivity extends BaseActivity {

    private EditText txtPhone;
    private EditText txtPassword,txtPassword2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_regist);

        txtPhone=(EditText)findViewById(R.id.txtPhone);
        txtPassword=(EditText)findViewById(R.id.txtPassword);
        txtPassword2=(EditText)findViewById(R.id.txtPassword2);

        SIMCardUtil sutil=new SIMCardUtil(this);
        String phone=sutil.getNativePhoneNumber();
        // A SIM that yields no number leaves the field empty.
        if(phone!=null){
            if(StringUtil.IsPhone(phone)){
                txtPhone.setText(phone);
            }
        }
    }

    public void btnRegClick(View v) {
        // Trimming keeps surrounding spaces out of every check: " 123456 " counts as six
        // characters.
        final String phone=txtPhone.getText().toString().trim();
        final String pwd1 = txtPassword.getText().toString().trim();
        String pwd2= txtPassword2.getText().toString().trim();

        // Eleven digits, a leading 1 and then 3, 5, 7 or 8. "13812345678" passes and "12812345678"
        // is rejected.
        Pattern pattern = Pattern.compile("^1[3578][0-9]{9}$");
        Matcher matcher = pattern.matcher(phone);
        if (!matcher.find()) {
            //手机号码无效
            UIHelper.ShowMessage(this,"手机号码错误", "你输入的是一个无效的手机号码", UIHelper.MessageType.Prompt, null);
        }
        else if (pwd1.length() <6) {
            //密码不能少于6位
            UIHelper.ShowMessage(this,"密码无效", "你输入的密码少于6位", UIHelper.MessageType.Prompt, null);
        }
        else if (!pwd1.equals(pwd2)) {
            //两次输入的密码不一致
            UIHelper.ShowMessage(this,"密码无效", "两次输入的密码不一致", UIHelper.MessageType.Prompt, null);
        }
        else{
            String msg="我们将发送验证码到这个号码："+phone;
            UIHelper.ShowMessage(this,"确认手机号码", msg, UIHelper.MessageType.Quest, new UIHelper.CallBack() {
                @Override
                public void OnClick(UIHelper.CloseType closeType) {
                    if(closeType== UIHelper.CloseType.Submit){
                        // Only the hash leaves this screen; the plain password is not put in the
                        // intent.
                        String md5=MD5.getMD5(pwd1);
                        //进入下一个页面
                        Intent intent = new Intent(RegistActivity.this, Regist2Activity.class);
                        intent.putExtra("tel", phone);
                        intent.putExtra("pwd", md5);
                        // This activity is not finished here and stays underneath. A successful
                        // registration in Regist2Activity closes it through
                        // AppManager.finishAllActivity.
                        startActivity(intent);
                    }
                }
            });
        }
    }


}
