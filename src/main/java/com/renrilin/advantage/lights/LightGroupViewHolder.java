/*
 * Shows one light group row, with its name, an expand arrow, a pin star and an on/off background,
 * and turns clicks into store changes. bindPosition maps the row's position in the expanded list
 * to a group id. registerBroadcasts then listens for local lightDataUpdate broadcasts and draws
 * the row at once, and any broadcast whose roomId extra matches redraws it. Power changes first
 * block store light updates and schedule one task, shared by all rows, that lifts the block four
 * seconds later. The row caches the last drawn power state and pinned flag, so unchanged values
 * don't redraw the background or star; all store access happens under the MasterStore class lock.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.FavouriteLimits;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class LightGroupViewHolder extends LightViewHolder  {
    private final static String TAG = LightGroupViewHolder.class.getSimpleName();

    private final TextView nameView;
    /**
     * The arrow, star, on/off background and divider exist only for view type 1, and
     * allOnBackground only for view type 4. The rest stay null, which updateViews and bindPosition
     * check for.
     */
    private ImageView arrowView;
    private ImageButton starButton;
    private RelativeLayout onOffBackground;
    private View dividerView;
    private View allOnBackground;

    /**
     * Id of the group this row shows, set by bindPosition. The receiver compares it with each
     * broadcast's roomId.
     */
    private String roomId;
    private final GroupDataReceiver dataReceiver = new GroupDataReceiver(this);
    /**
     * This field is static, so all group rows share one task. Each post removes the pending task
     * before replacing it, so removeCallbacks from any row targets the posted instance.
     */
    private static GroupUnblockTask unblockTask;

    /**
     * The power state drawn last time; the background is reset only when the group's state differs
     * from it. It starts as null, so the first draw with a known state always sets the background.
     */
    private PowerState lastState = null;

    /**
     * The pinned flag last shown on the star, null until the first draw with a star. The star
     * click reads it, so the row must have been drawn before the star is used.
     */
    private Boolean favourite = null;


    /**
     * View type 1 has the arrow, star, on/off background and divider; view type 4 has the
     * all-on background image. Both have the all on and all off buttons.
     */
    public LightGroupViewHolder(View v, int viewType) {
        super(v);

        nameView = (TextView) v.findViewById(R.id.light_group_name);
        nameView.setOnClickListener(this);

        if (viewType == 1) {
            v.findViewById(R.id.light_group_all_off).setOnClickListener(this);
            v.findViewById(R.id.light_group_all_on).setOnClickListener(this);
            arrowView = (ImageView) v.findViewById(R.id.light_group_arrow);
            arrowView.setOnClickListener(this);

            starButton = (ImageButton) v.findViewById(R.id.light_group_star);
            starButton.setOnClickListener(this);

            onOffBackground = (RelativeLayout) v.findViewById(R.id.light_group_on_off_background);

            dividerView = v.findViewById(R.id.light_group_divider);
        } else if (viewType == 4) {
            v.findViewById(R.id.light_group_all_off).setOnClickListener(this);
            v.findViewById(R.id.light_group_all_on).setOnClickListener(this);

            allOnBackground = (View) v.findViewById(R.id.group_background_image_all_on);
        }

        // Only the first holder creates the task. Later holders reuse it until
        // blockUpdatesTemporarily replaces it.
        if (unblockTask == null) {
            unblockTask = new GroupUnblockTask(itemView.getContext());
        }
    }


    /**
     * Lifts the store's update block if its context is still alive. The context is held weakly, so
     * a pending post doesn't keep it alive.
     */
    private static class GroupUnblockTask implements Runnable {
        final WeakReference<Context> contextRef;

        GroupUnblockTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }


        @Override
        public void run() {
            Context context = contextRef.get();
            if (context!=null) {
                synchronized (MasterStore.class) {
                    @SuppressWarnings("UnusedAssignment")
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.lightStore.setBlockLightUpdates(context, false);
                }
            }
        }
    }

    /**
     * Static, with a weak link to the holder, so the registration doesn't keep the row reachable.
     * It redraws only when the broadcast's roomId matches this row's group.
     */
    private static class GroupDataReceiver extends BroadcastReceiver {

        private WeakReference<LightGroupViewHolder> ownerRef;

        GroupDataReceiver(LightGroupViewHolder owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            LightGroupViewHolder owner = ownerRef.get();
            if (owner==null) {
                return;
            }

            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.lightDataUpdate":
                        String roomId = intent.getStringExtra("roomId");
                        if ((roomId != null) && (roomId.equals(owner.roomId))) {
                            Log.d(TAG, "Updating group info " + owner.roomId);
                            synchronized (MasterStore.class) {
                                owner.updateViews(MasterStore.getInstance().stores, owner.roomId);
                            }
                        }
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }


    /**
     * Blocks updates, removes the shared pending task from this view's handler, replaces it with
     * one holding this row's context, and posts that for 4000 ms. For example, group clicks at 0 s
     * and 2 s in two rows whose views return the same handler leave a single unblock, at 6 s.
     */
    private void blockUpdatesTemporarily() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.lightStore.setBlockLightUpdates(null, true);
        }

        itemView.getHandler().removeCallbacks(unblockTask);
        unblockTask = new GroupUnblockTask(itemView.getContext());
        itemView.getHandler().postDelayed(unblockTask, 4000);
    }


    /**
     * A return of 1 from toggleExpandedGroup turns the arrow to 90 degrees and any other value
     * turns it to 0. Rows without an arrow (view type 4) do nothing.
     */
    private void toggleExpandedGroup() {
        if (arrowView != null) {

            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                if (masterStore.stores.lightStore.toggleExpandedGroup(roomId) == 1) {
                    arrowView.animate().rotation(90);
                } else {
                    arrowView.animate().rotation(0);
                }
            }
        }
    }




    /**
     * Must follow bindPosition so that roomId names the group. It unregisters first so repeated
     * calls keep one registration.
     */
    public void registerBroadcasts() {
        unregisterBroadcasts();

        if (itemView != null) {
            Log.d(TAG, "registerBroadcasts " + roomId);
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(dataReceiver, filter);
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            //always update on first registration
            updateViews(masterStore.stores, roomId);
        }
    }



    /**
     * An IllegalArgumentException from unregistering is logged and not rethrown to the caller.
     */
    public void unregisterBroadcasts() {
        if (itemView != null) {
            try {
                Log.d(TAG, "unregisterBroadcasts " + roomId);
                LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }
    }


    @Override
    public void bindPosition(int pos) {
        if (dividerView != null) {
            // The first row hides its divider but keeps its space.
            if (pos == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light lightGroup = masterStore.stores.lightStore.getExpandedLightByPosition(pos);
            // A position with no entry keeps the previous roomId.
            if (lightGroup != null) {
                roomId = lightGroup.id;
            }
        }
    }


    @Override
    public void onClick(View v) {
        synchronized (MasterStore.class) {
            @SuppressWarnings("UnusedAssignment")
            MasterStore masterStore = MasterStore.getInstance();
            // The group is looked up again on each click, and the click is dropped if the group no
            // longer exists.
            Light lightGroup = masterStore.stores.lightStore.getLight(roomId);
            if (lightGroup == null) {
                return;
            }

            switch (v.getId()) {

                case R.id.light_group_arrow:
                case R.id.light_group_name:
                    toggleExpandedGroup();
                    break;

                case R.id.light_power:
                    //toggle icon on right (for compact design)
                    blockUpdatesTemporarily();
                    // A group that is on gets code 4 and any other state gets 3, matching the
                    // all-off and all-on buttons below.
                    if (lightGroup.state.equals(PowerState.on)) {
                        masterStore.stores.lightStore.setGroupState(v.getContext(), lightGroup.id, 4);
                    } else {
                        masterStore.stores.lightStore.setGroupState(v.getContext(), lightGroup.id, 3);
                    }
                    break;

                case R.id.light_group_all_on:
                    blockUpdatesTemporarily();
                    masterStore.stores.lightStore.setGroupState(v.getContext(), lightGroup.id, 3);
                    break;

                case R.id.light_group_all_off:
                    blockUpdatesTemporarily();
                    masterStore.stores.lightStore.setGroupState(v.getContext(), lightGroup.id, 4);
                    break;

                // Pinning is allowed only while fewer than MAX_NO_OF_FAVOURITE_GROUPS groups are
                // favourites, and unpinning is always allowed. With the limit reached and this
                // group unpinned, neither branch runs and the star stays empty.
                case R.id.light_group_star:
                    //favourites
                    if ((masterStore.stores.myPlaceFavourites.getNumbersOfFavouriteGroup(v.getContext(), masterStore)  < FavouriteLimits.MAX_NO_OF_FAVOURITE_GROUPS) && (!favourite)) {
                        //there is space for another favourite
                        AppSettings.getInstance().toggleGroupPinned(v.getContext(), lightGroup.id);
                    } else if (favourite) {
                        //remove as a favourite
                       AppSettings.getInstance().toggleGroupPinned(v.getContext(), lightGroup.id);
                    }
                    break;
            }

            // Redraws the row after every click, including a star press that the limit blocked.
            updateViews(masterStore.stores, lightGroup.id);
        }
    }


    /**
     * Draws the group named by roomId from appData, returning with no change if the group has
     * gone. The star and arrow are drawn only when both views exist.
     */
    private void updateViews(AppData appData, String roomId) {

        Light light = appData.lightStore.getLight(roomId);
        if (light == null) {
            return;
        }

        Log.d(TAG, "Updating " + this.roomId);

        if ((starButton != null) && (arrowView != null)) {
            if (appData.lightStore.isGroupExpanded(light.id)) {
                arrowView.animate().rotation(90);
            } else {
                arrowView.animate().rotation(0);
            }

            starButton.setVisibility(View.VISIBLE);
            Boolean isFavourite = AppSettings.getInstance().isGroupPinned(starButton.getContext(), light.id);

            // The star image and its full or empty tag are reset only when the pinned flag differs
            // from the cached one. The tag is read further down to decide whether to unpin.
            if (!isFavourite.equals(favourite)) {
                favourite = isFavourite;

                if (isFavourite) {
                    starButton.setImageResource(R.drawable.light_star_full);
                    starButton.setTag("full");
                } else {
                    starButton.setImageResource(R.drawable.light_star_empty);
                    starButton.setTag("empty");
                }
            }
        }

        nameView.setText(light.name);

        //show or clear background colour depending on power state
        if ( (light.state != null) && (light.state.equals(PowerState.on))) {

            // The background changes only when the state differs from the last draw, and with a
            // null state neither branch runs. View type 4 shows or hides its image; otherwise the
            // on/off background's resource is set.
            if (!light.getLightState().equals(lastState)) {
                if (allOnBackground != null) {
                     allOnBackground.setVisibility(View.VISIBLE);
                } else {
                    //turn on and invalidate
                    AppUtils.setBackgroundResource(onOffBackground, R.drawable.light_orange_background_shape);
                }
            }
        } else if (light.state != null) {
            if (!light.getLightState().equals(lastState)) {
                if (allOnBackground != null) {
                    allOnBackground.setVisibility(View.INVISIBLE);
                } else {
                    //set to transparent and invalidate
                    AppUtils.setBackgroundResource(onOffBackground, R.color.transparent);
                }
            }
        }

        // getNumberInGroup maps group ids to light counts. A count of exactly 0 hides the star and
        // background, and clicks a full star to unpin the group first. A missing count is handled
        // like a non-empty group, and the whole step runs only when both views exist (view type
        // 1).
        Integer noInGroup = appData.lightStore.getNumberInGroup().get(light.id);
        if ((starButton != null) && (onOffBackground != null)) {
            if ((noInGroup != null) && (noInGroup == 0)) {
                //trap for when all lights in group are deleted, and the group disappears.
                if ("full".equals(starButton.getTag())) {
                    //unstar the group
                    starButton.callOnClick();

                }
                onOffBackground.setVisibility(View.INVISIBLE);
                starButton.setVisibility(View.INVISIBLE);
            } else {
                onOffBackground.setVisibility(View.VISIBLE);
                starButton.setVisibility(View.VISIBLE);
            }
        }

        // Saved after drawing so the next call can skip an unchanged background. A null state is
        // saved too, so the next known state redraws.
        lastState = light.state;
    }
}
