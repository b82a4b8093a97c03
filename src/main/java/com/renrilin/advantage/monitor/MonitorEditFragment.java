/*
 * Edits one monitor held in the shared MonitorEditStore, a rule made of trigger events (suburb,
 * zone and Hue temperature, good PV weather, motion sensors, garage door), actions (notification
 * with an optional phone number, an auto action, launching an app) and a schedule of active days
 * with start and end times. onCreateView binds the views and sends most view clicks to the single
 * onClick switch. onResume copies the store's editMonitorData into the views through
 * populateEvents, populateActions and populateMonitor, and each later click writes its change
 * straight back into that same object under a lock on MasterStore.class. Saving validates, posts
 * the object as JSON in a setMonitor request and updates or adds it in MonitorStore; deleting
 * posts or removes it in a similar way. Dialogs, a layout listener for phone field focus and the
 * window's soft input mode are created and released across onCreateView, onPause and
 * onDestroyView.
 */
package com.renrilin.advantage.monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProviders;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.cache.AppItemViewModel;
import com.renrilin.advantage.model.ActionsData;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.EventsData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.model.SceneStore2;
import com.renrilin.advantage.model.SensorData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;

import com.google.gson.Gson;

/**
 * Implements OnClickListener so one onClick switch on the view id serves the section touch areas,
 * checkboxes, day toggles and the time picker's OK button, and OnTimeChangedListener so both
 * pickers refresh the next-day hint. The enable and disable toggles and the dialog buttons other
 * than the picker's OK button use their own anonymous listeners instead. Every handler that
 * changes the monitor writes into editMonitorData while holding the MasterStore.class lock, and
 * the UI mirror fields below are kept in step with those store fields.
 */
public class MonitorEditFragment extends BaseFragment implements
View.OnClickListener,
TimePicker.OnTimeChangedListener


{

    /**
     * At most one dialog of each kind is built at a time, because the show methods only create a
     * new Dialog when the field is null or not showing. The dismiss helpers set these fields back
     * to null, so a field that is non-null means a dialog object exists for that purpose.
     */
    private Dialog timePickerDialog;
    private Dialog deleteDialog;
    private Dialog saveErrorDialog;

    /**
     * Touch area over the start/stop time edit button. showMonitorEnabled disables it together
     * with the days layout when the monitor is off, so the schedule cannot be edited while
     * disabled.
     */
    private ViewUserTouchArea startStopTimeTouchArea;
    private LinearLayout daysLayout;
    /**
     * Seven toggles in dayButtonIds order, Monday first. onCreateView gives each one its position
     * plus one as its tag, and onClick turns that tag into an activeDays bit.
     */
    private ToggleButton[] dayToggleButtons;
    private ConstraintLayout startStopTimeLayout;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Shown only when populateEvents has shown the motion sensor or the garage door section, and
     * hidden otherwise.
     */
    private TextView multipleOccurrenceText;

    /**
     * Auto action controls. While the auto action checkbox is clear, the touch area is disabled
     * and the button and pencil are dimmed to 0.3 alpha. Both onClick and populateActions apply
     * this rule.
     */
    private ViewUserTouchArea autoActionTouchArea;
    private CheckBox autoActionCheckbox;
    private LinearLayout autoActionButton;
    private ConstraintLayout autoActionPencil;

    /**
     * Its checked state is mirrored into actions.notificationEnabled by onClick, and
     * updateNotificationVisibility reads it to choose between the add button and the phone number
     * row.
     */
    private CheckBox notificationCheckbox;
    private Button addPhoneNumberButton;
    private Group phoneNumberGroup;
    private EditText phoneNumberEdit;
    private LinearLayout removePhoneNumberButton;
    /**
     * Styled with the same round button backgrounds as the other touch areas; a click clears the
     * stored phone number and hides the number row.
     */
    private ViewUserTouchArea removePhoneNumberTouchArea;

    private WebView helpWebView;
    private LinearLayout helpWebviewLayout;

    /**
     * Supplies the installed app list as LiveData. It is created in onCreateView and observed in
     * onResume only when the MY_APP feature is available.
     */
    private AppItemViewModel monitorViewModel;

    /**
     * Cycle order for the light level button. Index 0 means no light level condition, and any
     * other entry is written into the store as the name string itself. updateMotionSensorsUi
     * matches the stored string back against this array, so an entry whose text changes no longer
     * matches values saved earlier.
     */
    private static final String[] lightLevelNames = { "any level", "dark", "dim", "cosy", "normal", "bright" };
    /**
     * Sensor checkboxes keyed by their 1-based position, filled by mapSensorCheckbox. The key
     * equals the tag set on the checkbox, so onClick can find the box from its tag.
     */
    private final SparseArray<CheckBox> sensorCheckboxes = new SparseArray<>(10);
    /**
     * Sensor ids in the order populateEvents labelled the checkboxes, so the checkbox tagged n
     * shows sensorIds.get(n - 1). The list is cleared and rebuilt each time that section is
     * populated.
     */
    private ArrayList<String> sensorIds = new ArrayList<>();
    /**
     * UI mirror of the store's light level. The value is an index into lightLevelNames, wraps from
     * 5 back to 0 on each button press, and is recomputed from the stored name by
     * updateMotionSensorsUi.
     */
    private int lightLevelIndex = 0;
    /**
     * UI mirror of motionSensorLightLevelEqualOrBelowSelected. true shows below and false shows
     * above.
     */
    private boolean lightLevelBelow = true;

    private CheckBox onMotionCheckbox;
    private CheckBox onNoMotionCheckbox;
    /**
     * Copy of the store's no motion delay in minutes. cycleNoMotionDelay steps it, writes it back,
     * and updateNoMotionDelayText formats it.
     */
    private int noMotionDelayMinutes;
    private Button noMotionDelayButton;
    private TextView suburbTempText;
    /**
     * Temperature thresholds step by one between 0 and 50 inclusive. A null threshold is first set
     * to the default of 28 instead of being stepped, so the first press on either minus or plus
     * from null shows 28.
     */
    private static final Integer minThresholdTemp = 0;
    private static final Integer maxThresholdTemp = 50;
    private static final Integer defaultThresholdTemp = 28;
    private TextView zonesTempText;
    private TextView zonesTempDescription;

    /**
     * Monday to Sunday. Position i gets tag i + 1, so Sunday's tag 7 maps to bit 7 % 7 = 0 and
     * Monday's tag 1 maps to bit 1 of activeDays.
     */
    private static final int[] dayButtonIds = new int[]
            {
                    R.id.btnMonday,
                    R.id.btnTuesday,
                    R.id.btnWednesday,
                    R.id.btnThursday,
                    R.id.btnFriday,
                    R.id.btnSaturday,
                    R.id.btnSunday
            };

    /**
     * Package-private view fields bound in onCreateView. Each section is looked up first and its
     * children are found inside it, because several sections reuse the same child ids.
     */
    ConstraintLayout motionSensorsSection;

    CheckBox motionSensorsCheckbox;
    Group motionSettingsGroup;
    Button lightLevelButton;

    Button lightLevelRangeButton;
    Group lightLevelRangeGroup;

    ConstraintLayout garageDoorSection;
    CheckBox garageDoorCheckbox;
    ConstraintLayout garageDoorSettingLayout;
    Button garageTriggerButton;

    ConstraintLayout suburbTempSection;
    CheckBox suburbTempCheckbox;
    ConstraintLayout suburbTempSettingLayout;
    Button suburbTempTriggerButton;
    /**
     * true means the event fires above the threshold. The store keeps the inverse in
     * suburbTempBelowThresholdSelected, so writes negate this flag.
     */
    private boolean suburbTempAbove = true;

    ConstraintLayout zonesTempSection;
    CheckBox zonesTempCheckbox;
    Group zonesTempSettingGroup;
    Group zonesAirconSelectionGroup;
    Button zonesTempTriggerButton;
    /**
     * true means above. The store keeps the inverse in zoneTempBelowThresholdSelected.
     */
    private boolean zonesTempAbove = true;

    ConstraintLayout hueTempSection;
    CheckBox hueTempCheckbox;
    ConstraintLayout hueTempSettingLayout;
    Button hueTempTriggerButton;
    TextView hueTempText;
    /**
     * true means above. The store keeps the inverse in hueTempBelowThresholdSelected.
     */
    private boolean hueTempAbove = true;

    ConstraintLayout goodPvSection;
    CheckBox goodPvCheckbox;

    ConstraintLayout sendNotificationSection;
    ConstraintLayout launchMyAppSection;
    CheckBox launchMyAppCheckbox;
    Button selectMyAppButton;
    /**
     * Set when the add phone button is pressed. The layout listener consumes it on the next global
     * layout, once the phone group is visible, and focuses the field and raises the keyboard.
     */
    private boolean pendingPhoneFocus;
    /**
     * Set by updatePhoneNumberViews(true). The layout listener consumes it to focus the field and
     * put the cursor at the end without showing the keyboard. When both flags are set, focus is
     * handled first and selection waits for a later layout pass.
     */
    private boolean pendingPhoneSelect;
    /**
     * Key of the first aircon found with a zone whose type is non-null and not 0, set by
     * populateEvents. updateZonesTempUi uses it as the zone temperature event's aircon when none
     * is chosen or when there is only one aircon.
     */
    private String defaultAirconId;

    private EditText monitorNameEdit;
    private ToggleButton helpToggle;
    private ToggleButton enableToggle;
    private ToggleButton disableToggle;
    /**
     * Aircon selection checkboxes keyed by 1-based position 1 to 4. updateZonesTempUi labels them
     * in aircons key order, and selectAircon treats them as a radio group.
     */
    private final SparseArray<CheckBox> zoneCheckboxes = new SparseArray<>(4);
    /**
     * Mirrors events.garageDoorTrigger, where true means onGarageOpened. updateGarageDoorUi sets
     * it from the store and onClick flips it.
     */
    private boolean garageDoorOpened = false;
    /**
     * Apps from the view model whose isShown() is true. The onResume observer rebuilds this list
     * on every update.
     */
    private ArrayList<AppItem> installedApps = new ArrayList<>();
    /**
     * Index into installedApps for the app shown on the select button. It wraps to 0 after the
     * last app and is reset to 0 whenever the list is rebuilt.
     */
    private int selectedAppIndex = 0;
    /**
     * Kept so that onDestroyView can unregister the phone focus listener created in onCreateView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener phoneLayoutListener;

    // text for garage door opened or closed
    private void updateGarageTriggerText() {
        // Only reads the flag. Callers set garageDoorOpened and the store's garageDoorTrigger
        // themselves, in either order.
        if (garageDoorOpened) {
            garageTriggerButton.setText("opened");
        } else {
            garageTriggerButton.setText("closed");
        }
    }

    // set launch MyApp enabled flag and update UI
    private void setLaunchMyAppEnabled(boolean enabled) {
        // The store write and the UI refresh share one lock so updateLaunchMyAppUi sees the new
        // flag. The caller must toggle the checkbox first, because updateLaunchMyAppUi decides
        // visibility from isChecked and not from the stored flag.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.monitorEditStore.editMonitorData.actions.launchMyAppEnabled = enabled;
            updateLaunchMyAppUi(masterStore);
        }
    }

    // text for temperature above or below
    private void setHueTempTriggerText() {
        // Only reads hueTempAbove. The hue trigger click flips that flag and stores its inverse
        // before calling this.
        if (hueTempAbove) {
            hueTempTriggerButton.setText("above");
        } else {
            hueTempTriggerButton.setText("below");
        }
    }

    /**
     * Steps through growing intervals and then wraps. Starting from the default of 2 the values
     * are 5, 10, 15, 30, 60, 120, 180, 240, 360, 480, 720, 960, 1200, 1440, and then back to 2. A
     * value that the steps never produce moves up within its band, for example 7 becomes 12.
     */
    private void cycleNoMotionDelay() {
        if (noMotionDelayMinutes < 5) {
            noMotionDelayMinutes += 3;
        } else if (noMotionDelayMinutes < 15) {
            noMotionDelayMinutes += 5;
        } else if (noMotionDelayMinutes < 30) {
            noMotionDelayMinutes += 15;
        } else if (noMotionDelayMinutes < 60) {
            noMotionDelayMinutes += 30;
        } else if (noMotionDelayMinutes < 4 * 60) {
            noMotionDelayMinutes += 60;
        } else if (noMotionDelayMinutes < 8 * 60) {
            noMotionDelayMinutes += 2 * 60;
        } else if (noMotionDelayMinutes < 24 * 60) {
            noMotionDelayMinutes += 4 * 60;
        } else {
            noMotionDelayMinutes = 2;
        }
        updateNoMotionDelayText();

        // save change
        synchronized (MasterStore.class) {
            MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
            editStore.editMonitorData.events.motionSensorTriggerDelayMinutes = noMotionDelayMinutes;
        }
    }

    // update no motion trigger delay text
    private void updateNoMotionDelayText() {
        // Below an hour the value shows as minutes, 60 to 119 shows as one hour, and larger values
        // show whole hours by integer division. For example 45 gives 45 mins, 90 gives 1 hour and
        // 480 gives 8 hours.
        String interval;
        if (noMotionDelayMinutes < 60) {
            interval = noMotionDelayMinutes + " mins";
        } else if (noMotionDelayMinutes < 2 * 60) {
            interval = "1 hour";
        } else {
            interval = noMotionDelayMinutes / 60 + " hours";
        }
        noMotionDelayButton.setText(interval);
    }

    private void updateLightLevelText() {
        // The range row is hidden for any level, dark and bright. Any level has no condition, and
        // the light level click fixes the direction itself for dark (below) and bright (above).
        // The three middle levels let the user pick the direction with the range button.
        lightLevelButton.setText(lightLevelNames[lightLevelIndex]);
        if(lightLevelNames[lightLevelIndex].equals("any level")
                || lightLevelNames[lightLevelIndex].equals("dark")
                || lightLevelNames[lightLevelIndex].equals("bright")){
            lightLevelRangeGroup.setVisibility(View.GONE);
        }else{
            lightLevelRangeGroup.setVisibility(View.VISIBLE);
        }
    }

    private void updateLightLevelRangeText() {
        // Shows only lightLevelBelow. Callers update that flag and the stored equal-or-below value
        // before calling.
        if (lightLevelBelow)
            lightLevelRangeButton.setText("below");
        else
            lightLevelRangeButton.setText("above");
    }

    // text for temperature above or below
    private void updateSuburbTempTriggerText() {
        // Reads only suburbTempAbove. updateSuburbTempUi and the trigger click set that flag
        // first.
        if (suburbTempAbove) {
            suburbTempTriggerButton.setText("above");
        } else {
            suburbTempTriggerButton.setText("below");
        }
    }

    // text for temperature above or below
    private void updateZonesTempTriggerText() {
        // Reads only zonesTempAbove. updateZonesTempUi and the trigger click set that flag first.
        if (zonesTempAbove) {
            zonesTempTriggerButton.setText("above");
        } else {
            zonesTempTriggerButton.setText("below");
        }
    }

    // validate monitor has sufficient data with which to save or return false
    private boolean validateMonitor() {
        // The first check needs at least one of the six event checkboxes and at least one of the
        // three action checkboxes to be ticked. If either group has none ticked, saving stops and
        // a single shared message is shown.
        if ((!suburbTempCheckbox.isChecked() && !zonesTempCheckbox.isChecked() && !goodPvCheckbox.isChecked() && !garageDoorCheckbox.isChecked() && !motionSensorsCheckbox.isChecked()  && !hueTempCheckbox.isChecked())
                || (!notificationCheckbox.isChecked() && !autoActionCheckbox.isChecked() && !launchMyAppCheckbox.isChecked())) {
            showSaveErrorDialog(getString(R.string.monitor_save_error_dialog_no_event_or_task_selected_message_string));
            return false;
        }

        synchronized (MasterStore.class) {
            MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            // is auto action enabled but has it actually been configured?
            if (autoActionCheckbox.isChecked() && (monitorData.actions.aircons == null || monitorData.actions.aircons.size() == 0) && (monitorData.actions.lights == null || monitorData.actions.lights.size() == 0) && (monitorData.actions.things == null || monitorData.actions.things.size() == 0)) {
                showSaveErrorDialog(getString(R.string.monitor_save_error_dialog_auto_action_not_configured_message_string));
                return false;
            }

            // are there any sensors selected?
            if (motionSensorsCheckbox.isChecked() && (monitorData.events.motionSensorsIdList == null || monitorData.events.motionSensorsIdList.size() == 0)) {
                // A null or empty sensor list fails only while the motion event is ticked; any
                // stale list kept under an unticked motion event does not matter here.
                showSaveErrorDialog(getString(R.string.monitor_save_error_dialog_no_sensors_selected_message_string));
                return false;
            }
        }
        // Reached only when every check passed. Each failure has already shown its dialog, so
        // callers just skip saving when false comes back.
        return true;
    }

    // set motion sensor enabled flag and update UI
    private void setMotionSensorEnabled(boolean enabled) {
        // Same pattern as the other set*Enabled helpers: the caller sets the checkbox first, then
        // the flag is stored and updateMotionSensorsUi refreshes the section under one lock.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.monitorEditStore.editMonitorData.events.motionSensorEnabled = enabled;
            updateMotionSensorsUi(masterStore);
        }
    }

    // show monitor enabled state in UI
    private void showMonitorEnabled(boolean enabled) {
        // A disabled monitor dims the days and start/stop layouts to 0.3 alpha, disables the day
        // toggles recursively and disables the time edit touch area. Only views change here; the
        // store's monitorEnabled flag is written by the toggle listeners.
        if (enabled) {
            daysLayout.setAlpha(1);
            startStopTimeLayout.setAlpha(1);
            setViewGroupEnabled(true, daysLayout);
            startStopTimeTouchArea.setEnabled(true);
        } else {
            daysLayout.setAlpha(0.3f);
            startStopTimeLayout.setAlpha(0.3f);
            setViewGroupEnabled(false, daysLayout);
            startStopTimeTouchArea.setEnabled(false);
        }
    }

    // set suburb temp enabled flag and update UI
    private void setSuburbTempEnabled(boolean enabled) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.monitorEditStore.editMonitorData.events.suburbTempEnabled = enabled;
            updateSuburbTempUi(masterStore);
        }
    }

    // set zones temp enabled flag and update UI
    private void setZonesTempEnabled(boolean enabled) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.monitorEditStore.editMonitorData.events.zoneTempEnabled = enabled;
            updateZonesTempUi(masterStore);
        }
    }

    // show phone number entry or add button depending on whether a phone number is enabled
    private void updatePhoneNumberViews(boolean selectText) {
        synchronized (MasterStore.class) {
            // A null enabled flag counts as off. When it is on, the stored number is copied into
            // the field only if it is non-null, otherwise the field keeps whatever text it already
            // holds.
            MonitorData monitorData = MasterStore.getInstance().stores.monitorEditStore.editMonitorData;
            if (monitorData.actions.notificationPhoneNumberEnabled != null && monitorData.actions.notificationPhoneNumberEnabled) {
                addPhoneNumberButton.setVisibility(View.GONE);
                phoneNumberGroup.setVisibility(View.VISIBLE);
                if (monitorData.actions.notificationPhoneNumber != null) {
                    phoneNumberEdit.setText(monitorData.actions.notificationPhoneNumber);
                }
                // Selection is deferred to the layout listener because the group has only just
                // been made visible and cannot take focus until layout has run.
                if (selectText) {
                    pendingPhoneSelect = true;
                }
            } else {
                // Off: the add button shows in place of the number row. The stored number itself
                // is left untouched.
                addPhoneNumberButton.setVisibility(View.VISIBLE);
                phoneNumberGroup.setVisibility(View.GONE);
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Initialise fragment prior to monitor display
    //-----------------------------------------------------------------------------
    @Override
    public void onResume() {
        // Each resume refreshes the app list and then fills every view from editMonitorData, so
        // edits made on another screen, such as the auto action editor, show when this one
        // returns.
        super.onResume();

        if(AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_APP)) {
            // Each resume observes again, so the earlier observers are dropped first.
            monitorViewModel.getAllAppItems().removeObservers(this);
            monitorViewModel.getAllAppItems().observe(this, installedAppItems -> {
                // Each callback rebuilds the list from scratch and resets the selection index.
                // Only apps whose isShown() returns true are kept, and a null list is treated as
                // empty.
                installedApps.clear();
                selectedAppIndex = 0;
                if (installedAppItems != null) {
                    for (AppItem installedAppItem : installedAppItems) {
                        if (installedAppItem.isShown()) {
                            this.installedApps.add(installedAppItem);
                        }
                    }
                }
                if (installedApps.size() > 0) {
                    launchMyAppSection.setVisibility(View.VISIBLE);
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        MonitorEditStore editStore = masterStore.stores.monitorEditStore;
                        // myAppPresent tells whether the stored package name is still among the
                        // shown apps. A null package name leaves it false.
                        boolean myAppPresent = false;
                        if (editStore.editMonitorData.actions.launchMyAppPackageName != null) {
                            for (AppItem appItem : installedApps) {
                                if (editStore.editMonitorData.actions.launchMyAppPackageName.equals(appItem.getPackageName())) {
                                    myAppPresent = true;
                                    break;
                                }
                            }
                        }

                        // An enabled choice whose package has gone is cleared: checkbox off, flag
                        // false, package and name set to null. validateMonitor then no longer
                        // counts it as an action, and the next tick picks the first app again.
                        if (editStore.editMonitorData.actions.launchMyAppEnabled != null && editStore.editMonitorData.actions.launchMyAppEnabled) {
                            if(myAppPresent) {
                                launchMyAppCheckbox.setChecked(true);
                            }else{
                                launchMyAppCheckbox.setChecked(false);
                                editStore.editMonitorData.actions.launchMyAppEnabled = false;
                                editStore.editMonitorData.actions.launchMyAppPackageName = null;
                                editStore.editMonitorData.actions.launchMyAppName = null;
                            }
                        } else {
                            // A null or false flag leaves the action off without touching the
                            // stored package or name.
                            launchMyAppCheckbox.setChecked(false);
                        }
                        // Called only while installedApps is non-empty, which updateLaunchMyAppUi
                        // needs when the checkbox is ticked and no app has been stored yet.
                        updateLaunchMyAppUi(masterStore);
                    }
                }else{
                    launchMyAppSection.setVisibility(View.GONE);
                    // With no shown apps the action is forced off, but only when the flag already
                    // exists, so a null flag stays null.
                    synchronized (MasterStore.class) {
                        MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                        if (editStore.editMonitorData.actions.launchMyAppEnabled != null) {
                            editStore.editMonitorData.actions.launchMyAppEnabled = false;
                        }
                    }
                }
            });
        }else{
            launchMyAppSection.setVisibility(View.GONE);
        }

        // Populate order is events, then actions, then the schedule, all under one lock.
        // populateEvents and populateMonitor also write defaults and migrations back into
        // editMonitorData, so the later steps and any save see those values.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            MonitorEditStore editStore = masterStore.stores.monitorEditStore;
            populateEvents(masterStore,editStore.editMonitorData.events);
            populateActions(editStore.editMonitorData.actions);
            populateMonitor(editStore.editMonitorData);
            monitorNameEdit.setText(editStore.editMonitorData.name);
            monitorNameEdit.requestFocus();
            monitorNameEdit.setSelectAllOnFocus(true);
            // The help asset is chosen by the app's package name: a name containing that marker
            // loads one page, any other loads the other.
            if(ActivityMain.getAppPackageName().contains("ezone")){
                helpWebView.loadUrl("file:///android_asset/aircon_help_edit_monitors_ezone.html");
            }else{
                helpWebView.loadUrl("file:///android_asset/myplace_help_edit_monitors.html");
            }
            // monitorEditPending keeps the help toggle's state across pauses, and the Help case in
            // onClick writes it. While help is showing, the name field cannot take focus, so the
            // keyboard does not open over the page.
            helpToggle.setChecked(ActivityMain.monitorEditPending.get());
            if (helpToggle.isChecked()) {
                monitorNameEdit.setFocusable(false);
                helpWebviewLayout.setVisibility(View.VISIBLE);
            } else {
                monitorNameEdit.setFocusable(true);
                monitorNameEdit.setFocusableInTouchMode(true);
                helpWebviewLayout.setVisibility(View.GONE);
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Button Click handler
    //-----------------------------------------------------------------------------
    @Override
    public void onClick(View view) {

        // Fetched once for the cases that hide the keyboard. It needs the fragment to be attached,
        // since getActivity() is used directly.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.btnBack:
                //button Back
                if (helpWebviewLayout.getVisibility() != View.VISIBLE) {
                    String startFragment = AppSettings.resolveStartFragment(getContext());
                    if (startFragment.contains("FragmentLights")) {
                        AppUtils.forwardToMain(getActivity(), "FragmentLightsMonitors", 0);
                    } else if (startFragment.contains("FragmentThings")) {
                        AppUtils.forwardToMain(getActivity(), "FragmentThingsMonitors", 0);
                    } else if (startFragment.contains("FragmentAirconMonitors")) {
                        AppUtils.forwardToMain(getActivity(), "FragmentAirconMonitors", 0);
                    }
                }
                break;

            case R.id.btnContinue:
                //button Save and Exit
                if (validateMonitor()) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        MonitorStore monitorStore = masterStore.stores.monitorStore;
                        MonitorEditStore editStore = masterStore.stores.monitorEditStore;
                        MonitorData savingMonitorData = editStore.editMonitorData;

                        // The name is written first so that the serialized JSON carries the latest
                        // text in the field.
                        saveMonitorName(savingMonitorData);

                        // An enabled phone number with an empty field is switched off rather than
                        // saved as blank. A non-empty field replaces the stored number.
                        if (savingMonitorData.actions.notificationPhoneNumberEnabled != null && savingMonitorData.actions.notificationPhoneNumberEnabled) {
                            if (!phoneNumberEdit.getText().toString().isEmpty()) {
                                savingMonitorData.actions.notificationPhoneNumber = phoneNumberEdit.getText().toString();
                            } else {
                                savingMonitorData.actions.notificationPhoneNumberEnabled = false;
                            }
                        }
                        // The request body is the whole edit object as Gson JSON after a json=
                        // prefix, sent with the setMonitor command.
                        Gson gson = new Gson();
                        String json = "json=" + gson.toJson(savingMonitorData);
                        AppUtils.sendRequest(getContext(), "setMonitor", json);

                        // Demo builds create the monitor's summary locally from masterData.
                        if (HardwareDetector.isDemoBuild(getContext())) {
                            savingMonitorData.generateSummary(masterStore.masterData);
                        }

                        // An existing monitor updates its MonitorStore entry from the saved data,
                        // and the update is skipped when no entry is found. A new monitor is added
                        // at position numberOfRealMonitor().
                        if (!editStore.newMonitor) {
                            MonitorData monitorData = monitorStore.getMonitor(savingMonitorData.id);
                            if (monitorData != null) {
                                monitorData.update(getContext(), savingMonitorData, null);
                            }
                        } else {
                            monitorStore.addMonitor(getContext(), savingMonitorData, monitorStore.numberOfRealMonitor());
                        }

                        // Leaves for the same list screen as Back, using the same order of start
                        // fragment checks.
                        String startFragment = AppSettings.resolveStartFragment(getContext());
                        if (startFragment.contains("FragmentLights")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentLightsMonitors", 0);
                        } else if (startFragment.contains("FragmentThings")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentThingsMonitors", 0);
                        } else if (startFragment.contains("FragmentAirconMonitors")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentAirconMonitors", 0);
                        }
                    }
                }
                break;

            case R.id.btnDelete:
                //button Delete
                showDeleteDialog();
                break;

            case R.id.startStopTimeEditButtonTouchArea:
                //touch area containing edit button to edit start and stop time
                showTimePickerDialog();
                break;

            case R.id.buttonOkMonitorTimePicker:
                //time picker dialog Ok button
                if (timePickerDialog != null) {
                    TimePicker tpStart = timePickerDialog.findViewById(R.id.tpMonitorStart);
                    TimePicker tpEnd = timePickerDialog.findViewById(R.id.tpMonitorEnd);

                    synchronized (MasterStore.class) {
                        MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                        editStore.editMonitorData.startTime = tpStart.getCurrentHour() * 60 + tpStart.getCurrentMinute() % 4 * 15;
                        editStore.editMonitorData.endTime = tpEnd.getCurrentHour() * 60 + tpEnd.getCurrentMinute() % 4 * 15;
                        showStartStopTime(editStore.editMonitorData);
                    }
                }
                dismissTimePickerDialog();
                break;

            case R.id.checkbox_sensor_1:
            case R.id.checkbox_sensor_2:
            case R.id.checkbox_sensor_3:
            case R.id.checkbox_sensor_4:
            case R.id.checkbox_sensor_5:
            case R.id.checkbox_sensor_6:
            case R.id.checkbox_sensor_7:
            case R.id.checkbox_sensor_8:
            case R.id.checkbox_sensor_9:
            case R.id.checkbox_sensor_10:
                // The tag is the 1-based position set by mapSensorCheckbox. The checkbox has
                // already flipped its own state before onClick runs, so toggleSensorSelection
                // reads the new state.
                Integer sensorIndex = (Integer) view.getTag();
                if (sensorIndex != null) {
                    toggleSensorSelection(sensorIndex);
                }
                break;

            case R.id.checkbox_aircon_selection_1:
            case R.id.checkbox_aircon_selection_2:
            case R.id.checkbox_aircon_selection_3:
            case R.id.checkbox_aircon_selection_4:
                // The tag is the 1-based aircon position set by mapAirconCheckbox, and
                // selectAircon maps it to an aircon key.
                Integer airconIndex = (Integer) view.getTag();
                if (airconIndex != null) {
                    selectAircon(airconIndex);
                }
                break;

            case R.id.buttonSuburbTempTrigger:
                //trigger button - Suburb Temperature above or below
                suburbTempAbove = !suburbTempAbove;
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.events.suburbTempBelowThresholdSelected = !suburbTempAbove;
                }
                updateSuburbTempTriggerText();
                break;

            case R.id.buttonZonesTempTrigger:
                //trigger button - Zones Temperature above or below
                zonesTempAbove = !zonesTempAbove;
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.events.zoneTempBelowThresholdSelected = !zonesTempAbove;
                }
                updateZonesTempTriggerText();
                break;

            case R.id.buttonHueTempTrigger:
                //trigger button - Hue Temperature above or below
                hueTempAbove = !hueTempAbove;
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.events.hueTempBelowThresholdSelected = !hueTempAbove;
                }
                setHueTempTriggerText();
                break;

            case R.id.button_garage_door_trigger:
                //Garage door trigger button - open or closed
                garageDoorOpened = !garageDoorOpened;
                updateGarageTriggerText();
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    if (garageDoorOpened) {
                        editStore.editMonitorData.events.garageDoorTrigger = "onGarageOpened";
                    } else {
                        editStore.editMonitorData.events.garageDoorTrigger = "onGarageClosed";
                    }
                }
                break;

            case R.id.button_no_motion_delay_time: {
                // Cycles the delay and writes it back. The button is enabled only while no motion
                // is selected.
                cycleNoMotionDelay();
                break;
            }

            case R.id.button_light_level: {
                // The index wraps from bright back to any level. Index 0 clears all three light
                // level fields. Any other index stores its name; dark forces equal-or-below to
                // true and bright forces it to false, while the middle levels leave the stored
                // direction as it was.
                lightLevelIndex++;
                if (lightLevelIndex >= lightLevelNames.length) {
                    lightLevelIndex = 0;
                }

                // update light level in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    if (lightLevelIndex == 0) {
                        editStore.editMonitorData.events.motionSensorLightLevelEnabled = false;
                        editStore.editMonitorData.events.motionSensorLightLevel = null;
                        editStore.editMonitorData.events.motionSensorLightLevelEqualOrBelowSelected = null;
                    } else {
                        editStore.editMonitorData.events.motionSensorLightLevelEnabled = true;
                        editStore.editMonitorData.events.motionSensorLightLevel = lightLevelNames[lightLevelIndex];
                        if (lightLevelNames[lightLevelIndex].equals("dark")) {
                            editStore.editMonitorData.events.motionSensorLightLevelEqualOrBelowSelected = true;
                            lightLevelBelow = true;
                        } else if (lightLevelNames[lightLevelIndex].equals("bright")) {
                            editStore.editMonitorData.events.motionSensorLightLevelEqualOrBelowSelected = false;
                            lightLevelBelow = false;
                        }
                    }
                }
                updateLightLevelText();
                updateLightLevelRangeText();

                break;
            }

            case R.id.button_light_level_range: {
                // update light level range in store and set UI text
                lightLevelBelow = !lightLevelBelow;
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    editStore.editMonitorData.events.motionSensorLightLevelEqualOrBelowSelected = lightLevelBelow;
                }
                updateLightLevelRangeText();
                break;
            }

            case R.id.checkbox_on_motion: {
                // A radio-style pair: the clicked box ends up checked and the other cleared, even
                // when it was already checked. The stored trigger is set to the string that
                // updateMotionSensorsUi compares against.
                setOnMotionSelected(true);
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.events.motionSensorTrigger = "onMotion";
                }
                break;
            }

            case R.id.checkbox_on_no_motion: {
                // Selecting no motion enables the delay button, and the stored trigger becomes
                // onNoMotion.
                setOnMotionSelected(false);
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.events.motionSensorTrigger = "onNoMotion";
                }
                break;
            }

            case R.id.checkbox_send_notification_extended_touch_area:
                // The extended touch area flips the checkbox by hand, then stores the result and
                // switches the phone views to match.
                notificationCheckbox.setChecked(!notificationCheckbox.isChecked());
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.actions.notificationEnabled = notificationCheckbox.isChecked();
                }
                updateNotificationVisibility();
                break;

            case R.id.checkbox_motion_sensors_extended_touch_area:
                // Turning motion on clears every other event first, so a motion event always
                // stands alone. The check reads the state from before the toggle below, and
                // turning motion off clears nothing else.
                if (!this.motionSensorsCheckbox.isChecked()) {
                    clearMotionAndGarageChecks();
                    clearAllEventChecks();
                }
                motionSensorsCheckbox.setChecked(!this.motionSensorsCheckbox.isChecked());
                setMotionSensorEnabled(motionSensorsCheckbox.isChecked());
                break;

            case R.id.checkbox_zones_temp_extended_touch_area:
                // Turning a temperature or PV event on clears only motion and garage, so these
                // events may be combined with each other but not with motion or garage.
                if (!this.zonesTempCheckbox.isChecked()) {
                    clearMotionAndGarageChecks();
                }
                zonesTempCheckbox.setChecked(!this.zonesTempCheckbox.isChecked());
                setZonesTempEnabled(zonesTempCheckbox.isChecked());
                break;

            case R.id.checkbox_suburb_temp_extended_touch_area:
                if (!this.suburbTempCheckbox.isChecked()) {
                    clearMotionAndGarageChecks();
                }
                suburbTempCheckbox.setChecked(!this.suburbTempCheckbox.isChecked());
                setSuburbTempEnabled(suburbTempCheckbox.isChecked());
                break;

            case R.id.checkbox_good_pv_extended_touch_area:
                if (!goodPvCheckbox.isChecked()) {
                    clearMotionAndGarageChecks();
                }
                goodPvCheckbox.setChecked(!this.goodPvCheckbox.isChecked());
                setGoodPvEnabled(goodPvCheckbox.isChecked());
                break;

            case R.id.checkbox_hue_temp_extended_touch_area:
                if (!hueTempCheckbox.isChecked()) {
                    clearMotionAndGarageChecks();
                }
                hueTempCheckbox.setChecked(!this.hueTempCheckbox.isChecked());
                setHueTempEnabled(hueTempCheckbox.isChecked());
                break;

            case R.id.checkbox_garage_door_extended_touch_area:
                // Turning garage on clears every other event first, like motion, so a garage event
                // always stands alone.
                if (!this.garageDoorCheckbox.isChecked()) {
                    clearMotionAndGarageChecks();
                    clearAllEventChecks();
                }
                garageDoorCheckbox.setChecked(!this.garageDoorCheckbox.isChecked());
                setGarageDoorEnabled(garageDoorCheckbox.isChecked());
                break;

            case R.id.buttonHueTempMinus: {
                // update hue temperature threshold value in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    // Steps down to 0 at the lowest. A null value is set to 28 instead, so the
                    // first press shows 28.
                    if (editStore.editMonitorData.events.hueTempThresholdValue != null) {
                        if (editStore.editMonitorData.events.hueTempThresholdValue > minThresholdTemp) {
                            editStore.editMonitorData.events.hueTempThresholdValue--;
                        }
                    } else {
                        editStore.editMonitorData.events.hueTempThresholdValue = defaultThresholdTemp;
                    }
                    showHueTempThreshold(editStore.editMonitorData.events.hueTempThresholdValue);
                }
                break;
            }

            case R.id.buttonHueTempPlus: {
                // update hue temperature threshold value in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    // Steps up to 50 at the highest. A null value is set to 28 instead.
                    if (editStore.editMonitorData.events.hueTempThresholdValue != null) {
                        if (editStore.editMonitorData.events.hueTempThresholdValue < maxThresholdTemp) {
                            editStore.editMonitorData.events.hueTempThresholdValue++;
                        }
                    } else {
                        editStore.editMonitorData.events.hueTempThresholdValue = defaultThresholdTemp;
                    }
                    showHueTempThreshold(editStore.editMonitorData.events.hueTempThresholdValue);
                }
                break;
            }

            case R.id.buttonSuburbTempMinus: {
                // update suburb temperature threshold value in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    // Steps down to 0 at the lowest, and null becomes 28.
                    if (editStore.editMonitorData.events.suburbTempThresholdValue != null) {
                        if (editStore.editMonitorData.events.suburbTempThresholdValue > minThresholdTemp) {
                            editStore.editMonitorData.events.suburbTempThresholdValue--;
                        }
                    } else {
                        editStore.editMonitorData.events.suburbTempThresholdValue = defaultThresholdTemp;
                    }
                    showSuburbTempThreshold(editStore.editMonitorData.events.suburbTempThresholdValue);
                }
                break;
            }

            case R.id.buttonSuburbTempPlus: {
                // update suburb temperature threshold value in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    // Steps up to 50 at the highest, and null becomes 28.
                    if (editStore.editMonitorData.events.suburbTempThresholdValue != null) {
                        if (editStore.editMonitorData.events.suburbTempThresholdValue < maxThresholdTemp) {
                            editStore.editMonitorData.events.suburbTempThresholdValue++;
                        }
                    } else {
                        editStore.editMonitorData.events.suburbTempThresholdValue = defaultThresholdTemp;
                    }
                    showSuburbTempThreshold(editStore.editMonitorData.events.suburbTempThresholdValue);
                }
                break;
            }

            case R.id.buttonZonesTempMinus: {
                // update zones temperature threshold value in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    // Steps down to 0 at the lowest, and null becomes 28.
                    if (editStore.editMonitorData.events.zoneTempThresholdValue != null) {
                        if (editStore.editMonitorData.events.zoneTempThresholdValue > minThresholdTemp) {
                            editStore.editMonitorData.events.zoneTempThresholdValue--;
                        }
                    } else {
                        editStore.editMonitorData.events.zoneTempThresholdValue = defaultThresholdTemp;
                    }
                    showZonesTempThreshold(editStore.editMonitorData.events.zoneTempThresholdValue);
                }
                break;
            }

            case R.id.buttonZonesTempPlus: {
                // update zones temperature threshold value in store and set UI text
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    // Steps up to 50 at the highest, and null becomes 28.
                    if (editStore.editMonitorData.events.zoneTempThresholdValue != null) {
                        if (editStore.editMonitorData.events.zoneTempThresholdValue < maxThresholdTemp) {
                            editStore.editMonitorData.events.zoneTempThresholdValue++;
                        }
                    } else {
                        editStore.editMonitorData.events.zoneTempThresholdValue = defaultThresholdTemp;
                    }
                    showZonesTempThreshold(editStore.editMonitorData.events.zoneTempThresholdValue);
                }
                break;
            }

            case R.id.checkbox_launch_myapp_extended_touch_area: {
                // Ticking picks the first app when none is stored yet, and unticking only hides
                // the select button while keeping the stored app.
                launchMyAppCheckbox.setChecked(!launchMyAppCheckbox.isChecked());
                setLaunchMyAppEnabled(launchMyAppCheckbox.isChecked());
                break;
            }

            case R.id.buttonSelectMyApp: {
                // Cycles through installedApps and wraps to the first one. With three apps the
                // index goes 0, 1, 2, 0. Both the package name and the display name are stored.
                selectedAppIndex++;
                if (selectedAppIndex >= installedApps.size()) {
                    selectedAppIndex = 0;
                }
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    editStore.editMonitorData.actions.launchMyAppPackageName = installedApps.get(selectedAppIndex).getPackageName();
                    editStore.editMonitorData.actions.launchMyAppName = installedApps.get(selectedAppIndex).getName();
                    showSelectedMyApp(editStore.editMonitorData);
                }
                break;
            }

            case R.id.checkbox_auto_action_extended_touch_area: {
                // Dims and disables the edit button while the action is off. The configured
                // aircon, light and thing lists are kept either way.
                autoActionCheckbox.setChecked(!autoActionCheckbox.isChecked());
                if (autoActionCheckbox.isChecked()) {
                    autoActionTouchArea.setEnabled(true);
                    autoActionButton.setAlpha(1);
                    autoActionPencil.setAlpha(1);
                } else {
                    autoActionTouchArea.setEnabled(false);
                    autoActionButton.setAlpha(0.3f);
                    autoActionPencil.setAlpha(0.3f);
                }
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.monitorEditStore.editMonitorData.actions.autoActionEnabled = autoActionCheckbox.isChecked();
                }
                break;
            }

            case R.id.autoActionEditButtonTouchArea: {
                // Opens the auto action editor. Nothing happens when requireInstance gives null.
                ActivityMain activityMain = ActivityMain.requireInstance();
                if (activityMain != null) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        SceneStore2 scene      = masterStore.stores.sceneStore;
                        MonitorEditStore editStore = masterStore.stores.monitorEditStore;

                        // The name and a non-empty phone field are copied into the store before
                        // leaving, because onResume fills the views from the store when the user
                        // comes back.
                        saveMonitorName(editStore.editMonitorData);
                        if (!phoneNumberEdit.getText().toString().isEmpty()) {
                            editStore.editMonitorData.actions.notificationPhoneNumber = phoneNumberEdit.getText().toString();
                        }
                        scene.editSceneData.sanitiseData();
                        scene.newScene = editStore.newAutoAction;
                        scene.myLightsSelected = editStore.editMonitorData.actions.lightsEnabled != null && editStore.editMonitorData.actions.lightsEnabled;
                        // The scene edit data is given the monitor's own list objects by
                        // assignment, not by copying, so both stores refer to the same lists.
                        scene.editSceneData.lights = editStore.editMonitorData.actions.lights;
                        scene.myAirSelected = editStore.editMonitorData.actions.airconsEnabled != null && editStore.editMonitorData.actions.airconsEnabled;
                        scene.editSceneData.aircons = editStore.editMonitorData.actions.aircons;
                        scene.myPlaceSelected = editStore.editMonitorData.actions.thingsEnabled != null && editStore.editMonitorData.actions.thingsEnabled;
                        scene.editSceneData.things = editStore.editMonitorData.actions.things;
                        // monitorsSelected is always cleared for scenes opened from here.
                        scene.monitorsSelected = false;

                        // When no category is selected, one is preselected only if the system has
                        // exactly one kind: aircons only, lights only (counting things lights), or
                        // BOG things only. Any mix, or none, leaves all three false.
                        if (!scene.myAirSelected && !scene.myLightsSelected && !scene.myPlaceSelected) {
                            boolean isAppAircon = masterStore.masterData.system.hasAircons != null && masterStore.masterData.system.hasAircons;
                            boolean isAppLights = masterStore.masterData.system.hasLights != null && masterStore.masterData.system.hasLights;
                            isAppLights = isAppLights || (masterStore.masterData.system.hasThingsLight != null && masterStore.masterData.system.hasThingsLight);
                            boolean isAppWifi =  (masterStore.masterData.system.hasThingsBOG != null && masterStore.masterData.system.hasThingsBOG);

                            scene.myLightsSelected = false;
                            scene.myAirSelected = false;
                            scene.myPlaceSelected = false;
                            if (isAppAircon && !isAppLights && !isAppWifi) {
                                scene.myAirSelected = true;
                            } else if (!isAppAircon && isAppLights && !isAppWifi) {
                                scene.myLightsSelected = true;
                            } else if (!isAppAircon && !isAppLights && isAppWifi) {
                                scene.myPlaceSelected = true;
                            }
                        }
                    }
                    // forward to auto action edit fragment
                    AppUtils.forwardToMain(activityMain, "FragmentAutoActionEdit", 0);
                }

                break;
            }

            case R.id.buttonRemovePhoneNumberTouchArea: {
                // Removes the number: the flag is set to false and the number is cleared to empty
                // text, not null.
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    editStore.editMonitorData.actions.notificationPhoneNumberEnabled = false;
                    editStore.editMonitorData.actions.notificationPhoneNumber = "";
                }
                // The keyboard is hidden and focus moves to the name field with the cursor at its
                // end, before updatePhoneNumberViews hides the number row.
                imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                monitorNameEdit.requestFocus();
                monitorNameEdit.setSelection(monitorNameEdit.getText().length());
                updatePhoneNumberViews(false);
                break;
            }

            case R.id.buttonAddPhoneNumber: {
                // Only the flag is set here. pendingPhoneFocus lets the layout listener focus the
                // field and raise the keyboard once the row is visible.
                synchronized (MasterStore.class) {
                    MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                    editStore.editMonitorData.actions.notificationPhoneNumberEnabled = true;
                }
                pendingPhoneFocus = true;
                updatePhoneNumberViews(false);
                break;
            }

            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
            case R.id.btnSunday:
                // toggle the activeDays bits 0 Sunday 6 Saturday
                Integer dayIndex = (Integer) view.getTag();
                // Tags 1 to 7 come from onCreateView, and the bit index is tag % 7, so Monday's 1
                // toggles bit 1 and Sunday's 7 toggles bit 0. Only the store changes here; the
                // ToggleButton has already switched its own checked state on the click.
                if (dayIndex != null && dayIndex > 0 && dayIndex < 8) {
                    synchronized (MasterStore.class) {
                        MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                        if ((editStore.editMonitorData.activeDays & (1 << (dayIndex % 7))) != 0) {
                            editStore.editMonitorData.activeDays &= ~(1 << (dayIndex % 7));
                        } else {
                            editStore.editMonitorData.activeDays |= (1 << (dayIndex % 7));
                        }
                    }
                }
                break;

            case R.id.Help:
                // The keyboard is hidden first. The help state is kept in monitorEditPending so
                // onResume restores it, and the name field loses focusability while the help page
                // is showing.
                imm.hideSoftInputFromWindow(monitorNameEdit.getWindowToken(), 0);
                ActivityMain.monitorEditPending.set(helpToggle.isChecked());
                if (helpToggle.isChecked()) {
                    monitorNameEdit.setFocusable(false);
                    helpWebviewLayout.setVisibility(View.VISIBLE);
                } else {
                    monitorNameEdit.setFocusable(true);
                    monitorNameEdit.setFocusableInTouchMode(true);
                    helpWebviewLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    //-----------------------------------------------------------------------------
    // Time Picker listener
    //-----------------------------------------------------------------------------
    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

        // Both times are recomputed from the pickers on every change, using the same quarter-hour
        // formula as the OK button. An end at or before the start means the window runs past
        // midnight, and the hint then shows. A hint that is GONE stays GONE.
        if (timePickerDialog != null) {
            TimePicker tpStart = timePickerDialog.findViewById(R.id.tpMonitorStart);
            TimePicker tpEnd = timePickerDialog.findViewById(R.id.tpMonitorEnd);
            int currentStartTime = tpStart.getCurrentHour() * 60 + tpStart.getCurrentMinute() % 4 * 15;
            int currentEndTime = tpEnd.getCurrentHour() * 60 + tpEnd.getCurrentMinute() % 4 * 15;

            TextView nextDayInfoText = timePickerDialog.findViewById(R.id.monitorEndNextDayInfoText);
            if (nextDayInfoText.getVisibility() != View.GONE) {
                if (currentEndTime <= currentStartTime) {
                    nextDayInfoText.setVisibility(View.VISIBLE);
                } else {
                    nextDayInfoText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    // restore soft input mode and dismiss open dialogs
    //-----------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        // Resize mode is restored here because onCreateView switched the window to ADJUST_NOTHING.
        // The dialogs are dismissed so none outlives the paused screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dismissTimePickerDialog();
        dismissDeleteDialog();
        dismissSaveErrorDialog();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the phone focus listener added in onCreateView and clears the field, so this
        // runs only once for that listener.
        if (phoneLayoutListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(phoneLayoutListener);
            phoneLayoutListener = null;
        }
        super.onDestroyView();
    }

    // force clear motion and garage door checkboxes in UI
    private void clearMotionAndGarageChecks() {
        // Each checkbox is cleared before its setter runs, because the update*Ui methods read
        // isChecked to decide what to show.
        this.motionSensorsCheckbox.setChecked(false);
        setMotionSensorEnabled(false);
        this.garageDoorCheckbox.setChecked(false);
        setGarageDoorEnabled(false);
    }

    // force clear all event checkboxes in UI
    private void clearAllEventChecks() {
        // Used only when motion or garage is turned on. Each checkbox is cleared before its setter
        // so the settings rows hide and the stored flags become false.
        this.suburbTempCheckbox.setChecked(false);
        setSuburbTempEnabled(false);
        this.zonesTempCheckbox.setChecked(false);
        setZonesTempEnabled(false);
        this.hueTempCheckbox.setChecked(false);
        setHueTempEnabled(false);
        this.goodPvCheckbox.setChecked(false);
        setGoodPvEnabled(false);
    }

    /** This method is used to show Delete dialog
     *
     */
    private void showDeleteDialog() {
        // The guard avoids stacking a second dialog while one is showing. Each call builds a fresh
        // dialog from the confirmation layout.
        if (deleteDialog == null || !deleteDialog.isShowing()) {

            deleteDialog = new Dialog(getContext());
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.setContentView(R.layout.dialog_delete_confirmation);
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            TextView titleText = deleteDialog.findViewById(R.id.dialog_title);
            titleText.setText("delete event");

            Button deleteButton = deleteDialog.findViewById(R.id.btnDelete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is dismissed before the store work, so the field is
                            // already null whatever happens after.
                            dismissDeleteDialog();
                            synchronized (MasterStore.class) {
                                MasterStore masterStore = MasterStore.getInstance();
                                // Demo builds only remove the local copy: the stored monitor plus
                                // its entries in masterData's monitor map and order list. The
                                // local delete happens only when MonitorStore has the monitor.
                                if (AppUtils.isDemo()) {
                                    // only delete the local version
                                    MonitorData monitorData = masterStore.stores.monitorStore.getMonitor(masterStore.stores.monitorEditStore.editMonitorData.id);
                                    if (monitorData != null) {
                                        // delete in storage and in the cached monitor list
                                        masterStore.stores.monitorStore.deleteMonitor(getContext(), masterStore.stores.monitorEditStore.editMonitorData.id);
                                        masterStore.masterData.myMonitors.monitors.remove(masterStore.stores.monitorEditStore.editMonitorData.id);
                                        masterStore.masterData.myMonitors.monitorsOrder.remove(masterStore.stores.monitorEditStore.editMonitorData.id);
                                    }
                                } else {
                                    // Deletion is posted as a setMonitor request carrying the
                                    // monitor with an empty name, and the edit data's name is
                                    // blanked in place before it is serialized. Only ids already
                                    // in masterData's monitor map are sent, so a new, unsaved
                                    // monitor just exits.
                                    if (masterStore.masterData.myMonitors.monitors.containsKey(masterStore.stores.monitorEditStore.editMonitorData.id)) {
                                        // delete on server
                                        MonitorData deletingMonitorData = masterStore.stores.monitorEditStore.editMonitorData;
                                        Gson gson = new Gson();
                                        deletingMonitorData.name = "";
                                        String json = "json=" + gson.toJson(deletingMonitorData);
                                        AppUtils.sendRequest(getContext(), "setMonitor", json);

                                        // delete in storage
                                        masterStore.stores.monitorStore.deleteMonitor(getContext(), deletingMonitorData.id);
                                    }
                                }
                            }

                            // exit
                            String startFragment = AppSettings.resolveStartFragment(getContext());
                            if (startFragment.contains("FragmentLights")) {
                                AppUtils.forwardToMain(getActivity(), "FragmentLightsMonitors", 0);
                            } else if (startFragment.contains("FragmentThings")) {
                                AppUtils.forwardToMain(getActivity(), "FragmentThingsMonitors", 0);
                            } else if (startFragment.contains("FragmentAirconMonitors")) {
                                AppUtils.forwardToMain(getActivity(), "FragmentAirconMonitors", 0);
                            }
                        }
                    }
            );

            deleteDialog.findViewById(R.id.btnBack).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissDeleteDialog();
                        }
                    }
            );

            // Outside touches do not close the dialog; only its two buttons do.
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.show();
        }
    }

    /** This method is used to show time picker dialog for start and stop time of the monitor
     *
     */
    private void showTimePickerDialog() {
        // The guard avoids a second picker while one is showing. Each call builds a fresh dialog
        // seeded from the stored times.
        if (timePickerDialog == null || !timePickerDialog.isShowing()) {

            timePickerDialog = new Dialog(getContext());
            timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            timePickerDialog.setContentView(R.layout.dialog_monitor_time_picker);
            timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            TimePicker tpStart = timePickerDialog.findViewById(R.id.tpMonitorStart);
            // Both pickers get the app's minute interval and report every change to onTimeChanged.
            AppUtils.setMinuteInterval(tpStart);
            tpStart.setOnTimeChangedListener(this);
            TimePicker tpEnd = timePickerDialog.findViewById(R.id.tpMonitorEnd);
            AppUtils.setMinuteInterval(tpEnd);
            tpEnd.setOnTimeChangedListener(this);

            // OK is routed to this fragment's onClick, which reads the pickers, stores the times
            // and then dismisses the dialog.
            timePickerDialog.findViewById(R.id.buttonOkMonitorTimePicker).setOnClickListener(this);
            timePickerDialog.findViewById(R.id.buttonCancelMonitorTimePicker).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissTimePickerDialog();
                        }
                    }
            );
            TextView nextDayInfoText = timePickerDialog.findViewById(R.id.monitorEndNextDayInfoText);

            synchronized (MasterStore.class) {
                MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                // Stored minutes are split into an hour and a quarter index, so 570 becomes hour 9
                // and index 30 / 15 = 2. onClick reverses this when OK is pressed.
                tpStart.setCurrentHour(editStore.editMonitorData.startTime / 60);
                tpStart.setCurrentMinute((editStore.editMonitorData.startTime % 60) / 15);
                tpEnd.setCurrentHour(editStore.editMonitorData.endTime / 60);
                tpEnd.setCurrentMinute((editStore.editMonitorData.endTime % 60) / 15);
                // The hint starts in the same state that onTimeChanged later keeps: visible when
                // the end is at or before the start, invisible otherwise.
                if (editStore.editMonitorData.endTime <= editStore.editMonitorData.startTime) {
                    nextDayInfoText.setVisibility(View.VISIBLE);
                } else {
                    nextDayInfoText.setVisibility(View.INVISIBLE);
                }
            }
            timePickerDialog.setCanceledOnTouchOutside(false);
            timePickerDialog.show();
        }
    }

    // show save error dialog with the given message
    private void showSaveErrorDialog(String message) {
        // The guard keeps the first message when a second error arrives while the dialog is still
        // showing.
        if (saveErrorDialog == null || !saveErrorDialog.isShowing()) {

            saveErrorDialog = new Dialog(getContext());
            saveErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            saveErrorDialog.setContentView(R.layout.dialog_monitor_save_error);
            saveErrorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // A null message leaves the layout's own text in place.
            if (message != null) {
                TextView messageText = saveErrorDialog.findViewById(R.id.dialog_message);
                messageText.setText(message);
            }

            saveErrorDialog.findViewById(R.id.buttonOk).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissSaveErrorDialog();
                        }
                    }
            );

            saveErrorDialog.setCanceledOnTouchOutside(false);
            saveErrorDialog.show();
        }
    }


    //-----------------------------------------------------------------------------
    // Initialise main layout
    //-----------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binds every view, tags the indexed checkboxes and day toggles, and attaches listeners.
        // No store data is read here; onResume fills the views.
        View view = inflater.inflate(R.layout.fragment_monitor_edit, container, false);

        multipleOccurrenceText = view.findViewById(R.id.textViewMultipleOccurence);

        // Motion Events Section
        motionSensorsSection = view.findViewById(R.id.events_section_motion_sensors);
        // Motion section children are looked up inside the section view, and the extended touch
        // area carries the click instead of the checkbox itself.
        motionSensorsCheckbox = motionSensorsSection.findViewById(R.id.event_motion_sensors_checkbox);
        Button temp = motionSensorsSection.findViewById(R.id.checkbox_motion_sensors_extended_touch_area);
        temp.setOnClickListener(this);
        motionSettingsGroup = motionSensorsSection.findViewById(R.id.groupMotionSettings);
        onMotionCheckbox = motionSensorsSection.findViewById(R.id.checkbox_on_motion);
        onMotionCheckbox.setOnClickListener(this);
        onNoMotionCheckbox = motionSensorsSection.findViewById(R.id.checkbox_on_no_motion);
        onNoMotionCheckbox.setOnClickListener(this);
        noMotionDelayButton = motionSensorsSection.findViewById(R.id.button_no_motion_delay_time);
        noMotionDelayButton.setOnClickListener(this);
        // Ten sensor checkboxes tagged 1 to 10. populateEvents labels them in sensorsOrder and
        // shows only as many as there are sensors.
        mapSensorCheckbox(motionSensorsSection, 1, R.id.checkbox_sensor_1);
        mapSensorCheckbox(motionSensorsSection, 2, R.id.checkbox_sensor_2);
        mapSensorCheckbox(motionSensorsSection, 3, R.id.checkbox_sensor_3);
        mapSensorCheckbox(motionSensorsSection, 4, R.id.checkbox_sensor_4);
        mapSensorCheckbox(motionSensorsSection, 5, R.id.checkbox_sensor_5);
        mapSensorCheckbox(motionSensorsSection, 6, R.id.checkbox_sensor_6);
        mapSensorCheckbox(motionSensorsSection, 7, R.id.checkbox_sensor_7);
        mapSensorCheckbox(motionSensorsSection, 8, R.id.checkbox_sensor_8);
        mapSensorCheckbox(motionSensorsSection, 9, R.id.checkbox_sensor_9);
        mapSensorCheckbox(motionSensorsSection, 10, R.id.checkbox_sensor_10);
        lightLevelButton = motionSensorsSection.findViewById(R.id.button_light_level);
        lightLevelButton.setOnClickListener(this);
        lightLevelRangeButton = motionSensorsSection.findViewById(R.id.button_light_level_range);
        lightLevelRangeButton.setOnClickListener(this);
        lightLevelRangeGroup = motionSensorsSection.findViewById(R.id.groupLightLevelRange);

        // Garage Door Events Section
        garageDoorSection = view.findViewById(R.id.events_section_garage_door);
        garageDoorCheckbox = garageDoorSection.findViewById(R.id.event_garage_door_checkbox);
        temp = garageDoorSection.findViewById(R.id.checkbox_garage_door_extended_touch_area);
        temp.setOnClickListener(this);
        garageDoorSettingLayout = garageDoorSection.findViewById(R.id.eventGarageDoorSettingLayout);
        garageTriggerButton = garageDoorSection.findViewById(R.id.button_garage_door_trigger);
        garageTriggerButton.setOnClickListener(this);

        // Suburb Temperature Events Section
        suburbTempSection = view.findViewById(R.id.events_section_suburb_temp);
        suburbTempCheckbox = suburbTempSection.findViewById(R.id.event_suburb_temp_checkbox);
        temp = suburbTempSection.findViewById(R.id.checkbox_suburb_temp_extended_touch_area);
        temp.setOnClickListener(this);
        suburbTempSettingLayout = suburbTempSection.findViewById(R.id.eventSuburbTempSettingLayout);
        // setTempText is the same id in all three temperature sections, so each lookup must stay
        // scoped to its own section view.
        suburbTempText = suburbTempSection.findViewById(R.id.setTempText);
        temp = suburbTempSection.findViewById(R.id.buttonSuburbTempMinus);
        temp.setOnClickListener(this);
        temp = suburbTempSection.findViewById(R.id.buttonSuburbTempPlus);
        temp.setOnClickListener(this);
        suburbTempTriggerButton = suburbTempSection.findViewById(R.id.buttonSuburbTempTrigger);
        suburbTempTriggerButton.setOnClickListener(this);

        // Zones Temperature Events Section
        zonesTempSection = view.findViewById(R.id.events_section_zones_temp);
        zonesTempCheckbox = zonesTempSection.findViewById(R.id.event_zones_temp_checkbox);
        temp = zonesTempSection.findViewById(R.id.checkbox_zones_temp_extended_touch_area);
        temp.setOnClickListener(this);
        zonesTempSettingGroup = zonesTempSection.findViewById(R.id.groupZonesSettingsTempSetting);
        zonesAirconSelectionGroup = zonesTempSection.findViewById(R.id.groupZonesSettingsAirconSelection);
        zonesTempTriggerButton = zonesTempSection.findViewById(R.id.buttonZonesTempTrigger);
        zonesTempTriggerButton.setOnClickListener(this);
        zonesTempText = zonesTempSection.findViewById(R.id.setTempText);
        zonesTempDescription = zonesTempSection.findViewById(R.id.textTemperatureDescription);
        temp = zonesTempSection.findViewById(R.id.buttonZonesTempMinus);
        temp.setOnClickListener(this);
        temp = zonesTempSection.findViewById(R.id.buttonZonesTempPlus);
        temp.setOnClickListener(this);
        // Four aircon checkboxes tagged 1 to 4, labelled later by updateZonesTempUi.
        mapAirconCheckbox(zonesTempSection, 1, R.id.checkbox_aircon_selection_1);
        mapAirconCheckbox(zonesTempSection, 2, R.id.checkbox_aircon_selection_2);
        mapAirconCheckbox(zonesTempSection, 3, R.id.checkbox_aircon_selection_3);
        mapAirconCheckbox(zonesTempSection, 4, R.id.checkbox_aircon_selection_4);

        // Hue Temperature Events Section
        hueTempSection = view.findViewById(R.id.events_section_hue_temp);
        hueTempCheckbox = hueTempSection.findViewById(R.id.event_hue_temp_checkbox);
        temp = hueTempSection.findViewById(R.id.checkbox_hue_temp_extended_touch_area);
        temp.setOnClickListener(this);
        hueTempSettingLayout = hueTempSection.findViewById(R.id.eventHueTempSettingLayout);
        temp = hueTempSection.findViewById(R.id.buttonHueTempMinus);
        temp.setOnClickListener(this);
        temp = hueTempSection.findViewById(R.id.buttonHueTempPlus);
        temp.setOnClickListener(this);
        hueTempTriggerButton = hueTempSection.findViewById(R.id.buttonHueTempTrigger);
        hueTempTriggerButton.setOnClickListener(this);
        hueTempText = hueTempSection.findViewById(R.id.setTempText);

        // Good Weather for PV Events Section
        goodPvSection = view.findViewById(R.id.events_section_good_pv);
        goodPvCheckbox = goodPvSection.findViewById(R.id.event_good_pv_checkbox);
        temp = goodPvSection.findViewById(R.id.checkbox_good_pv_extended_touch_area);
        temp.setOnClickListener(this);

        sendNotificationSection = view.findViewById(R.id.actions_section_send_notification);
        notificationCheckbox = sendNotificationSection.findViewById(R.id.action_send_notification_checkbox);
        temp = sendNotificationSection.findViewById(R.id.checkbox_send_notification_extended_touch_area);
        temp.setOnClickListener(this);
        addPhoneNumberButton = sendNotificationSection.findViewById(R.id.buttonAddPhoneNumber);
        addPhoneNumberButton.setOnClickListener(this);
        phoneNumberGroup = sendNotificationSection.findViewById(R.id.groupNotificationPhoneSetting);

        // Made focusable here so the layout listener can move focus to it once the row appears.
        phoneNumberEdit = sendNotificationSection.findViewById(R.id.editPhoneNumber);
        phoneNumberEdit.setFocusable(true);
        phoneNumberEdit.setFocusableInTouchMode(true);
        // Runs on every global layout but acts only when a pending flag is set, clearing that flag
        // first so it acts once per request. Nothing happens if the field is not visible yet; the
        // flag is still cleared.
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pendingPhoneFocus) {
                    pendingPhoneFocus = false;
                    if (phoneNumberEdit.getVisibility() == View.VISIBLE) {
                        phoneNumberEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else if (pendingPhoneSelect) {
                    pendingPhoneSelect = false;
                    if (phoneNumberEdit.getVisibility() == View.VISIBLE) {
                        phoneNumberEdit.requestFocus();
                        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
                    }
                }
            }
        };
        // Registered on the phone field's tree observer and kept in phoneLayoutListener so
        // onDestroyView can remove it.
        phoneNumberEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        phoneLayoutListener = layoutListener;

        removePhoneNumberButton = sendNotificationSection.findViewById(R.id.buttonRemovePhoneNumber);
        ConstraintLayout removePhoneNumberPencil = sendNotificationSection.findViewById(R.id.imageRemovePhoneNumber);
        removePhoneNumberTouchArea = sendNotificationSection.findViewById(R.id.buttonRemovePhoneNumberTouchArea);
        // The touch area takes the round button backgrounds and the look layout of the remove
        // button it covers.
        removePhoneNumberTouchArea.setButtonBackgrounds(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        removePhoneNumberTouchArea.setButtonLookLayout(removePhoneNumberButton);
        removePhoneNumberTouchArea.setOnClickListener(this);

        ConstraintLayout autoActionSection = view.findViewById(R.id.actions_section_auto_action);
        autoActionCheckbox = autoActionSection.findViewById(R.id.action_auto_action_checkbox);
        temp = autoActionSection.findViewById(R.id.checkbox_auto_action_extended_touch_area);
        temp.setOnClickListener(this);
        autoActionButton = autoActionSection.findViewById(R.id.autoActionEditButton);
        autoActionTouchArea = autoActionSection.findViewById(R.id.autoActionEditButtonTouchArea);
        autoActionTouchArea.setButtonBackgrounds(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        autoActionTouchArea.setButtonLookLayout(autoActionButton);
        autoActionTouchArea.setOnClickListener(this);
        autoActionPencil = autoActionSection.findViewById(R.id.autoActionEditButtonPencil);


        launchMyAppSection = view.findViewById(R.id.actions_section_launch_myapp);
        launchMyAppCheckbox = launchMyAppSection.findViewById(R.id.action_launch_myapp_checkbox);
        temp = launchMyAppSection.findViewById(R.id.checkbox_launch_myapp_extended_touch_area);
        temp.setOnClickListener(this);
        selectMyAppButton = launchMyAppSection.findViewById(R.id.buttonSelectMyApp);
        selectMyAppButton.setOnClickListener(this);

        // Scoped to this fragment, so the same view model instance comes back across resumes.
        monitorViewModel = ViewModelProviders.of(this).get(AppItemViewModel.class);

        helpWebviewLayout = view.findViewById(R.id.layout_help_webview);
        helpWebView = view.findViewById(R.id.help_webview);

        helpToggle = view.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);

        daysLayout = view.findViewById(R.id.layout_days);
        dayToggleButtons = new ToggleButton[dayButtonIds.length];
        // Position i gets tag i + 1, so Monday is 1 and Sunday is 7, the numbering that the
        // onClick day case expects.
        for (int index = 0; index < dayButtonIds.length; index++) {
            dayToggleButtons[index] = view.findViewById(dayButtonIds[index]);
            dayToggleButtons[index].setTag(index + 1);
            dayToggleButtons[index].setOnClickListener(this);
        }

        startStopTimeLayout = view.findViewById(R.id.layout_start_stop_time);
        LinearLayout startStopTimeButton = view.findViewById(R.id.startStopTimeEditButton);
        startStopTimeTouchArea = view.findViewById(R.id.startStopTimeEditButtonTouchArea);
        startStopTimeTouchArea.setButtonBackgrounds(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        startStopTimeTouchArea.setButtonLookLayout(startStopTimeButton);
        startStopTimeTouchArea.setOnClickListener(this);
        startTimeText = view.findViewById(R.id.monitor_start_time_value_text);
        endTimeText = view.findViewById(R.id.monitor_end_time_value_text);

        view.findViewById(R.id.btnBack).setOnClickListener(this);

        enableToggle = view.findViewById(R.id.btnEnable);
        // Starts checked; populateMonitor sets the real state on resume.
        enableToggle.setChecked(true);
        enableToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // enabled toggle
                        synchronized (MasterStore.class) {
                            MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                            editStore.editMonitorData.monitorEnabled = true;
                            enableToggle.setChecked(true);
                            disableToggle.setChecked(!enableToggle.isChecked());
                            showMonitorEnabled(true);
                        }
                    }
                }
        );

        disableToggle = view.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // disabled toggle
                        synchronized (MasterStore.class) {
                            MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;
                            // Mirror of the enable listener: stores false, checks this toggle,
                            // unchecks the other and dims the schedule.
                            editStore.editMonitorData.monitorEnabled = false;
                            disableToggle.setChecked(true);
                            enableToggle.setChecked(!disableToggle.isChecked());
                            showMonitorEnabled(false);
                        }
                    }
                }
        );

        view.findViewById(R.id.btnContinue).setOnClickListener(this);

        view.findViewById(R.id.btnDelete).setOnClickListener(this);

        monitorNameEdit = view.findViewById(R.id.MonitorNameEditView);
        monitorNameEdit.setOnClickListener(this);
        monitorNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Done saves the name into the store. Returning false lets the default Done
                // handling of the keyboard still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // save edited monitor name in store
                    synchronized (MasterStore.class) {
                        MonitorEditStore editStore = MasterStore.getInstance().stores.monitorEditStore;

                        saveMonitorName(editStore.editMonitorData);
                    }
                }
                return handled;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Touching the background hides the keyboard for the name
                                        // field. Returning false lets the touch carry on to other
                                        // handlers.
                                        if (monitorNameEdit.getVisibility() == View.VISIBLE) {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(monitorNameEdit.getWindowToken(), 0);
                                        }
                                        return false;
                                    }
                                }
        );

        // While this screen is up, the window keeps its layout when the keyboard opens; onPause()
        // restores resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return view;
    }

    //-----------------------------------------------------------------------------
    // Utilities
    //-----------------------------------------------------------------------------

    // update notification fragment visibility depending on whether enabled or disabled
    private void updateNotificationVisibility() {
        // When checked, updatePhoneNumberViews is asked to select the text. When unchecked, both
        // the add button and the number row hide, and focus and keyboard first move off the number
        // if its row was showing.
        if (notificationCheckbox.isChecked()) {
            updatePhoneNumberViews(true);
        } else {
            if (phoneNumberGroup.getVisibility() == View.VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                monitorNameEdit.requestFocus();
                monitorNameEdit.setSelection(monitorNameEdit.getText().length());
            }
            addPhoneNumberButton.setVisibility(View.GONE);
            phoneNumberGroup.setVisibility(View.GONE);
        }
    }

    // set launch MyApp UI for currently selected mobile App
    private void showSelectedMyApp(MonitorData monitorData) {
        // Shows the stored display name, so callers set launchMyAppName first.
        selectMyAppButton.setText(monitorData.actions.launchMyAppName);
    }

    // set on motion monitor trigger UI
    private void setOnMotionSelected(Boolean selected) {
        // The delay applies only to no motion, so the delay button is disabled and dimmed while on
        // motion is selected.
        if (selected) {
            onMotionCheckbox.setChecked(true);
            onNoMotionCheckbox.setChecked(false);
            noMotionDelayButton.setEnabled(false);
            noMotionDelayButton.setAlpha(0.30f);
        } else {
            onMotionCheckbox.setChecked(false);
            onNoMotionCheckbox.setChecked(true);
            noMotionDelayButton.setEnabled(true);
            noMotionDelayButton.setAlpha(1f);
        }
    }

    // dismiss delete dialog
    private void dismissDeleteDialog() {
        // Nulling the field lets the show method build a fresh dialog next time and lets onPause() call
        // this when nothing is open.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    // dismiss save error dialog
    private void dismissSaveErrorDialog() {
        // Called by the error dialog's OK button and by onPause; safe to call when no dialog
        // exists.
        if (saveErrorDialog != null) {
            saveErrorDialog.dismiss();
            saveErrorDialog = null;
        }
    }

    // dismiss time picker dialog
    private void dismissTimePickerDialog() {
        // Called by Cancel, after OK stores the times, and by onPause. Nulling the field also
        // stops onTimeChanged from touching a closed dialog.
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    // set garage door enabled flag and update UI
    private void setGarageDoorEnabled(boolean enabled) {
        // Stores the flag and refreshes the garage settings row under one lock. The caller sets
        // the checkbox first.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.monitorEditStore.editMonitorData.events.garageDoorEnabled = enabled;
            updateGarageDoorUi(masterStore);
        }
    }

    // set good weather for PV enabled flag
    private void setGoodPvEnabled(boolean enabled) {
        // PV weather has no settings row, so only the stored flag changes.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.monitorEditStore.editMonitorData.events.weatherConditionForPvEnabled = enabled;
        }
    }

    // set hue temp enabled flag and update UI
    private void setHueTempEnabled(boolean enabled) {
        // Stores the flag and refreshes the hue settings row. The caller sets the checkbox first.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.monitorEditStore.editMonitorData.events.hueTempEnabled = enabled;
            updateHueTempUi(masterStore);
        }
    }

    // update motion sensor event UI for trigger, delay and light level
    private void updateMotionSensorsUi(MasterStore masterStore) {
        // Callers hold the MasterStore.class lock. When the event is ticked, null store fields are
        // given defaults that are written back: trigger onMotion, a delay of 2 minutes, and the
        // light level disabled.
        MonitorData monitorData = masterStore.stores.monitorEditStore.editMonitorData;
        if (motionSensorsCheckbox.isChecked()) {
            motionSettingsGroup.setVisibility(View.VISIBLE);
            if (monitorData.events.motionSensorTrigger == null) {
                monitorData.events.motionSensorTrigger = "onMotion";
            }
            setOnMotionSelected(monitorData.events.motionSensorTrigger.equals("onMotion"));
            if (monitorData.events.motionSensorTriggerDelayMinutes == null) {
                monitorData.events.motionSensorTriggerDelayMinutes = 2;
            }
            noMotionDelayMinutes = monitorData.events.motionSensorTriggerDelayMinutes;
            updateNoMotionDelayText();
            if (monitorData.events.motionSensorLightLevelEnabled == null) {
                monitorData.events.motionSensorLightLevelEnabled = false;
                monitorData.events.motionSensorLightLevel = null;
                monitorData.events.motionSensorLightLevelEqualOrBelowSelected = null;
                lightLevelIndex = 0;
            }
            // With the light level enabled, the index comes from matching the stored name and
            // falls back to 1 (dark) when nothing matches. A null name is set to dark, and a null
            // direction becomes equal-or-below. With it disabled the button text is not refreshed
            // here.
            if (monitorData.events.motionSensorLightLevelEnabled) {
                if (monitorData.events.motionSensorLightLevel != null) {
                    lightLevelIndex = 1;
                    for (int i = 0; i < lightLevelNames.length; i++) {
                        if (monitorData.events.motionSensorLightLevel.equals(lightLevelNames[i])) {
                            lightLevelIndex = i;
                            break;
                        }
                    }
                } else {
                    monitorData.events.motionSensorLightLevel = "dark";
                    lightLevelIndex = 1;
                }
                if (monitorData.events.motionSensorLightLevelEqualOrBelowSelected == null) {
                    monitorData.events.motionSensorLightLevelEqualOrBelowSelected = true;
                }
                lightLevelBelow = monitorData.events.motionSensorLightLevelEqualOrBelowSelected;
                updateLightLevelText();
                updateLightLevelRangeText();
            }
        } else {
            motionSettingsGroup.setVisibility(View.GONE);
        }
    }

    // update suburb temp event UI for threshold and trigger
    private void updateSuburbTempUi(MasterStore masterStore) {
        // When ticked, a null threshold becomes 28 and a null direction becomes above (below
        // false), and both are written back before they are shown.
        MonitorData monitorData = masterStore.stores.monitorEditStore.editMonitorData;
        if (suburbTempCheckbox.isChecked()) {
            suburbTempSettingLayout.setVisibility(View.VISIBLE);
            if (monitorData.events.suburbTempThresholdValue == null) {
                monitorData.events.suburbTempThresholdValue = defaultThresholdTemp;
            }
            showSuburbTempThreshold(monitorData.events.suburbTempThresholdValue);
            if (monitorData.events.suburbTempBelowThresholdSelected == null) {
                monitorData.events.suburbTempBelowThresholdSelected = false;
            }
            suburbTempAbove = !monitorData.events.suburbTempBelowThresholdSelected;
            updateSuburbTempTriggerText();
        } else {
            suburbTempSettingLayout.setVisibility(View.GONE);
        }
    }

    // update hue temp event UI for threshold and trigger
    private void updateHueTempUi(MasterStore masterStore) {
        // Same defaults as suburb: threshold 28 and above, written back when null.
        MonitorData monitorData = masterStore.stores.monitorEditStore.editMonitorData;
        if (hueTempCheckbox.isChecked()) {
            hueTempSettingLayout.setVisibility(View.VISIBLE);
            if (monitorData.events.hueTempThresholdValue == null) {
                monitorData.events.hueTempThresholdValue = defaultThresholdTemp;
            }
            showHueTempThreshold(monitorData.events.hueTempThresholdValue);
            if (monitorData.events.hueTempBelowThresholdSelected == null) {
                monitorData.events.hueTempBelowThresholdSelected = false;
            }
            hueTempAbove = !monitorData.events.hueTempBelowThresholdSelected;
            setHueTempTriggerText();
        } else {
            hueTempSettingLayout.setVisibility(View.GONE);
        }
    }

    // add or remove the sensor for the given checkbox index in the selected sensors list
    private void toggleSensorSelection(Integer sensorIndex) {
        // Tag n maps to sensorIds.get(n - 1). A checked box adds the id only if it is absent, and
        // an unchecked box removes it only if present, so the list never holds duplicates. A null
        // list is created on first use.
        String sensorId = sensorIds.get(sensorIndex - 1);
        if (sensorId != null) {
            CheckBox checkbox = sensorCheckboxes.get(sensorIndex);
            synchronized (MasterStore.class) {
                MonitorData monitorData = MasterStore.getInstance().stores.monitorEditStore.editMonitorData;
                if (monitorData.events.motionSensorsIdList == null) {
                    monitorData.events.motionSensorsIdList = new ArrayList<>();
                }
                if (checkbox.isChecked()) {
                    if (!monitorData.events.motionSensorsIdList.contains(sensorId)) {
                        monitorData.events.motionSensorsIdList.add(sensorId);
                    }
                } else if (monitorData.events.motionSensorsIdList.contains(sensorId)) {
                    monitorData.events.motionSensorsIdList.remove(sensorId);
                }
            }
        }
    }

    // update launch MyApp UI and pick the selected App
    private void updateLaunchMyAppUi(MasterStore masterStore) {
        // When ticked with a stored app, selectedAppIndex points at that app, or at 0 when it is
        // not found. With none stored, the first app becomes the choice, which needs installedApps
        // to be non-empty.
        MonitorData monitorData = masterStore.stores.monitorEditStore.editMonitorData;
        if (launchMyAppCheckbox.isChecked()) {
            selectMyAppButton.setVisibility(View.VISIBLE);
            if (monitorData.actions.launchMyAppName != null && monitorData.actions.launchMyAppPackageName != null) {
                selectedAppIndex = 0;
                for (int i = 0; i < installedApps.size(); i++) {
                    AppItem appItem = installedApps.get(i);
                    if (monitorData.actions.launchMyAppPackageName.equals(appItem.getPackageName())) {
                        selectedAppIndex = i;
                        break;
                    }
                }
            } else {
                selectedAppIndex = 0;
                AppItem appItem = installedApps.get(0);
                monitorData.actions.launchMyAppName = appItem.getName();
                monitorData.actions.launchMyAppPackageName = appItem.getPackageName();
            }
            showSelectedMyApp(monitorData);
        } else {
            selectMyAppButton.setVisibility(View.GONE);
        }
    }

    /** This method is used to populate Monitor views
     *
     * @param monitorData reference to monitor data
     *
     *
     */
    private void populateMonitor(MonitorData monitorData) {
        // enabled toggle
        if (monitorData.monitorEnabled != null && monitorData.monitorEnabled) {
            // A null monitorEnabled counts as disabled.
            enableToggle.setChecked(true);
            disableToggle.setChecked(false);
            showMonitorEnabled(true);
        } else {
            enableToggle.setChecked(false);
            disableToggle.setChecked(true);
            showMonitorEnabled(false);
        }

        // days active
        if (monitorData.activeDays != null) {
            // Button i, Monday first, reads bit (i + 1) % 7, matching onClick: Monday uses bit 1,
            // Saturday bit 6 and Sunday bit 0. For example activeDays 65 (bits 0 and 6) checks
            // Saturday and Sunday. A null activeDays leaves the buttons as they were.
            for (int day = 0; day < 7; day++) {
                if ((monitorData.activeDays & (1 << ((day + 1) % 7))) != 0) {
                    dayToggleButtons[day].setChecked(true);
                } else {
                    dayToggleButtons[day].setChecked(false);
                }
            }
        }

        // Null times default to midnight (0) and are written back, so later arithmetic in the
        // picker and the display has values. When both are 0 the end is shown with an asterisk.
        if (monitorData.startTime == null) {
            monitorData.startTime = 0;
        }
        if (monitorData.endTime == null) {
            monitorData.endTime = 0;
        }
        showStartStopTime(monitorData);
    }

    /** This method is used to populate events section when Monitor views refreshed
     *
     * @param masterStore reference to store data
     * @param eventsData reference to event data
     *
     *
     */
    private void populateEvents(MasterStore masterStore, EventsData eventsData) {
        // Becomes true when the motion or garage section is shown and controls
        // multipleOccurrenceText at the end. Each section here checks its box from the stored
        // flag, treating null as off, then refreshes its settings row.
        boolean showMultipleLabel = false;

        // suburb temperature section
        if (eventsData.suburbTempEnabled != null && eventsData.suburbTempEnabled) {
            suburbTempCheckbox.setChecked(true);

            // migrate the older above value to the threshold value
            if (eventsData.suburbTempThresholdValue == null) {
                if (eventsData.suburbTempAboveValue != null) {
                    eventsData.suburbTempThresholdValue = eventsData.suburbTempAboveValue;
                    eventsData.suburbTempAboveValue = null;
                }
            }
        } else {
            suburbTempCheckbox.setChecked(false);
        }
        updateSuburbTempUi(masterStore);

        // zones temperature section
        boolean foundAircon = false;
        // Stops at the first aircon that has any zone whose type is non-null and not 0. Null
        // aircon entries are skipped.
        for (String airconId : masterStore.masterData.aircons.keySet()) {
            AirconData airconData = masterStore.masterData.aircons.get(airconId);
            if (airconData == null) {
                continue;
            }
            for (ZoneData zoneData : airconData.zones.values()) {
                if (zoneData.type != null && !zoneData.type.equals(0)) {
                    foundAircon = true;
                    defaultAirconId = airconId;
                    break;
                }
            }
            if (foundAircon) {
                break;
            }
        }

        // use first aircon id when no aircon with zones found
        if (defaultAirconId == null) {
            // The literal key is used only when no aircon was ever found, because the field keeps
            // a value set on an earlier resume.
            defaultAirconId = "ac1";
        }

        // The zones section needs such an aircon and isMyAir5. Otherwise a stored zone event is
        // switched off, while a null flag stays null.
        if (foundAircon && AppUtils.isMyAir5()) {
            zonesTempSection.setVisibility(View.VISIBLE);
            if (eventsData.zoneTempEnabled != null && eventsData.zoneTempEnabled) {
                zonesTempCheckbox.setChecked(true);
            } else {
                zonesTempCheckbox.setChecked(false);
            }
            updateZonesTempUi(masterStore);
        } else {
            zonesTempSection.setVisibility(View.GONE);
            if (eventsData.zoneTempEnabled != null) {
                eventsData.zoneTempEnabled = false;
            }
        }

        // set weather condition for PV checkbox
        if (eventsData.weatherConditionForPvEnabled != null && eventsData.weatherConditionForPvEnabled) {
            goodPvCheckbox.setChecked(true);
        } else {
            goodPvCheckbox.setChecked(false);
        }

        final MasterData masterData =  masterStore.masterData;

        // motion sensor event section
        if (masterData.mySensors.sensors.size() > 0 && AppUtils.isMyAir5()) {
            showMultipleLabel = true;
            motionSensorsSection.setVisibility(View.VISIBLE);
            if (eventsData.motionSensorEnabled != null && eventsData.motionSensorEnabled) {
                motionSensorsCheckbox.setChecked(true);
            } else {
                motionSensorsCheckbox.setChecked(false);
            }
            updateMotionSensorsUi(masterStore);
            // Checkbox n gets the nth sensor in sensorsOrder that has an entry. Ids missing from
            // the sensors map are skipped without taking a slot, and boxes are ticked from the
            // stored id list.
            int sensorNum = 1;
            sensorIds.clear();
            for (String id : masterData.mySensors.sensorsOrder) {
                SensorData sensorData = masterData.mySensors.sensors.get(id);
                if (sensorData != null) {
                    sensorIds.add(id);
                    CheckBox checkbox = sensorCheckboxes.get(sensorNum);
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setText(sensorData.name);
                    sensorNum++;
                    if (eventsData.motionSensorsIdList != null) {
                        if (eventsData.motionSensorsIdList.contains(id)) {
                            checkbox.setChecked(true);
                        } else {
                            checkbox.setChecked(false);
                        }
                    } else {
                        checkbox.setChecked(false);
                    }
                }
            }

            // hue temperature section
            hueTempSection.setVisibility(View.VISIBLE);
            if (eventsData.hueTempEnabled != null && eventsData.hueTempEnabled) {
                hueTempCheckbox.setChecked(true);
            } else {
                hueTempCheckbox.setChecked(false);
            }
            updateHueTempUi(masterStore);
        } else {
            if (eventsData.motionSensorEnabled != null) {
                eventsData.motionSensorEnabled = false;
            }
            if (eventsData.hueTempEnabled != null) {
                eventsData.hueTempEnabled = false;
            }
        }

        // garage door event section
        if (masterStore.stores.thingStore.getNumberOfGarageDoor() > 0 && AppUtils.isMyAir5()) {
            showMultipleLabel = true;
            garageDoorSection.setVisibility(View.VISIBLE);
            if (eventsData.garageDoorEnabled != null && eventsData.garageDoorEnabled) {
                garageDoorCheckbox.setChecked(true);
            } else {
                garageDoorCheckbox.setChecked(false);
            }
            updateGarageDoorUi(masterStore);
        } else {
            if (eventsData.garageDoorEnabled != null) {
                eventsData.garageDoorEnabled = false;
            }
        }

        // show appropriate occurrence multiplier label
        if (showMultipleLabel) {
            multipleOccurrenceText.setVisibility(View.VISIBLE);
        } else {
            multipleOccurrenceText.setVisibility(View.GONE);
        }
    }

    /** This method is used to populate actions section when Monitor views refreshed
     *
     * @param actionsData reference to action data
     *
     *
     */
    private void populateActions(ActionsData actionsData) {
        // The phone field is cleared first, so updatePhoneNumberViews shows only a stored number
        // and not text left from an earlier visit.
        phoneNumberEdit.setText("");
        // send notification section
        if (actionsData.notificationEnabled != null && actionsData.notificationEnabled) {
            notificationCheckbox.setChecked(true);
        } else {
            notificationCheckbox.setChecked(false);
        }
        updateNotificationVisibility();

        // auto action section
        if (actionsData.autoActionEnabled != null && actionsData.autoActionEnabled) {
            autoActionCheckbox.setChecked(true);
            autoActionTouchArea.setEnabled(true);
            autoActionButton.setAlpha(1);
            autoActionPencil.setAlpha(1);
        } else {
            autoActionCheckbox.setChecked(false);
            autoActionTouchArea.setEnabled(false);
            autoActionButton.setAlpha(0.3f);
            autoActionPencil.setAlpha(0.3f);
        }
    }

    // copy a non-blank edited name into the monitor data and refresh the name field
    private void saveMonitorName(MonitorData monitorData) {
        // A blank or whitespace-only entry keeps the old name, so entering only spaces leaves it
        // unchanged and the field is reset to it. The field is always rewritten with the stored
        // name and the cursor put at its end, which needs monitorData.name to be non-null.
        if (monitorNameEdit.getText() != null) {
            final String nameText = monitorNameEdit.getText().toString();
            if (nameText.trim().length() != 0 && !nameText.equals("")) {
                monitorData.name = nameText;
            }
        }
        monitorNameEdit.setText(monitorData.name);
        monitorNameEdit.setSelection(monitorData.name.length());
    }

    // update Garage Door event UI for garage door opened or closed
    private void updateGarageDoorUi(MasterStore masterStore) {
        // When ticked, a null trigger defaults to onGarageOpened and is written back. Any other
        // value shows as closed.
        MonitorData monitorData = masterStore.stores.monitorEditStore.editMonitorData;
        if (garageDoorCheckbox.isChecked()) {
            garageDoorSettingLayout.setVisibility(View.VISIBLE);
            if (monitorData.events.garageDoorTrigger == null) {
                monitorData.events.garageDoorTrigger = "onGarageOpened";
            }
            if (monitorData.events.garageDoorTrigger.equals("onGarageOpened")) {
                garageDoorOpened = true;
            } else {
                garageDoorOpened = false;
            }
            updateGarageTriggerText();
        } else {
            garageDoorSettingLayout.setVisibility(View.GONE);
        }
    }

    // enable or disable a range of views belonging to the specified ViewGroup and recursively view's children
    private void setViewGroupEnabled(boolean enabled, ViewGroup viewGroup) {
        // Recurses through every nested ViewGroup and sets enabled and clickable on each child.
        // Enabling again therefore also makes every child clickable, including children that were
        // not clickable before.
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            view.setClickable(enabled);
            if (view instanceof ViewGroup) {
                setViewGroupEnabled(enabled, (ViewGroup) view);
            }
        }
    }

    // map views for sensors indexed in order from 1 thru 10
    private void mapSensorCheckbox(View layout, int viewIndex, int checkboxId) {
        // Tags the box with its position, routes its clicks to onClick and records it for
        // populateEvents.
        CheckBox checkbox = layout.findViewById(checkboxId);
        checkbox.setTag(viewIndex);
        checkbox.setOnClickListener(this);
        sensorCheckboxes.append(viewIndex, checkbox);
    }

    // map views for aircon selection indexed in order from 1 thru 4
    private void mapAirconCheckbox(View layout, int viewIndex, int checkboxId) {
        // Tags the box with its position, routes its clicks to onClick and records it for
        // updateZonesTempUi and selectAircon.
        CheckBox checkbox = layout.findViewById(checkboxId);
        checkbox.setTag(viewIndex);
        checkbox.setOnClickListener(this);
        zoneCheckboxes.append(viewIndex, checkbox);
    }

    // update zone temp event UI for rise/fall temperature threshold
    private void showZonesTempThreshold(Integer tempThreshold) {
        // Appends the degree unit string resource to the number, so 28 shows as 28 followed by
        // that unit.
        String tempThresholdText = tempThreshold + getResources().getString(R.string.setToTempUnitDegree);
        zonesTempText.setText(tempThresholdText);
    }

    // update zone temp event UI for aircon details
    private void updateZonesTempUi(MasterStore masterStore) {
        // When ticked, a null threshold becomes 28 and a null direction becomes above, written
        // back. With exactly one aircon the event's aircon is always set to defaultAirconId and
        // the selection row hides; otherwise a stored choice is kept and only a null one takes the
        // default.
        MonitorData monitorData = masterStore.stores.monitorEditStore.editMonitorData;
        if (zonesTempCheckbox.isChecked()) {
            zonesTempSettingGroup.setVisibility(View.VISIBLE);
            if (monitorData.events.zoneTempThresholdValue == null) {
                monitorData.events.zoneTempThresholdValue = defaultThresholdTemp;
            }
            showZonesTempThreshold(monitorData.events.zoneTempThresholdValue);
            if (monitorData.events.zoneTempBelowThresholdSelected == null) {
                monitorData.events.zoneTempBelowThresholdSelected = false;
            }
            zonesTempAbove = !monitorData.events.zoneTempBelowThresholdSelected;
            updateZonesTempTriggerText();
            if (masterStore.masterData.system.noOfAircons == 1) {
                zonesTempDescription.setText(R.string.zones_temp_event_single_aircon_description_string);
                zonesAirconSelectionGroup.setVisibility(View.GONE);
                monitorData.events.zoneTempAirconId = defaultAirconId;
            } else {
                zonesTempDescription.setText(R.string.zones_temp_event_multiple_aircon_description_string);
                zonesAirconSelectionGroup.setVisibility(View.VISIBLE);
                if (monitorData.events.zoneTempAirconId == null) {
                    monitorData.events.zoneTempAirconId = defaultAirconId;
                }
            }
        } else {
            zonesTempSettingGroup.setVisibility(View.GONE);
            zonesAirconSelectionGroup.setVisibility(View.GONE);
        }

        // Labelling walks aircons in key order and skips null entries without taking a slot, the
        // same counting that selectAircon uses. Aircons without a typed zone hide their box but
        // still take a slot. This runs even when the event is unticked.
        int aircNum = 1;
        for (String airconId : masterStore.masterData.aircons.keySet()) {
            AirconData airconData = masterStore.masterData.aircons.get(airconId);
            if (airconData == null) {
                continue;
            }
            CheckBox checkbox = zoneCheckboxes.get(aircNum);
            boolean foundZone = false;
            for (ZoneData zoneData : airconData.zones.values()) {
                if (zoneData.type != null && !zoneData.type.equals(0)) {
                    foundZone = true;
                    break;
                }
            }
            if (foundZone) {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setText(airconData.info.name);
                // When no aircon id is stored, the boxes keep their current checked state.
                if (monitorData.events.zoneTempAirconId != null) {
                    if (monitorData.events.zoneTempAirconId.equals(airconId)) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }
                }
            } else {
                checkbox.setVisibility(View.GONE);
            }
            aircNum++;
        }
    }

    // update suburb temp event UI for rise/fall temperature threshold
    private void showSuburbTempThreshold(Integer tempThreshold) {
        String tempThresholdText = tempThreshold + getResources().getString(R.string.setToTempUnitDegree);
        suburbTempText.setText(tempThresholdText);
    }

    // update hue temp event UI for rise/fall temperature threshold
    private void showHueTempThreshold(Integer tempThreshold) {
        String tempThresholdText = tempThreshold + getResources().getString(R.string.setToTempUnitDegree);
        hueTempText.setText(tempThresholdText);
    }

    // update selected radio button for zone temp event UI
    private void selectAircon(Integer airconIndex) {
        // set the selected checkbox and clear others
        for (int i = 1; i <= zoneCheckboxes.size(); i++) {
            // Walks positions 1 to size, which is 4 after onCreateView, and checks only the tapped
            // box, so the group behaves as a radio group.
            CheckBox checkbox = zoneCheckboxes.get(i);
            if (i == airconIndex) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
        }
        // updateZonesTempUi labels the boxes in aircons key order, skipping null entries.
        // The stored id is the key of the aircon the box shows, not "ac" + box position, which
        // names the wrong aircon when the keys are not ac1, ac2... in that order.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            int aircNum = 1;
            for (String airconId : masterStore.masterData.aircons.keySet()) {
                if (masterStore.masterData.aircons.get(airconId) != null && aircNum++ == airconIndex) {
                    masterStore.stores.monitorEditStore.editMonitorData.events.zoneTempAirconId = airconId;
                    break;
                }
            }
        }
    }

    /** This method is used to show start and stop time views
     *
     * @param monitorData reference to monitor data
     *
     *
     */
    private void showStartStopTime(MonitorData monitorData) {
        // An end at or before the start gets an asterisk, the same condition that shows the
        // next-day hint in the picker.
        startTimeText.setText(formatTime(monitorData.startTime));
        String stopTime = formatTime(monitorData.endTime);
        if (monitorData.endTime <= monitorData.startTime) {
            stopTime += " *";
        }
        endTimeText.setText(stopTime);
    }

    // convert minutes after midnight into hh:mm AM/PM format time for display
    private String formatTime(Integer minutesAfterMidnight) {
        // Uses a 12-hour clock: hour 0 shows 12 AM, 1 to 11 are AM, 12 shows 12 PM, and 13 to 23
        // have 12 taken off. Minutes print as 00 or as the raw value, which suits the quarter-hour
        // steps. For example 0 gives 12:00 AM, 570 gives 9:30 AM, 765 gives 12:45 PM and 1230
        // gives 8:30 PM. Null gives an empty string.
        String displayTime = "";
        if (minutesAfterMidnight != null) {
            int hour = minutesAfterMidnight / 60;
            int min = minutesAfterMidnight % 60;
            StringBuilder displayTimeBuffer = new StringBuilder();
            if (hour == 0) {
                displayTimeBuffer.append("12");
            } else if (hour > 12) {
                displayTimeBuffer.append(hour - 12);
            } else {
                displayTimeBuffer.append(hour);
            }
            displayTimeBuffer.append(":");
            if (min == 0) {
                displayTimeBuffer.append("00");
            } else {
                displayTimeBuffer.append(min);
            }
            if (hour > 11) {
                displayTimeBuffer.append(" PM");
            } else {
                displayTimeBuffer.append(" AM");
            }
            displayTime = displayTimeBuffer.toString();
        }
        return displayTime;
    }

}
