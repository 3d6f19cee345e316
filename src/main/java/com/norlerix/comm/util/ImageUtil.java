package com.norlerix.comm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片帮助类
 */
public class ImageUtil {

	/** 缩放后长边的最大像素 */
	private static final int MAX_SIDE = 800;

	/**
	 * 读取本地图片，较大时按比例缩小（长边不超过800像素）
	 */
	public static Bitmap getLoacalBitmapByScal(String path) {
		// The first decode reads only the size into opts, so the whole image is never loaded just
		// to measure it.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// Halves until the long side fits. For example 3000 px gives 1500, then 750, so sample is
		// 4.
		while (side / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
