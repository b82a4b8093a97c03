/*
 * Auto-scaling text view for a thing group name, built on AutoScaleTextView3 with a static key and
 * value cache pair and a sample string. Unlike its siblings, it keeps the default touch handling.
 */
package com.renrilin.advantage.things;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

/**
 * TextView that scales text to fit a single line inside it's bounds.
 */
public class ViewScaledThingGroupName extends AutoScaleTextView3 {
    /**
     * Static, so every group-name view shares this one cache pair.
     */
    private final static SparseIntArray scaleKeys = new SparseIntArray();
    private final static SparseIntArray scaleValues = new SparseIntArray();

    public ViewScaledThingGroupName(Context context) {
        this(context, null);
    }

    public ViewScaledThingGroupName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledThingGroupName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(scaleKeys, scaleValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room Ea)";
    }
}
