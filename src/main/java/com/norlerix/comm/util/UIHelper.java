package com.norlerix.comm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import com.norlerix.comm.R;

public class UIHelper {
	
	/* 短时间显示Toast */
	public static void ToastMessage(Context cont,String msg){
		// Toast calls must run on a thread with a Looper, normally the main thread.
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	/* 短时间显示Toast */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	/* 按指定时长显示Toast */
	public static void ToastMessage(Context cont,String msg, int time) {
		Toast.makeText(cont, msg, time).show();
	}

	/* 显示弹窗消息对话框*/
	public static void ShowMessage(Context context, String strMsg){
		Resources res = context.getResources();
		String strTitle = res.getString(R.string.dialog_alert);
		// Prompt type with no callback: the dialog shows only a close button that does nothing
		// extra.
		ShowMessage(context,strTitle, strMsg, MessageType.Prompt,null);
	}
	/* 显示弹窗消息对话框*/
	public static void ShowMessage(Context context, int resMsg){
		Resources res = context.getResources();
		String strMsg = res.getString(resMsg);
		String strTitle = res.getString(R.string.dialog_alert);
		ShowMessage(context,strTitle, strMsg, MessageType.Prompt,null);
	}	
		
	public static void ShowMessage(Context context, int resMsg,
			MessageType messageType, CallBack callBack) {
		// The title is always the standard dialog_alert string.
		ShowMessage(context, R.string.dialog_alert, resMsg, messageType, callBack);
	}
	
	/* 显示弹窗消息对话框*/
	public static void ShowMessage(Context context, int resTitle,int resMsg, MessageType messageType, final CallBack callBack){
		Resources res = context.getResources();
		String strMsg = res.getString(resMsg);
		String strTitle = res.getString(resTitle);
		ShowMessage(context,strTitle, strMsg, messageType,callBack);
	}
	/* 显示弹窗消息对话框*/
	public static void ShowMessage(Context context, String strTitle,String strMsg, MessageType messageType, final CallBack callBack){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strTitle);
		
		// Every MessageType value has an icon. A new enum value without a case here would get no
		// icon.
		switch(messageType)
		{
		case Success:builder.setIcon(R.drawable.dialog_success);break;
		case Prompt:builder.setIcon(R.drawable.dialog_prompt);break;
		case Quest:builder.setIcon(R.drawable.dialog_quest);break;
		case Fail:builder.setIcon(R.drawable.dialog_fail);break;
		case Stop:builder.setIcon(R.drawable.dialog_stop);break;
		}
		// The only button is "close". Its click is reported through onCancel(), and dismissing the
		// dialog any other way does not call it.
		builder.setPositiveButton(R.string.dialog_close,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(callBack!=null){
					callBack.onCancel();
				}
			}
		});
		builder.setMessage(strMsg);
		// context must be able to host a dialog, usually an Activity.
		builder.create().show();
	}
	
	public enum MessageType{
		Fail,Prompt,Quest,Stop,Success
	}
	
	public interface CallBack{
		public void onCancel();
	}
	
	
	 
	/** listview 数据状态：加载 */
	public static final int LISTVIEW_DATA_MORE = 0x1;
	/** listview 数据状态：正在加载... */
	public static final int LISTVIEW_DATA_LOADING = 0x2;
	/** listview 数据状态：已满 */
	public static final int LISTVIEW_DATA_FULL = 0x3;
	/** listview 数据状态：空数据 */
	public static final int LISTVIEW_DATA_EMPTY = 0x4;

	/** listveiw Action:初始化数据 */
	public static final int LISTVIEW_ACTION_INIT = 0x1;
	/** listveiw Action:刷新数据 */
	public static final int LISTVIEW_ACTION_REFRESH = 0x2;
	/** listveiw Action:滚动到底部自动加载更多 */
	public static final int LISTVIEW_ACTION_SCROLL = 0x3;
	/** listveiw Action:切换新闻分类 */
	public static final int LISTVIEW_ACTION_CHANGE_CATALOG = 0x4;

	/** listveiw 数据类型：新闻 */
	public static final int LISTVIEW_DATATYPE_NEWS = 0x1;
	/** listveiw 数据类型：博客 */
	public static final int LISTVIEW_DATATYPE_BLOG = 0x2;
	/** listveiw 数据类型：贴子 */
	public static final int LISTVIEW_DATATYPE_POST = 0x3;
	/** listveiw 数据类型：动弹 */
	public static final int LISTVIEW_DATATYPE_TWEET = 0x4;
	/** listveiw 数据类型：动态 */
	public static final int LISTVIEW_DATATYPE_ACTIVE = 0x5;
	/** listveiw 数据类型：消息 */
	public static final int LISTVIEW_DATATYPE_MESSAGE = 0x6;
	/** listveiw 数据类型：评论 */
	public static final int LISTVIEW_DATATYPE_COMMENT = 0x7;


	/** 请求码：返回结果 */
	public static final int REQUEST_CODE_FOR_RESULT = 0X01;
	/** 请求码：回复 */
	public static final int REQUEST_CODE_FOR_REPLY = 0X02;

}
