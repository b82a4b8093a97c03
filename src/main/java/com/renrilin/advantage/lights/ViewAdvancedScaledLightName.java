/*
 * A text view built on AutoScaleTextView that ignores touches and gives the base class a fixed
 * sample string and caches shared by all its instances.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.renrilin.advantage.AutoScaleTextView;

public class ViewAdvancedScaledLightName extends AutoScaleTextView {

    /**
     * These four are static, so every instance of this class hands the same arrays to
     * setSizeCaches and shares whatever the base class stores in them.
     */
    private static final SparseIntArray firstKeys = new SparseIntArray();
    private static final SparseIntArray firstValues = new SparseIntArray();
    private static final SparseIntArray secondKeys = new SparseIntArray();
    private static final SparseIntArray secondValues = new SparseIntArray();

    public ViewAdvancedScaledLightName(Context context) {
        this(context, null);
    }

    public ViewAdvancedScaledLightName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewAdvancedScaledLightName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSizeCaches(firstKeys, firstValues, secondKeys, secondValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves each touch event unconsumed, so it passes on to the parent views
        // rather than this text.
        return false;
    }
}
