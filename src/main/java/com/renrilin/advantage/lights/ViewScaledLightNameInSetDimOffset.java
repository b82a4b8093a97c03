/*
 * A text view built on AutoScaleTextView3 that ignores touch input and provides a fixed sample
 * string and a class-wide pair of caches.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledLightNameInSetDimOffset extends AutoScaleTextView3 {

    /**
     * Static, so every instance of this class hands the same two arrays to setSizeCaches in its
     * constructor.
     */
    private static final SparseIntArray sizeKeys = new SparseIntArray();
    private static final SparseIntArray sizeValues = new SparseIntArray();

    public ViewScaledLightNameInSetDimOffset(Context context) {
        this(context, null);
    }

    public ViewScaledLightNameInSetDimOffset(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledLightNameInSetDimOffset(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizeKeys, sizeValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room1";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false keeps this view from consuming the touch, so the event goes on to the
        // views beneath it.
        return false;
    }
}
