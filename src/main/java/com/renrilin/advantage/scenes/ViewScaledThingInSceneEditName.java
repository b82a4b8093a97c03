/*
 * An AutoScaleTextView3 for scene editing that shares static size caches across its instances,
 * supplies a fixed example string and never handles touches itself.
 */
package com.renrilin.advantage.scenes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.renrilin.advantage.AutoScaleTextView3;

public class ViewScaledThingInSceneEditName extends AutoScaleTextView3 {
    /**
     * Static, so all instances of this class pass the same two arrays to the parent.
     */
    private static final SparseIntArray sizeKeys = new SparseIntArray();
    private static final SparseIntArray sizeValues = new SparseIntArray();

    public ViewScaledThingInSceneEditName(Context context) {
        this(context, null);
    }

    public ViewScaledThingInSceneEditName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledThingInSceneEditName(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setSizeCaches(sizeKeys, sizeValues);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false for every event leaves touches unhandled here, so the parent view
        // receives them.
        return false;
    }

    @Override
    protected String getExampleString() {
        return "Lpwing";
    }
}
