/*
 * Mobile carrier implementation that dials star-hash forwarding codes: **NN*number# to enable,
 * ##NN# to cancel and *#NN# to query, with NN chosen per forwarding condition. Every '#' is
 * written as %23 because the string is parsed as a tel: URI, where a raw '#' would begin the
 * fragment and cut off the code.
 */
package com.norlerix.trun;

import android.content.Context;

/**
 * 移动
 */
public class MobileTrun extends CallTrunBase {

	public MobileTrun(Context context) {
		super(context);
	}
	
	/**呼叫转移行为如下：<br>
                     ## 取消所设置的呼叫转移<br>
         * 21 无条件呼叫转移<br>
         * 67 遇忙呼叫转移<br>
         * 61 无应答呼叫转移<br>
         * 62 无接通呼叫转移<br>
                    004 所有条件呼叫转移<br>
     **/

	public void TrunAll() {
		// **21*电话号码#
		String callNo=GetTrunAllTel();
		// Dials the same string GetTrunAllTel returns, keeping the reported and dialed codes in
		// step.
		CallOut(callNo);
	}

	public void UnTrunAll() {
		// ##21#
		String callNo="%23%2321%23";
		CallOut(callNo);
	}

	public void SltTrunAll() {
		//*#21#
		String callNo="*%2321%23";
		CallOut(callNo);
	}

	public void TrunOnBusy() {
		// **67*电话号码#
		String callNo=GetTrunOnBusyTel();
		CallOut(callNo);
	}

	public void UnTrunOnBusy() {
		// ##67#
		String callNo="%23%2367%23";
		CallOut(callNo);
	}

	public void SltTrunOnBusy() {
		//*#67#
		String callNo="*%2367%23";
		CallOut(callNo);
	}

	public void TrunOnNoReply() {
		// **61*电话号码#
		String callNo="**61*01000000000%23";
		// No getter exists for the no-reply code, so this string is kept only here.
		CallOut(callNo);
	}

	public void UnTrunOnNoReply() {
		// ##61#
		String callNo="%23%2361%23";
		CallOut(callNo);
	}

	public void SltTrunOnNoReply() {
		// *#61#
		String callNo="*%2361%23";
		CallOut(callNo);
	}

	public void TrunOnNoConnect() {
		// **62*电话号码#
		String callNo=GetTrunOnNoConnect();
		CallOut(callNo);
	}

	public String GetTrunOnNoConnect() {
		return "**62*01000000000%23";
	}
	
	public String GetUnTrunOnNoConnect() {
		return "%23%2362%23";
	}

	public void UnTrunOnNoConnect() {
		// ##62#
		String callNo=GetUnTrunOnNoConnect();
		CallOut(callNo);
	}

	public void SltTrunOnNoConnect() {
		//*#62#
		String callNo="*%2362%23";
		CallOut(callNo);
	}

	public void TrunOnAllCond() {
		// **004*电话号码#
		String callNo=GetTrunOnAllCond();
		CallOut(callNo);
	}

	public void UnTrunAllCond() {
		//##004#
		String callNo="%23%23004%23";
		CallOut(callNo);
	}

	@Override
	public String GetTrunAllTel() {
		return "**21*01000000000%23";
	}

	@Override
	public String GetUnTrunAllTel() {
		return "%23%2321%23";
	}

	@Override
	public String GetTrunOnBusyTel() {
		return "**67*01000000000%23";
	}

	@Override
	public String GetUnTrunOnBusyTel() {
		return "%23%2367%23";
	}

	@Override
	public String GetTrunOnAllCond() {
		return "**004*01000000000%23";
	}

	@Override
	public String GetUnTrunOnAllCond() {
		return "%23%23004%23";
	}
	
	@Override
	public String GetNoteTel() {
		// Returned to callers only; no method in this class dials it.
		return "106900000000";
	}
}
