/*
 * Drives the main grid of things, group headers and sensors. Item count, types and contents come
 * from the thing store's expanded list, read under the MasterStore class lock. Through
 * registerListener the adapter becomes the store's change listener, and it turns store callbacks
 * into RecyclerView notify calls. If a notify call throws IllegalStateException, as RecyclerView
 * does while it is laying out or scrolling, a full refresh is posted on the main activity's
 * handler instead. SpanLookup decides each cell's width from its view type, and when aaservice is
 * installed, drag and drop ends in onItemMoved, which reorders the store and the list together.
 */
package com.renrilin.advantage.things;

import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.MyApp;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingStoreListeners;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Adapter for the list of things, groups and sensors
 */

@SuppressWarnings("WeakerAccess")
class ThingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ThingStoreListeners.ThingChangeListener, ThingDragCallback.ItemMoveListener {

    private static final String TAG = "a";
    /**
     * Read from the RecyclerView's configuration when the adapter is attached; SpanLookup uses it
     * to size sensor cells.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private final SpanLookup spanLookup = new SpanLookup();
    private GridLayoutManager layoutManager;

    /**
     * The lookup gets its weak references before it is installed, so getSpanSize never hits its
     * unbound fallback for this adapter.
     */
    ThingListAdapter(GridLayoutManager layoutManager) {
        spanLookup.bind(layoutManager, this);
        layoutManager.setSpanSizeLookup(spanLookup);
        this.layoutManager = layoutManager;
    }

    /**
     * Posts notifyDataSetChanged to run on a later pass of the main handler; when there is no
     * ActivityMain instance nothing is posted and the change waits for the next refresh.
     */
    private void postponeDataUpdate() {
        Log.d(TAG, "Postponing data ");
        ActivityMain activityMain = ActivityMain.requireInstance();
        if (activityMain != null) {
            final ThingListAdapter adapter = this;
            Runnable updateDataRunnable = new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            };
            activityMain.handler.post(updateDataRunnable);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // 7 is a group header, 21 a sensor
        if (viewType == 7) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_thing_group_header, viewGroup, false);
            viewHolder = new GroupViewHolder(view, viewType);
        }
        else if (viewType == 21) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_sensor, viewGroup, false);
            viewHolder = new SensorViewHolder(view, viewType);
        }
        else {
            // Every type other than 7 and 21 uses the plain thing layout; the view type is passed
            // on so the holder can adapt to it.
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_thing, viewGroup, false);
            viewHolder = new ThingViewHolder(view, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Drag and drop is set up only when the aaservice hardware check passes; without it, rows
        // cannot be moved.
        if (HardwareDetector.isAaserviceInstalled(recyclerView.getContext())) {
            // Set up drag and drop handler for moving things
            ThingDragCallback callback = new ThingDragCallback(this);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // Taken only at attach time, so sensor spans follow the orientation the list was attached
        // in.
        orientation = recyclerView.getResources().getConfiguration().orientation;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThingViewHolder) {
            ThingViewHolder viewHolder = (ThingViewHolder) holder;
            viewHolder.bindPosition(position);
        }
        else if (holder instanceof GroupViewHolder) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            viewHolder.bindPosition(position);
        }
        else if (holder instanceof SensorViewHolder) {
            SensorViewHolder viewHolder = (SensorViewHolder) holder;
            viewHolder.bindPosition(position);
        }
    }

    /**
     * Releases what onViewAttachedToWindow registers, one branch per holder type; the two methods must stay in step
     * when a holder type is added.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ThingViewHolder) {
            ThingViewHolder holder = (ThingViewHolder) viewHolder;
            holder.unregister();
        }
        else if (viewHolder instanceof GroupViewHolder) {
            GroupViewHolder holder = (GroupViewHolder) viewHolder;
            holder.unregisterBroadcasts();
        }
        else if (viewHolder instanceof SensorViewHolder) {
            SensorViewHolder holder = (SensorViewHolder) viewHolder;
            holder.unregisterReceivers();
        }
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // The count comes from the store's expanded list, which getItemViewType and the
            // holders also index by position.
            return store.stores.thingStore.numberOfExpandedItemsToShow();
        }
    }

    /**
     * Sets this adapter as the store's change listener, and unregisterListener sets it to null;
     * store changes reach the list only between the two calls.
     */
    void registerListener() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.thingStore.setOnThingChangeListener(this);
        }
    }

    void unregisterListener() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.thingStore.setOnThingChangeListener(null);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ThingViewHolder) {
            ThingViewHolder thingViewHolder = (ThingViewHolder) holder;
            thingViewHolder.register();
        }
        else if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.registerBroadcasts();
        }
        else if (holder instanceof SensorViewHolder) {
            SensorViewHolder sensorViewHolder = (SensorViewHolder) holder;
            sensorViewHolder.registerReceivers();
        }
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // The type is the type field of the expanded item at this position, the same value
            // SpanLookup checks for 7 and 21.
            return store.stores.thingStore.getExpandedItemByPosition(position).type;
        }
    }

    @Override
    public void onThingMoved(String thingId, int fromPosition, int position) {
        // A move to the same position is ignored and sends no notification.
        if (fromPosition != position) {
            Log.d(TAG, "Moving " + thingId + " from " + fromPosition + " to " + position);
            try {
                // RecyclerView throws IllegalStateException when notified during layout or
                // scrolling, so each callback falls back to a posted full refresh.
                notifyItemMoved(fromPosition, position);
            } catch (IllegalStateException e) {
                postponeDataUpdate();
            }
        }
    }

    @Override
    public void onThingUpdated(final int position) {
        try {
            notifyItemChanged(position);
        } catch (IllegalStateException e) {
            postponeDataUpdate();
        }
    }

    @Override
    public void onThingsAdded(String thingId, int position, int numberToAdd) {
        // Zero-length inserts and removals return early, so they cause no notification or refresh.
        if (numberToAdd == 0) {
            return;
        }
        Log.d(TAG, "Adding " + thingId + " to position " + position + " number added " + numberToAdd);
        try {
            notifyItemRangeInserted(position, numberToAdd);
        } catch (IllegalStateException e) {
            postponeDataUpdate();
        }
    }

    @Override
    public void onThingsRemoved(String thingId, int position, int numberToRemoved) {
        if (numberToRemoved == 0) {
            return;
        }
        Log.d(TAG, "Removing " + thingId + " from position " + position + " number removed " + numberToRemoved);
        try {
            notifyItemRangeRemoved(position, numberToRemoved);
        } catch (IllegalStateException e) {
            postponeDataUpdate();
        }
    }

    @Override
    public void requestScrollToPosition(int position) {
        // Requesting layout straight after scrolling applies the new position without waiting for
        // another layout pass.
        layoutManager.scrollToPosition(position);
        layoutManager.requestLayout();
    }

    @Override
    public void onItemMoved(ThingViewHolder viewHolder, int toPosition) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            SceneItem immutableItem = store.stores.thingStore.getItem(viewHolder.thingId);
            if (immutableItem == null) {
                return;
            }
            int numberOfGroups = store.stores.thingStore.getNumberOfSensorItems();
            if (toPosition <= numberOfGroups) {
                return;
            }
            // Updates are blocked before the store is reordered, so that reordering goes through
            // while updates to the dragged thing's view are held back.
            viewHolder.blockUpdatesTemporarily();
            int fromPosition = store.stores.thingStore.getExpandedItemPosition(viewHolder.thingId);
            // A negative position means the thing is not in the expanded list, so the store is
            // left unchanged.
            if (fromPosition < 0) {
                Log.d(TAG, "Moving thing failed - no fromPosition");
                return;
            }
            Log.d(TAG, "Moving thing " + viewHolder.thingId + " to position " + toPosition);
            store.stores.thingStore.updatePosition(viewHolder.itemView.getContext(), viewHolder.thingId, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Widths come from view type: group headers (7) span the full grid, sensors (21) span the full
     * grid or a resource value in landscape, and everything else takes 2 spans.
     */
    static private class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        private WeakReference<GridLayoutManager> layoutManagerRef;
        private WeakReference<ThingListAdapter> adapterRef;

        void bind(GridLayoutManager layoutManager, ThingListAdapter adapter) {
            layoutManagerRef = new WeakReference <> (layoutManager);
            adapterRef = new WeakReference <> (adapter);
        }

        @Override
        public int getSpanSize(int position) {
            // Reached only when bind was never called; both missing references are logged and a
            // width of 2 is returned.
            if (layoutManagerRef == null || adapterRef == null) {
                if (layoutManagerRef == null) {
                    AppUtils.logException(new RuntimeException(), "null gridLayoutManagerWeakReference");
                }
                if (adapterRef == null) {
                    AppUtils.logException(new RuntimeException(), "null adapterThingsWeakReference");
                }
                return 2;
            }
            else {
                GridLayoutManager manager = layoutManagerRef.get();
                ThingListAdapter adapter = adapterRef.get();
                if (adapter.getItemViewType(position) == 7) {
                    return manager.getSpanCount();
                }
                else if (adapter.getItemViewType(position) == 21) {
                    int spanCount;
                    // In landscape, sensors take their span from a resource integer; otherwise
                    // they use manager.getSpanCount(), as group headers always do.
                    if (adapter.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        spanCount = MyApp.getAppContext().getResources().getInteger(R.integer.view_holder_sensor_span_size_landscape);
                    }
                    else {
                        spanCount = manager.getSpanCount();
                    }
                    return spanCount;
                }
                else {
                    return 2;
                }
            }
        }
    }
}
