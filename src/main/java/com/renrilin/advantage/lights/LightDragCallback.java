package com.renrilin.advantage.lights;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import com.renrilin.advantage.SwipeView;
import com.renrilin.advantage.state.MasterStore;

/**
 * Callback triggered when a view is dragged to another location.
 */

class LightDragCallback extends f_2.f_3 {

    /**
     * Checks drag moves and blocks light updates in the store while a light is being dragged.
     */
    private static final String TAG = "r";
    private boolean isElevated = false;
    private final ItemMoveListener listener;

    interface ItemMoveListener {
        void onItemMoved(LightViewHolder2 viewHolder, int toPosition);
    }

    LightDragCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(RecyclerView.d0 viewHolder, int actionState) {
        super.a(viewHolder, actionState);
        if (viewHolder instanceof LightViewHolder2) {
            // The log labels action state 0 as idle and 2 as drag. Any other state is logged as
            // its number.
            if (actionState == 0) {
                Log.d(TAG, "onSelectedChanged " + ((LightViewHolder2) viewHolder).lightId + " idle");
            } else if (actionState == 2) {
                Log.d(TAG, "onSelectedChanged " + ((LightViewHolder2) viewHolder).lightId + " drag");
            } else {
                Log.d(TAG, "onSelectedChanged " + ((LightViewHolder2) viewHolder).lightId + " " + actionState);
            }
        }
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target) {
        // The store is told which light is moving before the listener reorders. The open swipe is
        // then cancelled. The method returns true even when the source is not a light holder.
        if (source instanceof LightViewHolder2) {
            LightViewHolder2 sourceViewHolder = (LightViewHolder2) source;
            // temporary block updates until drag finished.
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.stores.lightStore.lightBeingMoved(source.f.getContext(), true, ((LightViewHolder2) source).lightId);
            }
            listener.onItemMoved(sourceViewHolder, target.f());
            SwipeView.cancelSwipe(true);
        }
        return true;
    }

    @Override
    public boolean c() {
        return true;
    }


    @Override
    public void b(RecyclerView.d0 viewHolder, int i) {
    }


    @Override
    public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        // Groups get no movement flags, so only single lights can be dragged.
        if (viewHolder instanceof LightGroupViewHolder) {
            // don't drag groups
            return 0;
        } else {
            // drag up, down, left and right
            final int dragFlags = 15;
            // 15 sets the low four bits, one for each direction in the comment above. The second
            // argument, 0, allows no swipe.
            return f_2.f_3.d(dragFlags, 0);
        }
    }


    @Override
    public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        super.a(recyclerView, viewHolder);
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // Passing an empty light id clears the moving-light entry when the drag ends.
            store.stores.lightStore.lightBeingMoved(viewHolder.f.getContext(), true, "");
        }
        SwipeView.cancelSwipe(false);
        // Puts back the three values from the draw callback: 1.05, 1.05 and 10 become 1.0, 1.0 and
        // 0. It also resets isElevated so the next drag raises the item again.
        c.g.m.v.b(viewHolder.f, 1.0f);
        c.g.m.v.c(viewHolder.f, 1.0f);
        c.g.m.v.a(viewHolder.f, 0.0f);
        isElevated = false;
    }

    @Override
    public void a(Canvas canvas, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.a(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // The isElevated flag applies the raised values once per drag instead of on every redraw.
        if (isCurrentlyActive && !isElevated) {
            c.g.m.v.b(viewHolder.f, 1.05f);
            c.g.m.v.c(viewHolder.f, 1.05f);
            c.g.m.v.a(viewHolder.f, 10.f);
            isElevated = true;
        }
    }
}
