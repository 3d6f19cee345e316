/*
 * Collects feedback text and a contact, then submits them as the "feedback" request. execute
 * handles the reply and closes the page once the user dismisses the success message. The submit
 * button is disabled when a request is sent and re-enabled in execute's finally block whatever the
 * outcome.
 */
package com.norlerix.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppClient.HttpCallback;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.app.UIHelper.CallBack;
import com.norlerix.app.UIHelper.CloseType;
import com.norlerix.app.UIHelper.MessageType;
import com.norlerix.dindin.R;

import java.util.HashMap;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements HttpCallback {

	private EditText txtContent;
	private EditText txtContact;
	private Button btnFeed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_feedback);

		txtContent = (EditText) findViewById(R.id.txtContent);
		txtContact = (EditText) findViewById(R.id.txtContact);
		btnFeed = (Button) findViewById(R.id.btnFeed);
	}

	/**
	 * 提交按钮
	 * @param v
	 */
	public void btnOkClick(View v) {
		String strCont = txtContent.getText().toString().trim();
		String strCant = txtContact.getText().toString().trim();

		// Content must be at least 10 characters after trimming and the contact must be non-empty.
		// Unlike the password pages, the fields are kept on error, so nothing typed is lost.
		if (strCont.length() < 10) {
			UIHelper.ShowMessage(this, R.string.feed_back_error_len);
		}
		else if (strCant.length() == 0){
			UIHelper.ShowMessage(this, R.string.feed_back_error_contact);
		}
		else {
			//提交程序
			AppContext appContext = (AppContext) getApplication();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("content", strCont);
			params.put("contact", strCant);
			AppClient.SendRequest(appContext, "feedback", params, this,true);
			btnFeed.setEnabled(false);
		}
	}

	public void execute(HashMap<String, String> params, JSONObject json) {
		try {
			if (json != null) {
				// A missing or non-boolean "state" throws and is reported as the failure text plus
				// the exception message, while a null json is reported as a request error instead.
				boolean state = json.getBoolean("state");
				if (state) {
					UIHelper.ShowMessage(FeedBackActivity.this, R.string.feed_back_succes, MessageType.Success, new CallBack() {
						@Override
						public void OnClick(CloseType type) {
							finish();
						}
					});
				}
				else {
					UIHelper.ShowMessage(FeedBackActivity.this,R.string.feed_back_faild);
				}
			}
			else {
				UIHelper.ShowMessage(FeedBackActivity.this, R.string.com_request_error);
			}
		} catch (Exception e) {
			String strMsg = this.getResources().getString(R.string.feed_back_faild) + e.getMessage();
			UIHelper.ShowMessage(FeedBackActivity.this,strMsg);

		}
		finally{
			btnFeed.setEnabled(true);
		}
	}
}
