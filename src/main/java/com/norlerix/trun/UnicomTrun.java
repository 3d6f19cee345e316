/*
 * Unicom carrier implementation built on the same **NN and ##NN# codes as MobileTrun, with '#'
 * percent-encoded as %23 for the tel: URI. Most codes carry an extra *10 field, and the no-reply
 * enable adds *10*20. The unconditional cancel and both 004 codes have no *10 suffix, and the
 * query methods dial nothing.
 */
package com.norlerix.trun;

import android.content.Context;

/**
 * 联通
 */
public class UnicomTrun extends CallTrunBase {

	public UnicomTrun(Context context) {
		super(context);
	}
	
	@Override
	public void TrunAll() {
		//**21*电话号码*10#
		String callNo=GetTrunAllTel();
		CallOut(callNo);
	}

	@Override
	public void UnTrunAll() {
		//##21#
		String callNo="%23%2321%23";
		CallOut(callNo);
	}

	@Override
	public void SltTrunAll() {
	}

	@Override
	public void TrunOnBusy() {
		//**67*电话号码*10#
		String callNo=GetTrunOnBusyTel();
		CallOut(callNo);
	}

	@Override
	public void UnTrunOnBusy() {
		//##67*10#
		String callNo="%23%2367*10%23";
		CallOut(callNo);
	}

	@Override
	public void SltTrunOnBusy() {
	}

	@Override
	public void TrunOnNoReply() {
		//**61*电话号码*10*20#
		String callNo="**61*01000000000*10*20%23";
		CallOut(callNo);
	}

	@Override
	public void UnTrunOnNoReply() {
		//##61*10#
		String callNo="%23%2361*10%23";
		CallOut(callNo);
	}

	@Override
	public void SltTrunOnNoReply() {
	}

	@Override
	public void TrunOnNoConnect() {
		String callNo=GetTrunOnNoConnect();
		CallOut(callNo);
	}

	@Override
	public String GetTrunOnNoConnect() {
		return "**62*01000000000*10%23";
	}
	
	@Override
	public String GetUnTrunOnNoConnect() {
		return "%23%2362*10%23";
	}

	@Override
	public void UnTrunOnNoConnect() {
		//##62*10#
		String callNo="%23%2362*10%23";
		CallOut(callNo);
	}

	@Override
	public void SltTrunOnNoConnect() {
	}

	@Override
	public void TrunOnAllCond() {
		//**004*电话号码#
		String callNo=GetTrunOnAllCond();
		CallOut(callNo);
	}

	@Override
	public void UnTrunAllCond() {
		//##004#
		String callNo="%23%23004%23";
		CallOut(callNo);
	}

	@Override
	public String GetTrunAllTel() {
		return "**21*01000000000*10%23";
	}

	@Override
	public String GetUnTrunAllTel() {
		return "%23%2321%23";
	}

	@Override
	public String GetTrunOnBusyTel() {
		return "**67*01000000000*10%23";
	}

	@Override
	public String GetUnTrunOnBusyTel() {
		return "%23%2367*10%23";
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
		return "1069000000000000";
	}

}
