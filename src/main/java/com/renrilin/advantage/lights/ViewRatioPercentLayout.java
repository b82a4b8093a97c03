/*
 * A PercentRelativeLayout that sets its own height from the width it is given, using one
 * height-to-width ratio in landscape and another in portrait. Both ratios are read from styled
 * attributes and default to 0.75. A width of zero, or one wider than the main view, skips this and
 * is measured normally.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.StyleableAttributes;

public class ViewRatioPercentLayout extends PercentRelativeLayout {

    private final static String TAG = ViewRatioPercentLayout.class.getSimpleName();

    /**
     * ratio of height to width for this view
     */

    private final float landscapeRatio;
    private final float portraitRatio;

    private int maxWidth;
    private int maxHeight;

    public ViewRatioPercentLayout(Context context) {
        this(context, null);
    }

    public ViewRatioPercentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewRatioPercentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.ViewRatioPercentLayout, defStyle, 0);

        try {
            // Index 0 of StyleableAttributes.ViewRatioPercentLayout is the landscape ratio and
            // index 1 the portrait ratio.
            landscapeRatio = a.getFloat(0, 0.75f);
            portraitRatio = a.getFloat(1, 0.75f);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading it throws.
            a.recycle();
        }

        maxWidth = AppUtils.getMainViewWidth(context);
        maxHeight = AppUtils.getMainViewHeight(context);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (maxWidth == 0) {
            maxWidth = AppUtils.getMainViewWidth(getContext());
        }

        if (maxHeight == 0) {
            maxHeight = AppUtils.getMainViewWidth(getContext());
        }

        // Falls back to plain measuring when the width is 0 or exceeds a known main view width.
        if (viewWidth == 0 || (maxWidth != 0 && viewWidth > maxWidth)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Log.d(TAG, "super - width " + super.getWidth() + " height " + super.getHeight());

        }  else {

            int viewHeight;
            final int orientation = getResources().getConfiguration().orientation;
            final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (isLandscape) {
                // Example: width 400 with ratio 0.75 gives height 300.
                viewHeight = Math.round(viewWidth * landscapeRatio);
            } else {
                viewHeight = Math.round(viewWidth * portraitRatio);
            }

            // Both specs are EXACTLY, so the children are laid out against the derived size.
            int ws = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
            int hs = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);

            super.onMeasure(ws, hs);

            // Reports exactly the ratio size, whatever the base measurement stored.
            setMeasuredDimension(viewWidth, viewHeight);
        }
    }
}
