/*
 * Binds one row of the rename list to a thing in MasterStore's thing store and keeps the row's
 * name, buttons and dim background in step with that thing. bindPosition takes thingId from the
 * rename ordering. register then subscribes a local broadcast receiver and draws the row from the
 * stored item at its rest position, and unregister removes the receiver again, so thingId has to
 * be set before register for that first draw to find an item. Clicks block store updates, send
 * values through ThingController or open the single-thing rename screen; a static runnable shared
 * by every holder lifts the block four seconds after the last tap. Every store read and write is
 * made while holding a lock on the MasterStore class.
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

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/*
 * This viewholder handles updating itself and clicks. Clicking the background button opens the
 * single thing rename screen.
 */
class RenameThingViewHolder extends LightViewHolder {

    /**
     * Used for every debug log in this class, including those written by the nested receiver.
     */
    private static final String TAG = RenameThingViewHolder.class.getSimpleName();

    /**
     * Store key of the thing shown in this row. bindPosition sets it, register and onClick look
     * the item up by it, and the receiver compares each broadcast's id against it. It is public so
     * the nested receiver can read it.
     */
    public String thingId = "";
    /**
     * Name last written to nameView, so the text is only reset when the item's name changes. It
     * starts as null, so the first update always writes the name.
     */
    private String thingName;
    /**
     * Starts as the view type given by the adapter. updateFromItem replaces it with item.type and
     * rebuilds the controls whenever the two differ, and the click and button code branch on it.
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
    private final Button renameButton;
    /**
     * Draws the dim level and direction. Its stored value is the starting point for each adjustDim
     * step.
     */
    private final ViewThingBackground background;

    /**
     * One receiver per holder. It reaches the holder only through a weak reference, so registering
     * it with LocalBroadcastManager does not by itself keep the holder reachable.
     */
    private final DataUpdateReceiver receiver = new DataUpdateReceiver(this);

    /**
     * Static and shared by all rename holders. A constructor replaces it with one built from its
     * own context only when there is none or its context has been collected.
     */
    private static UnblockRunnable unblocker;

    /**
     * Finds the row's views and sends clicks on the name, both side controls and the rename
     * background button to onClick. The stop button gets its listener later, from
     * updateButtonsForType, and only for type 19.
     */
    RenameThingViewHolder(View view, int type) {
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

        renameButton = view.findViewById(R.id.background_button);
        renameButton.setOnClickListener(this);

        updateButtonsForType(type);
        // Keeping the existing instance means blockUpdatesTemporarily removes the same runnable
        // object it posted earlier, so a second tap restarts the pending unblock instead of adding
        // another one.
        if (unblocker == null || unblocker.contextRef.get() == null) {
            unblocker = new UnblockRunnable(itemView.getContext());
        }
    }

    /**
     * Switches the left button between the highlighted style (purple background, white text, white
     * arrow) and the normal style (grey). For types 11 and 16 it also swaps the label between
     * "CLOSED" and "CLOSE" with matching text sizes, which is why updateButtonsForType never sets
     * the left label for type 11. It changes nothing when the resources are null.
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
     * Same highlight switch as updateLeftButton for the right button and up arrow, with no label
     * change.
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
     * Chooses the controls shown for a type. Only type 19 gets a visible stop button with a
     * listener, the minus and plus images, and the outer background image. Types 8 and 9 show
     * arrows with blank labels, 10 shows OFF and ON, and 11 shows OPEN on the right. Any other
     * type only hides the stop button and the outer image and leaves the labels and images as they
     * were.
     */
    private void updateButtonsForType(int type) {
        // STOP button
        if (type == 19) {
            stopButton.setOnClickListener(this);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            // Clearing the listener matters because updateFromItem can move a holder away from
            // type 19, which would otherwise leave it with a stop handler it no longer uses.
            stopButton.setOnClickListener(null);
            stopButton.setVisibility(View.GONE);
        }

        //
        // LEFT BUTTON
        //
        if (type == 8 || type == 9
        ) {
            downImage.setVisibility(View.VISIBLE);
            upImage.setVisibility(View.VISIBLE);

            leftButton.setText("");
            rightButton.setText("");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);
        } else if (type == 11) {
            // NOTE - the close button text may have changed in updateLeftButton
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);

            rightButton.setText("OPEN");
            plusImage.setVisibility(View.INVISIBLE);
            minusImage.setVisibility(View.INVISIBLE);

        } else if (type == 10) {
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);

            leftButton.setText("OFF");
            rightButton.setText("ON");
            minusImage.setVisibility(View.INVISIBLE);
            plusImage.setVisibility(View.INVISIBLE);
        } else if (type == 19) {
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);

            leftButton.setText("");
            rightButton.setText("");
            minusImage.setVisibility(View.VISIBLE);
            plusImage.setVisibility(View.VISIBLE);
        }

        if (type == 19) {
            backgroundImage.setVisibility(View.VISIBLE);
        } else {
            backgroundImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * register for broadcasts and refresh the display from the stored item
     */
    void register() {
        // Unregistering first stops a reused holder from adding the same receiver a second time,
        // which would deliver each broadcast twice.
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

                // update the display without delay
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
            // and 3 s, updates stay blocked until 7 s, four seconds after the last tap.
            itemView.getHandler().removeCallbacks(unblocker);
            itemView.getHandler().postDelayed(unblocker, 4000);
        }
    }

    /**
     * Removes the broadcast receiver when a context is available. An IllegalArgumentException from
     * the removal is logged and not rethrown, so register can call this on a holder that was never
     * registered.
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
     * Only records which thing sits at this position in the rename ordering; nothing is drawn
     * until register runs.
     */
    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            // get thing for this position
            thingId = MasterStore.getInstance().stores.thingStore.getThingIdRenameFromPosition(position);
        }
        Log.d(TAG, "onBind " + thingId);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        SceneItem item;
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            item = master.stores.thingStore.getItem(thingId);

            if (item == null) {
                Log.d(TAG, "Warning clicking null thing");
                return;
            }

            blockUpdatesTemporarily();

            int id = v.getId();
            switch (id) {
                case R.id.background_button:
                    // The main activity may be absent, in which case the tap does nothing.
                    // Otherwise it is told to open the single-thing rename screen for this
                    // thingId.
                    ActivityMain a = ActivityMain.requireInstance();
                    if (a != null) {
                        AppUtils.forwardToMain(a,
                                "FragmentThingsRenameSingleThing",
                                0,
                                thingId);
                    }
                    break;

                case R.id.thing_down_off_close:
                    // For type 19 this side lowers the dim level one step and leaves both buttons
                    // plain. For every other type it sends 0 and highlights the left button.
                    updateRightButton(false);
                    if (thingType == 19) {
                        updateLeftButton(false);
                        adjustDim(v.getContext(), master, item, -1);
                    } else {
                        ThingController.getInstance().setThingValue(v.getContext(), master, item, 0, true, false);
                        updateLeftButton(true);
                    }

                    break;

                case R.id.thing_up_on_open:
                    // For type 19 this side raises the dim level one step. For every other type it
                    // sends 100 and highlights the right button.
                    updateLeftButton(false);
                    if (thingType == 19) {
                        updateRightButton(false);
                        adjustDim(v.getContext(), master, item, 1);
                    } else {
                        ThingController.getInstance().setThingValue(v.getContext(), master, item, 100, true, false);
                        updateRightButton(true);
                    }
                    break;

                case R.id.thing_stop:
                    // Only type 19 acts on stop, and it toggles the dim thing. No other type has a
                    // stop listener here.
                    if (thingType == 19) {
                        ThingController.getInstance().toggleDimThing(v.getContext(), master, item);
                    }
                    break;
                default:
                    break;
            }
        }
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
        // Only a changed level is sent. A stored 95 stepping up gives min(100, 105) = 100 and is
        // sent. A stored 100 stepping up clamps back to 100, equals storedDim, and sends nothing.
        // A stored 35 stepping down gives 25.
        if (thingData != null && storedDim != adjustedDim) {

            // redraw the background at the new dim level
            if (thingData.value.equals(100)) {
                // The direction flag is true only when the thing's value equals 100, the same rule
                // updateFromItem uses when it draws the background.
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
     * Redraws the row from a store item. restPosition is true when called from register and false
     * when called from a broadcast, and it is passed on to background.setTarget. The name and the
     * type controls are refreshed even when item.value is null. After that, type 19 keeps both
     * buttons plain and draws its dim level, value 0 highlights the left button, 100 highlights
     * the right one, and any other value highlights neither.
     */
    private void updateFromItem(SceneItem item, boolean restPosition) {
        if (item == null) {
            Log.d(TAG, "Warning no data for this thing!");
            return;
        }
        Log.d(TAG, "Updating thing " + thingId + " " + item.getItemValue());

        // item.name must not be null here, because equals is called on it.
        if (!item.name.equals(thingName)) {
            thingName = item.name;
            nameView.setText(thingName);
        }

        if (thingType != item.type) {
            thingType = item.type;
            updateButtonsForType(thingType);
        }

        // some things don't have a value
        if (item.value == null) return;

        // Reads item.type, which always matches thingType after the check above.
        if (item.type == 19) {
            updateLeftButton(false);
            updateRightButton(false);

            // Both the value and a dim percent are needed before drawing; an item without
            // dimPercent leaves the background as it was.
            if (item.value != null && item.dimPercent != null) {
                // dim style update of direction, percent
                background.setTarget(item.value == 100, item.dimPercent, restPosition);
            }
        } else if (item.value == 0) {
            updateLeftButton(true);
            updateRightButton(false);
        } else if (item.value == 100) {
            updateLeftButton(false);
            updateRightButton(true);
        } else {
            // value is in between
            updateLeftButton(false);
            updateRightButton(false);
        }
    }

    /**
     * Holds its context weakly, so the static field does not keep that context reachable. If the
     * context has been collected, run does nothing and the store's block stays in place.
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
     * Listens for the thing data update broadcast. The thing's id arrives in the "roomId" extra,
     * and only a match with the holder's current thingId triggers a redraw from the store, without
     * the rest position. Ids for other things are ignored quietly, and a missing id is logged.
     */
    private static class DataUpdateReceiver extends BroadcastReceiver {
        private WeakReference<RenameThingViewHolder> holder;

        DataUpdateReceiver(RenameThingViewHolder f) {
            this.holder = new WeakReference<>(f);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RenameThingViewHolder f = holder.get();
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
