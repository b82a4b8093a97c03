/*
 * Shows the thing groups in a grid through GroupRenameAdapter and redraws the whole grid when
 * group updates arrive while the fragment is resumed. onCreateView builds the grid and adapter.
 * onResume refreshes the grid, lifts the thing store's item update block and registers a local
 * broadcast receiver. onPause dismisses any open delete dialog and unregisters that receiver. The
 * receiver reaches the fragment only through a weak reference, and the back button forwards to the
 * FragmentThingsSetup screen.
 */
package com.renrilin.advantage.things;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Fragment to display MyThings.
 */
public class ThingGroupsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ThingGroupsFragment.class.getSimpleName();
    private final GroupUpdateReceiver updateReceiver = new GroupUpdateReceiver(this);
    private GroupRenameAdapter groupsAdapter;
    private RecyclerView recyclerView;

    /**
     * Static accessor so the static nested receiver can log under this fragment's tag.
     */
    static String getLogTag() {
        return TAG;
    }

    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException here is logged rather than rethrown. If dismissDeleteDialog throws, the
        // receiver stays registered.
        try {
            if (groupsAdapter != null) {
                groupsAdapter.dismissDeleteDialog();
            }
            LocalBroadcastManager mng = LocalBroadcastManager.getInstance(getContext());
            mng.unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws everything on return, since group broadcasts sent while paused were not
        // received; recyclerView stays null until onCreateView has run.
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // Lifts the item update block using this fragment's context, under the MasterStore
            // class lock like every store access here.
            store.stores.thingStore.setBlockItemUpdates(getContext(), false);
        }

        // This action is the only one onReceive handles.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.thingGroupUpdate");
        LocalBroadcastManager mng = LocalBroadcastManager.getInstance(getContext());
        mng.registerReceiver(updateReceiver, filter);
    }


    @Override
    public void onClick(View v) {
        // Navigates to FragmentThingsSetup with the slide-out-right animation.
        AppUtils.forwardToMain(getActivity(), "FragmentThingsSetup", R.anim.slide_out_right);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;
        v = inflater.inflate(R.layout.fragment_things_manage_groups, container, false);
        // A missing view or a null container becomes a NullPointerException that is reported
        // rather than thrown, and the inflated view is still returned, possibly with no adapter
        // set.
        try {
            v.findViewById(R.id.btnBack).setOnClickListener(this);
            recyclerView = v.findViewById(R.id.my_things_recycler_view);
            recyclerView.setHasFixedSize(true);

            GridLayoutManager layoutManager;

            // Landscape uses a fixed 3 columns, while portrait takes its count from the
            // number_group_edit_portrait resource.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape
                int numColumns = 3;
                layoutManager = new GridLayoutManager(container.getContext(),
                        numColumns);
            } else {
                // In portrait
                int numColumns = getResources().getInteger(R.integer.number_group_edit_portrait);
                layoutManager = new GridLayoutManager(container.getContext(),
                        numColumns);
            }
            recyclerView.setLayoutManager(layoutManager);
            groupsAdapter = new GroupRenameAdapter();
            recyclerView.setAdapter(groupsAdapter);


        } catch (NullPointerException e) {
            AppUtils.reportException(e);
        }
        return v;
    }

    /**
     * Static with a weak reference, so the registered receiver does not keep a destroyed fragment
     * reachable; once the reference is cleared, onReceive returns early.
     */
    private static class GroupUpdateReceiver extends BroadcastReceiver {

        private final WeakReference<ThingGroupsFragment> fragmentRef;

        GroupUpdateReceiver(ThingGroupsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThingGroupsFragment instance = fragmentRef.get();
            if (instance == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.thingGroupUpdate":
                        String groupId = intent.getStringExtra("groupId");
                        // Only intents carrying a groupId cause a refresh, and then the whole list
                        // is redrawn rather than the one group.
                        if ((groupId != null) && (instance.recyclerView != null)) {
                            instance.recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        break;
                }
            } else {
                Log.d(getLogTag(), "Warning null intent.getAction");
            }
        }
    }


}
