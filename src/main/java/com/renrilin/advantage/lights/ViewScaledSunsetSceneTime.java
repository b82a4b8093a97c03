/*
 * Sunset scene-time text view on AutoScaleTextView2 with its own press timing, which treats a
 * press as long after 1500 ms. A down event posts a delayed task to the class-wide handler, while
 * cancel events and moves outside the view disarm it and mark the press handled. When the task
 * fires, it calls onLongClick, and the up event then falls through to the parent. A quicker
 * release returns onClick without the parent seeing the up event.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.renrilin.advantage.AutoScaleTextView2;

import java.lang.ref.WeakReference;

// auto scales
public class ViewScaledSunsetSceneTime extends AutoScaleTextView2 {

    private final static String TAG = ViewScaledSunsetSceneTime.class.getSimpleName();
    /**
     * Class-wide maps shared by every instance and handed to the parent in the constructor.
     */
    private static final SparseIntArray primaryMap = new SparseIntArray();
    private static final SparseIntArray secondaryMap = new SparseIntArray();
    /**
     * One handler for all instances, bound to the looper of the thread that loads the class.
     */
    private static final Handler handler = new Handler();

    private final LongPressRunnable longPressTask;

    interface ClickListener {
        boolean onLongClick(View view);
        boolean onClick(View view);
    }

    private ClickListener longClickListener;
    /**
     * Cleared on each down event and set by a cancel, a move off the view or the fired task; while
     * it is set, the up event calls no listener.
     */
    private boolean longPressTriggered = false;
    private Rect hitRect = new Rect();

    public ViewScaledSunsetSceneTime(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                handler.removeCallbacks(longPressTask);
                handler.postDelayed(longPressTask, 1500);
                longPressTriggered = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "ACTION_CANCEL");
                cancelPress();
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "ACTION_MOVE");
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());
                // The Rect is in view-local coordinates, like getX and getY, and is refilled on
                // each move so it follows the current size.
                hitRect.set(0, 0, getWidth(), getHeight());
                if (!hitRect.contains(x, y)) {
                    cancelPress();
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP");
                handler.removeCallbacks(longPressTask);
                if (!longPressTriggered) {
                    // For a 2000 ms hold, the task has already fired and set the flag, so this
                    // branch is skipped; a longer duration with the flag clear means the task had
                    // not reached the listener.
                    long pressDuration = event.getEventTime() - event.getDownTime();
                    if (longClickListener != null) {
                        if (pressDuration > 1500) {
                            return longClickListener.onLongClick(this);
                        } else {
                            return longClickListener.onClick(this);
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    void setCustomOnLongClickListener(ClickListener ps) {
        longClickListener = ps;
    }

    public ViewScaledSunsetSceneTime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledSunsetSceneTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setSizeCaches(secondaryMap, primaryMap);
        longPressTask = new LongPressRunnable(this);
    }

    private void cancelPress() {
        Log.d(TAG, "ACTION_CANCEL");
        handler.removeCallbacks(longPressTask);
        longPressTriggered = true;
    }

    /**
     * Holds the view weakly so a task left on the static handler cannot keep it alive.
     */
    private static class LongPressRunnable implements Runnable {
        private WeakReference<ViewScaledSunsetSceneTime> targetRef;
        LongPressRunnable(ViewScaledSunsetSceneTime target) {
            this.targetRef = new WeakReference<>(target);
        }
        @Override
        public void run() {
            ViewScaledSunsetSceneTime target = targetRef.get();
            if(target == null) return;
            if (target.longClickListener != null) {
                target.longClickListener.onLongClick(target);
                target.longPressTriggered = true;
            }
        }
    }

    @Override
    protected String getExampleString() {
        return "DISABLED";
    }
}
