package com.dorvaza.signit.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Set on the arrow of an overlay. Dragging the arrow scales and rotates the overlay's view about
 * its centre, by the change of the finger's distance and angle from that centre, and the arrow
 * follows the finger. The arrow and the view sit in the same FrameLayout, placed by margins.
 */
public class PushBtnTouchListener implements View.OnTouchListener {

	private View mView;

	private float mCenterX, mCenterY;

	private float mDownRawX, mDownRawY;

	private float mArrowX, mArrowY;

	private int mArrowLeft, mArrowTop;

	private double mStartDistance, mStartAngle;

	private float mStartScale, mStartRotation;

	public PushBtnTouchListener(View view) {
		mView = view;
	}

	@Override
	public boolean onTouch(View pushView, MotionEvent event) {
		FrameLayout.LayoutParams pushLP = (FrameLayout.LayoutParams) pushView.getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			FrameLayout.LayoutParams viewLP = (FrameLayout.LayoutParams) mView.getLayoutParams();
			mCenterX = viewLP.leftMargin + mView.getWidth() / 2f;
			mCenterY = viewLP.topMargin + mView.getHeight() / 2f;
			mArrowLeft = pushLP.leftMargin;
			mArrowTop = pushLP.topMargin;
			mArrowX = mArrowLeft + pushView.getWidth() / 2f;
			mArrowY = mArrowTop + pushView.getHeight() / 2f;
			mDownRawX = event.getRawX();
			mDownRawY = event.getRawY();
			mStartDistance = Math.hypot(mArrowX - mCenterX, mArrowY - mCenterY);
			mStartAngle = Math.atan2(mArrowY - mCenterY, mArrowX - mCenterX);
			mStartScale = mView.getScaleX();
			mStartRotation = mView.getRotation();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - mDownRawX;
			float dy = event.getRawY() - mDownRawY;
			float x = mArrowX + dx;
			float y = mArrowY + dy;
			double distance = Math.hypot(x - mCenterX, y - mCenterY);
			if (mStartDistance > 0 && distance > 0) {
				// A tenth of the size at the start of the drag is the smallest it gets.
				float scale = (float) Math.max(mStartScale * distance / mStartDistance, mStartScale / 10);
				mView.setScaleX(scale);
				mView.setScaleY(scale);
				double angle = Math.atan2(y - mCenterY, x - mCenterX);
				mView.setRotation(mStartRotation + (float) Math.toDegrees(angle - mStartAngle));
			}
			pushLP.leftMargin = mArrowLeft + (int) dx;
			pushLP.topMargin = mArrowTop + (int) dy;
			pushView.setLayoutParams(pushLP);
			break;
		}
		return true;
	}
}
