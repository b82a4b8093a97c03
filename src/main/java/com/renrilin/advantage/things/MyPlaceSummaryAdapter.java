/*
 * Shows the MyPlace favourites in a RecyclerView, reading every count and view type from the
 * MasterStore singleton while holding the MasterStore class lock. getItemViewType returns the
 * store's type for a position, onCreateViewHolder maps that type to a layout and holder class, and
 * onBindViewHolder hands the chosen holder only its position. Holders register for updates when
 * attached to the window and unregister when detached. While this adapter is the favourites change
 * listener, the added and removed ranges the store reports become RecyclerView insertion and
 * removal notifications.
 */
package com.renrilin.advantage.things;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.MyPlaceFavourites;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Lists the MyPlace favourites. Counts and types are always read from MasterStore under its class
 * lock. Each holder receives updates only between attach and detach.
 */
class MyPlaceSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MyPlaceFavourites.MyPlaceFavouriteChangeListener {

    private static final String TAG = "d";

    /**
     * Makes this adapter the favourites change listener so store changes reach
     * onMyPlaceFavouriteAdded and onMyPlaceFavouriteRemoved; the owner has to pair it with
     * unregisterFavouriteListener.
     */
    void registerFavouriteListener() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.myPlaceFavourites.setOnMyPlaceFavouriteChangeListener(this);
        }
    }

    /**
     * Detaches by passing null to the same setter, under the same lock as registration so the two
     * calls cannot interleave.
     */
    void unregisterFavouriteListener() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.myPlaceFavourites.setOnMyPlaceFavouriteChangeListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // The count is copied out inside the lock and returned after it, so the lock is held only
        // for the store lookup.
        int count;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            count = store.stores.myPlaceFavourites.numberOfMyPlaceFavourites();
        }
        return count;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the value getItemViewType read from the store; 4, 5, 6 and 12 choose
        // dedicated layouts, and any other value, including an unknown one, falls through to the
        // single thing layout.
        if (viewType == 4) {
            // Create a new view for light Group.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_light_group_in_myplace_summary, parent, false);
            return new LightGroupViewHolder(v, viewType);
        } else if (viewType == 6) {
            // Create a new view for single relay light
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_light_relay_in_myplace_summary, parent, false);
            // Types 6 and 5 both use LightViewHolder but inflate different layouts, and each
            // passes its type to the holder's constructor.
            return new LightViewHolder(v, viewType);
        } else if (viewType == 5) {
            // Create a new view for single light
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_light_in_myplace_summary, parent, false);
            return new LightViewHolder(v, viewType);
        } else if (viewType == 12) {
            // Create a new view for Thing Group.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_thing_group_in_summary, parent, false);
            // Unlike the other holders, SummaryViewHolder is built without the view type.
            return new SummaryViewHolder(v);
        } else {
            // Create a new view for single Thing
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_thing_in_summary, parent, false);
            return new ThingViewHolder(v, viewType);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Undoes the registration made in onViewAttachedToWindow, so a detached holder stops
        // receiving updates for the favourite it last showed.
        if (holder instanceof LightGroupViewHolder) {
            LightGroupViewHolder lgroupHolder = (LightGroupViewHolder) holder;
            lgroupHolder.unregisterBroadcasts();

        } else if (holder instanceof LightViewHolder) {
            LightViewHolder lightHolder = (LightViewHolder) holder;
            lightHolder.unregisterReceivers();

        } else if (holder instanceof ThingViewHolder) {
            ThingViewHolder thingHolder = (ThingViewHolder) holder;
            thingHolder.unregister();

        } else if (holder instanceof SummaryViewHolder) {
            SummaryViewHolder groupHolder = (SummaryViewHolder) holder;
            groupHolder.unregisterBroadcasts();
        }
    }

    @Override
    public void onMyPlaceFavouriteAdded(String favId, int pos_start, int num_items) {
        Log.d(TAG, "onFavouriteAdded");
        this.notifyItemRangeInserted(pos_start, num_items);
    }

    @Override
    public void onMyPlaceFavouriteRemoved(String favId, int pos_start, int num_items) {
        Log.d(TAG, "onFavouriteRemoved");
        this.notifyItemRangeRemoved(pos_start, num_items);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LightGroupViewHolder) {
            LightGroupViewHolder lgroupHolder = (LightGroupViewHolder) holder;
            lgroupHolder.bindFavouritePosition(position);

        } else if (holder instanceof LightViewHolder) {
            LightViewHolder lightHolder = (LightViewHolder) holder;
            lightHolder.bindFavourite(position);
        } else if (holder instanceof ThingViewHolder) {
            ThingViewHolder thingHolder = (ThingViewHolder) holder;
            thingHolder.selectFavourite(position);

        } else if (holder instanceof SummaryViewHolder) {
            SummaryViewHolder groupHolder = (SummaryViewHolder) holder;
            groupHolder.bindPosition(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Registration happens on attach rather than on bind, and onViewDetachedFromWindow removes it.
        if (holder instanceof LightGroupViewHolder) {
            LightGroupViewHolder lgroupHolder = (LightGroupViewHolder) holder;
            lgroupHolder.registerBroadcasts();

        } else if (holder instanceof LightViewHolder) {
            LightViewHolder lightHolder = (LightViewHolder) holder;
            lightHolder.registerReceivers();

        } else if (holder instanceof ThingViewHolder) {
            ThingViewHolder thingHolder = (ThingViewHolder) holder;
            thingHolder.register();

        } else if (holder instanceof SummaryViewHolder) {
            SummaryViewHolder groupHolder = (SummaryViewHolder) holder;
            groupHolder.registerBroadcasts();
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            type = store.stores.myPlaceFavourites.getMyPlaceFavouriteType(position);
        }
        return type;
    }
}
