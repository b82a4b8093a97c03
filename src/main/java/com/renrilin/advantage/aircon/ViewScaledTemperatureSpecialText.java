/*
 * Hands AutoScaleTextView3 a class-wide pair of empty SparseIntArray caches from the
 * three-argument constructor, which the shorter constructors call with null attributes and a zero
 * style.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledTemperatureSpecialText extends AutoScaleTextView3 {

    /**
     * Shared across every instance of this class only; other subclasses keep their own maps.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledTemperatureSpecialText(final Context context) {
        this(context, null);
    }

    public ViewScaledTemperatureSpecialText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTemperatureSpecialText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
