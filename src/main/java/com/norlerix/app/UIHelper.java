/*
 * Groups toast helpers and a family of ShowMessage overloads that all end in the eight-argument
 * version. The shorter overloads resolve the title, message and button labels from resources,
 * defaulting the title to dialog_alert and the buttons to str_btn_ok and str_btn_cancel, and all
 * of them pass iswin as false. The final method builds a dialog that cannot be cancelled, shows
 * the buttons the MessageType calls for, and wires each one to MyUIHelperBtnOnClick with a
 * CloseType, the CallBack and the dialog.
 */
package com.norlerix.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;

/**
 * 应用程序UI工具包：封装UI相关的一些操作
 */
public class UIHelper {

	/** 加载显示数据 */
	public static final int LISTVIEW_ACTION_INIT = 0x01;
	/** 刷新显示数据 */
	public static final int LISTVIEW_ACTION_REFRESH = 0x02;
	/** 滚动显示数据 */
	public static final int LISTVIEW_ACTION_SCROLL = 0x03;
	/** 改变显示数据 */
	public static final int LISTVIEW_ACTION_CHANGE_CATALOG = 0x04;

	/**
	 * These groups reuse the same small numbers (LISTVIEW_ACTION_INIT and LISTVIEW_DATA_MORE are
	 * both 1), so a value only has meaning within its own group.
	 */
	public static final int LISTVIEW_DATATYPE_NEWS = 0x01;
	public static final int LISTVIEW_DATATYPE_BLOG = 0x02;
	public static final int LISTVIEW_DATATYPE_POST = 0x03;
	public static final int LISTVIEW_DATATYPE_TWEET = 0x04;
	public static final int LISTVIEW_DATATYPE_ACTIVE = 0x05;
	public static final int LISTVIEW_DATATYPE_MESSAGE = 0x06;
	public static final int LISTVIEW_DATATYPE_COMMENT = 0x07;

	public static final int LISTVIEW_DATA_MORE = 0x01;
	public static final int LISTVIEW_DATA_LOADING = 0x02;
	public static final int LISTVIEW_DATA_FULL = 0x03;
	public static final int LISTVIEW_DATA_EMPTY = 0x04;

	public static final int REQUEST_CODE_FOR_RESULT = 0x01;
	public static final int REQUEST_CODE_FOR_REPLY = 0x02;

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This overload passes msg to Toast as a string resource id, not as a number to display.
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * time goes straight to Toast as the duration, normally Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void ToastMessage(Context cont, String msg, int time) {
		Toast.makeText(cont, msg, time).show();
	}
	
	
    public static void ShowMessage(Context context,String strMsg)
    {
    	String strTitle = context.getResources().getString(R.string.dialog_alert);
    	// Uses Prompt with a null CallBack, so only OK and the esc icon are shown.
    	ShowMessage(context,strTitle,strMsg,MessageType.Prompt,null);
    }
    public static void ShowMessage(Context context,int resMsg)
    {
    	Resources res = context.getResources();
    	String strMsg = res.getString(resMsg);
    	String strTitle = res.getString(R.string.dialog_alert);
    	ShowMessage(context,strTitle,strMsg,MessageType.Prompt,null);
    }
    
	public static void ShowMessage(Context context,int resMsg,final MessageType messageType,final CallBack callBack) {
		ShowMessage(context, R.string.dialog_alert, resMsg, messageType, callBack);
	}	
	
    public static void ShowMessage(Context context,int resTitle,int resMsg,final MessageType messageType,final CallBack callBack)
    {
    	Resources res = context.getResources();
    	String strMsg = res.getString(resMsg);
    	String strTitle = res.getString(resTitle);
    	ShowMessage(context,strTitle,strMsg,messageType,callBack);
    }
    
    public static void ShowMessage(Context context,String strTitle,String strMsg,final MessageType messageType,final CallBack callBack)
    {
    	String submit = context.getResources().getString(R.string.str_btn_ok);
    	String cancle = context.getResources().getString(R.string.str_btn_cancel);
    	ShowMessage(context,strTitle,strMsg,submit,cancle,messageType,false,callBack);
    }
    
    public static void ShowMessage(Context context,String strTitle,String strMsg,String submit,final MessageType messageType,final CallBack callBack)
    {
    	String cancle = context.getResources().getString(R.string.str_btn_cancel);
    	ShowMessage(context,strTitle,strMsg,submit,cancle,messageType,false,callBack);
    }

    public static void ShowMessage(Context context,String strTitle,String strMsg,String submit,String cancle,final MessageType messageType,boolean iswin,final CallBack callBack)
    {
    	final Dialog dialog = new Dialog(context, R.style.Dialog);
		// Neither the back key nor an outside touch closes the dialog, so the cancel listener set
		// below runs only if cancel() is called on the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dailog_alert);
		// TYPE_SYSTEM_ALERT lets the dialog appear over other windows from a non-activity context,
		// which Android allows only with the system-alert-window permission.
		if(iswin){
			// 以系统窗口显示
			dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		ImageView dailgo_esc = (ImageView) (dialog.findViewById(R.id.dailgo_esc));
		dailgo_esc.setOnClickListener(new MyUIHelperBtnOnClick(CloseType.Close,callBack, dialog));
		// Only Quest shows the cancel button. Its listener is given Close, the same CloseType as
		// the esc icon.
		if(messageType==MessageType.Quest){
			Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(new MyUIHelperBtnOnClick(CloseType.Close,callBack, dialog));
			// When cancle is empty, the layout's own label is kept.
			if(!StringUtil.isEmpty(cancle))
				btnCancel.setText(cancle);
		}
		Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
		// OK is the only button wired with Submit, and its label is always replaced by submit.
		btnOk.setText(submit);
		btnOk.setOnClickListener(new MyUIHelperBtnOnClick(CloseType.Submit, callBack, dialog));
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
		txtTitle.setText(strTitle);
		txtMsg.setText(strMsg);
		dialog.setOnCancelListener(new MyUIHelperOnDialogClose(callBack));
		dialog.show();
    }
	
	public enum MessageType
	{
		Fail,
		Prompt,
		Quest,
		Stop,
		Success
	}    
	
	/**
	 * Passed to CallBack.OnClick. The buttons here are wired only with Close and Submit.
	 */
	public enum CloseType{
		Close,
		Submit,
		Cancel
	}	
	
	public static interface CallBack {
		void OnClick(CloseType closeType);
	}
}
