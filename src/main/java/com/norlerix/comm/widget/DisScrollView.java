/*
 * A ScrollView that hides its vertical scrollbar, ignores touch input and keeps focus away from
 * its children, so only code can scroll it. When its height shrinks, it scrolls to the bottom 300
 * ms later.
 */
package com.norlerix.comm.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class DisScrollView extends ScrollView {

	public DisScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Returning false leaves the touch unconsumed, so a drag never scrolls this view.
		return false;
	}
	
	@Override
    protected boolean onRequestFocusInDescendants(int direction,
            Rect previouslyFocusedRect) {
        // Reports focus as handled without passing it on, so child views never take focus.
        return true;
    }
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (h < oldh) {
			// scroll to the bottom once the view has shrunk
			this.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The height is read when the task runs, not when it is posted. With a range
					// of 1200 and a height of 400, this scrolls to 800.
					int off = DisScrollView.this.getHeight();
					int verRange = DisScrollView.this.computeVerticalScrollRange();
					DisScrollView.this.scrollTo(0, verRange - off);
				}
			}, 300);
		}
	}
}
