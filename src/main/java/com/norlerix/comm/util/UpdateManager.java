package com.norlerix.comm.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norlerix.comm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用程序更新: downloads the APK behind a progress dialog and opens the package installer.
 */
public class UpdateManager {

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;

	private Context mContext;
	// 下载包地址
	private String apkUrl;
	private File apkFile;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private int progress;
	// 取消下载
	private volatile boolean interceptFlag = false;

	public UpdateManager(Context context, String apkUrl) {
		this.mContext = context;
		this.apkUrl = apkUrl;
	}

	/**
	 * The download thread only posts messages here. Views are touched only on the main looper.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				downloadDialog.dismiss();
				Toast.makeText(mContext, R.string.update_down_fail,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * 显示下载对话框并开始下载
	 */
	public void showDownloadDialog() {
		mProgress = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		mProgress.setPadding(20, 20, 20, 20);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.update_down_title);
		builder.setView(mProgress);
		builder.setNegativeButton(R.string.update_down_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// dismiss() does not fire the cancel listener, so the flag is also set
						// here.
						interceptFlag = true;
					}
				});
		// Back key or an outside touch cancels the dialog without pressing the button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		// The download runs off the main thread, where network access is refused.
		new Thread(mdownApkRunnable).start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Null when external storage is unavailable, so the app's cache dir is used
				// instead.
				File dir = mContext.getExternalFilesDir(null);
				if (dir == null) {
					dir = mContext.getCacheDir();
				}
				// The file takes the URL's last path segment, for example ".../dl/app.apk" gives
				// "app.apk". A query string would become part of the name.
				String fileName = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
				apkFile = new File(dir, fileName);

				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl)
						.openConnection();
				conn.connect();
				// Any status other than 200 ends the download before a file is written.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					mHandler.sendEmptyMessage(DOWN_FAIL);
					return;
				}
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[4096];
				int numread;
				// The flag is checked before each read, so a cancel stops after at most one more
				// 4096-byte buffer.
				while (!interceptFlag && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// getContentLength is -1 when the size is unknown, and then the bar does not
					// move. 2048 of 8192 bytes gives 25.
					if (length > 0) {
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
				}
				fos.close();
				is.close();
				conn.disconnect();
				// On cancel the dialog is already dismissed, so no message is sent.
				if (interceptFlag) {
					// 取消下载, the partial file is dropped
					apkFile.delete();
				} else {
					// 下载完成
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure dismisses the dialog and shows the failure toast through the
				// handler.
				mHandler.sendEmptyMessage(DOWN_FAIL);
			}
		}
	};

	/**
	 * 安装apk
	 */
	private void installApk() {
		// The installer reads the file from outside the app.
		apkFile.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		// Needed because mContext need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
