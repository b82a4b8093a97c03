/*
 * Watches touches in both onInterceptTouchEvent and onTouchEvent. Interception always returns
 * false, so children keep receiving events while this view tracks them. onTouchEvent claims a
 * gesture only on ACTION_DOWN, which reaches it when no child took the touch. Both paths update
 * startX, lastX and deltaX the same way and call handleSwipe, which reports at most one page
 * change until the next ACTION_DOWN. The swiping flag is static, so it is shared by every
 * SwipeView and can be cleared from outside through cancelSwipe.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Detects horizontal swipes in onInterceptTouchEvent and onTouchEvent and reports them to a PageChangeListener.
 * touchSlop: a horizontal jump between two move events larger than this restarts the swipe from the new position.
 * swipeThreshold: the horizontal distance which is interpreted as a swipe.
 * Both are derived from the view width in onSizeChanged.
 */

public class SwipeView extends FrameLayout {

    /**
     * Null until setPageChangeListener is called; swipes are still tracked but not reported.
     */
    private PageChangeListener pageListener;

    public interface PageChangeListener
    {
        void onNext();
        void onPrevious();
    }

    /**
     * X where the current swipe is measured from; it moves to the finger after a jump or a
     * reported swipe.
     */
    private float startX = 0;
    /**
     * startX minus the current x, so it is positive when the finger has moved left.
     */
    private float deltaX = 0;
    /**
     * Static: it is set and cleared by every instance and by cancelSwipe.
     */
    private static boolean isSwiping = false;
    /**
     * Zero until onSizeChanged runs.
     */
    private float swipeThreshold = 0;
    private float touchSlop = 0;
    private float lastX = 0;
    /**
     * Not changed anywhere here; while it is false, handleSwipe reports nothing.
     */
    private boolean swipeEnabled = true;

    /**
     * Only this constructor resets the shared flag.
     */
    public SwipeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        isSwiping = false;
    }
    public SwipeView(Context context)
    {
        super(context);
    }
    public SwipeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    /**
     * Only true has an effect; false leaves the flag as it is.
     */
    public static void cancelSwipe(boolean cancel)
    {
        if(cancel)
        {
            isSwiping = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        float swipeDetector = 0;
        // Get the action that was done on this touch event
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN: {
                isSwiping = true;
                //save the x position
                startX = event.getX();
                lastX = startX;
                deltaX = 0;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isSwiping = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (isSwiping)
                {
                    float x = event.getX();
                    swipeDetector = Math.abs(x - lastX);
                    // A step larger than touchSlop between two events restarts the swipe from the
                    // new position instead of counting the jump.
                    if (swipeDetector > touchSlop)
                    {
                        startX = x;
                        lastX  = x;
                    }
                    else
                    {
                        lastX = x;
                        deltaX = (startX - x);

                        swipeDetector = Math.abs(deltaX);
                        // Example, portrait width 720 (slop 90, threshold 180): down at 600, then
                        // moves to 540, 480 and 410, each within 90, give deltaX 190 and onNext
                        // fires.
                        if (swipeDetector > swipeThreshold)
                        {
                            handleSwipe(x);
                        }
                    }
                }
            }
        }

        // Never intercepting leaves taps and scrolls to the children while swipes are still
        // detected.
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Integer division happens before the value is stored. A landscape width of 1280 gives
            // slop 80 and threshold 160; a portrait width of 720 gives 90 and 180.
            touchSlop       = w/16;
            swipeThreshold  = w/8;
        }
        else
        {
            touchSlop       = w/8;
            swipeThreshold  = w/4;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float swipeDetector = 0;

        // Get the action that was done on this touch event
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN: {
                isSwiping = true;
                //save the x position
                startX = event.getX();
                lastX = startX;
                deltaX = 0;
                // Returning true on DOWN makes the later moves of this gesture arrive here.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isSwiping = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (isSwiping)
                {
                    float x = event.getX();
                    swipeDetector = Math.abs(x - lastX);
                    if (swipeDetector > touchSlop)
                    {
                        startX = x;
                        lastX  = x;
                    }
                    else
                    {
                        lastX = x;
                        deltaX = (startX - x);

                        swipeDetector = Math.abs(deltaX);
                        // Same tracking as in onInterceptTouchEvent.
                        if (swipeDetector > swipeThreshold)
                        {
                            handleSwipe(x);
                        }
                    }
                }
            }
        }
        return false;
    }

    public void setPageChangeListener(PageChangeListener listen)
    {
        pageListener = listen;
    }

    private void handleSwipe(float x)
    {
        if(!swipeEnabled)
        {
            return;
        }

        // A finger moved left (deltaX > 0) means next; a finger moved right means previous.
        if (deltaX > 0)
        {
            if(pageListener != null)
            {
                pageListener.onNext();
            }

        }
        else
        {
            if(pageListener != null)
            {
                pageListener.onPrevious();
            }
        }

        // Clearing the flag stops further reports until the next ACTION_DOWN sets it again.
        isSwiping = false;
        startX = x;
        deltaX = 0;
    }
}
