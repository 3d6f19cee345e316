/*
 * A centered, undimmed dialog built from the loadingdialog layout. Touching outside it does not
 * close it, and callers can change its single text line by string or by resource id.
 */
package com.norlerix.comm.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlerix.comm.R;

public class LoadingDialog extends Dialog {
	private Context mContext = null;
	private LayoutInflater inflater = null;
	private TextView loadtext;
	private WindowManager.LayoutParams lp;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.loadingdialog, null);

		loadtext = (TextView) layout.findViewById(R.id.loading_text);
		setContentView(layout);
		setCanceledOnTouchOutside(false);

		// The window attributes are read, changed and then set back, because the window applies
		// changes only through setAttributes.
		lp = this.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// A dim amount of zero leaves the content behind the dialog at full brightness.
		lp.dimAmount = 0.0f;
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Both setLoadText overloads write to the loading_text view that the constructor found.
	 */
	public void setLoadText(String content) {
		loadtext.setText(content);
	}

	public void setLoadText(int resid) {
		loadtext.setText(resid);
	}
}
