/*
 * Shows one group header row in a list of things: the group's name, an expand arrow, a favourite
 * star, and a pair of all-off/all-on toggle buttons whose labels and images depend on the group's
 * button type. bindPosition takes the group id and button type from the thing store by list
 * position. registerBroadcasts then listens for local thing-data and thing-group broadcasts and
 * forces a full redraw through updateFromState, and each later broadcast or click redraws from the
 * store again. Clicks on the on/off buttons send a group state to the store and block item
 * updates, which a shared static task lifts four seconds later. Reads and writes of the master
 * store happen inside a lock on the MasterStore class.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.FavouriteLimits;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * View holder using for group header list items. Use Thing store for state purpose
 */
public class GroupViewHolder extends LightViewHolder {
    private static final String TAG = GroupViewHolder.class.getSimpleName();
    /**
     * The receiver reaches this holder only through a weak reference, so a receiver left
     * registered with LocalBroadcastManager does not by itself keep the holder reachable.
     */
    private final GroupBroadcastReceiver receiver = new GroupBroadcastReceiver(this);
    private final TextView groupNameView;
    private ToggleButton allOffButton;
    private ToggleButton allOnButton;
    private ImageView arrowImage;
    private ImageButton starButton;
    private ConstraintLayout onOffBackground;
    private ImageView offImage;
    private ImageView onImage;
    private View dividerView;
    /**
     * Static, so all group holders share one task. A constructor creates it only when there is none
     * yet or the context it holds is gone.
     */
    private static GroupUnblockTask unblockTask;

    private String groupId;
    /**
     * Starts null, so the first comparison in updateFromState against a real pinned flag always
     * differs and sets the star image.
     */
    private Boolean isFavourite = null;
    /**
     * Starts as "none", so the constructor's applyButtonType call hides the buttons, background
     * and star until a store update supplies the real type.
     */
    private String buttonType = "none";


    /**
     * Looks up the row's views and makes this holder the click listener for the name, both
     * toggles, the arrow and the star, so every click goes through onClick.
     */
    GroupViewHolder(View view, int orientation) {
        super(view);
        groupNameView = view.findViewById(R.id.thing_group_name);
        groupNameView.setOnClickListener(this);
        allOffButton = view.findViewById(R.id.thing_group_all_off);
        allOffButton.setOnClickListener(this);
        allOnButton = view.findViewById(R.id.thing_group_all_on);
        allOnButton.setOnClickListener(this);
        arrowImage = view.findViewById(R.id.thing_group_arrow);
        arrowImage.setOnClickListener(this);
        starButton = view.findViewById(R.id.thing_group_star);
        starButton.setOnClickListener(this);
        onOffBackground = view.findViewById(R.id.thing_group_on_off_background);
        dividerView = view.findViewById(R.id.thing_group_divider);
        offImage = view.findViewById(R.id.thing_group_off_image);
        onImage = view.findViewById(R.id.thing_group_on_image);
        applyButtonType(buttonType);
        // The shared task is replaced only when none exists yet or its weakly held context has
        // been collected; otherwise every holder posts the same instance.
        if (unblockTask == null || unblockTask.contextRef.get() == null) {
            unblockTask = new GroupUnblockTask(itemView.getContext());
        }
    }

    /**
     * Sets the store's block flag, then reposts the shared unblock task 4000 ms later. Removing
     * the pending task first means repeated clicks restart the window instead of queueing several
     * unblocks: clicks at 0 s and 3 s lift the block at about 7 s, not at 4 s.
     */
    private void blockItemUpdates() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            master.stores.thingStore.setBlockItemUpdates(null, true);
        }
        //reset the block after timer
        itemView.getHandler().removeCallbacks(unblockTask);
        itemView.getHandler().postDelayed(unblockTask, 4000);
    }

    /**
     * Clears the thing store's block flag when run, passing the context it holds. If that context
     * has been collected, run does nothing and the flag stays set.
     */
    private static class GroupUnblockTask implements Runnable {
        final WeakReference<Context> contextRef;

        GroupUnblockTask(Context context) {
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
     * The store flips the group's expanded flag and returns a status. A status of 1 turns the
     * arrow to 90 degrees, and any other value turns it back to 0. The rotation is animated.
     */
    private void toggleExpand() {
        if (arrowImage != null) {
            synchronized (MasterStore.class) {
                MasterStore master = MasterStore.getInstance();
                int status = master.stores.thingStore.toggleExpandedGroup(groupId);
                if (status == 1) {
                    arrowImage.animate().rotation(90);
                } else {
                    arrowImage.animate().rotation(0);
                }
            }
        }
    }

    /**
     * Checked shows the off toggle as checked with a white down arrow, and unchecked uses a dark
     * grey arrow. Only for "openClose" does the label change, between "CLOSED" and "CLOSE". In
     * that case both toggles also get the same matching text size, so the pair stays the same
     * size. Other types keep the labels set by applyButtonType.
     */
    private void updateAllOffButton(boolean checked) {
        Resources res = allOffButton.getResources();
        if (res == null) {
            return;
        }
        if (checked) {
            allOffButton.setChecked(true);
            offImage.setImageResource(R.drawable.arrow_down_white);
            if (buttonType.equals("openClose")) {
                allOffButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_group_button_text_size_for_closed_string));
                allOnButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_group_button_text_size_for_closed_string));
                allOffButton.setText("CLOSED");
            }
        } else {
            allOffButton.setChecked(false);
            offImage.setImageResource(R.drawable.arrow_down_dark_grey);
            if (buttonType.equals("openClose")) {
                allOffButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_group_button_text_size));
                allOnButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.thing_group_button_text_size));
                allOffButton.setText("CLOSE");
            }
        }
    }

    /**
     * Changes only the on toggle's checked state and arrow image. Its label stays as
     * applyButtonType set it.
     */
    private void updateAllOnButton(boolean checked) {
        Resources res = allOnButton.getResources();
        if (res == null) {
            return;
        }

        if (checked) {
            allOnButton.setChecked(true);
            onImage.setImageResource(R.drawable.arrow_up_white);
        } else {
            allOnButton.setChecked(false);
            onImage.setImageResource(R.drawable.arrow_up_dark_grey);
        }
    }

    /**
     * Register for broadcasts. Included here so when new view is reused the correct broadcasts will be registered
     */
    void registerBroadcasts() {
        // Unregistering first means a reused holder never has the same receiver registered twice.
        unregisterBroadcasts();
        if (itemView != null) {
            Log.d(TAG, "registerBroadcasts " + groupId);
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.thingDataUpdate");
            intentFilter.addAction("com.renrilin.advantage.thingGroupUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver, intentFilter);
        }
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // The forced update reapplies the button type even when it looks unchanged, because
            // this holder may last have shown a different group.
            updateFromState(master.stores, groupId, true);  //force update
        }
    }

    /**
     * Unregister for broadcasts
     */
    void unregisterBroadcasts() {
        // When f is null, nothing is unregistered. A pending release is never cancelled here.
        if (itemView != null) {
            try {
                Log.d(TAG, "unregisterBroadcasts " + groupId);
                LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Receiver not registered
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Hides the divider above the first row only. It then takes the group id and type from the
     * expanded list at that position. The layout itself is not applied here; it waits for the
     * forced update in registerBroadcasts.
     */
    @Override
    public void bindPosition(int position) {
        if (dividerView != null) {
            if (position == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
        synchronized (MasterStore.class) {
            SceneItem thing = MasterStore.getInstance().stores.thingStore.getExpandedItemByPosition(position);
            // If no item exists at this position, groupId and buttonType keep whatever an earlier
            // bind left.
            if (thing != null) {
                groupId = thing.id;
                buttonType = thing.buttonType != null ? thing.buttonType : "none";
            }
        }
    }

    /**
     * The group is looked up by the stored groupId, and a click is ignored entirely if the store
     * no longer has that group. The name and the arrow both toggle expansion. Every handled click
     * ends with an unforced redraw from the store.
     */
    @Override
    public void onClick(View view) {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneItem group = master.stores.thingStore.getItem(groupId);
            if (group == null) {
                return;
            }

            int id = view.getId();
            if (id == R.id.thing_group_name) {
                toggleExpand();
            } else if (id == R.id.thing_group_star) {
                // can only add group to favourite if less than max
                int favouriteCount = master.stores.myPlaceFavourites.getNumbersOfFavouriteGroup(view.getContext(), master);
                // A group is added only while the favourite-group count is below the limit and it
                // is not yet a favourite. A favourite is removed whatever the count. At the limit,
                // a click on a non-favourite does nothing.
                if (favouriteCount < FavouriteLimits.MAX_NO_OF_FAVOURITE_GROUPS && !isFavourite) {
                    // add fav
                    AppSettings.getInstance().toggleThingGroupPinned(view.getContext(), group.id);
                } else if (isFavourite) {
                    // remove fav
                    AppSettings.getInstance().toggleThingGroupPinned(view.getContext(), group.id);
                }
            } else if (id == R.id.thing_group_all_off) {
                // Blocks item updates and sends state 4 for the group. It then shows the off
                // toggle checked, the on toggle clear and a transparent background at once,
                // without waiting for the store to report back.
                blockItemUpdates();
                master.stores.thingStore.setGroupState(view.getContext(), group.id, 4);
                updateAllOffButton(true);
                updateAllOnButton(false);
                AppUtils.setBackgroundResource(onOffBackground, R.color.transparent);
            } else if (id == R.id.thing_group_all_on) {
                // Same as the off branch, but sends state 3 and checks the on toggle instead.
                blockItemUpdates();
                master.stores.thingStore.setGroupState(view.getContext(), group.id, 3);
                updateAllOffButton(false);
                updateAllOnButton(true);
                AppUtils.setBackgroundResource(onOffBackground, R.color.transparent);
            } else if (id ==R.id.thing_group_arrow) {
                toggleExpand();
            }

            // This redraw reads the store's groupState, so it can overwrite the button states set
            // just above if the store still holds the old state.
            updateFromState(master.stores,  group.id, false);
        }
    }

    /**
     * Update the display based on the current state
     */
    private void updateFromState(AppData s, String thingId, boolean forceUpdate) {

        // If the group is missing from the store, nothing on screen changes.
        SceneItem thing = s.thingStore.getItem(thingId);
        if (thing == null) {
            return;
        }

        // The held type is compared with the stored one, for example held "upDown" against stored
        // "onOff", and the layout is reapplied on a mismatch. A null stored type never equals the
        // held string, so such a group is reapplied as "none" on every call.
        if ( (buttonType != null && !buttonType.equals(thing.buttonType)) || forceUpdate) {
            // A group sent without a button type (a new, empty one) shows as "none", as any
            // unknown type does.
            buttonType = thing.buttonType != null ? thing.buttonType : "none";
            applyButtonType(buttonType);
        }

        // Off checks the off toggle, and on checks the on toggle. Any other non-null state clears
        // both and shows the purple background shape. A null state leaves the buttons as they
        // were.
        if (thing.groupState != null) {
            if (thing.groupState.equals(ThingState.off)) {
                updateAllOffButton(true);
                updateAllOnButton(false);
                AppUtils.setBackgroundResource(onOffBackground, R.color.transparent);
            } else if (thing.groupState.equals(ThingState.on)) {
                updateAllOffButton(false);
                updateAllOnButton(true);
                AppUtils.setBackgroundResource(onOffBackground, R.color.transparent);
            } else {
                updateAllOffButton(false);
                updateAllOnButton(false);
                AppUtils.setBackgroundResource(onOffBackground, R.drawable.thing_purple_background_shape);
            }
        }

        Log.d(TAG, "Updating " + groupId);
        if (arrowImage != null) {
            if (s.thingStore.isGroupExpanded(thing.id)) {
                arrowImage.animate().rotation(90);
            } else {
                arrowImage.animate().rotation(0);
            }
        }
        // Pinned state lives in AppSettings, not in the thing store, so it is read fresh on each
        // redraw.
        Boolean isPinned = AppSettings.getInstance().isThingGroupPinned(starButton.getContext(), thing.id);
        // this group has no buttons so can not be a favourite
        if (buttonType.equals("none")) {
            // A pinned group of type "none" is unpinned here, and its star is set empty.
            // isFavourite becomes false, the negation of the true pinned flag.
            if (isPinned) {
                AppSettings.getInstance().toggleThingGroupPinned(starButton.getContext(), thing.id);
                isFavourite = !isPinned;
                starButton.setImageResource(R.drawable.light_star_empty);
            }
        } else  if (!isPinned.equals(isFavourite)) {
            isFavourite = isPinned;
            if (isPinned) {
                starButton.setImageResource(R.drawable.light_star_full);
            } else {
                starButton.setImageResource(R.drawable.light_star_empty);
            }
        }
        // The name is set on every redraw, whether or not it changed.
        groupNameView.setText(thing.name);
        if (dividerView != null) {
            // The same first-row rule as in bindPosition, applied here with getAdapterPosition().
            if (getAdapterPosition() == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Makes the star, background and both toggles visible first, so a reused holder that last
     * showed "none" gets them back. Each type then sets its own labels. A ToggleButton shows
     * textOn when checked and textOff when not. That is how "openClose" shows "CLOSED" or "CLOSE"
     * on the off toggle, while the on toggle always shows "OPEN". Any type not named here falls to
     * the last branch.
     */
    private void applyButtonType(String buttonType) {
        starButton.setVisibility(View.VISIBLE);
        onOffBackground.setVisibility(View.VISIBLE);
        allOffButton.setVisibility(View.VISIBLE);
        allOnButton.setVisibility(View.VISIBLE);
        // "upDown" shows arrow images in place of text, so every label on both toggles is blanked.
        if (buttonType.equals("upDown")) {
            offImage.setVisibility(View.VISIBLE);
            onImage.setVisibility(View.VISIBLE);
            allOffButton.setText("");
            allOffButton.setTextOn("");
            allOffButton.setTextOff("");
            allOnButton.setText("");
            allOnButton.setTextOn("");
            allOnButton.setTextOff("");
        } else if (buttonType.equals("openClose")) {
            offImage.setVisibility(View.INVISIBLE);
            onImage.setVisibility(View.INVISIBLE);
            allOffButton.setTextOn("CLOSED");
            allOffButton.setTextOff("CLOSE");
            allOnButton.setText("OPEN");
            allOnButton.setTextOn("OPEN");
            allOnButton.setTextOff("OPEN");
        } else if (buttonType.equals("onOff")) {
            offImage.setVisibility(View.INVISIBLE);
            onImage.setVisibility(View.INVISIBLE);
            allOffButton.setText("OFF");
            allOffButton.setTextOn("OFF");
            allOffButton.setTextOff("OFF");
            allOnButton.setText("ON");
            allOnButton.setTextOn("ON");
            allOnButton.setTextOff("ON");
        } else if (buttonType.equals("dimmable")) {
            offImage.setVisibility(View.INVISIBLE);
            onImage.setVisibility(View.INVISIBLE);
            allOffButton.setText("OFF");
            allOffButton.setTextOn("OFF");
            allOffButton.setTextOff("OFF");
            allOnButton.setText("ON");
            allOnButton.setTextOn("ON");
            allOnButton.setTextOff("ON");
        } else { // none currently
            allOnButton.setVisibility(View.INVISIBLE);
            allOffButton.setVisibility(View.INVISIBLE);
            onOffBackground.setVisibility(View.INVISIBLE);
            starButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds its holder weakly, so broadcasts arriving after the holder is collected are dropped.
     * Both actions share the one receiver registered in registerBroadcasts.
     */
    private static class GroupBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<GroupViewHolder> ownerRef;

        GroupBroadcastReceiver(GroupViewHolder owner) {
            ownerRef = new WeakReference<>(owner);
        }

        // handle app broadcasts - pressing a button or new data from thing
        @Override
        public void onReceive(Context context, Intent intent) {
            GroupViewHolder owner = ownerRef.get();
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
                        // Redraws only when the broadcast's roomId extra equals this holder's
                        // groupId. Broadcasts for other groups, or with no roomId, are ignored.
                        if (roomId != null && roomId.equals(owner.groupId)) {
                            Log.d(TAG, "Updating group info " + owner.groupId);
                            synchronized (MasterStore.class) {
                                MasterStore master = MasterStore.getInstance();
                                owner.updateFromState(master.stores, owner.groupId, false);
                            }
                        }
                        break;
                    case "com.renrilin.advantage.thingGroupUpdate":
                        // thing group has been updated
                        if ((owner.getAdapterPosition() == 0 || owner.getAdapterPosition() == 1) && owner.groupId.equals("m0")) {
                            synchronized (MasterStore.class) {
                                MasterStore master = MasterStore.getInstance();
                                owner.updateFromState(master.stores, owner.groupId, false);
                            }
                        }
                        break;
                }
            }
        }
    }
}
