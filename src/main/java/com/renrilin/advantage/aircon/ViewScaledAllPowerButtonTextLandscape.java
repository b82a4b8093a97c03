/*
 * Adds nothing to AutoScaleTextView3 except its own two static size caches, passed up from the
 * three-argument constructor that the shorter constructors delegate to.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledAllPowerButtonTextLandscape extends AutoScaleTextView3 {

    /**
     * Shared by all instances of this landscape class and kept apart from the caches of every
     * other subclass shown here; both begin empty.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledAllPowerButtonTextLandscape(final Context context) {
        this(context, null);
    }

    public ViewScaledAllPowerButtonTextLandscape(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledAllPowerButtonTextLandscape(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
