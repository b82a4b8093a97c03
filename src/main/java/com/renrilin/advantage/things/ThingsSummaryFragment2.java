/*
 * Drives a summary screen that combines a whole-home aircon power toggle, garage door up and down
 * buttons, four favourite light scene slots, a grid of favourite items and a flashing warning
 * banner. Every read and write of the shared MasterStore singleton here happens while holding the
 * MasterStore class lock. onCreateView binds the views and scene slots, and onResume registers a
 * local broadcast receiver and refreshes the aircon, garage and warning display; onPause reverses
 * that registration. In between, the receiver routes each update action to the matching refresh
 * method, and garage presses block thing updates and schedule a delayed unblock.
 */
package com.renrilin.advantage.things;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ViewPowerToggleButton;
import com.renrilin.advantage.lights.LightCommandSender;
import com.renrilin.advantage.lights.ViewScaledSceneNoLocation;
import com.renrilin.advantage.lights.ViewScaledSunsetSceneTime;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneId;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the click listener for the garage buttons and warning views, and as the change listener
 * for the aircon toggle; the scene buttons get their own SceneClickListener instances instead.
 */
public class ThingsSummaryFragment2 extends BaseFragment implements View.OnClickListener, ViewPowerToggleButton.OnChangeListener {
    private static final String TAG = ThingsSummaryFragment2.class.getSimpleName();
    /**
     * Static, so one handler is shared by every instance; the no-argument constructor attaches it
     * to the looper of the thread that first initialises this class, and it runs the delayed
     * unblock posted by scheduleUnblock.
     */
    private static final Handler handler = new Handler();
    /**
     * Shared across instances; onPause dismisses it and sets it back to null so a later pause does
     * not dismiss it again.
     */
    private static Snackbar activeSnackbar = null;
    /**
     * Static and replaced on every onCreateView, so scheduleUnblock and onPause act on the
     * runnable of the most recently created view; before any onCreateView it is null and
     * scheduleUnblock posts nothing.
     */
    private static UnblockUpdatesRunnable unblockRunnable = null;
    @SuppressWarnings("FieldCanBeLocal")
    private final SummaryReceiver summaryReceiver = new SummaryReceiver(this);
    /**
     * Holds the scene slot views in layout order; a slot's index equals the position of its scene
     * in the favourites list, and updateFavouriteScenes and updateSceneMonitor both expect the
     * four slots to be present.
     */
    private final ArrayList<View> sceneViews = new ArrayList<>();
    private TextView favouriteScenesHelp;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView warningExclamation;
    private TextView favouritesHelp;
    /**
     * The four sunset fields point into whichever scene slot currently shows the sunset scene and
     * are null when no slot does; updateSunsetScene writes through them.
     */
    private ViewScaledSunsetSceneTime sunsetTimeText;
    private ViewScaledSceneNoLocation sunsetNoLocationView;
    private ImageView sunsetIcon;
    private ImageView sunsetNoLocationIcon;
    private ConstraintLayout garageDoorButtonLayout;
    private ImageView garageDownImage;
    private Button garageDownButton;
    private ImageView garageUpImage;
    private Button garageUpButton;
    /**
     * Fades from fully transparent to opaque; duration and repeat settings are applied in
     * updateWarnings just before it starts.
     */
    private final Animation warningFlashAnimation = new AlphaAnimation(0.0f, 1.0f);
    private ConstraintLayout airconLayout;
    private ViewPowerToggleButton airconToggle;
    private LinearLayout activeWarningLayout;         // container for the warning text and icon
    private TextView activeWarningText;             // text view to display the active warning message text
    private View dummyGarageDoorLayout;             // placeholder frame beside the garage door buttons
    private View dummyAirconLayout;                 // placeholder frame beside the aircon toggle
    private MyPlaceSummaryAdapter thingsAdapter;    // adapter for the favourites list
    private ImageView myplaceWatermark;             // outer myplace watermark, shown when nothing occupies the top frame
    private ImageView myplaceWatermarkMiddle;       // middle myplace watermark, shown when only the garage door thing is configured
    private ImageView myairWatermark;               // outer myair watermark, shown when nothing occupies the top frame
    private ImageView myairWatermarkMiddle;         // middle myair watermark, shown when only the garage door thing is configured
    private ImageView mylightsWatermark;            // outer mylights watermark, shown when nothing occupies the top frame
    private ImageView mylightsWatermarkMiddle;      // middle mylights watermark, shown when only the garage door thing is configured
    /**
     * Refreshed in onResume and on each thing data broadcast; while null the garage buttons are
     * hidden and garage clicks only log a warning.
     */
    private String garageDoorThingId;               // id of the garage door when this system has a thing configured as such


    public ThingsSummaryFragment2() {
        new HideSnackbarRunnable();
    }

    /**
     * Clears the thing store's update block; scheduleUnblock posts it with a delay after a garage
     * press, and onPause removes any pending post.
     */
    private static class UnblockUpdatesRunnable implements Runnable {
        /**
         * Held weakly so a pending post does not keep the context alive; if the context has been
         * collected by the time it runs, the block is left in place.
         */
        final WeakReference<Context> contextRef;

        UnblockUpdatesRunnable(Context iContext) {
            contextRef = new WeakReference<>(iContext);
        }

        @Override
        public void run() {
            Context iContext = contextRef.get();
            if (iContext != null) {
                synchronized (MasterStore.class) {
                    MasterStore retrievedModel = MasterStore.getInstance();
                    retrievedModel.stores.thingStore.setBlockItemUpdates(iContext, false);
                }
            }
        }
    }

    /**
     * Dismisses the shared snackbar when run and does nothing when no snackbar is active.
     */
    private static class HideSnackbarRunnable implements Runnable {

        @Override
        public void run() {
            if (activeSnackbar != null) {
                activeSnackbar.dismiss();
            }
        }
    }

    /**
     * Each bound scene button gets its own instance carrying the scene id and name, with the
     * activity and context held weakly.
     */
    private static class SceneClickListener implements View.OnClickListener {
        private WeakReference<Context> contextRef;
        private String sceneId = null;
        private String sceneName = null;
        private WeakReference<Activity> activityRef;


        SceneClickListener(Activity activity, Context iContext, String iSceneId, String iSceneName) {
            contextRef = new WeakReference<>(iContext);
            sceneId = iSceneId;
            sceneName = iSceneName;
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Any missing field ends the click before a scene is built. Otherwise the scene is sent
         * with only its id and name, and the user is forwarded to the main screen with a message;
         * when isAaserviceInstalled reports false, the message also points to the wall mounted
         * touch screen for editing.
         */
        public void onClick(View v) {
            if (activityRef == null) {
                return;
            }
            if (contextRef == null) {
                return;
            }
            if (sceneId == null) {
                return;
            }
            if (sceneName == null) {
                return;
            }
            // Either weak reference may already be cleared here, in which case a null context or
            // activity is passed on to the calls below.
            Context iContext = contextRef.get();
            Activity activity = activityRef.get();

            Scene scene = new Scene(sceneId, sceneName, null);
            LightCommandSender.getInstance().runLightScene(iContext, scene);
            if (!HardwareDetector.isAaserviceInstalled(iContext)) {
                AppUtils.forwardToMain(activity, "Running scene - " + sceneName + "\nTo edit scene use your wall mounted touch screen");
            } else {
                AppUtils.forwardToMain(activity, "Running scene - " + sceneName);
            }
        }

    }

    /**
     * Holds the fragment weakly so a registered receiver does not keep a destroyed fragment alive;
     * broadcasts arriving after the fragment has been collected are dropped.
     */
    private static class SummaryReceiver extends BroadcastReceiver {
        private WeakReference<ThingsSummaryFragment2> fragmentRef;

        public SummaryReceiver(ThingsSummaryFragment2 iFragment) {
            fragmentRef = new WeakReference<>(iFragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThingsSummaryFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Each action is handled under the MasterStore class lock, so store reads here do not
            // interleave with the other locked sections in this class.
            synchronized (MasterStore.class) {
                MasterStore retrievedModel = MasterStore.getInstance();
                String action = intent.getAction();
                if (action == null) {
                    Log.d(TAG, "Warning null intent.getAction");
                    return;
                }

                // Actions without a case, such as lightDataUpdate, which onResume does register,
                // pass through the switch with no effect.
                switch (action) {
                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                        fragment.updateAirconUi(retrievedModel);
                        break;
                    case "com.renrilin.advantage.systemDataUpdate":
                        fragment.updateAirconUi(retrievedModel);
                        break;
                    case "com.renrilin.advantage.lightGroupUpdate":
                    case "com.renrilin.advantage.thingGroupUpdate":
                        Log.d(TAG, "Redraw");
                        // Pausing and at once resuming the favourites is what redraws the
                        // favourites grid after a group change; the calls must stay in this order
                        // so the favourites end up unpaused.
                        retrievedModel.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(context, true);
                        retrievedModel.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(context, false);
                        break;
                    case "com.renrilin.advantage.thingGarageDataUpdate":
                    case "com.renrilin.advantage.thingDataUpdate":
                        // The garage door id is looked up again before refreshing, so adding or
                        // removing a garage door thing shows or hides the garage buttons on this
                        // update.
                        fragment.garageDoorThingId = retrievedModel.stores.thingStore.getFirstGarageItemIdFromTheItemList();
                        fragment.updateAirconUi(retrievedModel);
                        if (fragment.garageDoorThingId != null) {
                            Log.d(TAG, "TDBG, thingGarageDataUpdate or thingDataUpdate, garageDoorThingId: " + fragment.garageDoorThingId);
                        } else {
                            Log.d(TAG, "TDBG, thingGarageDataUpdate or thingDataUpdate, garageDoorThingId: null");
                        }
                        break;
                    case "com.renrilin.advantage.lightSceneUpdate":
                        // Only the slot showing the named scene has its monitor marker refreshed;
                        // a missing sceneID extra arrives as null, and updateSceneMonitor ignores
                        // it.
                        String sceneId = intent.getStringExtra("sceneID");
                        fragment.updateSceneMonitor(sceneId);
                        break;
                    case "com.renrilin.advantage.lightSunsetTimeUpdate":
                        Log.d(TAG, "sunset :" + retrievedModel.lastSunsetTime);
                        fragment.updateSunsetScene(retrievedModel);
                        break;
                    case "com.renrilin.advantage.numberOfLightSceneUpdate":
                        fragment.updateFavouriteScenes();
                        break;
                }
            }
        }
    }

    /**
     * Puts the sunset slot in one of three states. A missing scene or a timer that is not on dims
     * the icon to 0.4 alpha and shows the disabled text. An empty or missing sunset time shows the
     * no-location views instead. Otherwise the time string from MasterStore.lastSunsetTime is
     * shown unchanged at full alpha.
     */
    private void updateSunsetScene(MasterStore retrievedModel) {
        Scene sunsetScene = retrievedModel.stores.lightScenes.getMasterScene(SceneId.SCENE_MY_SUNSET.id);
        String sunsetTimeString = retrievedModel.lastSunsetTime;

        // When no slot currently holds the sunset scene there is nothing to update;
        // bindSceneButton clears these fields when the sunset scene leaves its slot.
        if ((sunsetIcon == null) || (sunsetTimeText == null)) {
            return;
        }
        // A null timerEnabled counts as disabled, the same as a missing master scene.
        if ((sunsetScene == null) || (sunsetScene.timerEnabled == null) || (!sunsetScene.timerEnabled)) {
            sunsetIcon.setImageResource(R.drawable.sunset_icon);
            sunsetIcon.setVisibility(View.VISIBLE);
            sunsetIcon.setAlpha(0.4f);
            sunsetNoLocationIcon.setImageResource(R.drawable.no_loc);
            sunsetNoLocationIcon.setVisibility(View.GONE);
            sunsetTimeText.setText(R.string.sunset_disabled_time_text);
            sunsetTimeText.setVisibility(View.VISIBLE);
            sunsetTimeText.setAlpha(0.4f);
            sunsetNoLocationView.setVisibility(View.GONE);
            return;
        }

        // Reached only with the timer enabled; a null or empty time string is treated as no
        // location being known.
        if ((sunsetTimeString == null) || (sunsetTimeString.isEmpty())) {
            sunsetIcon.setImageResource(R.drawable.sunset_icon);
            sunsetIcon.setVisibility(View.GONE);
            sunsetNoLocationIcon.setImageResource(R.drawable.no_loc);
            sunsetNoLocationIcon.setVisibility(View.VISIBLE);
            sunsetTimeText.setVisibility(View.GONE);
            sunsetNoLocationView.setVisibility(View.VISIBLE);
            sunsetNoLocationView.setAlpha(0.4f);
            return;
        }

        sunsetIcon.setImageResource(R.drawable.sunset_icon);
        sunsetIcon.setVisibility(View.VISIBLE);
        sunsetIcon.setAlpha(1f);
        sunsetNoLocationIcon.setImageResource(R.drawable.no_loc);
        sunsetNoLocationIcon.setVisibility(View.GONE);
        sunsetTimeText.setText(sunsetTimeString);
        sunsetTimeText.setVisibility(View.VISIBLE);
        sunsetTimeText.setAlpha(1f);
        sunsetNoLocationView.setVisibility(View.GONE);
    }

    /**
     * State 1 shows power on and 0 off, matching the check in onToggled.
     */
    private void setAirconToggleState(boolean togglePowerOn) {
        if (togglePowerOn) {
            airconToggle.setState(1);
        } else {
            airconToggle.setState(0);
        }
    }

    /**
     * Pressed draws the purple background with white text and arrow; unpressed draws the normal
     * background with dark grey text and arrow. Every caller pairs this with setGarageDownState so
     * that at most one garage button looks pressed.
     */
    private void setGarageUpState(boolean buttonIsPressed) {
        Resources resources = getResources();
        // if the system not provided the resources then try to exit
        if (resources == null) {
            return;
        }

        if (buttonIsPressed) {
            garageUpButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            garageUpButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null));
            garageUpImage.setImageResource(R.drawable.arrow_up_white);
        } else {
            garageUpButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            garageUpButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null));
            garageUpImage.setImageResource(R.drawable.arrow_up_dark_grey);
        }
    }

    /**
     * Same as setGarageUpState but for the down button, using the down arrow images.
     */
    private void setGarageDownState(boolean buttonIsPressed) {
        Resources resources = getResources();
        // if the system not provided the resources then try to exit
        if (resources == null) {
            return;
        }

        if (buttonIsPressed) {
            garageDownButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            garageDownButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null));
            garageDownImage.setImageResource(R.drawable.arrow_down_white);
        } else {
            garageDownButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            garageDownButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null));
            garageDownImage.setImageResource(R.drawable.arrow_down_dark_grey);
        }
    }

    /**
     * The outer watermarks fill the top frame when neither the aircon toggle nor the garage
     * buttons are shown.
     */
    private void setOuterWatermarksVisible(boolean watermarkOn) {
        // update myplace watermark display
        if (watermarkOn) {
            myplaceWatermark.setVisibility(View.VISIBLE);
            myairWatermark.setVisibility(View.VISIBLE);
            mylightsWatermark.setVisibility(View.VISIBLE);
        } else {
            myplaceWatermark.setVisibility(View.GONE);
            myairWatermark.setVisibility(View.GONE);
            mylightsWatermark.setVisibility(View.GONE);
        }
    }

    /**
     * The middle watermarks are turned on only in the single garage door case chosen in
     * updateAirconUi.
     */
    private void setMiddleWatermarksVisible(boolean watermarkOn) {
        if (watermarkOn) {
            myplaceWatermarkMiddle.setVisibility(View.VISIBLE);
            myairWatermarkMiddle.setVisibility(View.VISIBLE);
            mylightsWatermarkMiddle.setVisibility(View.VISIBLE);
        } else {
            myplaceWatermarkMiddle.setVisibility(View.GONE);
            myairWatermarkMiddle.setVisibility(View.GONE);
            mylightsWatermarkMiddle.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the four scene slots from the favourites list. The slots are hidden first, then
     * each favourite is bound to the slot at its position in the list. The index advances even
     * when a scene cannot be found, so a missing scene leaves its slot hidden and later favourites
     * keep their positions; favourites [welcome, unknownId, eco] fill slots 0 and 2 while slot 1
     * stays gone.
     */
    private void updateFavouriteScenes() {
        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();


            // Refreshes favScenes before the loop reads it.
            retrievedModel.stores.lightStore.initFavouritesScenes(getContext());

            // hide the scene buttons until they are bound below
            sceneViews.get(0).setVisibility(View.GONE);
            // The first two slots are removed from layout while the third and fourth are only made
            // invisible, so those last two keep their space even when empty.
            sceneViews.get(1).setVisibility(View.GONE);
            sceneViews.get(2).setVisibility(View.INVISIBLE);
            sceneViews.get(3).setVisibility(View.INVISIBLE);
            int buttonIndex = 0;


            for (String sceneId : retrievedModel.stores.lightStore.favScenes) {
                Scene scene = retrievedModel.stores.lightScenes.getMasterScene(sceneId);
                int imageId = 0;
                // For built in scenes a stored copy of the scene is used when present, otherwise the
                // default built in instance
                if (sceneId.equals(SceneId.SCENE_MY_WELCOME.id)) {
                    if (scene == null) {
                        scene = SceneId.SCENE_MY_WELCOME;
                    }
                    imageId = R.drawable.welcome;
                } else if (sceneId.equals(SceneId.SCENE_MY_GOODBYE.id)) {
                    if (scene == null) {
                        scene = SceneId.SCENE_MY_GOODBYE;
                    }
                    imageId = R.drawable.goodbye;
                } else if (sceneId.equals(SceneId.SCENE_MY_ECO.id)) {
                    if (scene == null) {
                        scene = SceneId.SCENE_MY_ECO;
                    }
                    imageId = R.drawable.myeco;
                } else if (sceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                    if (scene == null) {
                        scene = SceneId.SCENE_MY_SUNSET;
                    }
                    imageId = R.drawable.sunset_icon;
                } else {
                    // Custom scenes come from getScene rather than the master lookup used for
                    // built-in ids, and keep an imageId of 0.
                    scene = retrievedModel.stores.lightScenes.getScene(sceneId);
                }


                // Favourites beyond the favourite limit are skipped rather than bound, though the
                // index still advances.
                if ((scene != null) && (buttonIndex < LightStore.MAX_NO_OF_FAVOURITE_SCENES)) {
                    // A scene with a non-empty monitors list shows the monitor marker on its
                    // button.
                    boolean containsMonitors = ((scene.monitors != null) && (scene.monitors.size() > 0));
                    bindSceneButton(sceneId, scene.name, imageId, sceneViews.get(buttonIndex), containsMonitors);
                    sceneViews.get(buttonIndex).setVisibility(View.VISIBLE);
                }
                buttonIndex++;
            }

            // if there are two or fewer then a help text is displayed
            if (retrievedModel.stores.lightStore.favScenes.size() <= 2) {
                favouriteScenesHelp.setVisibility(View.VISIBLE);
            } else {
                favouriteScenesHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Undoes the registrations made in onResume: it dismisses the snackbar, stops broadcasts,
     * pauses favourites, detaches the adapter listener and cancels a pending unblock. A cancelled
     * unblock leaves thing updates blocked until onResume clears the block again.
     */
    @Override
    public void onPause() {
        super.onPause();

        // if there is an active snackbar then make it disappear now as it's on it's way out
        if (activeSnackbar != null) {
            activeSnackbar.dismiss();
            activeSnackbar = null;
        }

        // An IllegalArgumentException from unregistering is logged and the pause carries on, so
        // the later steps still run.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(summaryReceiver);
        } catch (IllegalArgumentException exception) {
            AppUtils.logException(exception);
        }


        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();
            retrievedModel.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(getContext(), true);
        }
        thingsAdapter.unregisterFavouriteListener();
        handler.removeCallbacks(unblockRunnable);
    }

    /**
     * Re-attaches the adapter listener, registers the receiver for the update actions, and clears
     * both the light and thing update blocks. It then resumes favourites and looks up the garage
     * door id before the first aircon and garage refresh. Clearing the thing block here also
     * releases a block left by a garage press whose unblock was cancelled in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        thingsAdapter.registerFavouriteListener();

        IntentFilter summaryFilter = new IntentFilter("com.renrilin.advantage.lightGroupUpdate");
        summaryFilter.addAction("com.renrilin.advantage.lightDataUpdate");
        summaryFilter.addAction("com.renrilin.advantage.lightSunsetTimeUpdate");
        summaryFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        summaryFilter.addAction("com.renrilin.advantage.systemDataUpdate");
        summaryFilter.addAction("com.renrilin.advantage.thingGroupUpdate");
        summaryFilter.addAction("com.renrilin.advantage.thingDataUpdate");
        summaryFilter.addAction("com.renrilin.advantage.thingGarageDataUpdate");
        summaryFilter.addAction("com.renrilin.advantage.lightSceneUpdate");
        summaryFilter.addAction("com.renrilin.advantage.numberOfLightSceneUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(summaryReceiver, summaryFilter);


        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();
            retrievedModel.stores.lightStore.setBlockLightUpdates(getContext(), false);
            retrievedModel.stores.thingStore.setBlockItemUpdates(getContext(), false);
            retrievedModel.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(getContext(), false);
            // The assignment inside the condition stores the id in the field and tests it in one
            // step; updateAirconUi below reads that field, so the lookup must come first.
            if ((garageDoorThingId = retrievedModel.stores.thingStore.getFirstGarageItemIdFromTheItemList()) == null) {
                Log.d(TAG, "TDBG, onResume, garageDoorThingId: null");
            } else {
                Log.d(TAG, "TDBG, onResume, garageDoorThingId: " + garageDoorThingId);
            }
            updateAirconUi(retrievedModel);
        }
    }

    /**
     * This is called when one of the views we set to listen for click events
     * actually receives a click event. Most of these are the buttons.
     */
    public void onClick(View buttonView) {
        Log.d(TAG, "onClick");

        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();

            // The garage door is resolved from the stored id on every click; a thing removed since
            // the last refresh yields null, and the click only logs.
            SceneItem garageDoor = null;
            if (garageDoorThingId != null) {
                garageDoor = retrievedModel.stores.thingStore.getItem(garageDoorThingId);
            }

            switch (buttonView.getId()) {
                case R.id.garage_button_up:
                    if (garageDoor == null) {
                        Log.d(TAG, "Warning garage door id return null thing");
                        break;
                    }
                    // The button states are set before the command is sent so the press shows at
                    // once. Up sends 100 and down sends 0, the same values updateAirconUi reads
                    // back to decide which button looks pressed.
                    setGarageDownState(false);
                    setGarageUpState(true);
                    ThingController.getInstance().setThingValue(buttonView.getContext(), retrievedModel, garageDoor, 100, true, true);
                    AppSettings appSettings = AppSettings.getInstance();
                    // Each press is counted against the garage door's id in AppSettings before
                    // thing updates are blocked and the unblock is rescheduled.
                    appSettings.incrementThingClick(buttonView.getContext(), garageDoor.id);
                    scheduleUnblock();
                    break;
                case R.id.garage_button_down:
                    if (garageDoor == null) {
                        Log.d(TAG, "Warning garage door id return null thing");
                        break;
                    }
                    setGarageDownState(true);
                    setGarageUpState(false);
                    ThingController.getInstance().setThingValue(buttonView.getContext(), retrievedModel, garageDoor, 0, true, true);
                    appSettings = AppSettings.getInstance();
                    appSettings.incrementThingClick(buttonView.getContext(), garageDoor.id);
                    scheduleUnblock();
                    break;
                case R.id.txtActiveWarning:
                case R.id.warningExclamation:
                    // The destination depends on the flags last set by updateWarnings. With one
                    // aircon, a setup warning wins over a zone warning, which wins over fresh air,
                    // and no flag means no navigation. With several aircons, the multiple aircon
                    // screen opens whichever flag is set.
                    Integer acCount = retrievedModel.masterData.system.noOfAircons;
                    if ((retrievedModel.masterData.system.hasAircons) && (acCount != 0)) {
                        if (acCount == 1) {
                            if (airconSetupWarning) {
                                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                            } else if (zonesWarning) {
                                AppUtils.forwardToMain(getActivity(), "FragmentZones", R.anim.slide_out_left);
                            } else if (freshAirWarning) {
                                AppUtils.forwardToMain(getActivity(), "FragmentZones", R.anim.slide_out_left, "scrollToFA");
                            }
                        } else {
                            AppUtils.forwardToMain(getActivity(), "FragmentMultipleAircon", R.anim.slide_out_left);
                        }
                    } else {
                        // Without aircons, the destination depends on which screen name
                        // BaseActivity.statusText currently contains; when it contains neither the
                        // lights nor the things name, the click does nothing.
                        if (BaseActivity.statusText.get().contains("FragmentLights")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentLightsSetup", R.anim.slide_out_left);
                        } else if (BaseActivity.statusText.get().contains("FragmentThings")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentThingsSetup", R.anim.slide_out_left);
                        }
                    }
                    break;
                default:
                    // ignore all other buttons
                    break;
            }
        }
    }

    /**
     * Blocks thing updates at once, then restarts the four second delay before unblocking, so
     * repeated presses push the unblock out: presses at 0 s and 3 s unblock at about 7 s. The
     * block is set with a null context, while the unblock passes the stored context.
     */
    void scheduleUnblock() {
        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();
            retrievedModel.stores.thingStore.setBlockItemUpdates(null, true);
        }
        // Without a runnable from onCreateView nothing is posted, and the block stays until
        // onResume clears it.
        if (unblockRunnable != null) {
            handler.removeCallbacks(unblockRunnable);
            handler.postDelayed(unblockRunnable, 4000);
        }
    }

    /**
     * Updates only the monitor marker of the slot holding the given scene, leaving the other slots
     * and the scene's name and icon untouched. The slot index is the scene's position in
     * favScenes, counted the same way as in updateFavouriteScenes.
     */
    private void updateSceneMonitor(String sceneId) {
        if (sceneId == null) {
            return;
        }

        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();
            retrievedModel.stores.lightStore.initFavouritesScenes(getContext());


            // look up the scene using the supplied id
            Scene scene;
            int buttonIndex = 0;


            for (String currentSceneId : retrievedModel.stores.lightStore.favScenes) {
                if (currentSceneId.equals(sceneId)) {
                    // Ids shorter than three characters are looked up as master scenes and all
                    // others as custom scenes.
                    if (sceneId.length() < 3) {
                        scene = retrievedModel.stores.lightScenes.getMasterScene(currentSceneId);
                    } else {
                        scene = retrievedModel.stores.lightScenes.getScene(currentSceneId);
                    }

                    if ((scene != null) && (buttonIndex < LightStore.MAX_NO_OF_FAVOURITE_SCENES)) {
                        // display the scene data to the view
                        View sceneView = sceneViews.get(buttonIndex);
                        if ((scene.monitors != null) && (scene.monitors.size() > 0)) {
                            if (sceneView != null) {
                                sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (sceneView != null) {
                                sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.GONE);
                            }
                        }
                    }
                    // Only the first matching favourite is handled, so a scene listed twice
                    // refreshes just its first slot.
                    break;
                }
                buttonIndex++;
            }
        }
    }

    /**
     * Bind the scene button views once
     */
    public void bindSceneViews(Fragment iParent, View view) {
        // The slots are inserted at indices 0 to 3, matching the layout ids light_scene_1 to
        // light_scene_4, and this list is not cleared here first.
        View sceneView1 = view.findViewById(R.id.light_scene_1);
        sceneViews.add(0, sceneView1);
        View sceneView2 = view.findViewById(R.id.light_scene_2);
        sceneViews.add(1, sceneView2);
        View sceneView3 = view.findViewById(R.id.light_scene_3);
        sceneViews.add(2, sceneView3);
        View sceneView4 = view.findViewById(R.id.light_scene_4);
        sceneViews.add(3, sceneView4);

        // an initial update is sent the display from the static LightStore, later updates will arrive from the broadcast receiver.
        updateFavouriteScenes();
    }

    /**
     * Configures one slot for a scene. It attaches a click listener and undoes sunset views left
     * by an earlier binding, then shows either the custom scene name or a built-in icon, and
     * finally the monitor marker. Ids longer than three characters are treated as custom scenes.
     */
    private void bindSceneButton(String sceneId, String sceneName, int iconId, View sceneView, Boolean containsMonitors) {

        // first set the button:
        Button button = sceneView.findViewById(R.id.light_scene_button);
        button.setOnClickListener(new SceneClickListener(getActivity(), getContext(),
                sceneId, sceneName));

        ImageView plainIcon = sceneView.findViewById(R.id.light_scene_image);
        // An invisible plain icon marks a slot that last showed the sunset scene, because only the
        // sunset branch below makes it invisible.
        if (!sceneId.equals(SceneId.SCENE_MY_SUNSET.id) && (plainIcon.getVisibility() == View.INVISIBLE)) {
            // this slot showed the sunset scene before, so its sunset views are hidden again
            plainIcon.setVisibility(View.VISIBLE);
            sceneView.findViewById(R.id.light_sunset_scene_image).setVisibility(View.GONE);
            sceneView.findViewById(R.id.light_sunset_scene_time).setVisibility(View.GONE);
            sceneView.findViewById(R.id.light_sunset_scene_no_location).setVisibility(View.GONE);
            sceneView.findViewById(R.id.light_sunset_scene_no_location_image).setVisibility(View.GONE);
            // The fragment's sunset fields are cleared only if they point into this slot, so a
            // sunset scene now bound to another slot keeps its references.
            if (sunsetIcon == sceneView.findViewById(R.id.light_sunset_scene_image)) {
                sunsetIcon = null;
                sunsetTimeText = null;
                sunsetNoLocationView = null;
                sunsetNoLocationIcon = null;
            }
        }

        TextView sceneNameText = sceneView.findViewById(R.id.light_scene_name);
        // for built in scenes the text is blank, for custom scenes the text is displayed
        if (sceneId.length() > 3) {
            sceneNameText.setText(sceneName);
            sceneNameText.setVisibility(View.VISIBLE);

            // remove the icon from the button
            ImageView sceneIcon = sceneView.findViewById(R.id.light_scene_image);
            // Resource 0 clears the image, so a custom scene shows only its name.
            sceneIcon.setImageResource(0);
        } else {
            sceneNameText.setText("");
            sceneNameText.setVisibility(View.INVISIBLE);


            if (sceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                // the sunset scene shows its own icon, time and no location views instead of the plain icon
                sceneView.findViewById(R.id.light_scene_image).setVisibility(View.INVISIBLE);
                sceneView.findViewById(R.id.light_sunset_scene_image).setVisibility(View.VISIBLE);

                // Storing these views makes later sunset time broadcasts update this slot, and
                // updateSunsetScene runs right away to draw the current state.
                sunsetIcon = sceneView.findViewById(R.id.light_sunset_scene_image);
                sunsetTimeText = sceneView.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeText.setVisibility(View.VISIBLE);

                sunsetNoLocationView = sceneView.findViewById(R.id.light_sunset_scene_no_location);
                sunsetNoLocationIcon = sceneView.findViewById(R.id.light_sunset_scene_no_location_image);
                // Taking the MasterStore lock here is allowed even when updateFavouriteScenes
                // already holds it, because Java monitors are reentrant.
                synchronized (MasterStore.class) {
                    MasterStore retrievedModel = MasterStore.getInstance();
                    updateSunsetScene(retrievedModel);
                }
            } else {
                // set an icon in the button style specified
                ImageView sceneIcon = sceneView.findViewById(R.id.light_scene_image);
                sceneIcon.setImageResource(iconId);
            }
        }

        if (containsMonitors) {
            sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.VISIBLE);
        } else {
            sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get the view
        View view = inflater.inflate(R.layout.fragment_things_summary, container, false);

        // initialise recycler view
        RecyclerView recyclerView = view.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a grid layout manager
        RecyclerView.LayoutManager mLayoutManager;
        // Both orientations use a two column grid.
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(container.getContext(), 2);
        } else {
            mLayoutManager = new GridLayoutManager(container.getContext(), 2);
        }
        recyclerView.setLayoutManager(mLayoutManager);


        // specify an adapter
        thingsAdapter = new MyPlaceSummaryAdapter();
        // onResume and onPause register and unregister this adapter's favourite listener, which
        // the fragment lifecycle places after this call.
        recyclerView.setAdapter(thingsAdapter);


        // get the help instances
        favouriteScenesHelp = view.findViewById(R.id.favourite_scenes_help);
        favouritesHelp = view.findViewById(R.id.favourites_help);

        // get the garage door instances and set the button listener
        garageDoorButtonLayout = view.findViewById(R.id.garage_door_button_layout);
        dummyGarageDoorLayout = view.findViewById(R.id.dummy_garage_door_layout);
        garageDownButton = view.findViewById(R.id.garage_button_down_look);
        garageDownImage = view.findViewById(R.id.garage_button_down_image);
        garageUpButton = view.findViewById(R.id.garage_button_up_look);
        garageUpImage = view.findViewById(R.id.garage_button_up_image);
        // Clicks are taken by the separate garage_button_up and garage_button_down views; the look
        // buttons and images only show the pressed state.
        View garageDownButtonClick = view.findViewById(R.id.garage_button_down);
        garageDownButtonClick.setOnClickListener(this);
        View garageUpButtonClick = view.findViewById(R.id.garage_button_up);
        garageUpButtonClick.setOnClickListener(this);

        // get the aircon instances.
        airconLayout = view.findViewById(R.id.aircon_layout);
        dummyAirconLayout = view.findViewById(R.id.dummy_aircon_layout);
        airconToggle = view.findViewById(R.id.aircon_myplace_1);
        // The toggle uses the multi-aircon background scheme, and updateAirconUi enables that
        // override only when there is more than one aircon.
        airconToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.multiAircon);
        airconToggle.setOnChangeListener(this);

        // get the warning instances
        activeWarningLayout = view.findViewById(R.id.active_warning_layout);            // first the container
        activeWarningText = view.findViewById(R.id.txtActiveWarning);                   // warning text
        activeWarningText.setOnClickListener(this);
        warningExclamation = view.findViewById(R.id.warningExclamation);                // exclamation point
        warningExclamation.setClickable(true);                                          // set response for clicks
        warningExclamation.setOnClickListener(this);

        // get the my place watermarks
        myplaceWatermark = view.findViewById(R.id.myplace_watermark);
        myplaceWatermarkMiddle = view.findViewById(R.id.myplace_watermark_middle);
        myairWatermark = view.findViewById(R.id.myair_watermark);
        myairWatermarkMiddle = view.findViewById(R.id.myair_watermark_middle);
        mylightsWatermark = view.findViewById(R.id.mylights_watermark);
        mylightsWatermarkMiddle = view.findViewById(R.id.mylights_watermark_middle);


        // now do the equivalent of onViewCreated:
        bindSceneViews(this, view);

        // runnable that unblocks thing updates a short time after a garage button press
        unblockRunnable = new UnblockUpdatesRunnable(getContext());

        return view;
    }

    /**
     * Applies the toggle's new state to every aircon in the map, then refreshes the warnings;
     * state 1 means on and any other state means off.
     */
    @Override
    public void onToggled(ViewPowerToggleButton butView) {
        synchronized (MasterStore.class) {
            MasterStore retrievedModel = MasterStore.getInstance();
            if (airconToggle.getState() == 1) {
                setAllAirconsPower(retrievedModel, true);
            } else {
                setAllAirconsPower(retrievedModel, false);
            }
            updateWarnings(retrievedModel);
        }
    }

    /**
     * Each aircon gets the power change and has both countdown timers set to 0; an empty map
     * changes nothing.
     */
    private void setAllAirconsPower(MasterStore model, boolean powerOn) {
        for (String airconKey : model.masterData.aircons.keySet()) {
            model.setAirconPower(getContext(), airconKey, powerOn);
            model.setCountDownTimers(getContext(), airconKey, 0, 0);
        }
    }

    /**
     * Recomputes the top frame: the aircon toggle's visibility, state and mode, the garage
     * buttons, the warning position, the watermarks and the favourites help, and then refreshes
     * the warnings. A null aircon count skips the whole aircon part and leaves those views as they
     * were. somethingDisplayed records whether the aircon toggle or the garage buttons are shown,
     * and it drives the outer watermarks.
     */
    private void updateAirconUi(MasterStore retrievedModel) {
        boolean somethingDisplayed = false;

        Integer acCount = retrievedModel.masterData.system.noOfAircons;

        // don't display the aircon toggle if no aircons are present
        if (acCount != null) {
            Boolean hasAircons = retrievedModel.masterData.system.hasAircons;
            if ((hasAircons != null) && hasAircons) {
                // visibility
                airconLayout.setVisibility(View.VISIBLE);
                dummyAirconLayout.setVisibility(View.INVISIBLE);
                somethingDisplayed = true;

                // determine whether any aircons are on, if so we show the toggle in on state
                boolean foundOn = false;
                Iterator<Map.Entry<String, AirconData>> airconIter = retrievedModel.masterData.aircons.entrySet().iterator();
                if (!airconIter.hasNext()) {
                    Log.d(TAG, "DBG updateButtons called but collection is empty");
                }
                int airconNumber1Based = 0;
                AirconData currentAircon;

                // Runs exactly acCount passes but reads an entry only while the iterator has one.
                // With acCount 3 and two map entries both are checked and the third pass does
                // nothing; with acCount 1 and two entries only the first in iteration order is
                // checked. One aircon in state on is enough to show the toggle as on.
                while (airconNumber1Based < acCount) {
                    if (airconIter.hasNext()) {
                        currentAircon = airconIter.next().getValue();
                        if ((currentAircon != null) && (currentAircon.info.state == SwitchState.on)) {
                            foundOn = true;
                        }
                    }
                    airconNumber1Based++;
                }

                if (foundOn) {
                    setAirconToggleState(true);
                } else {
                    setAirconToggleState(false);
                }

                // set the display mode according to the first aircon's mode
                // The user's selected aircon is kept and put back below, so a refresh does not
                // clear it.
                String selectedAirconKey = retrievedModel.getSelectedAirconKey();
                // The mode is read with the selected key set to ac1, and myauto is replaced by the
                // result of getAutoModeSetMode before the toggle shows it.
                retrievedModel.setSelectedAirconKey("ac1");
                ClimateMode currentMode = AirconSupport.getAirconMode();
                if (currentMode == ClimateMode.myauto) {
                    currentMode = AirconSupport.getAutoModeSetMode();
                    airconToggle.setMode(currentMode);
                } else {
                    airconToggle.setMode(currentMode);
                }
                retrievedModel.setSelectedAirconKey(selectedAirconKey);    // return the selected aircon to the user's choice

                // now determine whether to show the background as aircon colour or multiaircon
                if (acCount > 1) {
                    airconToggle.setOverrideBackgroundModeColourEnabled(true);
                } else {
                    airconToggle.setOverrideBackgroundModeColourEnabled(false);
                }
            } else {
                // we are not connected to any aircons
                airconLayout.setVisibility(View.INVISIBLE);
                dummyAirconLayout.setVisibility(View.GONE);
            }
        }

        // determine the garage door's visibility
        boolean garageDoorSingleThingOnly = false;
        if (garageDoorThingId == null) {
            // hide the garage door
            garageDoorButtonLayout.setVisibility(View.GONE);
            dummyGarageDoorLayout.setVisibility(View.GONE);
        } else {
            somethingDisplayed = true;
            garageDoorButtonLayout.setVisibility(View.VISIBLE);
            dummyGarageDoorLayout.setVisibility(View.INVISIBLE);


            // The pressed look follows the door's value: 0 presses down, 100 presses up, and any
            // other value leaves both unpressed. A null door or value leaves the buttons as they
            // are.
            SceneItem garageDoor = retrievedModel.stores.thingStore.getItem(garageDoorThingId);
            if (garageDoor != null) {
                if (garageDoor.value != null) {
                    if (garageDoor.value == 0) {
                        setGarageDownState(true);
                        setGarageUpState(false);
                    } else if (garageDoor.value == 100) {
                        setGarageDownState(false);
                        setGarageUpState(true);
                    } else {
                        setGarageDownState(false);
                        setGarageUpState(false);
                    }
                }
            }


            // when only one thing is configured and the lights tab is not drawn the middle watermarks are shown
            if (((retrievedModel.stores.thingStore.getItemList().size() - retrievedModel.stores.thingStore.numberOfGroups()) == 1)) {
                if (!retrievedModel.masterData.system.drawLightsTab) {
                    garageDoorSingleThingOnly = true;
                }
            }


        }


        // determine whether there is a need to move the warning instances up within the container instead of just below the center aligned elements above.
        if ((dummyAirconLayout.getVisibility() == View.GONE) && (dummyGarageDoorLayout.getVisibility() == View.INVISIBLE)) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                activeWarningLayout.setGravity(Gravity.LEFT);
            }
        }

        // set up the remaining composite elements depending on whether this is a single thing we are drawing only or not
        if (somethingDisplayed) {
            setOuterWatermarksVisible(false);
        } else {
            setOuterWatermarksVisible(true);
        }

        // In the single garage door case the favourites help is hidden and the middle watermarks
        // are shown; otherwise the help appears only when there are no favourite items.
        if (garageDoorSingleThingOnly) {
            favouritesHelp.setVisibility(View.GONE);
            setMiddleWatermarksVisible(true);
        } else {
            setMiddleWatermarksVisible(false);

            // now set visibility of the help text for favourites if none configured
            int currentNoOfDevices = retrievedModel.stores.myPlaceFavourites.numberOfMyPlaceFavourites();
            if (currentNoOfDevices == 0) {
                favouritesHelp.setVisibility(View.VISIBLE);
            } else {
                favouritesHelp.setVisibility(View.GONE);
            }
        }

        // also update the warnings as they may be on the things that have just changed
        updateWarnings(retrievedModel);
    }


    /**
     * These flags are set by updateWarnings and read by onClick to choose where a warning click
     * leads, and they keep their last values between refreshes.
     */
    boolean airconSetupWarning = false;
    boolean zonesWarning = false;
    boolean freshAirWarning = false;

    /**
     * Checks each aircon in turn for setup errors, zone errors and fresh air running, then shows
     * the banner. Setup or zone warnings take precedence and use the round background icon; fresh
     * air alone uses the green one. With a null aircon count the flags are not reset and keep
     * their previous values.
     */
    private void updateWarnings(MasterStore retrievedModel) {
        boolean warningTextVisible = false;
        boolean warningIconVisible = false;

        Integer acCount = retrievedModel.masterData.system.noOfAircons;
        if (acCount != null) {
            Iterator<Map.Entry<String, AirconData>> currentIterator = retrievedModel.masterData.aircons.entrySet().iterator();
            if (currentIterator.hasNext() == false) {
                Log.d(TAG, "DBG updateButtons called but collection is empty");
            }

            String currentAirconName;


            airconSetupWarning = false;
            zonesWarning = false;
            freshAirWarning = false;
            String selectedAirconKey = retrievedModel.getSelectedAirconKey();
            // Passes are counted up to acCount the same way as in updateAirconUi, and an entry is
            // read only while the map still has one.
            for (int airconNumber1Based = 0; airconNumber1Based < acCount; airconNumber1Based++) {
                if (currentIterator.hasNext()) {
                    Map.Entry<String, AirconData> entry = currentIterator.next();
                    currentAirconName = entry.getKey();
                    // Each warning check reads the currently selected aircon, so the key is set
                    // before the checks and put back after them on every pass, keeping the user's
                    // selected aircon.
                    retrievedModel.setSelectedAirconKey(currentAirconName);
                    if (AirconSupport.isAirconErrorPresent()) {
                        airconSetupWarning = true;
                    }
                    if (AirconSupport.hasAnyZoneError()) {
                        zonesWarning = true;
                    }
                    // Only a fresh air status of on raises the flag; none and any other status
                    // leave it unset.
                    if (!AirconSupport.getFreshAirStatus().equals(AirconData.FreshAirStatus.none)) {
                        if (AirconSupport.getFreshAirStatus().equals(AirconData.FreshAirStatus.on)) {
                            freshAirWarning = true;
                        }
                    }
                    retrievedModel.setSelectedAirconKey(selectedAirconKey);
                }
            }
        }

        if (airconSetupWarning || zonesWarning) {
            warningTextVisible = true;
            warningIconVisible = true;
            activeWarningText.setText("Active Warnings\nclick here for more info");
            warningExclamation.setImageResource(R.drawable.exclamation_round_background_raw);
        } else if (freshAirWarning) {
            warningTextVisible = true;
            warningIconVisible = true;
            activeWarningText.setText("FreshAir is using outside air\nclick to view");
            warningExclamation.setImageResource(R.drawable.exclamation_round_green_background_raw);
        }

        // now set the visibility
        if (!warningTextVisible && !warningIconVisible) {
            activeWarningLayout.setVisibility(View.INVISIBLE);
        } else {
            activeWarningLayout.setVisibility(View.VISIBLE);
        }

        if (warningTextVisible) {
            // Visibility changes only on a transition, and the parent is invalidated when the text
            // appears so that it redraws.
            if (activeWarningText.getVisibility() != View.VISIBLE) {
                activeWarningText.setVisibility(View.VISIBLE);
                ((View) activeWarningText.getParent()).invalidate();
            }
        } else {
            if (activeWarningText.getVisibility() != View.INVISIBLE) {
                activeWarningText.setVisibility(View.INVISIBLE);
            }
        }


        if (warningIconVisible) {
            if (warningExclamation.getVisibility() != View.VISIBLE) {
                Log.d(TAG, "showing warning");
                // The flash starts only when the icon goes from hidden to visible, so repeated
                // refreshes do not restart it. It waits a 300 ms offset, fades in over 600 ms,
                // then reverses and repeats without end while the icon shows.
                warningFlashAnimation.setDuration(600);
                warningFlashAnimation.setStartOffset(300);
                warningFlashAnimation.setRepeatMode(Animation.REVERSE);
                warningFlashAnimation.setRepeatCount(Animation.INFINITE);
                warningExclamation.setVisibility(View.VISIBLE);
                warningExclamation.startAnimation(warningFlashAnimation);
            }
        } else {
            if (warningExclamation.getVisibility() != View.INVISIBLE) {
                Log.d(TAG, "hiding warning");
                // Clearing the animation before hiding the icon stops the endless flash on the
                // view.
                warningExclamation.clearAnimation();
                warningExclamation.setVisibility(View.INVISIBLE);
            }
        }
    }
}
