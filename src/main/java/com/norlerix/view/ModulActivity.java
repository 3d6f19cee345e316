/*
 * Lets the user turn on or off two call-forwarding modes on the server, one for when the phone is
 * unreachable and one for when it is busy, each with its own toggle. On start it asks the server
 * for the current states, sets the toggles from the reply, and only then attaches the listeners,
 * so filling in the states sends no request. A change disables its toggle and sends "UseDinDin";
 * the reply either reverts the toggle or runs the matching local switch and shows a notice, and
 * both re-enable it.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.ClientHelper;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.CallUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;
import com.norlerix.trun.CallTrunBase;

import java.util.HashMap;

import org.json.JSONObject;

public class ModulActivity extends BaseActivity implements AppClient.HttpCallback {
	private boolean gstate1, gstate3;
	private ToggleButton tog01, tog03;
	private AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_modul);

		appContext = (AppContext) getApplication();
		TextView lbldetail = (TextView) findViewById(R.id.lbldetail);

		String res = getResources().getString(R.string.modul_remark_detail);
		String detail = String.format(res, "02866766561", "02866555511");
		lbldetail.setText(detail);

		tog01 = (ToggleButton) findViewById(R.id.tog01);
		tog03 = (ToggleButton) findViewById(R.id.tog03);

		UserInfo myUser = UserInfo.getInstall(appContext);

		TextView lbldes01 = (TextView) findViewById(R.id.lbldes01);
		TextView lbldes02 = (TextView) findViewById(R.id.lbldes02);

		// The description texts depend on the call type of the user's number: type 2 gets one pair
		// of strings, any other type the other pair.
		int type = CallUtil.GetCallType(myUser.Enumber);
		if(type==2)
		{
			lbldes01.setText(R.string.modul_nomal_dx);
			lbldes02.setText(R.string.modul_reject_dx);
		}else{
			lbldes01.setText(R.string.modul_nomal_qt);
			lbldes02.setText(R.string.modul_reject_qt);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		// The reply goes to execute, which sets the toggles and then attaches their listeners.
		AppClient.SendRequest(appContext, "getuserdindin", params, this, true);
	}

	/**
	 * With back true the toggle is flipped back to its old state; otherwise the local switch for
	 * its current state runs. In both cases enabled is set last. Type ids other than 1 or 3 do
	 * nothing.
	 */
	public void setTogState(int typeId, boolean enable, boolean back) {
		UserInfo myUser = UserInfo.getInstall(appContext);
		// May be null, and then only the enabled state changes.
		CallTrunBase myTrun = CallTrunBase.GetInstall(this, myUser.Enumber);

		switch (typeId) {
		case 1:
			if (back)
				tog01.setChecked(!tog01.isChecked());
			else if (myTrun != null) {
				if (tog01.isChecked()) {
					ClientHelper.AlertWinMsg(getApplicationContext(),
							R.string.activite_alert,5000);
					myTrun.TrunOnNoConnect();
				} else {
					ClientHelper.AlertWinMsg(getApplicationContext(),
							R.string.unactivite_alert,5000);
					myTrun.UnTrunOnNoConnect();
				}
			}
			tog01.setEnabled(enable);
			break;
		case 3:
			// The toggle is still disabled during this flip, so its listener returns early and no
			// new request is sent.
			if (back)
				tog03.setChecked(!tog03.isChecked());
			else if (myTrun != null) {
				if (tog03.isChecked()) {
					ClientHelper.AlertWinMsg(getApplicationContext(),
							R.string.activite_alert,5000);
					myTrun.TrunOnBusy();
				} else {
					ClientHelper.AlertWinMsg(getApplicationContext(),
							R.string.unactivite_alert,5000);
					myTrun.UnTrunOnBusy();
				}
			}
			tog03.setEnabled(enable);
			break;
		}
	}

	@Override
	public void execute(HashMap<String, String> params, JSONObject json) {
		String method = params.get("method");
		try {
			// On failure the finally block still runs, so the listeners are attached and a failed
			// "UseDinDin" is reverted.
			if (json == null || !json.getBoolean("state")) {
				UIHelper.ToastMessage(this, R.string.com_request_error);
				return;
			}

			if (method.equalsIgnoreCase("getuserdindin")) {
				JSONObject result = json.getJSONObject("result");
				this.gstate1 = result.getBoolean("gstate1");
				// The listeners are not attached yet, so these setChecked calls send nothing.
				tog01.setChecked(gstate1);
				this.gstate3 = result.getBoolean("gstate3");
				tog03.setChecked(gstate3);
			}
		} catch (Exception e) {
			UIHelper.ToastMessage(this, R.string.com_request_error);
		} finally {
			try {
				if (method.equalsIgnoreCase("getuserdindin")) {
					tog01.setOnCheckedChangeListener(new TogCheckListener(1));
					tog03.setOnCheckedChangeListener(new TogCheckListener(3));
				} else if (method.equalsIgnoreCase("UseDinDin")) {
					int typeId = Integer.valueOf(params.get("typeId"));
					// optBoolean: a missing or malformed state counts as a failure, so the toggle
					// is reverted and enabled again.
					if (json == null || !json.optBoolean("state")) {
						setTogState(typeId, true, true);
						return;
					}
					// A successful reply runs the local switch for whatever state the toggle now
					// shows.
					setTogState(typeId, true, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds a toggle to its type id, 1 for tog01 and 3 for tog03, which the request and
	 * setTogState both use.
	 */
	class TogCheckListener implements CompoundButton.OnCheckedChangeListener {
		private int typeId;

		public TogCheckListener(int typeId) {
			this.typeId = typeId;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Changes made while the toggle is disabled come from code, not the user, and are
			// ignored.
			if (!buttonView.isEnabled())
				return;

			HashMap<String, String> params = new HashMap<String, String>();
			// Checked sends useType 1 and unchecked sends 0.
			int useType = isChecked ? 1 : 0;
			params.put("typeId", String.valueOf(typeId));
			params.put("useType", String.valueOf(useType));
			AppClient
					.SendRequest(appContext, "UseDinDin", params, ModulActivity.this, true);
			// The toggle stays disabled until execute gets the reply, which prevents a second
			// request for the same toggle.
			buttonView.setEnabled(false);
		}
	}

	/**
	 * Takes a View so that it can serve as a click handler.
	 */
	public void lyMoreSetClick(View v) {
		Intent intent = new Intent(this, AdvancedActivity.class);
		startActivity(intent);
	}

	public void lyAntiSetClick(View v) {
		Intent intent = new Intent(this, AntiHarassListActivity.class);
		startActivity(intent);
	}
}
