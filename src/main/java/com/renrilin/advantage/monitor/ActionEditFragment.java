/*
 * Lets the user pick the lights, things and aircons that a monitor's auto action will set, shown
 * in a grid fed by the scene store's shared item list. onCreateView binds the adapter to that
 * list, empties it and posts a short-delayed task that rebuilds it. The MyAir, MyPlace and
 * MyLights rows write their flags into the scene store and post a repopulate task the same way.
 * Save turns the enabled items and the three flags into the edited monitor's actions and returns
 * to "FragmentMonitorEdit". Each read or write of the MasterStore singleton happens under a lock
 * on MasterStore.class, and onCreateView must run before onResume and onClick, which use the views
 * and adapter it sets.
 */
package com.renrilin.advantage.monitor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.ActionsData;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SceneStore2;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.scenes.SceneEditAdapter;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onCreateView; onResume and onPause register and unregister its store listener in
     * pairs, so both assume the view already exists.
     */
    private  SceneEditAdapter adapter;
    /**
     * After onCreateView this is the very list held in sceneStore.itemsAndGroupsForScene, not a
     * copy, so clearing it here empties the store's list and the posted tasks fill the list the
     * adapter shows.
     */
    private  ArrayList<SceneItem> sceneItems = new ArrayList<>();
    /**
     * Both tasks are posted rather than run inline, 10 ms after the list is cleared and the
     * adapter attached.
     */
    private final InitSceneItemsTask initTask = new InitSceneItemsTask();
    private final RepopulateSceneTask repopulateTask = new RepopulateSceneTask();
    /**
     * Static, so one queue is shared by every instance of this fragment;
     * removeCallbacksAndMessages(null) on it drops pending tasks posted by any of them.
     */
    private  static final Handler handler = new Handler();

    private Button backButton;
    private Button saveButton;
    private TextView actionNameText;
    private LinearLayout myAirLayout;
    private CheckBox myAirCheckBox;
    private LinearLayout myPlaceLayout;
    private CheckBox myPlaceCheckBox;
    private LinearLayout myLightsLayout;
    private CheckBox myLightsCheckBox;
    private LinearLayout spotifyLayout;
    private CheckBox spotifyCheckBox;


    public ActionEditFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds the scene store's item list for the current category flags, taking the MasterStore
     * lock like the rest of this class.
     */
    private static class RepopulateSceneTask implements Runnable {
        @Override
        public void run() {
            synchronized (MasterStore.class) {
                MasterStore master = MasterStore.getInstance();
                master.stores.sceneStore.repopulateStoreItemsAndGroupsForSceneEdit();
            }
        }
    }

    /**
     * Called after a category box changes; the list is emptied and the adapter told at once, so
     * the grid goes blank until the repopulate task refills it.
     */
    private void reloadItems() {
        sceneItems.clear();
        adapter.notifyDataSetChanged();
        // Cancels any init or repopulate task still waiting, so a quick run of toggles yields a
        // single rebuild from the latest flags.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(repopulateTask, 10);
    }

    /**
     * Builds the item list afresh, passing false to initStoreItemsAndGroupsForScene, then rechecks
     * each item's group included state against the new list.
     */
    private static class InitSceneItemsTask implements Runnable {
        @Override
        public void run() {
            synchronized (MasterStore.class) {
                MasterStore master = MasterStore.getInstance();
                master.stores.sceneStore.initStoreItemsAndGroupsForScene(false);
                // The whole pass runs while the lock is held, so other locked code in this class
                // waits until every item has been checked.
                for (SceneItem item: master.stores.sceneStore.itemsAndGroupsForScene) {
                    master.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the adapter stops taking store updates while
        // the fragment is paused.
        adapter.unregisterStoreListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        adapter.registerStoreListener();

        boolean hasAircons = false;
        boolean hasLights = false;
        boolean hasThings = false;

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // A null Boolean flag counts as false; the null check comes first so unboxing never
            // sees null.
            if (master.masterData.system.hasAircons != null && master.masterData.system.hasAircons) {
                hasAircons = true;
            }
            if (master.masterData.system.hasLights != null && master.masterData.system.hasLights) {
                hasLights = true;
            }
            // A things-light system also counts as having lights, so either flag shows the
            // MyLights row; hasThingsBOG alone shows MyPlace.
            if (master.masterData.system.hasThingsLight != null && master.masterData.system.hasThingsLight) {
                hasLights = true;
            }
            if (master.masterData.system.hasThingsBOG != null && master.masterData.system.hasThingsBOG) {
                hasThings = true;
            }

            // Rows are only made visible here, never hidden, so a row shown once stays visible for
            // the life of this view.
            if (hasAircons) {
                myAirLayout.setVisibility(View.VISIBLE);
            }
            if (hasLights) {
                myLightsLayout.setVisibility(View.VISIBLE);
            }
            if (hasThings) {
                myPlaceLayout.setVisibility(View.VISIBLE);
            }

            MonitorEditStore editStore = master.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;

            // Example: the name "Garage" gives "Auto Action - Garage"; a null name gives just
            // "Auto Action".
            String title;
            if (monitorData.name != null) {
                title = "Auto Action - " + monitorData.name;
            } else {
                title = "Auto Action";
            }
            actionNameText.setText(title);

            SceneStore2 sceneStore = master.stores.sceneStore;

            // The boxes are reset from the scene store flags on each resume, so choices made
            // before a pause are shown again.
            myAirCheckBox.setChecked(sceneStore.myAirSelected);
            myPlaceCheckBox.setChecked(sceneStore.myPlaceSelected);
            myLightsCheckBox.setChecked(sceneStore.myLightsSelected);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_action_edit, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recycler_view_action_edit);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager;
        // The span count comes from integer resources, one for landscape and one for portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_horizontal_edit_scene));
        } else {
            gridLayoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_portrait));
        }
        recyclerView.setLayoutManager(gridLayoutManager);

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneStore2 sceneStore = master.stores.sceneStore;
            // The fragment keeps the store's own list, and clearing it drops whatever an earlier
            // screen left before initTask rebuilds it.
            sceneItems = sceneStore.itemsAndGroupsForScene;
            sceneItems.clear();
        }

        adapter = new SceneEditAdapter(gridLayoutManager, sceneItems);

        // Clears pending tasks from any earlier instance before scheduling the initial build.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(initTask, 10);

        recyclerView.setAdapter(adapter);

        actionNameText = v.findViewById(R.id.autoActionNameTxt);

        myAirLayout =  v.findViewById(R.id.myair_checkbox);
        myAirLayout.setOnClickListener(this);
        myAirCheckBox = v.findViewById(R.id.myair_checkbox_image);

        myPlaceLayout =  v.findViewById(R.id.myplace_checkbox);
        myPlaceLayout.setOnClickListener(this);
        myPlaceCheckBox = v.findViewById(R.id.myplace_checkbox_image);

        myLightsLayout = v.findViewById(R.id.mylights_checkbox);
        myLightsLayout.setOnClickListener(this);
        myLightsCheckBox = v.findViewById(R.id.mylights_checkbox_image);

        spotifyLayout = v.findViewById(R.id.spotify_checkbox);
        spotifyLayout.setOnClickListener(this);
        spotifyCheckBox = v.findViewById(R.id.spotify_checkbox_image);

        // The app's package name picks the label on the MyAir row: containing "ezone" shows
        // "e-zone", containing "anywair" shows "anywAiR", otherwise the layout's own text stays.
        if(ActivityMain.getAppPackageName().contains("ezone")){
            TextView airTxt = v.findViewById(R.id.myair_checkbox_name);
            airTxt.setText("e-zone");
        } else if(ActivityMain.getAppPackageName().contains("anywair")){
            TextView airTxt = v.findViewById(R.id.myair_checkbox_name);
            airTxt.setText("anywAiR");
        }

        backButton = v.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        saveButton =  v.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);

        return v;
    }

    /**
     * Every click runs under the MasterStore lock; each category row flips its box, stores the new
     * value in the scene store and calls reloadItems.
     */
    @Override
    public void onClick(View v) {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneStore2 sceneStore = master.stores.sceneStore;

            switch (v.getId()) {
                case R.id.btnBack:
                    AppUtils.forwardToMain(this.getActivity(),"FragmentMonitorEdit" , 0);
                    break;
                case R.id.btnSave:
                    MonitorEditStore monitorEditStore = master.stores.monitorEditStore;
                    // Writes the items and flags into editMonitorData.actions before leaving, so
                    // the monitor edit screen reads them from the same store.
                    copyItemsToScene(sceneStore, monitorEditStore.editMonitorData.actions);
                    // Cleared only on save; the back button leaves newAutoAction as it was.
                    monitorEditStore.newAutoAction = false;
                    AppUtils.forwardToMain(this.getActivity(),"FragmentMonitorEdit" , 0);
                    break;
                case R.id.myair_checkbox:
                    myAirCheckBox.setChecked(!myAirCheckBox.isChecked());
                    sceneStore.myAirSelected = myAirCheckBox.isChecked();
                    reloadItems();
                    break;
                case R.id.myplace_checkbox:
                    myPlaceCheckBox.setChecked(!myPlaceCheckBox.isChecked());
                    sceneStore.myPlaceSelected = myPlaceCheckBox.isChecked();
                    reloadItems();
                    break;
                case R.id.mylights_checkbox:
                    myLightsCheckBox.setChecked(!myLightsCheckBox.isChecked());
                    sceneStore.myLightsSelected = myLightsCheckBox.isChecked();
                    reloadItems();
                    break;
                case R.id.spotify_checkbox:
                    spotifyCheckBox.setChecked(!spotifyCheckBox.isChecked());
                    break;
            }
        }
    }

    /**
     * On a configuration change the current selection is copied into the scene store's
     * editSceneData and newScene is cleared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneStore2 sceneStore = master.stores.sceneStore;
            copyItemsToEditScene(sceneStore);
            sceneStore.newScene = false;
        }
    }

    /**
     * Replaces the lights, things and aircons maps of editSceneData with fresh ones built from the
     * enabled items in sceneItems; an entry with an id already present overwrites the earlier one.
     */
    private void copyItemsToEditScene(SceneStore2 sceneStore) {

        sceneStore.editSceneData.lights = new HashMap<>();
        sceneStore.editSceneData.things = new HashMap<>();
        sceneStore.editSceneData.aircons = new HashMap<>();

        for (SceneItem sceneItem : sceneItems) {
            // itemType 1 entries become lights unless their type is 1, itemType 2 entries become
            // things unless their type is 7, and itemType 3 entries become aircons.
            if (sceneItem.enableInScene && sceneItem.itemType.equals(1) && !sceneItem.type.equals(1)) {
                Light light = new Light();
                light.updateLightDataForScene(sceneItem.getItemAsDataLight());
                sceneStore.editSceneData.lights.put(light.id, light);
            }
            if (sceneItem.enableInScene && sceneItem.itemType.equals(2) && !sceneItem.type.equals(7)) {
                ThingData thingData = new ThingData();
                thingData.updateThingDataForScene(sceneItem.getItemAsDataThing());
                sceneStore.editSceneData.things.put(thingData.id, thingData);
            }

            // Every enabled aircon item gets an entry keyed by the item's id, even when it has no
            // aircon or the aircon's state is null; then the entry is a fresh AirconData with
            // nothing copied in.
            if (sceneItem.enableInScene && sceneItem.itemType.equals(3)) {
                AirconData airconData = new AirconData();
                if (sceneItem.aircon !=  null) {
                    AirconInfo airconInfo = sceneItem.aircon.info;
                    if(airconInfo.state != null ) {
                        // An aircon that is off keeps only its state, uid and name; any other
                        // state copies a full snapshot of the aircon.
                        if(airconInfo.state == SwitchState.off) {
                            airconData.info.state = airconInfo.state;
                            airconData.info.uid = airconInfo.uid;
                            airconData.info.name = airconInfo.name;
                        }
                        else {
                            airconData.updateForSnapshot(sceneItem.aircon);
                        }
                    }
                }
                sceneStore.editSceneData.aircons.put(sceneItem.id, airconData);
            }
        }

        // The stop-time flag follows whether any aircon entry was added: one or more sets it true,
        // none sets it false.
        if (sceneStore.editSceneData.aircons.size() > 0) {
            sceneStore.editSceneData.airconStopTimeEnabled = true;
        }
        else {
            sceneStore.editSceneData.airconStopTimeEnabled = false;
        }
    }

    /**
     * Same selection rules as copyItemsToEditScene, but writes into the monitor's actions, also
     * records the three category flags, sets no stop-time flag, and for an off aircon copies only
     * state and uid.
     */
    private void copyItemsToScene(SceneStore2 sceneStore, ActionsData actions) {

        actions.thingsEnabled = sceneStore.myPlaceSelected;
        actions.airconsEnabled = sceneStore.myAirSelected;
        actions.lightsEnabled = sceneStore.myLightsSelected;

        // Fresh maps on each save, so items disabled since the last save drop out rather than
        // linger.
        actions.things = new HashMap<>();
        actions.aircons = new HashMap<>();
        actions.lights = new HashMap<>();

        for (SceneItem sceneItem : sceneItems) {
            if (sceneItem.enableInScene && sceneItem.itemType.equals(1) && !sceneItem.type.equals(1)) {
                Light light = new Light();
                light.updateLightDataForScene(sceneItem.getItemAsDataLight());
                actions.lights.put(light.id, light);
            }
            if (sceneItem.enableInScene && sceneItem.itemType.equals(2) && !sceneItem.type.equals(7)) {
                ThingData thingData = new ThingData();
                thingData.updateThingDataForScene(sceneItem.getItemAsDataThing());
                actions.things.put(thingData.id, thingData);
            }

            if (sceneItem.enableInScene && sceneItem.itemType.equals(3)) {
                AirconData airconData = new AirconData();
                if (sceneItem.aircon !=  null) {
                    AirconInfo airconInfo = sceneItem.aircon.info;
                    if(airconInfo.state != null ) {
                        if(airconInfo.state == SwitchState.off) {
                            airconData.info.state = airconInfo.state;
                            airconData.info.uid = airconInfo.uid;
                        }
                        else {
                            airconData.updateForSnapshot(sceneItem.aircon);
                        }
                    }
                }
                actions.aircons.put(sceneItem.id, airconData);
            }
        }
    }
}
