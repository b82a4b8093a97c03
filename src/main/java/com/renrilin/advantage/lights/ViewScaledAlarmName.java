/*
 * A text view built on AutoScaleTextView3 that gives the base class a fixed sample string and a
 * pair of caches.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledAlarmName extends AutoScaleTextView3 {

    /**
     * Static and owned by this class alone, so all its instances share these arrays through
     * setSizeCaches while other subclasses keep their own.
     */
    private static final SparseIntArray sizeKeys = new SparseIntArray();
    private static final SparseIntArray sizeValues = new SparseIntArray();

    public ViewScaledAlarmName(Context context) {
        this(context, null);
    }

    public ViewScaledAlarmName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledAlarmName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(sizeKeys, sizeValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room E";
    }

}
