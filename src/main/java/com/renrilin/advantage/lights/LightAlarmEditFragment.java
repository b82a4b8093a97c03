/*
 * Edits one light alarm held in the shared light store. onResume() copies its start time, active
 * days, enabled flag and name into the views; the click handlers write changes back; Continue or
 * Run Now build the alarm's light map and send it through LightCommandSender. Every read and write
 * of the store happens inside a lock on MasterStore.class. The lights grid shares its list object
 * with the store's lightsAndGroupsForAlarm, which onCreateView() clears and a task on the static
 * handler asks the store to fill 10 ms later. onPause() saves the picker time, stashes the
 * new-alarm flag and drops the listeners that onResume() registers again, so the two must stay
 * paired.
 */
package com.renrilin.advantage.lights;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.GridLayoutManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.LightAlarm;
import com.renrilin.advantage.model.LightAlarmList;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

public class LightAlarmEditFragment extends BaseFragment implements
        View.OnClickListener, LightStore.OnAlarmNameChangeListener {

    /**
     * Both tasks are posted to the one static handler, and each removeCallbacksAndMessages(null)
     * call clears whichever of them is still pending.
     */
    private final DismissSnackbarTask dismissSnackbarTask = new DismissSnackbarTask();
    private final LoadLightsTask loadLightsTask = new LoadLightsTask();

    /** Our private Logging tag. */
    private static final String TAG = LightAlarmEditFragment.class.getName();

    /**
     * Assigned in onCreateView() to the store's own list object, so this field, the adapter and
     * lightsAndGroupsForAlarm all see the same entries; the empty list made here is only used
     * before that.
     */
    private ArrayList<Light> lightsAndGroups = new ArrayList<>();

    /**
     * Static, so it is shared by every instance of this fragment and by DismissSnackbarTask. Run
     * Now sets it, and both the OK action and onPause() set it back to null.
     */
    private static Snackbar runningSnackbar;
    private TextView programNameText;
    private AlarmLightsAdapter adapter;
    private TimePicker startTimePicker;
    private ToggleButton[] dayToggles;
    private ToggleButton enableToggle;
    private ToggleButton disableToggle;
    private LinearLayout timerPickerLayout;
    private LinearLayout daysLayout;
    private WebView helpWebView;
    private ToggleButton helpToggle;
    private View deleteButtonLayout;

    /**
     * Holds whichever dialog is shown now, either the delete confirmation or the no-lights error;
     * dismissDialog() dismisses it and sets it to null.
     */
    private Dialog dialog;

    /**
     * Carries the light store's newAlarm flag across a pause, since onPause() clears the flag in
     * the store.
     */
    private boolean newAlarmWhenPaused;

    /**
     * Monday comes first and Sunday last; onCreateView() tags the button at index ix with ix + 1,
     * so Monday is 1 and Sunday is 7.
     */
    private static final int[] dayButtonIds = { R.id.btnMonday,
            R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday,
            R.id.btnFriday, R.id.btnSaturday, R.id.btnSunday };

    /**
     * Created without a looper argument, so it runs tasks on the looper of the thread that first
     * initialises this class.
     */
    private static final Handler handler = new Handler();

    /**
     * When the plan is off, both the time picker and the day buttons are dimmed to 30% opacity and
     * every view under them is disabled, so neither can be changed while the timer is disabled.
     */
    private void setPlanEnabled(boolean enabled) {
        if (enabled) {
            timerPickerLayout.setAlpha(1.0f);
            daysLayout.setAlpha(1.0f);
        } else {
            timerPickerLayout.setAlpha(0.3f);
            daysLayout.setAlpha(0.3f);
        }
        setEnabledRecursive(enabled, timerPickerLayout);
        setEnabledRecursive(enabled, daysLayout);
    }

    /**
     * Reloads the help page from the app's assets each time it is shown; hiding uses GONE so the
     * web view takes no space.
     */
    private void setHelpVisible(boolean visible) {
        if (visible) {
            String webFilename = "file:///android_asset/light_help_set_mytime.html";
            Log.d(TAG, webFilename);
            // Setting a plain WebViewClient makes this web view load navigated URLs itself instead
            // of handing them to another app.
            helpWebView.setWebViewClient(new WebViewClient());
            helpWebView.loadUrl(webFilename);
            helpWebView.setVisibility(View.VISIBLE);
        } else {
            helpWebView.setVisibility(View.GONE);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void closeDialog() {
        dismissDialog();
    }

    /**
     * Builds the confirmation dialog from the snapshot edit layout, showing its delete button and
     * hiding its edit button. Any dialog already shown is dismissed first, so only one is held.
     */
    private void showDeleteDialog() {
        dismissDialog();
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("delete alarm");
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            final Button buttonDelete = dialog.findViewById(R.id.btnDelete);
            buttonDelete.setVisibility(View.VISIBLE);
            Button buttonEdit = dialog.findViewById(R.id.btnEditProgram);
            buttonEdit.setVisibility(View.GONE);
            TextView content = dialog.findViewById(R.id.renameDescription);
            content.setText("are you sure?");
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before deleting. The alarm is deleted only if its id is
                    // still a key in masterData.myLights.alarms, and the screen returns to the
                    // summary in either case.
                    closeDialog();
                    synchronized (MasterStore.class) {
                        MasterStore md = MasterStore.getInstance();
                        if (md.masterData.myLights.alarms.containsKey(md.stores.lightStore.editAlarmData.id))
                            deleteAlarm(md.stores.lightStore.editAlarmData,
                                    md);
                    }
                    AppUtils.forwardToMain(getActivity(), "FragmentLightsSummary",
                            0);
                }

            });
        }
        Button buttonCancel = dialog.findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        // Only the cancel or delete button closes it, not a tap outside.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Converts the picker to minutes since midnight in editAlarmData.startTime. Example: hour 7
     * with minute index 2 gives 2 % 4 * 15 = 30 and a start time of 7 * 60 + 30 = 450, which
     * onResume() turns back into hour 7 and index 2.
     */
    private void saveStartTime() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Integer hours = startTimePicker.getCurrentHour();
            Integer minutes = startTimePicker.getCurrentMinute();

            // the picker's minute value is an index into 15-minute steps
            minutes = minutes % 4 * 15;
            masterStore.stores.lightStore.editAlarmData.startTime = hours * 60
                    + minutes;
        }
    }

    /**
     * Puts the fragment's state into the store before it goes: the new-alarm flag is stashed,
     * listeners are dropped, the picker time is saved into editAlarmData, and the dialog, the
     * running snackbar and the help toggle are cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        synchronized (MasterStore.class) {
            MasterStore md = MasterStore.getInstance();
            // Cleared while paused. onResume() sets it again for the alarm being edited.
            newAlarmWhenPaused = md.stores.lightStore.newAlarm;
            md.stores.lightStore.newAlarm = false;
        }
        // The adapter's light listener is registered again in onResume(), so these two calls stay
        // paired.
        adapter.unregisterLightListener();
        // The name listener slot is cleared here and set again in onResume(), so only a shown fragment
        // receives name updates.
        unregisterAlarmNameListener();

        // Save the start time
        saveStartTime();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (runningSnackbar != null) {
            runningSnackbar.dismiss();
            runningSnackbar = null;
        }
        // setChecked() does not fire the click listener, so ActivityMain.lightsAlarmPending keeps
        // its value and onResume() shows help again if it was open.
        helpToggle.setChecked(false);
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally tied to Activity.onResume of the containing
     * Activity's lifecycle.
     *
     * @see #onPause()
     */
    @Override
    public void onResume() {
        super.onResume();

        adapter.registerLightListener();
        registerAlarmNameListener();

        // Each picker field is first moved off its current value (0 becomes 1, anything else
        // becomes 0) before the stored time is set further down. The later setters therefore
        // change the value unless the stored value happens to equal the temporary one.
        if (startTimePicker.getCurrentHour() == 0) {
            startTimePicker.setCurrentHour(1);
        } else
            startTimePicker.setCurrentHour(0);
        if (startTimePicker.getCurrentMinute() == 0) {
            startTimePicker.setCurrentMinute(1);
        } else
            startTimePicker.setCurrentMinute(0);

        // The help page is loaded here whether or not help is shown; setHelpVisible() loads it
        // again when showing.
        helpWebView.loadUrl("file:///android_asset/light_help_set_mytime.html");
        // The help state comes from ActivityMain.lightsAlarmPending, which the Help button writes,
        // so it outlives this fragment being paused or rebuilt.
        helpToggle.setChecked(ActivityMain.lightsAlarmPending.get());
        setHelpVisible(helpToggle.isChecked());

        synchronized (MasterStore.class) {
            MasterStore md = MasterStore.getInstance();
            AppData sd = md.stores;
            LightStore store = md.stores.lightStore;
            // A new-alarm flag stashed by onPause() is put back into the store, so Continue still
            // adds the alarm instead of updating an existing one.
            if (newAlarmWhenPaused) {
                store.newAlarm = true;
                newAlarmWhenPaused = false;
            }

            // Example: startTime 450 gives hour 450 / 60 = 7 and minute index (450 % 60) / 15 = 2.
            // saveStartTime() reads that same index back as 30 minutes.
            startTimePicker.setCurrentHour(store.editAlarmData.startTime / 60);
            startTimePicker
                    .setCurrentMinute((store.editAlarmData.startTime % 60) / 15);

            // Toggle ix reads bit (ix + 1) % 7, so Monday (ix 0) is bit 1 and Sunday (ix 6) is bit
            // 0. Example: activeDays 3 checks only Monday and Sunday.
            for (int ix = 0; ix < 7; ix++) {
                int activeDays = store.editAlarmData.activeDays;
                if ((activeDays & (1 << (ix + 1) % 7)) != 0) {
                    dayToggles[ix].setChecked(true);
                } else
                    dayToggles[ix].setChecked(false);
            }

            // A null timerEnabled counts as disabled, so exactly one of the two toggles is checked
            // afterwards.
            if (store.editAlarmData.timerEnabled != null
                    && store.editAlarmData.timerEnabled) {
                enableToggle.setChecked(true);
                disableToggle.setChecked(false);
            } else {
                enableToggle.setChecked(false);
                disableToggle.setChecked(true);

            }
            enableToggle.setEnabled(true);
            disableToggle.setEnabled(true);
            enableToggle.setAlpha(1.0f);
            disableToggle.setAlpha(1.0f);
            // The plan area's enabled state follows the toggle just set, so a disabled alarm shows
            // its time and days dimmed.
            setPlanEnabled(enableToggle.isChecked());
            String name = store.editAlarmData.name;
            // The stored name is shown with a "MyTime " prefix, which stripMyTimePrefix() removes
            // before any name is saved.
            programNameText.setText("MyTime " + name);
        }
    }

    @Override
    public void onAlarmNameUpdated(String alarmName) {
        if (alarmName != null)
            programNameText.setText("MyTime " + alarmName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
            case R.id.btnSunday:
                Integer dayId = (Integer) v.getTag();
                // The tag set in onCreateView() is 1..7. Anything else is ignored, which keeps
                // dayToggles[dayId - 1] in range.
                if (dayId == null || dayId <= 0 || dayId >= 8)
                    break;
                synchronized (MasterStore.class) {
                    MasterStore md = MasterStore.getInstance();
                    AppData sd = md.stores;
                    // Uses the same bit as onResume(), dayId % 7, so Sunday (tag 7) is bit 0. The toggle
                    // is set from the stored bit rather than left to its own checked state, which
                    // keeps the two in step.
                    if ((md.stores.lightStore.editAlarmData.activeDays
                            & (1 << (dayId % 7))) != 0) {
                        // Example: Wednesday has tag 3 and bit 3. With activeDays 8 that bit is
                        // set, so the toggle is unchecked and activeDays becomes 0.
                        dayToggles[dayId - 1].setChecked(false);
                        md.stores.lightStore.editAlarmData.activeDays = sd.lightStore.editAlarmData.activeDays
                                & ~(1 << (dayId % 7));
                    } else {
                        dayToggles[dayId - 1].setChecked(true);
                        md.stores.lightStore.editAlarmData.activeDays = sd.lightStore.editAlarmData.activeDays
                                | (1 << (dayId % 7));
                    }
                }
                break;
            // Sends the alarm being edited at once with runNow set, without adding it to the list
            // or leaving the screen. The snackbar is shown and dismissed after 10 seconds, unless
            // OK or onPause() clears it first.
            case R.id.btnRunNow:
                Log.d(TAG, "run now pressed");
                runningSnackbar = Snackbar.make(v, "Running alarm",
                        Snackbar.LENGTH_INDEFINITE);
                runningSnackbar.setAction("OK",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runningSnackbar = null;
                            }
                        });
                // The picker time is saved before the alarm is built, so the sent start time
                // matches what is on screen.
                saveStartTime();
                synchronized (MasterStore.class) {
                    MasterStore md = MasterStore.getInstance();
                    AppData sd = md.stores;
                    // activeDays keeps the days chosen with the day buttons above.
                    md.stores.lightStore.editAlarmData.timerEnabled = enableToggle
                            .isChecked();
                    md.stores.lightStore.editAlarmData.runNow = true;
                    // A blank name keeps the old one, as Continue does.
                    if (!stripMyTimePrefix(programNameText.getText().toString()).trim().isEmpty())
                        md.stores.lightStore.editAlarmData.name = stripMyTimePrefix(programNameText
                                .getText().toString());
                    // The light map is rebuilt from the grid before sending, so the pushed alarm
                    // carries only the lights picked now.
                    updateLightsForAlarm(sd);
                    pushAlarm(sd.lightStore.editAlarmData);
                }
                runningSnackbar.show();
                // Clears every pending task on the shared static handler, including a
                // LoadLightsTask not yet run, before queuing the dismiss 10 seconds on.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(dismissSnackbarTask, 10000);
                break;
            case R.id.btnDelete:
                showDeleteDialog();
                break;
            // Continue saves the edit. The name, start time and enabled flag go into
            // editAlarmData, runNow is set to null and the light map is rebuilt. With at least one
            // light, the alarm is then sent and updated in or added to the alarm list before
            // returning to the summary.
            case R.id.btnContinue:
                if (programNameText.getText() != null) {
                    synchronized (MasterStore.class) {
                        MasterStore md = MasterStore.getInstance();
                        AppData sd = md.stores;
                        LightAlarmList list = md.stores.lightAlarms;
                        String name = stripMyTimePrefix(programNameText.getText().toString())
                                .trim();
                        if (!name.isEmpty()) {
                            md.stores.lightStore.editAlarmData.name = name;
                        }
                        saveStartTime();
                        md.stores.lightStore.editAlarmData.timerEnabled = enableToggle
                                .isChecked();
                        // Set to null here, where Run Now sets true, so a saved alarm is not sent
                        // as a run-now request.
                        md.stores.lightStore.editAlarmData.runNow = null;
                        if (!name.isEmpty())
                            md.stores.lightStore.editAlarmData.name = stripMyTimePrefix(programNameText
                                    .getText().toString());
                        // now construct the light control list
                        updateLightsForAlarm(sd);
                        if (sd.lightStore.editAlarmData.lights.size() == 0) {
                            // a light alarm must contain at least one light
                            // and/or one group
                            dialog = new Dialog(v.getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.program_clash_dialog_layout);
                            TextView t = dialog.findViewById(R.id.Message);
                            t.setText("MyTime error");
                            t = dialog.findViewById(R.id.renameDescription);
                            t.setText(R.string.noLightsControlledInAlarmString);
                            dialog.getWindow().setBackgroundDrawableResource(
                                    android.R.color.transparent);
                            Button buttonOK = dialog.findViewById(R.id.buttonOK);
                            buttonOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            });
                            dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
                            // The window is made unfocusable while it is shown, so showing it does
                            // not take input focus from the activity. Its system UI visibility is
                            // then copied from the activity's decor, and the flag is cleared so
                            // its OK button can take input.
                            dialog.getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.show();
                            dialog.getWindow()
                                    .getDecorView()
                                    .setSystemUiVisibility(
                                            getActivity()
                                                    .getWindow()
                                                    .getDecorView()
                                                    .getSystemUiVisibility()
                                    );
                            dialog.getWindow()
                                    .clearFlags(
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.setCanceledOnTouchOutside(false);
                            // don't launch the summary screen
                            break;
                        }
                        // For an existing alarm, update() is given the edited data. If no alarm
                        // with that id is in the list, the alarm has still been sent but nothing
                        // in the list changes.
                        pushAlarm(sd.lightStore.editAlarmData);
                        if (!sd.lightStore.newAlarm) {

                            LightAlarm alarm = list
                                    .getAlarm(sd.lightStore.editAlarmData.id);
                            if (alarm != null) {
                                alarm.update(getContext(), md.stores.lightStore.editAlarmData, null);
                            }
                            else {
                                Log.d(TAG,"Trying to edit null alarm");
                            }
                        } else {
                            // The count of real alarms is passed as the third argument of
                            // addAlarm().
                            list.addAlarm(
                                    getContext(),
                                    md.stores.lightStore.editAlarmData,
                                    list.numberOfRealAlarms()
                            );
                        }
                    }
                }
                // Reached after saving, and also when the name text is null, in which case nothing
                // is saved.
                AppUtils.forwardToMain(getActivity(), "FragmentLightsSummary", 0);
                break;

            // Returns to the summary without sending the alarm or changing the alarm list.
            case R.id.btnBack:
                AppUtils.forwardToMain(getActivity(), "FragmentLightsSummary", 0);
                break;

            case R.id.Help:
                // Stored in ActivityMain so that onResume() can restore the help state.
                ActivityMain.lightsAlarmPending.set(helpToggle.isChecked());
                setHelpVisible(helpToggle.isChecked());
                break;
            default:
                break;
        }
    }

    /**
     * Takes the store's name listener slot for this fragment; unregisterAlarmNameListener()
     * empties it by passing null.
     */
    void registerAlarmNameListener() {
        synchronized (MasterStore.class) {
            MasterStore md = MasterStore.getInstance();
            md.stores.lightStore.setOnAlarmNameChangeListener(this);
        }
    }

    void unregisterAlarmNameListener() {
        synchronized (MasterStore.class) {
            MasterStore md = MasterStore.getInstance();
            md.stores.lightStore.setOnAlarmNameChangeListener(null);
        }
    }

    /**
     * Removes the "MyTime " display prefix, which is 7 characters long. Example: "MyTime Evening"
     * gives "Evening"; text without that exact prefix is returned as it is.
     */
    private String stripMyTimePrefix(String str) {
        if (str.startsWith("MyTime ")) {
            return str.substring(7); // Skip the first 7 characters
        }
        return str;
    }


    /**
     * Picks the full or phone layout depending on HardwareDetector.isAaserviceInstalled(), sets up
     * the lights grid and wires every button to this fragment. Filling the views from the store is
     * left to onResume().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        View view;
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            view = inflater.inflate(
                    R.layout.fragment_alarm_times, container, false);
        } else {
            view = inflater.inflate(
                    R.layout.fragment_alarm_times_phone, container, false);
        }
        LightsInSceneEditRecyclerView recyclerView = view
                .findViewById(R.id.recycler_view_in_scence_edit_lights_group);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager mLayoutManager;
        // The column count comes from integer resources, one value for landscape and another for
        // any other orientation.
        if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(container.getContext(), getResources()
                    .getInteger(R.integer.number_lights_horizontal_edit_scene));
        } else {
            mLayoutManager = new GridLayoutManager(container.getContext(), getResources()
                    .getInteger(R.integer.number_lights_portrait));
        }
        recyclerView.setLayoutManager(mLayoutManager);

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // The store's list is used as is, not copied, and cleared here. The adapter gets the
            // same object, so later changes to lightsAndGroupsForAlarm show in the grid's data.
            lightsAndGroups = masterStore.stores.lightStore.lightsAndGroupsForAlarm;
            lightsAndGroups.clear();
        }


        adapter = new AlarmLightsAdapter(
                mLayoutManager, lightsAndGroups);
        // The light list is loaded 10 ms later on the shared handler; this call also cancels a
        // pending snackbar dismiss.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(loadLightsTask, 10);
        recyclerView.setAdapter(adapter);

        deleteButtonLayout = view.findViewById(R.id.delete_button_layout);

        // Without the service, the plan summary and delete button are hidden; the phone layout is
        // the one inflated in that case.
        if (!HardwareDetector.isAaserviceInstalled(getActivity())) {
            View summaryLayout = view.findViewById(R.id.layout_plan_summary);
            summaryLayout.setVisibility(View.GONE);
            deleteButtonLayout.setVisibility(View.GONE);
        }

        startTimePicker = view
                .findViewById(R.id.tpStart);
        programNameText = view
                .findViewById(R.id.ProgramNameTxt);
        // A touch on the root view hides the soft keyboard if the name field is visible; returning
        // false leaves the touch to normal handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (programNameText.getVisibility() == View.VISIBLE) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(
                                    Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(programNameText.getWindowToken(), 0);
                }
                return false;
            }
        });
        helpToggle = view.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);
        helpWebView = view.findViewById(R.id.help_webview);
        LinearLayout summary = view.findViewById(R.id.layout_plan_summary);
        timerPickerLayout = view
                .findViewById(R.id.layout_plan_timer_picker);
        daysLayout = view.findViewById(R.id.layout_plan_days);
        dayToggles = new ToggleButton[dayButtonIds.length];
        for (int ix = 0; ix < dayButtonIds.length; ix++) {
            dayToggles[ix] = view.findViewById(dayButtonIds[ix]);
            // The tag is the 1-based day number that onClick() reads to find both the toggle and
            // the bit.
            dayToggles[ix].setTag(ix + 1);
            dayToggles[ix].setOnClickListener(this);
        }
        TextView summaryText = view
                .findViewById(R.id.plan_summary_text);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnRunNow).setOnClickListener(this);
        view.findViewById(R.id.btnDelete).setOnClickListener(
                this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);
        // The picker's minute field is set up by AppUtils.setMinuteInterval(), and its value is
        // then treated as an index of 15-minute steps.
        AppUtils.setMinuteInterval(startTimePicker);
        startTimePicker.setOnTimeChangedListener(timeChangedListener);
        enableToggle = view.findViewById(R.id.btnEnable);
        // Starts checked; onResume() then sets both toggles from the stored timerEnabled.
        enableToggle.setChecked(true);
        // These two act as a pair: clicking the checked one leaves it checked, and exactly one is
        // checked after each click. They write the alarm's timerEnabled, which is also read from
        // enableToggle when the alarm is sent.
        enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore md = MasterStore.getInstance();
                    md.stores.lightStore.editAlarmData.timerEnabled = true;
                }
                enableToggle.setChecked(true);
                disableToggle.setChecked(!enableToggle.isChecked());
                setPlanEnabled(enableToggle.isChecked());
            }
        });
        disableToggle = view.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore md = MasterStore.getInstance();
                    md.stores.lightStore.editAlarmData.timerEnabled = false;
                }
                disableToggle.setChecked(true);
                enableToggle.setChecked(!disableToggle.isChecked());
                setPlanEnabled(enableToggle.isChecked());
            }
        });
        // Sets the soft input mode on the activity's window, so it applies to the whole activity,
        // not only to this fragment's views.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return view;
    }

    /**
     * Walks the tree depth first. Each descendant gets both enabled and clickable set, while the
     * root group only gets enabled.
     */
    private void setEnabledRecursive(boolean enabled, ViewGroup layout) {
        layout.setEnabled(enabled);
        for (int ix = 0; ix < layout.getChildCount(); ix++) {
            View view = layout.getChildAt(ix);
            view.setEnabled(enabled);
            view.setClickable(enabled);
            if (view instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) view);
            }
        }
    }

    /**
     * The alarm's name is cleared and the alarm is sent to the lights before it is removed from
     * the alarm list by id; the object passed in is changed in place.
     */
    private void deleteAlarm(LightAlarm alarm, MasterStore md) {
        alarm.name = "";
        pushAlarm(alarm);
        md.stores.lightAlarms.deleteAlarm(getContext(), alarm.id);
    }

    /**
     * Replaces the light map with a new one built from the grid list, keeping only entries that
     * are enabled in the scene and whose type is 2 or 3. Each kept entry is copied into a new
     * Light through updateLightDataForAlarm() and stored under the copy's id, so two entries with
     * the same id leave only the later one.
     */
    private void updateLightsForAlarm(AppData sd) {
        sd.lightStore.editAlarmData.lights = new HashMap<>();
        for (Light snapshotLight : lightsAndGroups) {
            if (!snapshotLight.enableInScene
                    || !(snapshotLight.type.equals(2) ||
                    snapshotLight.type.equals(3)))
                continue;
            Light snapshotLightWithCapability = new Light();
            snapshotLightWithCapability.updateLightDataForAlarm(snapshotLight);
            sd.lightStore.editAlarmData.lights.put(
                    snapshotLightWithCapability.id, snapshotLightWithCapability);
        }
        Log.d(TAG,
                "DBG AL total lights to be sent:"
                        + sd.lightStore.editAlarmData.lights.size());
    }

    /**
     * Hands the alarm and the activity to the LightCommandSender singleton; every send in this
     * fragment goes through here.
     */
    private void pushAlarm(LightAlarm alarm) {
        LightCommandSender.getInstance().setLightAlarm(getActivity(), alarm);
    }

    /**
     * Runs on the shared handler 10 seconds after Run Now. It does nothing if the snackbar was
     * already cleared by OK or by onPause().
     */
    private static class DismissSnackbarTask implements Runnable {
        @Override
        public void run() {
            if (runningSnackbar != null)
                runningSnackbar.dismiss();
        }

    }

    // does nothing; the picker's time is read when the alarm is saved
    private final TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        }

    };

    /**
     * Runs on the shared handler 10 ms after onCreateView() and calls the light store's
     * initLightsAndGroupsForAlarm() under the MasterStore lock. Being static, it holds no
     * reference to the fragment.
     */
    private static class LoadLightsTask implements Runnable {

        @Override
        public void run() {
            synchronized (MasterStore.class) {
                MasterStore md = MasterStore.getInstance();
                md.stores.lightStore.initLightsAndGroupsForAlarm();
            }
        }

    }
}
