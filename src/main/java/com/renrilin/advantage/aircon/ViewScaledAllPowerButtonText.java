/*
 * Declares a text view whose behaviour all comes from AutoScaleTextView3; each constructor path
 * ends in the three-argument one, which hands the superclass this class's own pair of size caches.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledAllPowerButtonText extends AutoScaleTextView3 {

    /**
     * Static, so every instance of this class shares both maps, while each sibling subclass keeps
     * a separate pair; both start empty.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledAllPowerButtonText(final Context context) {
        this(context, null);
    }

    public ViewScaledAllPowerButtonText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledAllPowerButtonText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
