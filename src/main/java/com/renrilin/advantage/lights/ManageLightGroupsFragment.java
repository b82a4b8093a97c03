/*
 * Shows the light groups in a grid filled by GroupListAdapter and keeps it current from local
 * broadcasts. onCreateView builds the grid and the adapter. onResume redraws the list, lifts the
 * light-update block and registers the receiver for group-update broadcasts. onPause dismisses any
 * adapter dialog and unregisters the receiver, so while paused, changes reach the screen only
 * through the redraw on the next resume. The back button returns to the lights setup screen.
 */
package com.renrilin.advantage.lights;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class ManageLightGroupsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ManageLightGroupsFragment.class.getSimpleName();
    private GroupListAdapter adapter;
    // tracks changes to the light groups
    private final LightGroupReceiver receiver = new LightGroupReceiver(this);

    private RecyclerView recyclerView;


    /**
     * Broadcast listener which updates the screen when light groups change
     */
    private static class LightGroupReceiver extends BroadcastReceiver {

        /**
         * The fragment holds this receiver in a field, and the weak reference keeps the receiver
         * from holding the fragment in return. If the fragment has been collected, onReceive
         * returns at once.
         */
        private final WeakReference<ManageLightGroupsFragment> fragmentRef;
        LightGroupReceiver(ManageLightGroupsFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            ManageLightGroupsFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.lightGroupUpdate": {
                        String groupId = intent.getStringExtra("groupId");
                        // The list is redrawn only when the broadcast carries a groupId and the
                        // view has been built. notifyDataSetChanged rebinds every item rather than
                        // only the group that changed.
                        if ((groupId != null) && (fragment.recyclerView != null)) {
                            fragment.recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                    break;
                }
            } else
                Log.d(TAG, "Warning null intent.getAction" );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        // Catching it here logs the error instead of letting onPause fail.
        try {
            if (adapter != null)
                adapter.dismissDialog();
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {AppUtils.logException(e); }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is unregistered while paused, so group changes made in that time are picked
        // up by redrawing here before listening again.
        if (recyclerView != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(getContext(), false);
        }

        // setup so we get updates
        IntentFilter updateIntent = new IntentFilter("com.renrilin.advantage.lightGroupUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, updateIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lights_manage_groups, container, false);
        // If any expected view is missing, the NullPointerException is reported and the inflated
        // view is still returned, possibly without the grid or the back button wired up.
        try {
            View button = view.findViewById(R.id.btnBack);
            button.setOnClickListener(this);

            recyclerView = view.findViewById(R.id.my_recycler_view);
            recyclerView.setHasFixedSize(true);

            GridLayoutManager gridLayoutManager;
            // The column count depends on orientation. Landscape uses the same integer resource as
            // the main lights grid, and portrait uses one for group editing.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                 gridLayoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_horizontal));
            else
                gridLayoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_group_edit_portrait));
            recyclerView.setLayoutManager(gridLayoutManager);

            adapter = new GroupListAdapter();
            recyclerView.setAdapter(adapter);
        } catch (NullPointerException e) {AppUtils.reportException(e); }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is given this listener, so every click here navigates to
        // FragmentLightsSetup with a slide-out-right animation.
        AppUtils.forwardToMain(getActivity(), "FragmentLightsSetup", R.anim.slide_out_right);
    }

}
