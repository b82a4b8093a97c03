/*
 * Shows the things in a grid for renaming through ThingRenameAdapter. onCreateView clears the
 * store's rename id list, creates the adapter and posts a short delayed task on the shared handler
 * that rebuilds the list, so the rebuild runs only after the view has been returned. onResume
 * registers the adapter's listener, reattaches the adapter to the grid and sets the title from the
 * store's sensor and thing counts; onPause unregisters and detaches it. Every store access happens
 * inside the MasterStore class lock.
 */
package com.renrilin.advantage.things;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Fragment to Rename MyThings.
 */
public class ThingsRenameFragment extends BaseFragment {


    private static final String TAG = ThingsRenameFragment.class.getSimpleName();

    /**
     * Static, so every instance of this fragment shares one handler and its queue.
     */
    private static final Handler handler = new Handler();
    /**
     * The task holds no fragment reference, so a pending post never keeps a fragment reachable.
     */
    private final RenameInitTask renameTask = new RenameInitTask();
    private ThingRenameAdapter adapter;

    private TextView titleView;
    private RecyclerView recyclerView;

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.unregisterListener();
        }
        // Detaching here pairs with onResume, which calls setAdapter only when the grid's current
        // adapter differs from this one.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.registerListener();
            if (recyclerView != null && recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }
        }
        if (titleView != null) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                // Example: 3 sensors and 2 things give "Buttons and Sensors", 3 sensors and no
                // things give "Rename Sensors", and no sensors gives "Setup Buttons" whatever the
                // thing count.
                if ((store.stores.thingStore.getNumberOfSensorItems() > 0) &&
                        (store.masterData.myThings.things.size() > 0)) {
                    titleView.setText("Buttons and Sensors");
                } else if (store.stores.thingStore.getNumberOfSensorItems() > 0) {
                    titleView.setText("Rename Sensors");
                } else {
                    titleView.setText("Setup Buttons");
                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_things_rename_things, container, false);
        try {

            Button btnBackButton = v.findViewById(R.id.btnBack);
            btnBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes 0 as the animation resource when forwarding to the setup screen.
                    AppUtils.forwardToMain(getActivity(), "FragmentThingsSetup",
                            0);
                }
            });

            titleView = v.findViewById(R.id.titlePage);

            recyclerView = v.findViewById(R.id.recycler_view_things_rename);
            recyclerView.setHasFixedSize(true);

            GridLayoutManager layoutManager;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape
                int numColumns = 4;
                layoutManager = new GridLayoutManager(container.getContext(),
                        numColumns);

            } else {
                // In portrait
                int numColumns = getResources().getInteger(R.integer.number_things_portrait);
                layoutManager = new GridLayoutManager(container.getContext(),
                        numColumns);
            }
            // Every item spans 2 columns, so the 4 landscape columns hold 2 items per row; the
            // portrait column resource has to be at least 2, because GridLayoutManager rejects an
            // item wider than its span count.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 2;
                }
            });
            recyclerView.setLayoutManager(layoutManager);

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                // The list is cleared here and refilled only when RenameInitTask runs 10 ms after
                // posting.
                store.stores.thingStore.clearThingIdListForRename();
            }
            adapter = new ThingRenameAdapter();
            // Drops any init task still pending from an earlier view before queuing a new one, so
            // at most one is waiting.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(renameTask, 10);
            recyclerView.setAdapter(adapter);

        } catch (NullPointerException e) {
            // If the NullPointerException is caught, adapter may still be null; onPause and
            // onResume check for that.
            AppUtils.reportException(e);
        }
        return v;
    }


    private static class RenameInitTask implements Runnable {


        @Override
        public void run() {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.stores.thingStore.initThingsIdListForRename();
            }

        }
    }

}
