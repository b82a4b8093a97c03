/*
 * RecyclerView that tells the shared thing store to block item updates while the user drags the
 * list, and to lift the block once scrolling comes to rest.
 */
package com.renrilin.advantage.things;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.state.MasterStore;

/**
 * Recycler view which blocks thing item updates while the user drags it
 */
public class ThingsRecyclerView extends RecyclerView {
    private static final String TAG = ThingsRecyclerView.class.getSimpleName();

    public ThingsRecyclerView(Context context) {
        super(context);
    }

    public ThingsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ThingsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        Log.d(TAG,"Scrollstate "+state);
        // Holds the MasterStore class monitor, so the toggle cannot interleave with any other code
        // that locks on the same class object.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            // Only dragging sets the block. SCROLL_STATE_SETTLING matches neither branch, so after
            // a fling updates stay blocked until the list reaches SCROLL_STATE_IDLE.
            if (state == SCROLL_STATE_DRAGGING) {
                masterStore.stores.thingStore.setBlockItemUpdates(getContext(), true);
            } else if (state == SCROLL_STATE_IDLE) {
                masterStore.stores.thingStore.setBlockItemUpdates(getContext(), false);
            }
        }
    }
}
