/*
 * Wraps AutoScaleTextView3 with a class-wide pair of size caches, set once per instance from the
 * three-argument constructor that the others delegate to.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledTimerStartButtonText extends AutoScaleTextView3 {

    /**
     * Both maps are static and start empty, so all instances of this class fill and read the same
     * pair.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledTimerStartButtonText(final Context context) {
        this(context, null);
    }

    public ViewScaledTimerStartButtonText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTimerStartButtonText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
