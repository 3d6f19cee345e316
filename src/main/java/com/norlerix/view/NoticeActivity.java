/*
 * Shows a notice page. Tapping the image reveals the alert panel, and the close button closes the
 * page only while that panel is hidden. EnterClick broadcasts a tab change and closes the page.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlerix.app.BaseActivity;
import com.norlerix.dindin.R;

public class NoticeActivity extends BaseActivity {
	private View lyAlert, imgType, btnClose;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_notice);

		lyAlert = findViewById(R.id.lyAlert);
		imgType = findViewById(R.id.imgType);
		btnClose = findViewById(R.id.btnClose);
		imgType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lyAlert.getVisibility() != View.VISIBLE)
					lyAlert.setVisibility(View.VISIBLE);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the alert panel is shown, the close button does nothing.
				if (lyAlert.getVisibility() != View.VISIBLE)
					finish();
			}
		});
	}

	public void ExitClick(View v) {
		this.finish();
	}

	public void EnterClick(View v) {
		Intent bintent = new Intent();
		// Index 1 names the tab that the receiver of this broadcast should switch to.
		bintent.putExtra("index", 1);
		bintent.setAction("Tab_Changed_Action");
		sendBroadcast(bintent);
		finish();
	}
}
