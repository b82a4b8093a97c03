/*
 * Lets users reorder thing rows by long-press drag in a RecyclerView, with swipe turned off. While
 * a drag moves a row, the thing store is told which thing is moving and the listener gets the
 * target position. When the drag ends, the moving id is cleared, SwipeView is called again with
 * false, and the row's enlarged look is undone.
 */
package com.renrilin.advantage.things;

import android.graphics.Canvas;
import android.util.Log;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;


import com.renrilin.advantage.SwipeView;
import com.renrilin.advantage.state.MasterStore;

class ThingDragCallback extends ItemTouchHelper.Callback {

    private static final String TAG = "l";
    private final ItemMoveListener listener;
    /**
     * Set once the dragged row is enlarged, so onChildDraw scales it only once per drag; clearView
     * resets it.
     */
    private boolean scaled = false;

    ThingDragCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (viewHolder instanceof ThingViewHolder) {
            // Logging only; 0 is the idle state.
            if (actionState == 0) {
                Log.d(TAG, "onSelectedChanged " + ((ThingViewHolder) viewHolder).thingId + " idle");
            } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                Log.d(TAG, "onSelectedChanged " + ((ThingViewHolder) viewHolder).thingId + " drag");
            } else {
                Log.d(TAG, "onSelectedChanged " + ((ThingViewHolder) viewHolder).thingId + " " + actionState);
            }
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Holders that are not ThingViewHolder are skipped, yet true is still returned.
        if (source instanceof ThingViewHolder) {
            synchronized (MasterStore.class) {
                MasterStore.getInstance().stores.thingStore.itemBeingMoved(source.itemView.getContext(), true,
                        ((ThingViewHolder) source).thingId);
            }
            // The value from target.getAdapterPosition() goes to the listener as its position argument.
            listener.onItemMoved((ThingViewHolder) source, target.getAdapterPosition());
            // cancelSwipe is called with true during a move and with false in clearView.
            SwipeView.cancelSwipe(true);
        }
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Group and sensor rows cannot be dragged; all other rows drag in four directions with no
        // swipe.
        if ((viewHolder instanceof GroupViewHolder) || (viewHolder instanceof SensorViewHolder)) {
            return 0;
        }
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // We don't support this
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        synchronized (MasterStore.class) {
            // An empty id clears the item being moved when the drag ends.
            MasterStore.getInstance().stores.thingStore.itemBeingMoved(viewHolder.itemView.getContext(), true,
                    "");
        }
        SwipeView.cancelSwipe(false);
        // Restore the normal size and elevation set in onChildDraw.
        ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
        ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
        ViewCompat.setElevation(viewHolder.itemView, 0.0f);
        scaled = false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // The first active frame enlarges the row by 5 percent and lifts it to elevation 10.
        if (isCurrentlyActive) { // Drag in progress
            if (!scaled) {
                ViewCompat.setScaleX(viewHolder.itemView, 1.05f);
                ViewCompat.setScaleY(viewHolder.itemView, 1.05f);
                ViewCompat.setElevation(viewHolder.itemView, 10.0f);
                scaled = true;
            }
        }
    }

    /**
     * Receives the dragged holder and the adapter position of the row it is over at each move.
     */
    interface ItemMoveListener {
        void onItemMoved(ThingViewHolder source, int position);
    }
}
