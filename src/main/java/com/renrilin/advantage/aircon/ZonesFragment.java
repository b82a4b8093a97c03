/*
 * Drives a screen of up to ten air-conditioning zone rows, plus fresh-air, power and
 * countdown-timer controls, and reads all state through AirconSupport, ZoneHelper and MasterStore.
 * onCreateView binds each row's views into per-zone SparseArrays keyed 1 to 10 and tags every
 * clickable view with its zone number. onResume registers a local broadcast receiver and redraws
 * everything; onPause unregisters it and closes any open warning dialog. Clicks reach onClick and
 * handleZoneTouch, which either change a zone through ZoneHelper or AirconSupport and redraw its
 * row with updateZone, or open a warning dialog. The clicks, dialogs and receiver share
 * selectedZone, freshAirState, zoneStates, cachedTimerEnabled and the static lastZoneCount.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.model.AirconData.FreshAirStatus;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance takes all input: View.OnClickListener for the tagged zone views, timer buttons and
 * warning views, and ViewPowerToggleButton.OnChangeListener for the aircon power and fresh-air
 * toggles, told apart by view id in onClick and onToggled.
 */
public class ZonesFragment extends BaseFragment implements android.view.View.OnClickListener, ViewPowerToggleButton.OnChangeListener {
    private static final String logTag = ZonesFragment.class.getSimpleName();
    /**
     * Static, so it outlives any single fragment instance. It holds the zone count used by the
     * last refreshZoneButtons, and the systemDataUpdate branch of the receiver compares it with
     * the current count to decide whether a full refresh is needed.
     */
    private static int lastZoneCount = 0;
    /**
     * The per-zone view arrays are keyed by zone number 1 to 10, not by a 0-based index.
     * bindZoneViews fills them, and onCreateView empties them first so that each new view
     * hierarchy replaces the old one.
     */
    private final SparseArray<LinearLayout> zoneLayouts = new SparseArray<>(10);
    private final SparseArray<View> zoneSeparators = new SparseArray<>(10);
    private final SparseArray<RelativeLayout> zoneNameLayouts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneNameTexts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneTempTexts = new SparseArray<>(10);
    private final SparseArray<ImageView> zonePlusIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> zoneMinusIcons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zonePlusLayouts = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zoneMinusLayouts = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zonePlusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zoneMinusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ImageView> constantMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneIconImages = new SparseArray<>(10);
    private final SparseArray<ImageView> motionSensorIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> warningIcons = new SparseArray<>(10);
    private final SparseArray<TextView> measuredTempTexts = new SparseArray<>(10);
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts update the screen only
     * while it is resumed.
     */
    private final ZoneUpdateReceiver updateReceiver = new ZoneUpdateReceiver(this);
    /**
     * Each dialog field is rebuilt every time its dialog is shown. The OK handler, the
     * auto-dismiss timer and onPause/onResume all read the field, and each is paired with a
     * matching shown flag below.
     */
    protected Dialog quietNightDialog;
    protected Dialog myAutoWarningDialog;
    protected Dialog programClashDialog;
    private ImageView warningIcon;
    private TextView activeWarningText;

    private ScrollViewZones zonesScrollView;
    private LinearLayout freshAirLayout;
    private TextView freshAirDescText;
    private ViewPowerToggleButton freshAirButton;
    private ViewPowerToggleButton airconPowerButton;
    private ConstraintLayout powerControlLayout;
    private ViewScaledTimerStartButtonText startTimerButton;
    private ViewScaledTimerToggleButtonText toggleTimerButton;
    private TextView airconNameText;
    /**
     * Holds the most recent auto-dismiss Timer from any warning dialog. Each new dialog overwrites
     * it, and each timer cancels itself after its single task runs.
     */
    private Timer dismissTimer;
    /**
     * The zone last recorded as my zone, or 0 when none has been recorded. updateZone and the
     * receiver compare it with AirconSupport.getMyZone() to find the previous my-zone row, which
     * must be redrawn when my zone moves.
     */
    private int selectedZone = 0;
    /**
     * The fresh-air status last drawn by updateFreshAirMode. The receiver redraws the fresh-air
     * row only when the live status differs from it.
     */
    private FreshAirStatus freshAirState = FreshAirStatus.none;
    /**
     * Alert code per zone at index zone - 1, written by updateZone: 0 for none, 1 for error bit 0,
     * 2 for error bit 1 (battery) and 4 when AirconSupport.isZone1InError() is true. A tap on the
     * warning view reads it. For example, zone 3 with a battery alert stores 2 in zoneStates[2],
     * which opens the low-battery dialog.
     */
    private int[] zoneStates = new int[10];
    /**
     * The shown flags are true while their dialog is up. A flag is cleared by its auto-dismiss
     * timer, by onPause/onResume, or, for quiet night only, by the dialog's dismiss listener.
     */
    private boolean myAutoWarningShown = false;
    private boolean programClashShown = false;
    private boolean quietNightShown = false;
    private Dialog sensorWarningDialog;
    /**
     * Set when a sensor warning dialog opens and cleared 100 ms later, so a second tap inside that
     * window opens no second dialog.
     */
    private boolean warningDialogCooldown = false;
    private boolean sensorWarningShown = false;
    /**
     * Caches AirconSupport.getShowMeasuredTemp() as of the last refreshZoneButtons; the receiver
     * compares it to decide on a full refresh.
     */
    private boolean cachedTimerEnabled = false;
    /**
     * One fade from alpha 0 to 1 is shared by the aircon warning icon. It is set to repeat in
     * reverse every 1000 ms each time it is started, in updatePowerControls and onResume.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);

    static String getLogTag() {
        return logTag;
    }

    /**
     * Full redraw of the header and rows. The aircon count is read under the MasterStore.class
     * lock. A name line of button height is shown only when there is more than one aircon and the
     * product group check is false; otherwise the text is emptied and shrunk to the shadow-padding
     * height. Then the row visibility, the zone-count cache, fresh air and the measured-temp cache
     * are refreshed.
     */
    private void refreshZoneButtons() {
        Log.d(logTag, "DBG initZoneButtons");
        synchronized (MasterStore.class) {
            if (MasterStore.getInstance().masterData.aircons.size() > 1 && !AppUtils.isProductGroupOne()) {
                airconNameText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_height);
                airconNameText.setText(AirconSupport.getAirconName());
            } else {
                airconNameText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_shadow_padding);
                airconNameText.setText("");
            }
        }
        updateZoneVisibility();
        // Recorded after the rows are drawn, so the receiver compares against the count this
        // redraw used.
        lastZoneCount = AirconSupport.getNoOfZones();

        updateFreshAirMode(AirconSupport.getFreshAirStatus());
        // The override background colour is enabled only while the aircon is off. The button mode
        // is then set to vent without animation on every refresh.
        if (AirconSupport.isAirconOn()) {
            freshAirButton.setOverrideBackgroundModeColourEnabled(false);
        } else {
            freshAirButton.setOverrideBackgroundModeColourEnabled(true);
        }
        freshAirButton.setModeNoAnimation(ClimateMode.vent);

        // Kept so the systemDataUpdate branch can tell when the measured-temperature setting has
        // changed.
        cachedTimerEnabled = AirconSupport.getShowMeasuredTemp();
    }

    /**
     * Shows a warning that climate control mode is active.
     */
    private void showProgramClashDialog() {
        // A new dialog is built from program_clash_dialog_layout on every call and stored in the
        // field, which the OK handler and timer read.
        programClashDialog = new Dialog(getContext());
        programClashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        programClashDialog.setContentView(R.layout.program_clash_dialog_layout);
        Button ok = programClashDialog.findViewById(R.id.buttonOK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                programClashDialog.dismiss();
            }
        });
        // The transparent window background leaves only the layout's own drawable visible.
        programClashDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wlp = programClashDialog.getWindow().getAttributes();
        TextView messageText = programClashDialog.findViewById(R.id.Message);
        String systemMode = getResources().getString(R.string.climateControlModeString);
        // The title is the climate-control mode string followed by " is active".
        messageText.setText(systemMode + " is active");
        String clashMessage = getResources().getString(R.string.fragment_zone_change_value_validation_error_message);
        TextView messageText2 = programClashDialog.findViewById(R.id.renameDescription);
        messageText2.setText(clashMessage);

        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        // The window is made non-focusable before show and focusable again after. The dialog's
        // decor view copies the activity's system UI visibility in between, so showing the dialog
        // keeps the activity's system bar state.
        programClashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        programClashDialog.show();
        programClashDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        programClashDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Outside taps are ignored. Apart from the OK button, only the timer and the lifecycle
        // methods close it.
        programClashDialog.setCanceledOnTouchOutside(false);
        programClashShown = true;
        // Auto-dismisses after 120000 ms (two minutes) unless the shown flag has already been
        // cleared or a newer dialog has taken its place. The same dismissTimer field is reused
        // by every warning dialog.
        final Timer timer = new Timer();
        dismissTimer = timer;
        // Captures this dialog instance so the timer dismisses it only if the field still refers
        // to it; a newer dialog shown within the two minutes is left open.
        final Dialog shownDialog = programClashDialog;

        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread. The timer.cancel() afterwards ends
                // that thread, because each Timer here carries a single task.
                if (programClashShown && programClashDialog == shownDialog) {
                    programClashShown = false;
                    shownDialog.dismiss();
                }
                timer.cancel();
            }
        }, 120000L);
    }

    /**
     * Shows a warning that MyAuto mode is active.
     */
    private void showMyAutoDialog() {
        // Any earlier MyAuto dialog is dismissed before the field is replaced, so this method
        // leaves at most one of them on screen.
        if (myAutoWarningDialog != null) {
            myAutoWarningDialog.dismiss();
        }
        myAutoWarningDialog = new Dialog(getContext());
        myAutoWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myAutoWarningDialog.setContentView(R.layout.program_clash_dialog_layout);
        Button ok = myAutoWarningDialog.findViewById(R.id.buttonOK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                myAutoWarningDialog.dismiss();
            }
        });
        myAutoWarningDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wlp = myAutoWarningDialog.getWindow().getAttributes();
        TextView messageText = myAutoWarningDialog.findViewById(R.id.Message);
        String systemMode = getResources().getString(R.string.myAutoModeString);
        // The title is the MyAuto mode string followed by " is active"; the body is the MyAuto
        // change warning.
        messageText.setText(systemMode + " is active");
        TextView messageText2 = myAutoWarningDialog.findViewById(R.id.renameDescription);
        messageText2.setText(getContext().getResources().getString(R.string.myauto_change_warning_message));
        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        // Same non-focusable show sequence as the climate-control dialog, to keep the activity's
        // system UI visibility.
        myAutoWarningDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        myAutoWarningDialog.show();
        myAutoWarningDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        myAutoWarningDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        myAutoWarningDialog.setCanceledOnTouchOutside(false);
        myAutoWarningShown = true;
        final Timer timer = new Timer();
        dismissTimer = timer;
        // Same identity capture as the other dialogs: the two-minute task dismisses only this
        // instance, and only if myAutoWarningShown is still true.
        final Dialog shownDialog = myAutoWarningDialog;

        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (myAutoWarningShown && myAutoWarningDialog == shownDialog) {
                    myAutoWarningShown = false;
                    shownDialog.dismiss();
                }
                timer.cancel();
            }
        }, 120000L);
    }

    /**
     * Asks whether to leave quiet night mode.
     */
    private void showQuietNightDialog() {
        // Dismissed first, so repeated taps while quiet night is running do not stack dialogs.
        if (quietNightDialog != null) {
            quietNightDialog.dismiss();
        }
        // AppUtils.showClearSystemDialog returns the dialog with the question text, and this
        // method then wires its two buttons by id.
        quietNightDialog = AppUtils.showClearSystemDialog(getContext(),
                getResources().getString(R.string.quietNightModeString) + " is active. Exit from this mode?");
        // The deleteYes button turns quiet night mode off for the selected aircon and then closes
        // the dialog.
        Button btnCancel = quietNightDialog.findViewById(R.id.deleteYes);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check makes the handler do nothing once the field has been cleared.
                if (quietNightDialog != null) {
                    // The store write is done under the MasterStore.class lock, like the other
                    // MasterStore accesses in this class.
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        masterStore.setQuietNightModeEnabled(getContext(),
                                masterStore.getSelectedAirconKey(), false);
                    }
                    quietNightDialog.dismiss();
                    quietNightDialog = null;
                }
            }
        });

        // The deleteCancel button only closes the dialog and leaves quiet night mode as it is.
        Button btnOK = quietNightDialog.findViewById(R.id.deleteCancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quietNightDialog != null) {
                    quietNightDialog.dismiss();
                    quietNightDialog = null;
                }
            }
        });

        // The dismiss listener clears quietNightShown on any close, including both buttons and
        // onPause/onResume, so the flag cannot stay set after the dialog is gone.
        quietNightDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                quietNightShown = false;
            }
        });

        // shared bool set to true
        quietNightShown = true;
    }

    /**
     * The power and timer block is shown only for units that
     * AirconSupport.isZone10ControllableUnit accepts; otherwise it is GONE. This is also where the
     * power button gets its change listener. While an aircon error is present, the warning text
     * and icon show and the icon blinks; otherwise both are hidden and the blink is stopped.
     */
    private void updatePowerControls() {
        synchronized (MasterStore.class) {
            if (AirconSupport.isZone10ControllableUnit(MasterStore.getInstance().getSelectedAircon())) {
                powerControlLayout.setVisibility(View.VISIBLE);
                airconPowerButton.setOnChangeListener(this);
                if (AirconSupport.isAirconErrorPresent()) {
                    activeWarningText.setVisibility(View.VISIBLE);
                    warningIcon.setVisibility(View.VISIBLE);
                    // hasStarted stays true after the first start, so calls from every
                    // systemDataUpdate broadcast do not restart the blink.
                    if (!blinkAnimation.hasStarted()) {
                        blinkAnimation.setDuration(1000);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        warningIcon.startAnimation(blinkAnimation);
                    }
                } else {
                    activeWarningText.setVisibility(View.INVISIBLE);
                    warningIcon.setVisibility(View.INVISIBLE);
                    warningIcon.clearAnimation();
                    // Clears hasStarted, so the blink starts again when the error returns.
                    blinkAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
                }
            } else {
                powerControlLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks all ten rows. Rows above getNoOfZones() are GONE, and the rest are shown and redrawn
     * with updateZone. For example, with 6 zones rows 1 to 6 are shown and 7 to 10 hidden; on VAMS
     * with 6 zones only rows 3 to 6 are shown and redrawn.
     */
    private void updateZoneVisibility() {
        Integer curZone;
        Integer noOfZones = AirconSupport.getNoOfZones();
        for (curZone = 1; curZone <= 10; curZone++) {
            if (curZone <= noOfZones) {
                // Hide zones 1 and 2 for VAMS air-conditioners
                if (AppUtils.isVams() && curZone <= 2) {
                    zoneLayouts.get(curZone).setVisibility(View.GONE);
                } else {
                    zoneLayouts.get(curZone).setVisibility(View.VISIBLE);
                    updateZone(curZone);
                }
            } else {
                zoneLayouts.get(curZone).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each open warning dialog is closed and its flag cleared, so none outlives the paused screen.
     * Then the receiver is unregistered, with any IllegalArgumentException logged instead of
     * thrown, and the blink is stopped; onResume starts it again when the icon is visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sensorWarningShown) {
            sensorWarningShown = false;
            sensorWarningDialog.dismiss();
        }

        if (myAutoWarningShown) {
            myAutoWarningShown = false;
            myAutoWarningDialog.dismiss();
        }
        if (myAutoWarningShown) {
            myAutoWarningShown = false;
            myAutoWarningDialog.dismiss();
        }
        if (programClashShown) {
            programClashShown = false;
            programClashDialog.dismiss();
        }
        if (quietNightShown) {
            quietNightShown = false;
            quietNightDialog.dismiss();
        }
        try {

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
        warningIcon.clearAnimation();
    }

    /**
     * Any dialog still flagged as shown is closed first. Then the receiver is registered for the
     * system data, zone data and aircon count actions, and the screen is redrawn. The power
     * controls are drawn first, because they set the warning icon visibility that the blink check
     * below relies on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sensorWarningShown) {
            sensorWarningShown = false;
            sensorWarningDialog.dismiss();
        }

        if (myAutoWarningShown) {
            myAutoWarningShown = false;
            myAutoWarningDialog.dismiss();
        }
        if (programClashShown) {
            programClashShown = false;
            programClashDialog.dismiss();
        }
        if (quietNightShown) {
            quietNightShown = false;
            quietNightDialog.dismiss();
        }

        IntentFilter statusIntentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        statusIntentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        statusIntentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        // Registered before the redraw, so an update broadcast during the redraw is still
        // received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, statusIntentFilter);
        AirconSupport.getCurrentAirconId();

        updatePowerControls();
        refreshZoneButtons();
        setPowerButtonState(AirconSupport.isAirconOn(), airconPowerButton);
        AirconSupport.updateCountdownLabel(null, toggleTimerButton, startTimerButton);
        // Depends on updatePowerControls having just set the icon's visibility for the current
        // error state.
        if (warningIcon.getVisibility() == View.VISIBLE) {
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            warningIcon.startAnimation(blinkAnimation);
        }
        // When ActivityMain.fragmentMessage holds "scrollToFA", the scroll view is told to scroll
        // to its bottom.
        if (ActivityMain.fragmentMessage.get().equals("scrollToFA")) {
            zonesScrollView.scheduleScrollToBottom();
        }
    }

    /**
     * The first switch handles the timer buttons and the aircon warning views. Every click then
     * falls through to the zone handling below, which uses the view's tag, the zone number set in
     * bindZoneViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMyStartTimerZone10ePlus:
            case R.id.btnMyToggleTimerZone10ePlus:
                // The current power state is passed in along with both timer buttons, so the
                // countdown and its labels are applied together.
                AirconSupport.applyCountdownTimer(this.getActivity(), AirconSupport.isAirconOn(), null, toggleTimerButton,
                        startTimerButton);
                break;
            case R.id.btnMyTimerOffZone10ePlus:
                AirconSupport.clearCountdownAndUpdate(this.getActivity(), null, toggleTimerButton, startTimerButton);
                break;
            case R.id.txtActiveWarning:
            case R.id.warningExclamation:
                // The warning text or icon leads to FragmentAirconsSetup only while an aircon
                // error is present; otherwise the tap does nothing here.
                if (AirconSupport.isAirconErrorPresent()) {
                    AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                }
                break;
        }

        Integer zone = (Integer) v.getTag();
        // Apart from btnFreshAir, taps on zones that ZoneHelper reports as missing are ignored.
        if (v.getId() != R.id.btnFreshAir && ZoneHelper.isZoneMissing(zone)) {
            return;
        }
        handleZoneTouch(v, zone);

    }

    /**
     * Redraws one row from live state: name, separator, my-zone marking, alert icon and code,
     * measured temperature, constant mark, background colour for the mode, value text, plus/minus
     * look and motion icon. Nothing is drawn when ZoneHelper.isZoneMissing(zone). It may recurse
     * once to restyle the previous my-zone row.
     */
    private void updateZone(int zone) {
        Log.d(logTag, "DBG updateZone " + zone);
        Integer noOfZones = 0;
        Boolean zoneSupported = false;
        if (!ZoneHelper.isZoneMissing(zone)) {
            zoneSupported = true;
            noOfZones = AirconSupport.getNoOfZones();
        }

        if (zoneSupported) {
            zoneNameTexts.get(zone).setText(ZoneHelper.getZoneName(zone));

            // Every zone below the count shows its separator, while the last zone's separator
            // depends on fresh air. For example, with 4 zones the separators of zones 1 to 3
            // always show, and zone 4's shows only when the fresh-air status is not none.
            if (zone < noOfZones) {
                zoneSeparators.get(zone).setVisibility(View.VISIBLE);
            } else {
                updateZoneSeparator(zone);
            }
            Boolean isMyZone = false;
            if (AirconSupport.isMyZoneValid() && AirconSupport.getMyZone().equals(zone)) {
                isMyZone = true;
                // Refresh the zone that was my zone before.
                if (!AirconSupport.getMyZone().equals(selectedZone)) {
                    // If my zone moves from 2 to 5, drawing zone 5 sets selectedZone to 5 and
                    // redraws zone 2 so it loses its my-zone styling. The recursion stops because
                    // zone 2 is no longer my zone. An old value of 0 means there is no previous
                    // row to redraw.
                    int oldZone = selectedZone;
                    selectedZone = AirconSupport.getMyZone();
                    if (oldZone != 0) {
                        updateZone(oldZone);
                    }
                }
            }
            boolean alertLayoutExists = false;
            // The order sets the priority: the zone-1 error flag outranks error bit 0, which
            // outranks bit 1. Only one code is stored per zone.
            if (AirconSupport.isZone1InError()) {
                warningIcons.get(zone).setVisibility(View.VISIBLE);
                alertLayoutExists = true;
                zoneStates[zone - 1] = 4;
            } else if (ZoneHelper.hasErrorBit0(zone)) {
                alertLayoutExists = true;
                warningIcons.get(zone).setVisibility(View.VISIBLE);
                zoneStates[zone - 1] = 1;
            } else if (ZoneHelper.hasErrorBit1(zone)) { // battery alert
                alertLayoutExists = true;
                warningIcons.get(zone).setVisibility(View.VISIBLE);
                // The battery alert hides the my-zone image, but the my-zone block below shows it
                // again when this is my zone and the zone is type 2.
                myZoneIconImages.get(zone).setVisibility(View.GONE);
                zoneStates[zone - 1] = 2;
            } else {
                zoneStates[zone - 1] = 0;
                warningIcons.get(zone).setVisibility(View.INVISIBLE);
            }
            // On VAMS with FeatureGate enabled, every row's warning icon is shown whatever its
            // alert state. Without the gate, rows with no alert stay hidden.
            if (AppUtils.isVams()) {
                if (!FeatureGate.isEnabled()) {
                    if (alertLayoutExists == false)
                    {
                        warningIcons.get(zone).setVisibility(View.INVISIBLE);
                    }
                } else {
                    warningIcons.get(zone).setVisibility(View.VISIBLE);
                }
            }

            // The measured temperature appears only when the setting is on and the zone is type 2.
            if (AirconSupport.getShowMeasuredTemp() && ZoneHelper.getZoneType(zone).equals(2)) {
                measuredTempTexts.get(zone).setVisibility(View.VISIBLE);
            } else {
                measuredTempTexts.get(zone).setVisibility(View.INVISIBLE);
            }

            // The constant mark is white only when the aircon is on and the zone is open, and grey
            // otherwise. A type 2 my-zone row hides it again below.
            if (AirconSupport.isZoneConstant(zone)) {
                if (AirconSupport.isAirconOn()) {
                    if (ZoneHelper.isZoneOpen(zone)) {
                        constantMarks.get(zone).setImageResource(R.drawable.constant_zone_icon_white);
                    } else {
                        constantMarks.get(zone).setImageResource(R.drawable.constant_zone_icon_grey);
                    }
                } else {
                    constantMarks.get(zone).setImageResource(R.drawable.constant_zone_icon_grey);
                }
                constantMarks.get(zone).setVisibility(View.VISIBLE);
            } else {
                constantMarks.get(zone).setVisibility(View.INVISIBLE);
            }
            // Type 2 rows are the ones whose value is shown in degrees rather than percent (see
            // the value text below). Only they get the my-zone icon and the measured temperature.
            if (ZoneHelper.getZoneType(zone).equals(2)) {
                if (AirconSupport.isMyZoneValid()) {
                    if (isMyZone) {
                        myZoneIcons.get(zone).setImageResource(R.drawable.myzoneenabled);
                        measuredTempTexts.get(zone).setTextColor(getResources().getColor(R.color.darkgrey));
                        myZoneIconImages.get(zone).setVisibility(View.VISIBLE);
                        constantMarks.get(zone).setVisibility(View.GONE);
                    } else {
                        myZoneIcons.get(zone).setImageResource(R.drawable.myzonedisabled);
                        measuredTempTexts.get(zone).setTextColor(getResources().getColor(R.color.lightgrey));
                        myZoneIconImages.get(zone).setVisibility(View.GONE);
                    }
                    myZoneIcons.get(zone).setVisibility(View.VISIBLE);
                } else if (AirconSupport.getShowMeasuredTemp()) {
                    myZoneIcons.get(zone).setImageResource(R.drawable.myzonedisabled);
                    myZoneIcons.get(zone).setVisibility(View.VISIBLE);
                    measuredTempTexts.get(zone).setTextColor(getResources().getColor(R.color.lightgrey));
                    myZoneIconImages.get(zone).setVisibility(View.GONE);
                } else {
                    myZoneIconImages.get(zone).setVisibility(View.GONE);
                    myZoneIcons.get(zone).setVisibility(View.INVISIBLE);
                }
                // Rounds half up: 22.5 becomes 23, 22.4 becomes 22 and -0.7 becomes -1.
                updateMeasuredTemp(zone, Math.round(ZoneHelper.getMeasuredTemp(zone)));
            } else {
                myZoneIconImages.get(zone).setVisibility(View.GONE);
                myZoneIcons.get(zone).setVisibility(View.INVISIBLE);
            }
            // Set background according to zone status
            // If zone is off and not my zone.
            if (!ZoneHelper.isZoneOpen(zone) && !isMyZone) {
                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_button);
                zoneNameTexts.get(zone).setTextColor(getResources().getColor(R.color.zones_main_text_off_state));

                // Closed rows that are not my zone dim both buttons to half alpha and show the off
                // string instead of a value.
                zoneMinusLayouts.get(zone).setAlpha(0.5f);
                zonePlusLayouts.get(zone).setAlpha(0.5f);
                zoneTempTexts.get(zone).setText(getResources().getString(R.string.offString));
                zoneTempTexts.get(zone).setTextColor(getResources().getColor(R.color.zones_off_text));
            }
            // Zone is open or is my zone
            else {
                // In MyAuto, the colour follows the mode MyAuto has set. For example, MyAuto set
                // to heat gives an orange background.
                ClimateMode currentAirconMode = AirconSupport.getAirconMode();
                // If current mode is my auto, show the set relevant mode.
                if (currentAirconMode.equals(ClimateMode.myauto)) {
                    currentAirconMode = AirconSupport.getAutoModeSetMode();
                }

                // My zone gets the dark variant of the mode colour and other open rows the pressed
                // variant. Any mode other than cool, heat, vent or dry falls back to blue, and an
                // aircon that is off gives grey.
                if (isMyZone) {
                    if (AirconSupport.isAirconOn()) {
                        switch (currentAirconMode) {
                            case cool:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_dark_blue_button);
                                break;
                            case heat:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_dark_orange_button);
                                break;
                            case vent:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_dark_green_button);
                                break;
                            case dry:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_dark_purple_button);
                                break;
                            default:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_dark_blue_button);
                                break;
                        }
                    } else {
                        zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_dark_grey_button);
                    }
                } else {
                    if (AirconSupport.isAirconOn()) {
                        switch (currentAirconMode) {
                            case cool:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                break;
                            case heat:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_orange_button_pressed);
                                break;
                            case vent:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_green_button_pressed);
                                break;
                            case dry:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_purple_button_pressed);
                                break;
                            default:
                                zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                break;
                        }
                    } else {
                        zoneNameLayouts.get(zone).setBackgroundResource(R.drawable.round_button_pressed);
                    }
                }
                // Name text uses the normal colour while the aircon is on, and only for my zone
                // while it is off.
                if (AirconSupport.isAirconOn()) {
                    zoneNameTexts.get(zone).setTextColor(getResources().getColor(R.color.zones_main_text));
                } else {
                    if (isMyZone) {
                        zoneNameTexts.get(zone).setTextColor(getResources().getColor(R.color.zones_main_text));
                    } else {
                        zoneNameTexts.get(zone).setTextColor(getResources().getColor(R.color.zones_main_text_off_state));
                    }
                }

                String temp;

                if (ZoneHelper.getZoneType(zone).equals(2)) {
                    temp = Integer.toString(ZoneHelper.getSetTemp(zone)) + getResources().getString(R.string.setToTempUnitDegree);
                } else {
                    // A percent zone whose value is 0 displays 5%. For example, value 0 gives "5"
                    // plus the percent string, and value 40 gives "40" plus it.
                    if (ZoneHelper.getZoneValue(zone).equals(0)) {
                        temp = Integer.toString(5) + getResources().getString(R.string.percentString);
                    } else {
                        temp = Integer.toString(ZoneHelper.getZoneValue(zone)) + getResources().getString(R.string.percentString);
                    }
                }
                zoneTempTexts.get(zone).setText(temp);
                zoneTempTexts.get(zone).setTextColor(getResources().getColor(R.color.darkgrey));
                // An open row restores full alpha and visibility on both buttons, undoing the half
                // alpha a closed row set.
                zoneMinusLayouts.get(zone).setVisibility(View.VISIBLE);
                zoneMinusLayouts.get(zone).setAlpha(1f);
                zonePlusLayouts.get(zone).setVisibility(View.VISIBLE);
                zonePlusLayouts.get(zone).setAlpha(1f);
                zonePlusIcons.get(zone).setVisibility(View.VISIBLE);


                zoneMinusLayouts.get(zone).setBackgroundResource(R.drawable.round_button);
                zonePlusLayouts.get(zone).setBackgroundResource(R.drawable.round_button);

            }


            ImageView icon = motionSensorIcons.get(zone);
            // Motion icon is only shown for myair5 and myair4 packages
            if (ActivityMain.getAppPackageName().contains("myair5") || ActivityMain.getAppPackageName().contains("myair4")) {

                // The icon is hidden unless the zone is type 2 with a non-zero motion config.
                // Config 1 draws the disabled image and any other non-zero value the enabled one;
                // for example, config 2 shows motionenabled. Visibility is set only when it
                // changes.
                if (!ZoneHelper.getZoneType(zone).equals(2) || ZoneHelper.getMotionCfg(zone).equals(0)) {
                    if (icon.getVisibility() != View.INVISIBLE) {
                        icon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (icon.getVisibility() != View.VISIBLE) {
                        icon.setVisibility(View.VISIBLE);
                    }
                    if (!ZoneHelper.getMotionCfg(zone).equals(1)) {
                        icon.setImageResource(R.drawable.motionenabled);
                    } else {
                        icon.setImageResource(R.drawable.motiondisabled);
                    }
                }
            } else {
                icon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Writes only the value text after a plus or minus tap, without a full row redraw. The 5% rule
     * from updateZone applies here too: a percent zone whose stored value is 0 shows 5% whatever
     * zoneTemp is passed.
     */
    private void showZoneTemp(int zone, int zoneTemp) {
        String temp;

        if (ZoneHelper.getZoneType(zone).equals(2)) {
            temp = Integer.toString(zoneTemp) + getResources().getString(R.string.setToTempUnitDegree);
        } else {
            if (ZoneHelper.getZoneValue(zone).equals(0)) {
                temp = Integer.toString(5) + getResources().getString(R.string.percentString);
            } else {
                temp = Integer.toString(zoneTemp) + getResources().getString(R.string.percentString);
            }
        }
        zoneTempTexts.get(zone).setText(temp);
    }

    /**
     * Power is set to the opposite of its current state, then any countdown is cleared and the
     * rows are redrawn. Fresh air goes from off to on and from any other status to off, and is
     * then drawn from the status read back from AirconSupport.
     */
    @Override
    public void onToggled(ViewPowerToggleButton toggleButton) {
        switch (toggleButton.getId()) {
            case R.id.btnZone10ePlusAirconOn:
                AirconSupport.setAirconPower(this.getActivity(), !AirconSupport.isAirconOn());
                AirconSupport.clearCountdownAndUpdate(this.getActivity(), null, toggleTimerButton,
                        startTimerButton);
                updateZoneVisibility();
                break;
            case R.id.btnFreshAir:
                if (AirconSupport.getFreshAirStatus().equals(FreshAirStatus.off)) {
                    AirconSupport.setFreshAirStatus(this.getActivity(), FreshAirStatus.on);
                } else {
                    AirconSupport.setFreshAirStatus(this.getActivity(), FreshAirStatus.off);
                }
                updateFreshAirMode(AirconSupport.getFreshAirStatus());
                break;
        }
    }

    /**
     * Only the separator of the zone passed in is set: shown whenever a fresh-air row exists
     * (status off or on), and hidden when the status is none.
     */
    private void updateZoneSeparator(Integer zone) {
        if (!AirconSupport.getFreshAirStatus().equals(FreshAirStatus.none)) {
            zoneSeparators.get(zone).setVisibility(View.VISIBLE);
        } else {
            zoneSeparators.get(zone).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Dispatches by view id, with the zone taken from the tag. The checks run in a fixed order:
     * quiet night first, then, on the my-zone path only, climate control, then MyAuto for type 2
     * zones. The first one that matches shows its dialog and blocks the change.
     */
    private void handleZoneTouch(View v, Integer zone) {
        switch (v.getId()) {
            case R.id.myzone:
            case R.id.measuredTemp:
                if (zone != 0 && AirconSupport.isMyZoneValid()) {
                    // Check if Quiet night mode is enabled
                    if (AirconSupport.isQuietNightModeEnabled() && AirconSupport.isQuietNightModeRunning()) {
                        showQuietNightDialog();
                        // Check if Program schedule is enabled.
                    } else if (AirconSupport.isClimateControlModeRunning()) {
                        showProgramClashDialog();
                    }
                    // Change my zone unless My Auto mode is running and the zone is intelligent.
                    else if (!(AirconSupport.isAutoModeEnabled()
                            && AirconSupport.getAirconMode().equals(ClimateMode.myauto)
                            && (ZoneHelper.getZoneType(zone).intValue() == 2))) {

                        // Making a closed zone my zone also opens it through applyZoneSetting,
                        // which redraws the row; an open zone is only redrawn.
                        AirconSupport.setMyZone(getActivity(), zone);
                        if (!ZoneHelper.isZoneOpen(zone)) {
                            applyZoneSetting(zone);
                        } else {
                            updateZone(zone);
                        }

                    } else {
                        showMyAutoDialog();
                    }
                }
                break;
            case R.id.motionsensor:
                // The motion config is toggled through ZoneHelper and the row redrawn, so the icon
                // image follows the new config value.
                ZoneHelper.toggleMotionCfg(this.getActivity(), zone);
                updateZone(zone);
                break;
            case R.id.touchAreaZoneMinusButton:

                Log.d(getLogTag(), "zoneminus:" + zone);
                if (AirconSupport.isQuietNightModeEnabled() && AirconSupport.isQuietNightModeRunning()) {
                    showQuietNightDialog();
                    // Check if Auto mode is allowed
                } else if (AirconSupport.isAutoModeEnabled()
                        && AirconSupport.getAirconMode().equals(ClimateMode.myauto)
                        && ZoneHelper.getZoneType(zone).intValue() == 2) {
                    showMyAutoDialog();

                } else if (!ZoneHelper.isZoneOpen(zone)) {
                    applyZoneSetting(zone);
                    updateZone(zone);
                } else {
                    // The step starts from the value text currently on screen. Only the value text
                    // is refreshed, through showZoneTemp, so the rest of the row keeps its look.
                    int zoneSetTemp = ZoneHelper.decrementZone(this.getActivity(), zone,
                            zoneTempTexts.get(zone).getText().toString());
                    showZoneTemp(zone, zoneSetTemp);
                }
                break;
            case R.id.touchAreaZonePlusButton:
                Log.d(getLogTag(), "zoneplus:" + zone);
                if (AirconSupport.isQuietNightModeEnabled() && AirconSupport.isQuietNightModeRunning()) {

                    showQuietNightDialog();
                } else if (AirconSupport.isAutoModeEnabled()
                        && AirconSupport.getAirconMode().equals(ClimateMode.myauto)
                        && ZoneHelper.getZoneType(zone).intValue() == 2) {
                    showMyAutoDialog();

                } else if (!ZoneHelper.isZoneOpen(zone)) {
                    applyZoneSetting(zone);
                    updateZone(zone);
                } else {
                    int zoneSetTemp = ZoneHelper.incrementZone(this.getActivity(), zone,
                            zoneTempTexts.get(zone).getText().toString());
                    showZoneTemp(zone, zoneSetTemp);
                }
                break;
            case R.id.zoneTemp:
                // Tapping the value text opens a closed zone; on an open zone it does nothing.
                if (!ZoneHelper.isZoneOpen(zone)) {
                    applyZoneSetting(zone);
                }
                break;
            case R.id.zoneButtonTouchArea:
                // Tapping the row toggles it open or closed, except for my zone, which stays as it
                // is.
                if (!zone.equals(AirconSupport.getMyZone())) {
                    applyZoneSetting(zone);
                }
                break;
            case R.id.warninglayout:
                // Navigation happens on VAMS with the gate on, or for code 4. Codes 1 and 2 get a
                // dialog, and code 0 leaves through the break in the else branch.
                if (AppUtils.isVams() && FeatureGate.isEnabled()) {
                    AppUtils.forwardToMain(this.getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                } else if (zoneStates[zone - 1] == 4) {
                    AppUtils.forwardToMain(this.getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                } else {
                    String title;
                    String message;
                    if (zoneStates[zone - 1] == 1) {
                        // The error prefix depends on whether HardwareDetector reports the service
                        // as installed, and is passed through AppUtils.sanitizeLabel before the
                        // long message is appended.
                        String errorCode = HardwareDetector.isAaserviceInstalled(getContext())
                                ? AppUtils.sanitizeLabel("Error AA89 - ")
                                : AppUtils.sanitizeLabel("Error AA88 - ");
                        title = getResources().getString(R.string.tsTempSensorClash);
                        message = errorCode + getResources().getString(R.string.tsSensorErrorLong);
                    } else if (zoneStates[zone - 1] == 2) {
                        title = getResources().getString(R.string.tsLowBatteryWarning);
                        String errorCode = HardwareDetector.isAaserviceInstalled(getContext())
                                ? AppUtils.sanitizeLabel("Error AA86 - ")
                                : AppUtils.sanitizeLabel("Error AA85 - ");
                        message = errorCode + getResources().getString(R.string.tsCheckBatteryWarning);
                    } else {
                        break;
                    }

                    // The cooldown flag allows one dialog per 100 ms window, so a double tap
                    // cannot open two sensor dialogs.
                    if (!warningDialogCooldown) {
                        warningDialogCooldown = true;
                        sensorWarningDialog = new Dialog(v.getContext());
                        sensorWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        sensorWarningDialog.setContentView(R.layout.program_clash_dialog_layout);
                        Button ok = (Button) sensorWarningDialog.findViewById(R.id.buttonOK);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override

                            public void onClick(View v) {

                                sensorWarningDialog.dismiss();
                            }
                        });
                        sensorWarningDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams wlp = sensorWarningDialog.getWindow().getAttributes();
                        TextView messageText = (TextView) sensorWarningDialog.findViewById(R.id.Message);
                        messageText.setText(title);
                        TextView messageText2 = (TextView) sensorWarningDialog.findViewById(R.id.renameDescription);
                        messageText2.setText(message);
                        wlp.gravity = Gravity.CENTER_HORIZONTAL;
                        sensorWarningDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        sensorWarningDialog.show();
                        sensorWarningDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                        sensorWarningDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        sensorWarningDialog.setCanceledOnTouchOutside(false);
                        sensorWarningShown = true;
                        final Timer timer = new Timer();
                        dismissTimer = timer;
                        // Same identity capture as the other dialogs: after two minutes only this
                        // instance is dismissed, and only while sensorWarningShown is still true.
                        final Dialog shownDialog = sensorWarningDialog;

                        dismissTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (sensorWarningShown && sensorWarningDialog == shownDialog) {
                                    sensorWarningShown = false;
                                    shownDialog.dismiss();
                                }
                                timer.cancel();
                            }
                        }, 120000L);

                        // The Handler is created on the click's thread, so the reset runs there
                        // 100 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                warningDialogCooldown = false;
                            }
                        }, 100);

                    }
                }
                break;

        }
    }

    /**
     * Records the status before drawing, for the receiver's change check. None hides the row; off
     * and on show it with button state 0 or 1 and the matching description.
     */
    private void updateFreshAirMode(FreshAirStatus newAirStatus) {
        freshAirState = newAirStatus;
        switch (newAirStatus) {
            case none:
                freshAirLayout.setVisibility(View.GONE);
                break;
            case off:
                freshAirLayout.setVisibility(View.VISIBLE);
                freshAirButton.setState(0);
                freshAirDescText.setText(R.string.FreshAirOffdescString);
                break;
            case on:
                freshAirLayout.setVisibility(View.VISIBLE);
                freshAirButton.setState(1);
                freshAirDescText.setText(R.string.FreshAirOndescString);
                break;
        }
    }

    /**
     * Every array is emptied before rebinding to the freshly inflated layout. Then the ten rows
     * are bound and the fresh-air, power, timer and warning views are wired. The power button's
     * change listener is set later, in updatePowerControls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        zoneLayouts.clear();
        zoneSeparators.clear();
        zoneNameLayouts.clear();
        zoneNameTexts.clear();
        zoneTempTexts.clear();
        zonePlusIcons.clear();
        zonePlusLayouts.clear();
        zoneMinusLayouts.clear();
        zonePlusTouchAreas.clear();
        zoneMinusTouchAreas.clear();
        constantMarks.clear();
        myZoneIcons.clear();
        myZoneIconImages.clear();
        motionSensorIcons.clear();
        warningIcons.clear();
        measuredTempTexts.clear();
        View view = inflater.inflate(R.layout.fragment_zones, container, false);

        airconNameText = (TextView) view.findViewById(R.id.txtAirconName);

        // Zone numbers 1 to 10 are bound in increasing order, so each SparseArray append adds a
        // new highest key.
        bindZoneViews(view, 1, R.id.zone_1);
        bindZoneViews(view, 2, R.id.zone_2);
        bindZoneViews(view, 3, R.id.zone_3);
        bindZoneViews(view, 4, R.id.zone_4);
        bindZoneViews(view, 5, R.id.zone_5);
        bindZoneViews(view, 6, R.id.zone_6);
        bindZoneViews(view, 7, R.id.zone_7);
        bindZoneViews(view, 8, R.id.zone_8);
        bindZoneViews(view, 9, R.id.zone_9);
        bindZoneViews(view, 10, R.id.zone_10);


        freshAirLayout = view.findViewById(R.id.layoutFreshAir);
        freshAirButton = freshAirLayout.findViewById(R.id.btnFreshAir);
        // The fresh-air toggle always uses vent mode with the freshAir background scheme.
        freshAirButton.setMode(ClimateMode.vent);
        freshAirButton.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.freshAir);
        freshAirButton.setOnChangeListener(this);

        freshAirDescText = freshAirLayout.findViewById(R.id.txtFreshAirDesc);

        airconPowerButton = view.findViewById(R.id.btnZone10ePlusAirconOn);
        powerControlLayout = view.findViewById(R.id.layoutPowerControlZone10ePlus);

        startTimerButton = view.findViewById(R.id.btnMyStartTimerZone10ePlus);
        startTimerButton.setOnClickListener(this);

        toggleTimerButton = view.findViewById(R.id.btnMyToggleTimerZone10ePlus);
        toggleTimerButton.setOnClickListener(this);

        Button myTimerOffText = view.findViewById(R.id.btnMyTimerOffZone10ePlus);
        myTimerOffText.setOnClickListener(this);


        activeWarningText = view.findViewById(R.id.txtActiveWarning);
        activeWarningText.setOnClickListener(this);

        // Initialising components
        warningIcon = view.findViewById(R.id.warningExclamation);
        warningIcon.setClickable(true);
        warningIcon.setOnClickListener(this);

        zonesScrollView = view.findViewById(R.id.zonesScrollView);
        return view;
    }

    /**
     * Looks each view up inside its own row layout, because the ids repeat in every row, then tags
     * it with zoneNo for onClick and stores it under that key.
     */
    private void bindZoneViews(View view, int zoneNo, int linearLayoutId) {
        LinearLayout zoneLayout = view.findViewById(linearLayoutId);
        zoneLayouts.append(zoneNo, zoneLayout);

        RelativeLayout nameLayout = zoneLayout.findViewById(R.id.zonename);
        nameLayout.setTag(zoneNo);
        zoneNameLayouts.append(zoneNo, nameLayout);

        Button zoneButtonTouchArea = zoneLayout.findViewById(R.id.zoneButtonTouchArea);
        zoneButtonTouchArea.setTag(zoneNo);
        zoneButtonTouchArea.setOnClickListener(this);


        TextView zoneNameText = zoneLayout.findViewById(R.id.zonenametxt);
        zoneNameTexts.append(zoneNo, zoneNameText);

        TextView zoneText = zoneLayout.findViewById(R.id.zoneTemp);
        zoneText.setOnClickListener(this);
        zoneText.setTag(zoneNo);
        zoneTempTexts.append(zoneNo, zoneText);

        TextView measuredTextTxt = zoneLayout.findViewById(R.id.measuredTemp);
        measuredTextTxt.setOnClickListener(this);
        measuredTextTxt.setTag(zoneNo);
        measuredTempTexts.append(zoneNo, measuredTextTxt);

        LinearLayout zoneMinusLayout = zoneLayout.findViewById(R.id.zoneminus);
        zoneMinusLayout.setTag(zoneNo);
        zoneMinusLayout.setOnClickListener(this);
        zoneMinusLayouts.append(zoneNo, zoneMinusLayout);

        ImageView zoneMinusText = zoneLayout.findViewById(R.id.zoneminustxt);
        zoneMinusIcons.append(zoneNo, zoneMinusText);

        LinearLayout zonePlusLayout = zoneLayout.findViewById(R.id.zoneplus);
        zonePlusLayout.setTag(zoneNo);
        zonePlusLayout.setOnClickListener(this);
        zonePlusLayouts.append(zoneNo, zonePlusLayout);

        ImageView zonePlusText = zoneLayout.findViewById(R.id.zoneplustxt);
        zonePlusIcons.append(zoneNo, zonePlusText);

        View zoneSeparator = zoneLayout.findViewById(R.id.zoneseparator);
        zoneSeparator.setTag(zoneNo);
        zoneSeparators.append(zoneNo, zoneSeparator);

        ImageView constantMark = zoneLayout.findViewById(R.id.imgConstantMark);
        constantMark.setTag(zoneNo);
        // Starts hidden; updateZone decides whether it shows.
        constantMark.setVisibility(View.INVISIBLE);
        constantMarks.append(zoneNo, constantMark);

        ImageView warningLayout = zoneLayout.findViewById(R.id.warninglayout);
        warningLayout.setTag(zoneNo);
        warningLayout.setOnClickListener(this);
        warningIcons.append(zoneNo, warningLayout);

        ImageView motionSensor = zoneLayout.findViewById(R.id.motionsensor);
        motionSensor.setTag(zoneNo);
        motionSensor.setOnClickListener(this);
        // Starts GONE; updateZone sets its visibility per zone.
        motionSensor.setVisibility(View.GONE);
        motionSensorIcons.append(zoneNo, motionSensor);

        ImageView myZone = zoneLayout.findViewById(R.id.myzone);
        myZone.setTag(zoneNo);
        myZone.setOnClickListener(this);
        myZoneIcons.append(zoneNo, myZone);

        ImageView myZoneIcon = zoneLayout.findViewById(R.id.imgMyZoneIcon);
        myZoneIcon.setTag(zoneNo);
        // Starts the my-zone icon GONE; updateZone decides its visibility.
        myZone.setVisibility(View.GONE);
        myZoneIconImages.append(zoneNo, myZoneIcon);

        ViewUserTouchArea zoneMinusTouchArea = zoneLayout.findViewById(R.id.touchAreaZoneMinusButton);
        zoneMinusTouchArea.setTag(zoneNo);
        zoneMinusTouchArea.setOnClickListener(this);
        // The minus touch area is linked to the visible minus layout through setButtonLookLayout;
        // the plus touch area below is linked the same way.
        zoneMinusTouchArea.setButtonLookLayout(zoneMinusLayout);
        zoneMinusTouchAreas.append(zoneNo, zoneMinusTouchArea);

        ViewUserTouchArea zonePlusTouchArea = zoneLayout.findViewById(R.id.touchAreaZonePlusButton);
        zonePlusTouchArea.setTag(zoneNo);
        zonePlusTouchArea.setOnClickListener(this);
        zonePlusTouchArea.setButtonLookLayout(zonePlusLayout);
        zonePlusTouchAreas.append(zoneNo, zonePlusTouchArea);
    }

    /**
     * Maps true to state 1 and false to state 0.
     */
    private void setPowerButtonState(boolean newState, ViewPowerToggleButton powerButton) {
        if (newState) {
            powerButton.setState(1);
        } else {
            powerButton.setState(0);
        }
    }

    /**
     * Shows the rounded measured value followed by the degree unit string.
     */
    private void updateMeasuredTemp(int zone, int measuredTemp) {
        String temp = Integer.toString(measuredTemp) + getResources().getString(R.string.setToTempUnitDegree);

        measuredTempTexts.get(zone).setText(temp);
    }

    /**
     * Toggles the zone's open state through ZoneHelper and redraws the row. The plus/minus paths
     * call updateZone again afterwards, so those rows are drawn twice.
     */
    private void applyZoneSetting(Integer zone) {
        ZoneHelper.toggleZoneOpen(getContext(), zone);
        updateZone(zone);
    }

    /**
     * Receives the data update broadcasts for this fragment.
     */
    private static class ZoneUpdateReceiver extends BroadcastReceiver {
        /**
         * The weak reference keeps the fragment from being held alive by the receiver; onReceive
         * returns early once the fragment has been collected.
         */
        private WeakReference<ZonesFragment> ownerRef;

        public ZoneUpdateReceiver(ZonesFragment fragment) {
            ownerRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZonesFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(getLogTag(), "DBG zoneData changed - updating");
                        // The zone number extra defaults to 0, and only values 1 to 10 are
                        // redrawn. On VAMS the whole visibility pass runs as well, even for an
                        // out-of-range number.
                        int zoneNo = intent.getIntExtra("zoneNumber", 0);
                        if (zoneNo > 0 && zoneNo <= 10) {
                            owner.updateZone(zoneNo);
                        }
                        if (AppUtils.isVams()) {
                            owner.updateZoneVisibility();
                        }
                        break;

                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                        owner.refreshZoneButtons();
                        break;
                    case "com.renrilin.advantage.systemDataUpdate":
                        {
                            Log.d(getLogTag(), "systemData changed - updating");
                            // A full refresh runs first when the zone count or the
                            // measured-temperature setting has changed since the last refresh.
                            if (lastZoneCount != AirconSupport.getNoOfZones()
                                || owner.cachedTimerEnabled != AirconSupport.getShowMeasuredTemp()) {
                                owner.refreshZoneButtons();
                            }
                            // When my zone has changed, its new row is redrawn. If it was cleared
                            // to 0, the previously recorded zone is redrawn instead, provided it
                            // is still in range. For example, with selectedZone 3, 6 zones and my
                            // zone now 0, zone 3 is redrawn.
                            if (!AirconSupport.getMyZone().equals(owner.selectedZone)) {
                                if (!AirconSupport.getMyZone().equals(0)) {
                                    owner.updateZone(AirconSupport.getMyZone());
                                } else if (owner.selectedZone > 0 && owner.selectedZone <= AirconSupport.getNoOfZones()) {
                                    owner.updateZone(owner.selectedZone);
                                }
                            }
                            // freshair setting update
                            if (!AirconSupport.getFreshAirStatus().equals(owner.freshAirState)) {
                                // A fresh-air change redraws its row and the last zone's
                                // separator, the only separator that depends on fresh air.
                                owner.updateFreshAirMode(AirconSupport.getFreshAirStatus());
                                owner.updateZoneSeparator(AirconSupport.getNoOfZones());
                            }

                            // Power state, countdown label, power controls and a full refresh then
                            // run on every system update, so the conditional refresh above runs
                            // twice when it fires.
                            owner.setPowerButtonState(AirconSupport.isAirconOn(), owner.airconPowerButton);
                            AirconSupport.updateCountdownLabel(null, owner.toggleTimerButton, owner.startTimerButton);
                            owner.updatePowerControls();
                            owner.refreshZoneButtons();

                            break;
                        }
                }
            } else {
                // Broadcasts without an action are only logged.
                Log.d(getLogTag(), "Warning null intent.getAction");
            }
        }
    }
}
