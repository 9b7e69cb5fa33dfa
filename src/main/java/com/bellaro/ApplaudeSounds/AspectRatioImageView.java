package com.bellaro.ApplaudeSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to the aspect ratio of its drawable, optionally limited to a ratio of the size of a
 * given ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// arivAdjust is a bit set: bit 0x1 turns on width matching and bit 0x2 turns on height
		// matching, and both may be set.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 0x00000001) == 0x00000001;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 0x00000002) == 0x00000002;
		// A resource id of -1 means no ancestor limit; both ratios default to 1.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_arivParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		double vwidth = specWidthSize - paddingH;
		double vheight = specHeightSize - paddingV;
		// The ancestor walk only happens when an id is given and a ratio differs from 1, since a
		// ratio of 1 would not narrow anything.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Limit the size to a ratio of the size of the ancestor with the given id.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// If no ancestor has the id, parent ends as null at the root and the spec size is kept.
			while (parent != null) {
				if (parent.getId() == parentId) {
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
			if (parent != null) {
				ViewGroup.LayoutParams pls = parent.getLayoutParams();
				if (pls != null) {
					// A fixed layout size wins over the measured size. The measured size may still
					// be 0 before the first pass, which makes the limit non-positive so it is
					// skipped. Example: width 400, ratio 0.5, padding 20 gives a limit of 180.
					double pwidth = pls.width > 0 ? pls.width : parent.getMeasuredWidth();
					pwidth = pwidth * widthRatio - paddingH;
					double pheight = pls.height > 0 ? pls.height : parent.getMeasuredHeight();
					pheight = pheight * heightRatio - paddingV;
					if (pwidth > 0 && vwidth > pwidth) {
						vwidth = pwidth;
					}
					if (pheight > 0 && vheight > pheight) {
						vheight = pheight;
					}
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				// Scale the contents
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();
				if (dwidth > 0 && dheight > 0) {
					// Fit inside both bounds. Example: a 200x100 drawable in 300x300 gives
					// min(1.5, 3) = 1.5, so the result is 300x150, and the +0.5 rounds on the int
					// cast.
					double scale = Math.min(Math.abs(vwidth / dwidth), Math.abs(vheight / dheight));
					dwidth = (dwidth * scale + 0.5);
					dheight = (dheight * scale + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) dwidth + paddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) dheight + paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				// Scale the width
				double dwidth = d.getIntrinsicWidth();
				// Drawables with no intrinsic size report -1, so they fall back to the normal
				// measure.
				if (dwidth > 0) {
					double dheight = d.getIntrinsicHeight();
					// Example: a 300 wide space with a 200x100 drawable gives a height of 150.
					dheight = vwidth * dheight / dwidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (dheight + 0.5) + paddingV,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				// Scale the height
				double dheight = d.getIntrinsicHeight();
				if (dheight > 0) {
					double dwidth = d.getIntrinsicWidth();
					dwidth = vheight * dwidth / dheight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dwidth + 0.5) + paddingH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
