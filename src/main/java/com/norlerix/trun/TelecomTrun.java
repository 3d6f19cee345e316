/*
 * Telecom carrier implementation using *NN prefix codes: *NN followed by the number enables
 * forwarding and *NN0 cancels it. These codes contain no '#', so no encoding is needed. The query
 * methods do nothing, and the no-connect and all-conditions actions reuse the no-reply code 92.
 */
package com.norlerix.trun;

import android.content.Context;

/**
 * 电信
 */
public class TelecomTrun extends CallTrunBase {

	public TelecomTrun(Context context) {
		super(context);
	}
	
	@Override
	public void TrunAll() {
		//*72电话号码
		String callNo=GetTrunAllTel();
		CallOut(callNo);
	}

	@Override
	public void UnTrunAll() {
		//*720
		String callNo="*720";
		CallOut(callNo);
	}

	@Override
	public void SltTrunAll() {
	}

	@Override
	public void TrunOnBusy() {
		//*90电话号码
		String callNo=GetTrunOnBusyTel();
		CallOut(callNo);
	}

	@Override
	public void UnTrunOnBusy() {
		//*900
		String callNo="*900";
		CallOut(callNo);
	}

	@Override
	public void SltTrunOnBusy() {
	}

	@Override
	public void TrunOnNoReply() {
		//*92电话号码
		String callNo="*9201000000000";
		CallOut(callNo);
	}

	@Override
	public void UnTrunOnNoReply() {
		//*920
		String callNo="*920";
		CallOut(callNo);
	}

	@Override
	public void SltTrunOnNoReply() {
	}

	@Override
	public void TrunOnNoConnect() {
		// Delegates to the no-reply action, matching GetTrunOnNoConnect, which returns the same
		// *92 string.
		TrunOnNoReply();
	}
	public String GetTrunOnNoConnect() {
		return "*9201000000000";
	}
	
	public String GetUnTrunOnNoConnect() {
		return "*920";
	}

	@Override
	public void UnTrunOnNoConnect() {
		UnTrunOnNoReply();
	}

	@Override
	public void SltTrunOnNoConnect() {
	}

	@Override
	public void TrunOnAllCond() {
		// GetTrunOnAllCond also returns the *92 code, so the dialed and reported values agree.
		TrunOnNoReply();
	}

	@Override
	public void UnTrunAllCond() {
		UnTrunOnNoReply();
	}

	@Override
	public String GetTrunAllTel() {
		return "*7201000000000";
	}

	@Override
	public String GetUnTrunAllTel() {
		return "*720";
	}

	@Override
	public String GetTrunOnBusyTel() {
		return "*9001000000000";
	}

	@Override
	public String GetUnTrunOnBusyTel() {
		return "*900";
	}

	@Override
	public String GetTrunOnAllCond() {
		return "*9201000000000";
	}

	@Override
	public String GetUnTrunOnAllCond() {
		return "*920";
	}
	
	@Override
	public String GetNoteTel() {
		return "106900000000";
	}

}
