package com.norlerix.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norlerix.comm.app.AppManager;

/**
 * 含Fragment的Activity基类: joins AppManager's stack on create and leaves it on destroy.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
