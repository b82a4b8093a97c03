/*
 * Adapter for the scene-edit RecyclerView grid. The row count comes from the list passed in, while
 * each row's view type and data come from the scene store in MasterStore, read under the lock on
 * MasterStore.class. onCreateViewHolder maps the type to a layout and holder class, and
 * onBindViewHolder passes only the position. Attach then makes the holder refresh from the store,
 * and detach calls recycle or release. As the store's change listener, the adapter turns item
 * updates and insertions into notify calls. When RecyclerView rejects such a call with
 * IllegalStateException, it falls back to a full refresh posted on the activity handler.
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

/**
 * Grid of the items shown while editing a scene.
 */

public class SceneEditAdapter2 extends RecyclerView.Adapter implements SceneStore2.StoreItemChangeListener {

    private static final String TAG = "b";

    /**
     * Only its size is read here, while view types come from the store, so this list and the
     * store's edit-scene collection must describe the same rows in the same order. The caller's
     * list object is kept rather than copied, so its changes count once a notify call runs.
     */
    private ArrayList<SceneItem> items;

    /**
     * The span lookup calls getItemViewType, so each span query reads the type from the store.
     * Example with a span count of 4: type 23 returns 4, type 22 returns 2, and type 2 returns 1.
     */
    public SceneEditAdapter2(GridLayoutManager sceneLightsLayoutManager, ArrayList<SceneItem> items) {
        this.items = items;
        sceneLightsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Group headers and the aircon take the whole row, monitors take two columns
                if (getItemViewType(position) == 1
                        || getItemViewType(position) == 18
                        || getItemViewType(position) == 7
                        || getItemViewType(position) == 23) {
                    return sceneLightsLayoutManager.getSpanCount();
                } else {
                    if (getItemViewType(position) == 22) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            }
        });
    }

    /**
     * Used when a targeted notify call threw. The exact range is no longer known, so the posted
     * runnable redraws everything with notifyDataSetChanged once the handler runs it. If
     * requireInstance returns null, nothing is posted and the change is not shown until some later
     * notify.
     */
    private void postponeBind() {
        Log.d(TAG, "Postponing data ");
        ActivityMain main = ActivityMain.requireInstance();
        if (null != main) {
            Runnable bind = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            main.handler.post(bind);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 2 and 3 share SceneLightViewHolder with different layouts. Type 1 is the
        // light-group header, 7 the thing-group header, 23 the monitor-group header, 22 a monitor
        // and 18 the aircon. Any other value, for example 0 or 5, gets the thing layout and
        // SceneThingViewHolder.
        if (viewType == 18) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_aircon_in_scene_edit, parent, false);
            return new AirconSceneViewHolder(v, viewType);
        } else if (viewType == 1) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_light_group_header_in_scene_edit, parent, false);
            return new LightGroupViewHolder(v, viewType);
        } else if (viewType == 3) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_light_relay_in_scene_edit, parent, false);
            return new SceneLightViewHolder(v, viewType);
        } else if (viewType == 2) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_light_in_scene_edit, parent, false);
            return new SceneLightViewHolder(v, viewType);
        } else if (viewType == 7) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_thing_group_header_in_scene_edit, parent, false);
            return new ThingGroupViewHolder(v, viewType);
        } else if (viewType == 22) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_monitor_in_scene_edit, parent, false);
            return new SceneMonitorViewHolder(v, viewType);
        } else if (viewType == 23) {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_monitor_group_header_in_scene_edit
                            , parent, false);
            return new MonitorGroupViewHolder(v, viewType);
        } else {
            View v = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.layout_thing_in_scene_edit, parent, false);
            return new SceneThingViewHolder(v, viewType);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // SceneThingViewHolder and AirconSceneViewHolder are released, while the other listed
        // holders are recycled. A holder of any other class is left as it is.
        if (holder instanceof SceneLightViewHolder) {
            SceneLightViewHolder h = (SceneLightViewHolder) holder;
            h.recycle();
        } else if (holder instanceof LightGroupViewHolder) {
            LightGroupViewHolder h = (LightGroupViewHolder) holder;
            h.recycle();
        } else if (holder instanceof ThingGroupViewHolder) {
            ThingGroupViewHolder h = (ThingGroupViewHolder) holder;
            h.recycle();
        } else if (holder instanceof SceneThingViewHolder) {
            SceneThingViewHolder h = (SceneThingViewHolder) holder;
            h.release();
        } else if (holder instanceof AirconSceneViewHolder) {
            AirconSceneViewHolder h = (AirconSceneViewHolder) holder;
            h.release();
        } else if (holder instanceof SceneMonitorViewHolder) {
            SceneMonitorViewHolder h = (SceneMonitorViewHolder) holder;
            h.recycle();
        } else if (holder instanceof MonitorGroupViewHolder) {
            MonitorGroupViewHolder h = (MonitorGroupViewHolder) holder;
            h.recycle();
        }
    }

    public void registerListener() {
        // Makes this adapter the scene store's item change listener, which delivers
        // onStoreItemUpdated and onStoreItemsAdded. unregisterListener undoes it by passing null
        // under the same lock.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.sceneStore.setOnStoreItemChangeListener(this);
        }
    }

    /**
     * Called after the caller cleared the item list, so the shown rows follow the new (empty) list.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    public void unregisterListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.sceneStore.setOnStoreItemChangeListener(null);
        }
    }

    @Override
    public void onStoreItemUpdated(int position) {
        // RecyclerView throws IllegalStateException when notified while it is computing a layout
        // or scrolling. In that case the update is retried as a full refresh through postponeBind.
        try {
            notifyItemChanged(position);
        } catch (IllegalStateException e) {
            postponeBind();
        }
    }

    @Override
    public void onStoreItemsAdded(String thingDeviceId, int addStartPosition, int numItemsAdded) {
        // An insertion of zero items is dropped before logging or notifying. A range of, say,
        // start 5 and count 3 tells RecyclerView that positions 5 to 7 are new.
        if (numItemsAdded == 0) return;
        Log.d(TAG, "Adding " + thingDeviceId + " to position " + addStartPosition + " number added " + numItemsAdded);
        try {
            notifyItemRangeInserted(addStartPosition, numItemsAdded);
        } catch (IllegalStateException e) {
            postponeBind();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SceneLightViewHolder) {
            SceneLightViewHolder h = (SceneLightViewHolder) holder;
            h.bindPosition(position);
        } else if (holder instanceof LightGroupViewHolder) {
            LightGroupViewHolder h = (LightGroupViewHolder) holder;
            h.bindPosition(position);
        } else if (holder instanceof ThingGroupViewHolder) {
            ThingGroupViewHolder h = (ThingGroupViewHolder) holder;
            h.bindPosition(position);
        } else if (holder instanceof SceneThingViewHolder) {
            SceneThingViewHolder h = (SceneThingViewHolder) holder;
            h.bindPosition(position);
        } else if (holder instanceof AirconSceneViewHolder) {
            AirconSceneViewHolder h = (AirconSceneViewHolder) holder;
            h.bindPosition(position);
        } else if (holder instanceof SceneMonitorViewHolder) {
            SceneMonitorViewHolder h = (SceneMonitorViewHolder) holder;
            h.bindPosition(position);
        } else if (holder instanceof MonitorGroupViewHolder) {
            MonitorGroupViewHolder h = (MonitorGroupViewHolder) holder;
            h.bindPosition(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the type field of the store item at the position. That type value selects the
        // holder in onCreateViewHolder and the width in the span lookup.
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().stores.sceneStore
                    .getItemAtPositionForSceneEdit(position).type;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Each attach makes the holder read its item from the store again, so the row shows
        // changes made while it was off screen. Thing rows use refreshItem, and the other listed
        // holders use refresh.
        if (holder instanceof SceneLightViewHolder) {
            SceneLightViewHolder h = (SceneLightViewHolder) holder;
            h.refresh();
        } else if (holder instanceof LightGroupViewHolder) {
            LightGroupViewHolder h = (LightGroupViewHolder) holder;
            h.refresh();
        } else if (holder instanceof ThingGroupViewHolder) {
            ThingGroupViewHolder h = (ThingGroupViewHolder) holder;
            h.refresh();
        } else if (holder instanceof SceneThingViewHolder) {
            SceneThingViewHolder h = (SceneThingViewHolder) holder;
            h.refreshItem();
        } else if (holder instanceof AirconSceneViewHolder) {
            AirconSceneViewHolder h = (AirconSceneViewHolder) holder;
            h.refresh();
        } else if (holder instanceof SceneMonitorViewHolder) {
            SceneMonitorViewHolder h = (SceneMonitorViewHolder) holder;
            h.refresh();
        } else if (holder instanceof MonitorGroupViewHolder) {
            MonitorGroupViewHolder h = (MonitorGroupViewHolder) holder;
            h.refresh();
        }
    }
}
