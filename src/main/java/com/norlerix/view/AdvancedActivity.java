/*
 * Shows one toggle for the service state read from the server and turns it on or off through the
 * server and the local CallTrunBase. onCreate sends "getuserdindin". execute sets the toggle from
 * gstate2 and only then attaches TogCheckListener, so filling in the first state sends no request.
 * Each change by the user sends "UseDinDin" and disables the toggle until the reply comes. execute
 * then calls setTogState, which applies or removes forwarding on success, flips the toggle back on
 * failure, and re-enables it in both cases.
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
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;
import com.norlerix.trun.CallTrunBase;

import java.util.HashMap;

import org.json.JSONObject;

public class AdvancedActivity extends BaseActivity implements AppClient.HttpCallback{
	private ToggleButton tog02;
	private AppContext appContext;
	/**
	 * Holds the last state read from the server's gstate2 field.
	 */
	private boolean gstate2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.page_advance);
		
		TextView lbldetail=(TextView)findViewById(R.id.lbldetail);
		String res=getResources().getString(R.string.modul_remark_detail);
		// The two numbers fill the remark string's placeholders in order.
		String detail=String.format(res, "02800000001","02800000002");
		lbldetail.setText(detail);
		tog02=(ToggleButton)findViewById(R.id.tog02);
		appContext=(AppContext)getApplication();	
		HashMap<String, String> params = new HashMap<String, String>();
		AppClient.SendRequest(appContext, "getuserdindin", params, this,true);
	}
	
	/**
	 * typeId picks the toggle, and only 2 is handled. enable is the new enabled state. back true
	 * means the server refused, so the check is reverted instead of acting on the line.
	 */
	public void setTogState(int typeId,boolean enable,boolean back){
		final int delay = 5000;
		UserInfo myUser =UserInfo.getInstall(appContext);
		CallTrunBase myTrun=CallTrunBase.GetInstall(this,myUser.Enumber);
		switch(typeId){
			case 2:
				if(back){
					// Reverting the check fires the listener again, but the toggle is still
					// disabled at this point, so TogCheckListener sends no request.
					tog02.setChecked(!tog02.isChecked());
				}
				else{				
					if(myTrun!=null){
						// The toggle already shows the state the server accepted: checked calls
						// TrunAll and unchecked calls UnTrunAll, each with its own timed alert.
						if(tog02.isChecked()){
							myTrun.TrunAll();
							ClientHelper.AlertWinMsg(getApplicationContext(), R.string.activite_alert,
									delay);
						}
						else{
							myTrun.UnTrunAll();
							ClientHelper.AlertWinMsg(getApplicationContext(), R.string.unactivite_alert,
									delay);
						}
					}		
				}
				// Re-enables the toggle that TogCheckListener disabled when the request went out.
				tog02.setEnabled(enable);
				break;
		}
	}

	@Override
	public void execute(HashMap<String, String> params, JSONObject json) {
		String method=params.get("method");
		try{
			if(json!=null&&json.getBoolean("state")){
				if(method.equalsIgnoreCase("getuserdindin")){
					JSONObject result=json.getJSONObject("result");
					gstate2= result.getBoolean("gstate2");
					tog02.setChecked(gstate2);
				}
			}
			else{
				// A failure for either method gets the same error toast.
				UIHelper.ToastMessage(this, R.string.com_request_error);
			}
			
		}
		catch(Exception ex){
			UIHelper.ToastMessage(this, R.string.com_request_error);
		}		
		finally{
			// Runs whatever the outcome, so the listener is attached and a pending toggle is
			// settled on failed replies too.
			try{
				if(method.equalsIgnoreCase("getuserdindin")){
					tog02.setOnCheckedChangeListener(new TogCheckListener(2));
				}
				else if(method.equalsIgnoreCase("UseDinDin")){
					// typeId comes back from the request's own params, e.g. "2" from
					// TogCheckListener(2).
					int typeId=Integer.valueOf(params.get("typeId"));
					if(json!=null&&json.getBoolean("state")){
						setTogState(typeId,true,false);
					}
					else{
						setTogState(typeId,true,true);
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();			
			}			
		}	
	}
	
	public void lyMoreSetClick(View v)
	{
		Intent intent = new Intent(this,AdvancedActivity.class);
	    startActivity(intent); 
	}
	
	
	class TogCheckListener implements CompoundButton.OnCheckedChangeListener { 
		private int typeId;
		public TogCheckListener(int typeId){
			this.typeId=typeId;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// A disabled toggle means a request is pending or a revert is in progress, so such
			// changes send nothing.
			if(buttonView.isEnabled()){				
				HashMap<String, String> params = new HashMap<String, String>();
				// useType is 1 when the toggle is checked and 0 when it is not.
				int type=isChecked?1:0;
				params.put("typeId", String.valueOf(typeId));
				params.put("useType", String.valueOf(type));
				AppClient.SendRequest(appContext,"UseDinDin", params, AdvancedActivity.this,true);
				// Stays disabled until execute's reply reaches setTogState, which blocks repeat
				// taps in the meantime.
				buttonView.setEnabled(false);
			}			
		}		
	} 

}
