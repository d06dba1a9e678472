package com.dorvaza.signit.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image view whose image is fitted and centred, then zoomed with two fingers (up to MAX_ZOOM
 * times the fitted size) and dragged with one, never past its edges. A touch tells the
 * interface to hide the overlay's arrow; a tap alternately hides and shows the bars.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix mMatrix = new Matrix();

	/** Zoom relative to the fitted image, 1 to MAX_ZOOM. */
	private float mZoom = 1f;

	private ScaleGestureDetector mScaleDetector;

	private ImageTouchInterface mInterface;

	private boolean mIsHeaderShown = true;

	private boolean mIsTap;

	private float mDownX, mDownY, mLastX, mLastY;

	private int mTouchSlop;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
						float factor = zoom / mZoom;
						mZoom = zoom;
						mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						keepInside();
						return true;
					}
				});
	}

	public void SetInterface(ImageTouchInterface myInterface) {
		mInterface = myInterface;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the image to fit the view and centres it. */
	private void fitImage() {
		Drawable d = getDrawable();
		// mMatrix is still null while the ImageView constructor sets an android:src image.
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2);
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	/** Centres the image on an axis where it is smaller than the view, else closes any gap at its edges. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mInterface != null)
				mInterface.onTouchShowArrow(false);
			mIsTap = true;
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mIsTap = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Goes on dragging with the finger that stays.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsTap && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop)
				mIsTap = false;
			if (!mIsTap && !mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepInside();
			}
			if (!mIsTap) {
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsTap && mInterface != null) {
				mIsHeaderShown = !mIsHeaderShown;
				mInterface.onTouchShowHideHeader(mIsHeaderShown);
			}
			break;
		}
		return true;
	}
}
