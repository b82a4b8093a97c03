/*
 * Shows one light group row in a list and keeps it in step with the light store held by
 * MasterStore. A bind call sets lightId. registerBroadcasts subscribes to local light-update
 * broadcasts and redraws from the store. Clicks on the name, arrow, star or power buttons change
 * the store and then redraw through updateLight. Every store read or write here holds the
 * MasterStore class lock. Power clicks block store light updates and post one shared delayed task
 * on the main looper, which lifts the block four seconds after the last such click.
 */
package com.renrilin.advantage.things;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class LightGroupViewHolder extends LightViewHolder {

    private static final String TAG = LightGroupViewHolder.class.getSimpleName();
    /**
     * Static and shared. A constructor replaces it only when there is none or its context has
     * been collected.
     */
    private static UnblockRunnable unblockTask;
    /**
     * Main-looper handler, static so every holder cancels and reposts the same pending unblock
     * task.
     */
    private static final Handler unblockHandler = new Handler(Looper.getMainLooper());
    private final TextView nameView;
    /**
     * Holds this holder only weakly, so a registered receiver does not keep a recycled row
     * reachable.
     */
    private final LightUpdateReceiver receiver = new LightUpdateReceiver(this);
    /**
     * Set by bindPosition or bindFavouritePosition, and null before any bind. It keeps its
     * previous value when the lookup there finds no light.
     */
    private String lightId;
    /**
     * Last power state drawn, null until the first updateLight, so the first redraw always sets
     * the background.
     */
    private PowerState lastState = null;
    private ImageButton starButton;
    /**
     * Null until the first update, so the star image is always set on the first pass and
     * afterwards only when the pinned flag changes.
     */
    private Boolean lastStarred = null;
    private RelativeLayout onOffBackground;
    private View allOnBackground;
    private View dividerView;
    private ImageView arrowView;

    public LightGroupViewHolder(View itemView, int style) {
        super(itemView);
        nameView = itemView.findViewById(R.id.light_group_name);
        nameView.setOnClickListener(this);
        // Style 1 wires all-off, all-on, arrow and star clicks and uses the on/off background and
        // divider. Style 4 wires only the two power buttons and uses a separate all-on image. Any
        // other style leaves only the name clickable, with these view fields null.
        if (style == 1) {
            itemView.findViewById(R.id.light_group_all_off).setOnClickListener(this);
            itemView.findViewById(R.id.light_group_all_on).setOnClickListener(this);
            arrowView = itemView.findViewById(R.id.light_group_arrow);
            arrowView.setOnClickListener(this);
            starButton = itemView.findViewById(R.id.light_group_star);
            starButton.setOnClickListener(this);
            onOffBackground = itemView.findViewById(R.id.light_group_on_off_background);
            dividerView = itemView.findViewById(R.id.light_group_divider);
        } else if (style == 4) {
            itemView.findViewById(R.id.light_group_all_off).setOnClickListener(this);
            itemView.findViewById(R.id.light_group_all_on).setOnClickListener(this);
            allOnBackground = itemView.findViewById(R.id.group_background_image_all_on);
        }
        if (unblockTask == null || unblockTask.contextRef.get() == null) {
            unblockTask = new UnblockRunnable(itemView.getContext());
        }
    }

    private void suspendLightUpdates() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(null, true);
        }
        // Removing before posting restarts the wait, so a run of clicks lifts the block 4000 ms
        // after the last click rather than the first.
        unblockHandler.removeCallbacks(unblockTask);
        unblockHandler.postDelayed(unblockTask, 4000);
    }

    private void toggleExpandedArrow() {
        if (arrowView != null) {
            synchronized (MasterStore.class) {
                // The store returns 1 when the group is now expanded, which turns the arrow to 90
                // degrees; any other value turns it back to 0.
                if (MasterStore.getInstance().stores.lightStore.toggleExpandedGroup(lightId) == 1) {
                    arrowView.animate().rotation(90);
                } else {
                    arrowView.animate().rotation(0);
                }
            }
        }
    }

    public void registerBroadcasts() {
        // Unregistering first keeps repeated calls, such as on rebinding, from registering the
        // same receiver twice.
        unregisterBroadcasts();
        if (itemView != null) {
            Log.d(TAG, "registerBroadcasts " + lightId);
            // Register broadcaster to receive light updates
            IntentFilter filterB = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver, filterB);
        }
        // Redraws at once from current store data, since broadcasts only report later changes.
        synchronized (MasterStore.class) {
            updateLight(MasterStore.getInstance().stores, lightId);
        }
    }

    public void unregisterBroadcasts() {
        if (itemView != null) {
            try {
                Log.d(TAG, "unregisterBroadcasts " + lightId);
                LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
            } catch (IllegalArgumentException err) {
                AppUtils.logException(err);
            }
        }
    }

    @Override
    public void bindPosition(int position) {
        // Bind position in list, hiding the divider for the first item
        if (dividerView != null) {
            if (position == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
        synchronized (MasterStore.class) {
            Light light = MasterStore.getInstance().stores.lightStore.getExpandedLightByPosition(position);
            if (light != null) {
                lightId = light.id;
            }
        }
    }

    public void bindFavouritePosition(int position) {
        // Bind favourite position in list
        synchronized (MasterStore.class) {
            Light light = MasterStore.getInstance().stores.myPlaceFavourites.getLightFavourite(position);
            if (light != null) {
                lightId = light.id;
            }
        }
    }

    @Override
    public void onClick(View v) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.stores.lightStore.getLight(lightId);
            // Clicks before a bind, or for a group no longer in the store, are ignored.
            if (light == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.light_group_star:
                    AppSettings.getInstance().toggleGroupPinned(v.getContext(), light.id);
                    break;
                case R.id.light_group_name:
                case R.id.light_group_arrow:
                    toggleExpandedArrow(); // Expand light group on arrow click
                    break;
                case R.id.light_group_all_off:
                case R.id.light_group_all_on:
                case R.id.light_power:
                    // Block store light updates before changing the group; the shared task
                    // re-enables them four seconds later.
                    suspendLightUpdates();
                    // All-off, or the single power button while the group is on, sends group state
                    // 4; all-on, or the power button while off, sends 3. For example, tapping
                    // light_power on a group whose state is on sends 4.
                    if ((v.getId() == R.id.light_group_all_off) ||
                            ((light.state.equals(PowerState.on)) && (v.getId() == R.id.light_power))) {
                        masterStore.stores.lightStore.setGroupState(v.getContext(), light.id, 4);
                    } else {
                        masterStore.stores.lightStore.setGroupState(v.getContext(), light.id, 3);
                    }
                    break;
            }
            // Redraw after every click that found a light, including clicks whose id matches no
            // case.
            updateLight(masterStore.stores, light.id);
        }
    }

    private void updateLight(AppData appData, String lightId) {
        Light light = appData.lightStore.getLight(lightId);
        if (light == null) {
            return;
        }
        Log.d(TAG, "Updating " + this.lightId);
        // Only style 1 has both views, so the arrow angle and star are refreshed just for that
        // layout.
        if ((starButton != null) && (arrowView != null)) {
            if (appData.lightStore.isGroupExpanded(light.id)) {
                arrowView.animate().rotation(90);
            } else {
                arrowView.animate().rotation(0);
            }
            starButton.setVisibility(View.VISIBLE);
            Boolean starred = AppSettings.getInstance().isGroupPinned(starButton.getContext(), light.id);
            if (!starred.equals(lastStarred)) {
                lastStarred = starred;
                if (starred) {
                    starButton.setImageResource(R.drawable.light_star_full);
                } else {
                    starButton.setImageResource(R.drawable.light_star_empty);
                }
            }
        }

        nameView.setText(light.name);
        // Style 4 shows or hides the all-on image. Otherwise the on/off background is set orange
        // for on and transparent for any other state.
        if (light.state.equals(PowerState.on)) {
            if (!light.getLightState().equals(lastState)) {
                if (allOnBackground != null) {
                    allOnBackground.setVisibility(View.VISIBLE);
                } else {
                    AppUtils.setBackgroundResource(onOffBackground, R.drawable.light_orange_background_shape);
                }
            }
        } else {
            if (!light.getLightState().equals(lastState)) {
                if (allOnBackground != null) {
                    allOnBackground.setVisibility(View.INVISIBLE);
                } else {
                    AppUtils.setBackgroundResource(onOffBackground, R.color.transparent);
                }
            }
        }
        // Remember the drawn state so the next update can skip an unchanged background.
        lastState = light.state;
    }

    /**
     * Registered with LocalBroadcastManager. It finds the holder through a weak reference and
     * drops broadcasts once the holder is collected.
     */
    private static class LightUpdateReceiver extends BroadcastReceiver {

        private WeakReference<LightGroupViewHolder> viewRef;

        LightUpdateReceiver(LightGroupViewHolder lightGroupViewHolder) {
            viewRef = new WeakReference<>(lightGroupViewHolder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightGroupViewHolder viewHolder = viewRef.get();
            if (viewHolder == null) {
                return; // Nothing to do here
            }
            String action = intent.getAction();
            if (action != null) { // Sanity test
                switch (action) {
                    case "com.renrilin.advantage.lightDataUpdate": {
                        // update this single light group
                        String groupIdZoneStr = intent.getStringExtra("roomId");
                        // Only broadcasts whose roomId extra equals the bound lightId redraw this
                        // row; others, and ones without the extra, are ignored.
                        if ((groupIdZoneStr != null) && (groupIdZoneStr.equals(viewHolder.lightId))) { // Update view model
                            Log.d(TAG, "Updating group info " + viewHolder.lightId);
                            synchronized (MasterStore.class) {
                                viewHolder.updateLight(MasterStore.getInstance().stores, viewHolder.lightId);
                            }
                        }
                        break;
                    }
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

    /**
     * Posted on unblockHandler. It lifts the light update block, passing its context, only while
     * the context it was built with is still reachable.
     */
    private static class UnblockRunnable implements Runnable {
        final WeakReference<Context> contextRef;

        UnblockRunnable(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (MasterStore.class) { // Re-enable light updates
                    MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(context,false);
                }
            }
        }
    }
}
