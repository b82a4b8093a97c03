/*
 * An AutoScaleTextView3 for scene editing that passes its parent two size caches and supplies a
 * fixed example string.
 */
package com.renrilin.advantage.scenes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledMonitorGroupNameInSceneEdit extends AutoScaleTextView3 {
    /**
     * Static, so every instance of this class passes the same pair of arrays, separate from the
     * other scene-edit text views.
     */
    private static final SparseIntArray sizeKeys = new SparseIntArray();
    private static final SparseIntArray sizeValues = new SparseIntArray();

    public ViewScaledMonitorGroupNameInSceneEdit(Context context) {
        this(context, null);
    }

    public ViewScaledMonitorGroupNameInSceneEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledMonitorGroupNameInSceneEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setSizeCaches(sizeKeys, sizeValues);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room Ea)";
    }
}
