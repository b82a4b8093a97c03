/*
 * Gives AutoScaleTextView3 a class-wide pair of size caches and its own log tag; every constructor
 * path ends at the one that registers the caches.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledTemperatureText extends AutoScaleTextView3 {

    /**
     * Static, so all instances of this class share these maps while sibling subclasses use
     * separate ones.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledTemperatureText(final Context context) {
        this(context, null);
    }

    /**
     * Supplies the simple class name as the tag the superclass requests through getLogTag.
     */
    @Override
    protected String getLogTag() {
        return ViewScaledTemperatureText.class.getSimpleName();
    }

    public ViewScaledTemperatureText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTemperatureText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
