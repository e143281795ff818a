package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio, optionally capped to a fraction of an ancestor
 * view's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	/**
	 * The ID of the View to use to calculate image size compared to that View
	 */
	private final int referenceViewId;
	/**
	 * The width ratio of the image size compared to the referenced view
	 */
	private final double widthRatio;
	/**
	 * The height ratio of the image size compared to the referenced view
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the adjust flags enables width adjustment, bit 2 height adjustment
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no reference view, so the ancestor cap below is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1, and with both at 1 the cap is skipped even when a reference id
		// is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthAvailableSpace = MeasureSpec.getSize(widthMeasureSpec);
		int heightAvailableSpace = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingH = this.getPaddingTop() + this.getPaddingBottom();
		// Content size without padding; this can be negative when the padding exceeds the offered
		// size.
		double calculatedW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double calculatedH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// Make sure we don't exceed the bounds of our referenceView
		if ((referenceViewId != -1) &&
				((widthRatio != 1) || (heightRatio != 1))) {
			ViewParent vp = this.getParent();
			View p = null;
			// Walks up the parents; if no ancestor has the id, the loop ends at the root and no
			// cap applies.
			while(vp != null &&
					(p == null || p.getId() != referenceViewId)) {
				p = (View) vp;
				vp = p.getParent();
				if (p != null &&
						p.getId() == referenceViewId) {
					// Found the reference view
					ViewGroup.LayoutParams params = p.getLayoutParams();
					if (params != null) {
						// Figure out a maximum width + height
						double maxW = (params.width > 0 ? params.width : p.getMeasuredWidth()) * widthRatio - paddingW;
						double maxH = (params.height > 0 ? params.height * heightRatio - paddingH
								: p.getMeasuredHeight() * heightRatio - paddingH);
						if (maxW > 0 &&
								calculatedW > maxW)
							calculatedW = maxW;
						if (maxH > 0 &&
								calculatedH > maxH)
							calculatedH = maxH;
					}
					break;
				}
				
			}
		}

		Drawable d = this.getDrawable();
		if (d != null) {

			if (adjustWidth &&
				adjustHeight) {
				// 2-rules, adjust both width and height
				// w and h are pre-padding:
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				if (w > 0 &&
					h > 0) {
					
					// get the ratio and the needed multiplying factor:
					// An unspecified dimension offers no size, so only the other one limits the factor
					final double factor;
					if (widthMode == MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED)
						factor = Math.abs(calculatedH / h);
					else if (heightMode == MeasureSpec.UNSPECIFIED && widthMode != MeasureSpec.UNSPECIFIED)
						factor = Math.abs(calculatedW / w);
					else
						factor = Math.min(Math.abs(calculatedW / w), Math.abs(calculatedH / h));
					final int newW = (int) ((w * factor) + 0.5) + paddingW;
					final int newH = (int) ((h * factor) + 0.5) + paddingH;

					// re-compose with padding included:
					super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// adjust just Width
				// w and h are pre-padding:
				final double w = d.getIntrinsicWidth();
				// A drawable with no intrinsic size reports -1, so normal measuring is used.
				if (w > 0) {
					final double h = d.getIntrinsicHeight();
					// Height follows width: a content width of 200 for a 100x50 drawable gives 100
					// plus padding; adding 0.5 rounds to the nearest pixel.
					final int newY = (int) ((calculatedW * h) / w + 0.5) + paddingH;
					// use supplied X

					// (re-compose with padding included):
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// adjust just Height
				// w and h are pre-padding:
				final double h = d.getIntrinsicHeight();
				if (h > 0) {
					final double w = d.getIntrinsicWidth();
					final int newX = (int) ((calculatedH * w) / h + 0.5) + paddingW;
					// use supplied Y

					// (re-compose with padding included):
					super.onMeasure(MeasureSpec.makeMeasureSpec(newX, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no adjustment requested
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
