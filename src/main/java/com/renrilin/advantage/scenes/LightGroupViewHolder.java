/*
 * Shows one light-group header row in the scene-edit grid and lets the user switch the whole group
 * in or out of the scene. bindPosition stores only the id of the store item at the row's position.
 * refresh, onClick and bindItem then look that item up again by id while holding the lock on
 * MasterStore.class. A click on the checkbox or the touch area writes the new check state to the
 * group item and copies it to every item the store lists for that group, notifying the store once
 * per item.
 */
package com.renrilin.advantage.scenes;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;

public class LightGroupViewHolder extends LightViewHolder {

    private static final String TAG = LightGroupViewHolder.class.getSimpleName();

    private final TextView nameView;
    private View dividerView;
    private CheckBox checkBox;
    private ImageView touchArea;

    /**
     * Id of the store item this row shows. Only bindPosition sets it, and it keeps its old value
     * when the store has no item at the position.
     */
    private String selectedItemId;

    LightGroupViewHolder(View view, int viewType) {
        super(view);
        nameView = view.findViewById(R.id.light_group_name);
        nameView.setOnClickListener(this);

        dividerView = view.findViewById(R.id.light_group_divider);

        touchArea = view.findViewById(R.id.dummy_touch_area);
        touchArea.setOnClickListener(this);

        checkBox = view.findViewById(R.id.light_checkbox_image);
        // Starts checked. bindItem treats a null enableInScene as checked.
        checkBox.setChecked(true);
        checkBox.setOnClickListener(this);
    }

    /**
     * Called by the adapter when the view is attached. It redraws from the current store item and
     * does nothing while the id matches no item, such as before the first successful bindPosition.
     */
    public void refresh() {

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(selectedItemId);
            if (null != item) {
                bindItem(item);
            }
        }
    }

    public void recycle() {
    }

    private void bindItem(SceneItem item) {
        Log.d(TAG, "Updating " + selectedItemId);
        nameView.setText(item.name);
        checkBox.setChecked(null == item.enableInScene || item.enableInScene);
    }

    @Override
    public void bindPosition(int position) {
        // Position 0 hides the divider as INVISIBLE rather than GONE, so the first row keeps the
        // same height as the others. The null check lets the holder work with a layout that has no
        // divider.
        if (null != dividerView) {
            if (position == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // Text and check state are not drawn here; that waits for refresh or a click.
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
                    case R.id.light_checkbox_image:
                        item.enableInScene = checkBox.isChecked();
                        Log.d(TAG, "DBG DB collecting lights");
                        ArrayList<SceneItem> lights =
                                master.stores.sceneStore.getitemsInGroupFromEditSceneCollection(item.id);
                        Log.d(TAG, "DBG DB notifying lights");
                        for (SceneItem light : lights) {
                            light.enableInScene = item.enableInScene;
                            master.stores.sceneStore.notifyItemInEditSceneUpdateListener(light.id);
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
}
