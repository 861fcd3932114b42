/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, optionally limited by a
 * fraction of a chosen ancestor's size. The constructor reads the measure-mode bit set, the
 * ancestor id and the width and height ratios from XML attributes. onMeasure first shrinks the
 * content space to fit that ancestor, then derives one or both dimensions from the drawable's
 * intrinsic size and hands exact specs to ImageView. Without a drawable, a set mode bit or a
 * usable intrinsic size, it measures like a plain ImageView.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Stays -1 when the attribute is absent, which turns off ancestor clamping.
	 */
	private final int constraintViewId;
	/**
	 * Both ratios default to 1, and clamping runs only when at least one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean measureWidthByHeight, measureHeightByWidth;

	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMeasure is a bit set. Bit 1 derives height from width and bit 2 derives width from
		// height. With both bits set, the image is scaled to fit inside both limits.
		measureHeightByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 1) == 1;
		measureWidthByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 2) == 2;
		constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioConstraintView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double constrainedWidth = specWidthSize - paddingWidth;
		double constrainedHeight = specHeightSize - paddingHeight;
		
		// try to clamp against another view
		if (constraintViewId != -1 && (widthRatio != 1 || heightRatio != 1)){
			// Only ancestors are searched, and the walk stops at the first one with the id.
			View v = (View) this.getParent();
			while(v != null){
				if (v.getId() == constraintViewId){
					final ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null){
						// A positive layout param is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured size is used instead. For
						// example, an ancestor 400 wide with widthRatio 0.5 and 20 padding gives
						// 180.
						final double vWidth = (params.width > 0 ? params.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
						final double vHeight = (params.height > 0 ? params.height : v.getMeasuredHeight()) * heightRatio - paddingHeight;
						// Clamping only shrinks the space, and a non-positive result is ignored.
						if (vWidth > 0 && (constrainedWidth > vWidth)){
								constrainedWidth = vWidth;
						}
						if (vHeight > 0 && (constrainedHeight > vHeight)){
								constrainedHeight = vHeight;
						}
					}
					break;
				}
				v = (View) v.getParent();
			}
		}

		final Drawable d = getDrawable();
		if (d != null){
			if (measureHeightByWidth && measureWidthByHeight){
				// scale down to fit (keeping aspect ratio)
				final double dWidth = d.getIntrinsicWidth();
				final double dHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive value, so scaling is
				// skipped.
				if (dWidth <= 0 || dHeight <= 0){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Example: a 300x200 space and a 600x300 drawable give scales 0.5 and 0.667, so
				// the minimum 0.5 yields 300x150 plus padding, and the 0.5 rounds to the nearest
				// pixel.
				final double widthScale = Math.abs(constrainedWidth / dWidth);
				final double heightScale = Math.abs(constrainedHeight / dHeight);
				final double scale = Math.min(widthScale, heightScale);
				final int width = (int)(dWidth * scale + 0.5) + paddingWidth;
				final int height = (int)(dHeight * scale + 0.5) + paddingHeight;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else if (measureHeightByWidth){
				// scale image to fit given width
				final double dWidth = d.getIntrinsicWidth();
				final double dHeight = d.getIntrinsicHeight();
				if (dWidth <= 0){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Example: width 300 and a 600x300 drawable give height 150 plus padding, while
				// the width spec passes through unchanged.
				final int newHeight = (int)(constrainedWidth * dHeight / dWidth + 0.5) + paddingHeight;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			} else if (measureWidthByHeight){
				// scale image to fit given height
				final double dWidth = d.getIntrinsicWidth();
				final double dHeight = d.getIntrinsicHeight();
				if (dHeight <= 0){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final int newWidth = (int)(constrainedHeight * dWidth / dHeight + 0.5) + paddingWidth;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
