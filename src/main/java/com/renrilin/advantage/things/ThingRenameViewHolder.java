/*
 * Draws one row of the thing rename list with the sensor's name and motion icon, and opens the
 * single thing rename screen when the row's background button is tapped. bindPosition takes the
 * thing id from the thing store by position. registerReceivers registers for sensor data
 * broadcasts and draws the stored item, and ThingDataReceiver redraws on each broadcast for the
 * same id. Each tap first blocks thing store updates and schedules the shared static unblocker to
 * lift the block 4000 ms later.
 */
package com.renrilin.advantage.things;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

class ThingRenameViewHolder extends LightViewHolder
{

    /**
     * Shared by all rows; every constructor replaces it with one bound to the new row's context.
     */
    private static ThingUpdateUnblocker unblocker;

    private final TextView nameView;
    /**
     * Set by bindPosition and rewritten from the store in registerReceivers. It is passed on when
     * the row is tapped and compared against broadcast ids.
     */
    public String thingId = "";
    /**
     * Name last drawn; it is null at first, so the first updateView writes it.
     */
    private String lastName;

    private final ThingDataReceiver receiver = new ThingDataReceiver(this);

    private static final String TAG = ThingRenameViewHolder.class.getSimpleName();

    private final ImageView motionImage;

    ThingRenameViewHolder(View itemView)
    {
        super(itemView);

        nameView = itemView.findViewById(R.id.sensor_name);
        ((Button) itemView.findViewById(R.id.background_button)).setOnClickListener(this);

        unblocker = new ThingUpdateUnblocker(this.itemView.getContext());

        motionImage = itemView.findViewById(R.id.motionImage);

    }

    /**
     * Sets the store's block flag and reposts the unblock with the ThingUpdateUnblocker class as
     * its token. Removing by that token first drops any unblock already posted on this handler, so
     * taps at 0 s and 2 s lift the block at 6 s.
     */
    private void blockItemUpdates()
    {
        synchronized (MasterStore.class)
        {
            MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(null, true);
        }
        if (unblocker != null)
        {
            itemView.getHandler().removeCallbacksAndMessages(ThingUpdateUnblocker.class);
            itemView.getHandler().postAtTime(unblocker, ThingUpdateUnblocker.class, SystemClock.uptimeMillis() + 4000L);
        }
    }

    void registerReceivers()
    {
        unregisterReceivers(); // belt and braces to ensure we maintain only one registration
        Log.d(TAG, "registerBroadcasts " + thingId);

        Context context = itemView.getContext();
        if (context != null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.sensorDataUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }

        // Draws the stored state immediately rather than waiting for a broadcast.
        synchronized (MasterStore.class)
        {
            // showing this item for the first time
            SceneItem thing = MasterStore.getInstance().stores.thingStore.getItem(thingId);

            if (thing != null)
            {
                thingId = thing.id;
                updateView(thing);
            }
        }
    }

    /**
     * Also cancels a pending unblock of the current shared unblocker; an IllegalArgumentException
     * is logged, not rethrown.
     */
    void unregisterReceivers()
    {
        Log.d(TAG, "unregisterBroadcasts " + thingId);

        Context context = itemView.getContext();
        if (context != null)
        {
            try
            {
                if (receiver != null)
                {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }
                if (unblocker != null && itemView.getHandler() != null)
                {
                    itemView.getHandler().removeCallbacks(unblocker);
                }
            } catch (IllegalArgumentException ex)
            {
                AppUtils.logException(ex);
            }
        }
    }

    @Override
    public void bindPosition(int pos)
    {
        // Records only the id; drawing happens later in registerReceivers or on a broadcast.
        synchronized (MasterStore.class)
        {
            thingId = MasterStore.getInstance().stores.thingStore.getThingIdRenameFromPosition(pos);
        }
        Log.d(TAG, "onBind " + thingId);
    }

    @Override
    public void onClick(View v)
    {

        Log.d(TAG, "onClick");

        // The block starts before the view id is checked, so it applies even when no screen is
        // opened.
        blockItemUpdates();
        int id = v.getId();
        if (id == R.id.background_button)
        {
            ActivityMain activity = ActivityMain.requireInstance();
            // A null activity skips the forward, but the block has already started.
            if (activity != null)
            {
                AppUtils.forwardToMain(activity, "FragmentThingsRenameSingleThing",0, thingId);
            }
        }
    }

    private void updateView(SceneItem thing)
    {

        if (thing == null || thing.sensor == null)
        {
            Log.d(TAG, "Warning no data for this sensor!");
            return;
        }

        Log.d(TAG, "Updating sensor " + thingId + " " + String.valueOf(thing.sensor.presence));

        boolean isNewName = false;
        // The name text is written only when it differs from the last one drawn.
        if (!thing.sensor.name.equals(lastName))
        {
            lastName = thing.sensor.name;
            isNewName = true;
        }

        if (isNewName)
        {
            nameView.setText(lastName);
        }

        // A null presence leaves the previous motion icon.
        if (thing.sensor.presence != null)
        {
            if (thing.sensor.presence)
            {
                motionImage.setImageResource(R.drawable.motiondetected);
            } else
            {
                motionImage.setImageResource(R.drawable.nomotion);
            }
        }
    }

    /**
     * Clears the thing store's update block when run, and does nothing once its context has been
     * collected.
     */
    private static class ThingUpdateUnblocker implements Runnable
    {

        final WeakReference<Context> contextRef;

        ThingUpdateUnblocker(Context context)
        {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run()
        {
            Context context = contextRef.get();
            if (context != null)
            {
                synchronized (MasterStore.class)
                {
                    MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(context, false);
                }
            }
        }
    }

    /**
     * Listens for the same sensor data action as the sensor rows and reads the thing id from the
     * roomId extra. It redraws only a matching holder that has not been collected.
     */
    private static class ThingDataReceiver extends BroadcastReceiver
    {
        private WeakReference<ThingRenameViewHolder> owner;

        ThingDataReceiver(ThingRenameViewHolder viewHolder)
        {
            owner = new WeakReference<>(viewHolder);
        }

        public void onReceive(Context context, Intent intent)
        {
            ThingRenameViewHolder viewHolder = owner.get();
            if (viewHolder == null)
            {
                return;
            }

            if (intent.getAction() == null)
            {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            String action = intent.getAction();

            if (action.equals("com.renrilin.advantage.sensorDataUpdate"))
            {

                String thingId = intent.getStringExtra("roomId");
                if (thingId == null)
                {
                    Log.d(TAG, "Warning - receiving broadcast with null roomID");
                    return;
                }
                if (thingId.equals(viewHolder.thingId))
                {
                    synchronized (MasterStore.class)
                    {
                        SceneItem item = MasterStore.getInstance().stores.thingStore.getItem(viewHolder.thingId);
                        if (item != null)
                        {
                            viewHolder.updateView(item);
                        } else
                        {
                            Log.d(TAG, "Warning cannot find data for sensor " + viewHolder.thingId);
                        }
                    }
                }
            }
        }
    }
}
