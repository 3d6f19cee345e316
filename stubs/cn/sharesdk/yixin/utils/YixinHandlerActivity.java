/*
 * Stand-in for ShareSDK's Yixin support (cn.sharesdk.yixin.utils.YixinHandlerActivity): an Activity that
 * reads the incoming intent into a YXMessage, hands it to onReceiveMessageFromYX and finishes.
 */
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class YixinHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YXMessage msg = new YXMessage();
		msg.text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		onReceiveMessageFromYX(msg);
		finish();
	}

	public abstract void onReceiveMessageFromYX(YXMessage msg);
}
