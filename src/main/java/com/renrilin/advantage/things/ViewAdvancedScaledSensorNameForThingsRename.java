/*
 * Single-line auto-scaling text view for a sensor name on the rename screen. It passes the
 * AutoScaleTextView base its own four static caches and a sample string, and declines all touch
 * input.
 */
package com.renrilin.advantage.things;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.renrilin.advantage.AutoScaleTextView;

/**
 * TextView that scales text to fit a single line inside it's bounds.
 */
public class ViewAdvancedScaledSensorNameForThingsRename extends AutoScaleTextView {
    /**
     * Class-wide caches: all instances of this view share them, and no other subclass touches
     * them.
     */
    private final static SparseIntArray sizeKeys = new SparseIntArray();
    private final static SparseIntArray sizeValues = new SparseIntArray();
    private final static SparseIntArray ratioKeys = new SparseIntArray();
    private final static SparseIntArray ratioValues = new SparseIntArray();

    public ViewAdvancedScaledSensorNameForThingsRename(Context context) {
        this(context, null);
    }

    public ViewAdvancedScaledSensorNameForThingsRename(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewAdvancedScaledSensorNameForThingsRename(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizeKeys, sizeValues, ratioKeys,ratioValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Rooomm";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never consumes a touch, so taps and drags pass up to the enclosing view.
        return false;//explicitly say no
    }
}
