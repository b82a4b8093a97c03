/*
 * Displays the name of one light in the alarm-edit list and keeps that name current. bindPosition
 * resolves the row's position to a light id through the light store. registerBroadcasts then
 * listens for the local lightDataUpdate broadcast and draws the name at once, and each broadcast
 * whose roomId extra equals that id redraws it. Clicks can push a group state change or toggle a
 * pinned group. Before a state change, light updates are blocked in the store and a posted task
 * lifts the block four seconds later. Every store access is made while holding the MasterStore
 * class lock.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

class LightAlarmViewHolder extends LightViewHolder  {
    private final static String TAG = LightAlarmViewHolder.class.getSimpleName();

    @SuppressWarnings("FieldCanBeLocal")
    private final TextView nameView;
    /**
     * Id of the light bound to this row, set by bindPosition and null until a position resolves to
     * a light. The receiver and the click handler look the light up by this id.
     */
    private String lightId;
    /**
     * One task per row, created in the constructor and reused. blockUpdatesTemporarily removes it
     * before reposting, so at most one of this row's unblocks is pending on the handler.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AlarmUnblockTask unblockTask;

    /**
     * Looked up only for view type 1 and null otherwise, which bindPosition checks before touching
     * it.
     */
    private View dividerView;

    /**
     * Kept for the row's whole life so that register and unregister always pass the same receiver
     * instance.
     */
    private final AlarmDataReceiver dataReceiver = new AlarmDataReceiver(this);


    /**
     * Clears the store's update block. The class is static and holds the context weakly, so a
     * pending post doesn't keep the context alive. If the context has already been collected, the
     * block is left as it is.
     */
    private static class AlarmUnblockTask implements Runnable {
        final WeakReference<Context> contextRef;

        AlarmUnblockTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context!=null) {
                synchronized (MasterStore.class) {
                    @SuppressWarnings("UnusedAssignment")
                    MasterStore masterStore = MasterStore.getInstance();
                    // Unblocking passes a context to the store, while the blocking call passes
                    // null.
                    masterStore.stores.lightStore.setBlockLightUpdates(context, false);
                }
            }
        }
    }



    /**
     * Static, with only a weak link to its holder, so the LocalBroadcastManager registration
     * doesn't keep a recycled row reachable. Once the holder is collected, broadcasts are ignored.
     */
    private static class AlarmDataReceiver extends BroadcastReceiver {

        private WeakReference<LightAlarmViewHolder> ownerRef;

        AlarmDataReceiver(LightAlarmViewHolder owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            LightAlarmViewHolder owner = ownerRef.get();
            if (owner==null) {
                return;
            }

            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.lightDataUpdate":
                        String roomId = intent.getStringExtra("roomId");
                        // The changed item's id arrives in the roomId extra. Updates for other
                        // rows, and broadcasts without the extra, are skipped.
                        if ((roomId != null) && (roomId.equals(owner.lightId))) {
                            Log.d(TAG, "Updating group info " + owner.lightId);
                            synchronized (MasterStore.class) {
                                @SuppressWarnings("UnusedAssignment")
                                MasterStore masterStore = MasterStore.getInstance();
                                Light light = masterStore.stores.lightStore.
                                        getLightForAlarmEdit(owner.lightId);
                                // A light that is no longer in the alarm-edit data leaves the
                                // shown name unchanged.
                                if (light!=null) {
                                    owner.updateViews(light,false);
                                }
                            }
                        }
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }


    /**
     * Shows the name of a light/group; view type 1 also has a divider.
     */
    LightAlarmViewHolder(View v, int viewType) {
        super(v);

        nameView = (TextView) v.findViewById(R.id.light_group_name);
        // Only the name view gets this holder as its click listener here.
        nameView.setOnClickListener(this);

        if (viewType == 1) {
            dividerView = v.findViewById(R.id.light_group_divider);
        }

        // The context captured here is the one every later unblock of this row uses.
        unblockTask = new AlarmUnblockTask(itemView.getContext());
    }




    /**
     * Blocks store light updates and schedules the unblock on the view's handler 4000 ms later.
     * Calling again inside that window pushes the unblock out, because the pending task is removed
     * first. For example, clicks at 0 s and 3 s lift the block at 7 s, not at 4 s.
     */
    private void blockUpdatesTemporarily() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.lightStore.setBlockLightUpdates(null, true);
        }

        itemView.getHandler().removeCallbacks(unblockTask);
        itemView.getHandler().postDelayed(unblockTask, 4000);
    }




    /**
     * Must follow bindPosition so that lightId names the row's light. It unregisters first so
     * repeated calls keep a single registration, then draws the current name without waiting for a
     * broadcast.
     */
    void registerBroadcasts() {
        unregisterBroadcasts();

        if (itemView != null) {
            Log.d(TAG, "registerBroadcasts " + lightId);
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(dataReceiver, filter);
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.stores.lightStore.getLightForAlarmEdit(lightId);
            if (light != null) {
                updateViews(light, true);
            }
        }
    }



    /**
     * An IllegalArgumentException from unregistering is logged and not rethrown to the caller.
     */
    void unregisterBroadcasts() {
        if (itemView != null) {
            try {
                Log.d(TAG, "unregisterBroadcasts " + lightId);
                LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }
    }


    @Override
    public void bindPosition(int pos) {
        // The first row hides its divider but keeps its space, since it uses INVISIBLE rather than
        // GONE.
        if (dividerView != null) {
            if (pos == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light lightAlarm= masterStore.stores.lightStore.
                    getLightAtPositionForAlarmEdit(pos);
            // A position with no light keeps the previous lightId.
            if (lightAlarm != null) {
                lightId= lightAlarm.id;
            }
        }
    }


    /**
     * Looks the light up again on each click and does nothing if it has gone.
     */
    @Override
    public void onClick(View v) {
        synchronized (MasterStore.class) {
            @SuppressWarnings("UnusedAssignment")
            MasterStore masterStore = MasterStore.getInstance();
            Light lightAlarm = masterStore.stores.lightStore.getLightForAlarmEdit(lightId);
            if (lightAlarm == null) {
                return;
            }

            switch (v.getId()) {

                case R.id.light_group_all_on:
                    blockUpdatesTemporarily();
                    // The store is blocked first, then given group state code 3 for the all-on
                    // button and 4 for the all-off button.
                    masterStore.stores.lightStore.setGroupState(v.getContext(), lightAlarm.id, 3);
                    break;

                case R.id.light_group_all_off:
                    blockUpdatesTemporarily();
                    masterStore.stores.lightStore.setGroupState(v.getContext(), lightAlarm.id, 4);
                    break;

                case R.id.light_group_star:

                         AppSettings.getInstance().toggleGroupPinned(v.getContext(), lightAlarm.id);

                    break;
            }

            // Redraws from the same light object after any case, including view ids that match no
            // case.
            updateViews(lightAlarm,false);
        }
    }




    private void updateViews(Light light, boolean invalidate) {
        Log.d(TAG, "Updating " + lightId);
        nameView.setText(light.name);
    }
}
