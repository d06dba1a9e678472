/*
 * Each gesture records both sets of margins on ACTION_DOWN and then sets them from those starting
 * values plus the finger's total travel, so rounding does not build up over many moves.
 */
package com.dorvaza.signit.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvaza.signit.imagezoom.ImageTouchInterface;

/**
 * Set on the text or image view of an overlay. A touch shows the arrow through the interface;
 * dragging moves the view and its arrow together, by their FrameLayout margins.
 */
public class ViewOnTouchListener implements View.OnTouchListener {

	private View mPushView;

	private ImageTouchInterface mInterface;

	private float mDownRawX, mDownRawY;

	private int mViewLeft, mViewTop, mPushLeft, mPushTop;

	public ViewOnTouchListener(View pushView, ImageTouchInterface myInterface) {
		mPushView = pushView;
		mInterface = myInterface;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		FrameLayout.LayoutParams viewLP = (FrameLayout.LayoutParams) view.getLayoutParams();
		FrameLayout.LayoutParams pushLP = (FrameLayout.LayoutParams) mPushView.getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInterface.onTouchShowArrow(true);
			mDownRawX = event.getRawX();
			mDownRawY = event.getRawY();
			mViewLeft = viewLP.leftMargin;
			mViewTop = viewLP.topMargin;
			mPushLeft = pushLP.leftMargin;
			mPushTop = pushLP.topMargin;
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates are used because the view moves under the finger, and
			// view-relative ones would shift with each move; both deltas are cut to whole pixels
			// before they are added.
			int dx = (int) (event.getRawX() - mDownRawX);
			int dy = (int) (event.getRawY() - mDownRawY);
			viewLP.leftMargin = mViewLeft + dx;
			viewLP.topMargin = mViewTop + dy;
			view.setLayoutParams(viewLP);
			pushLP.leftMargin = mPushLeft + dx;
			pushLP.topMargin = mPushTop + dy;
			mPushView.setLayoutParams(pushLP);
			break;
		}
		// Consuming ACTION_DOWN is what makes the later moves reach this listener.
		return true;
	}
}
