/*
 * A ViewPager whose swipe paging can be switched off. While swipeable is false, both touch hooks
 * return false without reaching the ViewPager handlers, so a drag neither starts nor moves a page
 * change.
 */
package com.renrilin.advantage.launcher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

    private boolean swipeable;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views inflated from layout XML come through this constructor, so they start with swiping
        // allowed.
        this.swipeable = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (this.swipeable) {
            return super.onInterceptTouchEvent(event);
        }

        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.swipeable) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setSwipeable(boolean enabled) {
        this.swipeable = enabled;
    }
}
