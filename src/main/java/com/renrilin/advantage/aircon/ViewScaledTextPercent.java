/*
 * Adds only a dedicated pair of static size caches and a log tag to AutoScaleTextView3; the
 * shorter constructors delegate with null attributes and style 0.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledTextPercent extends AutoScaleTextView3 {

    /**
     * One pair of maps per class, shared by every instance of this view and empty at first.
     */
    private static final SparseIntArray sizes = new SparseIntArray();
    private static final SparseIntArray altSizes = new SparseIntArray();

    public ViewScaledTextPercent(final Context context) {
        this(context, null);
    }

    /**
     * Supplies this class's simple name as the tag that getLogTag reports to the superclass.
     */
    @Override
    protected String getLogTag() {
        return ViewScaledTextPercent.class.getSimpleName();
    }

    public ViewScaledTextPercent(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTextPercent(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizes, altSizes); // Tell the super what caches to use
    }

}
