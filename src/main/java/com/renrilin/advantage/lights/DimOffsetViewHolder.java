/*
 * Shows one entry of the dim offset setup list as a tile with a name and a select button. bind
 * reads a SceneItem by position from the dim offset setting store, shows its name and sets a
 * button listener that moves the adapter's selectedPosition to this row and reports the item to
 * the caller's listener. register listens for lightDataUpdate broadcasts and refreshes the name
 * from the light store, and unregister removes the receiver and any pending unblock runnable.
 * Store access is done under the MasterStore class lock.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

// This represents a light tile in the dim offset setup list

class DimOffsetViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "x";

    /**
     * The receiver holds this tile weakly, so a registration does not keep the tile alive.
     */
    private final DimOffsetDataReceiver receiver = new DimOffsetDataReceiver(this);

    private final View nameBackground;
    private final AutoScaleTextView3 nameView;
    private final View powerButton;

    /**
     * Set from the bound SceneItem's id and compared with the roomId extra of incoming broadcasts.
     */
    public String lightId = "";
    private String lastName;

    /**
     * Static and shared by all tiles of this class; each constructor replaces it with one for its
     * own context.
     */
    private static DimOffsetUnblockRunnable unblockRunnable;
    /**
     * Owns selectedPosition, which the button listener reads and writes to move the selection
     * between rows.
     */
    private LightListAdapter adapter;


    DimOffsetViewHolder(View itemView, int viewType, LightListAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        this.nameBackground = itemView.findViewById(R.id.light_name_background);
        this.nameView = itemView.findViewById(R.id.light_name);
        powerButton = itemView.findViewById(R.id.light_power);

        // viewType only chooses the log message here; the button's click listener is set later by
        // bind.
        if (viewType == 2 || viewType == 5) {
            Log.d(TAG,"ViewHolderLightInDimOffset: light");
        }else if (viewType == 3 || viewType == 6){
            Log.d(TAG,"ViewHolderLightInDimOffset: relay");
            Button lightPower = itemView.findViewById(R.id.light_power);
        }else {
            Log.d(TAG,"ViewHolderLightInDimOffset: nothing");
        }

        // re-enables light updates some time after they were blocked
        unblockRunnable = new DimOffsetUnblockRunnable(itemView.getContext());
    }


    /**
     * Unregisters first so repeated calls keep a single registration, then redraws the name from
     * the store.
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

            // Looks the id up among all lights, not the alarm-edit list, so every light refreshes.
            Light data = MasterStore.getInstance().stores.lightStore.getLight(lightId);
            // Without a store entry the tile keeps what bind drew.
            if (data != null) {
                lightId = data.id;

                updateLight(data, true);
            }
        }
    }

    void unregister() {
        Log.d(TAG,"unregisterBroadcasts " + lightId);
        final Context ctx = itemView.getContext();
        try {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);

            // View.getHandler returns null while the view is detached, so the removal is skipped
            // then.
            Handler handler = itemView.getHandler();
            if (handler != null) {
                handler.removeCallbacks(unblockRunnable);
            }
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
    }
    /**
     * INVISIBLE hides the highlight but keeps its layout space, so the tile does not change size.
     */
    void setBackgroundVisible(boolean isVisible){
        if (isVisible)nameBackground.setVisibility(View.VISIBLE);
        else nameBackground.setVisibility(View.INVISIBLE);
    }

    /**
     * The listener captures the item found at bind time, so a click reports that item even if the
     * store changes later. If no item exists at the position, lightId, the name and the button's
     * earlier listener stay as they were.
     */
    public void bind(int position, final LightListAdapter.LightSelectListener listener) {
        synchronized (MasterStore.class) {
            SceneItem data = null;
                data =  MasterStore.getInstance().stores.dimOffsetSettingStore.getItemAtPositionForDimOffsetSetup(position);

            if (data != null) {
                final SceneItem item = data;
                lightId = data.id;
                if(data.name !=null){
                    Log.d(TAG, "bind: light name is :"+data.name);
                nameView.setText(data.name);
                }else Log.d(TAG, "bind: light name is null");
                powerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick2:" + item.id);
                        // -1 is RecyclerView.NO_POSITION, returned when the holder no longer has
                        // an adapter position; the click is then ignored.
                        if (getAdapterPosition() == -1) {
                            return;
                        }
                        // Rebinds the old selected row, then the new one; with row 2 selected,
                        // tapping row 5 notifies 2, sets selectedPosition to 5, then notifies 5.
                        adapter.notifyItemChanged(adapter.selectedPosition);
                        adapter.selectedPosition = getAdapterPosition();
                        adapter.notifyItemChanged(adapter.selectedPosition);
                        listener.onLightSelected(item);
                    }
                });
            }else {
                Log.d(TAG, "DBG datalight is null");
            }
        }
        Log.d(TAG,"bind " + lightId);
    }

    /**
     * Only the name is drawn; lastName starts null, so the first call always sets the text.
     */
    private void updateLight(Light data, boolean refresh)
    {
        if (data == null) {
            Log.d(TAG,"Warning no data for this light!");
        } else {
            if (!data.name.equals(lastName)) {
                lastName = data.name;
                nameView.setText(lastName);
            }
        }
    }

    /**
     * Holds the context weakly so the static field does not keep it alive; run clears the store
     * block only while the context still exists.
     */
    private static class DimOffsetUnblockRunnable implements Runnable {

        final WeakReference<Context> contextRef;

        DimOffsetUnblockRunnable(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        // unblocks light updates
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
     * Matches broadcasts by roomId against lightId and redraws the name from the full light store.
     */
    private static class DimOffsetDataReceiver extends BroadcastReceiver {

        private WeakReference<DimOffsetViewHolder> owner;

        DimOffsetDataReceiver(DimOffsetViewHolder owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Returns quietly if the tile has been collected.
            final DimOffsetViewHolder viewHolder = owner.get();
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

                        // Other ids are ignored; only a missing roomId is logged.
                        if (roomId != null && roomId.equals(viewHolder.lightId)) {
                            synchronized (MasterStore.class) {
                                Light data = MasterStore.getInstance().stores.lightStore.getLight(viewHolder.lightId);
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
