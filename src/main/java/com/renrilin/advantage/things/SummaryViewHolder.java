/*
 * Shows one favourite thing as a row with a name and two buttons, whose labels or arrow images
 * depend on the thing's button type. bindPosition takes the thing id from the favourites list by
 * position. registerBroadcasts listens for local thing-data broadcasts and forces a redraw from
 * the thing store through updateFromItem. Clicks find the thing by adapter position in the
 * favourites, send a group state and repaint the buttons at once. As with group headers, a click
 * blocks item updates in the thing store, and a shared static task posted four seconds later lifts
 * the block.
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

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * View holder using for my favourite things list items. Use thing store for state purpose
 */
class SummaryViewHolder extends LightViewHolder {
    private static final String TAG = SummaryViewHolder.class.getSimpleName();
    private final Button leftButton;
    private final Button rightButton;
    private final ImageView downImage;
    private final ImageView upImage;
    private final AutoScaleTextView3 nameView;
    private final View backgroundView;
    /**
     * The receiver reaches this holder only through a weak reference, so a registered receiver
     * does not by itself keep the holder reachable.
     */
    private final SummaryBroadcastReceiver receiver = new SummaryBroadcastReceiver(this);
    /**
     * Static and shared by all summary holders; a constructor makes it with the application
     * context when there is none for the current application.
     */
    private static SummaryUnblockTask unblockTask;

    public String thingId = "";
    /**
     * Caches the last name shown. It starts null, so the first redraw always sets the name view.
     */
    private String currentName;
    /**
     * Starts as "none". No layout is applied in the constructor, and applyButtonType has no branch
     * for "none", so the views keep their layout defaults until a real type arrives.
     */
    private String buttonType = "none";


    SummaryViewHolder(View view) {
        super(view);

        leftButton = view.findViewById(R.id.thing_left_button);
        rightButton = view.findViewById(R.id.thing_right_button);
        downImage =view.findViewById(R.id.thing_down_image);
        upImage = view.findViewById(R.id.thing_up_image);
        nameView = view.findViewById(R.id.thing_name);
        nameView.setOnClickListener(this);

        View downOffCloseButton = view.findViewById(R.id.thing_down_off_close);
        downOffCloseButton.setOnClickListener(this);
        View upOnOpenButton = view.findViewById(R.id.thing_up_on_open);
        upOnOpenButton.setOnClickListener(this);
        View stopButton = view.findViewById(R.id.thing_stop);
        // GONE rather than INVISIBLE, so the stop button also takes no space in the row.
        stopButton.setVisibility(View.GONE); //no stop button

        backgroundView = view.findViewById(R.id.background_image_outer);
        // The row background starts transparent and stays visible. updateBackground later swaps
        // only its drawable.
        updateBackground(false);
        backgroundView.setVisibility(View.VISIBLE);

        // The shared task is rebuilt when none exists or it holds a context other than this
        // application's context. A collected reference reads as null, which also differs and so
        // causes a rebuild.
        if (unblockTask == null || unblockTask.contextRef.get() != itemView.getContext().getApplicationContext()) {
            unblockTask = new SummaryUnblockTask(itemView.getContext().getApplicationContext());
        }
    }

    /**
     * Clears the thing store's block flag when run, if its weakly held context is still alive.
     * Otherwise it does nothing.
     */
    private static class SummaryUnblockTask implements Runnable {
        final WeakReference<Context> contextRef;

        SummaryUnblockTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (MasterStore.class) {
                    MasterStore master = MasterStore.getInstance();
                    master.stores.thingStore.setBlockItemUpdates(context, false);
                }
            }
        }
    }

    /**
     * Checked gives the left button the pressed purple background, white text and a white down
     * arrow. Unchecked gives the normal background, dark grey text and a dark grey arrow. Only
     * "openClose" also switches the label between "CLOSED" and "CLOSE", with a matching text size.
     */
    private void updateLeftButton(boolean checked) {
        Resources res = leftButton.getResources();
        if (res == null) {
            return;
        }

        if (checked) {
            leftButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null));
            downImage.setImageResource(R.drawable.arrow_down_white);
            if (buttonType.equals("openClose")) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_button_text_size_for_closed_string));
                leftButton.setText("CLOSED");
            }
        } else {
            leftButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            leftButton.setTextColor(ResourcesCompat.getColor(res, R.color.darkgrey, null));
            downImage.setImageResource(R.drawable.arrow_down_dark_grey);
            if (buttonType.equals("openClose")) {
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_button_text_size));
                leftButton.setText("CLOSE");
            }
        }
    }

   /**
    * The purple background is shown only by updateFromItem, when the state is neither on nor off.
    */
   private void updateBackground(boolean checked) {
        if (checked) {
            backgroundView.setBackgroundResource(R.drawable.round_purple_button_background);
        } else {
            backgroundView.setBackgroundResource(R.color.transparent);
        }

    }

    /**
     * Mirrors updateLeftButton for the right button and up arrow, without any label change. The
     * resources come from the left button.
     */
    private void updateRightButton(boolean checked) {
        Resources res = leftButton.getResources();
        if (res == null) {
            return;
        }

        if (checked) {
            rightButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            rightButton.setTextColor(ResourcesCompat.getColor(res, R.color.white, null));
            upImage.setImageResource(R.drawable.arrow_up_white);
        } else {
            rightButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            rightButton.setTextColor(ResourcesCompat.getColor(res, R.color.darkgrey, null));
            upImage.setImageResource(R.drawable.arrow_up_dark_grey);
        }
    }

    /**
     * Register for broadcasts. Included here so when new view is reused the correct broadcasts will be registered
     */
    void registerBroadcasts() {
        // Unregistering first avoids registering the same receiver twice on a reused holder.
        unregisterBroadcasts();
        Log.d(TAG, "registerBroadcasts " + thingId);
        if (itemView.getContext() != null) {
            IntentFilter thingFilter = new IntentFilter("com.renrilin.advantage.thingDataUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver, thingFilter);
        }
        synchronized (MasterStore.class) {
            // update just in case something changed while this view was stopped
            MasterStore master = MasterStore.getInstance();
            // If the thing is in the store, the row is fully redrawn with a forced type reapply.
            // If it is not, the row keeps whatever it last showed.
            SceneItem thing = master.stores.thingStore.getItem(thingId);
            if (thing != null) {
                thingId = thing.id;
                updateFromItem(thing, true); //force update
            }
        }
    }

    /**
     * Sets the store's block flag, then reposts the shared task 4000 ms later. Removing any
     * pending post first means repeated clicks restart the four-second window.
     */
    void blockItemUpdates() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            master.stores.thingStore.setBlockItemUpdates(null, true);
        }
        //reset the block after timer
        if (unblockTask != null) {
            itemView.getHandler().removeCallbacks(unblockTask);
            itemView.getHandler().postDelayed(unblockTask, 4000);
        }
    }

    /**
     * Unregister for broadcasts
     */
    void unregisterBroadcasts() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is logged and swallowed.
        Log.d(TAG, "unregisterBroadcasts " + thingId);
        Context context = itemView.getContext();
        if (context != null) {
            try {
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }

            } catch (IllegalArgumentException e) {
                // Receiver not registered
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Every click that finds its thing blocks item updates, including a click on the name, which
     * sends no state. If no thing is found, nothing is blocked.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // The item is looked up by getAdapterPosition(), not by thingId.
            SceneItem thing = master.stores.myPlaceFavourites.getThingFavourite(getAdapterPosition()); //getAdapterPosition() requires viewholder onBind to have been performed
            if (thing == null) {
                Log.d(TAG, "Warning clicking null thing");
                return;
            }
            blockItemUpdates();
            if (view.getId() == R.id.thing_up_on_open) {
                // Sends state 3 for the up/on/open button and state 4 for the down/off/close
                // button. These are the same values the group header's all-on and all-off buttons
                // send. The buttons are repainted at once with the background cleared.
                master.stores.thingStore.setGroupState(view.getContext(), thing.id, 3);
                updateLeftButton(false);
                updateRightButton(true);
                updateBackground(false);
            } else if (view.getId() == R.id.thing_down_off_close) {
                master.stores.thingStore.setGroupState(view.getContext(), thing.id, 4);
                updateLeftButton(true);
                updateRightButton(false);
                updateBackground(false);
            }
        }
    }

    /**
     * Unlike the group header, this sets no visibility on the buttons, and "none" or any unknown
     * type changes nothing. For "openClose" only the right label is set here; the left label comes
     * from updateLeftButton.
     */
    private void applyButtonType(String buttonType) {
        if (buttonType.equals("upDown")) {
            downImage.setVisibility(View.VISIBLE);
            upImage.setVisibility(View.VISIBLE);
            leftButton.setText("");
            rightButton.setText("");
        } else if (buttonType.equals("openClose")) {
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);
            rightButton.setText("OPEN");
        } else  if (buttonType.equals("onOff") || buttonType.equals("dimmable") ) {
            downImage.setVisibility(View.INVISIBLE);
            upImage.setVisibility(View.INVISIBLE);
            leftButton.setText("OFF");
            rightButton.setText("ON");
        }
    }

    // will be called from the view adapter
    @Override
    public void bindPosition(int index) {
        // If the favourites list has no thing at this index, thingId keeps its earlier value.
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem thing = master.stores.myPlaceFavourites.getThingFavourite(index);
            if (thing != null) {
                thingId = thing.id;
            }
        }
        Log.d(TAG, "onBind " + thingId);
    }

    /**
     * Update the display based on the current state
     */
    private void updateFromItem(SceneItem thing, boolean forceUpdate) {

        // A null thing only logs a warning; the row is left unchanged.
        if (thing == null) {
            Log.d(TAG, "Warning no data for this thing!");
            return;
        }

        // The layout is reapplied when the stored type differs from the held one, or when forced.
        // The held type is then replaced by the stored one as is.
        if ((buttonType != null && !buttonType.equals(thing.buttonType) ) || forceUpdate) {
            buttonType = thing.buttonType;
            applyButtonType(buttonType);
        }

        // Off checks the left button, and on checks the right. Any other non-null state clears
        // both and shows the purple background. A null state leaves the buttons unchanged.
        if (thing.groupState != null) {
            Log.d(TAG, "Updating group thing in summary " + thingId + " " + thing.groupState.toString());
            if (thing.groupState.equals(ThingState.off)) {
                updateLeftButton(true);
                updateRightButton(false);
                updateBackground(false);
            } else if (thing.groupState.equals(ThingState.on)) {
                updateLeftButton(false);
                updateRightButton(true);
                updateBackground(false);
            } else {
                updateLeftButton(false);
                updateRightButton(false);
                updateBackground(true);
            }
        }

        // The name view is written only when the name differs from the cached one.
        if (!thing.name.equals(currentName)) {
            currentName = thing.name;
            nameView.setText(currentName);
        }
    }

    /**
     * Holds its holder weakly and handles only thing-data broadcasts, the one action registered
     * for it.
     */
    private static class SummaryBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<SummaryViewHolder> ownerRef;

        SummaryBroadcastReceiver(SummaryViewHolder owner) {
            ownerRef = new WeakReference<>(owner);
        }

        // handle app broadcasts - pressing a button or new data from thing
        @Override
        public void onReceive(Context context, Intent intent) {
            SummaryViewHolder owner = ownerRef.get();
            if (owner != null) {
                String action = intent.getAction();
                if (action == null) {
                    Log.d(TAG, "Warning null intent.getAction");
                    return;
                }
                switch (action) {
                    case "com.renrilin.advantage.thingDataUpdate":
                        // data from thing has been updated so update this view - only want info for this roomId
                        String roomId = intent.getStringExtra("roomId");
                        // Redraws only when the roomId extra matches this holder's thingId. A null
                        // roomId is logged, and other ids are ignored silently.
                        if (roomId != null && roomId.equals(owner.thingId)) {
                            synchronized (MasterStore.class) {
                                MasterStore master = MasterStore.getInstance();
                                SceneItem thing = master.stores.thingStore.getItem(owner.thingId);
                                // A thing whose type is "none" is not redrawn and is logged as
                                // missing, the same as when no thing is found.
                                if (thing != null && !thing.buttonType.equals("none")) {
                                    owner.updateFromItem(thing, false);
                                } else {
                                    Log.d(TAG, "Warning cannot find data for thing " + owner.thingId);
                                }
                            }
                        } else if (roomId == null) {
                            Log.d(TAG, "Warning - receiving broadcast with null roomID");
                        }
                        break;
               }
            }
        }
    }
}
