/*
 * Lets the installer pick a dimmable light or thing from a list and step its dim offset between 1
 * and 10, sending each change to the device at once. The list comes from
 * dimOffsetSettingStore.dataStoreItemsDimmableList and is shown through LightListAdapter, which
 * reports taps to onLightSelected. That callback sets currentItem, the item the plus, minus and
 * on/off buttons act on. onResume rebuilds the list, selects its first entry and lets the light
 * store update again, while onPause pauses light updates and detaches the adapter's listener.
 * Items whose itemType is 2 are driven through ThingController, all others through
 * LightCommandSender as Light objects.
 */
package com.renrilin.advantage.config;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.lights.LightCommandSender;
import com.renrilin.advantage.lights.LightListAdapter;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.things.ThingController;
import com.renrilin.advantage.zone10.R;

/**
 * Enable the user to set dim offsets for use in dimming
 */
public class DimOffsetFragment extends BaseFragment implements View.OnClickListener, LightListAdapter.LightSelectListener {

    private static final String TAG = DimOffsetFragment.class.getSimpleName();
    private TextView nameText;
    private Button plusButton, minusButton, onOffButton;
    private TextView dimOffsetText;
    /**
     * The item the buttons act on; null until onResume finds a first entry or the user selects
     * one, and every button but Back does nothing while it is null.
     */
    private SceneItem currentItem;
    /**
     * Created in onCreateView and needed by onPause and onResume to detach and attach its
     * listener.
     */
    private LightListAdapter lightsAdapter;


    public DimOffsetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (MasterStore.class) {
            // Light updates stay paused while the screen is hidden; onResume unpauses them.
            MasterStore.getInstance().stores.lightStore.setLightsPaused(true);
        }
        lightsAdapter.unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        lightsAdapter.registerListener();
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            // Light updates are unblocked and unpaused before the list is read, undoing the pause
            // set in onPause.
            store.stores.lightStore.setBlockLightUpdates(getContext(), false);
            store.stores.lightStore.setLightsPaused(false);

            // initList runs on every resume, before the first entry is read.
            store.stores.dimOffsetSettingStore.initList();
            // The list can be empty, where get(0) would throw; a null first entry is skipped too.
            if (!store.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.isEmpty()
                    && store.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.get(0) != null) {
                currentItem = store.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.get(0);
                // Keeps the adapter's selected position in step with currentItem.
                lightsAdapter.selectedPosition = 0;
                nameText.setText(currentItem.name);
                // A null offset leaves the offset text as it was.
                if (currentItem.dimOffset != null) {
                    dimOffsetText.setText(currentItem.dimOffset.toString());
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.tsdim_offset, container, false);

        nameText = view.findViewById(R.id.txt_light_name);
        plusButton = view.findViewById(R.id.button_plus);
        plusButton.setOnClickListener(this);
        minusButton = view.findViewById(R.id.button_minus);
        minusButton.setOnClickListener(this);
        onOffButton = view.findViewById(R.id.button_on_off);
        onOffButton.setOnClickListener(this);

        dimOffsetText = view.findViewById(R.id.txt_dim_offset_value);

        // Find the recyclerView component and set it up with adapters.
        RecyclerView recyclerView;
        GridLayoutManager layoutManager;

        recyclerView = view.findViewById(R.id.recycler_view_lights_dim_offset);
        recyclerView.setHasFixedSize(true);

        final int numberOfColumns;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both orientations use a single column.
            numberOfColumns = 1;
        } else {
            numberOfColumns = 1;
        }

        layoutManager = new GridLayoutManager(container.getContext(), numberOfColumns);
        recyclerView.setLayoutManager(layoutManager);

        // Set up an adapter so that each dimmable item will be displayed as a view
        synchronized (MasterStore.class) {
            MasterStore mMasterStore = MasterStore.getInstance();
            // The adapter gets the store's list and this fragment as its selection listener, so
            // taps arrive in onLightSelected.
            lightsAdapter = new LightListAdapter(layoutManager, mMasterStore.stores.dimOffsetSettingStore.dataStoreItemsDimmableList, this);
            recyclerView.setAdapter(lightsAdapter);

        }
        ((Button) view.findViewById(R.id.buttonBack)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        final MasterStore masterStore;
        Light light;

        ActivityMain activityMain = ActivityMain.requireInstance();
        switch (v.getId()) {
            case R.id.button_plus:
                // The offset only rises while below 10, so 10 is the upper limit: at 9 a press
                // gives 10, at 10 it does nothing.
                if (currentItem != null && currentItem.dimOffset != null && currentItem.dimOffset < 10) {
                    currentItem.dimOffset += 1;
                    dimOffsetText.setText(currentItem.dimOffset.toString());

                    synchronized (MasterStore.class) {
                        masterStore = MasterStore.getInstance();
                        // The new offset goes to the device at once; items with itemType 2 use
                        // ThingController, others are converted to a Light and switched on, and
                        // the Light's resulting value is copied back into the item.
                        if (currentItem.itemType == 2) {
                            ThingController.getInstance().setThingDimmed(v.getContext(), masterStore, currentItem);
                        } else {
                            light = currentItem.getItemAsDataLight();
                            LightCommandSender.getInstance().turnLightOn(v.getContext(), masterStore, light);
                            currentItem.value = light.value;
                        }
                        masterStore.stores.lightStore.getLight(currentItem.id);
                    }

                }
                break;
            case R.id.button_minus:
                // The offset only falls while above 1, so 1 is the lower limit: at 2 a press gives
                // 1, at 1 it does nothing.
                if (currentItem != null && currentItem.dimOffset != null && currentItem.dimOffset > 1) {
                    currentItem.dimOffset -= 1;
                    dimOffsetText.setText(currentItem.dimOffset.toString());

                    synchronized (MasterStore.class) {
                        masterStore = MasterStore.getInstance();
                        if (currentItem.itemType == 2) {
                            ThingController.getInstance().setThingDimmed(v.getContext(), masterStore, currentItem);
                        } else {
                            light = currentItem.getItemAsDataLight();
                            LightCommandSender.getInstance().turnLightOn(v.getContext(), masterStore, light);
                            currentItem.value = light.value;
                        }
                        masterStore.stores.lightStore.getLight(currentItem.id);
                    }

                }
                break;
            case R.id.button_on_off:
                if (currentItem == null) {
                    break;
                }
                synchronized (MasterStore.class) {
                    masterStore = MasterStore.getInstance();
                    if (currentItem.itemType == 2) {
                        // Toggling leaves the offset alone; for lights the resulting state is
                        // copied back into currentItem so it matches what was sent.
                        ThingController.getInstance().toggleDimThing(v.getContext(), masterStore, currentItem);
                    } else {
                        light = currentItem.getItemAsDataLight();
                        Log.d(TAG,"currentDataStoreItem before state:"+light.state);
                        LightCommandSender.getInstance().toggleLight(v.getContext(), masterStore, light);
                        currentItem.state = light.state;
                        Log.d(TAG,"currentDataStoreItem after state:"+light.state);
                        // Reads back the light store's entry only to log its state after the
                        // toggle.
                        Light lightCheck = masterStore.stores.lightStore.getLight(currentItem.id);
                        Log.d(TAG,"lightstore after state:"+lightCheck.state);

                    }
                }
                break;
            case R.id.buttonBack:
                if (activityMain != null) {
                    AppUtils.forwardToMain(activityMain, "FragmentTechSetupLaunch", 0);
                }
                break;
        }

    }

    @Override
    public void onLightSelected(SceneItem item) {
        Log.d(TAG,"onItemClick:" + item.name);
        // The selected item becomes the target of every button; its offset text is refreshed only
        // when the offset is not null.
        currentItem = item;
        nameText.setText(currentItem.name);
        if (currentItem.dimOffset != null) {
            dimOffsetText.setText(currentItem.dimOffset.toString());
        }

    }
}
