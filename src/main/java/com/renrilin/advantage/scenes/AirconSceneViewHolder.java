/*
 * Binds one aircon entry of a scene being edited to a row of controls: power, set temperature,
 * mode buttons, fan speed, up to ten zone tiles and a fresh-air toggle. bindPosition records the
 * scene item id for a list position, and refresh then looks that item up in the scene-edit store
 * and calls bindScene, which redraws the whole row from the item's aircon copy. Click, toggle and
 * fan-speed callbacks write the user's choice straight into that scene item and redraw only the
 * views it affects. Capability checks such as my auto, dry mode, auto fan, zone type, motion and
 * constant zones instead read the live aircon that MasterStore returns for the same id. Every
 * MasterStore lookup here runs inside synchronized(MasterStore.class).
 */
package com.renrilin.advantage.scenes;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.ColorRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ViewPowerToggleButton;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Because it extends LightViewHolder, this receives onClick for every view registered with
 * setOnClickListener(this). It also listens to the two ViewPowerToggleButton instances and to the
 * fan speed slider, so all user input reaches one of onClick, onToggled or onValueChanged.
 */
public class AirconSceneViewHolder extends LightViewHolder implements ViewPowerToggleButton.OnChangeListener, ViewFanSpeedInEditScene.ValueChangeListener {
    private static final String TAG = AirconSceneViewHolder.class.getSimpleName();
    /**
     * Set only by bindPosition. It is used both as the scene-edit item key and as the key passed
     * to MasterStore.getAircon for the live aircon. Until the first bind it is null, and each
     * callback then reports an exception and returns without changes.
     */
    private String sceneItemId;

    private AutoScaleTextView3 groupNameView;
    private View groupDivider;
    private CheckBox enableCheckbox;
    private LinearLayout titleCheckboxLayout;


    private ConstraintLayout modeLayout;
    private ConstraintLayout zonesLayout;
    private TextView modeTitleText;
    private TextView zonesTitleText;
    private ViewPowerToggleButton powerButton;

    private ConstraintLayout setTempLayout;
    private TextView setTempText;
    private Button tempMinusButton;
    private Button tempPlusButton;

    private LinearLayout modeButtonsLayout;
    private ToggleButton coolingButton;
    private ToggleButton heatingButton;
    private ToggleButton fanFourModeButton;
    private ToggleButton fanThreeModeButton;
    private ToggleButton fanButton;
    private ToggleButton dryFiveModeButton;
    private ToggleButton dryButton;
    private ToggleButton dryAliasButton;
    private ToggleButton myAutoButton;

    private ViewFanSpeedInEditScene fanSpeedView;

    /**
     * Zone views are keyed 1 to 10 by setupZone. Loops in this class index every key from 1 to 10,
     * and SparseArray.get returns null for a missing key, so all ten tiles must be registered.
     */
    private final SparseArray<LinearLayout> zoneLayouts = new SparseArray<>(10);
    private final SparseArray<View> zoneSeparators = new SparseArray<>(10);
    private final SparseArray<RelativeLayout> zoneNameLayouts = new SparseArray<>(10);

    private final SparseArray<TextView> zoneNameTexts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneTempTexts = new SparseArray<>(10);
    private final SparseArray<ImageView> zonePlusIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> zoneMinusIcons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zonePlusButtons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zoneMinusButtons = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zonePlusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zoneMinusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ImageView> constantZoneMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> motionSensors = new SparseArray<>(10);
    private final SparseArray<Button> zoneTouchAreas = new SparseArray<>(10);
    /**
     * Number of the zone last drawn as the my zone, with 0 meaning none has been drawn yet.
     * onZoneTouch reads it to redraw the previous my zone after the selection moves.
     */
    private int activeZone = 0;
    /**
     * Clamp bounds for whole-degree steps. On minus, a set temp of 17 becomes 16 and 16 stays 16.
     * On plus, 31 becomes 32 and 32 stays 32.
     */
    private static final Float MIN_TEMP = 16f;
    private static final Float MAX_TEMP = 32f;

    private ConstraintLayout freshAirLayout;
    private ViewPowerToggleButton freshAirButton;


    /**
     * Looks up and wires every control once per holder and registers the ten zone tiles. Bound
     * data arrives later through bindPosition and refresh, so nothing here reads the store.
     */
    AirconSceneViewHolder(View itemView, int laneType) {
        super(itemView);

        groupNameView = itemView.findViewById(R.id.aircon_group_name);
        groupDivider = itemView.findViewById(R.id.group_divider);

        enableCheckbox = itemView.findViewById(R.id.aircon_checkbox_image);
        enableCheckbox.setOnClickListener(this);
        // Only in this package variant does the wider touch area around the checkbox forward
        // clicks. Because it is a separate view, onClick flips the checkbox by hand for it.
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            View touchArea = itemView.findViewById(R.id.title_checkbox_extended_touch_area);
            touchArea.setOnClickListener(this);
        }
        titleCheckboxLayout = itemView.findViewById(R.id.title_checkbox);
        // The variants matched here hide the checkbox row entirely. bindScene separately forces
        // inclusion in the scene for one variant.
        if (ActivityMain.getAppPackageName().contains("ezone") || AppUtils.isAnywair() || ActivityMain.getAppPackageName().contains("zone10")) {
            // remove checkbox
            titleCheckboxLayout.setVisibility(View.GONE);
        }

        modeLayout = itemView.findViewById(R.id.airconModeLayout);

        zonesLayout = itemView.findViewById(R.id.airconZonesLayout);

        modeTitleText = itemView.findViewById(R.id.modeTitleText);
        zonesTitleText = itemView.findViewById(R.id.zonesTitleText);

        powerButton = itemView.findViewById(R.id.airconOn);
        powerButton.setOnChangeListener(this);

        setTempLayout = itemView.findViewById(R.id.setTempLayout);
        setTempText = itemView.findViewById(R.id.setTempText);
        tempMinusButton = itemView.findViewById(R.id.buttonTempMinus);
        tempMinusButton.setOnClickListener(this);
        tempPlusButton = itemView.findViewById(R.id.buttonTempPlus);
        tempPlusButton.setOnClickListener(this);

        modeButtonsLayout = itemView.findViewById(R.id.modeButtons);

        coolingButton = itemView.findViewById(R.id.mode_cooling);
        coolingButton.setOnClickListener(this);

        heatingButton = itemView.findViewById(R.id.mode_heating);
        heatingButton.setOnClickListener(this);

        // 4 mode fan
        fanFourModeButton = itemView.findViewById(R.id.mode_fan_four_mode);
        // fanButton and dryAliasButton are aliases for whichever fan button and dry button is
        // currently shown. bindScene repoints them, and updateModeButtons and updateOffDisplay
        // check and uncheck only the aliased buttons.
        fanButton = fanFourModeButton;
        fanFourModeButton.setOnClickListener(this);

        // 3 mode fan
        fanThreeModeButton = itemView.findViewById(R.id.mode_fan_three_mode);
        fanThreeModeButton.setOnClickListener(this);

        // dry without my auto
        dryButton = itemView.findViewById(R.id.mode_dry);
        dryAliasButton = dryButton;
        dryButton.setOnClickListener(this);

        // 5 mode dry
        dryFiveModeButton = itemView.findViewById(R.id.mode_dry_five_mode);
        dryFiveModeButton.setOnClickListener(this);

        myAutoButton = itemView.findViewById(R.id.mode_my_auto);
        myAutoButton.setOnClickListener(this);

        fanSpeedView = (ViewFanSpeedInEditScene) itemView.findViewById(R.id.fanSpeed);
        fanSpeedView.setOnChangeListener(this);
        // For this variant the mode area starts hidden, and refresh shows it again when
        // AirconSupport reports the selected aircon as controllable. The fan slider is made
        // INVISIBLE rather than GONE, so its space in the layout is kept.
        if (ActivityMain.getAppPackageName().contains("zone10")) {
            // hide temperature and mode controls
            setTempLayout.setVisibility(View.GONE);
            modeButtonsLayout.setVisibility(View.GONE);

            fanSpeedView.setVisibility(View.INVISIBLE);

            // hide mode title and mode layout
            modeTitleText.setVisibility(View.GONE);
            modeLayout.setVisibility(View.GONE);
        }

        // Registers tiles under keys 1 to 10. setControlsEnabled, updateOffDisplay and updateZones
        // all index exactly these keys.
        setupZone(itemView, 1, R.id.zone_1);
        setupZone(itemView, 2, R.id.zone_2);
        setupZone(itemView, 3, R.id.zone_3);
        setupZone(itemView, 4, R.id.zone_4);
        setupZone(itemView, 5, R.id.zone_5);
        setupZone(itemView, 6, R.id.zone_6);
        setupZone(itemView, 7, R.id.zone_7);
        setupZone(itemView, 8, R.id.zone_8);
        setupZone(itemView, 9, R.id.zone_9);
        setupZone(itemView, 10, R.id.zone_10);

        freshAirLayout = itemView.findViewById(R.id.fresh_air_layout);
        freshAirButton = itemView.findViewById(R.id.btnFreshAir);
        // The fresh-air toggle reuses the power toggle view, set to vent mode. Its taps reach
        // onToggled under R.id.btnFreshAir.
        freshAirButton.setMode(ClimateMode.vent);
        freshAirButton.setOnChangeListener(this);

    }


    /**
     * @return true when auto AA fan mode is enabled for this aircon
     */
    private boolean isAutoAAFanEnabled() {
        // Reads the live aircon, not the scene copy. A missing aircon or an unset flag counts as
        // disabled.
        synchronized(MasterStore.class) {
            AirconData airconData = MasterStore.getInstance().getAircon(sceneItemId);
            if (airconData == null)
                return false;

            if (airconData.info.aaAutoFanModeEnabled == null)
                return false;
            return (airconData.info.aaAutoFanModeEnabled);
        }
    }

    /**
     * @return true if any auto fan is available for the model
     */
    private boolean isAutoFanAvailable() {
        synchronized(MasterStore.class) {
            AirconData airconData = MasterStore.getInstance().getAircon(sceneItemId);
            if (airconData == null)
                return false;
            return airconData.isAutoFanAvailable();
        }
    }

    /**
     * @return the current mode set from my auto, e,g cool, heat, vent, dry
     */
    private ClimateMode getCurrentMyAutoMode() {
        // Without a live aircon this falls back to cool. Otherwise the mode my auto last chose
        // wins, and info.mode is used when that is null.
        synchronized(MasterStore.class) {
            AirconData airconData = MasterStore.getInstance().getAircon(sceneItemId);
            if (airconData == null)
                return ClimateMode.cool;
            if (airconData != null && airconData.info.myAutoModeCurrentSetMode != null)
                return airconData.info.myAutoModeCurrentSetMode;

            return airconData.info.mode;
        }
    }

    /**
     * Returns a Boolean that is never null, because a missing aircon or an unset flag gives false.
     * bindScene uses it to decide which mode buttons appear.
     */
    private Boolean isMyAutoEnabled() {
        synchronized(MasterStore.class) {
            AirconData airconData = MasterStore.getInstance().getAircon(sceneItemId);
            if (airconData == null)
                return false;

            if (airconData.info.myAutoModeEnabled == null)
                return false;

            return (airconData.info.myAutoModeEnabled);
        }
    }

    /**
     * @return true when dry mode is available
     */
    private boolean isDryModeAvailable() {
        // A missing live aircon means no dry mode. In that case bindScene shows the three-mode fan
        // layout, or drops the dry button when my auto is on.
        synchronized(MasterStore.class) {
            AirconData airconData = MasterStore.getInstance().getAircon(sceneItemId);
            if (airconData == null) {
                return false;
            }
            return airconData.isDryModeAvailable();
        }
    }

    /**
     * Sets both enabled and clickable on every interactive control in one pass, including the five
     * tappable views of all ten zones. It is called from setSceneEnabled and from
     * updateOffDisplay. In bindScene the later call, from updateOffDisplay, decides the final
     * state.
     */
    private void setControlsEnabled(boolean enabled) {
        tempMinusButton.setEnabled(enabled);
        tempMinusButton.setClickable(enabled);

        tempPlusButton.setEnabled(enabled);
        tempPlusButton.setClickable(enabled);

        coolingButton.setEnabled(enabled);
        coolingButton.setClickable(enabled);

        heatingButton.setEnabled(enabled);
        heatingButton.setClickable(enabled);

        fanThreeModeButton.setEnabled(enabled);
        fanThreeModeButton.setClickable(enabled);

        fanFourModeButton.setEnabled(enabled);
        fanFourModeButton.setClickable(enabled);

        dryButton.setEnabled(enabled);
        dryButton.setClickable(enabled);

        dryFiveModeButton.setEnabled(enabled);
        dryFiveModeButton.setClickable(enabled);

        myAutoButton.setEnabled(enabled);
        myAutoButton.setClickable(enabled);

        fanSpeedView.setEnabled(enabled);
        // Assumes setupZone has filled every key from 1 to 10.
        for (int i = 1; i <= 10; i++) {
            zoneTouchAreas.get(i).setEnabled(enabled);
            zoneTouchAreas.get(i).setClickable(enabled);

            zoneMinusTouchAreas.get(i).setEnabled(enabled);
            zoneMinusTouchAreas.get(i).setClickable(enabled);

            zonePlusTouchAreas.get(i).setEnabled(enabled);
            zonePlusTouchAreas.get(i).setClickable(enabled);

            motionSensors.get(i).setEnabled(enabled);
            motionSensors.get(i).setClickable(enabled);

            myZoneMarks.get(i).setEnabled(enabled);
            myZoneMarks.get(i).setClickable(enabled);
        }

        freshAirButton.setEnabled(enabled);

    }


    /**
     * Redraws the whole row from the scene item's aircon copy in a fixed order. It sets the
     * checkbox and scene dimming, power state, which mode buttons exist, temperature, mode, fan,
     * zones and fresh air. updateOffDisplay comes last so its off-state dimming and disabling
     * override what the earlier steps drew.
     */
    private void bindScene(SceneItem item) {
        Log.d(TAG, "Updating " + sceneItemId);
        // item.aircon is dereferenced here, so callers must pass an item that has an aircon.
        groupNameView.setText(item.aircon.info.name);
        if (item.enableInScene != null) {
            // This variant always includes the aircon in the scene and writes true back into the
            // item, so that choice is stored with the scene.
            if (ActivityMain.getAppPackageName().contains("ezone")) {
                // always enable the scene
                item.enableInScene  = true;
                enableCheckbox.setChecked(true);
                setSceneEnabled(true, item.aircon.info.state);
            }
            else {
                enableCheckbox.setChecked(item.enableInScene);
                setSceneEnabled(item.enableInScene, item.aircon.info.state);
            }
        }
        else {
            // With enableInScene null, the checkbox and dimming are left as they were, except for
            // the variant that forces inclusion.
            if (ActivityMain.getAppPackageName().contains("ezone")) {
                // always enable the scene
                item.enableInScene  = true;
                enableCheckbox.setChecked(true);
                setSceneEnabled(true, item.aircon.info.state);
            }
        }
        // Everything below needs a known power state. With a null state only the name and the
        // checkbox are drawn.
        if (item.aircon != null && item.aircon.info.state != null) {
            if (item.aircon.info.state.equals(SwitchState.on)) {
                powerButton.setState(1);
            }
            else {
                powerButton.setState(0);
            }

            // hide or show the various mode buttons based on if my auto is on or not
            if (isMyAutoEnabled()) {
                // my auto on
                // one fan button and my auto
                myAutoButton.setVisibility(View.VISIBLE);
                // The current alias is hidden before it is repointed. This removes whichever
                // button the previous bind showed, so switching layouts between binds does not
                // leave two fan or two dry buttons visible.
                fanButton.setVisibility(View.GONE);
                fanButton = fanFourModeButton;
                fanButton.setVisibility(View.VISIBLE);
                fanButton.setOnClickListener(this);
                // Three layouts result. With my auto on, the row shows my auto, the four-mode fan
                // and, if dry exists, the five-mode dry. With my auto off but dry available, it
                // shows the four-mode fan and the plain dry. With neither, only the three-mode fan
                // is shown.
                if (isDryModeAvailable()) {
                    // 5 mode dry
                    dryAliasButton.setVisibility(View.GONE);
                    dryAliasButton = dryFiveModeButton;
                    dryAliasButton.setVisibility(View.VISIBLE);
                    dryAliasButton.setOnClickListener(this);
                }
                else {
                    // 4 mode fan
                    dryAliasButton.setVisibility(View.GONE);
                }
            }
            else {
                // my auto off
                myAutoButton.setVisibility(View.GONE);
                if (isDryModeAvailable()) {
                    // 4 mode dry
                    dryAliasButton.setVisibility(View.GONE);
                    dryAliasButton = dryButton;
                    dryAliasButton.setVisibility(View.VISIBLE);
                    dryAliasButton.setOnClickListener(this);

                    // one fan button but no my auto (hide previous fan button)
                    fanButton.setVisibility(View.GONE);
                    fanButton = fanFourModeButton;
                    fanButton.setVisibility(View.VISIBLE);
                    fanButton.setOnClickListener(this);

                }
                else {
                    // 3 mode fan
                    dryAliasButton.setVisibility(View.GONE);
                    // dry button is there but no dry mode (hide)
                    fanButton.setVisibility(View.GONE);
                    fanButton = fanThreeModeButton;
                    fanButton.setVisibility(View.VISIBLE);
                    fanButton.setOnClickListener(this);
                }

            }


            // A temperature is shown only when myZone is non-null; see updateTempDisplay.
            updateTempDisplay(item);

            ClimateMode currentMode = item.aircon.info.mode;

            // With a null mode the mode buttons keep their previous checks and the power button
            // keeps its icon.
            if (currentMode != null) {
                powerButton.setMode(currentMode);
                updateModeButtons(item.aircon.info.mode);
            }

            // updateFanSpeed switches on the fan value, so it is only called when one is set.
            if (item.aircon.info.fan != null)
                updateFanSpeed(item);

            if (item.aircon.zones != null) {
                updateZones(item);
            }

            // Runs after updateZones because it hides zone tiles 9 and 10 to make room for the
            // fresh-air control, overriding the visibility updateZones just gave them. A null
            // status leaves the fresh-air layout and tiles as they were.
            AirconData.FreshAirStatus freshAirStatus = item.aircon.info.freshAirStatus;
            if (freshAirStatus != null) {
                if (freshAirStatus != AirconData.FreshAirStatus.none) {
                    zoneLayouts.get(9).setVisibility(View.INVISIBLE);
                    zoneLayouts.get(10).setVisibility(View.INVISIBLE);
                    freshAirLayout.setVisibility(View.VISIBLE);

                    if (item.aircon.info.freshAirStatus == AirconData.FreshAirStatus.on) {
                        freshAirButton.setState(1);
                    }
                    else {
                        freshAirButton.setState(0);
                    }
                }
                else {
                    freshAirLayout.setVisibility(View.INVISIBLE);
                }
            }

            // state is already known to be non-null from the enclosing check.
            if (item.aircon.info.state.equals(SwitchState.on)) {
                updateOffDisplay(false, item.enableInScene);
            }
            else {
                updateOffDisplay(true, item.enableInScene);
            }
        }

    }

    /**
     * Tiles beyond the zone count are made INVISIBLE, not GONE, so the grid keeps its shape. For
     * example, with 6 zones, tiles 7 to 10 keep their space but show nothing. Only visible tiles
     * are redrawn.
     */
    private void updateZones(SceneItem item) {
        // show or hide zone tiles to match the zone count
        for (int i = 1; i <= 10; i++) {
            if (i <= item.aircon.zones.size()) {
                zoneLayouts.get(i).setVisibility(View.VISIBLE);
                updateZone(item, i);
            }
            else {
                zoneLayouts.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Must follow bindPosition, which sets sceneItemId. If the item is no longer in the scene-edit
     * store, nothing is redrawn. This method can make the mode controls visible but never hides
     * them.
     */
    public void refresh() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(sceneItemId);
            // show mode controls when the selected aircon supports them
            if (AirconSupport.isZone10ControllableUnit(master.getSelectedAircon())) {
                modeTitleText.setVisibility(View.VISIBLE);
                modeLayout.setVisibility(View.VISIBLE);
            }
            if (item != null) {
                bindScene(item);
            }
        }
    }

    /**
     * Only records which scene item this holder shows; drawing happens in refresh. If the store
     * has no item at the position, the previous id is kept.
     */
    @Override
    public void bindPosition(int position) {
        // hide the divider above the first item
        if (groupDivider != null) {
            if (position == 0) {
                groupDivider.setVisibility(View.INVISIBLE);
            } else {
                groupDivider.setVisibility(View.VISIBLE);
            }
        }

        // get the mapping to the right aircon inside this item from the main list
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem item = master.stores.sceneStore.getItemAtPositionForSceneEdit(position);
            if (item != null) {
                sceneItemId = item.id;
            }
        }
    }

    /**
     * One handler serves every registered view. The first switch handles the title checkbox,
     * temperature buttons and mode buttons by id. Then any view carrying an Integer tag, which
     * setupZone gives each zone view, is passed to onZoneTouch.
     */
    @Override
    public void onClick(View v) {

        // Java monitors are re-entrant. The nested onClick that refreshMyAutoMode triggers through
        // myAutoButton.callOnClick can therefore take this lock again on the same thread.
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            if (sceneItemId == null) {
                AppUtils.reportException(new NullPointerException("ViewHolderAirconInEditScene - onClick - id is null"));
                return;
            }
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(sceneItemId);
            if (item == null)
                return;

            int id = v.getId();
            switch (id) {
                // The checkbox is flipped before its state is read, and the item's enableInScene
                // is then set to mirror it. refreshMyAutoMode runs both before and after the
                // change.
                case R.id.title_checkbox_extended_touch_area:
                    // simulate a click on the checkbox itself
                    enableCheckbox.setChecked(!enableCheckbox.isChecked());
                    refreshMyAutoMode(item);
                    setSceneEnabled(enableCheckbox.isChecked(), item.aircon.info.state);
                    item.enableInScene = enableCheckbox.isChecked();
                    refreshMyAutoMode(item);
                    break;

                case R.id.aircon_checkbox_image:
                    setSceneEnabled(enableCheckbox.isChecked(), item.aircon.info.state);
                    item.enableInScene = enableCheckbox.isChecked();
                    refreshMyAutoMode(item);
                    break;

                // A temperature change goes to the my zone's set temp when myZone is positive, and
                // to the aircon set temp when myZone is 0 or negative. With myZone null the press
                // changes nothing. Each press moves 1 degree, kept inside MIN_TEMP to MAX_TEMP,
                // and the text is refreshed even when the clamp stops the change.
                case R.id.buttonTempMinus:

                    // check for a myzone first because then we update the zone temp and not the global temp
                    if (item.aircon.info.myZone != null) {
                        if (item.aircon.info.myZone > 0) {
                            // ZoneData.getZoneKey turns the zone number into the key of the zones
                            // map; a zone missing from the map is skipped.
                            ZoneData zoneData = item.aircon.zones.get(ZoneData.getZoneKey(item.aircon.info.myZone));
                            if (zoneData != null) {
                                if (zoneData.setTemp != null) {
                                    if (zoneData.setTemp > MIN_TEMP) {
                                        zoneData.setTemp = zoneData.setTemp - 1f;
                                    }
                                    showSetTemp(zoneData.setTemp);
                                    // refresh zones text
                                    updateZone(item, item.aircon.info.myZone);
                                }
                            }
                        }
                        else {
                            // no myzone set so simple update top level setTemp
                            if (item.aircon.info.setTemp != null) {
                                if (item.aircon.info.setTemp > MIN_TEMP) {
                                    item.aircon.info.setTemp = item.aircon.info.setTemp - 1f;
                                }
                                showSetTemp(item.aircon.info.setTemp);
                            }
                        }
                        // In my auto mode this re-runs the my auto click, so the mode display and
                        // zones are redrawn after the temperature change.
                        refreshMyAutoMode(item);
                    }

                    break;

                // Mirrors the minus case. For example, a my zone at 31 goes to 32, and a further
                // press keeps 32 while still refreshing the text.
                case R.id.buttonTempPlus:
                    // check for a myzone first because then we update the zone temp and not the global temp
                    if (item.aircon.info.myZone != null) {
                        if (item.aircon.info.myZone > 0) {
                            ZoneData zoneData = item.aircon.zones.get(ZoneData.getZoneKey(item.aircon.info.myZone));
                            if (zoneData != null) {
                                if (zoneData.setTemp != null) {
                                    if (zoneData.setTemp < MAX_TEMP) {
                                        zoneData.setTemp = zoneData.setTemp + 1f;
                                    }
                                    showSetTemp(zoneData.setTemp);
                                    // refresh zones text
                                    updateZone(item, item.aircon.info.myZone);
                                }
                            }
                        }
                        else {
                            // no myzone set so simple update top level setTemp
                            if (item.aircon.info.setTemp != null) {
                                if (item.aircon.info.setTemp < MAX_TEMP) {
                                    item.aircon.info.setTemp = item.aircon.info.setTemp + 1f;
                                }
                                showSetTemp(item.aircon.info.setTemp);
                            }
                        }
                        refreshMyAutoMode(item);
                    }

                    break;

                // Each mode button updates the checks, stores the mode in the scene item and
                // redraws the zones, whose tile colours depend on the mode. updateModeButtons runs
                // before the mode is stored.
                case R.id.mode_cooling:
                    updateModeButtons(ClimateMode.cool);
                    item.aircon.info.mode = ClimateMode.cool;
                    updateZones(item);
                    break;

                case R.id.mode_heating:
                    updateModeButtons(ClimateMode.heat);
                    item.aircon.info.mode = ClimateMode.heat;
                    updateZones(item);
                    break;

                // Both fan variants map to vent, and both dry variants below map to dry, so which
                // alias is visible does not change the saved mode.
                case R.id.mode_fan_three_mode:
                case R.id.mode_fan_four_mode:
                    updateModeButtons(ClimateMode.vent);
                    item.aircon.info.mode = ClimateMode.vent;
                    updateZones(item);
                    break;

                case R.id.mode_dry:
                case R.id.mode_dry_five_mode:
                    updateModeButtons(ClimateMode.dry);
                    item.aircon.info.mode = ClimateMode.dry;
                    updateZones(item);
                    break;

                // Choosing my auto stores myauto. updateModeButtons then shows the live aircon's
                // current my auto mode. If the my auto button is hidden, it also schedules a
                // switch to cool.
                case R.id.mode_my_auto:
                    updateModeButtons(ClimateMode.myauto);
                    item.aircon.info.mode = ClimateMode.myauto;
                    updateZones(item);
                    break;

            }

            // Zone views carry their zone number as an Integer tag from setupZone. Their ids fall
            // through the switch above and are handled here.
            Object tagObj = v.getTag();

            if (tagObj instanceof Integer) {
                Integer zoneId = (Integer) tagObj;
                if (zoneId != null)
                    onZoneTouch(v, item, zoneId);
            }
        }
    }


    /**
     * Handles both toggle buttons by id. A state of 1 means on, and any other state is stored as
     * off.
     */
    @Override
    public void onToggled(ViewPowerToggleButton viewPowerToggleButton) {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            if (sceneItemId == null) {
                AppUtils.reportException(new NullPointerException("ViewHolderAirconInEditScene - onStateChanged - id is null"));
                return;
            }
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(sceneItemId);
            if (item == null)
                return;

            int id = viewPowerToggleButton.getId();
            switch (id) {

                // Fresh air only updates the stored status. Nothing else on the row is redrawn.
                case R.id.btnFreshAir:
                    if (item.aircon != null) {
                        if (viewPowerToggleButton.getState() == 1) {
                            item.aircon.info.freshAirStatus = AirconData.FreshAirStatus.on;
                        }
                        else {
                            item.aircon.info.freshAirStatus = AirconData.FreshAirStatus.off;
                        }
                    }
                    break;

                // A power change rebinds the whole row, because the mode buttons, dimming, enabled
                // controls and zone colours all depend on the power state.
                case R.id.airconOn:
                    if (item.aircon != null) {
                        if (viewPowerToggleButton.getState() == 1) {
                            item.aircon.info.state = SwitchState.on;
                        }
                        else {
                            item.aircon.info.state = SwitchState.off;
                        }
                        bindScene(item);
                    }
                    break;

            }
        }
    }

    /**
     * Resolves the colour resource without a theme (null) and applies it to the set temperature
     * text.
     */
    private void setTempTextColor(@ColorRes int colour) {
        int color = ResourcesCompat.getColor(itemView.getContext().getResources(), colour, null);
        setTempText.setTextColor(color);
    }

    /**
     * Picks the same source as the temperature buttons: the my zone's set temp when myZone is
     * positive, otherwise the aircon set temp. With myZone null, a missing zone or a null set
     * temp, the text keeps whatever it showed before.
     */
    private void updateTempDisplay(SceneItem item) {
        // check for a myzone first because then we show the zone temp and not the global temp
        Integer myZone = item.aircon.info.myZone;

        if (myZone != null) {
            if (myZone > 0) {
                ZoneData zoneData = item.aircon.zones.get(ZoneData.getZoneKey(item.aircon.info.myZone));
                if (zoneData != null) {
                    Float setTemp = zoneData.setTemp;
                    if (setTemp != null) {
                        showSetTemp(setTemp);
                    }
                }
            } else {
                Float setTemp = item.aircon.info.setTemp;
                if (setTemp != null) {
                    showSetTemp(setTemp);
                }
            }
        }
    }


    /**
     * Maps the slider index back to a FanSpeed in the scene item: 0 is low, 1 medium, 2 high and 3
     * auto. Any other index leaves the fan unchanged. This is the reverse of the switch in
     * updateFanSpeed.
     */
    @Override
    public void onValueChanged(int newState) {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            if (sceneItemId == null) {
                AppUtils.reportException(new NullPointerException("ViewHolderAirconInEditScene - onFanSpeedChanged - id is null"));
                return;
            }
            SceneItem item = master.stores.sceneStore.getItemForSceneEdit(sceneItemId);
            if (item == null || item.aircon == null)
                return;

            switch (newState) {
                case 0:
                    item.aircon.info.fan = FanSpeed.low;
                    break;

                case 1:
                    item.aircon.info.fan = FanSpeed.medium;
                    break;

                case 2:
                    item.aircon.info.fan = FanSpeed.high;
                    break;

                // Index 3 becomes autoAA only when the live aircon has aaAutoFanModeEnabled set to
                // true; otherwise it is stored as plain auto.
                case 3:
                    AirconData airconData = master.getAircon(sceneItemId);
                    if (airconData != null && airconData.info.aaAutoFanModeEnabled != null && airconData.info.aaAutoFanModeEnabled) {
                        item.aircon.info.fan = FanSpeed.autoAA;
                    } else {
                        item.aircon.info.fan = FanSpeed.auto;
                    }
                    break;
            }
        }
    }

    /**
     * Chooses the slider labels, then maps the stored fan speed to a slider index. Along the way
     * it corrects a stored auto variant to match what the live aircon supports. Expects a non-null
     * fan, which bindScene checks.
     */
    private void updateFanSpeed(SceneItem item) {

        // update the fan speed labels and selection from the scene item
        FanSpeed currentFan = item.aircon.info.fan;

        // When AirconSupport reports AA auto fan for this item id, four labels are set on every
        // call, with the last one taken from a string resource. The other branches reset the
        // labels only when the label count differs.
        if (AirconSupport.isAaAutoFanModeEnabledFor(item.id)) {
            String[] freeTextLabels = {"low", "medium", "high", fanSpeedView.getResources().getString(R.string.myAutoFanSpeedString)};
            fanSpeedView.setLabels(freeTextLabels);

        } else if (isAutoFanAvailable() || isAutoAAFanEnabled()) {
            if (fanSpeedView.labelCount != 4) {
                // low, med, hi, auto
                String[] freeTextLabels = {"low", "medium", "high", "auto"};
                fanSpeedView.setLabels(freeTextLabels);
            }
        } else {
            if (fanSpeedView.labelCount != 3) {
                // low, med, hi
                String[] freeTextLabels = {"low", "medium", "high"};
                fanSpeedView.setLabels(freeTextLabels);
            }
        }


        // convert the state to the listIndex so it can be used here
        switch (currentFan) {
            case low:
                fanSpeedView.setState(0);
                break;

            case medium:
                fanSpeedView.setState(1);
                break;

            case high:
                fanSpeedView.setState(2);
                break;

            // A stored auto is upgraded to autoAA in the scene item when the live aircon enables
            // it. The slider shows index 3 either way.
            case auto:
                // switch to auto AA when it is enabled
                if (isAutoAAFanEnabled()) {
                    item.aircon.info.fan = FanSpeed.autoAA;
                }
                fanSpeedView.setState(3);
                break;

            // A stored autoAA is kept only while it is enabled. Otherwise it becomes auto at index
            // 3 if an auto fan exists, or high at index 2 if not. For example, autoAA on a unit
            // without auto fan is saved back as high.
            case autoAA:
                // fall back to auto or high when auto AA is not enabled
                if (isAutoAAFanEnabled() == false) {
                    if (isAutoFanAvailable()) {
                        fanSpeedView.setState(3);
                        item.aircon.info.fan = FanSpeed.auto;
                    } else {
                        fanSpeedView.setState(2);
                        item.aircon.info.fan = FanSpeed.high;
                    }
                } else {
                    fanSpeedView.setState(3);
                }
                break;

            default:
                // leave on current state
                break;

        }

    }

    /**
     * Applies a tap on a zone view to the scene item's zone data, redraws that zone and finally
     * refreshes my auto. Whether the zone is set in degrees or in percent comes from the live
     * aircon's zone type. A zone number missing from the scene item's zones is ignored.
     */
    void onZoneTouch(View v, SceneItem item, Integer id) {
        ZoneData zoneData = item.aircon.zones.get(ZoneData.getZoneKey(id));
        if (zoneData == null)
            return;

        boolean isZoneSetToTempMode = false;
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            AirconData airconData = master.getAircon(sceneItemId);
            if (airconData != null) {
                ZoneData zt = airconData.zones.get(ZoneData.getZoneKey(id));
                if (zt != null) {
                    // type is compared with equals(0), so a type of 0 or null puts the zone in
                    // percent mode.
                    if (zt.type != null && !zt.type.equals(0)) {
                        isZoneSetToTempMode = true;
                    }
                }
            }
        }


        switch (v.getId()) {

            // The first press on a closed zone only opens it, without changing its value. An open
            // zone steps down 1 degree to MIN_TEMP, or 5 percent while the value is above 5: 10
            // becomes 5 and 5 stays 5. Both state and setTemp must be non-null, even in percent
            // mode.
            case R.id.touchAreaZoneMinusButton:
                if (zoneData.state != null && zoneData.setTemp != null) {
                    if (zoneData.state.equals(OpenCloseState.close)) {
                        // if the zone is currently closed - turn it on
                        zoneData.state = OpenCloseState.open;
                    } else if (isZoneSetToTempMode) {
                        if (zoneData.setTemp > MIN_TEMP)
                            zoneData.setTemp = zoneData.setTemp - 1f;
                    } else {
                        if (zoneData.value != null && zoneData.value > 5)
                            zoneData.value = zoneData.value - 5;
                    }
                    updateZone(item, id);
                    updateTempDisplay(item);
                }
                break;

            // Plus mirrors minus. For example, 95 percent becomes 100 and 100 stays 100, and a
            // degree zone at 32 stays at 32.
            case R.id.touchAreaZonePlusButton:
                if (zoneData.state != null && zoneData.setTemp != null) {
                    if (zoneData.state.equals(OpenCloseState.close)) {
                        // if the zone is currently closed - turn it on
                        zoneData.state = OpenCloseState.open;
                    } else if (isZoneSetToTempMode) {
                        if (zoneData.setTemp < MAX_TEMP)
                            zoneData.setTemp = zoneData.setTemp + 1f;
                    } else {
                        if (zoneData.value != null && zoneData.value < 100)
                            zoneData.value = zoneData.value + 5;
                    }
                    updateZone(item, id);
                    updateTempDisplay(item);
               }
                break;

            // Moves the my zone to this zone in the scene item and opens it. It then redraws the
            // previous my zone from activeZone, so that tile loses its dark background and filled
            // mark. Redrawing the new zone sets activeZone to it.
            case R.id.myzone:
                item.aircon.info.myZone = id;

                // because it's "my" zone, force the zone open, even if it was closed before
                if (zoneData.state != null && zoneData.state.equals(OpenCloseState.close)) {
                    zoneData.state = OpenCloseState.open;
                }

                // activeZone is read before updateZone(item, id) overwrites it. A value of 0 means
                // no earlier my zone needs redrawing.
                int oldZone = activeZone;
                if (oldZone != 0)
                    updateZone(item, oldZone);

                updateZone(item, id);
                updateTempDisplay(item);
                break;

            // motionConfig toggles between 1 and 2, and any other non-null value becomes 1.
            // updateZone shows the disabled motion icon for 1.
            case R.id.motionsensor:
                if (zoneData.motionConfig != null) {
                    if (zoneData.motionConfig.equals(1)) {
                        zoneData.motionConfig = 2;
                    } else {
                        zoneData.motionConfig = 1;
                    }
                    updateZone(item, id);
                }
                break;

            case R.id.zoneButtonTouchArea:
                // do not ever toggle "my" zone
                Integer myZone = item.aircon.info.myZone;
                // Toggling happens only while myZone is set, so with myZone null no zone opens or
                // closes here. An open zone closes, any other state opens, and a null state
                // becomes closed.
                if (myZone != null && !id.equals(myZone)) {
                    if (zoneData.state != null) {
                        if (zoneData.state.equals(OpenCloseState.open)) {
                            zoneData.state = OpenCloseState.close;
                        } else {
                            zoneData.state = OpenCloseState.open;
                        }
                    } else {
                        zoneData.state = OpenCloseState.close;
                    }
                    updateZone(item, id);
                }

                break;
        }
        // refresh my auto mode every time any zone is changed
        refreshMyAutoMode(item);
    }


    /**
     * Acts only in my auto mode. It simulates a tap on the my auto button, which re-enters onClick
     * and re-runs updateModeButtons and updateZones. callOnClick invokes the listener even when
     * the button is hidden, and updateModeButtons then schedules the switch to cool.
     */
    private void refreshMyAutoMode(SceneItem item) {
        if (ClimateMode.myauto.equals(item.aircon.info.mode)) {
            myAutoButton.callOnClick();
        }

    }


    /**
     * Dims the mode area and zones to 0.3 alpha when the aircon is left out of the scene. When it
     * is included, the mode area returns to full alpha, but the zones do so only if the aircon is
     * on. While off they keep their earlier alpha, which updateOffDisplay sets.
     */
    private void setSceneEnabled(boolean enabled, SwitchState state) {
        if (enabled) {
            modeLayout.setAlpha(1.0f);
            modeTitleText.setAlpha(1.0f);
            if (state != null) {
                // zones are only shown active while the aircon is on
                if (state == SwitchState.on) {
                    zonesLayout.setAlpha(1.0f);
                    zonesTitleText.setAlpha(1.0f);
                }

            }
        } else {
            modeLayout.setAlpha(0.3f);
            modeTitleText.setAlpha(0.3f);
            zonesLayout.setAlpha(0.3f);
            zonesTitleText.setAlpha(0.3f);
        }
        // The enabled state set here can be overridden by the updateOffDisplay call that ends
        // bindScene.
        powerButton.setEnabled(enabled);
        setControlsEnabled(enabled);
    }

    /**
     * When isOff is true, this blanks the temperature, clears mode checks, hides the fan thumb,
     * resets all ten zone tiles to the off look, hides the fresh-air button and disables the
     * controls. Otherwise it undoes the dimming, restores the zones only when enabledInScene is
     * true, and enables the controls unless enabledInScene is false.
     */
    private void updateOffDisplay(boolean isOff, Boolean enabledInScene) {

        if (isOff) {
            // so we're turning this aircon control off completely leaving the scene item blank
            setTempText.setText("--");
            @ColorRes int themeModeColour = R.color.mode_off_gradient_start;
            setTempTextColor(themeModeColour);
            setTempLayout.setAlpha(0.3f);
            coolingButton.setChecked(false);
            heatingButton.setChecked(false);
            // Only the currently aliased fan and dry buttons are unchecked.
            fanButton.setChecked(false);
            dryAliasButton.setChecked(false);
            modeButtonsLayout.setAlpha(0.3f);
            fanSpeedView.setThumbVisible(false);
            fanSpeedView.setAlpha(0.3f);
            zonesLayout.setAlpha(0.3f);
            zonesTitleText.setAlpha(0.3f);

            for (int i = 1; i <= 10; i++) {
                zoneNameLayouts.get(i).setBackgroundResource(R.drawable.round_button);
                zoneNameTexts.get(i).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_main_text_off_state));
                zoneMinusButtons.get(i).setAlpha(0.5f);
                zonePlusButtons.get(i).setAlpha(0.5f);

                zoneTempTexts.get(i).setText("--");
                zoneTempTexts.get(i).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_off_text));


                // hide zone marks too
                constantZoneMarks.get(i).setVisibility(View.INVISIBLE);
                myZoneMarks.get(i).setVisibility(View.INVISIBLE);
                // These variants keep the motion icon's space with INVISIBLE, while the others
                // remove it with GONE, matching the rule in updateZone.
                if (ActivityMain.getAppPackageName().contains("myair5") || ActivityMain.getAppPackageName().contains("myair4")) {
                    // hide but keep the space for the motion icon
                    motionSensors.get(i).setVisibility(View.INVISIBLE);
                } else {
                    // remove completely
                    motionSensors.get(i).setVisibility(View.GONE);
                }
            }
            freshAirButton.setVisibility(View.INVISIBLE);

            setControlsEnabled(false);
        } else {
            setTempLayout.setAlpha(1.0f);
            modeButtonsLayout.setAlpha(1.0f);
            fanSpeedView.setThumbVisible(true);
            fanSpeedView.setAlpha(1.0f);
            if (enabledInScene != null && enabledInScene) {
                zonesLayout.setAlpha(1.0f);
                zonesTitleText.setAlpha(1.0f);
            }
            freshAirButton.setVisibility(View.VISIBLE);
            // Null counts as enabled here but not for the zone alpha above. For example, a null
            // value enables the controls while the zones keep their earlier alpha.
            setControlsEnabled(enabledInScene == null || enabledInScene);
        }
    }

    /**
     * Truncates to whole degrees with intValue, so 22.9 shows as 22 followed by the degree unit
     * string. setTemp must be non-null.
     */
    private void showSetTemp(Float setTemp) {
        String value = Integer.toString(setTemp.intValue());
        String temp = value + itemView.getContext().getResources().getString(R.string.setToTempUnitDegree);
        setTempText.setText(temp);
    }

    /**
     * Redraws one zone tile: the constant and my zone marks, the background for its open state,
     * power and mode, the temperature or percent text, the plus/minus look and the motion icon.
     * Values come from the scene item's zone. Zone type, motion support, name, constant status and
     * whether the system uses a my zone come from the live aircon.
     */
    private void updateZone(SceneItem item, int id) {
        ZoneData zoneData = item.aircon.zones.get(ZoneData.getZoneKey(id));
        if (zoneData == null)
            return;

        boolean isMyZone = false;
        if (item.aircon.info.myZone != null && item.aircon.info.myZone.equals(id)) {
            isMyZone = true;
            // Recording the my zone here keeps activeZone in step with whichever tile was last
            // drawn as the my zone.
            activeZone = id;
        }
        boolean isPowerOn = false;
        if (item.aircon.info.state != null && item.aircon.info.state.equals(SwitchState.on))
            isPowerOn = true;

        boolean isMyZoneSystem = false;
        boolean hasZones = false;

        boolean hasMotion = false;
        boolean isConstantZone = false;

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            AirconData airconData = master.getAircon(sceneItemId);
            if (airconData != null) {
                // The system counts as a my zone system only when the live aircon's myZone is
                // between 1 and 10. A value of 0, for example, hides the my zone marks on every
                // tile.
                if (airconData.info.myZone != null && airconData.info.myZone >= 1 && airconData.info.myZone <= 10) {
                    isMyZoneSystem = true;
                }

                ZoneData zt = airconData.zones.get(ZoneData.getZoneKey(id));
                if (zt != null) {
                    if (zt.type != null && !zt.type.equals(0))
                        hasZones = true;
                    if (zt.motion != null && !zt.motion.equals(0))
                        hasMotion = true;
                    // The name comes from the live aircon. Without one, the tile keeps its
                    // previous text.
                    if (zt.name != null)
                        zoneNameTexts.get(id).setText(zt.name);
                }

                isConstantZone = airconData.isZoneConstant(id);

            }
        }

        // mark this zone as constant zone if it is (mutually exclusive from myZone)
        if (hasZones && isMyZoneSystem && isMyZone) {
            constantZoneMarks.get(id).setImageResource(R.drawable.myzone_icon_white);
            constantZoneMarks.get(id).setVisibility(View.VISIBLE);
        } else if (isConstantZone) {
            // For a constant zone with a null state, the icon keeps its last image but is still
            // shown. White means powered and open; grey covers a closed zone or power off.
            if (zoneData.state != null) {
                if (isPowerOn) {
                    if (zoneData.state.equals(OpenCloseState.open)) {
                        constantZoneMarks.get(id).setImageResource(R.drawable.constant_zone_icon_white);
                    } else {
                        constantZoneMarks.get(id).setImageResource(R.drawable.constant_zone_icon_grey);
                    }
                } else {
                    constantZoneMarks.get(id).setImageResource(R.drawable.constant_zone_icon_grey);
                }
            }

            constantZoneMarks.get(id).setVisibility(View.VISIBLE);
        } else {
            constantZoneMarks.get(id).setVisibility(View.INVISIBLE);
        }


        // The my zone circle appears on every degree-type zone of a my zone system, filled for the
        // my zone and empty for the others. Percent zones never show it.
        if (hasZones) {
            // mark the my zone if it is (mutually exclusive from constantzone)
            if (isMyZoneSystem) {
                if (isMyZone) {
                    myZoneMarks.get(id).setImageResource(R.drawable.myzoneenabled);
                } else {
                    myZoneMarks.get(id).setImageResource(R.drawable.myzonedisabled);
                }
                myZoneMarks.get(id).setVisibility(View.VISIBLE);
            } else {
                // hide the icon
                myZoneMarks.get(id).setVisibility(View.INVISIBLE);
            }
        } else {
            // hide the icon
            myZoneMarks.get(id).setVisibility(View.INVISIBLE);
        }


        // based on value of close / open, update button state
        if (zoneData.state != null) {
            // The my zone is drawn as open even when its state says closed. With a null state none
            // of the open/closed drawing runs, and the tile keeps its previous look.
            if (zoneData.state.equals(OpenCloseState.open) || isMyZone) {
                // zone is open or is myzone

                ClimateMode mode = ClimateMode.cool;
                // In my auto, the colour follows the live aircon's current my auto mode. With no
                // stored mode, the default is cool.
                if (ClimateMode.myauto.equals(item.aircon.info.mode)) {
                    mode = getCurrentMyAutoMode();
                }
                else if (item.aircon.info.mode != null)
                    mode = item.aircon.info.mode;

                // The my zone tile uses the dark variant of the mode colour and other open tiles
                // use the pressed variant. With power off both become grey, and any mode other
                // than heat, cool, vent or dry falls to the blue default.
                if (isMyZone) {
                    // i am the activeZone
                    if (isPowerOn) {
                        switch (mode) {
                            case heat:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_dark_orange_button);
                                break;
                            case cool:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_dark_blue_button);
                                break;
                            case vent:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_dark_green_button);
                                break;
                            case dry:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_dark_purple_button);
                                break;
                            default:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_dark_blue_button);
                                break;
                        }
                    } else {
                        zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_dark_grey_button);

                    }
                } else {

                    // i am a non myZone active zone
                    if (isPowerOn) {
                        switch (mode) {
                            case heat:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_orange_button_pressed);
                                break;
                            case cool:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                break;
                            case vent:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_green_button_pressed);
                                break;
                            case dry:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_purple_button_pressed);
                                break;
                            default:
                                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                break;
                        }

                    } else {
                        zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_button_pressed);
                    }
                }

                // set text colour to contrast
                if (isPowerOn) {
                    // normal text on highlighted background
                    zoneNameTexts.get(id).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_main_text));
                } else {
                    // but if system is off, all text should be grey
                    if (isMyZone) {
                        // text should be white on dark bg
                        zoneNameTexts.get(id).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_main_text));
                    } else {
                        // if not my zone and state is active, grey text on white bg
                        zoneNameTexts.get(id).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_main_text_off_state));
                    }
                }

                String tempToShowValue;
                // Degree zones show the set temp with the degree unit, defaulting to
                // ZoneData.DEFAULT_SETTEMP. Percent zones show the value with the percent unit,
                // defaulting to 5. For example, a value of 45 shows as 45 followed by the percent
                // string.
                if (hasZones) {
                    if (zoneData.setTemp != null) {
                        tempToShowValue = Integer.toString(zoneData.setTemp.intValue()) + itemView.getContext().getResources().getString(R.string.setToTempUnitDegree);
                    } else {
                        // default set temp when none is stored
                        tempToShowValue = Integer.toString(ZoneData.DEFAULT_SETTEMP.intValue()) + itemView.getContext().getResources().getString(R.string.setToTempUnitDegree);
                    }
                } else {
                    if (zoneData.value != null) {
                        tempToShowValue = Integer.toString(zoneData.value.intValue()) + itemView.getContext().getResources().getString(R.string.percentString);
                    } else {
                        // default to 5% when no value is stored
                        tempToShowValue = Integer.toString(5) + itemView.getContext().getResources().getString(R.string.percentString);
                    }
                }

                String tempToShow = tempToShowValue;
                zoneTempTexts.get(id).setText(tempToShow);
                zoneTempTexts.get(id).setTextColor(itemView.getContext().getResources().getColor(R.color.darkgrey));

                // show the +/- buttons
                zoneMinusButtons.get(id).setVisibility(View.VISIBLE);
                zoneMinusButtons.get(id).setAlpha(1.0f);
                zonePlusButtons.get(id).setVisibility(View.VISIBLE);
                zonePlusButtons.get(id).setAlpha(1.0f);

                zonePlusIcons.get(id).setVisibility(View.VISIBLE);
                zoneMinusButtons.get(id).setBackgroundResource(R.drawable.round_button);
                zonePlusButtons.get(id).setBackgroundResource(R.drawable.round_button);

            } else {
                // zone is closed
                zoneNameLayouts.get(id).setBackgroundResource(R.drawable.round_button);
                zoneNameTexts.get(id).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_main_text_off_state));
                // dim the +/- buttons
                zoneMinusButtons.get(id).setAlpha(0.5f);
                zonePlusButtons.get(id).setAlpha(0.5f);

                // show "off"
                zoneTempTexts.get(id).setText(itemView.getContext().getResources().getString(R.string.offString));
                zoneTempTexts.get(id).setTextColor(itemView.getContext().getResources().getColor(R.color.zones_off_text));

            }
        }

        // draw motion sensors based on config when the zone has motion
        ImageView motionView = motionSensors.get(id);
        // Motion icons are shown only in these two variants; elsewhere the view is removed with
        // GONE. Visibility is changed only when it differs from the current value.
        if (ActivityMain.getAppPackageName().contains("myair5") || ActivityMain.getAppPackageName().contains("myair4")) {
            if (hasZones && hasMotion) {
                if (motionView.getVisibility() != View.VISIBLE) {
                    motionView.setVisibility(View.VISIBLE);
                }
                // A motionConfig of 1 shows the disabled icon and any other non-null value shows
                // the enabled one; null keeps the last image.
                if (zoneData.motionConfig != null) {
                    if (zoneData.motionConfig.equals(1)) {
                        motionView.setImageResource(R.drawable.motiondisabled);
                    } else {
                        motionView.setImageResource(R.drawable.motionenabled);
                    }
                }
            } else {
                if (motionView.getVisibility() != View.INVISIBLE) {
                    motionView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // remove completely
            motionSensors.get(id).setVisibility(View.GONE);
        }

    }


    /**
     * Checks the button for the given mode, unchecks the rest and picks a theme colour for the set
     * temperature text. It then restyles all mode buttons for the power state. Only the aliased
     * fan and dry buttons are checked or unchecked, and the theme colour is applied only while
     * power is on.
     */
    private void updateModeButtons(ClimateMode mode) {
        @ColorRes int themeModeColour = R.color.mode_off_gradient_start;
        // update the main powerButton (sun etc.)
        powerButton.setModeNoAnimation(mode);
        if (mode == ClimateMode.cool) {
            coolingButton.setChecked(true);
            themeModeColour = R.color.cool;
        } else
            coolingButton.setChecked(false);

        if (mode == ClimateMode.heat) {
            heatingButton.setChecked(true);
            themeModeColour = R.color.heat;
        } else
            heatingButton.setChecked(false);


        if (mode == ClimateMode.vent) {
            fanButton.setChecked(true);
            themeModeColour = R.color.fan;
        } else
            fanButton.setChecked(false);

        if (mode == ClimateMode.dry) {
            dryAliasButton.setChecked(true);
            themeModeColour = R.color.dry;
        } else
            dryAliasButton.setChecked(false);

        // For my auto, the power button shows the live aircon's current mode and the text colour
        // follows it. For example, my auto running heat gives the heat colour.
        if (mode == ClimateMode.myauto) {
            powerButton.setMode(getCurrentMyAutoMode());
            myAutoButton.setChecked(true);
            switch (getCurrentMyAutoMode()) {
                case cool:
                    themeModeColour = R.color.cool;
                    break;

                case heat:
                    themeModeColour = R.color.heat;
                    break;

                case vent:
                    themeModeColour = R.color.fan;
                    break;

                case dry:
                    themeModeColour = R.color.dry;
                    break;
                default:
                    themeModeColour = R.color.cool;
                    break;
            }
            // fall back to cooling after a short delay when the my auto button is not shown
            if (myAutoButton.getVisibility() == View.GONE) {
                // When the my auto button is hidden, as bindScene does when my auto is not
                // enabled, the mode switches to cool 100 ms later by clicking the cooling button.
                // That click stores cool and redraws the zones. The no-argument Handler posts to
                // the looper of the calling thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coolingButton.callOnClick();
                    }
                }, 100);
            }
        } else
            myAutoButton.setChecked(false);

        // A power state of 1 gives the coloured drawables and colour-state text, with the my auto
        // drawable following the live current my auto mode. Any other state gives every mode
        // button grey text.
        if (powerButton.getState() == 1) {
            // on
            setTempTextColor(themeModeColour);

            coolingButton.setBackgroundResource(R.drawable.left_blue_button);
            coolingButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
            heatingButton.setBackgroundResource(R.drawable.mode_heating_button);
            heatingButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
            fanFourModeButton.setBackgroundResource(R.drawable.mode_fan_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_green_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
            dryButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
            switch (getCurrentMyAutoMode()) {
                case cool:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button);
                    break;
                case heat:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_heating_button);
                    break;
                case vent:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_fan_button);
                    break;
                case dry:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_dry_button);
                    break;
                default:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button);
                    break;
            }
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.mode_text_colors, null));
        } else {
            // off
            setTempTextColor(R.color.mode_off_gradient_start);

            coolingButton.setBackgroundResource(R.drawable.left_button);
            coolingButton.setTextColor(ResourcesCompat.getColor(itemView.getContext().getResources(), R.color.darkgrey, null));
            heatingButton.setBackgroundResource(R.drawable.middle_button);
            heatingButton.setTextColor(ResourcesCompat.getColor(itemView.getContext().getResources(), R.color.darkgrey, null));
            fanFourModeButton.setBackgroundResource(R.drawable.middle_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColor(itemView.getContext().getResources(), R.color.darkgrey, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColor(itemView.getContext().getResources(), R.color.darkgrey, null));
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.darkgrey, null));
            dryButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.darkgrey, null));
            myAutoButton.setBackgroundResource(R.drawable.right_button);
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getContext().getResources(), R.color.darkgrey, null));
        }
    }


    /**
     * Finds one zone tile by resId and stores its child views in the SparseArrays under key i.
     * Tappable views get Integer tag i and this holder as their click listener, which is how
     * onClick routes them to onZoneTouch.
     */
    private void setupZone(View itemView, int i, int resId) {
        LinearLayout zoneLayout = itemView.findViewById(resId);
        zoneLayouts.append(i, zoneLayout);
        // set onclick listeners and zoneId tags on buttons etc.

        RelativeLayout zoneNameLayout = zoneLayout.findViewById(R.id.zonename);
        zoneNameLayout.setTag(i);
        zoneNameLayouts.append(i, zoneNameLayout);

        Button zoneNameButton = zoneLayout.findViewById(R.id.zoneButtonTouchArea);
        zoneNameButton.setTag(i);
        zoneNameButton.setOnClickListener(this);
        zoneTouchAreas.append(i, zoneNameButton);

        TextView zoneNameTxt = zoneLayout.findViewById(R.id.zonenametxt);
        zoneNameTexts.append(i, zoneNameTxt);

        TextView zoneTempTxt = zoneLayout.findViewById(R.id.zoneTemp);
        zoneTempTxt.setTag(i);
        zoneTempTexts.append(i, zoneTempTxt);

        LinearLayout zoneMinusButton = zoneLayout.findViewById(R.id.zoneminus);
        zoneMinusButton.setTag(i);
        zoneMinusButtons.append(i, zoneMinusButton);

        ImageView zoneMinusTxt = zoneLayout.findViewById(R.id.zoneminustxt);
        zoneMinusIcons.append(i, zoneMinusTxt);

        LinearLayout zonePlusButton = zoneLayout.findViewById(R.id.zoneplus);
        zonePlusButton.setTag(i);
        zonePlusButtons.append(i, zonePlusButton);

        ImageView zonePlusTxt = zoneLayout.findViewById(R.id.zoneplustxt);
        zonePlusIcons.append(i, zonePlusTxt);

        View zoneSeparator = zoneLayout.findViewById(R.id.zoneseparator);
        zoneSeparator.setTag(i);
        zoneSeparators.append(i, zoneSeparator);

        ImageView myZoneIcon = zoneLayout.findViewById(R.id.imgConstantMyZoneMark);
        myZoneIcon.setTag(i);
        // Starts hidden; updateZone decides whether it shows and with which icon.
        myZoneIcon.setVisibility(View.INVISIBLE); // start off with it hidden
        constantZoneMarks.append(i, myZoneIcon);

        ImageView motionSensorIcon = zoneLayout.findViewById(R.id.motionsensor);
        motionSensorIcon.setTag(i);
        motionSensorIcon.setOnClickListener(this);
        motionSensorIcon.setVisibility(View.GONE); // start off with it hidden
        motionSensors.append(i, motionSensorIcon);

        ImageView myZoneDoubleCircle = zoneLayout.findViewById(R.id.myzone);
        myZoneDoubleCircle.setTag(i);
        myZoneDoubleCircle.setOnClickListener(this);
        myZoneMarks.append(i, myZoneDoubleCircle);

        // set the zoneId tag and onClicklistener of the zone plus/minus touch areas, and also get hold of the onscreen plus and minus controls as they get processed together
        ViewUserTouchArea zoneMinusTouchArea = zoneLayout.findViewById(R.id.touchAreaZoneMinusButton);
        zoneMinusTouchArea.setTag(i);
        zoneMinusTouchArea.setOnClickListener(this);
        // The minus and plus touch areas are passed the layouts found above, so the tappable area
        // and the drawn button are handled as a pair.
        zoneMinusTouchArea.setButtonLookLayout(zoneMinusButton);
        zoneMinusTouchAreas.append(i, zoneMinusTouchArea);

        ViewUserTouchArea zonePlusTouchArea = zoneLayout.findViewById(R.id.touchAreaZonePlusButton);
        zonePlusTouchArea.setTag(i);
        zonePlusTouchArea.setOnClickListener(this);
        zonePlusTouchArea.setButtonLookLayout(zonePlusButton);
        zonePlusTouchAreas.append(i, zonePlusTouchArea);

    }

    public void release() {

    }
}
