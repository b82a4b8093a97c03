/*
 * Monitor-name label, scaled by AutoScaleTextView2, that reports short and long presses to a
 * LongPressListener. ACTION_DOWN posts a 1500 ms timer; if it fires, the listener gets a long
 * press and the later ACTION_UP is consumed without a click. If the finger lifts first, the press
 * time decides between long and short, and only a short press lets the normal click run. Moving
 * outside the view or a cancel event stops both reports.
 */
package com.renrilin.advantage.monitor;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.renrilin.advantage.AutoScaleTextView2;
import com.renrilin.advantage.packages.DeviceType;

import java.lang.ref.WeakReference;

public class ViewScaledMonitorName extends AutoScaleTextView2 {
    private final static String TAG = ViewScaledMonitorName.class.getSimpleName();

    // Handler for long press
    private static final Handler handler = new Handler();
    private final LongPressRunnable longPressRunnable;

    // attributes to determine the clickable area
    private Rect hitRect;
    /**
     * Static, so every instance shares the same size caches handed to AutoScaleTextView2.
     */
    private static final SparseIntArray defaultAttrs = new SparseIntArray();
    private static final SparseIntArray overrideAttrs = new SparseIntArray();

    private LongPressListener longPressListener;
    private boolean pressCancelled = false;
    private boolean longPressHandled = false;

    interface LongPressListener {
        boolean onLongPressed(View view);
        boolean onShortPressed(View view);
    }

    public ViewScaledMonitorName(Context context) {
        this(context, null);
    }

    public ViewScaledMonitorName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledMonitorName(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hitRect = new Rect();
        super.setSizeCaches(overrideAttrs, defaultAttrs);
        longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    protected String getExampleString() {
        // Tablets get a longer sample string than other devices.
        if (DeviceType.isTablet()) {
            return "abcdefghijwwwwWW";
        }
        else {
            return "abcdefghijwwww";
        }
    }

    // Override to detect long press; moving outside the view's hit rect cancels the press.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                // Clears any timer left from an earlier press before starting a new one, and
                // resets both flags for this press.
                handler.removeCallbacks(longPressRunnable);
                handler.postDelayed(longPressRunnable, 1500);
                pressCancelled = false;
                longPressHandled = false;
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP");
                handler.removeCallbacks(longPressRunnable);
                if (longPressHandled) {
                    return true;
                }

                // Work out the duration of the press manually and and if it was a long one, handle it
                // like a long press and don't call super.
                if (!pressCancelled) {
                    // Covers a lift after 1500 ms whose timer has not run yet. Down at 1000 and up
                    // at 2700 gives 1700, a long press, and super is skipped, so no click fires. A
                    // shorter press calls super first so the click fires, then reports the short
                    // press.
                    long t = event.getEventTime() - event.getDownTime();
                    if (longPressListener != null) {
                        if (t > 1500) {
                            return longPressListener.onLongPressed(this);
                        } else {
                            super.onTouchEvent(event);
                            return longPressListener.onShortPressed(this);
                        }
                    }
                }
                // Cancelled presses, and presses with no listener, fall through to the default
                // handling below.
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "ACTION_CANCEL");
                cancelPress();
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "ACTION_MOVE");
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());
                // getHitRect gives parent coordinates while the event's x and y are local, so the
                // rectangle is moved to 0,0. A 200 by 80 view anywhere in its parent becomes 0,0
                // to 200,80, and a move to x 210 cancels the press.
                getHitRect(hitRect);
                hitRect.offsetTo(0, 0);
                if (!hitRect.contains(x, y)) {
                    cancelPress();
                }
                break;
        }

        return super.onTouchEvent(event); // super will fire onClick
    }

    private void cancelPress() {
        Log.d(TAG, "ACTION_CANCEL");
        handler.removeCallbacks(longPressRunnable);
        pressCancelled = true;
    }

    void setCustomOnLongClickListener(LongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    private static class LongPressRunnable implements Runnable {

        /**
         * Weak, so a post still queued in the static handler does not keep the view alive.
         */
        private WeakReference<ViewScaledMonitorName> viewRef;

        LongPressRunnable(ViewScaledMonitorName view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            ViewScaledMonitorName view = viewRef.get();
            if (view == null) {
                return;
            }
            // The flags are set only when a listener exists; longPressHandled then makes ACTION_UP
            // return early, so the press is not reported again.
            if (view.longPressListener != null) {
                view.longPressListener.onLongPressed(view);
                view.pressCancelled = true;
                view.longPressHandled = true;
            }
        }
    }
}
