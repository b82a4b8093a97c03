/*
 * Draws one sensor row: name, a reachable or disabled status, motion state with time since last
 * motion, rounded temperature and a light level badge. bindPosition records the sensor id from the
 * thing store's expanded list. registerReceivers registers for sensor data broadcasts and draws
 * the stored item, and SensorDataReceiver redraws on each broadcast for the same id. Store reads
 * run under a lock on the MasterStore class. A field the data leaves out keeps whatever the row
 * last showed.
 */
package com.renrilin.advantage.things;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class SensorViewHolder extends LightViewHolder {

    private static final String TAG = SensorViewHolder.class.getSimpleName();
    /**
     * Holds a weak back reference; it is created once per holder and reused on every registration.
     */
    private final SensorDataReceiver receiver = new SensorDataReceiver(this);

    private final TextView nameView;
    private final TextView statusView;
    private final TextView lastMotionView;
    private final TextView temperatureView;
    private final TextView debugText;

    private final Button errorButton;

    private final ImageView lightLevelBadge;

    /**
     * Starts empty and keeps its previous value when bindPosition finds no item; the receiver
     * compares broadcast ids against it.
     */
    private String sensorId = "";

    private final ImageView motionImage;

    SensorViewHolder(View itemView, int mode) {

        super(itemView);

        motionImage = itemView.findViewById(R.id.motionImage);
        nameView = itemView.findViewById(R.id.sensorName);
        statusView = itemView.findViewById(R.id.sensorStatus);
        lastMotionView = itemView.findViewById(R.id.lastMotion);
        temperatureView = itemView.findViewById(R.id.sensorTemperature);
        errorButton = itemView.findViewById(R.id.buttonError);
        lightLevelBadge = itemView.findViewById(R.id.sensorLightLevelBadge);
        debugText = itemView.findViewById(R.id.debugText);
        // Debug text is hidden from the start, yet updateView still fills it with the raw
        // temperature and light level.
        debugText.setVisibility(View.INVISIBLE);
    }


    void registerReceivers(){
        unregisterReceivers(); // belt and braces to ensure we maintain only one registration
        Log.d(TAG,"registerBroadcasts " + sensorId);

        Context context = itemView.getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.sensorDataUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
        // Draws the stored state immediately rather than waiting for the first broadcast.
        synchronized (MasterStore.class) {
            // showing this item for the first time
            SceneItem component = MasterStore.getInstance().stores.thingStore.getItem(sensorId);
            if (component != null){
                sensorId = component.id;
                updateView(component);
            }
        }
    }

    /**
     * An IllegalArgumentException from unregistering is logged, not rethrown.
     */
    void unregisterReceivers(){
        Log.d(TAG,"unregisterBroadcasts " + sensorId);
        Context context = itemView.getContext();
        if (context != null) {
            try {
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException ex){
                AppUtils.logException(ex);
            }
        }
    }

    @Override
    public void bindPosition(int pos) {
        // Records only the id; drawing happens in registerReceivers or on a broadcast.
        synchronized (MasterStore.class) {
            SceneItem item = MasterStore.getInstance().stores.thingStore.getExpandedItemByPosition(pos);
            if (item != null) {
                sensorId = item.id;
            }
        }

        Log.d(TAG,"onBind " + sensorId );
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Returns early without changing any view when the item or its sensor data is missing.
     */
    private void updateView(SceneItem item){
        if (item == null) {
            Log.d(TAG,"Warning no data for this sensor!");
            return;
        }
        if (item.sensor == null) {
            Log.d(TAG,"Warning no data for this sensor!");
            return;
        }

        Log.d(TAG,"Updating sensor " + sensorId);

        // A null name leaves the previous text in place.
        if (item.sensor.name != null) {
            nameView.setText(item.sensor.name);
        }

        // Takes the error branch unless reachable and enabled are both explicitly true; a null in
        // either counts as a problem.
        if ((item.sensor.reachable == null || !item.sensor.reachable) || (item.sensor.enabled == null || ! item.sensor.enabled)) {
            // this sensor is not reachble or is disabled - do special handling
            if (item.sensor.enabled != null && !item.sensor.enabled) {
                statusView.setText("disabled");
            } else {
                statusView.setText("unreachable");
            }

            statusView.setTextColor(statusView.getResources().getColor(R.color.no_location_found_color));
            lastMotionView.setText("");
            temperatureView.setText("");
            motionImage.setImageResource(R.drawable.motionexclamation);
            lightLevelBadge.setVisibility(View.INVISIBLE);
            errorButton.setVisibility(View.VISIBLE);
            // The error button is clickable only in this branch; the other branch removes the
            // listener.
            errorButton.setOnClickListener(this);

        } else {
            statusView.setTextColor(statusView.getResources().getColor(R.color.darkgrey));
            errorButton.setVisibility(View.GONE);
            errorButton.setOnClickListener(null);

            // With presence null, the status text, motion image and last motion text keep their
            // previous values.
            if (item.sensor.presence != null) {
                if (item.sensor.presence) {
                    // sensor has motion
                    statusView.setText("Motion detected");
                    motionImage.setImageResource(R.drawable.motiondetected);
                    // Shows Now only when a last presence time is known.
                    if (item.sensor.minutesFromLastPresence != null) {
                        lastMotionView.setText("Now");
                    } else {
                        lastMotionView.setText("");
                    }
                } else {
                    // sensor has no motion
                    statusView.setText("No motion");
                    motionImage.setImageResource(R.drawable.nomotion);
                    if (item.sensor.minutesFromLastPresence != null) {
                        String lastSeen ;
                        // Examples: 45 shows 45 minutes ago and 90 shows 1 hour ago. 150 shows 2
                        // hours ago by integer division, and 1440 or more shows more than 24 hours
                        // ago.
                        if (item.sensor.minutesFromLastPresence == 0) {
                            lastSeen = "Less than a minute ago";
                        } else if (item.sensor.minutesFromLastPresence == 1) {
                            lastSeen = "1 minute ago";
                        } else if (item.sensor.minutesFromLastPresence < 60) {
                            lastSeen = item.sensor.minutesFromLastPresence + " minutes ago";
                        } else if (item.sensor.minutesFromLastPresence < 120) {
                            lastSeen = "1 hour ago";
                        } else if (item.sensor.minutesFromLastPresence < 60 * 24) {
                            lastSeen = item.sensor.minutesFromLastPresence / 60 + " hours ago";
                        } else {
                            lastSeen = "more than 24 hours ago";
                        }
                        lastMotionView.setText(lastSeen);
                    } else {
                        lastMotionView.setText("");
                    }
                }
            }
            // A null temperature leaves the previous temperature text.
            if (item.sensor.temperature != null) {
                // round to nearest degree rather than truncate
                int temperature = (int) Math.round(item.sensor.temperature);
                // For example, 21.5 rounds to 22 and 21.4 to 21, and then the degree string
                // resource is appended.
                String temperatureString = temperature + temperatureView.getResources().getString(R.string.handler_monitor_degree_celsius_string);
                temperatureView.setText(temperatureString);
            }
            // Only the five known level strings show a badge; any other string, or null, hides it.
            if (item.sensor.lightLevelString != null) {
                lightLevelBadge.setVisibility(View.VISIBLE);
                if (item.sensor.lightLevelString.equals("dark")) {
                    lightLevelBadge.setImageResource(R.drawable.light_level_dark);
                } else if (item.sensor.lightLevelString.equals("dim")) {
                    lightLevelBadge.setImageResource(R.drawable.light_level_dim);
                } else if (item.sensor.lightLevelString.equals("cosy")) {
                    lightLevelBadge.setImageResource(R.drawable.light_level_cosy);
                } else if (item.sensor.lightLevelString.equals("normal")) {
                    lightLevelBadge.setImageResource(R.drawable.light_level_normal);
                } else if (item.sensor.lightLevelString.equals("bright")) {
                    lightLevelBadge.setImageResource(R.drawable.light_level_bright);
                } else {
                    lightLevelBadge.setVisibility(View.INVISIBLE);
                }


            } else {
                lightLevelBadge.setVisibility(View.INVISIBLE);
            }
            // Builds the temperature, then a newline and the light level; with only a light level,
            // the text starts with a newline.
            String debugString = "";
            if (item.sensor.temperature != null) {
                debugString = "" + item.sensor.temperature;
            }
            if (item.sensor.lightLevel != null) {
                debugString = debugString + "\n" + "" + item.sensor.lightLevel;
            }
            debugText.setText(debugString);
        }
    }

    /**
     * Redraws its holder for sensor data broadcasts whose roomId extra matches sensorId. It
     * ignores them once the holder is collected or when the action is null.
     */
    private static class SensorDataReceiver extends BroadcastReceiver {
        private WeakReference<SensorViewHolder> owner;

        SensorDataReceiver(SensorViewHolder viewHolder) {
            owner = new WeakReference<>(viewHolder);
        }
        public void onReceive(Context context, Intent intent) {
            SensorViewHolder viewHolder = owner.get();
            if (viewHolder == null) {
                return;
            }

            if (intent.getAction() == null){
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            String action = intent.getAction();

            if (action.equals("com.renrilin.advantage.sensorDataUpdate")) {
                String sensorId = intent.getStringExtra("roomId");
                if (sensorId == null) {
                    Log.d(TAG, "Warning - receiving broadcast with null roomID");
                    return;
                }

                if (sensorId.equals(viewHolder.sensorId)) {
                    synchronized (MasterStore.class) {
                        SceneItem item = MasterStore.getInstance().stores.thingStore.getItem(viewHolder.sensorId);
                        if (item != null) {
                            viewHolder.updateView(item);
                        } else {
                            Log.d(TAG, "Warning cannot find data for sensor " + viewHolder.sensorId);
                        }
                    }
                }
            }
        }
    }
}
