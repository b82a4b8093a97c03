/*
 * Drives the main RecyclerView grid of lights straight from the shared light store, reading item
 * count, view types and span sizes from it under the MasterStore class lock. After
 * registerLightListener has run, the store reports changes through the LightChangeListener
 * callbacks, which become RecyclerView notify calls with a posted full refresh as the fallback
 * when a call throws. When HardwareDetector.isAaserviceInstalled reports true at attach time, an
 * ItemTouchHelper drives LightDragCallback. That callback reports drops back through onItemMoved,
 * which rewrites the light's position in the store and then notifies the move.
 */
package com.renrilin.advantage.lights;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

class LightsAdapter extends RecyclerView.Adapter
        implements LightStore.LightChangeListener, LightDragCallback.ItemMoveListener {

    private static final String TAG = "a";
    /**
     * Created with the adapter and bound in the constructor; it holds the manager and the adapter
     * only weakly.
     */
    private final AdapterSpanLookup spanSizeLookup = new AdapterSpanLookup();
    private GridLayoutManager layoutManager;

    LightsAdapter(GridLayoutManager layoutManager) {
        // References are bound before the lookup is installed, so the first span query already
        // finds both.
        this.spanSizeLookup.bindReferences(layoutManager, this);
        layoutManager.setSpanSizeLookup(this.spanSizeLookup);
        this.layoutManager = layoutManager;
    }

    /**
     * Posts notifyDataSetChanged to the main activity's handler to run later; with no activity
     * instance, nothing is queued.
     */
    private void scheduleRefresh() {
        Log.d(TAG, "Postponing data ");
        ActivityMain main = ActivityMain.requireInstance();
        if (main != null) {
            main.handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Drag-to-reorder is wired only when this check reports true; otherwise lights cannot be
        // moved by touch.
        if (HardwareDetector.isAaserviceInstalled(recyclerView.getContext())) {
            final LightDragCallback callback = new LightDragCallback(this);
            androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the store on each call, so store changes appear once a notify
        // call reaches the RecyclerView.
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().stores.lightStore.numberOfExpandedLightsToShow();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates a group header into LightGroupViewHolder; type 3 inflates the relay
        // layout and any other type the plain light layout, both into LightViewHolder2.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_group_header, parent, false);
            return new LightGroupViewHolder(view, viewType);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_relay, parent, false);
            return new LightViewHolder2(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light, parent, false);
            return new LightViewHolder2(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LightViewHolder2) {
            ((LightViewHolder2) holder).bindPosition(position);
        } else if (holder instanceof LightGroupViewHolder) {
            ((LightGroupViewHolder) holder).bindPosition(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Each register here must be matched by the unregister in onViewDetachedFromWindow.
        if (holder instanceof LightViewHolder2) {
            ((LightViewHolder2) holder).register();
        } else if (holder instanceof LightGroupViewHolder) {
            ((LightGroupViewHolder) holder).registerBroadcasts();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof LightViewHolder2) {
            ((LightViewHolder2) holder).unregister();
        } else if (holder instanceof LightGroupViewHolder) {
            ((LightGroupViewHolder) holder).unregisterBroadcasts();
        }
    }

    void registerLightListener() {
        // Registration and removal both take the MasterStore class lock; removal passes null.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setOnLightChangeListener(this);
        }
    }

    void unregisterLightListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setOnLightChangeListener(null);
        }
    }

    @Override
    public void onLightMoved(String lightId, int expandedLightPositionA, int expandedLightPositionB) {
        // Equal positions produce no log line and no notification.
        if (expandedLightPositionA != expandedLightPositionB) {
            Log.d(TAG, "Moving " + lightId + " from " + expandedLightPositionA + " to " + expandedLightPositionB);
            // RecyclerView throws IllegalStateException when notified during layout computation or
            // scrolling; the catch turns that into a deferred full refresh.
            try {
                notifyItemMoved(expandedLightPositionA, expandedLightPositionB);
            } catch (IllegalStateException e) {
                scheduleRefresh();
            }
        }
    }

    @Override
    public void onLightUpdated(int expandedLightPosition) {
        try {
            notifyItemChanged(expandedLightPosition);
        } catch (IllegalStateException e) {
            scheduleRefresh();
        }
    }

    @Override
    public void onLightsAdded(String lightId, int expandedLightPositionAdded, int numberAdded) {
        // Zero-length inserts return early; for position 6 and count 3, positions 6 to 8 are
        // reported as new.
        if (numberAdded == 0) {
            return;
        }
        Log.d(TAG, "Adding " + lightId + " to position " + expandedLightPositionAdded + " number added " + numberAdded);
        try {
            notifyItemRangeInserted(expandedLightPositionAdded, numberAdded);
        } catch (IllegalStateException e) {
            scheduleRefresh();
        }
    }

    @Override
    public void onLightsRemoved(String lightId, int expandedLightPositionRemoved, int numberRemoved) {
        // Zero-length removals return early, as inserts do.
        if (numberRemoved == 0) {
            return;
        }
        Log.d(TAG, "Removing " + lightId + " from position " + expandedLightPositionRemoved + " number removed " + numberRemoved);
        try {
            notifyItemRangeRemoved(expandedLightPositionRemoved, numberRemoved);
        } catch (IllegalStateException e) {
            scheduleRefresh();
        }
    }

    @Override
    public int getItemViewType(int expandedLightPosition) {
        synchronized (MasterStore.class) {
            // Reads the type of the expanded light at this position; the span lookup calls this as
            // well.
            return MasterStore.getInstance().stores.lightStore.getExpandedLightByPosition(expandedLightPosition).type;
        }
    }

    @Override
    public void requestScrollToPosition(int expandedLightPosition) {
        layoutManager.scrollToPosition(expandedLightPosition);
        layoutManager.requestLayout();
    }

    @Override
    public void onItemMoved(LightViewHolder2 lightViewHolder, int toPosition) {
        // The whole move runs under the store lock, so code that takes the same lock cannot change
        // the store between the lookup, the reorder and the notify call.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // A holder whose light is no longer in the store is ignored.
            if (masterStore.stores.lightStore.getLight(lightViewHolder.lightId) == null)
                return;
            // Drops at position 0 or below are ignored, so nothing is moved into position 0.
            if (toPosition <= 0) {
                return;
            }
            // Updates to the dragged holder are blocked before its position is read or changed.
            lightViewHolder.blockUpdates();
            // The from position is read before updatePosition changes the store; a negative result
            // means the light has no expanded position, so the move is abandoned.
            int expandedLightPositionA = masterStore.stores.lightStore.getExpandedLightPosition(lightViewHolder.lightId);
            if (expandedLightPositionA < 0) {
                Log.d(TAG, "Moving light failed - no fromPosition");
                return;
            }
            Log.d(TAG, "Moving light " + lightViewHolder.lightId + " to position " + toPosition);
            masterStore.stores.lightStore.updatePosition(lightViewHolder.itemView.getContext(), lightViewHolder.lightId, toPosition);
            // The store is reordered first so that the RecyclerView reads the new order when it
            // re-queries types after this notify; dragging from 4 to 2 notifies a move from 4 to
            // 2.
            notifyItemMoved(expandedLightPositionA, toPosition);
        }
    }

    /**
     * Gives view type 1 the full span count and every other position one span, reaching the
     * manager and the adapter only through weak references.
     */
    private static class AdapterSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private WeakReference<GridLayoutManager> managerRef;
        private WeakReference<LightsAdapter> adapterRef;

        void bindReferences(GridLayoutManager manager1, LightsAdapter adapterLights1) {
            this.managerRef = new WeakReference<>(manager1);
            this.adapterRef = new WeakReference<>(adapterLights1);
        }

        @Override
        public int getSpanSize(int expandedLightPosition) {
            int returnNum = 1;
            // If bindReferences has not been called, each missing reference is logged as an
            // exception and the position gets one span.
            if (managerRef != null && adapterRef != null) {
                GridLayoutManager gridLayoutManager = managerRef.get();
                LightsAdapter adapterLights = adapterRef.get();
                // group headers take the whole row
                if (adapterLights.getItemViewType(expandedLightPosition) == 1) {
                    returnNum = gridLayoutManager.getSpanCount();
                }
            } else {
                if (managerRef == null)
                    AppUtils.logException(new RuntimeException(), "null gridLayoutManagerWeakReference");
                if (adapterRef == null)
                    AppUtils.logException(new RuntimeException(), "null adapterLightsWeakReference");
            }
            return returnNum;
        }
    }
}
