package com.norlerix.comm.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * 输入框内容监听: enables the view while the text is not empty and disables it when it is.
 */
public class EnableTextWatcher implements TextWatcher {

	private View view;

	public EnableTextWatcher(View view) {
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any character enables the view, including spaces, unlike StringUtil.isEmpty.
		view.setEnabled(s.length() > 0);
	}
}
