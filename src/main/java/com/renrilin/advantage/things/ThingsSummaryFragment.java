/*
 * Shows the things in a grid through ThingListAdapter, which is given the grid's layout manager.
 * onResume registers the adapter's listener and then, under the MasterStore class lock, lifts the
 * store's item update block and clears its paused flag. onPause sets the paused flag and then
 * unregisters the listener. Both lifecycle methods use the adapter that onCreateView creates, so
 * they depend on onCreateView having run first.
 */
package com.renrilin.advantage.things;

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

/**
 * Fragment to display MyThings.
 */
public class ThingsSummaryFragment extends BaseFragment {


    private static final String TAG = ThingsSummaryFragment.class.getSimpleName();

    private ThingListAdapter adapter;


    @Override
    public void onPause() {
        super.onPause();
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // The paused flag is set before the listener is removed, mirroring onResume, which
            // registers the listener before clearing the flag.
            store.stores.thingStore.setThingsPaused(true);
        }
        adapter.unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.registerListener();
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.stores.thingStore.setBlockItemUpdates(getContext(), false);
            store.stores.thingStore.setThingsPaused(false);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_things, container, false);
        @SuppressWarnings("ConstantConditions")
        RecyclerView recyclerView = (ThingsRecyclerView) v.findViewById(R.id.recycler_view_things_group);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager;

        // Both orientations take their column count from integer resources:
        // number_things_horizontal in landscape and number_things_portrait otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(container.getContext(),
                    getResources().getInteger(R.integer.number_things_horizontal));
        } else {
            layoutManager = new GridLayoutManager(container.getContext(),
                    getResources().getInteger(R.integer.number_things_portrait));
        }
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the same layout manager instance that the grid uses.
        adapter = new ThingListAdapter(layoutManager);

        recyclerView.setAdapter(adapter);

        return v;
    }
}
