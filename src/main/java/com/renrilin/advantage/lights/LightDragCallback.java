/*
 * Lets the user long-press and drag light rows to reorder them, while group rows stay fixed.
 * ItemTouchHelper calls getMovementFlags to decide whether a row may be dragged, onMove each time
 * the row crosses another one, onChildDraw on every frame, and clearView when the drag ends.
 * onMove tells the shared light store which light is moving, hands the target's adapter position
 * to the ItemMoveListener and cancels any swipe. clearView tells the store again and undoes the
 * lift effect. The isElevated flag makes the scale and elevation change happen once per drag, and
 * clearView resets it.
 */
package com.renrilin.advantage.lights;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.renrilin.advantage.SwipeView;
import com.renrilin.advantage.state.MasterStore;

/**
 * Callback triggered when a view is dragged to another location.
 */

class LightDragCallback extends ItemTouchHelper.Callback {

    private static final String TAG = "r";
    /**
     * True once the dragged row has been scaled and raised; onChildDraw reads it and clearView
     * clears it.
     */
    private boolean isElevated = false;
    private final ItemMoveListener listener;

    /**
     * Receives the dragged holder and the target's adapter position on every crossing; the
     * callback itself moves nothing and leaves any reordering to this listener.
     */
    interface ItemMoveListener {
        void onItemMoved(LightViewHolder2 viewHolder, int toPosition);
    }

    LightDragCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (viewHolder instanceof LightViewHolder2) {
            // Action states 0 and 2 are ItemTouchHelper's idle and drag states; any other state is
            // logged as its raw number.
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
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source instanceof LightViewHolder2) {
            LightViewHolder2 sourceViewHolder = (LightViewHolder2) source;
            // temporary block updates until drag finished.
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.stores.lightStore.lightBeingMoved(source.itemView.getContext(), true, ((LightViewHolder2) source).lightId);
            }
            listener.onItemMoved(sourceViewHolder, target.getAdapterPosition());
            SwipeView.cancelSwipe(true);
        }
        // True is returned even for holders that are not LightViewHolder2, so ItemTouchHelper
        // treats every crossing as a completed move.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof LightGroupViewHolder) {
            // don't drag groups
            return 0;
        } else {
            // drag up, down, left and right
            final int dragFlags = 15;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
        }
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs once the drag and its settle animation are over. The store is told with an empty
        // light id, and the row's scale and elevation go back to 1.0 and 0 so the view does not
        // keep its lifted look when it is reused.
        super.clearView(recyclerView, viewHolder);
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.lightStore.lightBeingMoved(viewHolder.itemView.getContext(), true, "");
        }
        SwipeView.cancelSwipe(false);
        androidx.core.view.ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
        androidx.core.view.ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
        androidx.core.view.ViewCompat.setElevation(viewHolder.itemView, 0.0f);
        isElevated = false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Checking isCurrentlyActive keeps the lift from being applied while the row animates back
        // after release, and isElevated skips the repeat calls on later frames.
        if (isCurrentlyActive && !isElevated) {
            androidx.core.view.ViewCompat.setScaleX(viewHolder.itemView, 1.05f);
            androidx.core.view.ViewCompat.setScaleY(viewHolder.itemView, 1.05f);
            androidx.core.view.ViewCompat.setElevation(viewHolder.itemView, 10.f);
            isElevated = true;
        }
    }
}
