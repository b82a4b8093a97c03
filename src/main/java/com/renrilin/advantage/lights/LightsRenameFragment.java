package com.renrilin.advantage.lights;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Screen for renaming a light or group and moving a light between up to ten groups. A selected
 * group id of "new" asks for a group to be created on save.
 */
public class LightsRenameFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
    View.OnFocusChangeListener {

    private static final String TAG = LightsRenameFragment.class.getSimpleName();
    // array of group buttons so we can update labels or remove them
    private final ArrayList<ToggleButton> groupButtons = new ArrayList<>(10);
    /**
     * Exactly ten buttons. Button i stands for getGroupByNumber(i), so this order must follow
     * group order.
     */
    private static final int[] GROUP_IDS  = { R.id.group1, R.id.group2, R.id.group3, R.id.group4, R.id.group5,
                R.id.group6, R.id.group7, R.id.group8, R.id.group9, R.id.group10 };

    private View groupLayout;
    private LinearLayout newGroupLayout;
    private EditText sceneNameEdit;
    private EditText groupNameEdit;
    // tracks changes to the lights system
    private final LightRenameReceiver receiver = new LightRenameReceiver(this);
    /**
     * Empty before a light loads. Otherwise it holds a group id, or "new" to request a new group.
     */
    private String selectedGroupId = "";
    private String lightId = "";


    /**
     * Light state updates reload the screen and group updates refresh the buttons, both under the
     * MasterStore lock.
     */
    private static class LightRenameReceiver extends BroadcastReceiver {

        private final WeakReference<LightsRenameFragment> fragmentRef;
        LightRenameReceiver(LightsRenameFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            LightsRenameFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.renrilin.advantage.lightStateUpdate": {
                            String roomId = intent.getStringExtra("roomId");
                            // An unknown roomId is only logged.
                            if (masterStore.stores.lightStore.getLight(roomId) != null) {
                                // work out type if it doesn't have one
                                if (masterStore.stores.lightStore.getLight(roomId).type == null)
                                    masterStore.stores.lightStore.getLight(roomId).workOutType();
                                int type = masterStore.stores.lightStore.getLight(roomId).type;
                                // Only types 2 and 3 reload the screen. Other types are ignored.
                                if ((type == 2) || (type == 3)) {
                                    Log.d(TAG, "Updating rename screen with "+roomId);
                                    fragment.loadLight(roomId);
                                }
                            } else
                                Log.d(TAG, "null dataLight:"+roomId);
                            break;
                        }
                        case "com.renrilin.advantage.lightGroupUpdate":
                            fragment.updateGroupButtons(masterStore.stores);
                            break;
                    }
                } else
                    Log.d(TAG, "Warning null intent.getAction" );
            }
        }
    }

    /**
     * Fills the inputs from the stored light and highlights its group. An unknown id leaves the
     * screen unchanged.
     */
    private void loadLight(String roomId) {

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light dataLight = masterStore.stores.lightStore.getLight(roomId);
            if (dataLight == null)
                return;     // in case of lost sync with store do a no op

            // hide the ability to change a group if its a group rather than a light
            if (dataLight.type == 1)
                groupLayout.setVisibility(View.GONE);
            else
                groupLayout.setVisibility(View.VISIBLE);

            // load name edit box and hit the keyboard
            sceneNameEdit.requestFocus();
            InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(sceneNameEdit, InputMethodManager.SHOW_IMPLICIT);
            sceneNameEdit.setText(dataLight.name);
            sceneNameEdit.selectAll();
            // Done on either edit box saves straight away.
            sceneNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                        saveLight();
                    return false;   // let the event be handled further
                                    // to close the keyboard
                }});
            sceneNameEdit.setOnFocusChangeListener(this);

            groupNameEdit.setText("");
            groupNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                        saveLight();
                    return false;   // let the event be handled further
                    // to close the keyboard
                }});
            groupNameEdit.setOnFocusChangeListener(this);

            // now set highlight the group that fits
            lightId = roomId;
            updateGroupButtons(masterStore.stores);
        }
    }


    /*
     make sure the display inputs are back to default
     */

    private void resetInputs() {
        // Clears the ids, so focus changes and saves find no light until loadLight runs again.
        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (sceneNameEdit != null)
            imgr.hideSoftInputFromWindow(sceneNameEdit.getWindowToken(), 0);
        lightId =  "";
        selectedGroupId =  "";
    }

    /**
     * Both boxes are read before locking. An empty light name keeps the stored name, and an empty
     * new group name is replaced by a generated one.
     */
    private void saveLight() {
        String updatedLightName = sceneNameEdit.getText().toString().trim();
        String updatedNewGroupName = groupNameEdit.getText().toString().trim();

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light dataLight = masterStore.stores.lightStore.getLight(lightId);
            if (dataLight == null) {
                Log.d(TAG, "Asked to save light or group " + lightId + " but is doesn't exist");
                // A missing light returns to the wizard only in demo mode. Otherwise the screen
                // stays as it is.
                if (AppUtils.isDemo())
                    AppUtils.forwardToMain(getActivity(), "FragmentLightsWizard", 0);
                return;
            }
            if (updatedLightName.isEmpty()) {
                Log.d(TAG, "Asked to save light " + lightId + " but name is empty - reverting name");
                updatedLightName = dataLight.name;
            }

            Log.d(TAG, " Saving light/group " + lightId + " as " + updatedLightName + " in group " + selectedGroupId);

            // do requested naming change
            if (!dataLight.name.equals(updatedLightName))
                renameLight(getActivity(), dataLight, updatedLightName);

            // now do requested group change or name change
            String originalGroupId;
            // A null original group leaves membership untouched, even when "new" was picked.
            originalGroupId = masterStore.stores.lightStore.getGroupIdOfLight(lightId);
            // if using generated group name generate the group name by position we are adding group
            if ("new".equals(selectedGroupId) && updatedNewGroupName.isEmpty())
                updatedNewGroupName =  generateNewGroupName(masterStore);
            // only reassign when the light is moved to a different group
            if ((originalGroupId != null) && !originalGroupId.equals(selectedGroupId))
                assignLightToGroup(getActivity(), dataLight, selectedGroupId, 100, updatedNewGroupName);
        }
        // Every path past the missing light check returns to the wizard, whether or not anything
        // changed.
        AppUtils.forwardToMain(getActivity(), "FragmentLightsWizard", 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        resetInputs();

        // unregister broadcast listener
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {AppUtils.logException(e); }

    }

    @Override
    public void onResume() {
        super.onResume();
        // light updates are possible again if they were blocked
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(getContext(), false);
        }

        // Both light state and group updates are listened for while resumed.
        IntentFilter updateIntent = new IntentFilter("com.renrilin.advantage.lightStateUpdate");
        updateIntent.addAction("com.renrilin.advantage.lightGroupUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, updateIntent);

        // A null edit box means there is no view to load into, so the screen goes back to the
        // wizard instead.
        if (sceneNameEdit != null)
            loadLight(ActivityMain.fragmentMessage.get());
        else
            AppUtils.forwardToMain(getActivity(), "FragmentLightsWizard", 0);
    }

    // This represents a check selection from the user
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks are ignored. A check makes this button the only selected one and not clickable.
        if (isChecked) {
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                // index keeps each button paired with the group at the same position.
                int index = 0;
                for (ToggleButton button : groupButtons) {
                    Light dataLight = masterStore.stores.lightStore.getGroupByNumber(index);
                    if (buttonView.equals(button)) {
                        // take actions for the selected item
                        button.setClickable(false);
                        // if its not a group we set a value that will trigger a create new group event

                        if (dataLight == null)
                            selectedGroupId = "new";
                        else
                            selectedGroupId = dataLight.id;
                    } else {
                        // take actions for the non selected item
                        if (button.isChecked()) {
                            // Only the previously checked button is reset. Its label returns to
                            // "New" or the group name.
                            button.setChecked(false);
                            button.setClickable(true);
                            if (dataLight == null)
                                setButtonLabel(button, "New");
                            else
                                setButtonLabel(button, dataLight.name);
                        }
                    }
                    index = index + 1;
                }
            }
            // clear new group name and take focus off new group box
            groupNameEdit.setText("");
            // Picking a button empties the new group box and restores its plain background.
            groupNameEdit.setBackgroundResource(R.drawable.round_button);
            sceneNameEdit.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing focus before requesting it makes onFocusChange run again even if the box
        // already had focus.
        switch (v.getId()) {
            case R.id.editScene:
                sceneNameEdit.clearFocus();
                sceneNameEdit.requestFocus();
                break;
            case R.id.editGroup:
                groupNameEdit.clearFocus();
                groupNameEdit.requestFocus();
                break;
            case R.id.btnSave:
                saveLight();
                break;
            case R.id.btnCancel:
                AppUtils.forwardToMain(getActivity(), "FragmentLightsWizard", R.anim.slide_out_left);
                break;
        }
    }

    /*
    Tracks focus on the edit boxes to keep the group selection and the light name consistent
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Focus events before a light is loaded, when lightId is empty, find no light and
            // return.
            Light dataLight = masterStore.stores.lightStore.getLight(lightId);
            if (dataLight == null) {
                Log.d(TAG, "onFocusChange - dataLight is null!");
                return;
            }

            // if coming into edit group make sure the new group radio button capture is highlighted
            switch (v.getId()) {
                case R.id.editGroup:
                    if (hasFocus) {
                        // a single button selection clears all others as these are radio buttons
                        for (ToggleButton button : groupButtons) {
                            // deselect and allow it to be clicked again
                            button.setChecked(false);
                            button.setClickable(true);
                        }
                        // Orange marks the new group box as the active choice.
                        v.setBackgroundResource(R.drawable.round_button_orange_pressed);
                        selectedGroupId = "new";

                        // An empty box gets a generated name, for example "Group 4" when three
                        // groups exist.
                        if (groupNameEdit.getText().toString().isEmpty())
                            groupNameEdit.setText(generateNewGroupName(masterStore));
                        groupNameEdit.selectAll();
                    } else {
                        // exiting new group with no name so lets restore default UI look
                        if (groupNameEdit.getText().toString().isEmpty() && "new".equals(selectedGroupId)) {
                            v.setBackgroundResource(R.drawable.round_button);
                            // Falls back to the first button. Checking it runs onCheckedChanged,
                            // which resets selectedGroupId from "new".
                            groupButtons.get(0).setChecked(true);
                            groupButtons.get(0).setClickable(false);
                        }
                    }
                    break;
                case R.id.editScene:
                    // if leaving scene edit make sure scene name is not empty and if so reset it to current name value
                    if (!hasFocus) {
                        if (sceneNameEdit.getText().toString().trim().isEmpty())
                            sceneNameEdit.setText(dataLight.name);
                    }
                    break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lights_rename_light, container, false);
        try {
            // light name UI management
            sceneNameEdit = view.findViewById(R.id.editScene);
            sceneNameEdit.setOnClickListener(this);
            sceneNameEdit.setSelectAllOnFocus(true);

            groupNameEdit = view.findViewById(R.id.editGroup);
            groupNameEdit.setOnClickListener(this);
            groupNameEdit.setSelectAllOnFocus(true);

            View clickButton = view.findViewById(R.id.btnSave);
            clickButton.setOnClickListener(this);
            clickButton = view.findViewById(R.id.btnCancel);
            clickButton.setOnClickListener(this);

            groupLayout = view.findViewById(R.id.light_rename_group_layout);
            // Cleared so a recreated view does not append a second set of buttons.
            groupButtons.clear();
            for (int groupId : GROUP_IDS) {
                ToggleButton button = view.findViewById(groupId);
                button.setOnCheckedChangeListener(this);
                // Appends in GROUP_IDS order, keeping button i paired with group i.
                groupButtons.add(groupButtons.size(), button);
            }
            newGroupLayout = view.findViewById(R.id.light_rename_new_group);
        } catch (NullPointerException e) {AppUtils.reportException(e); }
        return view;
    }


    /**
     * Numbered by count: three existing groups give "Group 4".
     */
    private String generateNewGroupName(MasterStore masterStore)  {
        return "Group "+(masterStore.stores.lightStore.numberOfGroups()+1);
    }

    /**
     * Selects the light's current group and shows one labelled button per existing group.
     */
    private void updateGroupButtons(final AppData storeData) {
        selectedGroupId = storeData.lightStore.getGroupIdOfLight(lightId);
        int index = 0;
        // cycle through the buttons and update them based on the available groups
        for (ToggleButton button : groupButtons) {
            final Light dataLight = storeData.lightStore.getGroupByNumber(index);
            if (dataLight == null) {
                // hide unused rows of three buttons, ghost unused buttons in the last used row
                if (index / 3 > (storeData.lightStore.numberOfGroups())  / 3)
                    button.setVisibility(View.GONE);
                else
                    button.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
                setButtonLabel(button, dataLight.name);
                // Only the matching button is checked here. Checking it also runs
                // onCheckedChanged.
                if (dataLight.id.equals(selectedGroupId))
                    button.setChecked(true);
            }
            index = index + 1;
        }
        // add or remove new group button. Show it if there is less than 10 groups
        // remember. indexing starts at 0
        if (storeData.lightStore.getGroupByNumber(9) == null) {
            groupButtons.get(9).setVisibility(View.GONE);
            newGroupLayout.setVisibility(View.VISIBLE);
        } else
            newGroupLayout.setVisibility(View.GONE);
    }

    /**
     * All three texts are set so the label stays the same whether the button is on or off.
     */
    private void setButtonLabel(ToggleButton button, String label) {
        button.setText(label);
        button.setTextOff(label);
        button.setTextOn(label);
    }




    /**
     * Send a rename action and update local data so UI updates look ok before comms
     * @param context     android context for building comms
     * @param theData     the data updated by the change
     * @param newName     the name of the data if its changing
     */
    private void renameLight(Context context, Light theData, String newName) {
        // setup local name change and command to core
        // this will get overridden in an update but makes this fragments users experience better
        theData.name = newName;
        // blank out state so its not used if we use this cached version to overwrite server content
        theData.state = null;
        theData.value = null;
        theData.relay = null;
        LightCommandSender.getInstance().setLightName(context, theData);
    }

    // update a light as to their membership of a group. This also creates the group if needed
    private void assignLightToGroup(Context context, Light theLight, String groupId, int position, String newGroupName) {
        String params;
        String params2 = null;
        String action;
        String action2 = null;

        // Requests are built under the lock and sent after it is released.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            // if selection is "new" then we have to create a new group
            if (groupId.equals("new")) {
                Light newGroup = new Light();
                String newGroupId = LightCommandSender.getInstance().generateUniqueLightId("g");
                newGroup.id = newGroupId;
                newGroup.workOutType();
                newGroup.name = newGroupName;
                // so that UI has group available to refer to
                masterStore.stores.lightStore.addGroup(newGroup);
                masterStore.stores.lightStore.addLightToGroup(theLight.id, newGroupId);
                action2 = "setLightNewGroupName";
                params2 = "id=" + newGroupId + "&name=" + newGroupName;
                // From here the assignment uses the generated id instead of "new".
                groupId = newGroupId;
            }
            action = "setLightToGroup";
            params = "id=" + theLight.id + "&groupId=" + groupId + "&position=" + position;

        }
        // The new group's name request is sent before the light is assigned to it.
        if (action2 != null) {
            Log.d(TAG, action2 + "?" + params2);
            AppUtils.sendRequest(context, action2, params2);
        }
        Log.d(TAG, action + "?" + params);
        AppUtils.sendRequest(context, action, params);



    }



}
