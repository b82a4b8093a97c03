/*
 * Backs the rename screen for things and sensors. Its rows are the thing store's rename list, read
 * by position under the MasterStore class lock. getItemViewType works out a view type from each
 * item's fields, and onCreateViewHolder uses it to pick the sensor or the thing rename layout.
 * Through registerListener the adapter becomes the store's rename listener. It forwards insertions
 * and changes as notify calls, and falls back to a full refresh posted on the main activity's
 * handler when RecyclerView throws IllegalStateException.
 */
package com.renrilin.advantage.things;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingStoreListeners;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Adapter for the screen that is used for renaming things
 */

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
class ThingRenameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ThingStoreListeners.ThingRenameListener {
    private static final String TAG = "c";

    // Posts a full refresh to run on a later pass of the main handler; when there is no
    // ActivityMain instance nothing is posted.
    private void postponeDataUpdate() {
        Log.d(TAG, "Postponing data ");
        ActivityMain activityMain = ActivityMain.requireInstance();
        if (activityMain != null) {
            final ThingRenameAdapter adapter = this;
            Runnable updateDataRunnable = new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            };
            activityMain.handler.post(updateDataRunnable);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        // 21 is a sensor
        if (viewType == 21) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_sensor_in_rename_screen, viewGroup, false);
            // The class names are close: sensors (21) get ThingRenameViewHolder, and every other
            // type gets RenameThingViewHolder along with its view type.
            viewHolder = new ThingRenameViewHolder(view);
        }
        else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_thing_in_rename_screen, viewGroup, false);
            viewHolder = new RenameThingViewHolder(view, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RenameThingViewHolder) {
            RenameThingViewHolder viewHolder = (RenameThingViewHolder) holder;
            viewHolder.bindPosition(position);
        }
        else if (holder instanceof ThingRenameViewHolder) {
            ThingRenameViewHolder viewHolder = (ThingRenameViewHolder) holder;
            viewHolder.bindPosition(position);
        }
    }

    // Each holder type releases here what onViewAttachedToWindow registers, each through its own method name.
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof RenameThingViewHolder) {
            RenameThingViewHolder holder = (RenameThingViewHolder) viewHolder;
            holder.unregister();
        }
        else if (viewHolder instanceof ThingRenameViewHolder) {
            ThingRenameViewHolder holder = (ThingRenameViewHolder) viewHolder;
            holder.unregisterReceivers();
        }
    }

    @Override
    public int getItemCount() {
        int size;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // The row count is the store's rename list, the same list getItemViewType resolves
            // positions through.
            size = store.stores.thingStore.numberOfThingsRename();
        }
        return size;
    }

    // Sets this adapter as the store's rename listener, and unregisterListener sets it to null;
    // insert and change callbacks arrive only in between.
    void registerListener() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.thingStore.setOnThingRenameChangeListener(this);
        }
    }

    void unregisterListener() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.thingStore.setOnThingRenameChangeListener(null);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof RenameThingViewHolder) {
            RenameThingViewHolder renameThingViewHolder = (RenameThingViewHolder) holder;
            renameThingViewHolder.register();
        }
        else if (holder instanceof ThingRenameViewHolder) {
            ThingRenameViewHolder thingRenameViewHolder = (ThingRenameViewHolder) holder;
            thingRenameViewHolder.registerReceivers();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 8 is the default, used when the position has no thing id or the id has no item in
        // the store.
        int itemType = 8;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            String thingId = store.stores.thingStore.getThingIdRenameFromPosition(position);
            if (thingId != null) {
                SceneItem item = store.stores.thingStore.getItem(thingId);
                if (item != null) {
                    // The checks run in order and the first match wins: itemType 4 gives 21
                    // whatever its other fields are. Otherwise channelDipState 1 or 3 gives 8, 2
                    // gives 9 and 9 gives 19; then buttonType "openClose" gives 11, and anything
                    // else gives 10. For example, an item with dip state 2 and buttonType
                    // "openClose" gets 9.
                    if (item.itemType.equals(4)) {
                        itemType = 21;
                    }
                    else if (item.channelDipState != null && item.channelDipState.equals(1)) {
                        itemType = 8;
                    } else if (item.channelDipState != null && item.channelDipState.equals(2)) {
                        itemType = 9;
                    } else if (item.channelDipState != null && item.channelDipState.equals(3)) {
                        itemType = 8;
                    } else if (item.channelDipState != null && item.channelDipState.equals(9)) {
                        itemType = 19;
                    } else if (item.buttonType != null && item.buttonType.equals("openClose")) {
                        itemType = 11;
                    }
                    else {
                        itemType = 10;
                    }
                }
            }
        }
        return itemType;
    }

    @Override
    public void onThingsRenameAdded(String thingId, int position, int numberToAdd) {
        // A zero-length insert returns early without notifying.
        if (numberToAdd == 0) { return; }
        Log.d(TAG, "Adding " + thingId + " to position " + position + " number added " + numberToAdd);
        try {
            // RecyclerView throws IllegalStateException when notified during layout or scrolling,
            // so both callbacks fall back to a posted full refresh.
            notifyItemRangeInserted(position, numberToAdd);
        } catch (IllegalStateException e) {
            postponeDataUpdate();
        }
    }

    @Override
    public void onThingRenameUpdated(final int position) {
        try {
            notifyItemChanged(position);
        } catch (IllegalStateException e) {
            postponeDataUpdate();
        }
    }
}
