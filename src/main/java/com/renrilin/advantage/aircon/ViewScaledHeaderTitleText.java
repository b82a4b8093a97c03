/*
 * Passes a class-wide pair of size caches to AutoScaleTextView3 from its full constructor; the
 * one- and two-argument constructors reach it with null attributes and style 0.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledHeaderTitleText extends AutoScaleTextView3 {

    /**
     * Static fields give all instances of this class one shared pair of maps, separate from those
     * of the sibling subclasses.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledHeaderTitleText(final Context context) {
        this(context, null);
    }

    public ViewScaledHeaderTitleText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledHeaderTitleText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
