package com.norlerix.app;

import android.app.Activity;
import android.os.Bundle;

import com.norlerix.comm.app.AppManager;

/**
 * 应用程序Activity的基类: joins AppManager's stack on create and leaves it on destroy.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加Activity到堆栈
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removal runs on every destroy, so an activity leaves the stack however it was finished.
		super.onDestroy();
		// 结束Activity&从堆栈中移除
		AppManager.getAppManager().removeActivity(this);
	}
}
