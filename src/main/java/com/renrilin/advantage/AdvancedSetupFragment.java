/*
 * Builds and runs an advanced-setup screen for an air-conditioning app. onCreateView inflates the
 * layout, binds widgets and listeners, and hides sections based on installed services, the app
 * package name, the last setup screen tag and feature flags; hideUnsupportedOptions runs last.
 * onResume then loads current values from AirconSupport, MasterStore and AppSettings into the
 * toggles and texts, and registers a local broadcast receiver that onPause unregisters. User
 * changes are written back through MasterStore while holding its class lock, and some are
 * rebroadcast as a system-data update so the receiver and other listeners refresh. A scroll
 * listener swaps the header title while the system-options title row is out of view.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ViewPowerToggleButton;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AdvancedSetupFragment extends BaseFragment
                                implements View.OnClickListener,
                                        TextView.OnEditorActionListener,
                                        View.OnTouchListener,
                                        ViewPowerToggleButton.OnChangeListener {

    /**
     * Log tag, also used by the static receiver class, which has no fragment instance of its own
     * to take one from.
     */
    private static final String TAG = AdvancedSetupFragment.class.getSimpleName();

    /**
     * Name of the last setup screen, read from AppSettings in onCreateView. It is null until then,
     * so onResume depends on onCreateView having run first.
     */
    private String currentFragmentTag;

    /**
     * Header text. updateSetupTitle and the scroll listener both rewrite it, and savedTitle keeps
     * the value to restore.
     */
    private TextView setupTitleText;

    /**
     * Bound to the same view id as systemOptionsTitleLayout, so both fields refer to one view.
     */
    private ConstraintLayout systemOptionsLayout;

    /**
     * Viewport used by isViewFullyInScroll to decide whether the system-options title is fully on
     * screen.
     */
    private ScrollView scrollView;

    // Activation code
    private Boolean activationCodeVisible = false;
    /**
     * Shown when code entry closes and hidden while activationCodeEdit is open.
     */
    private Button enterActivationCodeButton;
    /**
     * Whole activation row. onResume shows it only when the code status ranks above noCode and the
     * service is installed.
     */
    private ConstraintLayout activationCodeLayout;
    /**
     * Four-character code field. It is visible only while activationCodeVisible is true.
     */
    private EditText activationCodeEdit;

    // Rename AC
    private String airconName = "";
    /**
     * Shown only when more than one aircon exists and the last setup screen is the aircon setup.
     */
    private ConstraintLayout renameAirconLayout;
    /**
     * Shows airconName. A null name is shown as an empty string.
     */
    private TextView airconNameText;

    // Actual Temps
    private boolean actualTempsEnabled = false;
    /**
     * State 1 means on and 0 means off, mirroring actualTempsEnabled.
     */
    private ViewPowerToggleButton actualTempsToggle;

    // Quiet Night
    private boolean quietNightEnabled = false;
    /**
     * Same 1/0 state convention as actualTempsToggle, mirroring quietNightEnabled.
     */
    private ViewPowerToggleButton quietNightToggle;

    // Auto Fan Speed
    private ViewPowerToggleButton fanSpeedToggle;

    // My Place - Garage reminder time
    private ConstraintLayout garageReminderLayout;
    /**
     * Label shows the current reminder as text, for example "5 mins".
     */
    private Button garageReminderButton;
    /**
     * Must stay in ascending order, because cycleGarageReminderTime picks the first entry larger
     * than the current value.
     */
    private static final Integer [] GARAGE_REMINDER_OPTIONS = new Integer[] {2,5,10,15};
    /**
     * Current reminder in minutes. onResume falls back to the first option (2) when the store
     * holds no value.
     */
    private int garageReminderMinutes;

    /**
     * Hidden when the service is absent or when the PHILIPS_HUE feature is unavailable.
     */
    private ConstraintLayout hueSensorsLayout;

    // My Comfort
    private ConstraintLayout myComfortLayout;

    // Google Home
    private TextView pairedAccountsTitle;
    /**
     * Opens the Google Home screen. It is dimmed and disabled while the Google Home toggle is off.
     */
    private Button addGoogleHomeButton;
    /**
     * Shows the paired-account count, formatted with English digits. Both onResume and the
     * receiver write it.
     */
    private TextView pairedAccountsCountText;
    /**
     * Turning it off can open clearAccountsDialog. Cancelling that dialog flips the toggle back.
     */
    private ViewPowerToggleButton googleHomeToggle;
    /**
     * Holds at most one dialog. It is null when none is showing, because
     * dismissClearAccountsDialog clears it.
     */
    private Dialog clearAccountsDialog;

    // Alexa
    private ViewPowerToggleButton alexaToggle;

    // My Comfort temperature control
    private TextView comfortTempTitle;
    /**
     * Row of three buttons that the click handlers keep exclusive by hand, acting as a radio
     * group.
     */
    private LinearLayout comfortTempLayout;
    private ToggleButton myComfortMyZoneButton;
    private ToggleButton myComfortCoolingButton;
    private ToggleButton myComfortMyModeButton;

    // Postcode
    private TextView postcodeText;

    // Scroll
    private View systemOptionsTitleLayout;
    /**
     * Header text saved the first time the system-options title scrolls out of view, and restored
     * when it returns. Null or empty means nothing is saved.
     */
    private String savedTitle;

    /**
     * Set at the end of onResume from systemOptionsLayout's visibility. The scroll listener
     * changes titles only while it is true.
     */
    private boolean systemOptionsVisible = false;

    /**
     * One receiver per fragment, registered in onResume and unregistered in onPause.
     */
    private final SystemDataReceiver systemDataReceiver = new SystemDataReceiver(this);
    /**
     * Static, and holds the fragment through a WeakReference so that a registered receiver does
     * not keep the fragment reachable. It handles the system-data update action and the
     * paired-account count action.
     */
    private static class SystemDataReceiver extends BroadcastReceiver {

        /**
         * Cleared by the garbage collector once the fragment is no longer strongly reachable.
         * onReceive then does nothing.
         */
        private WeakReference<AdvancedSetupFragment> activityRef;

        public SystemDataReceiver(AdvancedSetupFragment context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A collected fragment means there are no views to update, so the broadcast is
            // dropped.
            AdvancedSetupFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            final String action = intent.getAction();

            // A null action cannot match either case, so it is only logged.
            if(action != null) {
                switch (action) {
                    // Actual temps, name and quiet night are compared with the cached fields and
                    // change the views only when they differ. Fan speed and the comfort buttons
                    // are set on every update.
                    case "com.renrilin.advantage.systemDataUpdate":

                        Log.d(TAG, "systemData changed - updating");

                        if (fragment.actualTempsEnabled != AirconSupport.getShowMeasuredTemp()) {
                            fragment.actualTempsEnabled = AirconSupport.getShowMeasuredTemp();
                            if (fragment.actualTempsEnabled) {
                                fragment.actualTempsToggle.setState(1);
                            } else {
                                fragment.actualTempsToggle.setState(0);
                            }
                        }

                        // The name is refreshed only while the cached name is non-null. A
                        // different value replaces both the cache and the text, and a null name is
                        // shown as empty text.
                        if (fragment.airconName != null) {
                            if (!fragment.airconName.equals(AirconSupport.getAirconName())) {
                                fragment.airconName = AirconSupport.getAirconName();
                                if (fragment.airconName != null) {
                                    fragment.airconNameText.setText(fragment.airconName);
                                } else {
                                    fragment.airconNameText.setText("");
                                }
                            }
                        }

                        if (fragment.quietNightEnabled != AirconSupport.isQuietNightModeEnabled()) {
                            fragment.quietNightEnabled = AirconSupport.isQuietNightModeEnabled();
                            if (fragment.quietNightEnabled) {
                                fragment.quietNightToggle.setState(1);
                            } else {
                                fragment.quietNightToggle.setState(0);
                            }
                        }

                        // Fan Speed
                        synchronized (MasterStore.class) {
                            // Reads auto-fan state for the currently selected aircon, under the
                            // same MasterStore class lock used everywhere else in this fragment.
                            if (AirconSupport.isAaAutoFanModeEnabledFor(MasterStore.getInstance().getSelectedAirconKey())) {
                                fragment.fanSpeedToggle.setState(1);
                            } else {
                                fragment.fanSpeedToggle.setState(0);
                            }
                        }

                        // My Comfort
                        if (!AirconSupport.isMyZoneValid()) {
                            // An invalid MyZone hides the whole comfort-temperature row. Otherwise
                            // the row is shown and one of the three buttons is checked.
                            fragment.comfortTempTitle.setVisibility(View.GONE);
                            fragment.comfortTempLayout.setVisibility(View.GONE);
                        } else {
                            fragment.comfortTempTitle.setVisibility(View.VISIBLE);
                            fragment.comfortTempLayout.setVisibility(View.VISIBLE);

                            if (AirconSupport.isClimateControlModeEnabled()) {
                                fragment.myComfortMyZoneButton.setChecked(false);
                                fragment.myComfortCoolingButton.setChecked(true);
                                fragment.myComfortMyModeButton.setChecked(false);

                            } else if (AirconSupport.isAutoModeEnabled()) {
                                fragment.myComfortMyZoneButton.setChecked(false);
                                fragment.myComfortCoolingButton.setChecked(false);
                                fragment.myComfortMyModeButton.setChecked(true);

                            } else {
                                fragment.myComfortMyZoneButton.setChecked(true);
                                fragment.myComfortCoolingButton.setChecked(false);
                                fragment.myComfortMyModeButton.setChecked(false);
                            }

                            break;
                        }
                        break;

                    case "com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate":
                        // The count arrives as a long extra under the same key as the action. A
                        // missing extra shows 0.
                        long pairedCount = intent.getLongExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", 0);
                        fragment.pairedAccountsCountText.setText(String.format(Locale.ENGLISH, "%d", pairedCount));
                        break;
                }
            } else {
                Log.d(TAG,"Warning null intent.getAction");
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters on every pause, matching the registration made in every onResume.
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(systemDataReceiver);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from unregistering is logged instead of being thrown.
            AppUtils.logException(e);
        }

        // restore the resize behaviour changed while entering the activation code
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        // Every widget used below is bound in onCreateView, which therefore must already have run.
        super.onResume();

        IntentFilter systemDataFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        // One filter carries both actions that onReceive handles.
        systemDataFilter.addAction("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(systemDataReceiver, systemDataFilter);

        // app variant myair5 or ezone can use this functionality on google home toggle
        if (ActivityMain.getAppPackageName().contains("myair5") || ActivityMain.getAppPackageName().contains("ezone")) {
            // Only the myair5 and ezone packages fetch the count. A null FirebaseComms instance
            // skips the fetch.
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.fetchPairedAccountCount();
            }
        }

        // Actual Temps
        actualTempsEnabled = AirconSupport.getShowMeasuredTemp();
        // Toggle state 1 is on and 0 is off, the same mapping the receiver uses.
        if (actualTempsEnabled) {
            actualTempsToggle.setState(1);
        } else {
            actualTempsToggle.setState(0);
        }

        // Quiet Night
        quietNightEnabled = AirconSupport.isQuietNightModeEnabled();
        if (quietNightEnabled) {
            quietNightToggle.setState(1);
        } else {
            quietNightToggle.setState(0);
        }

        // Fan speed and garage reminder are read under one lock, so both come from the same store
        // state.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            // Fan Speed
            if (AirconSupport.isAaAutoFanModeEnabledFor(store.getSelectedAirconKey())) {
                fanSpeedToggle.setState(1);
            } else {
                fanSpeedToggle.setState(0);
            }

            // Garage reminder
            garageReminderMinutes = GARAGE_REMINDER_OPTIONS[0];
            // With no stored wait time the reminder stays at 2 minutes, the first option.
            if (store.masterData.system.garageDoorReminderWaitTime != null) {
                garageReminderMinutes = store.masterData.system.garageDoorReminderWaitTime;
            }
            // Refreshes the button label, for example to "2 mins".
            showGarageReminderTime(garageReminderMinutes);
        }

        // My Comfort
        if (AirconSupport.isClimateControlModeEnabled()) {
            myComfortMyZoneButton.setChecked(false);
            myComfortCoolingButton.setChecked(true);
            myComfortMyModeButton.setChecked(false);

        } else if (AirconSupport.isAutoModeEnabled()) {
            myComfortMyZoneButton.setChecked(false);
            myComfortCoolingButton.setChecked(false);
            myComfortMyModeButton.setChecked(true);

        } else {
            myComfortMyZoneButton.setChecked(true);
            myComfortCoolingButton.setChecked(false);
            myComfortMyModeButton.setChecked(false);
        }

        // Activation Code
        if (!activationCodeVisible) {
            // Skipped while code entry is open, so resuming does not hide a field the user is
            // typing in. The row appears only for statuses ranked above noCode with the service
            // installed, and the field itself stays hidden until the enter button is pressed.
            if ((AirconSupport.getActivationCodeStatus().getValue() > AirconData.ActivationCodeStatus.noCode.getValue()) && HardwareDetector.isAaserviceInstalled(getActivity())) {
                activationCodeLayout.setVisibility(View.VISIBLE);
                activationCodeEdit.setVisibility(View.GONE);

            } else {
                activationCodeLayout.setVisibility(View.GONE);
                activationCodeEdit.setVisibility(View.GONE);
            }
        }

        // Second locked block reading aircon count, paired counter and postcode from the store.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            // Rename Aircon
            if ((store.masterData.aircons.size() > 1) && currentFragmentTag.contains("FragmentAirconsSetup")) {
                // For example, with two aircons on the aircon setup screen the row is shown with
                // the current name, or with empty text when the name is null.
                airconName = AirconSupport.getAirconName();
                if (airconName != null) {
                    airconNameText.setText(airconName);
                } else {
                    airconNameText.setText("");
                }

                renameAirconLayout.setVisibility(View.VISIBLE);

            } else {
                renameAirconLayout.setVisibility(View.GONE);
            }

            // Google
            pairedAccountsCountText.setText(String.format(Locale.ENGLISH, "%d", store.counter.get()));

            // Postcode
            if (store.masterData.system.postCode != null) {
                postcodeText.setText(store.masterData.system.postCode);
            } else {
                postcodeText.setText("");
            }
        } 

        // Google Home Toggle
        boolean googleHomeEnabled = AppSettings.isGoogleHomeEnabled(getContext());
        // The Google Home setting decides the toggle state, then setAccountOptionsEnabled dims or
        // restores the account controls.
        if (googleHomeEnabled) {
            googleHomeToggle.setState(1);
        } else {
            googleHomeToggle.setState(0);
        }
        setAccountOptionsEnabled(googleHomeEnabled);

        // Must follow the rename-row visibility set above, because updateSetupTitle reads it to
        // decide whether to collapse the system-options row.
        updateSetupTitle();

        // set scroll state vars
        if (systemOptionsLayout.getVisibility() == View.VISIBLE){
            // Captures whether updateSetupTitle left the system-options row visible, which gates
            // the scroll listener.
            systemOptionsVisible = true;
        } else {
            systemOptionsVisible = false;
        }
    }

    /**
     * Collapses the system-options row when both the rename row and the MyComfort block are gone,
     * and sets the aircon title only if the row survives. This method never makes the row visible
     * again.
     */
    private void updateSetupTitle(){

        if ((renameAirconLayout.getVisibility() == View.GONE) &&
                (myComfortLayout.getVisibility() == View.GONE)){
            systemOptionsLayout.setVisibility(View.GONE);
        }

        if (systemOptionsLayout.getVisibility() == View.VISIBLE){
            setupTitleText.setText(getContext().getResources().getString(R.string.advancedSetupTitleStringAirCon));
        }
    }

    /**
     * Moves to the next option, wrapping around. For example, 5 matches index 1 and becomes 10. 15
     * matches the last index, wraps, and becomes 2. A value of 7 that is not in the list becomes
     * 10, the first larger option. A value above 15, such as 20, finds no match, stays at index 0
     * and becomes 2.
     */
    private void cycleGarageReminderTime() {

        int selectedOption = 0;

        for (int i = 0; i < GARAGE_REMINDER_OPTIONS.length; i++) {
            // The Integer entry is unboxed, so this is a numeric comparison, not a reference
            // comparison.
            if (GARAGE_REMINDER_OPTIONS[i] == garageReminderMinutes) {
                selectedOption = i + 1;
                break;

            } else if (GARAGE_REMINDER_OPTIONS[i] > garageReminderMinutes) {
                selectedOption = i;
                break;
            }
        }

        // Reached only after matching the last option, where i + 1 runs past the end of the array.
        if (selectedOption >= GARAGE_REMINDER_OPTIONS.length) {
            selectedOption = 0;
        }

        garageReminderMinutes = GARAGE_REMINDER_OPTIONS[selectedOption];
        showGarageReminderTime(garageReminderMinutes);

        // Writes the new time, pushes the system data, and broadcasts an update so registered
        // receivers refresh.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.masterData.system.garageDoorReminderWaitTime = garageReminderMinutes;
            store.pushSystem(getActivity());

            Intent dataChangedIntent = new Intent("com.renrilin.advantage.systemDataUpdate");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dataChangedIntent);
        }
    }

    /**
     * Hides rows the store's app revision or the enabled features cannot support, then resizes the
     * MyComfort block. It must run after onCreateView has bound myComfortLayout, hueSensorsLayout
     * and garageReminderLayout.
     */
    private void hideUnsupportedOptions(View view) {

        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            // Java precedence groups this as (revision present and at most 15.522) or MY_COMFORT
            // unavailable. For example, revision "15.5" hides the block, while "16.0" keeps it if
            // the feature is available. myAppRev must parse as a double.
            if ((store.masterData.system.myAppRev != null) && (Double.parseDouble(store.masterData.system.myAppRev) <= 15.522)
                    || !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_COMFORT)) {
                view.findViewById(R.id.layoutMyComfort).setVisibility(View.GONE);
                view.findViewById(R.id.titleMyComfort).setVisibility(View.GONE);
            }

            // The postcode row is needed by either events or sunset, so it hides only when both
            // are unavailable.
            if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS) && !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_SUNSET)) {
                view.findViewById(R.id.layoutPostcode).setVisibility(View.GONE);
            }

            if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.PHILIPS_HUE)) {
                hueSensorsLayout.setVisibility(View.GONE);
            }

            if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE)) {
                garageReminderLayout.setVisibility(View.GONE);
            }
        }

        // Hiding this title also lowers the row count taken below.
        if (!AirconSupport.isAutoFanAvailableAa()) {
            view.findViewById(R.id.fanSpeedTitle).setVisibility(View.GONE);
            view.findViewById(R.id.btnToggleMyAutoFanSpeed).setVisibility(View.GONE);
        }

        //// My Comfort
        int height = 0;

        // Counts the option rows still visible inside the My Comfort block and sizes
        // myComfortLayout to one, two or three item heights. With zero rows the height is left as
        // inflated. This relies on the visibility set earlier in onCreateView() and above, so the method must
        // run after those steps.
        if (view.findViewById(R.id.temperatureControlMyComfortTitle).getVisibility() == View.VISIBLE) {
            height++;
        }

        if (view.findViewById(R.id.quietNightModeTitle).getVisibility() == View.VISIBLE) {
            height++;
        }

        if (view.findViewById(R.id.fanSpeedTitle).getVisibility() == View.VISIBLE) {
            height++;
        }

        // Maps the count of visible rows to a fixed height dimension. For example, with quiet
        // night and fan speed visible but comfort temperature hidden, the count is 2 and the
        // double height is used.
        switch (height) {

            case 1:
                ViewGroup.LayoutParams singleParms = myComfortLayout.getLayoutParams();
                singleParms.height = getResources().getDimensionPixelSize(R.dimen.advanced_setup_item_height);
                break;

            case 2:
                ViewGroup.LayoutParams doubleParms = myComfortLayout.getLayoutParams();
                doubleParms.height = getResources().getDimensionPixelSize(R.dimen.advanced_setup_item_height_double);
                break;

            case 3:
                ViewGroup.LayoutParams tripleParms = myComfortLayout.getLayoutParams();
                tripleParms.height = getResources().getDimensionPixelSize(R.dimen.advanced_setup_item_height_triple);
                break;

            default:
                break;
        }

        // Needed so that a changed layout-params height takes effect.
        myComfortLayout.requestLayout();
    }

    /**
     * Reuses the snapshot-edit dialog layout with its program button hidden. Any earlier dialog is
     * dismissed first, so clearAccountsDialog never leaks an open dialog.
     */
    private void showClearAccountsDialog() {

        dismissClearAccountsDialog();

        clearAccountsDialog = new Dialog(getContext());
        clearAccountsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clearAccountsDialog.setContentView(R.layout.dialog_snapshot_edit);
        clearAccountsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final TextView title = clearAccountsDialog.findViewById(R.id.dialog_title);
        title.setText("clear Google Home / Amazon Alexa accounts");

        final Button deleteButton = clearAccountsDialog.findViewById(R.id.btnDelete);
        deleteButton.setVisibility(View.VISIBLE);

        final Button programButton = clearAccountsDialog.findViewById(R.id.btnEditProgram);
        programButton.setVisibility(View.GONE);

        final TextView desc = clearAccountsDialog.findViewById(R.id.renameDescription);
        desc.setText("this will unlink all devices, are you sure?");

        // Delete
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is closed before unlinking, so its views are gone before the account
                // state changes.
                hideClearAccountsDialog();

                unlinkAllAccounts();
            }

        });

        // Restore
        final Button restoreButton = clearAccountsDialog.findViewById(R.id.btnCancel);

        // The dialog opens only after the Google Home toggle was switched off, so this flip
        // normally turns it back on.
        restoreButton.setText("cancel");
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideClearAccountsDialog();

                if (googleHomeToggle.getState() == 1) {
                    googleHomeToggle.setState(0);
                } else {
                    googleHomeToggle.setState(1);
                }
            }
        });

        // Touches outside the dialog do not close it. The back key cancels it as the cancel
        // button does.
        clearAccountsDialog.setCanceledOnTouchOutside(false);
        clearAccountsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Routes back-key cancellation through the cancel button's handler, so the toggle
                // is reverted in the same way.
                restoreButton.performClick();
            }
        });
        clearAccountsDialog.show();
    }

    /**
     * Nulling the field lets the next show call start fresh and lets a repeated call do nothing.
     */
    private void dismissClearAccountsDialog() {

        if (clearAccountsDialog != null) {
            clearAccountsDialog.dismiss();
            clearAccountsDialog = null;
        }
    }

    /**
     * Same effect as dismissClearAccountsDialog. The dialog buttons call this one.
     */
    private void hideClearAccountsDialog() {

        dismissClearAccountsDialog();
    }

    /**
     * Unpairs through FirebaseComms and zeroes both the text and the store counter. Without an
     * instance those are left unchanged, but the account options are still disabled and the Google
     * Home setting is still stored as off.
     */
    private void unlinkAllAccounts() {
        FirebaseComms firebaseComms = FirebaseComms.getInstance();
        if (firebaseComms != null) {
            firebaseComms.unpairAllGoogleHomeAccounts();

            pairedAccountsCountText.setText("0");

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.counter.set(0);

            }
        }

        setAccountOptionsEnabled(false);

        AppSettings.setGoogleHomeEnabled(getContext(), false);

    }

    /**
     * Closes code entry only when it is open. It does not show the enter button again; onClick
     * decides that separately.
     */
    private void hideActivationKeyboard() {

        if (activationCodeVisible) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activationCodeEdit.getWindowToken(), 0);

            activationCodeEdit.setVisibility(View.GONE);
            activationCodeVisible = false;
        }
    }

    /**
     * Enables or disables the paired-accounts title, count and add button together, dimming them
     * to 0.3 alpha when disabled.
     */
    private void setAccountOptionsEnabled(boolean enabled) {

        pairedAccountsTitle.setEnabled(enabled);
        pairedAccountsCountText.setEnabled(enabled);
        addGoogleHomeButton.setEnabled(enabled);

        if (enabled) {
            pairedAccountsTitle.setAlpha(1.0f);
            pairedAccountsCountText.setAlpha(1.0f);
            addGoogleHomeButton.setAlpha(1.0f);

        } else {
            pairedAccountsTitle.setAlpha(0.3f);
            pairedAccountsCountText.setAlpha(0.3f);
            addGoogleHomeButton.setAlpha(0.3f);
        }
    }

    /**
     * The parameter shadows the field of the same name. For example, 10 is shown as "10 mins".
     */
    private void showGarageReminderTime(int garageReminderMinutes) {

        StringBuilder builder = new StringBuilder();
        builder.append(garageReminderMinutes);
        builder.append(" mins");
        garageReminderButton.setText(builder.toString());
    }

    /**
     * Binds widgets, attaches listeners and sets initial visibility. Later calls can override
     * earlier ones for the same view, so hideUnsupportedOptions runs last, after every visibility
     * that its row count reads has been set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_advanced_setup, container, false);

        // Every later check against FragmentAirconsSetup in onCreateView() and onResume() reads this tag.
        currentFragmentTag = AppSettings.getLastSetupFragment();

        // Activation code
        activationCodeLayout = view.findViewById(R.id.layoutActivationCode);
        activationCodeEdit = view.findViewById(R.id.editActivationCode);
        // Lets the Done key on the soft keyboard submit the activation code, through
        // onEditorAction.
        activationCodeEdit.setOnEditorActionListener(this);

        // touch handler to close the activation keypad
        view.setOnTouchListener(this);

        // onClick treats this button specially, so pressing it opens code entry instead of closing
        // it.
        enterActivationCodeButton = view.findViewById(R.id.btnEnterActivationCode);
        enterActivationCodeButton.setOnClickListener(this);

        // Rename Aircon

        renameAirconLayout = view.findViewById(R.id.layoutRenameAircon);
        // Each button below shares the single onClick dispatcher, which switches on the view id.
        Button renameAirconButton = view.findViewById(R.id.btnRenameAircon);
        renameAirconButton.setOnClickListener(this);
        airconNameText = view.findViewById(R.id.airconNameValueText);

        // Time and Date
        Button setTimeButton = view.findViewById(R.id.btnSetTime);
        setTimeButton.setOnClickListener(this);
        final TextView timeAndDateText = view.findViewById(R.id.timeAndDateValueText);

        // Same id as systemOptionsLayout, bound again here for scroll detection.
        systemOptionsTitleLayout = view.findViewById(R.id.titleOptionsForSystem);
        // Setup view for scroll detection
        scrollView = view.findViewById(R.id.scrollView);

        // add a viewTreeObserver to the scrollView so changes in scroll state can be detected
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // When the system-options row is not visible, titles are left alone and only the
                // percentage is logged.
                if (systemOptionsVisible){
                    // Fully in view restores the saved title and shows the row. Otherwise the row
                    // is made invisible, the current title is saved once, and the general title is
                    // shown.
                    if (isViewFullyInScroll(systemOptionsTitleLayout)) {
                        Log.d(TAG, "titleOptionsForSystemLayout visible???");
                        if ((savedTitle != null)&&( ! savedTitle.equals(""))){
                            setupTitleText.setText(savedTitle);
                        }
                        systemOptionsTitleLayout.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(TAG, "titleOptionsForSystemLayout not visible!!!");
                        systemOptionsTitleLayout.setVisibility(View.INVISIBLE);

                        // save overall title state
                        if ((savedTitle == null) || (savedTitle.equals(""))){
                            savedTitle = setupTitleText.getText().toString();
                            Log.d(TAG, "titleSaved = " + savedTitle);
                        }
                        setupTitleText.setText(R.string.advancedSetupTitleString);
                    }
                }

                // Logging only. getVisiblePercent returns -1 when the view is not shown.
                Log.d(TAG, "option visible percent:" + getVisiblePercent(systemOptionsTitleLayout));
            }
        });

            // Actual temps
        final ConstraintLayout actualTempsLayout = view.findViewById(R.id.layoutActualTemps);

        // The empty branch keeps the row visible: the service or supported app version, not
        // zone10, and on aircon setup. In every other case it is hidden, except in anywair builds.
        if ((HardwareDetector.isAaserviceInstalled(getContext()) || AirconSupport.isAppVersionSupported()) && !ActivityMain.getAppPackageName().contains("zone10")
                && currentFragmentTag.contains("FragmentAirconsSetup")) {

        } else if (!AppUtils.isAnywair()) {
            actualTempsLayout.setVisibility(View.GONE);
        }

        // Uses the settings colour scheme instead of the mode colour, like the other settings
        // toggles.
        actualTempsToggle = view.findViewById(R.id.btnToggleActualTemps);
        actualTempsToggle.setOverrideBackgroundModeColourEnabled(true);
        actualTempsToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.setting);
        actualTempsToggle.setOnChangeListener(this);

            // My Place

        garageReminderLayout = view.findViewById(R.id.layoutGarageReminder);
        hueSensorsLayout = view.findViewById(R.id.layoutHueSensors);
        garageReminderButton = view.findViewById(R.id.btnGarageReminder);

        // Without the service both My Place rows are hidden. With it, the garage row needs a
        // garage item in the thing store, and only then does the button get a click listener.
        if (!HardwareDetector.isAaserviceInstalled(getContext())) {
            garageReminderLayout.setVisibility(View.GONE);
            hueSensorsLayout.setVisibility(View.GONE);

        } else {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();

                String id = store.stores.thingStore.getFirstGarageItemIdFromTheItemList();
                if (id == null) {
                    garageReminderLayout.setVisibility(View.GONE);

                } else {
                    garageReminderLayout.setVisibility(View.VISIBLE);
                    garageReminderButton.setOnClickListener(this);
                }
            }
        }

        // My comfort
        final ConstraintLayout myComfortTitleLayout = view.findViewById(R.id.titleMyComfort);
        // MyComfort block whose height hideUnsupportedOptions later sets from its visible rows.
        myComfortLayout = view.findViewById(R.id.layoutMyComfort);
        setupTitleText = view.findViewById(R.id.advancedSetupOptionsTitle);
        // Same view as systemOptionsTitleLayout.
        systemOptionsLayout = view.findViewById(R.id.titleOptionsForSystem);
        View separatorGlobal = view.findViewById(R.id.separatorGlobal);
        // Outside aircon setup the system options, MyComfort title, MyComfort block and separator
        // are hidden. In the ezone variant on aircon setup, only the system options and separator
        // are hidden.
        if (!currentFragmentTag.contains("FragmentAirconsSetup")){
            // only display appropriate title for global options
            setupTitleText.setText(getString(R.string.advancedSetupTitleString));
            systemOptionsLayout.setVisibility(View.GONE);
            myComfortTitleLayout.setVisibility(View.GONE);
            // get rid of redundant layouts
            myComfortLayout.setVisibility(View.GONE);

            separatorGlobal.setVisibility(View.GONE);
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            setupTitleText.setText(getString(R.string.advancedSetupTitleString));
            systemOptionsLayout.setVisibility(View.GONE);
            separatorGlobal.setVisibility(View.GONE);
        }

        quietNightToggle = view.findViewById(R.id.btnToggleQuietNightMode);
        quietNightToggle.setOnChangeListener(this);

        fanSpeedToggle = view.findViewById(R.id.btnToggleMyAutoFanSpeed);
        fanSpeedToggle.setOnChangeListener(this);

        // My Comfort
        comfortTempTitle = view.findViewById(R.id.temperatureControlMyComfortTitle);
        comfortTempLayout = view.findViewById(R.id.temperatureControlMyComfortLayout);

        // The comfort-temperature row needs a valid MyZone and the aircon setup screen. The
        // receiver can later show it again if MyZone becomes valid.
        if (!AirconSupport.isMyZoneValid() || !currentFragmentTag.contains("FragmentAirconsSetup")) {
            comfortTempTitle.setVisibility(View.GONE);
            comfortTempLayout.setVisibility(View.GONE);
        }

        // MyZone, climate control (cc) and MyMode buttons form the exclusive comfort choice.
        myComfortMyZoneButton = view.findViewById(R.id.myComfort_myzone_btn);
        // MyZone is the default choice until onResume() applies the stored mode.
        myComfortMyZoneButton.setChecked(true);
        myComfortMyZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    // Each button writes both flags, so at most one of climate control and auto
                    // mode is enabled. onResume() and the receiver check climate control first.
                    store.setClimateControlModeEnabled(getContext(), store.getSelectedAirconKey(), false);
                    store.setAutoModeEnabled(getContext(), store.getSelectedAirconKey(), false);
                    myComfortMyZoneButton.setChecked(true);
                    myComfortCoolingButton.setChecked(false);
                    myComfortMyModeButton.setChecked(false);
                }
            }
        });

        // Selects climate control: climate control on, auto off.
        myComfortCoolingButton = view.findViewById(R.id.myComfort_cc_btn);
        myComfortCoolingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    store.setClimateControlModeEnabled(getContext(), store.getSelectedAirconKey(), true);
                    store.setAutoModeEnabled(getContext(), store.getSelectedAirconKey(), false);
                    myComfortCoolingButton.setChecked(true);
                    myComfortMyZoneButton.setChecked(false);
                    myComfortMyModeButton.setChecked(false);
                }
            }
        });

        // Selects MyMode: auto on, climate control off.
        myComfortMyModeButton = view.findViewById(R.id.myComfort_mymode_btn);
        myComfortMyModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    store.setClimateControlModeEnabled(getContext(), store.getSelectedAirconKey(), false);
                    store.setAutoModeEnabled(getContext(), store.getSelectedAirconKey(), true);
                    myComfortCoolingButton.setChecked(false);
                    myComfortMyZoneButton.setChecked(false);
                    myComfortMyModeButton.setChecked(true);
                }
            }
        });

        //// Google Home
        ConstraintLayout googleHomeLayout = view.findViewById(R.id.layoutGoogleHome);

        // Provisional. The check below sets the final visibility of this layout.
        if (!HardwareDetector.isAaserviceInstalled(getContext())) {
            googleHomeLayout.setVisibility(View.GONE);

        } else {
            googleHomeLayout.setVisibility(View.VISIBLE);
        }

        // The listener is attached only in the branch below where the Google Home row stays
        // visible.
        googleHomeToggle = view.findViewById(R.id.btnToggleGoogleHome);
        googleHomeToggle.setOverrideBackgroundModeColourEnabled(true);
        googleHomeToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.setting);

        addGoogleHomeButton = view.findViewById(R.id.btnAddGoogleHome);

        // Hide google home unless relevant
        if (!HardwareDetector.isAaserviceInstalled(getContext())
                || !(ActivityMain.getAppPackageName().contains("myair5") || ActivityMain.getAppPackageName().contains("ezone"))) {
            // The row stays only with the service installed and a myair5 or ezone package.
            // Otherwise neither the toggle nor the add button gets a listener.
            googleHomeLayout.setVisibility(View.GONE);

        } else {

            googleHomeLayout.setVisibility(View.VISIBLE);
            googleHomeToggle.setOnChangeListener(this);
            addGoogleHomeButton.setOnClickListener(this);
        }

        // Both are dimmed together by setAccountOptionsEnabled.
        pairedAccountsTitle = view.findViewById(R.id.pairedAccountsTitle);
        pairedAccountsCountText = view.findViewById(R.id.noOfPairedAccountsValueText);

        //// Tech Setup
        final ConstraintLayout techSetupLayout = view.findViewById(R.id.layoutTechSetup);

        // Tech setup needs the service installed without a config present. It uses an exact match
        // on the last setup screen name, where other checks use contains.
        if (HardwareDetector.isAaserviceInstalled(getContext()) && !HardwareDetector.isAaconfigPresent(getContext())
                && !AppSettings.getLastSetupFragment().equals("FragmentAirconsSetup")) {
            techSetupLayout.setVisibility(View.VISIBLE);

            Button techSetupButton = view.findViewById(R.id.btnTechSetup);
            techSetupButton.setOnClickListener(this);

        } else {
            // INVISIBLE, unlike GONE, keeps the separator's space in the layout.
            view.findViewById(R.id.separatorGoogleHome).setVisibility(View.INVISIBLE);
            techSetupLayout.setVisibility(View.GONE);
        }

        Button backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        // Listener attached regardless of visibility. A hidden row simply cannot be clicked.
        Button hueSensorsButton = view.findViewById(R.id.btnHueSensors);
        hueSensorsButton.setOnClickListener(this);

        final ConstraintLayout postcodeLayout = view.findViewById(R.id.layoutPostcode);
        postcodeText = view.findViewById(R.id.postcodeValueText);

        // The postcode row is first tied to the service. hideUnsupportedOptions may still hide it
        // based on features.
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            postcodeLayout.setVisibility(View.VISIBLE);
            Button postcodeButton = view.findViewById(R.id.btnPostcode);
            postcodeButton.setOnClickListener(this);

        } else {
            postcodeLayout.setVisibility(View.GONE);
        }

        // Binds the toggle with the settings colour scheme and the onToggled listener.
        fanSpeedToggle = view.findViewById(R.id.btnToggleMyAutoFanSpeed);
        fanSpeedToggle.setOverrideBackgroundModeColourEnabled(true);
        fanSpeedToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.setting);
        fanSpeedToggle.setOnChangeListener(this);

        // Binds the toggle with the settings colour scheme and the onToggled listener.
        quietNightToggle = view.findViewById(R.id.btnToggleQuietNightMode);
        quietNightToggle.setOverrideBackgroundModeColourEnabled(true);
        quietNightToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.setting);
        quietNightToggle.setOnChangeListener(this);

        alexaToggle = view.findViewById(R.id.btnToggleAlexa);
        alexaToggle.setOverrideBackgroundModeColourEnabled(true);
        alexaToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.BackgroundScheme.setting);
        alexaToggle.setOnChangeListener(this);

        // hide unsupported options
        hideUnsupportedOptions(view);

        // Returned with every widget bound, so onResume can fill in values.
        return view;
    }

    /**
     * Dispatches on the toggle id and reads the new state from the toggle itself (1 on, 0 off).
     */
    @Override
    public void onToggled(ViewPowerToggleButton view) {

        switch (view.getId()) {


            case R.id.btnToggleActualTemps:

                // Sets showMeasuredTemp, pushes the system data, and broadcasts an update.
                if (actualTempsToggle.getState() == 1) {

                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.masterData.system.showMeasuredTemp = true;
                        store.pushSystem(getActivity());

                        Intent dataChangedIntent = new Intent("com.renrilin.advantage.systemDataUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dataChangedIntent);
                    }

                } else {

                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.masterData.system.showMeasuredTemp = false;
                        store.pushSystem(getActivity());

                        Intent dataChangedIntent = new Intent("com.renrilin.advantage.systemDataUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dataChangedIntent);
                    }
                }
                break;

            case R.id.btnToggleMyAutoFanSpeed:

                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();

                    // Auto fan is stored per selected aircon, not in the system data.
                    if (fanSpeedToggle.getState() == 1) {
                        store.setAaAutoFanModeEnabled(getContext(), store.getSelectedAirconKey(), true);

                    } else {
                        store.setAaAutoFanModeEnabled(getContext(), store.getSelectedAirconKey(), false);
                    }
                }
                break;

            case R.id.btnToggleQuietNightMode:

                // Quiet night is also stored per selected aircon.
                if (quietNightToggle.getState() == 1) {

                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.setQuietNightModeEnabled(getContext(), store.getSelectedAirconKey(), true);
                    }
                } else {

                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.setQuietNightModeEnabled(getContext(), store.getSelectedAirconKey(), false);
                    }
                }
                break;

            case R.id.btnToggleGoogleHome:

                // On enables the account controls and saves the setting.
                if (googleHomeToggle.getState() == 1) {
                    setAccountOptionsEnabled(true);
                    AppSettings.setGoogleHomeEnabled(getContext(), true);

                } else {

                    // Off in VAMS builds changes nothing here. Otherwise a paired count above 0
                    // asks for confirmation, and a count of 0 unlinks straight away.
                    if (!AppUtils.isVams()) {

                        // Don't display if no accounts are paired
                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();

                            if (store.counter.get() > 0) {
                                showClearAccountsDialog();

                            } else {
                                unlinkAllAccounts();
                            }
                        }
                    }
                }
                break;
        }
    }

    ////  Edit text listener (Activation Code)
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the Done action submits. A 4-character code is sent with the unlock action and
        // hides the row; any other length brings the enter button back. The field closes in both
        // cases.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String activationCode = activationCodeEdit.getText().toString();

            if (activationCode.length() == 4) {
                AirconSupport.sendActivationCode(getActivity(), activationCode, AirconData.ActivationAction.unlock);
                activationCodeLayout.setVisibility(View.GONE);

            } else {
                enterActivationCodeButton.setVisibility(View.VISIBLE);
            }

            activationCodeEdit.setVisibility(View.GONE);
            activationCodeVisible = false;
        }
        // Returning false reports the action as not consumed.
        return false;
    }

    //// View.OnClickListener

    @Override
    public void onClick(View view) {

        // Two passes. First, any click except the enter-code button closes code entry and shows
        // the enter button again when eligible. Second, the click is dispatched to its action.
        switch (view.getId()) {

            case R.id.btnEnterActivationCode:
                // Don't hide keyboard if clicking show
                break;

            default:
                hideActivationKeyboard();

                if ((AirconSupport.getActivationCodeStatus().getValue() > AirconData.ActivationCodeStatus.noCode.getValue()) && HardwareDetector.isAaserviceInstalled(getContext())) {
                    enterActivationCodeButton.setVisibility(View.VISIBLE);
                }
                break;
        }

        switch (view.getId()) {

            case R.id.btnEnterActivationCode:

                // allow code entry rather than buttons
                if (AirconSupport.getActivationCodeStatus().getValue() > AirconData.ActivationCodeStatus.noCode.getValue()) {
                    // Swaps the button for an emptied, focused field and asks for the keyboard.
                    enterActivationCodeButton.setVisibility(View.GONE);
                    activationCodeEdit.setVisibility(View.VISIBLE);
                    activationCodeVisible = true;
                    activationCodeEdit.setText("");
                    activationCodeEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(activationCodeEdit, InputMethodManager.SHOW_IMPLICIT);
                    // The window stops resizing for the keyboard while the code is entered. onPause()
                    // sets it back to adjust-resize.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;

            case R.id.btnRenameAircon:
                // Navigates through the main activity by screen name, as the other navigation
                // buttons do.
                AppUtils.forwardToMain(getActivity(), "FragmentRenameAircon", 0);
                break;

            case R.id.btnSetTime:
                restoreScreenState();
                openDateSettings();
                break;

            case R.id.btnAddGoogleHome:
                AppUtils.forwardToMain(getActivity(), "FragmentGoogleHome", 0);
                break;

            case R.id.btnTechSetup:
                AppUtils.forwardToMain(getActivity(), "FragmentTechSetupPassword", 0);
                break;

            case R.id.btnHueSensors:
                AppUtils.forwardToMain(getActivity(), "FragmentSetupHueSensors", 0);
                break;

            case R.id.btnPostcode:
                AppUtils.forwardToMain(getActivity(), "FragmentSetLocation", 0);
                break;

            case R.id.btnBack:
                openHelpPage();
                break;

            case R.id.btnGarageReminder:
                // Moves to the next reminder option and saves it to the store.
                cycleGarageReminderTime();
                break;

            default:
                break;
        }
    }

    //// View.OnTouch

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Close activation code keyboard on screen touch
        if (activationCodeVisible && (activationCodeEdit.getVisibility() == View.VISIBLE)) {
            // Closes code entry when the root view is touched. Returning false lets the touch
            // carry on to normal handling.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activationCodeEdit.getWindowToken(), 0);

            activationCodeEdit.setVisibility(View.GONE);
            enterActivationCodeButton.setVisibility(View.VISIBLE);
            activationCodeVisible = false;
        }
        return false;
    }

    /**
     * Visible area as a percentage of full size. For example, a 100x50 view with 100x25 on screen
     * gives 50. A zero-size view divides by 0.0, and the cast turns NaN into 0 and Infinity into
     * Integer.MAX_VALUE.
     */
    private static int getVisiblePercent(View v) {
        if (v.isShown()) {
            Rect r = new Rect();
            v.getGlobalVisibleRect(r);
            double sVisible = r.width() * r.height();
            double sTotal = v.getWidth() * v.getHeight();
            return (int) (100 * sVisible / sTotal);
        } else {
            return -1;
        }
    }

    /**
     * The drawing rect is the scroll view's current viewport in content coordinates, and getY is
     * the view's position within its parent. For example, a viewport from 300 to 1100 and a view
     * at y 250 with height 80 gives false.
     */
    private boolean isViewFullyInScroll(View view){
        Rect sc = new Rect();

        scrollView.getDrawingRect(sc);

        float v1 = view.getY();
        float v2 = view.getHeight() + v1;

        Log.d(TAG, "top = "+v1+", sc.top = "+sc.top+", bottom = "+v2+", sc.bot = "+sc.bottom);

        return ((sc.top <= v1) && (sc.bottom >= v2));
    }

}
