/*
 * Turns a cancelled dialog, such as one closed by the back key, into a CloseType.Cancel report to
 * the UIHelper callback, if one was set.
 */
package com.norlerix.app;

import android.content.DialogInterface;

/**
 * 对话框关闭事件处理类
 */
class MyUIHelperOnDialogClose implements DialogInterface.OnCancelListener
{
	private UIHelper.CallBack callBack;

	/** 初始化处理事件 */
	public MyUIHelperOnDialogClose(UIHelper.CallBack callBack)
	{
		this.callBack = callBack;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (callBack != null)
		{
			callBack.OnClick(UIHelper.CloseType.Cancel);
		}
	}
}
