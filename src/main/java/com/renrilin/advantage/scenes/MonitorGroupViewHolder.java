/*
 * Shows one monitor-group header row in the scene-edit grid and lets the user include or exclude
 * the whole group from the scene. bindPosition stores the id of the store item at the row's
 * position, and refresh, onClick and bindItem look that item up by id under the lock on
 * MasterStore.class. A checkbox or touch-area click sets enableInScene on the group item, copies
 * it to each item the store lists in that group and notifies the store per item id. A nested
 * BroadcastReceiver holds the holder only weakly and redraws it when a data-update broadcast names
 * the same id.
 */
package com.renrilin.advantage.scenes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MonitorGroupViewHolder extends LightViewHolder {

    private static final String TAG = MonitorGroupViewHolder.class.getSimpleName();

    private final TextView nameView;
    private View dividerView;
    private CheckBox checkBox;

    /**
     * Id of the shown store item. bindPosition sets it, and when no item is found at a position
     * the previous id stays in place.
     */
    private String selectedItemId;

    MonitorGroupViewHolder(View view, int viewType) {
        super(view);
        // The receiver keeps only a WeakReference to this holder, so it never holds the holder in
        // memory on its own.
        new MonitorGroupReceiver(this);
        nameView = view.findViewById(R.id.monitor_group_name);
        nameView.setOnClickListener(this);

        dividerView = view.findViewById(R.id.monitor_group_divider);

        ImageView touchArea = view.findViewById(R.id.dummy_touch_area);
        touchArea.setOnClickListener(this);

        checkBox = view.findViewById(R.id.monitor_checkbox_image);
        checkBox.setChecked(true);
        checkBox.setOnClickListener(this);
    }

    /**
     * The adapter calls this on attach. A null lookup, as for an id that is unset or no longer in
     * the edit collection, leaves the row unchanged.
     */
    void refresh() {

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(selectedItemId);
            if (null != item) {
                bindItem(item);
            }
        }
    }

    void recycle() {
        
    }

    @Override
    public void bindPosition(int position) {
        // The first row hides its divider but keeps its space, because INVISIBLE still takes part
        // in layout. A layout without the divider view gives null, which the check skips.
        if (null != dividerView) {
            if (position == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem item = master.stores.sceneStore.getItemAtPositionForSceneEdit(position);
            if (item != null) {
                selectedItemId = item.id;
            }
        }
    }

    @Override
    public void onClick(View view) {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(selectedItemId);
            if (item != null) {
                switch (view.getId()) {
                    case R.id.dummy_touch_area:
                        checkBox.setChecked(!checkBox.isChecked());
                        // falls through to apply the new check state
                    case R.id.monitor_checkbox_image:
                        item.enableInScene = checkBox.isChecked();
                        Log.d(TAG, "OnClick light_checkbox_image - collecting items");
                        ArrayList<SceneItem> monitors =
                                master.stores.sceneStore.getitemsInGroupFromEditSceneCollection(item.id);
                        Log.d(TAG, "OnClick light_checkbox_image - notifying items");
                        for (SceneItem monitor : monitors) {
                            monitor.enableInScene = item.enableInScene;
                            master.stores.sceneStore.notifyItemInEditSceneUpdateListener(monitor.id);
                        }
                        Log.d(TAG, "DBG DB finished");
                        bindItem(item);
                        break;
                    default:
                        bindItem(item);
                        break;
                }
            }
        }
    }

    /**
     * enableInScene is a nullable Boolean. When it is null the box keeps whatever state it already
     * shows, which is checked from the constructor unless an earlier bind changed it.
     */
    private void bindItem(SceneItem item) {
        nameView.setText(item.name);
        if (null != item.enableInScene)
            checkBox.setChecked(item.enableInScene);
    }

    /**
     * Reacts to broadcasts for the row while the holder is still reachable, reading the store
     * under the same lock as the holder.
     */
    private static class MonitorGroupReceiver extends BroadcastReceiver {

        private WeakReference<MonitorGroupViewHolder> holderRef;

        MonitorGroupReceiver(MonitorGroupViewHolder holder) {
            holderRef = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the holder has been collected, the broadcast is ignored.
            MonitorGroupViewHolder holder = holderRef.get();
            if (null == holder) return;

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.thingDataUpdate":
                        String topic = intent.getStringExtra("roomId");
                        if (topic != null) {
                            // Only a broadcast whose "roomId" extra equals this row's id redraws
                            // it. Other ids, a missing extra and other actions change nothing.
                            if (topic.equals(holder.selectedItemId)) {
                                Log.d(TAG, "Updating group info " + holder.selectedItemId);
                                synchronized (MasterStore.class) {
                                    MasterStore master = MasterStore.getInstance();
                                    SceneItem item = master.stores.sceneStore.getItemForSceneEdit(holder.selectedItemId);
                                    if (null != item) {
                                        holder.bindItem(item);
                                    }
                                }
                            }
                        }
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }
}
