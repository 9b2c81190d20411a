package com.soltevo.hamid_kasri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio. The available space can first be capped at a
 * fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean scaleWidth;
	private final boolean scaleHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectScale enables width scaling and bit 2 enables height scaling. A value of
		// 3 sets both, which fits the drawable inside the bounds.
		scaleWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
		scaleHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;

		// -1 means no ancestor cap is applied.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int srcWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int srcHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int srcWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int srcHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		double dstWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double dstHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// The cap is skipped when both ratios are 1, even if an ancestor id is set.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Find parentView; stop at the top of the view hierarchy
			for (ViewParent viewParent = getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {
				final View parent = (View) viewParent;
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
					if (parentLp != null) {
						// Uses the ancestor's fixed layout size if there is one, else its last
						// measured size. Example: 400 wide, ratio 0.5, padding 20 gives a cap of
						// 180. A non-positive result is ignored below.
						final double computedSrcMaxWidth = (parentLp.width > 0 ? parentLp.width : parent.getMeasuredWidth()) * widthRatio - paddingX;
						final double computedSrcMaxHeight = (parentLp.height > 0 ? parentLp.height : parent.getMeasuredHeight()) * heightRatio - paddingY;

						if (computedSrcMaxWidth > 0 && dstWidthSize > computedSrcMaxWidth) {
							dstWidthSize = computedSrcMaxWidth;
						}
						if (computedSrcMaxHeight > 0 && dstHeightSize > computedSrcMaxHeight) {
							dstHeightSize = computedSrcMaxHeight;
						}
					}
					// Only the nearest ancestor with a matching id is used.
					break;
				}
			}
		}

		/*
		 * If our image reference is not null we perform other computations in order to modify bounds that will be
		 * eventually used by our super.onMeasure(...)
		 */
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (this.scaleWidth && this.scaleHeight) {
				/*
				 * This block will handle scales of both width and height, the drawable is fitted into the available
				 * bounds keeping its aspect ratio
				 */
				final double iw = drawable.getIntrinsicWidth();
				final double ih = drawable.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					// Takes the smaller factor so both sides fit. Example: bounds 300x300 and a
					// 100x50 drawable give s = min(3, 6) = 3, so 300x150 plus padding.
					final double s = Math.min(Math.abs(dstWidthSize / iw), Math.abs(dstHeightSize / ih));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (iw * s + 0.5) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (ih * s + 0.5) + paddingY,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleWidth) {
				/*
				 * This block will handle scales of width only, bounds will result with the available width and
				 * dstHeight proportionate
				 */
				final double iw = drawable.getIntrinsicWidth();
				final double ih = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic width falls back to default measuring.
				if (iw > 0) {
					// The width is the possibly capped width under the spec's mode, and the height
					// follows it: 200 available on a 100x50 drawable gives 100 plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + dstWidthSize) + paddingX, srcWidthMode), MeasureSpec.makeMeasureSpec((int) (0.5 + dstWidthSize * ih / iw) + paddingY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleHeight) {
				/*
				 * This block will handle scales of height only, bounds will result with dstWidth proportionate and
				 * the available height
				 */
				final double iw = drawable.getIntrinsicWidth();
				final double ih = drawable.getIntrinsicHeight();
				if (ih > 0) {
					// Mirror of the width case: the width is derived from the available height.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + dstHeightSize * iw / ih) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (0.5 + dstHeightSize) + paddingY, srcHeightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				/*
				 * This block will perform no scaling and leaves the measurement to the default implementation
				 */
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			/**
			 * If no drawable image reference has been found we don't perform any adjustment but only call super
			 * implementation
			 */
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
