/*
 * A ScrollView that can put off a jump to the bottom of its content until the next layout pass.
 * Callers set a pending flag with scheduleScrollToBottom, and onLayout uses it up once, after the
 * children have their new sizes.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ScrollViewZones extends ScrollView {

    private boolean scrollPending = false;

    public ScrollViewZones(@NonNull Context context) {
        super(context);
    }

    public void scheduleScrollToBottom() {
        scrollPending = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollPending = false;
            // This runs after super.onLayout so the first child's height is already current.
            // ScrollView clamps the requested y to its scroll range, so passing the full child
            // height lands at the bottom.
            scrollTo(0, getChildAt(0).getHeight());
        }
    }

    public ScrollViewZones(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewZones(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
