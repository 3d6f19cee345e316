package com.norlerix.comm.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示网络图片异步线程
 * 
 */
public class ShowWebImageTask extends AsyncTask<String, Integer, String> {
	private WeakReference<ImageView> reference;
	private String folder;

	public ShowWebImageTask(ImageView imageView, String folder) {
		reference = new WeakReference<ImageView>(imageView);
		this.folder = folder;
	}

	@Override
	protected String doInBackground(String... params) {
		String furl = null;
		try {
			String uri = params[0];
			String fname = MD5.getMD5(uri) + uri.substring(uri.lastIndexOf("."));
			// folder is joined to the name directly, so it must end with a path separator.
			furl = folder + fname;
			File tfile = new File(furl);
			// A file that already exists is reused without being downloaded again.
			if (!tfile.exists()){
				File dir = new File(folder);
				// mkdir() creates only the last directory level, so the parent directories must
				// already exist.
				if (!dir.exists())
					dir.mkdir();

				URL url = new URL(uri);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				try {
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(tfile);
					try {
						byte[] buf = new byte[1024];
						int numread = is.read(buf);
						do {
							fos.write(buf, 0, numread);
							numread = is.read(buf);
						} while (numread > 0);
					} finally {
						fos.close();
						is.close();
					}
				} catch (Exception e) {
					// A failed or empty download leaves no file behind, so the next call fetches again.
					tfile.delete();
					throw e;
				} finally {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// furl is returned even when the download fails, so onPostExecute may try to decode a
		// missing file.
		return furl;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// The view is held weakly, so if it has been collected by the time the task finishes,
			// nothing is shown.
			ImageView imageView = reference.get();
			if (imageView != null) {
				Bitmap bitmap = ImageUtil.getLoacalBitmapByScal(result);
				imageView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
