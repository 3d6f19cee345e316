/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.utils.R): getCachePath gives a folder under the app's
 * cache dir (plus the given folder name), made when missing, ending with a separator.
 */
package cn.sharesdk.framework.utils;

import java.io.File;

import android.content.Context;

public class R {

	public static String getCachePath(Context context, String folder) {
		File dir = context.getCacheDir();
		if (folder != null) {
			dir = new File(dir, folder);
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
