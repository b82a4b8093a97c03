/*
 * Sets this class's own static size caches on AutoScaleTextView3 from the full constructor and
 * otherwise inherits everything unchanged.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledTopTitle extends AutoScaleTextView3 {

    /**
     * Static, so all instances of this class share both initially empty maps, separate from other
     * subclasses.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledTopTitle(final Context context) {
        this(context, null);
    }

    public ViewScaledTopTitle(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTopTitle(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
