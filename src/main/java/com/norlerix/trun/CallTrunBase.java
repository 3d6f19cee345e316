package com.norlerix.trun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlerix.comm.util.CallUtil;

/**
 * 运营商
 */
public abstract class CallTrunBase {
	/**
	 * Used to start the call activity in CallOut.
	 */
	private Context context;
	
	protected CallTrunBase(Context context) {
		this.context=context;
	}
	
	/**
	 * 获得运营商类型<br>
	 * 0:移动,1:联通,2:电信
	 */
	private int type;
	public int GetType(){
		return type;
	}
	
	/**
	 * 获得具体运营商对象
	 */
	public static CallTrunBase GetInstall(Context context,String localNo){
		int type=CallUtil.GetCallType(localNo);
		CallTrunBase install=null;
		switch (type) {
			case 0://移动
				install=new MobileTrun(context);
				break;
			case 1://联通
				install=new UnicomTrun(context);
				break;
			case 2://电信
				install=new TelecomTrun(context);
				break;
		}
		// Subclass constructors don't receive the type, so it is assigned here after construction
		// and read back by GetType.
		install.type=type;
		return install;
	}
	
	/**
	 * 拔打号码
	 */
	public void CallOut(String callNo){
		// ACTION_CALL places the call directly rather than opening the dialer, which needs the
		// CALL_PHONE permission; callNo is appended as given, so '#' must arrive as %23.
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_CALL); // 接出拔打电话的键值；
		intent.setData(Uri.parse("tel:"+callNo));//调用拔号程序
		context.startActivity(intent);
	}
	
	/** 开启全部呼叫转移 */
	public abstract void TrunAll();
	/** 关闭全部呼叫转移 */
	public abstract void UnTrunAll();
	/** 查询全部呼叫转移 */
	public abstract void SltTrunAll();
	/** 开启遇忙转移 */
	public abstract void TrunOnBusy();
	/** 关闭遇忙转移 */
	public abstract void UnTrunOnBusy();
	/** 查询遇忙转移 */
	public abstract void SltTrunOnBusy();
	/** 开启无应答转移 */
	public abstract void TrunOnNoReply();
	/** 关闭无应答转移 */
	public abstract void UnTrunOnNoReply();
	/** 查询无应答转移 */
	public abstract void SltTrunOnNoReply();
	/** 开启无接通转移 */
	public abstract void TrunOnNoConnect();
	/** 关闭无接通转移 */
	public abstract void UnTrunOnNoConnect();
	/** 查询无接通转移 */
	public abstract void SltTrunOnNoConnect();
	
	/** 开启全部条件转移 */
	public abstract void TrunOnAllCond();
	/** 关闭全部条件转移 */
	public abstract void UnTrunAllCond();
	
	/** 获得开启全部呼叫转移ocde */
	public abstract String GetTrunAllTel();
	/** 获得关闭全部呼叫转移code */
	public abstract String GetUnTrunAllTel();

	/** 获得开启遇忙呼叫转移ocde */
	public abstract String GetTrunOnBusyTel();
	/** 获得关闭遇忙呼叫转移ocde */
	public abstract String GetUnTrunOnBusyTel();
	
	/** 获得开启无接通呼叫转移ocde */
	public abstract String GetTrunOnNoConnect();
	/** 获得关闭无接通呼叫转移ocde */
	public abstract String GetUnTrunOnNoConnect();
	
	/** 获得开启全部条件转移ocde */
	public abstract String GetTrunOnAllCond();
	/** 获得关闭全部条件转移code */
	public abstract String GetUnTrunOnAllCond();
	
	/** 获得运营商通用测试通话短信号码 */
	public abstract String GetNoteTel();
}
