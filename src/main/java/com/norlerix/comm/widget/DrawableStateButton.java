/*
 * A Button that passes each drawable-state change, such as being pressed, to one optional listener
 * set through SetOnStateChanged.
 */
package com.norlerix.comm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

// 按钮的 简单 扩展  当处于扩种   触发    监听
public class DrawableStateButton extends Button {
	
	public interface OnDrawableStateChanged {
		void OnStateChanged(int[] drawableState);
	}

	public DrawableStateButton(Context context) {
		super(context);
	}

	public DrawableStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Holds at most one listener. Setting it again replaces the old one, and null turns the
	 * callback off.
	 */
	private OnDrawableStateChanged _callback;

	public void SetOnStateChanged(OnDrawableStateChanged callback) {
		_callback = callback;
	}

	@Override
	public void drawableStateChanged() {
		// The superclass runs first so that getDrawableState already holds the new state when the
		// listener reads it.
		super.drawableStateChanged();
		int[] drawableState = getDrawableState(); // 有一些类似按下或长按的状态 会放到集合中
		if (_callback != null) {
			_callback.OnStateChanged(drawableState);
		}
	}
}
