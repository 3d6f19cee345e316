package com.norlerix.comm.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络文件缓存
 */
public class CacheFileUtil {

	/**
	 * 把网络文件下载到缓存目录（文件名为url的MD5），已下载过的直接使用；
	 * 返回本地路径，下载失败时返回原url
	 */
	public static String CacheWebFile(String url, Context context) {
		// The name is the MD5 of the url, so the same url always maps to the same file, and an
		// existing file is returned without fetching.
		File file = new File(context.getCacheDir(), MD5.getMD5(url));
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		File temp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// On any answer other than 200 the url itself is returned, for the caller to load
				// directly.
				return url;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(temp);
			try {
				HttpHelper.copy(is, fos);
			} finally {
				fos.close();
				is.close();
			}
			// 下载完整后再改名，避免留下不完整的缓存文件
			if (!temp.renameTo(file)) {
				return url;
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		} finally {
			// Runs on every path; after a successful rename the temp file is gone, so this only
			// removes partial downloads.
			temp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
