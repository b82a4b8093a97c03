/*
 * Single-line auto-scaling text view for a light name in a thing summary. It registers four
 * class-wide caches with the AutoScaleTextView base, supplies a sample string and ignores touches.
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
public class ViewAdvancedScaledLightNameForThingSummary extends AutoScaleTextView {
    /**
     * Static, so every instance of this class shares these four caches, while each sibling class
     * declares its own set.
     */
    private final static SparseIntArray sizeKeys = new SparseIntArray();
    private final static SparseIntArray sizeValues = new SparseIntArray();
    private final static SparseIntArray ratioKeys = new SparseIntArray();
    private final static SparseIntArray ratioValues = new SparseIntArray();

    public ViewAdvancedScaledLightNameForThingSummary(Context context) {
        this(context, null);
    }

    public ViewAdvancedScaledLightNameForThingSummary(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewAdvancedScaledLightNameForThingSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSizeCaches(sizeKeys, sizeValues, ratioKeys,ratioValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means no touch is ever consumed, so the event falls back to the parent's
        // handling.
        return false;//explicitly say no
    }
}
