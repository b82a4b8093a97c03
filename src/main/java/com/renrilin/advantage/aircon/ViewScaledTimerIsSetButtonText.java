/*
 * Relies on AutoScaleTextView3 for all behaviour and supplies only a pair of static SparseIntArray
 * caches, registered in the constructor that the other two chain into.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledTimerIsSetButtonText extends AutoScaleTextView3 {

    /**
     * Held statically, so every instance of this class shares both caches, apart from the caches
     * of other subclasses.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledTimerIsSetButtonText(final Context context) {
        this(context, null);
    }

    public ViewScaledTimerIsSetButtonText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTimerIsSetButtonText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
