/*
 * Auto-scaling text view on AutoScaleTextView3 whose only addition is a static pair of size maps
 * handed to the parent on construction.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

// auto scales
public class ViewScaledTextAllOnAllOffGroupHeader extends AutoScaleTextView3 {

    private static final SparseIntArray primaryMap = new SparseIntArray();
    private static final SparseIntArray secondaryMap = new SparseIntArray();

    public ViewScaledTextAllOnAllOffGroupHeader(Context context) {
        this(context, null);
    }

    public ViewScaledTextAllOnAllOffGroupHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTextAllOnAllOffGroupHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every instance passes the same two static maps, primary first.
        super.setSizeCaches(primaryMap, secondaryMap);
    }
}
