/*
 * Shows and controls one aircon unit: mode toggle buttons, a power toggle, a thermometer for the
 * target temperature, a fan speed selector, a countdown timer control and a warning line. All
 * state is read from and written through AirconSupport's static methods. refreshButtons copies
 * that state into the views; it runs on resume and whenever a local broadcast reports new system,
 * zone or aircon-count data. Each user action (mode click, power toggle, fan speed, temperature
 * drag) writes through AirconSupport and then repaints only the views it affects. Quiet night,
 * climate control and auto mode block some actions with dialogs, and a static weak reference to
 * the last created instance lets the static receiver and colour listener reach the fragment.
 */
package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment representing a single aircon unit
 */
public class AirconFragment extends BaseFragment
        implements
        View.OnClickListener,
        ViewFanSpeed.OnSpeedChangeListener,
        ViewThermometer.TemperatureChangeListener,
        ViewPowerToggleButton.OnChangeListener
{
   
    private static final String TAG = AirconFragment.class.getSimpleName();
    /**
     * Set in onCreateView and cleared in onDestroy. The static nested receiver and colour listener
     * read it instead of holding the fragment, and each returns early when it is null or cleared,
     * so a destroyed fragment is never repainted.
     */
    private static WeakReference<AirconFragment> instanceRef;
    private TextView airconNameText;
    private ToggleButton coolingButton;
    private ToggleButton heatingButton;
    private ToggleButton fanFourModeButton;
    private ToggleButton fanThreeModeButton;
    private ToggleButton dryButton;
    private ToggleButton dryFiveModeButton;
    private ToggleButton myAutoButton;
    private AutoScaleTextView3 toggleTimerButton;
    private View startTimerButton;
    private ViewTemperatureText temperatureText;
    private ViewFanSpeed fanSpeedView;
    private ViewThermometer thermometerView;
    private ViewPowerToggleButton powerToggle;
    private TextView warningText;
    private ImageView warningIcon;
    private ImageView comfortModeIcon;
    private TextView comfortModeText;
    private LinearLayout comfortModeLayout;
    protected Dialog quietNightDialog;
    protected Dialog myAutoDialog;
    protected Dialog climateControlDialog;
    /**
     * Starts as fanFourModeButton in onCreateView and is reassigned by refreshButtons;
     * updateModeButtons and applyMode check or uncheck only this button, so the hidden partner
     * keeps whatever checked state it last had.
     */
    private ToggleButton activeFanButton; // stores whether to use fanThreeModeButton or fanFourModeButton based on system stat
    /**
     * Starts as dryButton in onCreateView; refreshButtons may point it at dryFiveModeButton, and
     * it keeps its last value when dry mode is unavailable and both dry buttons are hidden.
     */
    private ToggleButton activeDryButton; // stores whether to use dryButton or dryFiveModeButton based on system stat
    /**
     * True from showMyAutoDialog until the two-minute timer, onPause or onResume clears it and
     * dismisses the dialog; pressing OK dismisses the dialog but leaves this flag set.
     */
    private boolean myAutoActive = false;
    /**
     * Same life cycle as myAutoActive, but for the climate control dialog.
     */
    private boolean climateControlActive = false;
    /**
     * Shared by both mode dialogs: showing either one cancels the pending timer, so only the most
     * recently shown dialog gets the automatic two-minute dismissal.
     */
    private Timer dialogTimer;
    /**
     * Fades the warning icon from invisible to opaque; duration and repeat settings are applied
     * each time it is started, in updateWarningIndicator and onResume.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * The two zero colours are placeholders; animateTextColor replaces them with the real start
     * and end colours before each start.
     */
    private final ValueAnimator colourAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0);
    private final DataUpdateReceiver dataReceiver = new DataUpdateReceiver();
    private final ColourUpdateListener colourListener = new ColourUpdateListener();


    /**
     * Static accessor for the log tag, used by the static DataUpdateReceiver.
     */
    static String tag() {
        return TAG;
    }

    /**
     * Fades the temperature text, selected fan label and thermometer bar from the text's current
     * colour to the given colour resource over 2000 ms. Starting from the colour currently
     * displayed means a fade interrupted halfway (for example, power switched off during a cool
     * fade) continues smoothly from the half-blended colour rather than jumping.
     */
    private void animateTextColor(int targetColourId) {
        int currentColour = temperatureText.getCurrentTextColor();
        int endColour = ResourcesCompat.getColor(getResources(), targetColourId, null);

        // Stopping any running fade first keeps two fades from fighting over the same views and
        // lets the new value range take effect.
        colourAnimator.cancel();
        colourAnimator.setIntValues(currentColour, endColour);
        colourAnimator.setDuration(2000);
        colourAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Capture colours for listener
        colourListener.setColours(currentColour, endColour);
        colourAnimator.addUpdateListener(colourListener);
        colourAnimator.start();
    }

    /**
     * Decides whether the user may drag the target temperature. Since && binds tighter than ||,
     * the middle branch means (vent mode without a valid zone) or (dry mode without dry
     * temperature control). Quiet night running or either of those cases hides the plus/minus
     * buttons and locks the thermometer at the current target; otherwise the buttons are shown and
     * it is unlocked. Visibility is checked before each set so unchanged views are not touched.
     */
    private void updateThermometerControls() {
        if (AirconSupport.isQuietNightModeRunning()) {
            if (thermometerView.getThermometerPlusMinusButtonsVisibility()) {
                thermometerView.setThermometerPlusMinusButtonsVisibility(false);
            }
            thermometerView.setLocked(true, AirconSupport.getMyAirTargetTemperature());
        } else if (AirconSupport.getAirconMode().equals(ClimateMode.vent) && !AirconSupport.isMyZoneValid() ||
                AirconSupport.getAirconMode().equals(ClimateMode.dry) && !AirconSupport.isDryTemperatureControlAvailable()) {
            if (thermometerView.getThermometerPlusMinusButtonsVisibility()) {
                thermometerView.setThermometerPlusMinusButtonsVisibility(false);
            }
            thermometerView.setLocked(true, AirconSupport.getMyAirTargetTemperature());
        } else {
            if (!thermometerView.getThermometerPlusMinusButtonsVisibility()) {
                thermometerView.setThermometerPlusMinusButtonsVisibility(true);
            }
            thermometerView.setLocked(false, AirconSupport.getMyAirTargetTemperature());
        }
    }

    /**
     * Shown by isPressBlocked while climate control mode runs. Any earlier dialog of this kind is
     * dismissed and the shared timer cancelled so only one such dialog and one pending dismissal
     * exist at a time.
     */
    private void showClimateControlDialog() {

        if (climateControlDialog != null) {
            climateControlDialog.dismiss();
        }
        if (dialogTimer != null) {
            dialogTimer.cancel();
        }
        climateControlDialog = new Dialog(getActivity());
        climateControlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // inflate dialog window
        climateControlDialog.setContentView(R.layout.dialog_mycomfort_alert);
        final Button buttonOK = climateControlDialog.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                climateControlDialog.dismiss();
            }
        });

        // set background and gravity
        climateControlDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = climateControlDialog.getWindow().getAttributes();

        TextView modeMessage = climateControlDialog.findViewById(R.id.Message);
        modeMessage.setText(getContext().getString(R.string.climateControlModeString) + " is active");


        TextView renameDescription = (TextView) climateControlDialog.findViewById(R.id.renameDescription);
        renameDescription.setText("Please go to the Zones page\nto change individual temperatures.");

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // The window is marked not focusable while it is shown and given the activity's system UI
        // visibility flags, then made focusable again; showing the dialog thus leaves the
        // activity's system bar state as it was, and the OK button still receives input
        // afterwards.
        climateControlDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        climateControlDialog.show();
        climateControlDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        climateControlDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Tapping outside does not close the dialog; only OK, the timer, onPause or onResume do.
        climateControlDialog.setCanceledOnTouchOutside(false);
        climateControlActive = true;
        // A local final copy lets the task cancel its own Timer even after dialogTimer has been
        // reassigned to a newer one; the task runs on the Timer's own thread.
        final Timer timer = new Timer();
        dialogTimer = timer;
        dialogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If onPause or onResume has already cleared the flag and dismissed the dialog,
                // the task only cancels its timer.
                if (climateControlActive) {
                    climateControlActive = false;
                    climateControlDialog.dismiss();
                }
                timer.cancel();


            }
        }, 120000);  // run after 2 minutes
    }


    /**
     * Shown by isDragBlocked when auto mode is in control; built the same way as the climate
     * control dialog but with the auto-mode title and a warning message from resources. It shares
     * dialogTimer, so showing it cancels a pending climate control dismissal.
     */
    private void showMyAutoDialog() {
        if (myAutoDialog != null) {
            myAutoDialog.dismiss();
        }
        if (dialogTimer != null) {
            dialogTimer.cancel();
        }
        myAutoDialog = new Dialog(getActivity());
        myAutoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // inflate dialog window
        myAutoDialog.setContentView(R.layout.dialog_mycomfort_alert);
        final Button buttonOK = myAutoDialog.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myAutoDialog.dismiss();
            }
        });

        // set background and gravity
        myAutoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = myAutoDialog.getWindow().getAttributes();

        TextView modeMessage = (TextView) myAutoDialog.findViewById(R.id.Message);
        modeMessage.setText(getContext().getString(R.string.myAutoModeString) + " is active");

        String valueString = getActivity().getResources().getString(R.string.myauto_change_mode_screen_warning_message);
        TextView renameDescription = myAutoDialog.findViewById(R.id.renameDescription);
        renameDescription.setText(valueString);

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        myAutoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        myAutoDialog.show();
        myAutoDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        myAutoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        myAutoDialog.setCanceledOnTouchOutside(false);
        myAutoActive = true;
        // Same two-minute self-dismissal as the climate control dialog, keyed on myAutoActive.
        final Timer timer = new Timer();
        dialogTimer = timer;
        dialogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (myAutoActive) {
                    myAutoActive = false;
                    myAutoDialog.dismiss();
                }
                timer.cancel();
            }
        }, 120000);  // run after 2 minutes
    }

    /**
     * Repaints every control from the current store state, in this order: unit name, power, synced
     * target temperature, which fan and dry buttons are visible, mode, fan speed, warning line and
     * countdown. The button swap must come before updateModeButtons, because that method checks
     * whichever buttons activeFanButton and activeDryButton point at.
     */
    private void refreshButtons() {
        Log.d(TAG, "DBG updateButtons in aircon");

        if (airconNameText != null) { // aircon unit name, or nothing at all if there is only one unit in the system
            // Holds the MasterStore class lock while reading the aircon list, the same lock the
            // quiet night dialog takes when it writes to the store.
            synchronized (MasterStore.class) {
                if (MasterStore.getInstance().masterData.aircons.size() > 1 && !AppUtils.isProductGroupOne()) { // show the name only with multiple aircons and outside product group one
                    airconNameText.setText(AirconSupport.getAirconName());
                } else {
                    airconNameText.setText("");
                }
            }
        }

        // When the unit is on this already repaints the mode buttons; they are repainted again
        // further down once the visible fan and dry buttons have been chosen.
        updatePowerState(AirconSupport.isAirconOn(), powerToggle);

        // Synchronises the target before it is read below, so the displayed number matches the
        // synced value; the returned flag is used only by applyMode.
        AirconSupport.syncAirconTarget();

        Integer targetTemperature = AirconSupport.getMyAirTargetTemperature();
        updateTemperatureDisplay(targetTemperature);

        // Example of the choice: auto mode enabled with dry available shows my auto, the four-mode
        // fan and the five-mode dry button; auto disabled with dry available shows the plain dry
        // button and the four-mode fan; auto disabled without dry hides both dry buttons and shows
        // the three-mode fan.
        if (AirconSupport.isAutoModeEnabled()) {
            myAutoButton.setVisibility(View.VISIBLE);

            // The old active button is hidden before the reference moves, so at most one of each
            // pair stays visible.
            activeFanButton.setVisibility(View.GONE);
            activeFanButton = fanFourModeButton;
            activeFanButton.setVisibility(View.VISIBLE);
            activeFanButton.setOnClickListener(this);

            if (AirconSupport.isDryModeAvailable()) {
                activeDryButton.setVisibility(View.GONE);
                activeDryButton = dryFiveModeButton;
                activeDryButton.setVisibility(View.VISIBLE);
                activeDryButton.setOnClickListener(this);
            } else {
                // Both dry buttons end up hidden here, while activeDryButton still points at the
                // last one used.
                activeDryButton.setVisibility(View.GONE);
            }
        } else {
            myAutoButton.setVisibility(View.GONE);
            if (AirconSupport.isDryModeAvailable()) {
                activeDryButton.setVisibility(View.GONE);
                activeDryButton = dryButton;
                activeDryButton.setVisibility(View.VISIBLE);
                activeDryButton.setOnClickListener(this);

                activeFanButton.setVisibility(View.GONE);
                activeFanButton = fanFourModeButton;
                activeFanButton.setVisibility(View.VISIBLE);
                activeFanButton.setOnClickListener(this);


            } else {
                activeDryButton.setVisibility(View.GONE);


                activeFanButton.setVisibility(View.GONE);
                activeFanButton = fanThreeModeButton;
                activeFanButton.setVisibility(View.VISIBLE);
                activeFanButton.setOnClickListener(this);
            }


        }


        ClimateMode climateMode = AirconSupport.getAirconMode();
        updateModeButtons(climateMode);

        FanSpeed fanSetting = AirconSupport.getFanSetting();
        // Sets both the label set and the selected index of the fan speed view.
        updateFanSpeed(fanSetting);

        updateWarningIndicator();

        AirconSupport.updateCountdownLabel(null, toggleTimerButton, startTimerButton);
    }

    /**
     * Chooses one message by priority: an aircon error shows its text and a blinking icon;
     * otherwise fresh air on while the unit is on shows its text and a green icon; otherwise a
     * non-empty default value from AppUtils shows text only. Hidden views use INVISIBLE, not GONE,
     * so the layout keeps their space.
     */
    private void updateWarningIndicator() {
        boolean showIcon = false;
        boolean showText = false;
        if (AirconSupport.isAirconErrorPresent()) {
            warningText.setText("Active Warnings - click to view");
            warningIcon.setImageResource(R.drawable.exclamation_round_background);
            showIcon = true;
            showText = true;
        } else if (AirconSupport.isAirconOn() && AirconSupport.getFreshAirStatus().equals(AirconData.FreshAirStatus.on)) {
            warningText.setText("FreshAir is using outside air - click to view");
            warningIcon.setImageResource(R.drawable.exclamation_round_green_background);
            showIcon = true;
            showText = true;
        } else {
            String warningString = AppUtils.getDefaultValue();
            // getDefaultValue() gives "" for nothing to show, so empty counts as none
            if (warningString != null && !warningString.isEmpty()) {
                warningText.setText(warningString);
                showText = true;
            }
        }


        if (showText) {
            if (warningText.getVisibility() != View.VISIBLE) {
                warningText.setVisibility(View.VISIBLE);
                // redraw the parent so the shown text appears
                View view = (View) warningText.getParent();
                view.invalidate();
            }
        } else {
            if (warningText.getVisibility() != View.INVISIBLE) {
                warningText.setVisibility(View.INVISIBLE);
            }
        }

        // The blink starts only when the icon turns visible, so repeated refreshes do not restart
        // it; each cycle fades in over 600 ms after a 300 ms offset, then reverses, forever.
        if (showIcon) {
            if (warningIcon.getVisibility() != View.VISIBLE) {
                Log.d(TAG, "showing warning");
                blinkAnimation.setDuration(600);
                blinkAnimation.setStartOffset(300);
                blinkAnimation.setRepeatMode(Animation.REVERSE);
                blinkAnimation.setRepeatCount(Animation.INFINITE);
                warningIcon.setVisibility(View.VISIBLE);
                warningIcon.startAnimation(blinkAnimation);
            }
        } else {
            // Clearing the animation before hiding stops the blink from running on an invisible
            // view.
            if (warningIcon.getVisibility() != View.INVISIBLE) {
                Log.d(TAG, "hiding warning");
                warningIcon.clearAnimation();
                warningIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Updates the zone caption after a mode change. In my auto mode the caption is cleared;
     * otherwise a non-zero target is written as the number, with a zone caption when a zone name
     * exists. A target of 0 leaves the text as it was, whereas updateTemperatureDisplay would show
     * "--".
     */
    private void updateMyZoneText() {
        Integer targetTemperature = AirconSupport.getMyAirTargetTemperature();
        if (AirconSupport.getAirconMode() == ClimateMode.myauto) {
            temperatureText.setMyZoneText("");
        } else {
            if (!targetTemperature.equals(0)) {
                temperatureText.setText(String.valueOf(targetTemperature));
                if (AirconSupport.getMyZoneName() != null && !AirconSupport.getMyZoneName().isEmpty()) {

                    temperatureText.setMyZoneText(getString(R.string.myZoneIsString) + AirconSupport.getMyZoneName());
                } else {
                    temperatureText.setMyZoneText("");
                }
            }
        }
    }

    /**
     * Clearing the static reference makes the receiver and colour listener return early from then
     * on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        instanceRef = null;
    }

    /**
     * Dismisses every open dialog and stops the broadcast receiver, blink and colour fade while
     * the fragment is not on screen. An IllegalArgumentException from unregistering is only
     * logged, so onPause still finishes the cleanup below.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (myAutoActive) {
            myAutoActive = false;
            myAutoDialog.dismiss();
        }
        if (climateControlActive) {
            climateControlActive = false;
            climateControlDialog.dismiss();
        }
        if (quietNightDialog != null) {
        quietNightDialog.dismiss();
        }
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
        warningIcon.clearAnimation();
        colourAnimator.cancel();
    }

    /**
     * Drops any mode dialog still flagged as shown, re-registers the receiver and repaints
     * everything. Five actions are registered, but the receiver acts only on the zone, system and
     * aircon-count updates; the clock and schedule broadcasts fall into its default branch.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (myAutoActive) {
            myAutoActive = false;
            myAutoDialog.dismiss();
        }
        if (climateControlActive) {
            climateControlActive = false;
            climateControlDialog.dismiss();
        }
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.clockDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.scheduleDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, intentFilter);

        AirconSupport.getCurrentAirconId();

        refreshButtons();

        // onPause cleared the blink, and refreshButtons will not restart it because the icon is
        // already visible, so it is restarted here with a 1000 ms cycle.
        if (warningIcon.getVisibility() == View.VISIBLE) {
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            warningIcon.startAnimation(blinkAnimation);
        }
    }

    /**
     * Each mode button first asks handleQuietNightMode. While quiet night runs, the button is
     * unchecked again (a ToggleButton flips itself when clicked) and the exit dialog is offered;
     * otherwise applyMode sends the new mode. Each pair of fan or dry ids is handled by one case,
     * since applyMode treats both ids of a pair the same way.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.mode_cooling:
                if (handleQuietNightMode(R.id.mode_cooling)) {
                coolingButton.setChecked(false);
                } else {
                    applyMode(R.id.mode_cooling);
                }
                break;
            case R.id.mode_heating:
                if (handleQuietNightMode(R.id.mode_heating)) {
                    heatingButton.setChecked(false);
                } else {
                    applyMode(R.id.mode_heating);
                }
                break;
            case R.id.mode_fan_four_mode:
            case R.id.mode_fan_three_mode:
                if (handleQuietNightMode(R.id.mode_fan_four_mode)) {
                    activeFanButton.setChecked(false);  // always unchecked, leaving the mode as it was
                } else {
                    applyMode(R.id.mode_fan_three_mode);
                }
                break;
            case R.id.mode_dry:
            case R.id.mode_dry_five_mode:
                if (handleQuietNightMode(R.id.mode_dry)) {
                    activeDryButton.setChecked(false);
                } else {
                    applyMode(R.id.mode_dry);
                }
                break;
            case R.id.mode_my_auto:
                if (handleQuietNightMode(R.id.mode_my_auto)) {
                    myAutoButton.setChecked(false);
                } else {
                    applyMode(R.id.mode_my_auto);
                }
                break;
            case R.id.buttonMyTimerOff:

                AirconSupport.clearCountdownAndUpdate(getActivity(), null, toggleTimerButton, startTimerButton);
                break;
            // Both the toggle label and the start button apply the countdown, passing the current
            // power state.
            case R.id.btnMyToggleTimer:
            case R.id.buttonMyStartTimer:


                AirconSupport.applyCountdownTimer(getActivity(), AirconSupport.isAirconOn(), null, toggleTimerButton, startTimerButton);

                break;
            // Follows the same priority as updateWarningIndicator: an error opens the aircon setup
            // tab, fresh air on opens the zones tab with the "scrollToFA" extra, and a non-empty
            // default value opens the programs tab; with none of these the click does nothing.
            case R.id.warningExclamation:
            case R.id.txtprogramRunning:
                if (AirconSupport.isAirconErrorPresent()) {
                    String tab = "FragmentAirconsSetup";
                    AppUtils.forwardToMain(getActivity(), tab, com.renrilin.advantage.zone10.R.anim.slide_out_left);
                } else if (AirconSupport.isAirconOn() && AirconSupport.getFreshAirStatus().equals(AirconData.FreshAirStatus.on)) {
                    String tab = "FragmentZones";
                    AppUtils.forwardToMain(getActivity(), tab, com.renrilin.advantage.zone10.R.anim.slide_out_left, "scrollToFA");
                }else {
                    // go to programs page if there is anything there
                    if (AppUtils.getDefaultValue() != null && !AppUtils.getDefaultValue().isEmpty()) {
                    String tab = "FragmentPrograms";
                    AppUtils.forwardToMain(getActivity(), tab, com.renrilin.advantage.zone10.R.anim.slide_out_left);
                    }
                }
                break;
        }
    }

    /**
     * Returns true, and shows the exit dialog carrying the requested mode id, only when quiet
     * night mode is both enabled and currently running; in every other case it returns false and
     * does nothing.
     */
    public Boolean handleQuietNightMode(Integer mode) {
        Boolean actionTaken = false;
        if (AirconSupport.isQuietNightModeEnabled()) {

            if (AirconSupport.isQuietNightModeRunning()) {
        actionTaken = true;
                showQuietNightDialog(mode);
    }
        }
        return actionTaken;
    }


    /**
     * The Yes button carries the requested mode id in its tag. Pressing it turns quiet night off
     * for the selected aircon under the MasterStore class lock, applies that mode and dismisses
     * the dialog. Both buttons null the field after dismissing, and their null checks make a
     * second tap do nothing.
     */
    private void showQuietNightDialog(Integer textId) {
        quietNightDialog = AppUtils.showClearSystemDialog(getActivity(), getContext().getString(R.string.quietNightModeString) + " is active. Exit from this mode for this session only?");

        Button button = (Button) quietNightDialog.findViewById(R.id.deleteYes);
        button.setTag(textId) ;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quietNightDialog != null) {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.setQuietNightModeRunning(getActivity(), store.getSelectedAirconKey(), false);
                    }
                    applyMode((Integer) v.getTag());
                    quietNightDialog.dismiss();
                    quietNightDialog = null;
                }
            }
        });
        Button buttonCancel = (Button) quietNightDialog.findViewById(R.id.deleteCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quietNightDialog != null) {
                    quietNightDialog.dismiss();
                    quietNightDialog = null;
                }
            }
        });
    }

    /**
     * Quiet night running takes priority over climate control; either one hides the number and
     * shows the matching icon and message instead. Otherwise the number is shown; a target of 0
     * means no target, so the text shows "--" and the thermometer rests at the minimum temperature
     * rounded to the nearest whole degree. Every path ends by re-evaluating the thermometer lock.
     */
    private void updateTemperatureDisplay(Integer targetTemperature) {
        if (AirconSupport.isQuietNightModeRunning()) {
            temperatureText.setVisibility(View.INVISIBLE);
            comfortModeIcon.setVisibility(View.VISIBLE);
            comfortModeIcon.setImageResource(R.drawable.nightmode);
            comfortModeText.setVisibility(View.VISIBLE);
            comfortModeLayout.setVisibility(View.VISIBLE);
            comfortModeText.setText(getContext().getString(R.string.quietNightModeString) + " is active");
        } else if (AirconSupport.isClimateControlModeRunning()) {
            temperatureText.setVisibility(View.INVISIBLE);
            comfortModeIcon.setVisibility(View.VISIBLE);
            comfortModeIcon.setImageResource(R.drawable.climate_control);
            comfortModeText.setVisibility(View.VISIBLE);
            comfortModeLayout.setVisibility(View.VISIBLE);
            comfortModeText.setText(getContext().getString(R.string.climateControlModeString) + " is active");
        } else {
            temperatureText.setVisibility(View.VISIBLE);
            if (!targetTemperature.equals(0)) {
                temperatureText.setText(String.valueOf(targetTemperature));
                if (AirconSupport.getMyZoneName() != null && !AirconSupport.getMyZoneName().isEmpty()) {
                    temperatureText.setMyZoneText(getString(R.string.myZoneIsString) + AirconSupport.getMyZoneName());
                } else {
                    temperatureText.setMyZoneText("");
                }
                Log.d(TAG, "DBG temp tempValue is " + targetTemperature);
                thermometerView.setTemperature(targetTemperature); // sync the thermometer graphics
            } else {temperatureText.setText("--");
                temperatureText.setMyZoneText("");
                thermometerView.setTemperature(Math.round(AirconSupport.getMinTemperature())); // sync the thermometer graphics

            }
            comfortModeIcon.setVisibility(View.INVISIBLE);
            comfortModeText.setVisibility(View.INVISIBLE);
            comfortModeLayout.setVisibility(View.GONE);
        }

        updateThermometerControls();
    }

    /**
     * Returns true, and shows the climate control dialog, only while climate control mode is
     * running; otherwise returns false.
     */
    @Override
    public Boolean isPressBlocked() {
        Boolean returnValue = false;
        if (AirconSupport.isClimateControlModeRunning()) {
            returnValue = true;
            showClimateControlDialog();
        }
        return returnValue;
    }

    /**
     * Checks the chosen button, repaints all mode buttons and sends the mode. For cool, heat, vent
     * and dry, the temperature display is repainted when syncAirconTarget returns true or climate
     * control is enabled. For my auto, demo builds first preset the target from the mode being
     * left: 24 from cool, 20 from heat, none from others. Every path then refreshes the zone
     * caption and thermometer lock for the new mode.
     */
    private void applyMode(Integer modeButton) {

        switch (modeButton) {

            case R.id.mode_cooling:

                coolingButton.setChecked(true);
                updateModeButtons(ClimateMode.cool);
                AirconSupport.setMode(getActivity(), ClimateMode.cool);

                if (AirconSupport.syncAirconTarget() || AirconSupport.isClimateControlModeEnabled()) {
                    updateTemperatureDisplay(AirconSupport.getMyAirTargetTemperature());
                }
                break;
            case R.id.mode_heating:
                heatingButton.setChecked(true);
                updateModeButtons(ClimateMode.heat);
                AirconSupport.setMode(getActivity(), ClimateMode.heat);
                if (AirconSupport.syncAirconTarget() || AirconSupport.isClimateControlModeEnabled()) {
                    updateTemperatureDisplay(AirconSupport.getMyAirTargetTemperature());
                }
                break;
            case R.id.mode_fan_four_mode:
            case R.id.mode_fan_three_mode:
                activeFanButton.setChecked(true);
                updateModeButtons(ClimateMode.vent);
                AirconSupport.setMode(getActivity(), ClimateMode.vent);

                if (AirconSupport.syncAirconTarget() || AirconSupport.isClimateControlModeEnabled()) {
                    updateTemperatureDisplay(AirconSupport.getMyAirTargetTemperature());
                }
                break;
            case R.id.mode_my_auto:
                myAutoButton.setChecked(true);

                if (HardwareDetector.isDemoBuild(getActivity())) {
                    if (AirconSupport.getAirconMode() == ClimateMode.cool) {
                        AirconSupport.setTargetTemperature(getActivity(), 24);
                    } else if (AirconSupport.getAirconMode() == ClimateMode.heat) {
                        AirconSupport.setTargetTemperature(getActivity(), 20);
                    }
                }
                updateModeButtons(ClimateMode.myauto);
                AirconSupport.setMode(getActivity(), ClimateMode.myauto);
                break;
            case R.id.mode_dry:
            case R.id.mode_dry_five_mode:
                activeDryButton.setChecked(true);
                updateModeButtons(ClimateMode.dry);
                AirconSupport.setMode(getActivity(), ClimateMode.dry);

                if (AirconSupport.syncAirconTarget() || AirconSupport.isClimateControlModeEnabled()) {
                    updateTemperatureDisplay(AirconSupport.getMyAirTargetTemperature());
                }
                break;
        }
        updateMyZoneText();
        updateThermometerControls();
    }

    /**
     * Finds every view and wires this fragment as its click or change listener. activeFanButton
     * starts as the four-mode fan and activeDryButton as the plain dry button until refreshButtons
     * chooses. The static reference is set here, so the receiver and colour listener reach the
     * fragment only after its views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View currentView = inflater.inflate(R.layout.fragment_aircon, container, false);
        temperatureText = (ViewTemperatureText) currentView.findViewById(R.id.txtTemperature);

        coolingButton = (ToggleButton) currentView.findViewById(R.id.mode_cooling);
        coolingButton.setOnClickListener(this);
        heatingButton = (ToggleButton) currentView.findViewById(R.id.mode_heating);
        heatingButton.setOnClickListener(this);
        fanFourModeButton = (ToggleButton) currentView.findViewById(R.id.mode_fan_four_mode);
        activeFanButton = fanFourModeButton;
        activeFanButton.setOnClickListener(this);
        fanThreeModeButton = (ToggleButton) currentView.findViewById(R.id.mode_fan_three_mode);
        fanThreeModeButton.setOnClickListener(this);
        dryButton = (ToggleButton) currentView.findViewById(R.id.mode_dry);
        activeDryButton = dryButton;
        dryButton.setOnClickListener(this);
        dryFiveModeButton = (ToggleButton) currentView.findViewById(R.id.mode_dry_five_mode);
        dryFiveModeButton.setOnClickListener(this);
        myAutoButton = (ToggleButton) currentView.findViewById(R.id.mode_my_auto);
        myAutoButton.setOnClickListener(this);
        startTimerButton = currentView.findViewById(R.id.buttonMyStartTimer);
        startTimerButton.setOnClickListener(this);


        toggleTimerButton = (AutoScaleTextView3) currentView.findViewById(R.id.btnMyToggleTimer);
        toggleTimerButton.setOnClickListener(this);

        Button timerOffButton = (Button) currentView.findViewById(R.id.buttonMyTimerOff);
        timerOffButton.setOnClickListener(this);


       comfortModeIcon = (ImageView) currentView.findViewById(R.id.myComfortModeIcon);
       comfortModeText = (TextView) currentView.findViewById(R.id.txtMyComfortModeActive);

        thermometerView = (ViewThermometer) currentView.findViewById(R.id.thermometer);
        thermometerView.setOnTemperatureChangeListener(this);

        fanSpeedView = (ViewFanSpeed) currentView.findViewById(R.id.view_fan_speed);
        fanSpeedView.setOnChangeListener(this);

        powerToggle = (ViewPowerToggleButton) currentView.findViewById(R.id.airconOn);
        powerToggle.setOnChangeListener(this);


        warningText = (TextView) currentView.findViewById(R.id.txtprogramRunning);
        warningText.setOnClickListener(this);
        warningIcon = (ImageView) currentView.findViewById(R.id.warningExclamation);
        warningIcon.setClickable(true);
        warningIcon.setOnClickListener(this);
        // The name view gets no listener; refreshButtons null-checks it before use.
        airconNameText = (TextView) currentView.findViewById(R.id.txtAirconName);
        instanceRef = new WeakReference<>(this);

       comfortModeLayout = (LinearLayout) currentView.findViewById(R.id.linearLayoutModeCustom);

        return currentView;
    }

    /**
     * Returns true, and shows the auto-mode dialog, only when auto mode is enabled and the current
     * mode is my auto; otherwise returns false.
     */
    @Override
    public Boolean isDragBlocked() {
        Boolean returnValue = false;
        if (AirconSupport.isAutoModeEnabled() && AirconSupport.getAirconMode().equals(ClimateMode.myauto)) {
            returnValue = true;
            showMyAutoDialog();
        }
        return returnValue;
    }

    /**
     * Rounds to the nearest whole degree with Math.round, which rounds halves up: 22.5 becomes 23
     * and 22.4 becomes 22. The same rounded value is sent to the store and shown.
     */
    private void changeTemperature(Float temp) {
        Log.d(TAG, "DBG temp changeTemp to " + temp);
        AirconSupport.setTargetTemperature(getActivity(), Math.round(temp));
        updateTemperatureDisplay(Math.round(temp));
    }


    /**
     * On sets the toggle to state 1 and repaints the mode buttons, which also fades to the mode
     * colour; off sets state 0 and fades to the off colour. The parameter shadows the field of the
     * same name.
     */
    private void updatePowerState(boolean airconOn, ViewPowerToggleButton powerToggle) {

        if (airconOn) {
            powerToggle.setState(1);

            updateModeButtons(AirconSupport.getAirconMode());
        } else {
            powerToggle.setState(0);
            animateTextColor(R.color.mode_off_gradient_start);
        }
    }

    /**
     * Checks exactly the button matching the mode among cool, heat, the active fan, the active dry
     * and my auto, and picks a colour: cool, heat, fan or dry, or the off colour for any other
     * mode. In my auto, the power toggle and colour follow the auto mode's own set mode, with cool
     * as the default. For example, heat with the unit on checks only heatingButton and fades to
     * the heat colour.
     */
    private void updateModeButtons(ClimateMode mode) {
        int preferredColour = R.color.mode_off_gradient_start; //default
        if (mode == ClimateMode.cool) {
            coolingButton.setChecked(true);
            preferredColour = R.color.cool;
        } else {
            coolingButton.setChecked(false);
        }
        if (mode == ClimateMode.heat) {
            heatingButton.setChecked(true);
            preferredColour = R.color.heat;
        } else {
            heatingButton.setChecked(false);
        }
        if (mode == ClimateMode.vent) {
            activeFanButton.setChecked(true);
            preferredColour = R.color.fan;
        } else {
            activeFanButton.setChecked(false);
        }
        if (mode == ClimateMode.dry) {
            activeDryButton.setChecked(true);
            preferredColour = R.color.dry;
        } else {
            activeDryButton.setChecked(false);
        }
        if (mode == ClimateMode.myauto) {
            powerToggle.setMode(AirconSupport.getAutoModeSetMode());
            myAutoButton.setChecked(true);
            switch (AirconSupport.getAutoModeSetMode()) {
                case heat:
                    preferredColour = R.color.heat;
                    break;
                case vent:
                    preferredColour = R.color.fan;
                    break;
                case dry:
                    preferredColour = R.color.dry;
                    break;
                default:
                    preferredColour = R.color.cool;
                    break;
            }
        } else {
            powerToggle.setMode(mode);
            myAutoButton.setChecked(false);
        }

        // Backgrounds and text colours are set on every mode button, hidden ones included, so a
        // button swapped in later by refreshButtons already has the right look.
        if (AirconSupport.isAirconOn()) {
            animateTextColor(preferredColour);

            coolingButton.setBackgroundResource(R.drawable.left_blue_button);
            coolingButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            heatingButton.setBackgroundResource(R.drawable.mode_heating_button);
            heatingButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            fanFourModeButton.setBackgroundResource(R.drawable.mode_fan_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_green_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            dryButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
            switch (AirconSupport.getAutoModeSetMode()) {
                case cool:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button);
                    break;
                case heat:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_heating_button);
                    break;
                case vent:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_fan_button);
                    break;
                case dry:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_dry_button);
                    break;

                default:

                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button);
                    break;

            }
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));
        } else {
            animateTextColor(R.color.mode_off_gradient_start);
            coolingButton.setBackgroundResource(R.drawable.left_button);

            coolingButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            heatingButton.setBackgroundResource(R.drawable.middle_button);

            heatingButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));

            fanFourModeButton.setBackgroundResource(R.drawable.middle_button);

            fanFourModeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.darkgrey, null));
            dryFiveModeButton.setBackgroundResource(R.drawable.middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.darkgrey, null));
            dryButton.setBackgroundResource(R.drawable.right_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.darkgrey, null));
            myAutoButton.setBackgroundResource(R.drawable.right_button);
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.darkgrey, null));


        }

        updateMyZoneText();

    }

    /**
     * Chooses the fan labels before the index: four labels ending in the auto-fan string resource
     * when that auto-fan mode is enabled and AppUtils.isAnywair() is false; four ending in "auto"
     * when auto fan is available; otherwise three, reset only if the view does not already have
     * three. Then low, medium and high select indices 0 to 2, and both auto values select 3.
     */
    private void updateFanSpeed(FanSpeed fanSpeedMode) {
        if (AirconSupport.isAaAutoFanModeEnabled() && !AppUtils.isAnywair()) {

            String[] myStringArray = {"low", "medium", "high", getContext().getString(R.string.myAutoFanSpeedString)};
            fanSpeedView.setLabels(myStringArray);
        } else if (AirconSupport.isAutoFanAvailable()) {

            String[] myStringArray = {"low", "medium", "high", "auto"};
            fanSpeedView.setLabels(myStringArray);

        } else {
            if (fanSpeedView.labelCount != 3) {
                String[] myStringArray = {"low", "medium", "high"};
                fanSpeedView.setLabels(myStringArray);
            }
        }
        switch (fanSpeedMode) {
            case low:
                fanSpeedView.setState(0);
                break;
            case medium:
                fanSpeedView.setState(1);
                break;
            case high:
                fanSpeedView.setState(2);
                break;
            case autoAA:
            case auto:
                fanSpeedView.setState(3);
                break;
        }


    }

    /**
     * Flips power from the stored state rather than the toggle's own state, clears any running
     * countdown on every toggle, then repaints the warning line and mode buttons.
     */
    @Override
    public void onToggled(ViewPowerToggleButton powerToggle) {

        boolean proposedState = !AirconSupport.isAirconOn();
        AirconSupport.setAirconPower(getActivity(), proposedState);
        updateWarningIndicator();

        AirconSupport.clearCountdownAndUpdate(getActivity(), null, toggleTimerButton, startTimerButton);

        updateModeButtons(AirconSupport.getAirconMode());
    }

    /**
     * Maps the selector index to a fan setting, sends it and repaints the selector. Index 3
     * becomes autoAA when that mode is enabled, otherwise auto; any other index returns without
     * writing anything.
     */
    @Override
    public void onSpeedChanged(int value) {

        FanSpeed finalFanSetting;
        Log.d(TAG, "Fan speed change " + String.valueOf(value));

        // 0 = low, 1 = medium, 2 = high, 3 = auto
        switch (value) {
            case 0:
                finalFanSetting = FanSpeed.low;
                break;
            case 1:
                finalFanSetting = FanSpeed.medium;
                break;
            case 2:
                finalFanSetting = FanSpeed.high;
                break;
            case 3:
                if (AirconSupport.isAaAutoFanModeEnabled()) {
                    finalFanSetting = FanSpeed.autoAA;
                } else {
                    finalFanSetting = FanSpeed.auto;
                }
                break;
            default:
                return;
        }
        AirconSupport.setFanSpeed(getActivity(), finalFanSetting);

        updateFanSpeed(finalFanSetting);
    }

    /**
     * Called with the thermometer's float value; changeTemperature rounds it before sending.
     */
    @Override
    public void onTemperatureChanged(ViewThermometer view, float newTemp) {
        Log.d(TAG, "Temperature Value " + String.valueOf(newTemp));
        changeTemperature(newTemp);
    }

    /**
     * Private receiver class for intents
     */

    private static class DataUpdateReceiver extends BroadcastReceiver {

        /**
         * Static so a registered receiver does not hold the fragment; it reaches the fragment
         * through the weak reference and repaints on zone, system and aircon-count updates only.
         * An IllegalStateException thrown while repainting is logged rather than propagated.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (instanceRef == null) {
                return;
            }
            AirconFragment fragment = instanceRef.get();
            if (fragment == null) {
                return;
            }
            String receivedAction = intent.getAction();
            if (receivedAction != null) {
                switch (receivedAction) {
                    case "com.renrilin.advantage.zoneDataUpdate":
                    case "com.renrilin.advantage.systemDataUpdate":
                    case "com.renrilin.advantage.numberOfAirconsUpdate":

                        try {
                            fragment.refreshButtons();
                        } catch (IllegalStateException x) {
                            // the fragment may no longer be attached
                            Log.e(tag(), "Crash averted onRec");
                            AppUtils.logException(x);
                        }
                        break;
                    default:
                        break;
                }

            } else {
                Log.d(tag(), "Warning null intent.getAction");
            }


        }
    }

    /**
     * Computes each frame's colour from the animator's fraction and the stored start and end
     * colours (fraction 0 gives the start, 1 the end) and applies it to the temperature text, the
     * selected fan label and the thermometer bar.
     */
    private static class ColourUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final ArgbEvaluator evaluator = new ArgbEvaluator();
        private int startColour;
        private int endColour;

        /**
         * Called by animateTextColor just before each start, so a new fade replaces the pair used
         * by the previous one.
         */
        void setColours(int startColour, int endColour) {
            this.startColour = startColour;
            this.endColour = endColour;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if (AirconFragment.instanceRef == null) {
                return;
            }
            AirconFragment fragment = AirconFragment.instanceRef.get();
            if (fragment == null) {
                return;
            }
            // Uses the animated fraction rather than the animator's own value, so the stored start
            // and end colours decide the result.
            int colour = (int) evaluator.evaluate(valueAnimator.getAnimatedFraction(), startColour, endColour);
            fragment.temperatureText.setTextColor(colour);
            fragment.fanSpeedView.setSelectedLabelColor(colour);
            fragment.thermometerView.setProgressColour(colour);
        }
    }
}
