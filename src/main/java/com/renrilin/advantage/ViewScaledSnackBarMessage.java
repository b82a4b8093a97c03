/*
 * AutoScaleTextView3 subclass for snack bar messages whose instances share one pair of size caches
 * of their own.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

public class ViewScaledSnackBarMessage extends AutoScaleTextView3 {
    /**
     * Static int-to-int maps shared by all snack bar message views and no other class.
     */
    private static final SparseIntArray widthCache = new SparseIntArray();
    private static final SparseIntArray heightCache = new SparseIntArray();
    public ViewScaledSnackBarMessage(final Context context) {
        this(context, null);
    }

    public ViewScaledSnackBarMessage(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledSnackBarMessage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Passed to the base class once its constructor has returned.
        super.setSizeCaches(widthCache, heightCache);
    }
}
