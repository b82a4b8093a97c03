/*
 * Shows one light as a tile with a power toggle, brightness plus and minus buttons, and an error
 * form for HUE lights that report unreachable. bindPosition picks the light id from the expanded
 * light list, and register listens for lightDataUpdate broadcasts and draws the light from the
 * store through updateLight. A click blocks store light updates, sends a toggle or brightness
 * command through LightCommandSender, and reposts a shared runnable that lifts the block 4 seconds
 * after the last click. Store access happens under the MasterStore class lock, which blockUpdates
 * takes again inside onClick; Java monitors are reentrant, so this nesting does not deadlock.
 */
package com.renrilin.advantage.lights;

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
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

// This represents a tile in Lighting details

public class LightViewHolder2 extends LightViewHolder {

    private static final String TAG = LightViewHolder2.class.getSimpleName();

    private final LightDataReceiver receiver = new LightDataReceiver(this);

    /**
     * Decides which controls are wired and, in onClick, whether the adapter position indexes the
     * expanded light list (types 2 and 3) or the favourites (all others).
     */
    private final int viewType;
    /**
     * Draws on or off and the brightness, and holds the stored value that changeBrightness steps
     * from.
     */
    private final ViewLightInEditSceneBackground nameBackground;
    private final AutoScaleTextView3 nameView;
    /**
     * errorNameText and errorText take nameView's place when a HUE light reports reachable as
     * false.
     */
    private final TextView errorNameText;
    private final TextView errorText;

    private Button plusButton, minusButton;
    private ImageView plusImage, minusImage;
    /**
     * Real side buttons for types 2 and 5, dummy ones for types 3 and 6; other types leave them
     * null.
     */
    private View rightButton, leftButton;

    public String lightId = "";
    /**
     * Last name written, so the two name views are only reset when the name changes.
     */
    private String displayedName;

    /**
     * This is static, so all tiles share one runnable. A constructor replaces it only when it
     * was made for another context, and
     * removeCallbacks from any tile also cancels an unblock posted by another tile.
     */
    private static LightUnblockRunnable unblockRunnable;

    public LightViewHolder2(View itemView, int viewType) {
        super(itemView);
        this.viewType = viewType;

        nameBackground = itemView.findViewById(R.id.light_name_background);
        nameView = itemView.findViewById(R.id.light_name);
        errorNameText = itemView.findViewById(R.id.light_name_with_error_text);
        errorText = itemView.findViewById(R.id.light_error_text);

        plusButton = itemView.findViewById(R.id.light_plus);
        minusButton = itemView.findViewById(R.id.light_minus);

        plusImage = itemView.findViewById(R.id.light_plus_image);
        minusImage = itemView.findViewById(R.id.light_minus_image);

        // Types 2 and 5 get working plus and minus buttons; types 3 and 6 hide them and keep only
        // the power toggle, which both groups send to onClick.
        if (viewType == 2 || viewType == 5) {
            minusButton.setOnClickListener(this);
            plusButton.setOnClickListener(this);
            rightButton = itemView.findViewById(R.id.right_button);
            leftButton = itemView.findViewById(R.id.left_button);
            itemView.findViewById(R.id.light_power).setOnClickListener(this);
        }else if (viewType == 3 || viewType == 6){
            rightButton = itemView.findViewById(R.id.dummy_right_button);
            leftButton = itemView.findViewById(R.id.dummy_left_button);
            setButtonsVisible(false);
            itemView.findViewById(R.id.light_power).setOnClickListener(this);
        }

        // re-enables light updates some time after they were blocked by a click
        if (unblockRunnable == null || unblockRunnable.contextRef.get() != itemView.getContext()) {
            unblockRunnable = new LightUnblockRunnable(itemView.getContext());
        }
    }

    /**
     * Disabling turns off only the plus and minus buttons; the side views and images are dimmed to
     * 30% alpha, but their enabled state is untouched.
     */
    private void setControlsEnabled(boolean enabled)
    {
        plusButton.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        if (enabled) {
            rightButton.setAlpha(1.0f);
            leftButton.setAlpha(1.0f);

            plusImage.setAlpha(1.0f);
            minusImage.setAlpha(1.0f);
        } else {
            rightButton.setAlpha(0.3f);
            leftButton.setAlpha(0.3f);

            plusImage.setAlpha(0.3f);
            minusImage.setAlpha(0.3f);
        }
    }

    /**
     * Buttons go GONE and take no space, while the side views and images go INVISIBLE and keep
     * theirs, so the tile keeps its shape.
     */
    private void setButtonsVisible(boolean visible)
    {
        if (visible) {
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

    /**
     * Unregisters first so repeated calls keep one registration, then draws the store state with
     * refresh set, which resets the plus and minus images.
     */
    public void register() {

        unregister();

        Log.d(TAG,"registerBroadcasts " + lightId);
        final Context ctx = itemView.getContext();
        if (ctx != null) {
            final IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        }

        synchronized (MasterStore.class) {

            Light data = MasterStore.getInstance().stores.lightStore.getLight(lightId);
            if (data != null) {
                lightId = data.id;

                updateLight(data, true);
            }
        }
    }

    /**
     * Blocks under the store lock, then moves the pending unblock to 4000 ms from now; clicks at 0
     * s and 2.5 s unblock at 6.5 s.
     */
    void blockUpdates() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(null, true);
        }
        if (unblockRunnable != null) {
            itemView.getHandler().removeCallbacks(unblockRunnable);
            itemView.getHandler().postDelayed(unblockRunnable, 4000);
        }
    }


    /**
     * Skips unregistering without a context, and logs rather than rethrows an
     * IllegalArgumentException from LocalBroadcastManager.
     */
    public void unregister() {
        Log.d(TAG,"unregisterBroadcasts " + lightId);
        final Context ctx = itemView.getContext();
        if (ctx != null) {
            try {
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException ex) {
                AppUtils.logException(ex);
            }
        }
    }

    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            // Only the id is taken here; name and state are drawn later by register. With no light
            // at the position, lightId keeps its earlier value.
            Light data = MasterStore.getInstance().stores.lightStore.getExpandedLightByPosition(position);

            if (data != null) {
                lightId = data.id;
            }
        }

        Log.d(TAG,"onBind " + lightId);
    }

    @Override
    public void onClick(View v) {
        // Process button presses

        Log.d(TAG,"onClick");

        synchronized (MasterStore.class) {

            MasterStore store = MasterStore.getInstance();

            Light data = null;
            if (viewType == 2 || viewType == 3) {
                data = store.stores.lightStore.getExpandedLightByPosition(getAdapterPosition());
            } else {
                data = store.stores.lightFavourites.getLightFavourite(getAdapterPosition());
            }

            if (data == null) {
                Log.d(TAG,"Warning clicking null light");
                return;
            }

            // Updates are blocked for every click on a found light, even when the power toggle
            // below is skipped.
            blockUpdates();

            switch (v.getId()) {
                case R.id.light_power:
                    // Only a HUE light whose reachable is explicitly false is skipped; a null
                    // module type or null reachable counts as usable. The click counter is raised
                    // only when a toggle is sent.
                    if (data.moduleType == null || !data.moduleType.equals("HUE") || data.reachable == null || data.reachable) {
                        LightCommandSender.getInstance().toggleLight(v.getContext(), store, data);
                        AppSettings.getInstance().incrementLightClick(v.getContext(), data.id);
                    }
                    break;

                // Plus and minus each move the brightness by one step of 10 points.
                case R.id.light_plus:
                    changeBrightness(v.getContext(), data, 1);
                    break;

                case R.id.light_minus:
                    changeBrightness(v.getContext(), data,  -1);
                    break;
            }
        }
    }

    /**
     * Steps from the value nameBackground holds, not from the store, clamps the result to 10..100,
     * and sends only when it differs. For example, 95 plus gives 100 and is sent; 100 plus stays
     * 100 and nothing is sent; 15 minus gives 10; 10 minus stays 10 and nothing is sent.
     */
    private void changeBrightness(Context context, Light data, int delta) {
        // Update the displayed value (on/off value will remain unchanged)
        int storedValue = nameBackground.getStoredValue();
        int value = storedValue;
        value += (delta * 10);
        value = Math.min(100, value);
        value = Math.max(10, value);            // minimum of 10% brightness on lights
        if (data != null && value != storedValue) {
            // Any state other than on, including null, is drawn as off.
            if (PowerState.on.equals(data.state))
                nameBackground.setEnabledValue(true, value, false);
            else
                nameBackground.setEnabledValue(false, value, false);

            // Send request to device
            LightCommandSender.getInstance().setLightValue(context, data, value);
        }
    }

    /**
     * refresh resets the plus and minus images for the light's kind; register passes true and
     * broadcasts pass false.
     */
    private void updateLight(Light data, boolean refresh)
    {
        if (data == null) {
            Log.d(TAG,"Warning no data for this light!");
        } else {
            Log.d(TAG,"Updating light " + lightId + " " + data.getLightState() + " " + data.value);
            // displayedName starts null, so the first call sets both nameView and the error-form
            // name.
            if (!data.name.equals(displayedName)) {
                displayedName = data.name;
                nameView.setText(displayedName);
                errorNameText.setText(data.name);
            }

            // A missing value is drawn as 100.
            Integer value = data.value != null ? data.value : 100;

            // Non-HUE lights always show the plain name, and their controls are always
            // enabled.
            if (data.moduleType == null || !data.moduleType.equals("HUE")) {
                if (refresh) {
                    plusImage.setImageResource(R.drawable.plus);
                    minusImage.setImageResource(R.drawable.minus);
                }
                setControlsEnabled(true);
                nameView.setVisibility(View.VISIBLE);
                errorNameText.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            } else {
                if (refresh) {
                    plusImage.setImageResource(R.drawable.hue_bulb_on_thick);
                    minusImage.setImageResource(R.drawable.hue_bulb_off_thick);
                }
                // A HUE light's controls are enabled only when its state is set and not off and
                // reachable is not false; state on with reachable null enables them, state off
                // disables them whatever reachable is.
                if (data.state == null || data.state.equals(PowerState.off)){
                    setControlsEnabled(false);
                } else {
                    final Boolean reachable = data.reachable;
                    if (reachable == null || reachable) {
                        setControlsEnabled(true);
                    } else {
                        setControlsEnabled(false);
                    }
                }

                // The error form depends only on reachable: an explicit false shows errorNameText
                // and errorText in place of nameView, even when the light is off.
                final Boolean reachable = data.reachable;
                if (reachable == null || reachable) {
                    nameView.setVisibility(View.VISIBLE);
                    errorNameText.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                } else {
                    nameView.setVisibility(View.GONE);
                    errorNameText.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                }
            }

            // A null state leaves the background as drawn before, although the name and controls
            // above were already updated.
            if (data.state == null) {
                Log.d(TAG,"State is null - not doing update");
            } else {
                nameBackground.setEnabledValue(data.state.equals(PowerState.on), value, refresh);
            }
        }
    }

    /**
     * Holds the context weakly so the static field does not keep it alive; the constructor
     * compares this context with the tile's own to decide whether to replace the runnable.
     */
    private static class LightUnblockRunnable implements Runnable {

        final WeakReference<Context> contextRef;

        LightUnblockRunnable(Context ctx) {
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
     * Matches broadcasts by the roomId extra and redraws the tile from the full light store with
     * refresh off.
     */
    private static class LightDataReceiver extends BroadcastReceiver {

        private WeakReference<LightViewHolder2> owner;

        LightDataReceiver(LightViewHolder2 owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops the broadcast once the tile has been collected.
            final LightViewHolder2 viewHolder = owner.get();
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
