/*
 * Activates the service for the number passed in the "tel" extra, or lets the user skip to the
 * main screen. Opening the page starts InitHelper loading. The activate action sends a "UseDinDin"
 * request whose typeId depends on the CallTrunBase type, and execute handles the reply. On success
 * BeginTel shows an alert, schedules the jump to MainActivity and switches the line's forwarding;
 * on failure the page toasts and closes.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.ClientHelper;
import com.norlerix.app.InitHelper;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.widget.LoadingDialog;
import com.norlerix.dindin.R;
import com.norlerix.trun.CallTrunBase;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivateActivity extends BaseActivity implements
		AppClient.HttpCallback {

	/**
	 * Shown by the activate action and dismissed when the reply reaches execute.
	 */
	private LoadingDialog dlg_load = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_activate);
		dlg_load = new LoadingDialog(this);
		AppContext context = (AppContext) getApplication();
		InitHelper helper = new InitHelper(context);
		helper.startLoad();
	}

	public void OnActivateClick(View v) {
		String telNum = getIntent().getStringExtra("tel");
		CallTrunBase myTrun = CallTrunBase.GetInstall(this, telNum);
		String type = "3";
		// Type 2 lines request typeId "1" and all others "3"; useType "1" is the value the
		// advanced page sends when its toggle is checked.
		if (myTrun.GetType() == 2) {
			type = "1";
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("typeId", type);
		params.put("useType", "1");
		AppClient.SendRequest(this, "UseDinDin", params, this, true);
		dlg_load.show();
	}

	public void OnCloseClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);// 创建Intent对象
		startActivity(intent);// 显示Intent对象所指向的新的Activity
		this.finish();
	}

	@Override
	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			// The dialog is closed before the JSON is read, so it goes away even if parsing
			// throws.
			dlg_load.dismiss();
			if (json != null && json.getBoolean("state")) {
				BeginTel();
			} else {
				UIHelper.ToastMessage(this, "激活失败请稍后重试");
				this.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void BeginTel() {
		// The alert stays up for delay ms, and the jump to MainActivity fires 1000 ms sooner, at
		// 4000 ms.
		final int delay = 5000;
		ClientHelper.AlertWinMsg(getApplicationContext(), R.string.activite_alert,
				delay);
		// Created on the main thread, so handleMessage runs there; any message opens MainActivity
		// and finishes this page.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent = new Intent(ActivateActivity.this,
						MainActivity.class);
				startActivity(intent);
				ActivateActivity.this.finish();
			}
		};
		handler.sendEmptyMessageDelayed(0, (delay - 1000));
		String telNum = getIntent().getStringExtra("tel");
		CallTrunBase myTrun = CallTrunBase.GetInstall(this, telNum);

		// Uses the same type test as the activate action: type 2 calls TrunOnNoConnect and every
		// other type calls TrunOnBusy.
		if (myTrun.GetType() == 2) {
			myTrun.TrunOnNoConnect();
		} else {
			myTrun.TrunOnBusy();
		}

	}
}
