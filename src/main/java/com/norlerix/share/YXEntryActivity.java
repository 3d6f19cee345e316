/*
 * Subclasses the Yixin SDK handler activity; messages received from Yixin are not processed here.
 */
package com.norlerix.share;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity{

	@Override
	public void onReceiveMessageFromYX(YXMessage msg) {
	}

}
