/*
 * Binds one row of a list that holds both expanded things and favourites to a thing in
 * MasterStore, and keeps its buttons, stop highlight and dim background in step with that thing.
 * bindPosition sets thingId for the expanded list and selectFavourite sets it for favourites.
 * register then subscribes to the thing data update broadcast and draws the row at rest, and
 * unregister drops the subscription. Clicks look the item up again by adapter position and block
 * store updates, using a static runnable shared by every holder that lifts the block four seconds
 * later. They then send values through ThingController and count the click in AppSettings. All
 * store access happens while holding a lock on the MasterStore class.
 */
package com.renrilin.advantage.things;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * This viewholder handles updating itself and clicks.
 */
class ThingViewHolder extends LightViewHolder {

    /**
     * Used for every debug log in this class, including those written by the nested receiver.
     */
    private static final String TAG = ThingViewHolder.class.getSimpleName();

    /**
     * Set by bindPosition or selectFavourite. register looks the item up by it, and the receiver
     * compares broadcast ids against it. onClick does not use it and looks the item up by adapter
     * position instead.
     */
    public String thingId = "";
    /**
     * Name last written to nameView. It starts as null, so the first update always writes the
     * name.
     */
    private String lastName;
    /**
     * Starts as the view type given by the adapter. It drives which controls show, which list
     * onClick reads from, and whether a click steps the dim level or sends a fixed value.
     */
    private int thingType;

    private final AutoScaleTextView3 nameView;
    private final Button leftButton;
    private final Button rightButton;
    private final ImageView downImage;
    private final ImageView upImage;
    private final ImageView minusImage;
    private final ImageView plusImage;
    private final Button stopButton;
    private final View backgroundImage;
    /**
     * Draws the dim level and direction. Its stored value is the starting point for adjustDim's
     * ten-point steps.
     */
    private final ViewThingBackground background;

    /**
     * One receiver per holder, holding the holder weakly so the broadcast registration alone does
     * not keep it reachable.
     */
    private final DataUpdateReceiver receiver = new DataUpdateReceiver(this);

    /**
     * Shared by every holder of this class, so all rows restart one pending unblock.
     */
    private static UnblockRunnable unblocker;

    /**
     * Finds the row's views and sends clicks on the name and both side controls to onClick. The
     * stop button's listener is set by updateButtonsForType, depending on the type.
     */
    ThingViewHolder(View view, int type) {
        super(view);

        thingType = type;

        background = view.findViewById(R.id.thing_name_background);
        leftButton = view.findViewById(R.id.thing_left_button);
        rightButton = view.findViewById(R.id.thing_right_button);
        downImage = view.findViewById(R.id.thing_down_image);
        upImage = view.findViewById(R.id.thing_up_image);
        minusImage = view.findViewById(R.id.thing_minus_image);
        plusImage = view.findViewById(R.id.thing_plus_image);

        nameView = view.findViewById(R.id.thing_name);
        nameView.setOnClickListener(this);

        View left = view.findViewById(R.id.thing_down_off_close);
        left.setOnClickListener(this);
        View right = view.findViewById(R.id.thing_up_on_open);
        right.setOnClickListener(this);

        stopButton = view.findViewById(R.id.thing_stop);
        backgroundImage = view.findViewById(R.id.background_image_outer);

        updateButtonsForType(type);
        // The shared unblocker is replaced only when there is none or its context has been
        // collected, so a tap's removeCallbacks reaches the posted one.
        if (unblocker == null || unblocker.contextRef.get() == null) {
            unblocker = new UnblockRunnable(itemView.getContext());
        }
    }

    /**
     * Switches the left button between purple with white text and arrow, and grey. For types 11
     * and 16 it also swaps "CLOSED" and "CLOSE" with matching text sizes, so the left label for
     * those types is never set in updateButtonsForType. It changes nothing when the resources are
     * null.
     */
    private void updateLeftButton(boolean selected) {
        Resources r = leftButton.getResources();
        if (r == null) return;
        if (selected) {
            leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            leftButton.setTextColor(ResourcesCompat.getColor(r, R.color.white, null));

            downImage.setImageResource(R.drawable.arrow_down_white);
            // cover close, which is text button
            if (thingType == 11 || thingType == 16) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        r.getDimension(R.dimen.thing_button_text_size_for_closed_string));
                leftButton.setText("CLOSED");
            }
        } else {
            leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            leftButton.setTextColor(ResourcesCompat.getColor(r, R.color.darkgrey, null));

            downImage.setImageResource(R.drawable.arrow_down_dark_grey);
            if (thingType == 11 || thingType == 16) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        r.getDimension(R.dimen.thing_button_text_size));
                leftButton.setText("CLOSE");
            }
        }
    }

    /**
     * Purple marks the stop or in-between state on the outer image, which updateButtonsForType
     * only makes visible for types 9 and 14. For other types the call changes a hidden view.
     */
    private void updateBackground(boolean selected) {
        if (selected) {
            backgroundImage.setBackgroundResource(R.drawable.round_purple_button_background);
        } else {
            backgroundImage.setBackgroundResource(R.drawable.round_button_background);
        }
    }

    /**
     * Same highlight switch as updateLeftButton, applied to the right button and up arrow.
     */
    private void updateRightButton(boolean selected) {
        Resources r = leftButton.getResources();
        if (r == null) return;
        if (selected) {
            rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            rightButton.setTextColor(ResourcesCompat.getColor(r, R.color.white, null));
            upImage.setImageResource(R.drawable.arrow_up_white);
        } else {
            rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            rightButton.setTextColor(ResourcesCompat.getColor(r, R.color.darkgrey, null));
            upImage.setImageResource(R.drawable.arrow_up_dark_grey);
        }
    }

    /**
     * Types 9, 14, 19 and 20 get a visible stop button with a listener, and 8, 13, 9 and 14 show
     * arrows with blank labels. Types 11 and 16 show OPEN, 10 and 15 show OFF and ON, and 19 and
     * 20 show minus and plus. Only 9 and 14 show the outer background image. Types outside these
     * lists keep whatever labels and arrow, minus and plus visibility the view had before.
     */
    private void updateButtonsForType(int type) {
        // STOP button
        if (type == 9 ||
                type == 14 ||
                type == 19 ||
                type == 20) {
            stopButton.setOnClickListener(this);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            // Clearing the listener means a holder whose type changes away from a stop type no
            // longer reacts to the stop button.
            stopButton.setOnClickListener(null);
            stopButton.setVisibility(View.GONE);
        }

        //
        // LEFT BUTTON
        //
        if (type == 8 ||
                type == 13 ||
                type == 9 ||
                type == 14) {
            downImage.setVisibility(View.VISIBLE);
            upImage.setVisibility(View.VISIBLE);

            leftButton.setText("");
            rightButton.setText("");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);
        } else if (type == 11 ||
                type == 16) {
            // NOTE - the close button text may have changed in updateLeftButton
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);

            rightButton.setText("OPEN");
            plusImage.setVisibility(View.INVISIBLE);
            minusImage.setVisibility(View.INVISIBLE);

        } else if (type == 10 ||
                type == 15) {
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);

            leftButton.setText("OFF");
            rightButton.setText("ON");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);
        } else if (type == 19 ||
                type == 20) {
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);

            leftButton.setText("");
            rightButton.setText("");
            minusImage.setVisibility(View.VISIBLE);
            plusImage.setVisibility(View.VISIBLE);
        }

        if (type == 9 ||
                type == 14) {

            backgroundImage.setVisibility(View.VISIBLE);
        } else {
            backgroundImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * register for broadcasts and refresh the display from the stored item
     */
    void register() {
        // Unregistering first stops a reused holder from adding the same receiver twice, which
        // would deliver each broadcast twice.
        unregister();

        Log.d(TAG, "registerBroadcasts " + thingId);
        Context c = itemView.getContext();
        if (c != null) {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.thingDataUpdate");
            LocalBroadcastManager.getInstance(c).registerReceiver(receiver, filter);
        }
        SceneItem item;
        synchronized (MasterStore.class) {
            // Looks the item up by the current thingId; if it is missing, the row is left as it
            // was.
            item = MasterStore.getInstance().stores.thingStore.getItem(thingId);

            if (item != null) {
                thingId = item.id;

                // and update the display
                updateFromItem(item, true);
            }
        }
    }

    /**
     * Block thing store updates, unblocking them again after a few seconds
     */
    void blockUpdatesTemporarily() {
        synchronized (MasterStore.class) {
            // Blocking passes a null context; only the unblock runnable passes one.
            MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(null, true);
        }
        if (unblocker != null) {
            // Removing the runnable before posting it again restarts the timer. With taps at 0 s
            // and 3 s, updates stay blocked until 7 s.
            itemView.getHandler().removeCallbacks(unblocker);
            itemView.getHandler().postDelayed(unblocker, 4000);
        }
    }

    /**
     * Removes the broadcast receiver when a context is available. An IllegalArgumentException is
     * logged and not rethrown, so register can call this first without a prior registration.
     */
    void unregister() {
        Log.d(TAG, "unregisterBroadcasts " + thingId);

        Context c = itemView.getContext();
        // With no context, nothing is unregistered. Any pending unblock always stays posted.
        if (c != null) {
            try {

                if (receiver != null) LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Points the holder at the favourite at catIndex. If no favourite exists there, thingId keeps
     * whatever value it had before.
     */
    void selectFavourite(int catIndex) {
        // find the thing ID of the favourite at this index
        SceneItem item;
        synchronized (MasterStore.class) {
            item = MasterStore.getInstance().stores.myPlaceFavourites.getThingFavourite(catIndex);
            if (item != null) {
                thingId = item.id;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        SceneItem item;
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            if (thingType == 8 ||
                    thingType == 9 ||
                    thingType == 11 ||
                    thingType == 10 ||
                    thingType == 19) {
                item = master.stores.thingStore.getExpandedItemByPosition(getAdapterPosition());
            } else {
                // favourites
                item = master.stores.myPlaceFavourites.getThingFavourite(getAdapterPosition());
            }
            if (item == null) {
                Log.d(TAG, "Warning clicking null thing");
                return;
            }

            blockUpdatesTemporarily();

            AppSettings a;
            int id = v.getId();
            switch (id) {
                case R.id.thing_down_off_close:
                    // Dimmable types step the dim level down. Every other type sends 0, highlights
                    // the left button and, for types 9 and 14, clears the stop highlight.
                    if (thingType == 19 ||
                            thingType == 20) {
                        adjustDim(v.getContext(), master, item, -1);
                    } else {
                        ThingController.getInstance().setThingValue(v.getContext(), master, item, 0, true, true);
                        updateLeftButton(true);
                        updateRightButton(false);

                        // clear the stop highlight on covers with a stop button
                        if (thingType == 9 ||
                                thingType == 14) {
                            updateBackground(false);
                        }
                    }
                    a = AppSettings.getInstance();
                    a.incrementThingClick(v.getContext(), item.id);

                    break;

                case R.id.thing_up_on_open:
                    // Dimmable types step the dim level up. Every other type sends 100, highlights
                    // the right button and, for types 9 and 14, clears the stop highlight.
                    if (thingType == 19 ||
                            thingType == 20) {
                        adjustDim(v.getContext(), master, item, 1);
                    } else {
                        ThingController.getInstance().setThingValue(v.getContext(), master, item, 100, true, true);
                        updateLeftButton(false);
                        updateRightButton(true);

                        // clear the stop highlight on covers with a stop button
                        if (thingType == 9 ||
                                thingType == 14) {
                            updateBackground(false);
                        }
                    }
                    a = AppSettings.getInstance();
                    a.incrementThingClick(v.getContext(), item.id);

                    break;

                case R.id.thing_stop:
                    // Only types 9, 14, 19 and 20 have the stop listener, so the else branch runs
                    // for 9 and 14. It sends 50 and shows the in-between state that updateFromItem
                    // also draws for any value other than 0 or 100.
                    if (thingType == 19 ||
                            thingType == 20) {
                        ThingController.getInstance().toggleDimThing(v.getContext(), master, item);
                    } else {
                        ThingController.getInstance().setThingValue(v.getContext(), master, item, 50, true, true);
                        updateLeftButton(false);
                        updateRightButton(false);
                        updateBackground(true);
                    }
                    a = AppSettings.getInstance();
                    a.incrementThingClick(v.getContext(), item.id);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Redraws the row from a store item. restPosition is true when called from register and false
     * when called from a broadcast, and it is passed to background.setTarget. The name and the
     * type controls are refreshed even when item.value is null.
     */
    private void updateFromItem(SceneItem item, boolean restPosition) {
        if (item == null) {
            Log.d(TAG, "Warning no data for this thing!");
            return;
        }
        Log.d(TAG, "Updating thing " + thingId + " " + item.getItemValue());

        // item.name must not be null here, because equals is called on it.
        if (!item.name.equals(lastName)) {
            lastName = item.name;
            nameView.setText(lastName);
        }

        // expanded things follow the item type, favourites follow the item's favourite type
        if (thingType != item.type) {
            // A holder of type 8 given an item of type 9 becomes type 9. A holder of any type
            // outside 8 to 11 takes item.getFavouriteType() instead. When that differs from
            // item.type, the check above stays true and the controls are rebuilt on every update.
            if (thingType == 8 ||
                    thingType == 9 ||
                    thingType == 11 ||
                    thingType == 10) {
                thingType = item.type;
            } else {
                thingType = item.getFavouriteType();
            }
            updateButtonsForType(thingType);
        }

        // some things don't have a value
        if (item.value == null) return;

        // Branches on thingType rather than item.type, so a favourite row follows its favourite
        // type.
        if (thingType == 19 ||
                thingType == 20) {
            // this is a dimmable thing
            updateLeftButton(false);
            updateRightButton(false);
            updateBackground(false);

            if (item.value != null && item.dimPercent != null) {
                // dim style update of direction, percent
                background.setTarget(item.value == 100, item.dimPercent, restPosition);
            }
        } else {
            // Value 0 highlights the left button and 100 the right one, each clearing the stop
            // highlight for types 9 and 14. Any other value, for example 50, highlights neither
            // and shows the stop highlight.
            if (item.value == 0) {
                updateLeftButton(true);
                updateRightButton(false);
                if (thingType == 9 ||
                        thingType == 14) {
                    updateBackground(false);
                }
            } else if (item.value == 100) {
                updateLeftButton(false);
                updateRightButton(true);
                if (thingType == 9 ||
                        thingType == 14) {
                    updateBackground(false);
                }
            } else {
                // value is in between, show the stop state
                updateLeftButton(false);
                updateRightButton(false);
                updateBackground(true);
            }
        }
    }

    /**
     * Takes the expanded item at this position and records its id; if no item is there, thingId
     * keeps its earlier value. Nothing is drawn until register runs.
     */
    @Override
    public void bindPosition(int position) {
        SceneItem item;
        synchronized (MasterStore.class) {

            item = MasterStore.getInstance().stores.thingStore.getExpandedItemByPosition(position);
            if (item != null) {
                thingId = item.id;
            }
        }
        Log.d(TAG, "onBind " + thingId);
    }


    // steps the dim level of a dimmable thing up or down by 10%
    private void adjustDim(Context c,
                           MasterStore master,
                           SceneItem item,
                           int upOrDown) {

        // Get the last known dim value
        int storedDim = background.getStoredValue();

        // apply the adjustment, constrain 10 - 100%
        int adjustedDim = Math.min(100, Math.max(10, storedDim + (upOrDown * 10)));

        ThingData thingData = item.getItemAsDataThing();
        // Only a changed level is sent. A stored 15 stepping down gives max(10, 5) = 10 and is
        // sent. A stored 10 stepping down stays 10, equals storedDim, and sends nothing.
        if (thingData != null && storedDim != adjustedDim) {
            // redraw the background at the new dim level
            if (thingData.value.equals(100)) {
                // The direction flag is true only when the thing's value equals 100, the same rule
                // updateFromItem uses.
                background.setTarget(true, adjustedDim, false);
            } else {
                background.setTarget(false, adjustedDim, false);
            }

            // store the new dim value on the item
            item.dimPercent = adjustedDim;

            // send the value with the adjusted dim level
            ThingController.getInstance().setThingValueWithDim(c, master, item, thingData.value,
                    adjustedDim, true, true);
        }
    }

    /**
     * Holds its context weakly so the static field does not keep it reachable. Once that context
     * is collected, run does nothing and the block stays in place.
     */
    private static class UnblockRunnable implements Runnable {
        final WeakReference<Context> contextRef;

        UnblockRunnable(Context c) {
            contextRef = new WeakReference<>(c);
        }

        @Override
        public void run() {
            Context c = contextRef.get();
            if (c != null) {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().stores.thingStore.setBlockItemUpdates(c, false);
                }
            }
        }
    }

    /**
     * Redraws the holder when the thing data update broadcast carries, in its "roomId" extra, an
     * id equal to the holder's current thingId. The redraw reads the store item without the rest
     * position. Other ids are ignored quietly, and a missing id is logged.
     */
    private static class DataUpdateReceiver extends BroadcastReceiver {
        private WeakReference<ThingViewHolder> holder;

        DataUpdateReceiver(ThingViewHolder f) {
            this.holder = new WeakReference<>(f);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThingViewHolder f = holder.get();
            // The holder has been collected; there is nothing left to redraw.
            if (f == null) return;

            String action = intent.getAction();
            String messageId;
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.thingDataUpdate":
                    messageId = intent.getStringExtra("roomId");
                    if (messageId != null && messageId.equals(f.thingId)) {
                        SceneItem item;
                        synchronized (MasterStore.class) {

                            // incoming broadcast includes new data, get the item
                            item = MasterStore.getInstance().stores.thingStore.
                                    getItem(f.thingId);
                            if (item != null) {
                                f.updateFromItem(item, false);
                            } else {
                                Log.d(TAG, "Warning cannot find data for thing " + f.thingId);
                            }
                        }
                    } else if (messageId == null) {
                        Log.d(TAG, "Warning - receiving broadcast with null roomID");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
