package com.dorvaza.signit.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.imagezoom.ImageTouchInterface;

/**
 * Signature image with a companion arrow image, laid out inside an inflated frame: the image twin
 * of SingleFingerViewText. The image is sized from its drawable and placed on the first measure
 * pass, and again each time a new image is set.
 */
public class SingleFingerView extends LinearLayout {

	private float mImageWidth;

	private float mImageHeight;

	private boolean mCenterInParent = true;

	private int mLeft = 0;

	private int mTop = 0;

	private Drawable mPushImageDrawable;

	private ImageView mPushView;

	private ImageView mView;

	private Drawable mImageDrawable;

	private float _1dp;

	private int mParentWidth;

	private int mParentHeight;

	/**
	 * Set on the first measure pass that has layout params; from then on SetImageBackground
	 * places the image itself.
	 */
	private boolean hasSetParamsForView = false;

	public ImageTouchInterface myInterface;

	/**
	 * Shows the drawable as the movable image, at its own size or shrunk to fit within
	 * ConstantCodes.deviceWidth x deviceHeight when those are set, unscaled, unrotated and placed
	 * afresh.
	 */
	public void SetImageBackground(Drawable drawable) {
		mImageDrawable = drawable;
		mView.setBackgroundDrawable(drawable);
		mView.setScaleX(1);
		mView.setScaleY(1);
		mView.setRotation(0);
		if (hasSetParamsForView)
			setViewToAttr(mParentWidth, mParentHeight);
	}

	public SingleFingerView(Context context) {
		this(context, null, 0);
	}

	public SingleFingerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleFingerView(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		_1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
		parseAttr(context, attrs);
		View mRoot = View.inflate(context, R.layout.test_image_view, null);
		addView(mRoot, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mPushView = (ImageView) mRoot.findViewById(R.id.push_view);
		mView = (ImageView) mRoot.findViewById(R.id.view);
		mPushView.setVisibility(GONE);

		myInterface = new ImageTouchInterface() {

			@Override
			public void onTouchShowHideHeader(boolean isHide) {

			}

			@Override
			public void onTouchShowArrow(boolean isShow) {
				if (isShow) {
					mPushView.setVisibility(VISIBLE);
				} else
					mPushView.setVisibility(GONE);

			}
		};

		// The arrow's listener gets the image view, and the image view's listener gets the arrow
		// plus the callback that shows or hides it.
		mPushView.setOnTouchListener(new PushBtnTouchListener(mView));
		mView.setOnTouchListener(new ViewOnTouchListener(mPushView, myInterface));
	}

	private void parseAttr(Context context, AttributeSet attrs) {
		// The default size, for a view made in code or declared without these attributes.
		mImageWidth = mImageHeight = _1dp * 200;
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.SingleFingerView);

			if (ta != null) {
				final int cnt = ta.getIndexCount();
				for (int i = 0; i < cnt; i++) {
					int attr = ta.getIndex(i);
					if (attr == R.styleable.SingleFingerView_center_in_parent) {
						mCenterInParent = ta.getBoolean(attr, true);
					} else if (attr == R.styleable.SingleFingerView_image_height) {
						mImageHeight = ta.getDimension(attr, _1dp * 200);
					} else if (attr == R.styleable.SingleFingerView_image_width) {
						mImageWidth = ta.getDimension(attr, _1dp * 200);
					} else if (attr == R.styleable.SingleFingerView_push_image_drawable) {
						mPushImageDrawable = ta.getDrawable(attr);
					} else if (attr == R.styleable.SingleFingerView_top_margin) {
						mTop = (int) ta.getDimension(attr, _1dp * 0);
					} else if (attr == R.styleable.SingleFingerView_left_margin) {
						mLeft = (int) ta.getDimension(attr, _1dp * 0);
					}
				}
				ta.recycle();
			}
		}
	}

	private void setViewToAttr(int parentWidth, int parentHeight) {

		if (mPushImageDrawable != null) {
			mPushView.setBackgroundDrawable(mPushImageDrawable);
		}

		// The drawable's own size, shrunk to fit the device box when one is set; without a
		// drawable, the size from the attributes.
		float width = mImageWidth;
		float height = mImageHeight;
		if (mImageDrawable != null && mImageDrawable.getIntrinsicWidth() > 0
				&& mImageDrawable.getIntrinsicHeight() > 0) {
			width = mImageDrawable.getIntrinsicWidth();
			height = mImageDrawable.getIntrinsicHeight();
			if (ConstantCodes.deviceWidth > 0 && ConstantCodes.deviceHeight > 0) {
				float fit = Math.min(1f, Math.min(ConstantCodes.deviceWidth / width,
						ConstantCodes.deviceHeight / height));
				width *= fit;
				height *= fit;
			}
		}

		FrameLayout.LayoutParams viewLP = (FrameLayout.LayoutParams) mView
				.getLayoutParams();
		viewLP.width = (int) width;
		viewLP.height = (int) height;

		if (mCenterInParent) {
			viewLP.leftMargin = (parentWidth / 2) - (viewLP.width / 2);
			viewLP.topMargin = (parentHeight / 2) - (viewLP.height / 2);
		} else {
			viewLP.leftMargin = Math.max(mLeft, 0);
			viewLP.topMargin = Math.max(mTop, 0);
		}
		mView.setLayoutParams(viewLP);

		FrameLayout.LayoutParams pushViewLP = (FrameLayout.LayoutParams) mPushView
				.getLayoutParams();
		pushViewLP.width = ConstantCodes.ArrowHeightWidth;
		pushViewLP.height = ConstantCodes.ArrowHeightWidth;

		// Centres the arrow on the image's lower right corner.
		pushViewLP.leftMargin = viewLP.leftMargin + viewLP.width - pushViewLP.width / 2;
		pushViewLP.topMargin = viewLP.topMargin + viewLP.height - pushViewLP.height / 2;
		mPushView.setLayoutParams(pushViewLP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes the image before the children are measured, so that this pass already uses it.
		setParamsForView(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void setParamsForView(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null && !hasSetParamsForView) {
			hasSetParamsForView = true;
			// MATCH_PARENT and WRAP_CONTENT take the size offered by the measure spec; a fixed size
			// is used as the layout width as it stands.
			if (layoutParams.width < 0) {
				mParentWidth = MeasureSpec.getSize(widthMeasureSpec);
			} else {
				mParentWidth = layoutParams.width;
			}
			if (layoutParams.height < 0) {
				mParentHeight = MeasureSpec.getSize(heightMeasureSpec);
			} else {
				mParentHeight = layoutParams.height;
			}
			setViewToAttr(mParentWidth, mParentHeight);
		}
	}
}
