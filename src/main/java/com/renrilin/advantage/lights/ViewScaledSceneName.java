/*
 * Scene-name text view on AutoScaleTextView2 that times presses itself. A down event schedules a
 * delayed task on a class-wide handler, and a cancel or a move off the view disarms it. If the
 * task fires after 1500 ms, it calls the listener's onClick2 and marks the press handled, so the
 * following up event only passes to the parent. A quicker release runs the parent's touch handling
 * and then returns onLongClick.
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
public class ViewScaledSceneName extends AutoScaleTextView2 {

    private final static String TAG = ViewScaledSceneName.class.getSimpleName();
    /**
     * Both maps are static, so every instance of this class shares the same pair.
     */
    private static final SparseIntArray primaryMap = new SparseIntArray();
    private static final SparseIntArray secondaryMap = new SparseIntArray();
    /**
     * Created when the class loads, so it uses the looper of the loading thread; removing each
     * view's own task leaves other views' pending tasks alone.
     */
    private static final Handler handler = new Handler();

    private final LongPressRunnable longPressTask;

    interface ClickListener {
        boolean onLongClick(View view);
        boolean onClick2(View view);
    }
    private ClickListener longClickListener;
    /**
     * True once the press was cancelled or already handled by the delayed task; the up event then
     * calls no listener.
     */
    private boolean longPressTriggered = false;
    private Rect hitRect = new Rect();

    public ViewScaledSceneName(Context context) {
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
                // The bounds are in the view's own coordinates, matching getX and getY, so leaving
                // the view by any amount disarms the press.
                hitRect.set(0, 0, getWidth(), getHeight());
                if (!hitRect.contains(x, y)) {
                    cancelPress();
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP");
                handler.removeCallbacks(longPressTask);
                if (!longPressTriggered) {
                    // A 600 ms tap gives 600, which is not over 1500, so the parent handler runs
                    // and onLongClick is returned; over 1500 with the flag clear means the delayed
                    // task had not reached the listener.
                    long pressDuration = event.getEventTime() - event.getDownTime();
                    if (longClickListener != null) {
                        if (pressDuration > 1500) {
                            return longClickListener.onClick2(this);
                        } else {
                            super.onTouchEvent(event);
                            return longClickListener.onLongClick(this);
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

    public ViewScaledSceneName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledSceneName(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Static and holding the view weakly, so a task still queued on the static handler does not
     * keep the view alive; once the view is collected, the task does nothing.
     */
    private static class LongPressRunnable implements Runnable {
        private WeakReference<ViewScaledSceneName> sceneRef;
        LongPressRunnable(ViewScaledSceneName scene1) {
            this.sceneRef = new WeakReference<>(scene1);
        }
        @Override
        public void run() {
            ViewScaledSceneName scene = sceneRef.get();
            if(scene == null) return;
            // Without a listener the flag stays false, so the up event still goes through the
            // duration check.
            if (scene.longClickListener != null) {
                scene.longClickListener.onClick2(scene);
                scene.longPressTriggered = true;
            }
        }
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Roomm";
    }
}
