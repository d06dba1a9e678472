/*
 * Each move event's batched history points and its current point go through addPoint in time
 * order. addPoint updates the filtered speed and draws one quadratic segment through drawSegment
 * onto an offscreen bitmap made on first use, then shifts the last two points along. onDraw only
 * copies that bitmap to the screen. Changes of emptiness are reported to the interface, and clear
 * drops the bitmap so the next stroke starts a fresh one at the current size.
 */
package com.library.signaturepad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pad that draws the finger's strokes in the pen colour onto a transparent bitmap of its size, as
 * smooth curves through the midpoints of the touch points. A faster finger draws a thinner line,
 * between minWidth and maxWidth; velocityFilterWeight smooths the speed between points.
 */
public class SignaturePad extends View {

	private float mMinWidth;

	private float mMaxWidth;

	/**
	 * Share of the newest speed in the filtered speed; the default 0.9 lets the new sample
	 * dominate.
	 */
	private float mVelocityFilterWeight;

	private final Paint mPaint = new Paint();

	private Bitmap mSignatureBitmap;

	private Canvas mSignatureCanvas;

	private boolean mIsEmpty = true;

	private EnableDisableInterface mInterface;

	/** The last two touch points and the time of the last one. */
	private float mPrevX, mPrevY, mLastX, mLastY;

	private long mLastTime;

	private float mVelocity;

	/**
	 * Points in the current stroke, counting the down point; 1 means the finger has not moved yet.
	 */
	private int mPointCount;

	public SignaturePad(Context context) {
		this(context, null);
	}

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SignaturePad, 0, 0);
		try {
			mMinWidth = a.getDimension(R.styleable.SignaturePad_minWidth, 3 * dp);
			mMaxWidth = a.getDimension(R.styleable.SignaturePad_maxWidth, 7 * dp);
			mPaint.setColor(a.getColor(R.styleable.SignaturePad_penColor, Color.BLACK));
			mVelocityFilterWeight = a.getFloat(R.styleable.SignaturePad_velocityFilterWeight, 0.9f);
		} finally {
			a.recycle();
		}
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void SetInterface(EnableDisableInterface myInterface) {
		mInterface = myInterface;
	}

	public void setPenColorRes(int colorRes) {
		mPaint.setColor(getResources().getColor(colorRes));
	}

	public boolean isEmpty() {
		return mIsEmpty;
	}

	public void clear() {
		mSignatureBitmap = null;
		mSignatureCanvas = null;
		setEmpty(true);
		invalidate();
	}

	/** The strokes on a transparent bitmap of the pad's size. */
	public Bitmap getTransparentSignatureBitmap() {
		// Sizes are kept at 1 or more because Bitmap.createBitmap rejects a zero width or height,
		// as before the first layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		if (mSignatureBitmap != null)
			new Canvas(bitmap).drawBitmap(mSignatureBitmap, 0, 0, null);
		return bitmap;
	}

	private void setEmpty(boolean isEmpty) {
		// Only a change is reported, and the callback gets true once strokes exist.
		if (mIsEmpty != isEmpty) {
			mIsEmpty = isEmpty;
			if (mInterface != null)
				mInterface.onTouchShowHideHeader(!isEmpty);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps parents such as a scroll container from taking over the gesture mid-stroke.
			getParent().requestDisallowInterceptTouchEvent(true);
			mPrevX = mLastX = event.getX();
			mPrevY = mLastY = event.getY();
			mLastTime = event.getEventTime();
			mVelocity = 0;
			mPointCount = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				addPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
			addPoint(event.getX(), event.getY(), event.getEventTime());
			break;
		case MotionEvent.ACTION_UP:
			// If the finger lifts where it last was, addPoint draws nothing and returns.
			addPoint(event.getX(), event.getY(), event.getEventTime());
			// A touch that did not move leaves a dot.
			if (mPointCount == 1)
				drawSegment(mLastX, mLastY, mLastX, mLastY, mLastX, mLastY, mMaxWidth);
			else
				drawSegment((mPrevX + mLastX) / 2, (mPrevY + mLastY) / 2, mLastX, mLastY, mLastX, mLastY,
						strokeWidth());
			break;
		default:
			// Cancel and multi-finger actions are not consumed and leave the stroke state as it
			// was.
			return false;
		}
		return true;
	}

	/** Draws the curve from the midpoint before the last point to the midpoint after it. */
	private void addPoint(float x, float y, long time) {
		// A repeated point is skipped, which keeps zero-length segments and zero speeds out.
		if (x == mLastX && y == mLastY)
			return;
		float distance = (float) Math.hypot(x - mLastX, y - mLastY);
		// Speed is in pixels per millisecond. The time gap is at least 1, so two samples with one
		// timestamp do not divide by zero.
		float velocity = distance / Math.max(time - mLastTime, 1);
		// With weight 0.9, a previous 1.0 and a new 2.0 give 0.9 * 2.0 + 0.1 * 1.0 = 1.9.
		mVelocity = mVelocityFilterWeight * velocity + (1 - mVelocityFilterWeight) * mVelocity;
		if (mPointCount > 1)
			drawSegment((mPrevX + mLastX) / 2, (mPrevY + mLastY) / 2, mLastX, mLastY,
					(mLastX + x) / 2, (mLastY + y) / 2, strokeWidth());
		else
			drawSegment(mLastX, mLastY, mLastX, mLastY, (mLastX + x) / 2, (mLastY + y) / 2, strokeWidth());
		mPrevX = mLastX;
		mPrevY = mLastY;
		mLastX = x;
		mLastY = y;
		mLastTime = time;
		mPointCount++;
	}

	private float strokeWidth() {
		// With maxWidth 7 and minWidth 3 pixels, speed 0 gives 7, and speed 1.9 gives 7 / 2.9 ≈
		// 2.4, which is raised to 3.
		return Math.max(mMaxWidth / (mVelocity + 1), mMinWidth);
	}

	private void drawSegment(float startX, float startY, float controlX, float controlY,
			float endX, float endY, float width) {
		// The bitmap takes the view's size at the first segment; onSizeChanged keeps it in step
		// afterwards.
		if (mSignatureBitmap == null) {
			mSignatureBitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			mSignatureCanvas = new Canvas(mSignatureBitmap);
		}
		mPaint.setStrokeWidth(width);
		if (startX == endX && startY == endY) {
			mSignatureCanvas.drawPoint(startX, startY, mPaint);
		} else {
			Path path = new Path();
			path.moveTo(startX, startY);
			path.quadTo(controlX, controlY, endX, endY);
			mSignatureCanvas.drawPath(path, mPaint);
		}
		setEmpty(false);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the strokes drawn so far on a bitmap of the new size.
		if (mSignatureBitmap != null && w > 0 && h > 0) {
			// Strokes keep their place from the top left corner; when the pad shrinks, anything
			// beyond the new size is cut off.
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawBitmap(mSignatureBitmap, 0, 0, null);
			mSignatureBitmap = bitmap;
			mSignatureCanvas = new Canvas(bitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSignatureBitmap != null)
			canvas.drawBitmap(mSignatureBitmap, 0, 0, null);
	}
}
