/*
 * Draws one light row and turns taps into light commands. A bind method records the light's id
 * from the store by adapter position. registerReceivers then registers for light data broadcasts
 * and draws the stored light, and each matching broadcast redraws it through updateView. A click
 * looks the light up again from the store by adapter position and starts a four-second block on
 * store light updates through the shared static unblocker. It then steps the level or toggles
 * power. Every store read runs inside a lock on the MasterStore class.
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

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightCommandSender;
import com.renrilin.advantage.lights.ViewLightInEditSceneBackground;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Extends the lights package holder of the same simple name, which is why the superclass is
 * written fully qualified.
 */
public class LightViewHolder  extends com.renrilin.advantage.lights.LightViewHolder {

    /**
     * Shared by every instance. A constructor replaces it only when there is none or its context
     * has been collected, and any holder's blockLightUpdates schedules this one.
     */
    private static LightUpdateUnblocker unblocker;

    private final TextView errorText;
    private final TextView nameWithErrorText;
    private final ViewLightInEditSceneBackground nameBackground;
    private final AutoScaleTextView3 nameView;
    /**
     * Id of the light this row shows. bindPosition or bindFavourite set it, registerReceivers
     * rewrites it from the store, and LightDataReceiver compares each broadcast's id against it.
     * It starts empty and keeps its previous value when a bind finds no light.
     */
    public String lightId = "";
    /**
     * Name last written to the text views; it starts null, so the first updateView always writes
     * the name.
     */
    private String lastName;
    /**
     * Modes 2 and 5 wire the step and power buttons, while 3 and 6 hide the step controls and wire
     * only power. onClick reads the expanded light list for modes 2 and 3 and the favourites list
     * for every other mode.
     */
    private final int mode;
    private Button plusButton;
    private Button minusButton;
    private View rightButton;
    private View leftButton;
    private ImageView plusImage;
    private ImageView minusImage;

    /**
     * Created once with the holder and reused for every registration; it holds only a weak
     * reference back, so the registration does not keep the holder reachable.
     */
    private final LightDataReceiver receiver = new LightDataReceiver(this);

    private static final String TAG = LightViewHolder.class.getSimpleName();

    public LightViewHolder(View itemView, int mode) {
        super(itemView);

        this.mode = mode;

        nameBackground = itemView.findViewById(R.id.light_name_background);
        nameView = itemView.findViewById(R.id.light_name);
        nameWithErrorText = itemView.findViewById(R.id.light_name_with_error_text);
        errorText = itemView.findViewById(R.id.light_error_text);
        plusButton = itemView.findViewById(R.id.light_plus);
        minusButton = itemView.findViewById(R.id.light_minus);

        if (mode == 2 || mode == 5) {
            plusButton.setOnClickListener(this);
            minusButton.setOnClickListener(this);

            rightButton = itemView.findViewById(R.id.right_button);
            leftButton = itemView.findViewById(R.id.left_button);
            plusImage = (ImageView) itemView.findViewById(R.id.light_group_on_image);
            minusImage = (ImageView) itemView.findViewById(R.id.light_group_off_image);

            itemView.findViewById(R.id.light_power).setOnClickListener(this);

        } else if (mode == 3 || mode == 6) {
            // we are readonly

            rightButton = itemView.findViewById(R.id.dummy_right_button);
            leftButton = itemView.findViewById(R.id.dummy_left_button);
            plusImage = (ImageView) itemView.findViewById(R.id.light_plus_image);
            minusImage = (ImageView) itemView.findViewById(R.id.light_minus_image);
            // Step buttons become GONE, but the side buttons and images only become INVISIBLE, so
            // they keep their layout space.
            setControlsVisible(false);

            itemView.findViewById(R.id.light_power).setOnClickListener(this);
        }
        // Reuses the shared unblocker while its context is alive, and otherwise binds a new one to
        // this row's context.
        if (unblocker == null || unblocker.contextRef.get() == null) {
            unblocker = new LightUpdateUnblocker(this.itemView.getContext());
        }
    }

    /**
     * Disabling also dims the side buttons and both images to 30% opacity; enabling restores full
     * opacity.
     */
    private void setControlsEnabled(boolean isEnabled) {
        plusButton.setEnabled(isEnabled);
        minusButton.setEnabled(isEnabled);

        if (isEnabled) {
            rightButton.setAlpha(1f);
            leftButton.setAlpha(1f);
            plusImage.setAlpha(1f);
            minusImage.setAlpha(1f);
        } else {
            rightButton.setAlpha(0.3f);
            leftButton.setAlpha(0.3f);
            plusImage.setAlpha(0.3f);
            minusImage.setAlpha(0.3f);
        }
    }

    private void setControlsVisible(boolean isVisible) {
        if (isVisible) {
            plusButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            plusImage.setVisibility(View.VISIBLE);
            minusImage.setVisibility(View.VISIBLE);
        } else {
            plusButton.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);
            minusImage.setVisibility(View.INVISIBLE);
        }
    }

    public void registerReceivers(){
        unregisterReceivers(); // belt and braces to ensure we maintain only one registration
        Log.d(TAG,"registerBroadcasts " + lightId);

        Context context = itemView.getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }

        // Draws the stored state at once with isInitialisingView true, so the step images get
        // chosen, rather than waiting for the next broadcast.
        synchronized (MasterStore.class) {
            // showing this item for the first time
            Light light = MasterStore.getInstance().stores.lightStore.getLight(lightId);

            if (light != null){
                lightId = light.id;
                updateView(light, true);
            }
        }
    }

    /**
     * Sets the store's block flag, then cancels any pending unblock and posts it again 4000 ms
     * later, so each click restarts the window. For example, clicks at 0 s and 3 s keep updates
     * blocked until 7 s. Because the unblocker is static, clicks on different rows post the same
     * runnable.
     */
    void blockLightUpdates(){
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(null,true);
        }
        if (unblocker != null) {
            itemView.getHandler().removeCallbacks(unblocker);
            itemView.getHandler().postDelayed(unblocker, 4000L);
        }
    }

    /**
     * A pending unblock stays posted. An IllegalArgumentException is logged, not rethrown.
     */
    public void unregisterReceivers(){
        Log.d(TAG,"unregisterBroadcasts " + lightId);

        Context context = itemView.getContext();
        if (context != null) {
            try {
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException ex) {
                AppUtils.logException(ex);
            }
        }
    }

    @Override
    public void bindPosition(int pos) {
        // Records only the id; drawing happens later in registerReceivers or on a broadcast.
        synchronized (MasterStore.class) {
            Light light = MasterStore.getInstance().stores.lightStore.getExpandedLightByPosition(pos);
            if (light != null) {
                lightId = light.id;
            }
        }
        Log.d(TAG,"onBind " + lightId );
    }

    /**
     * Works like bindPosition but reads the favourites list, and it logs nothing.
     */
    public void bindFavourite(int pos) {
        synchronized (MasterStore.class) {
            Light light = MasterStore.getInstance().stores.myPlaceFavourites.getLightFavourite(pos);
            if (light != null) {
                lightId = light.id;
            }
        }
    }

    @Override
    public void onClick(View v) {

        Log.d(TAG,"onClick");

        synchronized (MasterStore.class) {

            MasterStore masterStore = MasterStore.getInstance();
            Light light;

            if (mode != 2 && mode != 3) {
                light = masterStore.stores.myPlaceFavourites.getLightFavourite(getAdapterPosition());
            } else {
                light = masterStore.stores.lightStore.getExpandedLightByPosition(getAdapterPosition());
            }

            // A position that yields no light returns before the update block starts.
            if (light == null) {
                Log.d(TAG, "Warning clicking null light");
                return;
            }

            // Blocks before sending the command, so the four-second window starts with the click.
            blockLightUpdates();
            int id = v.getId();
            if (id == R.id.light_plus) {
                stepValue(v.getContext(),light, 1);
            } else if (id == R.id.light_minus) {
                stepValue(v.getContext(),light, -1);
            } else if (id == R.id.light_power) {
                // power button was clicked
                if (light.moduleType == null || !light.moduleType.equals("HUE") ||
                        light.reachable == null || light.reachable) {
                    // Toggles unless the light is HUE and reachable is explicitly false; a null
                    // moduleType or null reachable is allowed. The click count grows only when the
                    // toggle is sent.
                    LightCommandSender.getInstance().toggleLight(v.getContext(), masterStore, light);
                    AppSettings.getInstance().incrementLightClick(v.getContext(),light.id);
                }
            }
        }
    }

    /**
     * Moves in steps of 10, clamped to 10..100, starting from the level the background currently
     * holds. Stored 95 with direction +1 gives 105, which is clamped to 100. Stored 10 with -1
     * gives 0, which is raised to 10; that equals the stored value, so nothing is drawn or sent.
     */
    private void stepValue(Context context, Light light, int direction ){
        int storedValue = nameBackground.getStoredValue();

        int std_value = 10;
        int steps = 10;
        int keyValue = storedValue + (std_value * direction);
        int min_value = Math.max(std_value,keyValue);
        int new_value = Math.min(std_value * steps,min_value);

        if (light != null && (storedValue != new_value)) {
            // The background is updated before the command is sent, so the new level shows without
            // waiting for a store update. An unknown state draws as off.
            if (PowerState.on.equals(light.state)) {
                nameBackground.setEnabledValue(true, new_value, false);
            } else {
                nameBackground.setEnabledValue(false,new_value,false);
            }
            LightCommandSender.getInstance().setLightValue(context, light, new_value);
        }
    }

    /**
     * Redraws the row from a Light. isInitialisingView is true from registerReceivers and false
     * from broadcasts; only when it is true are the step images set, and it is also passed on to
     * the background.
     */
    private void updateView(Light light, boolean isInitialisingView){

        if (light == null) {
            Log.d(TAG,"Warning no data for this light!");
            return;
        }

        Log.d(TAG,"Updating light " + lightId  + " " + light.getLightState() + " " + String.valueOf(light.value));


        boolean isNewName = false;
        // The text views are rewritten only when the name differs from the last one drawn.
        if (!light.name.equals(lastName)){
            lastName = light.name;
            isNewName = true;
        }

        Integer value;
        // A light without a value draws at 100.
        if (light.value != null) {
            value = light.value;
        } else {
            value = 100;
        }


        if (isNewName) {
            nameView.setText(lastName);
            nameWithErrorText.setText(light.name);
        }

        // Any light whose moduleType is not exactly HUE, including null, gets the plain plus and
        // minus layout.
        if (light.moduleType == null || !light.moduleType.equals("HUE")) {
            // not a hue bulb, so use the + and - images and show name as usual
            if (isInitialisingView) {
                plusImage.setImageResource(R.drawable.plus);
                minusImage.setImageResource(R.drawable.minus);
            }

            nameView.setVisibility(View.VISIBLE);
            nameWithErrorText.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);

        } else {
            // hue bulb, so use the bulb images

            if (isInitialisingView) {
                plusImage.setImageResource(R.drawable.hue_bulb_on_thick);
                minusImage.setImageResource(R.drawable.hue_bulb_off_thick);
            }
            // Step controls are enabled only when state is set and not off and reachable is null
            // or true. An off, unknown-state or unreachable HUE light is dimmed.
            if (light.state == null || light.state.equals(PowerState.off)) {
                setControlsEnabled(false);
            } else if (light.reachable == null || light.reachable) {
                setControlsEnabled(true);
            } else {
                // dim the + and - buttons
                setControlsEnabled(false);
            }

            // The error text replaces the plain name only when reachable is explicitly false; null
            // counts as reachable.
            if (light.reachable != null && !light.reachable) {
                nameView.setVisibility(View.GONE);
                nameWithErrorText.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameWithErrorText.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            }
        }

        // The name and controls above are already drawn, so a null state only leaves the
        // background as it was.
        if (light.state == null) {
            Log.d(TAG,"State is null - not doing update");
            return;
        }

        // Any state other than on draws the background as off.
        nameBackground.setEnabledValue(light.state.equals(PowerState.on), value, isInitialisingView);
    }

    /**
     * Clears the store's light update block when run, and does nothing once its context has been
     * collected.
     */
    private static class LightUpdateUnblocker implements Runnable {

        final WeakReference<Context> contextRef;

        LightUpdateUnblocker(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(context,false);
                }
            }
        }
    }

    /**
     * Reloads and redraws the holder only for broadcasts whose roomId extra equals its lightId. It
     * ignores broadcasts once the holder has been collected.
     */
    private static class LightDataReceiver extends BroadcastReceiver {
        private WeakReference<LightViewHolder> owner;

        LightDataReceiver(LightViewHolder viewHolder) {
            owner = new WeakReference<>(viewHolder);
        }
        public void onReceive(Context context, Intent intent) {
            LightViewHolder viewHolder = owner.get();
            if (viewHolder == null) {
                return;
            }

            if (intent.getAction() == null){
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            String action = intent.getAction();

            switch (action) {
                case "com.renrilin.advantage.lightDataUpdate":

                    // The light id travels in the extra named roomId.
                    String lightId = intent.getStringExtra("roomId");
                    if (lightId == null) {
                        Log.d(TAG, "Warning - receiving broadcast with null roomID");
                        return;
                    }
                    if (lightId.equals(viewHolder.lightId)) {
                        synchronized (MasterStore.class) {
                            Light light = MasterStore.getInstance().stores.lightStore.getLight(viewHolder.lightId);
                            if (light != null) {
                                viewHolder.updateView(light, false);
                            } else {
                                Log.d(TAG, "Warning cannot find data for light " + viewHolder.lightId);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
