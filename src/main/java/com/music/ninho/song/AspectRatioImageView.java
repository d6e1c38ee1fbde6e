package com.music.ninho.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 * ImageView that keeps the aspect ratio of its drawable:
 * 
 * scaleFromWidth keeps the available width and derives the height
 *              from the drawable's aspect ratio.
 * scaleFromHeight keeps the available height and derives the width
 *              from the drawable's aspect ratio.
 * With both set, the drawable is scaled to fit into the available space.
 * parentViewId names an ancestor view; when a width or height ratio
 *              other than 1 is set, the available size is capped at the
 *              ancestor's *layout* width and height multiplied by these
 *              ratios.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * scaleFrom is a bit set, so a value of 3 turns on both flags at once.
	 */
	private final boolean scaleFromWidth;
	private final boolean scaleFromHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// scaleFrom holds the scale flags: 1 scales from the width, 2 from the height
		this.scaleFromWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_scaleFrom, 0) & 1) == 1;
		this.scaleFromHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_scaleFrom, 0) & 2) == 2;
		// NO_ID means no ancestor is named, and the ancestor cap below is skipped.
		this.parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1. With both at 1 the ancestor cap is skipped even when
		// parentViewId is set.
		this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();

		// Available space excludes padding. The padding is added back when the EXACTLY specs are
		// built, so the view's full size includes it.
		double fixedWidth = MeasureSpec.getSize(widthMeasureSpec)
				- widthPadding;
		double fixedHeight = MeasureSpec.getSize(heightMeasureSpec)
				- heightPadding;

		if (this.parentViewId != View.NO_ID
				&& (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
			View parentView = null;
			ViewParent p = getParent();
			// Walks up from the direct parent and stops at the first ancestor with a matching id.
			// If none matches up to the window's root, which is no View, the sizes stay unchanged.
			while (true) {
				parentView = p instanceof View ? (View) p : null;

				if (parentView == null) {
					break;
				}
				if (parentView.getId() == this.parentViewId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured width. For example, a
						// width of 400, a ratio of 0.5 and padding of 20 give a cap of 180.
						final double parentWidth = (params.width > 0 ? params.width : parentView
								.getMeasuredWidth()) * this.widthRatio - widthPadding;
						final double parentHeight = (params.height > 0 ? params.height : parentView
								.getMeasuredHeight()) * this.heightRatio - heightPadding;
						// The cap only ever shrinks the available size. A non-positive cap is
						// ignored.
						if (parentWidth > 0f && fixedWidth > parentWidth) {
							fixedWidth = parentWidth;
						}
						if (parentHeight > 0f && fixedHeight > parentHeight) {
							fixedHeight = parentHeight;
						}
					}
					break;
				}
				p = parentView.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {

			double scaleRatio;

			if (scaleFromWidth && scaleFromHeight) {
				// Scale both dimensions by the smaller of the two fit ratios

				final double imageWidth = d.getIntrinsicWidth();
				final double imageHeight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so there is no ratio to keep and
				// default measuring is used.
				if (imageWidth <=0 || imageHeight <= 0) {
					// cannot proceed
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// For example, 300x300 available and a 200x100 image give ratios 1.5 and 3. The
				// minimum, 1.5, measures the image at 300x150 plus padding.
				scaleRatio = Math.min(Math.abs(fixedWidth/imageWidth), Math.abs(fixedHeight/imageHeight));					
				
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int) (imageWidth * scaleRatio + .5)
										+ widthPadding,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (imageHeight * scaleRatio + .5)
										+ heightPadding,
								MeasureSpec.EXACTLY));
				return;
			} else if (scaleFromWidth) {

				final double imageWidth = d.getIntrinsicWidth();
				
				if (imageWidth <= 0) {
					// cannot proceed
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// The width spec is passed through unchanged. For example, a fixedWidth of 300 and
				// a 200x100 drawable give a height of 150 plus padding.
				final int height = MeasureSpec.makeMeasureSpec(
						(int) (0.5 + fixedWidth * d.getIntrinsicHeight()
								/ imageWidth) + heightPadding,
						MeasureSpec.EXACTLY);

				super.onMeasure(widthMeasureSpec, height);
				return;
			} else if (scaleFromHeight) {

				final double imageHeight = d.getIntrinsicHeight();
				
				if (imageHeight <= 0) {
					// cannot proceed
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// For example, a fixedHeight of 300 and a 200x100 drawable give a width of 600
				// plus padding. The height spec is passed through unchanged.
				final int width = MeasureSpec.makeMeasureSpec(
						(int) (0.5 + fixedHeight * d.getIntrinsicWidth()
								/ imageHeight) + widthPadding,
						MeasureSpec.EXACTLY);
				
				super.onMeasure(width, heightMeasureSpec);
				return;
			}

			// No scale flag is set, so plain ImageView measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
