/*
 * Row view holder for one light in the scene editor. bindPosition records the light id and name
 * for a list position, and refresh looks that id up in the scene-edit store and calls bindItem to
 * paint the name, icons, brightness background and checkbox. onClick finds the item for the
 * clicked row and changes its power, brightness or inclusion, then repaints through bindItem or
 * updateEnabledState. Every read or write of the shared store happens inside
 * synchronized(MasterStore.class). The image and button fields are only assigned when the view
 * mode is 2 or 3, and the later methods use them.
 */
package com.renrilin.advantage.scenes;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.lights.ViewLightInEditSceneBackground;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

@SuppressWarnings("FieldCanBeLocal")
public class SceneLightViewHolder extends LightViewHolder {

    private static final String TAG = SceneLightViewHolder.class.getSimpleName();
    private View backgroundImage;
    private View dummyBackground;
    /**
     * View mode given by the creator; 2 and 3 choose how the constructor wires the layout, and
     * onClick uses it to decide where the clicked item comes from.
     */
    private final int mode;
    /**
     * Id of the bound light, set by bindPosition or refresh and used by refresh and
     * adjustBrightness to find the item; empty until a row is bound.
     */
    public String lightId = "";

    private final ViewLightInEditSceneBackground background;
    private ImageView minusImage;
    private ImageView plusImage;
    private CheckBox checkbox;
    private View leftButton;
    private Button plusButton;
    private Button minusButton;
    private final AutoScaleTextView3 nameView;
    private Button powerButton;
    /**
     * Last name written to nameView, so setText is skipped when the name is unchanged; null at
     * first, so the first bind always writes it.
     */
    private String lastName;
    private View rightButton;

    SceneLightViewHolder(View itemView, int viewMode) {
        super(itemView);
        backgroundImage = itemView.findViewById(R.id.background_image);
        dummyBackground = itemView.findViewById(R.id.dummy_background);
        mode = viewMode;

        background = itemView.findViewById(R.id.light_name_background);
        nameView = itemView.findViewById(R.id.light_name);
        nameView.setOnClickListener(this);

        // The layout differs depending on the view mode.
        if (viewMode == 2) {
            minusImage = itemView.findViewById(R.id.light_minus_image);
            minusButton = itemView.findViewById(R.id.light_minus);
            leftButton = itemView.findViewById(R.id.left_button);
            // The listener goes on the view looked up again by id, which is the same view stored
            // in minusButton.
            itemView.findViewById(R.id.light_minus).setOnClickListener(this);
            plusButton = itemView.findViewById(R.id.light_plus);
            rightButton = itemView.findViewById(R.id.right_button);
            plusImage = itemView.findViewById(R.id.light_plus_image);
            itemView.findViewById(R.id.light_plus).setOnClickListener(this);
            powerButton = itemView.findViewById(R.id.light_power);
            itemView.findViewById(R.id.light_power).setOnClickListener(this);
        } else if (viewMode == 3) {
            // Hide brightness buttons in this mode
            minusImage = itemView.findViewById(R.id.light_minus_image);
            minusButton = itemView.findViewById(R.id.light_minus);
            // Mode 3 points leftButton and rightButton at placeholder views, so the alpha changes
            // in updateEnabledState land on those placeholders instead.
            leftButton = itemView.findViewById(R.id.dummy_left_button);
            minusImage.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            plusButton = itemView.findViewById(R.id.light_plus);
            rightButton = itemView.findViewById(R.id.dummy_right_button);
            plusImage = itemView.findViewById(R.id.light_plus_image);
            plusButton.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);
            powerButton = itemView.findViewById(R.id.light_power);
            powerButton.setOnClickListener(this);
        }


        // The checkbox starts checked until bindItem applies the item's enableInScene value.
        checkbox = itemView.findViewById(R.id.light_checkbox_image);
        checkbox.setChecked(true);
        checkbox.setOnClickListener(this);
    }

    /**
     * Dims or restores the row and enables its buttons from the checkbox state and, for HUE
     * lights, the power state. For example, a checked HUE light that is off gets the plus, minus
     * and side buttons at alpha 0.3, with plus and minus disabled, while power stays enabled so it
     * can be switched back on. For a checked HUE light with a null state, none of the three alpha
     * branches match, so those views keep their earlier alpha.
     */
    private void updateEnabledState(SceneItem data, final boolean checked) {
        if (checked) {
            backgroundImage.setAlpha(1.0f);
            background.setAlpha(1.0f);
            nameView.setAlpha(1.0f);
            // For a HUE light the alpha of the buttons reflects its on/off state
            if (data.moduleType != null && data.moduleType.equals("HUE") && data.state != null && data.state.equals(PowerState.on)) {
                minusImage.setAlpha(1.0f);
                plusImage.setAlpha(1.0f);
                rightButton.setAlpha(1.0f);
                leftButton.setAlpha(1.0f);
            } else if (data.moduleType != null && data.moduleType.equals("HUE") && data.state != null && data.state.equals(PowerState.off)) {
                minusImage.setAlpha(0.3f);
                plusImage.setAlpha(0.3f);
                rightButton.setAlpha(0.3f);
                leftButton.setAlpha(0.3f);
            } else if (data.moduleType == null || !data.moduleType.equals("HUE")) {
                // Not a HUE light
                minusImage.setAlpha(1.0f);
                plusImage.setAlpha(1.0f);
                rightButton.setAlpha(1.0f);
                leftButton.setAlpha(1.0f);
            }
            dummyBackground.setAlpha(1.0f);
        } else {
            // Unchecked rows dim every part, and the name background becomes fully transparent
            // rather than half-dimmed.
            backgroundImage.setAlpha(0.3f);
            background.setAlpha(0.0f);
            nameView.setAlpha(0.3f);
            minusImage.setAlpha(0.3f);
            plusImage.setAlpha(0.3f);
            rightButton.setAlpha(0.3f);
            leftButton.setAlpha(0.3f);
            dummyBackground.setAlpha(0.3f);
        }
        // Button enabling is decided separately from alpha: only a HUE light that is not on keeps
        // plus and minus disabled even when checked.
        if (data.moduleType != null && data.moduleType.equals("HUE") && data.state != null && data.state.equals(PowerState.on)) {
            minusButton.setEnabled(checked);
            minusButton.setClickable(checked);
            plusButton.setEnabled(checked);
            plusButton.setClickable(checked);
            powerButton.setEnabled(checked);
            powerButton.setClickable(checked);
        } else if (data.moduleType != null && data.moduleType.equals("HUE")) {
            minusButton.setEnabled(false);
            minusButton.setClickable(false);
            plusButton.setEnabled(false);
            plusButton.setClickable(false);
            powerButton.setEnabled(checked);
            powerButton.setClickable(checked);
        } else {
            minusButton.setEnabled(checked);
            minusButton.setClickable(checked);
            plusButton.setEnabled(checked);
            plusButton.setClickable(checked);
            powerButton.setEnabled(checked);
            powerButton.setClickable(checked);
        }
    }

    /**
     * Paints the row from a scene item. includeState is false when called after a power toggle, so
     * the plus and minus icons are not set again.
     */
    private void bindItem(final SceneItem data, final boolean includeState) {
        if (data == null) {
            Log.d(TAG, "Warning no data for this light!");
            return;
        }
        Log.d(TAG, "Updating light " + lightId + " " + data.getState() + " " + data.value);

        // Name on button
        if (!data.name.equals(lastName)) {
            lastName = data.name;
            nameView.setText(lastName);
        }

        // Default 7 chars, 9 in landscape on these models
        int chars = 7;
        // On the two named device models, landscape allows 9 characters before the name is treated
        // as long.
        if (Build.MODEL.equals("PIC10GS8") || Build.MODEL.equals("TAB-PIC10H")) {
            if (nameView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                 chars = 9;
            }
        }

        // A name longer than the limit is left-aligned, otherwise centred; e.g. "Kitchen1" (8
        // chars) is left-aligned in portrait, but centred in landscape on the named models.
        if (lastName.length() > chars) {
            nameView.setGravity(Gravity.LEFT);
        } else {
            nameView.setGravity(Gravity.CENTER);
        }

        // A missing brightness defaults to 100 and is written back into the shared item, so later
        // edits start from full brightness.
        if (data.value == null) {
            data.value = 100;
        }

        // HUE bulb buttons +/-
        if (includeState) {
            if (data.moduleType != null && data.moduleType.equals("HUE")) {
                plusImage.setImageResource(R.drawable.hue_bulb_on_thick);
                minusImage.setImageResource(R.drawable.hue_bulb_off_thick);
            } else {
                plusImage.setImageResource(R.drawable.plus);
                minusImage.setImageResource(R.drawable.minus);
            }
        }

        // Background and checkbox states
        background.setEnabledValue(data.state.equals(PowerState.on), data.value, includeState);
        // When enableInScene is null, the checkbox and alpha states are left as they were.
        if (data.enableInScene != null) {
            checkbox.setChecked(data.enableInScene);
            updateEnabledState(data, checkbox.isChecked());
        }
    }

    /**
     * Changes the brightness of the light in the scene being edited in steps of 10,
     * kept within 10 to 100.
     *
     * @param increment +1 to increment, -1 to decrement
     * @return true if brightness value has changed, otherwise false.
     */
    private boolean adjustBrightness(int increment) {
        // Works from the value held by the background view, not the item, and then writes the
        // clamped result to both.
        int storedValue = background.getStoredValue();
        int val = storedValue + (increment * 10);
        // Clamps to 10..100; e.g. a stored 10 with -1 gives 0, which is clamped to 10. That equals
        // the stored value, so nothing changes and false is returned. A stored 95 with +1 gives
        // 105, which is clamped to 100 and applied.
        if (val < 10) {
            val = 10;
        } else if (val > 100) {
            val = 100;
        }
        boolean stateChanged = false;
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            SceneItem item = masterStore.stores.sceneStore.getItemForSceneEdit(lightId);
            // Nothing is updated if the item has been removed from the edit store or the clamped
            // value is the same as before.
            if (item != null && val != storedValue) {
                stateChanged = true;
                // Keeps the background's on/off look matching the item's power state while only
                // the level changes.
                if (item.state.equals(PowerState.on))
                    background.setEnabledValue(true, val, false);
                else
                    background.setEnabledValue(false, val, false);
                if (item.value != val)
                    item.value = val;
            }
        }
        return stateChanged;
    }


    /**
     * Called by the owning list when the row is recycled; a light row holds nothing that needs
     * releasing.
     */
    public void recycle() {
        // Nothing to do for lights
    }


    /**
     * Performs the full repaint for the light last recorded by bindPosition; does nothing if that
     * id is no longer in the edit store.
     */
    public void refresh() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            SceneItem scene = masterStore.stores.sceneStore.getItemForSceneEdit(lightId);
            if (scene != null) {
                lightId = scene.id;
                bindItem(scene, true);
            }
        }
    }

    /**
     * Only records the id and name for this position; the icons, background and checkbox are
     * painted later by refresh.
     */
    @Override
    public void bindPosition(int bindPosition) {
        // When the list is bought into view, bind or refresh the data fields.
        // Here we get the type of item we are looking for at this position
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            SceneItem sceneItem = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(bindPosition);
            if (sceneItem != null) {
                Light light = sceneItem.getItemAsDataLight();
                if (light != null) {
                    lightId = light.id;
                    if (light.name != null)
                        nameView.setText(light.name);
                } else {
                    Log.d(TAG, "DBG datalight is null");
                }
            }
        }
        Log.d(TAG, "onBind " + lightId);
    }

    /**
     * Handles the plus, minus, power, name and checkbox clicks; a name click matches no case and
     * only looks up the item.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick " + view.toString());
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            SceneItem item = null;
            // In modes 2 and 3 the item comes from the scene-edit list, so changes go into the
            // edited scene. Other modes wrap a light favourite in a new SceneItem, so changes stay
            // on that new object.
            if (mode == 2 || mode == 3) {
                item = masterStore.stores.sceneStore.getItemAtPositionForSceneEdit(getAdapterPosition());
            } else {
                item = new SceneItem(masterStore.stores.lightFavourites.getLightFavourite(getAdapterPosition()));
            }
            // The row may no longer match an item, for example after the list changes, so the
            // click is ignored.
            if (item == null) {
                Log.d(TAG, "Warning clicking null light");
                return;
            }

            switch (view.getId()) {
                case R.id.light_plus:
                    // Plus on an excluded light first includes it in the scene instead of changing
                    // brightness; a second press then raises the level.
                    if (!checkbox.isChecked()) {
                        checkbox.setChecked(true);
                        updateEnabledState(item, checkbox.isChecked());
                        item.enableInScene = checkbox.isChecked();
                        Log.d(TAG, "Light " + item.name + " state in scene is " + item.enableInScene);
                        // Since we have changed the state of this light
                        // we need to alter the group edit state (enabled/disabled) for whatever
                        // group this light belongs to.
                        masterStore.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                    } else {
                        // The result of adjustBrightness is not needed here, because the
                        // background view has already been updated inside the call.
                        adjustBrightness(+1);
                    }
                    break;
                case R.id.light_minus:
                    // Minus needs no inclusion check, because updateEnabledState disables the
                    // minus button for excluded rows.
                    adjustBrightness(-1);
                    break;
                case R.id.light_power:
                    // Any state other than on becomes on, so the toggle always ends in one of the
                    // two states.
                    if (item.state.equals(PowerState.on)) {
                        item.state = PowerState.off;
                    } else {
                        item.state = PowerState.on;
                    }
                    // Repaints the background and enabled state for the new power state without
                    // resetting the plus and minus icons.
                    bindItem(item, false);
                    break;
                case R.id.light_checkbox_image:
                    // The CheckBox has already toggled itself before this listener runs, so
                    // isChecked gives the new value.
                    updateEnabledState(item, checkbox.isChecked());
                    item.enableInScene = checkbox.isChecked();
                    Log.d(TAG, "Light " + item.name + " state in scene is " + item.enableInScene);
                    // Since we have changed the state of this light
                    // we need to alter the group edit state (enabled/disabled) for whatever
                    // group this light belongs to.
                    masterStore.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                    break;
            }
        }
    }
}
