package com.norlerix.comm.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description：短信观察者 A content observer is an object that receives notifications of changes to the data managed by a  ContentProvider.
 *               ContentObserver 相当于broadcast，当数据库改变时即可收到消息。
 *               SmsObserver监听短信数据库发生改变的类。将其注册到上下文对象（ContentResolver）中。
 */
public class SmsObserver extends ContentObserver {
	/* 输出类型 */
	public static Uri SMS_BOX = Uri.parse("content://sms");// For complete
															// database
	public static Uri SMS_INBOX = Uri.parse("content://sms/inbox");// Access to
																	// inbox
																	// messages.
	/* 上下文对象 */
	private Context context;

	/* 要打开手机界面输入的手机号码 */
	private String tel;
	/*短信验证码匹配模式*/
	private String pat;
	/* 打开手机界面的验证码输入框 */
	private Handler handler;

	public SmsObserver(Context context, EditText edittext, String smstel,String matchpat) {
		// A null handler means onChange is delivered on whatever thread the resolver notifies on,
		// not on the main thread.
		super(null);
		this.context = context;
		// The handler is created on the constructing thread's Looper, so the constructor must run
		// on a thread that has a Looper, usually the main thread.
		this.handler = new CheckHandler(edittext);
		this.tel = smstel;
		this.pat=matchpat;
		this.testReadMsg();// 首先读一次便于后面读取时不会提取原有短信
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		getSmsFromPhone();
	}

	/**
	 * 读取一条短信以方便后面读取时过滤掉原有信息
	 */
	private void testReadMsg() {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "body" };
		Cursor cur = cr.query(SMS_INBOX, projection, null, null, "date desc");
		// It only opens the cursor and reads at most one row.
		cur.moveToNext();
		cur.close();
	}

	/**
	 * 读取手机短信数据
	 */
	public void getSmsFromPhone() {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "body" };
		// Only unread messages from the last 20000 ms (20 s) are considered.
		String where = "read=0 and date > "+ (System.currentTimeMillis() - 20000);
		String[] selectionArgs = null;
		if (tel!=null&&tel.length()>0) {
			where += " and address = ?";
			selectionArgs = new String[] { tel };
		}
		Cursor cur = cr.query(SMS_INBOX, projection, where, selectionArgs, "date desc");
		if (null == cur)
			return;
		// Only the newest matching message is examined.
		if (cur.moveToNext()){
			String body = cur.getString(cur.getColumnIndex("body"));
			// 这里我是要获取自己短信服务号码中的验证码~~
	         Pattern pattern = Pattern.compile(pat);
	         Matcher matcher = pattern.matcher(body);
	         if (matcher.find()) {
	        	 Message msg = handler.obtainMessage();
				 msg.what = 1;
				 // Only the part the pattern matched is sent.
				 msg.obj = matcher.group();
				 handler.sendMessage(msg);
	
	         }
		}
		
		cur.close();
	}

	/**
	 * @descripton：在主线程中接收Message消息，更新验证码输入框。
	 */
	class CheckHandler extends Handler {
		private WeakReference<EditText> reference;
		public CheckHandler(EditText edittext) {
			reference = new WeakReference<EditText>(edittext);
		}
		@Override
		public void handleMessage(Message msg) {
			EditText edittext = reference.get();
			if (edittext!=null&&msg.what == 1 && msg.obj != null) { // 验证码
				String code = msg.obj.toString();
				// Only codes of at least 6 characters fill the box, and only with their first 6
				// characters.
				if (code.length() >= 6) {
					edittext.setText(code.subSequence(0, 6));
				}
			}
		}
	}
}
