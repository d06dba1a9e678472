/*
 * A text box that can be placed on screen, holding a TextView and a push ImageView inflated from
 * one layout. The public setters change the text, its color and its size; the text and color are
 * also kept in fields so they can be applied again when the box is placed. Size, position and the
 * push image come from XML attributes read at construction. They are applied once, on the first
 * onMeasure that finds layout params. The push image starts hidden and is shown or hidden through
 * myInterface, which is handed to the text view's touch listener.
 */
package com.dorvaza.signit.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.imagezoom.ImageTouchInterface;

public class SingleFingerViewText extends LinearLayout {

	private float mImageWidth;

	private float mImageHeight;

	private boolean mCenterInParent = true;

	private int mLeft = 0;

	private int mTop = 0;

	private float mPushImageWidth;

	private float mPushImageHeight;

	private Drawable mPushImageDrawable;

	private ImageView mPushView;

	private int mColor = Color.BLACK;

	private TextView mView;


	private float _1dp;

	private String text;


	private boolean hasSetParamsForView = false;

	boolean drawRectangle = false;

	public ImageTouchInterface myInterface;
	
	/**
	 * Stores the text so that setViewToAttr can set it again when it places the box. The size goes
	 * to TextView.setTextSize(float), which reads it as scaled pixels.
	 */
	public void SetImageText(String text,int color,int size ) {

		
		mView.setText(text);
		this.text = text;

		mView.setTextColor(color);
		mColor = color;
		mView.setTextSize(size);

	}

	public void SetTextColor(int color) {

		mView.setTextColor(color);
		mColor = color;

	}

	public void SetTextSize(float size) {

		System.out.println("size : " + size);

		mView.setTextSize(size);

	}

	public SingleFingerViewText(Context context) {
		this(context, null, 0);
	}

	public SingleFingerViewText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mView.setTextColor(mColor);

	}

	public SingleFingerViewText(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Pixels per dp, computed before parseAttr because every default size is a multiple of it;
		// at density 2, 200 dp becomes 400 px.
		_1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
		// Runs before the layout is inflated, so mView is still null here and parseAttr skips its
		// color step; the color is set on the text view after inflation.
		parseAttr(context, attrs);
		View mRoot = View.inflate(context, R.layout.test_text_view, null);
		addView(mRoot, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mPushView = (ImageView) mRoot.findViewById(R.id.push_view);
		mView = (TextView) mRoot.findViewById(R.id.view);
		mView.setTextColor(mColor);
		mPushView.setVisibility(GONE);

		// The text view's listener calls onTouchShowArrow to show or hide the push image;
		// onTouchShowHideHeader does nothing here.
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
		
		mPushView.setOnTouchListener(new PushBtnTouchListener(mView));
		mView.setOnTouchListener(new ViewOnTouchListener(mPushView,myInterface));

		initForSingleFingerView();
	}

	private void parseAttr(Context context, AttributeSet attrs) {
		// The defaults, for a view made in code or declared without these attributes.
		mImageWidth = mImageHeight = _1dp * 200;
		mPushImageWidth = mPushImageHeight = _1dp * 50;
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.SingleFingerView);

			if (ta != null) {
				final int cnt = ta.getIndexCount();
				// getIndex yields only the attributes actually given, so the defaults set above
				// stay for any attribute that is left out.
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
					} else if (attr == R.styleable.SingleFingerView_push_image_width) {
						mPushImageWidth = ta.getDimension(attr, _1dp * 50);
					} else if (attr == R.styleable.SingleFingerView_push_image_height) {
						mPushImageHeight = ta.getDimension(attr, _1dp * 50);

					} else if (attr == R.styleable.SingleFingerView_top_margin) {
						mTop = (int) ta.getDimension(attr, _1dp * 0);
					} else if (attr == R.styleable.SingleFingerView_left_margin) {
						mLeft = (int) ta.getDimension(attr, _1dp * 0);
					}
				}

				if (mView != null) {
					mView.setTextColor(mColor);
				}
				ta.recycle();
			}
		}

	}

	private void initForSingleFingerView() {

	}

	/**
	 * Sizes the text view from the image dimensions and places it, then sets the push image just
	 * past its bottom-right corner. For example, with a 1080x1920 parent, a 400x400 box and
	 * centering, the margins are 340 and 760, which the offsets turn into 240 and 510; with a 100
	 * px push width, the push image's left margin is 240 + 400 + 50 = 690.
	 */
	private void setViewToAttr(int parentWidth, int parentHeight) {

		if (text != null)
			mView.setText(text);

		if (mPushImageDrawable != null) {
			mPushView.setBackgroundDrawable(mPushImageDrawable);
		}

		// The cast holds only while the inflated layout gives the text view a FrameLayout parent.
		FrameLayout.LayoutParams viewLP = (FrameLayout.LayoutParams) mView
				.getLayoutParams();
		viewLP.width = (int) this.mImageWidth;
		viewLP.height = (int) this.mImageHeight;

		int viewLPleftMargin = 0;
		int viewLPtopMargin = 0;

		if (mCenterInParent) {
			viewLPleftMargin = (parentWidth / 2) - (viewLP.width / 2);
			viewLPtopMargin = (parentHeight / 2) - (viewLP.height / 2);
		} else {
			// A left or top margin of zero or less leaves that margin at 0.
			if (mLeft > 0) {
				viewLPleftMargin = mLeft;
			}
			if (mTop > 0) {
				viewLPtopMargin = mTop;
			}
		}

		// These fixed offsets apply in both the centered and the margin case.
		viewLP.leftMargin = viewLPleftMargin - 100;
		viewLP.topMargin = viewLPtopMargin - 250;

		mView.setTextColor(mColor);
		mView.setLayoutParams(viewLP);

		FrameLayout.LayoutParams pushViewLP = (FrameLayout.LayoutParams) mPushView
				.getLayoutParams();
		// The push image is drawn at ConstantCodes.ArrowHeightWidth, while its offset above uses
		// mPushImageWidth and mPushImageHeight.
		pushViewLP.width = ConstantCodes.ArrowHeightWidth;
		pushViewLP.height = ConstantCodes.ArrowHeightWidth;

		pushViewLP.leftMargin = (int) (viewLP.leftMargin + mImageWidth + mPushImageWidth / 2);
		pushViewLP.topMargin = (int) (viewLP.topMargin + mImageHeight + mPushImageHeight / 2);
		mPushView.setLayoutParams(pushViewLP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setParamsForView(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Places the box on the first measure that has layout params. If a measure runs before the
	 * view is attached, nothing is done and the next measure tries again.
	 */
	private void setParamsForView(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null && !hasSetParamsForView) {
			hasSetParamsForView = true;
			int vWidth;
			int vHeight;
			// MATCH_PARENT and WRAP_CONTENT take the size offered by the measure spec; a fixed size
			// is used as the layout width as it stands.
			if (getLayoutParams().width < 0) {
				vWidth = MeasureSpec.getSize(widthMeasureSpec);
			} else {
				vWidth = getLayoutParams().width;
			}
			if (getLayoutParams().height < 0) {
				vHeight = MeasureSpec.getSize(heightMeasureSpec);
			} else {
				vHeight = getLayoutParams().height;
			}
			setViewToAttr(vWidth, vHeight);
		}
	}

	public boolean isDrawRectangle() {
		return drawRectangle;
	}

	public void setDrawRectangle(boolean drawRectangle) {
		this.drawRectangle = drawRectangle;
	}

}
