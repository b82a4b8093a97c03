/*
 * Shows one light or group as a tile in the alarm-edit list and lets the user set its
 * enableInScene flag for the alarm. The adapter calls bindPosition to pick the id and name for a
 * row, and register to listen for lightDataUpdate broadcasts and draw the current entry;
 * unregister drops the listener. A tap on the power view flips the tapped entry's flag and clears
 * it on other entries whose type is not 1. The tap also blocks store light updates until a shared
 * runnable, posted 4 seconds after the last tap, lifts the block. Every store read and write here
 * happens while holding the MasterStore class lock.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

// This represents a light tile in the alarm edit list

class AlarmLightViewHolder extends LightViewHolder {

    private static final String TAG = AlarmLightViewHolder.class.getSimpleName();

    /**
     * The receiver holds this tile only weakly, so its registration with LocalBroadcastManager
     * does not keep a recycled tile alive; register and unregister add and remove this one
     * instance.
     */
    private final AlarmDataReceiver receiver = new AlarmDataReceiver(this);

    private final int viewType;
    private final View nameBackground;
    private final AutoScaleTextView3 nameView;

    /**
     * Replaced by bindPosition or register only when the store has an entry; otherwise it keeps
     * its earlier value, and it is what broadcasts are matched against.
     */
    public String lightId = "";
    /**
     * Last name written to nameView, so updateLight only calls setText when the name changes.
     */
    private String lastName;

    /**
     * This is static and shared by all alarm tiles; a constructor replaces it only when it is
     * missing or its context has been collected.
     */
    private static AlarmUnblockRunnable unblockRunnable;

    AlarmLightViewHolder(View itemView, int viewType) {
        super(itemView);
        this.viewType = viewType;

        nameBackground = itemView.findViewById(R.id.light_name_background);
        nameView = itemView.findViewById(R.id.light_name);
        // Clicks on the name also reach onClick, where they block updates but match no case in the
        // switch.
        nameView.setOnClickListener(this);

        // Only types 2, 3, 5 and 6 wire the power view; in onClick, types 2 and 3 read the
        // alarm-edit list and the others read favourites.
        if (viewType == 2 || viewType == 5) {
            itemView.findViewById(R.id.light_power).setOnClickListener(this);
        }else if (viewType == 3 || viewType == 6){
            Button lightPower = itemView.findViewById(R.id.light_power);
            lightPower.setOnClickListener(this);
        }

        // re-enables light updates some time after they were blocked by a click
        if (unblockRunnable == null || unblockRunnable.contextRef.get() == null) {
            unblockRunnable = new AlarmUnblockRunnable(itemView.getContext());
        }
    }

    /**
     * Unregisters first so a repeated call does not add a second registration, then redraws the
     * tile from the alarm-edit entry for lightId.
     */
    void register() {
        unregister();

        Log.d(TAG,"registerBroadcasts " + lightId);
        final Context ctx = itemView.getContext();
        if (ctx != null) {
            final IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        }

        synchronized (MasterStore.class) {

            Light data = MasterStore.getInstance().stores.lightStore.getLightForAlarmEdit(lightId);
            // Without an entry for lightId the tile stays as bindPosition drew it.
            if (data != null) {
                lightId = data.id;

                updateLight(data, true);
            }
        }
    }

    /**
     * An IllegalArgumentException from unregistering is logged and not rethrown.
     */
    void unregister() {
        Log.d(TAG,"unregisterBroadcasts " + lightId);
        final Context ctx = itemView.getContext();
        try {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            // When no entry exists at this position, lightId and the shown name keep whatever an
            // earlier bind set.
            Light data = MasterStore.getInstance().stores.lightStore.getLightAtPositionForAlarmEdit(position);

            if (data != null) {
                lightId = data.id;
                if(data.name !=null) nameView.setText(data.name);
            }else {
                Log.d(TAG,"DBG datalight is null");
            }
        }

        Log.d(TAG,"onBind " + lightId);
    }

    @Override
    public void onClick(View v) {
        // Process button presses for the on/off button

        Log.d(TAG,"onClick " + v.toString());

        synchronized (MasterStore.class) {

            MasterStore store = MasterStore.getInstance();

            Light data = null;
            // Types 2 and 3 index the alarm-edit list by adapter position; every other type
            // indexes the light favourites.
            if (viewType == 2 || viewType == 3) {
                data = store.stores.lightStore.getLightAtPositionForAlarmEdit(getAdapterPosition());
            } else {
                data = store.stores.lightFavourites.getLightFavourite(getAdapterPosition());
            }

            if (data == null) {
                Log.d(TAG,"Warning clicking null light");
                return;
            }

            // Updates are blocked for every click on a found entry, even one whose view id matches
            // no case below.
            blockUpdates(store.stores.lightStore);

            switch (v.getId()) {
                case R.id.light_power:
                    // Null counts as off here: null and false become true, true becomes false.
                    data.enableInScene = data.enableInScene == null || !data.enableInScene;
                    store.stores.lightStore.notifyAlarmNameChangeListener(data.name);
                    // Clears the flag on every other entry except those of type 1 and notifies
                    // each, even when the tapped entry was just turned off; tapping entry A while
                    // B is on leaves A on and B off.
                    for (Light light : store.stores.lightStore.lightsAndGroupsForAlarm) {
                        if (!light.id.equals(data.id) && !light.type.equals(1)) {
                            light.enableInScene = false;
                            store.stores.lightStore.notifyLightInEditAlarmUpdateListener(light.id);
                        }
                    }
                    updateLight(data, false);
                    break;
            }

        }
    }

    /**
     * Each call cancels the pending unblock and reposts it, so updates resume 4000 ms after the
     * last click: clicks at 0 s and 3 s unblock at 7 s. The runnable is static, so a click on any
     * alarm tile postpones the unblock for all of them.
     */
    private void blockUpdates(LightStore lightStore) {
        lightStore.setBlockLightUpdates(null, true);
        itemView.getHandler().removeCallbacks(unblockRunnable);
        itemView.getHandler().postDelayed(unblockRunnable, 4000);
    }

    private void updateLight(Light data, boolean refresh)
    {
        if (data == null) {
            Log.d(TAG,"Warning no data for this light!");
        } else {
            // lastName starts null, so the first call with a name always sets the text.
            if (!data.name.equals(lastName)) {
                lastName = data.name;
                nameView.setText(lastName);
            }

            // A null enableInScene leaves the background as it was; INVISIBLE hides it but keeps
            // its layout space.
            if (data.enableInScene != null)
                if (data.enableInScene) nameBackground.setVisibility(View.VISIBLE);
                else nameBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the context weakly so the static field does not keep it alive; run does nothing once
     * the context has been collected.
     */
    private static class AlarmUnblockRunnable implements Runnable {

        final WeakReference<Context> contextRef;

        AlarmUnblockRunnable(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        // unblocks light updates, posted 4 seconds after the last click
        @Override
        public void run() {
            Context ctx = contextRef.get();
            if (ctx != null) {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(ctx, false);
                }
            }
        }
    }

    /**
     * Redraws the owning tile only when a broadcast's roomId extra equals its lightId.
     */
    private static class AlarmDataReceiver extends BroadcastReceiver {

        private WeakReference<AlarmLightViewHolder> owner;

        AlarmDataReceiver(AlarmLightViewHolder owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The tile may have been collected while the receiver stayed registered; the broadcast
            // is then dropped.
            final AlarmLightViewHolder viewHolder = owner.get();
            if (viewHolder == null) {
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                Log.d(TAG,"Warning null intent.getAction");
            } else {
                switch (action) {
                    case "com.renrilin.advantage.lightDataUpdate":
                        final String roomId = intent.getStringExtra("roomId");

                        // Broadcasts for other ids are ignored without a log; only a missing
                        // roomId is logged.
                        if (roomId != null && roomId.equals(viewHolder.lightId)) {
                            synchronized (MasterStore.class) {
                                Light data = MasterStore.getInstance().stores.lightStore.getLightForAlarmEdit(viewHolder.lightId);
                                if (data != null) {
                                    viewHolder.updateLight(data, false);
                                } else {
                                    Log.d(TAG,"Warning cannot find data for light " + viewHolder.lightId);
                                }
                            }

                        } else if (roomId == null) {
                            Log.d(TAG,"Warning - receiving broadcast with null roomID");
                        }

                        break;
                }
            }
        }
    }
}
