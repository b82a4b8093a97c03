package com.renrilin.advantage.scenes;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * A monitor row for scene editing. The enable/disable toggle pair records whether the monitor is
 * on in the scene, and the checkbox records whether it is included at all.
 */
class SceneMonitorViewHolder extends LightViewHolder {

    private static final String TAG = SceneMonitorViewHolder.class.getSimpleName();
    public String monitorId = "";

    private CheckBox checkbox;
    private ToggleButton enableButton;
    private ToggleButton disableButton;
    private final AutoScaleTextView3 nameView;
    private String lastName;
    private final View backgroundImage;

    /**
     * viewMode is accepted only to match the other holders' constructor and is not used.
     */
    @SuppressWarnings("unused")
    SceneMonitorViewHolder(View itemView, int viewMode) {
        super(itemView);

        nameView = itemView.findViewById(R.id.monitor_name);
        nameView.setOnClickListener(this);
        backgroundImage = itemView.findViewById(R.id.background_image);

        checkbox = itemView.findViewById(R.id.item_checkbox_image);
        checkbox.setChecked(true);
        checkbox.setOnClickListener(this);
        enableButton = itemView.findViewById(R.id.btnEnable);
        enableButton.setOnClickListener(this);
        disableButton = itemView.findViewById(R.id.btnDisable);
        disableButton.setOnClickListener(this);
    }

    private void bindMonitor(final SceneItem sceneItem) {
        if (sceneItem == null || sceneItem.monitor == null) {
            Log.d(TAG, "Warning no data for this monitor!");
            return;
        }

        // Name on button
        if (!sceneItem.monitor.name.equals(lastName)) {
            lastName = sceneItem.monitor.name;
            nameView.setText(lastName);
        }

        // Checkbox state
        checkbox.setChecked(sceneItem.enableInScene);

        // A null monitorEnabled is shown as disabled.
        if (sceneItem.monitor.monitorEnabled != null && sceneItem.monitor.monitorEnabled) {
            enableButton.setChecked(true);
            disableButton.setChecked(false);
        } else {
            enableButton.setChecked(false);
            disableButton.setChecked(true);
        }
        // Restore the enabled state of the buttons and background from the checkbox.
        applyEnabledState(checkbox.isChecked());
    }

    private void setButtonsEnabled(boolean enabled) {
        enableButton.setEnabled(enabled);
        disableButton.setEnabled(enabled);
    }

    /**
     * Unchecked dims the row to 0.3 alpha and disables both toggles; checked restores full alpha
     * and enables them.
     */
    private void applyEnabledState(final boolean checked) {
        if (checked) {
            backgroundImage.setAlpha(1.0f);
            nameView.setAlpha(1.0f);
            enableButton.setAlpha(1.0f);
            disableButton.setAlpha(1.0f);
        } else {
            backgroundImage.setAlpha(0.3f);
            nameView.setAlpha(0.3f);
            enableButton.setAlpha(0.3f);
            disableButton.setAlpha(0.3f);
            // Turn both qualifier buttons off to show this monitor is not included in the scene data.
            enableButton.setChecked(false);
            disableButton.setChecked(false);
        }
        setButtonsEnabled(checked);


    }


    void refresh() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // If the monitor has been deleted then we will likely get a null here
            SceneItem monitor = masterStore.stores.sceneStore.getItemForSceneEdit(monitorId);
            if (monitor != null) {
                monitorId = monitor.id;
                bindMonitor(monitor);
            }
        }
    }

    @Override
    public void bindPosition(int bindPosition) {
        // When the list is bought into view, bind or refresh the data fields.
        // Here we get the type of item we are looking for at this position
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            SceneItem sceneItem = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(bindPosition);
            if (sceneItem != null) {
                monitorId = sceneItem.id;
            }
        }
        Log.d(TAG, "onBind " + monitorId);
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // item.monitor may be null; the toggle cases only update it when present.
            SceneItem item = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(getAdapterPosition());
            if (item == null) {
                Log.d(TAG, "Warning clicking null monitor");
                return;
            }
            switch (view.getId()) {
                case R.id.btnEnable:
                    // A ToggleButton flips itself on click, so both are set explicitly. Pressing
                    // the already-checked one keeps it checked, and exactly one of the pair stays
                    // on.
                    enableButton.setChecked(true);
                    disableButton.setChecked(false);
                    if (item.monitor != null) item.monitor.monitorEnabled = true;
                    break;
                case R.id.btnDisable:
                    enableButton.setChecked(false);
                    disableButton.setChecked(true);
                    if (item.monitor != null) item.monitor.monitorEnabled = false;
                    break;
                case R.id.item_checkbox_image:
                    // The CheckBox has already toggled, so isChecked() is the new value.
                    applyEnabledState(checkbox.isChecked());
                    item.enableInScene = checkbox.isChecked();
                    // Since we have changed the state of this monitor
                    // we need to alter the group edit state (enabled/disabled) for whatever
                    // group this monitor belongs to.
                    masterStore.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                    // Rebinding after re-checking restores the toggles from monitorEnabled, which
                    // unchecking had cleared on screen only.
                    bindMonitor(item);
                    break;
            }
        }
    }

    void recycle() {
        // Nothing to do for monitors
    }
}
