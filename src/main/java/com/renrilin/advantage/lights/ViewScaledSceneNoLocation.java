/*
 * Auto-scaling text view on AutoScaleTextView3 whose only additions are a fixed sample string and
 * a class-wide pair of size maps.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoScaleTextView3;

// auto scales
public class ViewScaledSceneNoLocation extends AutoScaleTextView3 {

    private static final SparseIntArray primaryMap = new SparseIntArray();
    private static final SparseIntArray secondaryMap = new SparseIntArray();

    public ViewScaledSceneNoLocation(Context context) {
        this(context, null);
    }

    public ViewScaledSceneNoLocation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledSceneNoLocation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both maps are static, so all instances share them; they are passed primary first.
        super.setSizeCaches(primaryMap, secondaryMap);
    }

    @Override
    protected String getExampleString() {
        return "Location??";
    }
}
