package com.renrilin.advantage.lights;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

// UI Fragment which lists lights and groups lights together for a clustered display
public class LightsFragment extends BaseFragment {

    private static final String TAG = LightsFragment.class.getSimpleName();
    private LightsAdapter adapter;

    // pause light updates while the fragment is not shown
    @Override
    public void onPause() {
        super.onPause();
        // Uses the same class lock as onResume, so the pause flag never changes halfway through
        // another store access.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.lightStore.setLightsPaused(true);
        }
        // adapter is only set in onCreateView, so onPause and onResume rely on the view having
        // been created first.
        adapter.unregisterLightListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached before updates are unpaused, and onPause reverses that order.
        adapter.registerLightListener();
        // light updates are possible again if they were blocked
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.lightStore.setBlockLightUpdates(getContext(), false);
            masterStore.stores.lightStore.setLightsPaused(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View fragView = inflater.inflate(R.layout.fragment_lights, container, false);

        // The cast requires the layout to declare LightsRecyclerView for this id.
        RecyclerView recyclerView = (LightsRecyclerView) fragView.findViewById(R.id.recycler_view_lights_group);
        recyclerView.setHasFixedSize(true);

        // create a layout manager the number of columns spanned matches the display size
        GridLayoutManager gridLayoutManager;
        // The column count follows orientation, and each count is read from integer resources.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            gridLayoutManager = new GridLayoutManager(container.getContext(),
                    getResources().getInteger(R.integer.number_lights_horizontal));
        else
            gridLayoutManager = new GridLayoutManager(container.getContext(),
                    getResources().getInteger(R.integer.number_lights_portrait));
        recyclerView.setLayoutManager(gridLayoutManager);

        // attach a list adapter for lights
        adapter = new LightsAdapter(gridLayoutManager);
        recyclerView.setAdapter(adapter);


        return fragView;
    }


}
