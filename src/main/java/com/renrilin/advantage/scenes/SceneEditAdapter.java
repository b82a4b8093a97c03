/*
 * Feeds the scene-edit grid. Its item count comes from the list it is given, while each position's
 * view type is read from the scene store held by MasterStore and picks one of five holder classes.
 * Headers and the aircon row span a whole grid row, and every other item takes one cell. Once
 * registered as the scene store's listener, it turns store updates and insertions into
 * RecyclerView notifications. When RecyclerView rejects a notification during layout, it posts a
 * full refresh instead.
 */
package com.renrilin.advantage.scenes;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SceneStore2;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;

public class SceneEditAdapter extends RecyclerView.Adapter implements SceneStore2.StoreItemChangeListener

{
    private static final String TAG = "a";
    private ArrayList<SceneItem> sceneItems;


    /**
     * The span lookup is installed on the layout manager passed in, so full-width rows only apply
     * in a grid that uses that manager. Example: with a span count of 3, an item of type 7, 1 or
     * 18 fills all 3 columns, and the items after it sit three to a row.
     */
    public SceneEditAdapter(final GridLayoutManager layoutManager, ArrayList<SceneItem> sceneItems) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position){
                // headers and the aircon row take the full width
                return (getItemViewType(position) == 7
                        || getItemViewType(position) == 1
                        || getItemViewType(position) == 18)
                        ? layoutManager.getSpanCount() : 1;
            }
        });

        // Only getItemCount reads this list, so its size decides how many store positions
        // getItemViewType is asked to look up.
        this.sceneItems = sceneItems;
    }

    /**
     * Used when RecyclerView refuses a notification while computing a layout or scrolling. It
     * posts a full notifyDataSetChanged to the main activity's handler so it runs after the
     * current pass. If ActivityMain has no instance, no refresh happens.
     */
    private void postponeRefresh(){
        Log.d(TAG, "Postponing data ");
        ActivityMain activityMain = ActivityMain.requireInstance();
        if(activityMain != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            activityMain.handler.post(runnable);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The layout and holder depend only on the type from getItemViewType. Light and light-relay
     * rows share SceneLightViewHolder but use different layouts, and any unmatched type becomes a
     * thing row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        // Aircon
        if (i == 18) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_aircon_in_scene_edit, viewGroup, false);
            holder = new AirconSceneViewHolder(view, i);
        } else if (i == 1) {
            // Light group header
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_light_group_header_in_scene_edit, viewGroup, false);
            holder = new LightGroupViewHolder(view, i);
        }
        else if (i == 3) {
            // Light relay
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_light_relay_in_scene_edit, viewGroup, false);
            holder = new SceneLightViewHolder(view, i);
        } else if (i == 2) {
            // Light
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_light_in_scene_edit, viewGroup, false);
            holder = new SceneLightViewHolder(view, i);
        } else if (i == 7) {
            // Thing group header
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_thing_group_header_in_scene_edit, viewGroup, false);
            holder = new ThingGroupViewHolder(view, i);

        } else
        {
            // Any other item is a thing
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_thing_in_scene_edit, viewGroup, false);
            holder = new SceneThingViewHolder(view, i);
        }// end else
        return holder;
    }// end onCreateViewHolder

    /**
     * Pairs with onViewAttachedToWindow: each holder gets a recycle or release call when it leaves
     * the window and a refresh call each time it is attached again.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SceneLightViewHolder) {
            ((SceneLightViewHolder) holder).recycle();
        }
        else if (holder instanceof LightGroupViewHolder) {
            ((LightGroupViewHolder) holder).recycle();
        }
        else if (holder instanceof ThingGroupViewHolder) {
            ((ThingGroupViewHolder) holder).recycle();
        } else if (holder instanceof SceneThingViewHolder) {
            ((SceneThingViewHolder) holder).release();
        } else if(holder instanceof AirconSceneViewHolder){
            ((AirconSceneViewHolder) holder).release();
        }

    }

    /**
     * Sets this adapter as the scene store's item-change listener. It takes the same
     * MasterStore.class lock that getItemViewType holds while reading the store.
     * unregisterStoreListener clears it by setting null.
     */
    public void registerStoreListener() {

        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.sceneStore.setOnStoreItemChangeListener(this);
        }
    }

    public void unregisterStoreListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.sceneStore.setOnStoreItemChangeListener(null);
        }
    }

    /**
     * notifyItemChanged throws IllegalStateException during a layout or scroll. In that case the
     * single-item update becomes a deferred full refresh.
     */
    @Override
    public void onStoreItemUpdated(int position) {
        try {
            notifyItemChanged(position);
        }
        catch (IllegalStateException e) {
            postponeRefresh();
        }
    }

    @Override
    public void onStoreItemsAdded(String cls, int position, int addedNumber) {
        // An empty insertion needs no notification, so the method returns before logging.
        if (addedNumber == 0) return;
        Log.d(TAG, "Adding " + cls + " to position " + position + " number added " + addedNumber);
        try {
            notifyItemRangeInserted(position, addedNumber);
        }
        catch (IllegalStateException e) {
            postponeRefresh();
        }
    }

    @Override
    public int getItemCount() {
        return sceneItems.size();
    }

    /**
     * Holders receive only the adapter position through bindPosition; no item object is passed
     * from this adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        //call each visible viewHolders `bind` method
        if (holder instanceof SceneLightViewHolder) {

           ((SceneLightViewHolder) holder).bindPosition(i);
        }
        else if (holder instanceof LightGroupViewHolder) {
            ((LightGroupViewHolder) holder).bindPosition(i);
        }
        else if (holder instanceof ThingGroupViewHolder) {
            ((ThingGroupViewHolder) holder).bindPosition(i);
        } else if (holder instanceof SceneThingViewHolder) {
            ((SceneThingViewHolder) holder).bindPosition(i);
        } else if(holder instanceof AirconSceneViewHolder){
            ((AirconSceneViewHolder) holder).bindPosition(i);
        }
    }

    @Override
    public int getItemViewType(int position) {

        synchronized (MasterStore.class) {
            // onCreateViewHolder and the span lookup both branch on this value, and the span
            // lookup can call it up to three times for one position.
            return MasterStore.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position).type;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SceneLightViewHolder) {
            ((SceneLightViewHolder) holder).refresh();
        }
        else if (holder instanceof LightGroupViewHolder) {
            ((LightGroupViewHolder) holder).refresh();
        }
        else if (holder instanceof ThingGroupViewHolder) {
            ((ThingGroupViewHolder) holder).refresh();
        } else if (holder instanceof SceneThingViewHolder) {
            ((SceneThingViewHolder) holder).refreshItem();
        } else if(holder instanceof AirconSceneViewHolder){
            ((AirconSceneViewHolder) holder).refresh();
        }
    }
}
