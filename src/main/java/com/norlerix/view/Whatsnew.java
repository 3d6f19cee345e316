package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlerix.app.BaseActivity;
import com.norlerix.dindin.R;

/**
 * 首次启动（及版本更新后）的介绍页
 */
public class Whatsnew extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_whatsnew);
	}

	/**
	 * 进入登录界面
	 */
	public void StartClick(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Finishing means the back key from login does not return to this page.
		this.finish();
	}
}
