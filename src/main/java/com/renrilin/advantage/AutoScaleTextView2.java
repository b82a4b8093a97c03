/*
 * Scales button text to fill the view: once the view has a non-zero size, it finds the largest
 * size from 2 to 200 at which a sample string still measures narrower and shorter than the
 * unpadded area. Caches supplied by the caller, keyed by unpadded width and by unpadded height,
 * are checked first and filled after a search. The public setTextSize does nothing, so the chosen
 * size is applied through the superclass.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

/** Custom text view that auto scales the text to fill the view */
public abstract class AutoScaleTextView2 extends Button {
	private String exampleText = "";	

	private SparseIntArray textSizeByWidth;
	private SparseIntArray textSizeByHeight;
	/**
	 * The arrays are held by reference, so views given the same arrays share results; set them
	 * before layout or the first pass searches uncached.
	 */
	public void setSizeCaches(SparseIntArray textSizeByWidth, SparseIntArray textSizeByHeight) {
		this.textSizeByWidth = textSizeByWidth;
		this.textSizeByHeight = textSizeByHeight;
	}

	public AutoScaleTextView2(Context context) {
		this(context, null);
		this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
	}

	public AutoScaleTextView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
	}

	public AutoScaleTextView2(Context context, AttributeSet attributeSet, int theme) {
		super(context, attributeSet, theme);
		this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

		TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttributes.ViewScaledText, 0, 0);
		try {
			// Index 0 of the styled attributes gives null when the attribute is absent, which
			// getExampleString covers.
			exampleText = a.getString(0);
		} finally {
			a.recycle();
		}
	}

	protected String getExampleString() {
		if (exampleText != null) {
			return exampleText;
		} else {
			return "Lpwing Room Ea)";
		}
	}

	protected String getLogTag() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(this.getLogTag(), "onSizeChanged");

		// A zero dimension skips the pass and leaves the current text size in place.
		if (h == 0 || w == 0)
			return;

		// Do not resize the text size if the width is already known
		int unpaddedWidth = w - getPaddingRight() - getPaddingLeft();
		int unpaddedHeight = h - getPaddingTop() - getPaddingBottom();

		int cachedSize = -1;

		// without a width cache this counts as a hit
		boolean hasEntryForWidth = true;
		if (textSizeByWidth != null) {
			hasEntryForWidth = textSizeByWidth.indexOfKey(unpaddedWidth) >= 0;

			if (hasEntryForWidth) {
				cachedSize = textSizeByWidth.get(unpaddedWidth);
			}
		}

		// without a height cache the width result is used
		boolean hasEntryForHeight = hasEntryForWidth;
		if (textSizeByHeight != null) {
			hasEntryForHeight = textSizeByHeight.indexOfKey(unpaddedHeight) >= 0;
		}

		// When both caches hit, the smaller size wins so the text fits both ways; for example,
		// width 480 cached as 30 and height 90 cached as 24 gives 24.
		if (hasEntryForHeight && textSizeByHeight != null) {
			int potentialCachedHeight = textSizeByHeight.get(unpaddedHeight);
			if (cachedSize == -1 || potentialCachedHeight < cachedSize) {
				cachedSize = potentialCachedHeight;
			}
		}

		if (cachedSize != -1) {
			super.setTextSize(cachedSize);
		} else {

			Log.d(this.getLogTag(), "onSizeChanged - calculate new font size for width - " + unpaddedWidth + " height " + unpaddedHeight);

			// Each size is measured on a new TextView. The first size whose measured width reaches
			// the unpadded width, or whose height reaches the unpadded height, is too big, so one
			// size smaller is applied and cached under whichever bound stopped it. If no size up
			// to 200 reaches a bound, nothing is applied or cached.
			for (int sz = 2; sz <= 200; sz++) {
				TextView test = new TextView(getContext());
				test.setText(getExampleString());
				test.setTextSize(sz);

				// Do not allow the font to grow in height.
				test.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

				int t = test.getMeasuredWidth();
				int s = test.getMeasuredHeight();
				if (t >= unpaddedWidth) {
					// For example, if size 31 first measures 480 wide against an unpadded width of
					// 480, size 30 is cached and applied.
					sz--;
					if (textSizeByWidth != null) {
						textSizeByWidth.put(unpaddedWidth, sz);
					}

					super.setTextSize(sz);
					break;
				} else if (s >= unpaddedHeight) {
					sz--;
					if (textSizeByHeight != null) {
						textSizeByHeight.put(unpaddedHeight, sz);
					}

					super.setTextSize(sz);
					break;
				}
			}
		}
	}

	@Override
	public void setTextSize(float size) {
		Log.e(getLogTag(), "This is auto scaling - calling this does nothing");
	}
}
