/*
 * Draws one light-scene row of a list and turns taps on it into SceneListener calls. bindPosition
 * only records which scene id the row shows. register redraws the row from MasterStore and
 * subscribes a receiver to local lightSceneUpdate broadcasts, and unregister drops that
 * subscription. updateScene either turns the row into an add-scene slot when there is no scene, or
 * fills in the name, active days, start time, monitor marker and favourite star. Every read of
 * MasterStore runs inside a lock on MasterStore.class, and currentSceneId and isEmptySlot carry
 * state between binding, broadcasts and clicks.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class LightSceneViewHolder extends LightViewHolder {
    private final static String LOG_TAG = LightSceneViewHolder.class.getSimpleName();
    private LinearLayout rootLayout;
    private final Button lightSceneButton;
    private final Button lightSceneButtonForPhone;
    private final Button fullLightSceneButton;
    private Button buttonEditScene;
    private ImageView imagePencil;
    private View phoneDummySpacing;
    private ImageView myEcoSceneImage;
    private ImageView monitorInSceneImage;
    private final LinearLayout daysAndTimeLayout;
    private final TextView mondayText;
    private final TextView tuesdayText;
    private final TextView wednesdayText;
    private final TextView thursdayText;
    private final TextView fridayText;
    private final TextView saturdayText;
    private final TextView sundayText;
    private final TextView programTimeText;
    private final TextView disabledLabel;
    private ImageView favouriteImage;
    /**
     * Colours for the day letters, picked per bit of Scene.activeDays in updateScene; both are
     * passed in by whoever creates the holder.
     */
    private int activeDayColor;
    private int inactiveDayColor;
    private final ImageView sceneImage;

    /**
     * Callbacks the holder uses to report taps; each one receives getAdapterPosition(), not the
     * scene id.
     */
    interface SceneListener {
        void pleaseShowEditDialog(int position);

        void onSceneClick(int position);

        void onAddFavourite(int position);
    }

    private SceneListener sceneListener;
    /**
     * Built once per holder and kept for its lifetime, so register and unregister always add and
     * remove the same receiver object.
     */
    private  final SceneUpdateReceiver sceneUpdateReceiver = new SceneUpdateReceiver(this);

    /**
     * Scene the row is showing; null means none, and updateScene then draws the add slot.
     * Broadcasts for any other id are not drawn into this row.
     */
    private String currentSceneId = null;
    /**
     * Original background of lightSceneButton, saved so updateScene can put it back after
     * showAddState has set it to null.
     */
    private android.graphics.drawable.Drawable lightSceneButtonBackground;
    private boolean isEmptySlot = false; // true if the currently displayed info is an add scene prompt
    /**
     * Spacer views toggled opposite to the favourite star at the end of updateScene: they hold
     * empty space when the star is gone, and they are gone when the star shows.
     */
    private View favouriteDummyPaddingStart;
    private View favouriteDummyPaddingEnd;

    LightSceneViewHolder(View itemView, int orientation, int activeDayColor, int inactiveDayColor,
                         SceneListener sceneListener) {
        super(itemView);

        rootLayout = (LinearLayout) itemView;
        this.activeDayColor = activeDayColor;
        this.inactiveDayColor = inactiveDayColor;
        itemView.findViewById(R.id.image_pencil).setVisibility(View.GONE);
        itemView.findViewById(R.id.button_edit_scene).setVisibility(View.GONE);
        phoneDummySpacing = itemView.findViewById(R.id.phone_dummy_spacing);
        favouriteDummyPaddingEnd = itemView.findViewById(R.id.favourite_dummy_padding_end);
        favouriteDummyPaddingStart = itemView.findViewById(R.id.favourite_dummy_padding_start);

        sceneImage = itemView.findViewById(R.id.light_scene_image);

        //default button
        lightSceneButton = itemView.findViewById(R.id.light_scene_button);
        // Must be read here, before anything clears the background, which only showAddState does.
        lightSceneButtonBackground = lightSceneButton.getBackground();
        lightSceneButton.setOnClickListener(this);

        //phone button
        lightSceneButtonForPhone = itemView.findViewById(R.id.light_scene_button_for_phone);
        lightSceneButtonForPhone.setOnClickListener(this);

        //empty slot button
        fullLightSceneButton = itemView.findViewById(R.id.full_light_scene_button);
        fullLightSceneButton.setOnClickListener(this);

        imagePencil = itemView.findViewById(R.id.image_pencil);
        imagePencil.setVisibility(View.VISIBLE);
        buttonEditScene = itemView.findViewById(R.id.button_edit_scene);
        buttonEditScene.setVisibility(View.VISIBLE);
        buttonEditScene.setOnClickListener(this);
        myEcoSceneImage = itemView.findViewById(R.id.my_eco_scene_image);
        monitorInSceneImage = itemView.findViewById(R.id.monitor_in_scene_image);
        daysAndTimeLayout = itemView.findViewById(R.id.daysAndTimeLayout);
        mondayText = (TextView) itemView.findViewById(R.id.Monday);
        tuesdayText = (TextView) itemView.findViewById(R.id.Tuesday);
        wednesdayText = (TextView) itemView.findViewById(R.id.Wednesday);
        thursdayText = (TextView) itemView.findViewById(R.id.Thursday);
        fridayText = (TextView) itemView.findViewById(R.id.Friday);
        saturdayText = (TextView) itemView.findViewById(R.id.Saturday);
        sundayText = (TextView) itemView.findViewById(R.id.Sunday);
        programTimeText = (TextView) itemView.findViewById(R.id.txtProgramTime);
        disabledLabel = (TextView) itemView.findViewById(R.id.disableLayout);
        favouriteImage = itemView.findViewById(R.id.favourite_image);
        // All five clickable views share this holder as their listener; onClick tells them apart
        // by view id.
        favouriteImage.setOnClickListener(this);

        this.sceneListener = sceneListener;
    }

    /**
     * On a phone (neither aaservice nor aaconfig), the empty slot is hidden outright and
     * isEmptySlot is left as it was. INVISIBLE on the root keeps the row's space in the layout.
     */
    private void showAddState() {
        if (!HardwareDetector.isAaserviceInstalled(sceneImage.getContext()) && !HardwareDetector.isAaconfigPresent(sceneImage.getContext())) {
            rootLayout.setVisibility(View.INVISIBLE);
            daysAndTimeLayout.setVisibility(View.GONE);
            if (phoneDummySpacing != null) {
                phoneDummySpacing.setVisibility(View.GONE);
            }
            return;
        }

        // Slot layout on devices with aaservice or aaconfig: a plus image, blank labels, no edit
        // controls, and the full-width button that routes taps to the edit dialog.
        myEcoSceneImage.setImageResource(R.drawable.plus);
        lightSceneButton.setText("");
        lightSceneButton.setBackground(null);
        lightSceneButtonForPhone.setText("");
        imagePencil.setVisibility(View.GONE);
        buttonEditScene.setVisibility(View.GONE);
        monitorInSceneImage.setVisibility(View.GONE);
        // Makes onClick open the edit dialog for the main buttons instead of running a scene.
        isEmptySlot = true;
        disabledLabel.setVisibility(View.GONE);
        daysAndTimeLayout.setVisibility(View.INVISIBLE);
        favouriteImage.setVisibility(View.INVISIBLE);

        fullLightSceneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only hour and minute are set on today's calendar, and the pattern prints neither the date
     * nor seconds, so the other fields do not matter. For example, 9 and 30 give 09:30 followed by
     * the AM/PM marker.
     */
    private String formatTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        return formatter.format(calendar.getTime());
    }

    /**
     * Removing first means calling register twice leaves one subscription, not two. The redraw
     * passes a null id, so updateScene draws whatever the store holds for currentSceneId,
     * including the add slot when the store returns no scene.
     */
    void register() {
        unregister();
        Log.d(LOG_TAG, "registerBroadcasts");

        Context context = sceneImage.getContext();
        // When there is no context, subscribing is skipped, but the redraw below still runs.
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.lightSceneUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(sceneUpdateReceiver, intentFilter);
        }

        synchronized (MasterStore.class) {
            Scene scene = MasterStore.getInstance().stores.lightScenes.getScene(currentSceneId);
            updateScene(scene, null);
        }
    }

    /**
     * An IllegalArgumentException from the removal is logged through AppUtils and not rethrown.
     */
    void unregister() {
        Log.d(LOG_TAG, "unregisterBroadcasts");
        Context context = sceneImage.getContext();
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneUpdateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Only records the id; drawing happens in register(). A position with no scene clears
     * currentSceneId.
     */
    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            Scene scene = MasterStore.getInstance().stores.lightScenes.getSceneAtPosition(position);
            currentSceneId = scene != null ? scene.id : null;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(LOG_TAG, "onClick");
        synchronized (MasterStore.class) {
            // The scene is looked up before the switch so the redraw after it uses the same
            // object; missing stays true for an empty slot.
            boolean missing = false;
            Scene scene = MasterStore.getInstance().stores.lightScenes.getScene(currentSceneId);
            if (scene == null)
                missing = true;

            switch (v.getId()) {
                case R.id.light_scene_button:   // drop into case below
                case R.id.light_scene_button_for_phone:   // drop into case below
                case R.id.full_light_scene_button:
                    Log.d(LOG_TAG, "light scene button pressed");
                    // isEmptySlot is set by showAddState and cleared by updateScene, so a tap on
                    // an add slot opens the editor and a tap on a scene runs it.
                    if (isEmptySlot) {
                        // Only this listener call is wrapped. An exception is reported, logged and
                        // printed, and the redraw below still runs.
                        try {
                            sceneListener.pleaseShowEditDialog(getAdapterPosition());
                        } catch (Exception ex) {
                            AppUtils.reportException(ex);
                            Log.d(LOG_TAG, "onClick SceneListener.pleaseShowEditDialog(getAdapterPosition()): " + ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }

                    } else {
                        sceneListener.onSceneClick(getAdapterPosition());
                    }
                    break;
                case R.id.button_edit_scene:
                    Log.d(LOG_TAG, "edit scene button pressed");
                    sceneListener.pleaseShowEditDialog(getAdapterPosition());
                    break;
                case R.id.favourite_image:
                    // Favourites need an existing scene. onAddFavourite is called only when
                    // toggleFavouriteScene returns false for the current id.
                    if (!missing) {
                        if (!AppSettings.toggleFavouriteScene(v.getContext(), currentSceneId)) {
                            sceneListener.onAddFavourite(getAdapterPosition());
                        }
                    }
                    break;
            }
            // Redraws with the scene's own id, which matches currentSceneId, so the star and
            // labels reflect any toggle made above.
            if (!missing) {
                updateScene(scene, scene.id);
            }
        }
    }

    /**
     * Static with a weak reference: LocalBroadcastManager holds this receiver, and this way the
     * receiver does not keep the holder alive. Once the holder is collected, broadcasts are
     * dropped.
     */
    private static class SceneUpdateReceiver extends BroadcastReceiver {

        private WeakReference<LightSceneViewHolder> holder;
        SceneUpdateReceiver(LightSceneViewHolder holder) {
            this.holder = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightSceneViewHolder lightSceneViewHolder = holder.get();
            if (lightSceneViewHolder == null) return;

            String action = intent.getAction();
            if (action == null) {
                Log.d(LOG_TAG, "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.lightSceneUpdate":
                    // A missing or empty sceneID is ignored. The id goes on to updateScene, which
                    // redraws only when it matches currentSceneId, so every row can hear every
                    // broadcast.
                    String sceneId = intent.getStringExtra("sceneID");
                    if (sceneId == null || sceneId.isEmpty()) return;
                    synchronized (MasterStore.class) {
                        Scene scene = MasterStore.getInstance().stores.lightScenes.getScene(sceneId);
                        // When the store has no scene for the id, the row is left as it is here.
                        if (scene != null) {
                            lightSceneViewHolder.updateScene(scene, sceneId);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * A null scene shows the add slot and clears currentSceneId. A non-null scene is drawn only
     * when sceneId is null (a forced redraw, as from register) or equals currentSceneId. In every
     * case the favourite star is then refreshed if an id remains.
     */
    private void updateScene(Scene scene, String sceneId) {
        if (scene == null) {
            showAddState();
            currentSceneId = null;
        } else if (sceneId == null || sceneId.equals(currentSceneId)) {
            Log.d(LOG_TAG, "Updating scene " + scene.id);
            // A reused row that had shown the add slot would keep that state (hidden root, full
            // add button, no button background, isEmptySlot set) and open the editor instead of
            // running its scene. Undo what showAddState set.
            if (isEmptySlot || rootLayout.getVisibility() != View.VISIBLE) {
                isEmptySlot = false;
                rootLayout.setVisibility(View.VISIBLE);
                fullLightSceneButton.setVisibility(View.GONE);
                myEcoSceneImage.setImageDrawable(null);
                lightSceneButton.setBackground(lightSceneButtonBackground);
                imagePencil.setVisibility(View.VISIBLE);
                buttonEditScene.setVisibility(View.VISIBLE);
            }

            sceneImage.setImageDrawable(null);
            lightSceneButton.setText(scene.name);
            lightSceneButtonForPhone.setText(scene.name);

            currentSceneId = scene.id;

            // activeDays is a bit mask with Sunday in bit 0 up to Saturday in bit 6. For example,
            // 0x3E (binary 0111110) colours Monday to Friday active and Sunday and Saturday
            // inactive. When activeDays is null, the colours left from the previous draw stay.
            if (scene.activeDays != null) {
                if ((scene.activeDays & 0x02) == 0x02) {
                    mondayText.setTextColor(activeDayColor);
                } else {
                    mondayText.setTextColor(inactiveDayColor);
                }

                if ((scene.activeDays & 0x04) == 0x04) {
                    tuesdayText.setTextColor(activeDayColor);
                } else {
                    tuesdayText.setTextColor(inactiveDayColor);
                }

                if ((scene.activeDays & 0x08) == 0x08) {
                    wednesdayText.setTextColor(activeDayColor);
                } else {
                    wednesdayText.setTextColor(inactiveDayColor);
                }

                if ((scene.activeDays & 0x10) == 0x10) {
                    thursdayText.setTextColor(activeDayColor);
                } else {
                    thursdayText.setTextColor(inactiveDayColor);
                }

                if ((scene.activeDays & 0x20) == 0x20) {
                    fridayText.setTextColor(activeDayColor);
                } else {
                    fridayText.setTextColor(inactiveDayColor);
                }

                if ((scene.activeDays & 0x40) == 0x40) {
                    saturdayText.setTextColor(activeDayColor);
                } else {
                    saturdayText.setTextColor(inactiveDayColor);
                }

                if ((scene.activeDays & 0x01) == 0x01) {
                    sundayText.setTextColor(activeDayColor);
                } else {
                    sundayText.setTextColor(inactiveDayColor);
                }
            }

            // timerEnabled is a Boolean that may be null; null counts as off. INVISIBLE keeps the
            // space taken.
            if (scene.timerEnabled != null && scene.timerEnabled) {
                programTimeText.setVisibility(View.VISIBLE);
                daysAndTimeLayout.setVisibility(View.VISIBLE);
            } else {
                programTimeText.setVisibility(View.INVISIBLE);
                daysAndTimeLayout.setVisibility(View.INVISIBLE);
            }

            // startTime is minutes after midnight, so 570 splits into hour 9 and minute 30. When
            // it is null, the previous text stays.
            if (scene.startTime != null) {
                int hour = scene.startTime / 60;
                int minutes = scene.startTime % 60;
                String time = formatTime(hour, minutes);
                programTimeText.setText(time);
            }

            if ((scene.monitors != null) && (scene.monitors.size() > 0)) {
                monitorInSceneImage.setVisibility(View.VISIBLE);
            } else {
                monitorInSceneImage.setVisibility(View.INVISIBLE);
            }

            Context context = sceneImage.getContext();

            // Runs after the timer check and overrides it: without aaconfig, the days and time are
            // shown only on a demo build, and the phone spacer appears.
            if (!HardwareDetector.isAaconfigPresent(context)) {
                if (HardwareDetector.isDemoBuild(context)) {
                    daysAndTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    daysAndTimeLayout.setVisibility(View.GONE);
                }
                if (phoneDummySpacing != null) {
                    phoneDummySpacing.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs after both branches above. After showAddState, currentSceneId is null, so an add
        // slot never gets the star from here.
        if (currentSceneId != null) {
            boolean showingLegacyIcon;
            synchronized (MasterStore.class) {
                MasterStore mainStore = MasterStore.getInstance();
                showingLegacyIcon = !mainStore.masterData.system.drawThingsTab && !mainStore.masterData.system.drawLightsTab;
            }
            if (showingLegacyIcon) {
                // Neither the things tab nor the lights tab is drawn, so hide the favourite star
                favouriteImage.setVisibility(View.GONE);
                favouriteDummyPaddingStart.setVisibility(View.INVISIBLE);
                favouriteDummyPaddingEnd.setVisibility(View.INVISIBLE);
            } else {
                favouriteImage.setVisibility(View.VISIBLE);
                favouriteDummyPaddingStart.setVisibility(View.GONE);
                favouriteDummyPaddingEnd.setVisibility(View.GONE);
                // The star image follows the stored favourite setting, which onClick toggles
                // before redrawing.
                if (AppSettings.isSceneFavourite(favouriteImage.getContext(), currentSceneId)) {
                    Log.d(LOG_TAG, "star on for id " + currentSceneId);
                    favouriteImage.setImageResource(R.drawable.light_star_full);
                } else {
                    Log.d(LOG_TAG, "star off for id " + currentSceneId);
                    favouriteImage.setImageResource(R.drawable.light_star_empty);
                }
            }
        }
    }
}
