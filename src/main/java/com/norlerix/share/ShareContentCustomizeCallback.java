/*
 * Callback letting callers adjust share parameters for a given platform.
 */
package com.norlerix.share;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
