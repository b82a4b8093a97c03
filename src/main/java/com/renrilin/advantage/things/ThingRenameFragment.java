/*
 * Lets the user rename one stored item. For non-sensor items it also lets the user choose an
 * existing group or a new one, and pick one of three button looks. onCreateView() builds the
 * views, onResume() loads the item into them, and click, check and focus callbacks keep groupId,
 * buttonType and the three preview labels up to date. Saving writes the name through
 * ThingController, sends group-move requests with AppUtils.sendRequest, and in demo mode also
 * patches a copy of MasterStore's master data and applies it. Each MasterStore access shown here
 * runs inside synchronized (MasterStore.class).
 */
package com.renrilin.advantage.things;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SensorData;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.model.ThingGroup;
import com.renrilin.advantage.model.ThingState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Edits one item: a sensor gets only a new name, while a thing also gets a group and, when its
 * channelDipState is 8, a button look. The item id is read from ActivityMain.fragmentMessage in
 * onResume().
 */
public class ThingRenameFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Tag for every Log.d call in this class; getLogTag() passes it to the static receiver.
     */
    private static final String LOG_TAG = ThingRenameFragment.class.getSimpleName();
    /**
     * The receiver holds the fragment only weakly, so a registered receiver does not keep a
     * destroyed fragment alive. onResume() registers it only for non-sensors and onPause() unregisters it.
     */
    private final ThingGroupReceiver groupUpdateReceiver = new ThingGroupReceiver(this);
    /**
     * View ids in display order. Position i here lines up with getGroupByNumber(i) in both
     * onCheckedChanged and refreshGroupButtons, so ten ids allow at most ten group buttons.
     */
    private final static int GROUP_IDS[] = {R.id.group1, R.id.group2, R.id.group3, R.id.group4, R.id.group5, R.id.group6, R.id.group7, R.id.group8,
            R.id.group9, R.id.group10};
    private EditText nameEdit;
    private EditText groupNameEdit;
    private View groupLayout;
    private LinearLayout newGroupLayout;
    private LinearLayout chooseButtonLookLayout;
    private LinearLayout buttonLookLayout;
    private TextView downUpNameView;
    private View downUpBackground;
    private TextView offOnNameView;
    private View offOnBackground;
    private TextView closeOpenNameView;
    private View closeOpenBackground;
    private View groupDivider;
    private TextView chooseGroupTitle;
    private TextView buttonNameTitle;
    private TextView pageTitle;
    /**
     * Filled by onCreateView in GROUP_IDS order. refreshGroupButtons reads index 9 as the tenth
     * slot.
     */
    private final ArrayList<ToggleButton> groupButtons = new ArrayList<ToggleButton>(10);
    /**
     * Group chosen for the item, or the literal "new" when saving must create a group.
     * refreshGroupButtons first sets it from the store, then onCheckedChanged or focusing the
     * group-name field change it, and onPause clears it.
     */
    private String groupId = "";
    /**
     * Id of the loaded item. loadItem sets it only when the item exists; onPause clears it, so
     * later focus callbacks and saves find no item.
     */
    private String thingId = "";
    /**
     * Name shown when the item was loaded (the sensor's own name for sensors). onClick and the
     * Done action put it back when the name field is left blank.
     */
    private String originalName = "";
    /**
     * Set by loadItem, and onResume() reads it after loadItem to decide whether to register the group
     * receiver.
     */
    private boolean isSensor = false;
    /**
     * Look to save: "onOff", "upDown" or "openClose" once a look button is clicked, otherwise the
     * item's stored buttonType as loaded.
     */
    private String buttonType;

    /**
     * Lets the static ThingGroupReceiver log under this class's tag.
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Hides the soft keyboard through the window token of nameEdit, which shares its window with
     * the other fields.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (nameEdit != null) {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    // user has pressed the save button - so save all data and return to the rename page
    private void saveChanges() {
        // Both inputs are trimmed, so a name of only spaces counts as empty below.
        final String name = nameEdit.getText().toString().trim();
        String proposedNewGroupName = groupNameEdit.getText().toString().trim();

        // The whole save holds the store lock, so the item, its group and the master data cannot
        // change between the reads and writes below.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            SceneItem thing = store.stores.thingStore.getItem(thingId);

            // The item may be gone from the store, or thingId may be "" after onPause. Outside
            // demo mode the method returns without leaving the page.
            if (thing == null) {
                Log.d(LOG_TAG, "Asked to save thing/sensor or group " + thingId + " but is doesn't exist");
                if (AppUtils.isDemo())
                    AppUtils.forwardToMain(getActivity(), "FragmentThingsRename", 0);
                return;
            }

            // Example: field "  " becomes "" after trim, so the item keeps its current stored
            // name.
            String proposedNewName = name;
            // if name is blank then use the original.
            if (proposedNewName.isEmpty()) {
                Log.d(LOG_TAG, "Asked to save thing/sensor " + thingId + " but name is empty - reverting name");
                proposedNewName = thing.name;
            }

            // save the new name.
            if (isSensor) {
                thing.name = proposedNewName;
                SensorData sensorData = new SensorData();
                sensorData.id = thing.sensor.id;
                sensorData.name = proposedNewName;

                ThingController.getInstance().sendSensor(getActivity(), sensorData);
                thing.doUpdate(getActivity());
                // In demo mode the change is also applied locally: the master data is copied with
                // update(store.masterData, null), the sensor's name is changed in the copy, and
                // the copy is applied.
                if (AppUtils.isDemo()) {
                    MasterData newMasterData = new MasterData();
                    newMasterData.update(store.masterData, null);
                    SensorData newSensorData = newMasterData.mySensors.sensors.get(thing.sensor.id);
                    if (newSensorData != null) {
                        newSensorData.name = proposedNewName;
                        store.applyMasterData(getContext(), newMasterData, false);
                    }
                }
            } else {
                Log.d(LOG_TAG, " Saving thing/group " + thingId + " as " + proposedNewName + " in group " + groupId);

                // A request is sent only when the name or the chosen look differs from the stored
                // item.
                if (!thing.name.equals(proposedNewName) || !thing.buttonType.equals(buttonType)) {
                    // if values have changed then send changes
                    if (thing.channelDipState.equals(8)) {
                        thing.buttonType = buttonType;
                    } else {
                        thing.buttonType = null;
                    }
                    // Writes the name and look into the item, clears its state and value, and
                    // hands it to ThingController.
                    updateItemName(getActivity(), thing, proposedNewName, buttonType);
                    if (AppUtils.isDemo()) {
                        // The demo copy is patched only when this id is in the master data's
                        // things map; the new name and look are then copied from the item.
                        if (store.masterData.myThings.things.get(thing.id) != null) {
                            MasterData newMasterData = new MasterData();
                            newMasterData.update(store.masterData, null);
                            ThingData thingData = newMasterData.myThings.things.get(thing.id);
                            if (thingData != null) {
                                thingData.buttonType = thing.buttonType;
                                thingData.name = thing.name;
                                store.applyMasterData(getContext(), newMasterData, false);
                                // After the new data is applied, the group state for this item id
                                // is checked again.
                                store.stores.thingStore.checkGroupState(getContext(), store, thing.id);
                            }
                        }
                    }
                }

                // Null means the store puts the item in no group; then the move below is skipped
                // even if a group was chosen.
                String currentGroup = store.stores.thingStore.getGroupIdOfItem(thingId);

                // A new group with no typed name gets the default; with 3 groups it is named
                // "Group 4".
                if ("new".equals(groupId) && proposedNewGroupName.isEmpty()) {
                    proposedNewGroupName = nextGroupName(store);
                }
                // A move happens only when the chosen group differs from the current one. 100 is
                // sent as the position.
                if (currentGroup != null && !currentGroup.equals(groupId)) {
                    moveThingToGroup(getActivity(), thing, groupId, 100, proposedNewGroupName);

                    if (AppUtils.isDemo()) {
                        MasterData newMasterData = new MasterData();
                        newMasterData.update(store.masterData, null);
                        // Demo copy of a new group: a fresh "m" id, the item's look, and state on
                        // only when value is exactly 100. If the name or look changed above,
                        // updateItemName set value to null, so the state becomes off.
                        if (groupId.equals("new")) {
                            ThingGroup thingGroup = new ThingGroup();
                            thingGroup.id = ThingController.getInstance().uniqueThingId("m");
                            thingGroup.name = proposedNewGroupName;
                            thingGroup.buttonType = thing.buttonType;
                            if (thing.value != null && thing.value == 100) {
                                thingGroup.state = ThingState.on;
                            } else {
                                thingGroup.state = ThingState.off;
                            }
                            newMasterData.myThings.groups.put(thingGroup.id, thingGroup);
                            newMasterData.myThings.groupsOrder.add(thingGroup.id);
                            // The item leaves the old group's order list and becomes the only
                            // entry in the new group's list.
                            ThingGroup oldGroup = newMasterData.myThings.groups.get(currentGroup);
                            if (oldGroup != null) {
                                oldGroup.thingsOrder.remove(thing.id);
                            }
                            thingGroup.thingsOrder.add(thing.id);

                        } else {
                            // For an existing target, the order lists change only when both groups
                            // exist in the copy; otherwise the copy is applied unchanged.
                            if (newMasterData.myThings.groups.get(currentGroup) != null && newMasterData.myThings.groups.get(groupId) != null) {
                                ThingGroup oldGroup = newMasterData.myThings.groups.get(currentGroup);
                                if (oldGroup != null) {
                                    oldGroup.thingsOrder.remove(thing.id);
                                }
                                ThingGroup newGroup = newMasterData.myThings.groups.get(groupId);
                                if (newGroup != null) {
                                    newGroup.thingsOrder.add(thing.id);
                                }
                            }
                        }
                        store.applyMasterData(getContext(), newMasterData, false);
                        // Membership of two groups may have changed, so the state of every group
                        // is checked again.
                        for (String key : store.masterData.myThings.groups.keySet()) {
                            store.stores.thingStore.checkGroupState(getContext(), store, key);
                        }
                    }
                }
            }
        }
        // Returns to the rename list after every save path that found the item, sensor or not.
        AppUtils.forwardToMain(getActivity(), "FragmentThingsRename", 0);
    }

    @Override
    public void onPause() {
        // thingId and groupId are cleared so callbacks that arrive after the pause find no item
        // and leave the fields unused.
        super.onPause();
        hideKeyboard();
        thingId = "";
        groupId = "";

        try {
            // Called even when onResume registered nothing, as for sensor items; an
            // IllegalArgumentException is logged and ignored.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(groupUpdateReceiver);
        } catch (IllegalArgumentException exception) {
            AppUtils.logException(exception);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // Item updates are unblocked in the store before the item is read.
            store.stores.thingStore.setBlockItemUpdates(getContext(), false);
        }
        if (nameEdit != null) {
            // The id comes from ActivityMain.fragmentMessage. loadItem must run first because the
            // branch below reads the isSensor value it sets.
            loadItem(ActivityMain.fragmentMessage.get());
        } else {
            // nameEdit is null only when onCreateView failed, so the page is left.
            AppUtils.forwardToMain(getActivity(), "FragmentThingsRename", 0);
        }

        // If loadItem found no item, isSensor keeps its previous value and the title follows it.
        if (pageTitle != null) {
            if (!isSensor) {
                final IntentFilter inf = new IntentFilter("com.renrilin.advantage.thingGroupUpdate");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupUpdateReceiver, inf);
                pageTitle.setText("rename button");
            } else {
                pageTitle.setText("rename sensor");
            }
        }

    }

    // called when user clicks on one of the buttons for choosing a group
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            final View aButton = buttonView;

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                int count = 0;
                for (ToggleButton button : groupButtons) {
                    SceneItem aGroup = store.stores.thingStore.getGroupByNumber(count);
                    if (aButton.equals(button)) {
                        button.setClickable(false);
                        if (aGroup == null) {
                            groupId = "new";
                        } else {
                            groupId = aGroup.id;
                        }
                    } else {
                        // not the button that has been checked
                        if (button.isChecked()) {
                            // a button other than the one set true has been set true - fix this
                            button.setChecked(false);
                            button.setClickable(true);
                            if (aGroup == null) {
                                setButtonLabel(button, "New");
                            } else {
                                setButtonLabel(button, aGroup.name);
                            }
                        }
                    }
                    count++;
                }
            }
            // A chosen button replaces any typed new-group name. Moving focus to the name field
            // makes the group field lose focus, and onFocusChange then restores its grey look
            // because it is empty.
            groupNameEdit.setText("");
            groupNameEdit.setBackgroundResource(R.drawable.round_button);
            nameEdit.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first puts originalName back into a blank name field and copies the name to
        // the three look previews.
        String proposedNewName = nameEdit.getText().toString().trim();
        if (proposedNewName.isEmpty()) {
            proposedNewName = originalName;
            nameEdit.setText(proposedNewName);
        }

        downUpNameView.setText(proposedNewName);
        offOnNameView.setText(proposedNewName);
        closeOpenNameView.setText(proposedNewName);

        switch (v.getId()) {
            // Group buttons only hide the keyboard here; onCheckedChanged handles the selection.
            case R.id.group1:
            case R.id.group2:
            case R.id.group3:
            case R.id.group4:
            case R.id.group5:
            case R.id.group6:
            case R.id.group7:
            case R.id.group8:
            case R.id.group9:
            case R.id.group10:
                hideKeyboard();
                break;

            // Look buttons save the type that saveChanges will compare and send, and show its
            // preview.
            case R.id.button_layout_off_on:
                buttonType = "onOff";
                showButtonLook(buttonType);
                break;

            case R.id.button_layout_down_up:
                buttonType = "upDown";
                showButtonLook(buttonType);
                break;

            case R.id.button_layout_close_open:
                buttonType = "openClose";
                showButtonLook(buttonType);
                break;

            case R.id.btnCancel:

                // navigate back without saving
                AppUtils.forwardToMain(getActivity(), "FragmentThingsRename", R.anim.slide_out_left);
                break;

            case R.id.btnSave:
                saveChanges();
                break;

            // Other clicks, such as those from the two edit fields registered in onCreateView, are
            // ignored.
            default:
                return;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            SceneItem dataStoreItem = store.stores.thingStore.getItem(thingId);
            // The item can be missing, for example after onPause cleared thingId; then focus
            // changes do nothing.
            if (dataStoreItem == null) {
                Log.d(LOG_TAG, "onFocusChange - dataStoreItem is null!");
                return;
            }

            switch (v.getId()) {
                case R.id.editName:
                    // On leaving the name field, a blank name falls back to the stored item name,
                    // and the previews are updated.
                    if (!hasFocus) {
                        String proposedNewName = nameEdit.getText().toString().trim();
                        if (proposedNewName.isEmpty()) {
                            nameEdit.setText(dataStoreItem.name);
                            proposedNewName = dataStoreItem.name;
                        }
                        downUpNameView.setText(proposedNewName);
                        offOnNameView.setText(proposedNewName);
                        closeOpenNameView.setText(proposedNewName);
                    }
                    break;

                case R.id.editGroup:
                    // Focusing the new-group field unchecks and unlocks every group button and
                    // sets groupId to "new". It also highlights the field and suggests the next
                    // default name, such as "Group 3" when two groups exist.
                    if (hasFocus) {
                        // user has selected the enter new group
                        for (ToggleButton button : groupButtons) {
                            if (button.isChecked()) {
                                button.setChecked(false);
                            }
                            if (!button.isClickable()) {
                                button.setClickable(true);
                            }
                        }

                        v.setBackgroundResource(R.drawable.round_button_purple_pressed);
                        EditText editText = (EditText) v;
                        editText.setTextColor(getResources().getColor(R.color.white));
                        groupId = "new";
                        // default suggested group name
                        if (groupNameEdit.getText().toString().isEmpty()) {
                            groupNameEdit.setText(nextGroupName(store));
                        }
                        groupNameEdit.selectAll();
                    } else {
                        // Leaving the field empty only restores its look. groupId stays "new", so
                        // saveChanges fills in the default name.
                        if (groupNameEdit.getText().toString().isEmpty()) {
                            v.setBackgroundResource(R.drawable.round_button);
                            EditText editText = (EditText) v;
                            editText.setTextColor(getResources().getColor(R.color.darkgrey));
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Does nothing when the id is not in the store, leaving thingId and the views as they were.
     */
    private void loadItem(String theThingId) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            SceneItem dataStoreItem = store.stores.thingStore.getItem(theThingId);
            if (dataStoreItem == null) {
                return;
            }
            // Item type 4 is treated as a sensor; every other type as a thing.
            if (dataStoreItem.itemType == 4) {
                isSensor = true;
            } else {
                isSensor = false;
            }
            nameEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);

            thingId = theThingId;
            if (isSensor) {
                nameEdit.setText(dataStoreItem.sensor.name);
                originalName = dataStoreItem.sensor.name;

                // Sensors hide the group controls and both look layouts.
                groupLayout.setVisibility(View.GONE);
                newGroupLayout.setVisibility(View.GONE);
                groupDivider.setVisibility(View.GONE);
                chooseGroupTitle.setVisibility(View.GONE);
                buttonNameTitle.setText("Enter the sensor name:  ");
                chooseButtonLookLayout.setVisibility(View.INVISIBLE);
                buttonLookLayout.setVisibility(View.INVISIBLE);

            } else {
                // Items of type 7 hide the group button grid. refreshGroupButtons below may still
                // show the new-group field.
                if (dataStoreItem.type == 7) {
                    groupLayout.setVisibility(View.GONE);
                } else {
                    groupLayout.setVisibility(View.VISIBLE);
                }
                nameEdit.setText(dataStoreItem.name);
                downUpNameView.setText(dataStoreItem.name);
                offOnNameView.setText(dataStoreItem.name);
                closeOpenNameView.setText(dataStoreItem.name);

                originalName = dataStoreItem.name;
                groupNameEdit.setText("");
                // Done on the group-name field hides the keyboard. Returning false lets the
                // default Done handling run as well.
                groupNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_DONE:
                                hideKeyboard();
                                break;
                        }
                        return false;
                    }
                });

                groupNameEdit.setOnFocusChangeListener(this);
                // Sets groupId from the store and checks the item's current group button.
                refreshGroupButtons(store.stores);
                buttonType = dataStoreItem.buttonType;
                // The look chooser and previews are shown only when channelDipState is 8;
                // buttonType is still loaded either way.
                if (dataStoreItem.channelDipState.equals(8)) {
                    chooseButtonLookLayout.setVisibility(View.VISIBLE);
                    buttonLookLayout.setVisibility(View.VISIBLE);
                    showButtonLook(buttonType);
                } else {
                    chooseButtonLookLayout.setVisibility(View.INVISIBLE);
                    buttonLookLayout.setVisibility(View.INVISIBLE);
                }
            }
            // Selects the loaded name so typing replaces it.
            nameEdit.selectAll();
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        // Done on the name field hides the keyboard, puts back originalName if the
                        // field is blank, and updates the previews.
                        case EditorInfo.IME_ACTION_DONE:

                            hideKeyboard();
                            String proposedNewName = nameEdit.getText().toString().trim();
                            if (proposedNewName.isEmpty()) {
                                proposedNewName = originalName;
                                nameEdit.setText(originalName);
                            }
                            downUpNameView.setText(proposedNewName);
                            offOnNameView.setText(proposedNewName);
                            closeOpenNameView.setText(proposedNewName);
                            break;
                    }
                    return false;
                }
            });
            nameEdit.setOnFocusChangeListener(this);
        }
    }

    /**
     * Shows only the preview background for the given type. Any other string leaves all three as
     * they were.
     */
    private void showButtonLook(String theButtonType) {
        if (theButtonType.equals("onOff")) {
            offOnBackground.setVisibility(View.VISIBLE);
            downUpBackground.setVisibility(View.INVISIBLE);
            closeOpenBackground.setVisibility(View.INVISIBLE);
        } else if (theButtonType.equals("openClose")) {
            offOnBackground.setVisibility(View.INVISIBLE);
            downUpBackground.setVisibility(View.INVISIBLE);
            closeOpenBackground.setVisibility(View.VISIBLE);
        } else if (theButtonType.equals("upDown")) {
            offOnBackground.setVisibility(View.INVISIBLE);
            downUpBackground.setVisibility(View.VISIBLE);
            closeOpenBackground.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_things_rename_single_thing, container, false);

        // A missing view throws NullPointerException, which is reported. The later fields then
        // stay null and rootView is still returned, which is why onResume() and hideKeyboard check
        // nameEdit.
        try {
            nameEdit = rootView.findViewById(R.id.editName);
            nameEdit.setOnClickListener(this);
            nameEdit.setSelectAllOnFocus(true);

            groupNameEdit = rootView.findViewById(R.id.editGroup);
            groupNameEdit.setOnClickListener(this);
            groupNameEdit.setSelectAllOnFocus(true);

            rootView.findViewById(R.id.btnSave).setOnClickListener(this);
            rootView.findViewById(R.id.btnCancel).setOnClickListener(this);

            groupLayout = rootView.findViewById(R.id.thing_rename_group_layout);
            groupDivider = rootView.findViewById(R.id.dividerChooseGroup);
            chooseGroupTitle = rootView.findViewById(R.id.titleChooseGroup);
            buttonNameTitle = rootView.findViewById(R.id.titleButtonName);
            pageTitle = rootView.findViewById(R.id.titlePage);

            // groupButtons is final and survives view recreation, so it is cleared before the new
            // buttons are added.
            groupButtons.clear();
            for (int id : GROUP_IDS) {
                ToggleButton aButton = rootView.findViewById(id);
                aButton.setOnCheckedChangeListener(this);
                aButton.setOnClickListener(this);

                // Appends at the end, keeping the same order as GROUP_IDS.
                groupButtons.add(groupButtons.size(), aButton);
            }
            newGroupLayout = rootView.findViewById(R.id.thing_rename_new_group);

            chooseButtonLookLayout = rootView.findViewById(R.id.thing_choose_button_look_layout);
            buttonLookLayout = rootView.findViewById(R.id.button_look_layout);
            Button downUpButton = rootView.findViewById(R.id.button_layout_down_up);
            downUpButton.setOnClickListener(this);
            Button offOnButton = rootView.findViewById(R.id.button_layout_off_on);
            offOnButton.setOnClickListener(this);
            Button closeOpenButton = rootView.findViewById(R.id.button_layout_close_open);
            closeOpenButton.setOnClickListener(this);

            // Each look is a separate container whose children share the ids thing_name and
            // background_image_outer, so they are looked up inside each container.
            ConstraintLayout downUpLook = rootView.findViewById(R.id.button_look_down_up);
            downUpNameView = downUpLook.findViewById(R.id.thing_name);
            downUpBackground = downUpLook.findViewById(R.id.background_image_outer);

            ConstraintLayout offOnLook = rootView.findViewById(R.id.button_look_off_on);
            offOnNameView = offOnLook.findViewById(R.id.thing_name);
            offOnBackground = offOnLook.findViewById(R.id.background_image_outer);
            ConstraintLayout closeOpenLook = rootView.findViewById(R.id.button_look_close_open);
            closeOpenNameView = closeOpenLook.findViewById(R.id.thing_name);
            closeOpenBackground = closeOpenLook.findViewById(R.id.background_image_outer);

        } catch (NullPointerException exception) {
            AppUtils.reportException(exception);
        }

        return rootView;
    }

    /**
     * Default name from the count only; with 3 groups it returns "Group 4". It is not checked
     * against existing names.
     */
    private String nextGroupName(MasterStore store) {
        return "Group " + (store.stores.thingStore.numberOfGroups() + 1);
    }

    private void refreshGroupButtons(AppData appData) {
        // Null when the store puts the item in no group; then no button is checked below.
        groupId = appData.thingStore.getGroupIdOfItem(thingId);
        int count = 0;
        for (ToggleButton button : groupButtons) {
            // A position with a group is shown, labelled and checked when it is the item's group;
            // checking it runs onCheckedChanged, which locks it. A position without a group is
            // hidden. Empty slots in the same run of three as the last group keep their space, and
            // later runs collapse. Example with 4 groups: positions 4 and 5 give 1 > 1, which is
            // false, so they are INVISIBLE; position 6 gives 2 > 1, so it is GONE.
            SceneItem groupItem = appData.thingStore.getGroupByNumber(count);
            if (groupItem == null) {
                if (count / 3 > appData.thingStore.numberOfGroups() / 3) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.INVISIBLE);
                }
            } else {
                // button exists for this group number
                button.setVisibility(View.VISIBLE);
                setButtonLabel(button, groupItem.name);

                if (groupItem.id.equals(groupId)) {
                    button.setChecked(true);
                }
            }
            count++;
        }
        // can't add more than 10 groups
        if (appData.thingStore.getGroupByNumber(9) == null) {
            groupButtons.get(9).setVisibility(View.GONE);
            newGroupLayout.setVisibility(View.VISIBLE);
        } else {
            newGroupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * ToggleButton replaces its text with textOn or textOff when its checked state changes, so all
     * three are set to keep the label.
     */
    private void setButtonLabel(ToggleButton aButton, String labelText) {
        aButton.setText(labelText);
        aButton.setTextOff(labelText);
        aButton.setTextOn(labelText);
    }

    /**
     * Writes the new name and look into the local item and clears its state and value before
     * ThingController reads the item.
     */
    private void updateItemName(Context context, SceneItem thing, String newName, String butType) {
        thing.name = newName;
        thing.state = null;
        thing.value = null;
        thing.buttonType = butType;
        ThingController myThingController = ThingController.getInstance();
        myThingController.resetThingNameAndButtonType(context, thing);

    }

    /**
     * For "new", creates the group locally with a fresh "m" id, adds the item to it, and prepares
     * a create request. The move request is always prepared. For item t1, new group g named Group
     * 3, and level 100, the requests are "id=g&name=Group 3" and then
     * "id=t1&groupId=g&position=100". Both requests are sent after the lock is released.
     */
    private void moveThingToGroup(Context context, SceneItem item, String itemGroupId, int level, String newGroupNameProposed) {
        String createNewGroupCommand = null;
        String createNewGroupPramas = null;
        String updateGroupCommand;
        String updateGroupParams;

        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            String groupName = newGroupNameProposed;
            if (itemGroupId.equals("new")) {
                // add new group to this thing
                ThingGroup thingGroup = new ThingGroup();
                itemGroupId = ThingController.getInstance().uniqueThingId("m");
                thingGroup.id = itemGroupId;
                thingGroup.name = groupName;
                store.stores.thingStore.addGroup(new SceneItem(thingGroup));
                store.stores.thingStore.addItemToGroup(item.id, itemGroupId);
                createNewGroupCommand = "setNewGroupThingName";
                createNewGroupPramas = "id=" + itemGroupId + "&name=" + groupName;
            }
            updateGroupCommand = "setThingToGroupThing";
            updateGroupParams = "id=" + item.id + "&groupId=" + itemGroupId + "&position=" + level;
        }
        if (createNewGroupCommand != null) {
            Log.d(LOG_TAG, createNewGroupCommand + "?" + createNewGroupPramas);
            AppUtils.sendRequest(context, createNewGroupCommand, createNewGroupPramas);
        }

        Log.d(LOG_TAG, updateGroupCommand + "?" + updateGroupParams);
        AppUtils.sendRequest(context, updateGroupCommand, updateGroupParams);
    }

    /**
     * Static, so the receiver carries no implicit reference to the fragment.
     */
    private static class ThingGroupReceiver extends BroadcastReceiver {

        private final WeakReference<ThingRenameFragment> fragmentRef;

        ThingGroupReceiver(ThingRenameFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            ThingRenameFragment fragment = fragmentRef.get();
            // The fragment has already been collected, so there is nothing to refresh.
            if (fragment == null) {
                return;
            }

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();

                String action = intent.getAction();
                if (action != null) {
                    // Only the group-update action refreshes the group buttons, and it does so
                    // under the store lock.
                    switch (action) {
                        case "com.renrilin.advantage.thingGroupUpdate":
                            fragment.refreshGroupButtons(store.stores);
                            break;
                    }
                } else {
                    Log.d(ThingRenameFragment.getLogTag(), "Warning null intent.getAction");
                }
            }
        }
    }

}
