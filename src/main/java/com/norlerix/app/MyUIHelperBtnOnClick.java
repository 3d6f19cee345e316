/*
 * Button listener for UIHelper dialogs: closes the dialog, then reports the CloseType fixed at
 * construction to the callback, if one was set.
 */
package com.norlerix.app;

import android.app.Dialog;
import android.view.View;

/**
 * 对话框控件点击事件处理类
 */
class MyUIHelperBtnOnClick implements View.OnClickListener
{
	private Dialog dialog;
	private UIHelper.CloseType type;
	private UIHelper.CallBack callBack;

	/** 初始化控件点击事件处理类 */
	public MyUIHelperBtnOnClick(UIHelper.CloseType type, UIHelper.CallBack callBack,
			Dialog dialog)
	{
		this.type = type;
		this.callBack = callBack;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
		if (callBack != null)
		{
			callBack.OnClick(this.type);
		}
	}
}
