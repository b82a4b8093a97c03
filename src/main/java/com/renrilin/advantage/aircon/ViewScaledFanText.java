/*
 * Subclasses AutoScaleTextView3 only to give it a dedicated pair of int-to-int size caches, set
 * from the constructor every other constructor chains into.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledFanText extends AutoScaleTextView3 {

    /**
     * One pair per class, held statically, so all instances of this view read and fill the same
     * empty-at-start maps.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledFanText(final Context context) {
        this(context, null);
    }

    public ViewScaledFanText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledFanText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
