/*
 * Edits the program held in MasterStore's shared snapshotBuffer: its name, its start and stop
 * times in quarter-hour steps, its weekdays and its enabled state, plus a summary shown read-only.
 * onCreateView finds the views and wires the listeners, and onResume loads the buffer into them.
 * The click handlers, saveTimes and saveName write changes back under the MasterStore class lock.
 * Continue requires the two times to differ, then saves and sends the buffer through
 * AirconSupport. Run now sends it with runNow set, and Delete confirms in a dialog first.
 */
package com.renrilin.advantage.aircon;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Define the on and off times for the current program and enable
 */
public class ProgramTimesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static so that the static Handler's DismissSnackbarTask can reach it; Run now sets it, and
     * both its OK action and onPause clear it.
     */
    private static Snackbar snackbar;
    private final static int dayButtonIds[] = {R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday,
            R.id.btnSaturday, R.id.btnSunday};
    private static final Handler handler = new Handler();
    private final DismissSnackbarTask dismissTask = new DismissSnackbarTask();
    private TimePicker startPicker;
    private TimePicker stopPicker;
    /**
     * Holds the one tracked dialog, either the delete confirmation or the equal-times notice;
     * showDeleteDialog dismisses any earlier one first.
     */
    private Dialog dialog;
    private ToggleButton[] dayToggles;
    private ToggleButton enableToggle;
    private ToggleButton disableToggle;
    private EditText nameEdit;
    private LinearLayout summaryLayout;
    private LinearLayout daysLayout;
    private LinearLayout timerLayout;
    private LinearLayout timerFinishLayout;
    private Button runNowButton;
    private TextView summaryText;
    private final TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        }
    };

    /**
     * As a static nested class it holds no reference to the fragment and reads only the static
     * snackbar; if the snackbar was already cleared by OK or onPause, the task does nothing.
     */
    private static class DismissSnackbarTask implements Runnable {
        @Override
        public void run() {
            // dismiss it
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * When the program is off, dims the summary, timer and days sections to 30% opacity and
     * disables every view inside them; when it is on, restores full opacity and input.
     */
    private void setSectionsEnabled(boolean enable) {
        if (enable) {
            summaryLayout.setAlpha(1.0f);
            timerLayout.setAlpha(1.0f);
            daysLayout.setAlpha(1.0f);
        } else {
            summaryLayout.setAlpha(0.3f);
            timerLayout.setAlpha(0.3f);
            daysLayout.setAlpha(0.3f);
        }
        setViewTreeEnabled(enable, summaryLayout);
        setViewTreeEnabled(enable, timerLayout);
        setViewTreeEnabled(enable, daysLayout);
    }

    /**
     * Nulling the field lets later code test dialog != null to see whether a dialog is open.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void hideDialog() {
        dismissDialog();
    }

    /**
     * Copies the typed text into the buffer only when it has a non-whitespace character, so a
     * blank entry keeps the previous name. The stored name is then written back and the cursor
     * placed at its end, so the field shows what was actually kept; this needs snapshotBuffer.name
     * to be non-null.
     */
    private void saveName() {
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            if (nameEdit.getText() != null) {
                String name = nameEdit.getText().toString();
                if (!(name.trim().length() == 0 || name.equals(""))) {
                    ms.snapshotBuffer.name = name;
                }
            }
            nameEdit.setText(ms.snapshotBuffer.name);
            nameEdit.setSelection(ms.snapshotBuffer.name.length());
        }
    }

    /**
     * Replaces any open dialog, then reuses the snapshot edit layout as a confirmation by showing
     * the delete button and hiding the edit button. Only the delete button's handler removes the
     * program; cancel just closes the dialog.
     */
    private void showDeleteDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView tv = (TextView) dialog.findViewById(R.id.dialog_title);
        tv.setText("delete plan");
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            if (ms.snapshotBuffer != null) {
                Button deleteButton = (Button) dialog.findViewById(R.id.btnDelete);
                deleteButton.setVisibility(View.VISIBLE);
                Button editButton = (Button) dialog.findViewById(R.id.btnEditProgram);
                editButton.setVisibility(View.GONE);
                TextView contentTextView = (TextView) dialog.findViewById(R.id.renameDescription);
                contentTextView.setText("are you sure?");
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideDialog();
                        synchronized (MasterStore.class) {
                            MasterStore ms = MasterStore.getInstance();
                            // Reads the id from the buffer at click time, under the lock, then
                            // goes to the program list because the edited program no longer
                            // exists.
                            deleteProgram(ms.snapshotBuffer.snapshotId);
                            AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                        }
                    }
                });
            }
        }
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The pickers' minute value is a quarter-hour index, which this method turns into minutes
     * since midnight; onResume does the reverse with / 15. Example: hour 7 and index 2 give 7*60 +
     * 2*15 = 450. The % 4 keeps the added minutes below 60.
     */
    private void saveTimes() {
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            ms.snapshotBuffer.startTime = (startPicker.getCurrentHour() * 60) + ((startPicker.getCurrentMinute() % 4) * 15);
            // For an aircon that has only a start time, the stop time is two hours later and wraps
            // past midnight: start 1380 (23:00) gives (1380 + 120) % 1440 = 60 (01:00).
            if (AirconSupport.isStartTimeOnly(ms.getSelectedAircon())) {
                ms.snapshotBuffer.stopTime = (ms.snapshotBuffer.startTime + 120) % 1440;
            } else {
                ms.snapshotBuffer.stopTime = (stopPicker.getCurrentHour() * 60) + ((stopPicker.getCurrentMinute() % 4) * 15);
            }
        }
    }

    /**
     * Sends the delete through AirconSupport, then removes the snapshot with the same id from the
     * local store.
     */
    private void deleteProgram(String snapshotId) {
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();

            AirconSupport.deleteSnapshot(getActivity(), snapshotId);
            ms.deleteSnapshot(snapshotId, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Picker times are saved on every pause, so leaving by any route keeps them in the buffer;
        // the name is saved only on Done or Continue.
        saveTimes();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Undoes the ADJUST_NOTHING set in onCreateView, so the window goes back to resizing for
        // the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves each picker's hour and minute to 0 or 1, whichever differs from the current value,
        // before the stored times are applied below. When a stored time is null, its picker keeps
        // this moved value.
        if (startPicker.getCurrentHour() == 0) {
            startPicker.setCurrentHour(1);
        } else {
            startPicker.setCurrentHour(0);
        }
        if (startPicker.getCurrentMinute() == 0) {
            startPicker.setCurrentMinute(1);
        } else {
            startPicker.setCurrentMinute(0);
        }

        if (stopPicker.getCurrentHour() == 0) {
            stopPicker.setCurrentHour(1);
        } else {
            stopPicker.setCurrentHour(0);
        }
        if (stopPicker.getCurrentMinute() == 0) {
            stopPicker.setCurrentMinute(1);
        } else {
            stopPicker.setCurrentMinute(0);
        }

        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            if (ms.snapshotBuffer.startTime != null) {
                startPicker.setCurrentHour(ms.snapshotBuffer.startTime / 60);
                // Splits minutes into an hour and a quarter-hour index: 450 gives hour 7 and index
                // (450 % 60) / 15 = 2.
                startPicker.setCurrentMinute((ms.snapshotBuffer.startTime % 60) / 15);
            }
            if (ms.snapshotBuffer.stopTime != null) {
                stopPicker.setCurrentHour(ms.snapshotBuffer.stopTime / 60);
                stopPicker.setCurrentMinute((ms.snapshotBuffer.stopTime % 60) / 15);
            }
            for (int i = 0; i < 7; ++i) {
                // Uses the same bit layout as the day click handler: index i (Monday first) tests
                // bit (i + 1) % 7, so the last toggle uses bit 0.
                if (ms.snapshotBuffer.activeDays != null && (ms.snapshotBuffer.activeDays & (1 << ((i + 1) % 7))) != 0) {
                    dayToggles[i].setChecked(true);
                } else {
                    dayToggles[i].setChecked(false);
                }
            }
            // A null enabled flag is shown as disabled; exactly one of the two toggles ends up
            // checked.
            if (ms.snapshotBuffer.enabled != null && ms.snapshotBuffer.enabled) {
                enableToggle.setChecked(true);
                disableToggle.setChecked(false);
            } else {
                enableToggle.setChecked(false);
                disableToggle.setChecked(true);
            }
            setSectionsEnabled(enableToggle.isChecked());
            if (ms.snapshotBuffer.name != null) {
                nameEdit.setText(ms.snapshotBuffer.name);
            }
            nameEdit.requestFocus();
            // Once this is set, the whole text is selected whenever the field gains focus again,
            // as the name field's click handler makes it do.
            nameEdit.setSelectAllOnFocus(true);
            if (ms.snapshotBuffer.summary != null) {
                // The trailing blank line is stripped from the stored summary itself, not only
                // from the displayed text, before the newlines are counted.
                if (ms.snapshotBuffer.summary.endsWith("\n\n")) {
                    ms.snapshotBuffer.summary = ms.snapshotBuffer.summary.substring(0, ms.snapshotBuffer.summary.length() - 2);
                }
                int features = 0;
                // Counts newline characters, which is the number of lines after the first;
                // "a\nb\nc" gives 2.
                for (int t = 0; t < ms.snapshotBuffer.summary.length(); ++t) {
                    if (ms.snapshotBuffer.summary.charAt(t) == '\n') {
                        ++features;
                    }
                }
                // Only summaries containing this marker take the branch below; any other summary
                // gets the large size and is always bold.
                if (ms.snapshotBuffer.summary.contains("- on, mode -")) {
                    // Aircon summaries use the regular size and are only bold when they are short.
                    summaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.aircon_plan_summary_text_size));
                    summaryText.setTypeface(null, Typeface.NORMAL);
                    // Example: a three-line summary gives features 2 and is bold; a four-line one
                    // gives 3 and stays normal.
                    if (features <= 2) {
                        summaryText.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    summaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.aircon_plan_summary_text_size_large));
                    summaryText.setTypeface(null, Typeface.BOLD);
                }
                summaryText.setText(ms.snapshotBuffer.summary);
            }
            // The run-now button is hidden when the buffer's id is not a key of
            // masterData.snapshots, so only a program present there can be run at once.
            if (ms.masterData.snapshots.get(ms.snapshotBuffer.snapshotId) == null) {
                runNowButton.setVisibility(View.INVISIBLE);
            }

            // When the aircon uses only a start time, the finish picker is hidden but keeps its
            // space (INVISIBLE), and saveTimes ignores stopPicker.
            if (AirconSupport.isStartTimeOnly(ms.getSelectedAircon())) {
                timerFinishLayout.setVisibility(View.INVISIBLE);
            } else {
                timerFinishLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_times, container, false);
        startPicker = (TimePicker) view.findViewById(R.id.tpStart);
        stopPicker = (TimePicker) view.findViewById(R.id.tpStop);
        nameEdit = (EditText) view.findViewById(R.id.ProgramNameEditView);
        nameEdit.setOnClickListener(this);
        // Done stores the name; returning false leaves the action unconsumed so the default IME
        // handling still runs.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveName();
                }
                return false;
            }
        });
        // A touch that reaches the root view closes the keyboard; returning false lets the touch
        // go on to other handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (nameEdit.getVisibility() == View.VISIBLE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        summaryLayout = (LinearLayout) view.findViewById(R.id.layout_plan_summary);
        timerLayout = (LinearLayout) view.findViewById(R.id.layout_plan_timer_picker);
        timerFinishLayout = (LinearLayout) view.findViewById(R.id.layout_plan_timer_picker_finish);
        daysLayout = (LinearLayout) view.findViewById(R.id.layout_plan_days);

        dayToggles = new ToggleButton[dayButtonIds.length];

        for (int i = 0; i < dayButtonIds.length; ++i) {
            dayToggles[i] = (ToggleButton) view.findViewById(dayButtonIds[i]);
            // Tags run 1 to 7, Monday first; onClick uses the tag to find the toggle (tag - 1) and
            // its bit (tag % 7).
            dayToggles[i].setTag(i + 1);
            dayToggles[i].setOnClickListener(this);
        }
        summaryText = (TextView) view.findViewById(R.id.plan_summary_text);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        runNowButton = (Button) view.findViewById(R.id.btnRunNow);
        runNowButton.setOnClickListener(this);
        view.findViewById(R.id.btnDelete).setOnClickListener(this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);

        AppUtils.setMinuteInterval(startPicker);
        AppUtils.setMinuteInterval(stopPicker);

        startPicker.setOnTimeChangedListener(timeChangedListener);
        stopPicker.setOnTimeChangedListener(timeChangedListener);

        enableToggle = (ToggleButton) view.findViewById(R.id.btnEnable);
        // Enable and disable work as a pair. Each click sets the flag in the buffer, forces its
        // own toggle checked and the other unchecked, so tapping an already checked one keeps it
        // checked, then shows or greys out the sections.
        enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().snapshotBuffer.enabled = true;
                }
                enableToggle.setChecked(true);
                disableToggle.setChecked(!enableToggle.isChecked());
                setSectionsEnabled(enableToggle.isChecked());
            }
        });
        disableToggle = (ToggleButton) view.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore ms = MasterStore.getInstance();
                    ms.snapshotBuffer.enabled = false;
                }
                disableToggle.setChecked(true);
                enableToggle.setChecked(!disableToggle.isChecked());
                setSectionsEnabled(enableToggle.isChecked());
            }
        });
        // Stops the window resizing when the keyboard opens for the name field; onPause sets it
        // back to ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                synchronized (MasterStore.class) {
                    // Back marks the buffer's name as "UNSET" and sends nothing before leaving for
                    // the program list.
                    MasterStore.getInstance().snapshotBuffer.name = "UNSET";
                }
                AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                break;
            case R.id.btnContinue:
                // Compares the raw picker values (hour and quarter index). When start and stop are
                // equal, a notice is shown and nothing is saved or sent.
                if (startPicker.getCurrentHour().equals(stopPicker.getCurrentHour())
                        && startPicker.getCurrentMinute().equals(stopPicker.getCurrentMinute())) {

                    dialog = new Dialog(v.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.program_clash_dialog_layout);
                    TextView tv = (TextView) dialog.findViewById(R.id.renameDescription);
                    tv.setText(R.string.timesMatchString);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    Button doneButton = (Button) dialog.findViewById(R.id.buttonOK);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });
                    dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
                    // The dialog is shown while not focusable and is given the activity's system
                    // UI visibility flags, then made focusable, so it opens with the same system
                    // bar state as the activity.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().getDecorView()
                            .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    // Times and name are written into the buffer before it is sent with runNow
                    // false, so the update carries the edited values.
                    saveTimes();
                    saveName();
                    synchronized (MasterStore.class) {
                        MasterStore ms = MasterStore.getInstance();
                        ms.snapshotBuffer.runNow = false;
                        AirconSupport.sendSnapshotUpdate(getActivity(), ms.snapshotBuffer);
                    }

                    AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                }
                break;
            case R.id.btnRunNow:
                // Stays up until its OK action, onPause, or the delayed task ten seconds later
                // dismisses it.
                snackbar = Snackbar.make(v, "Running plan", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar = null;
                    }
                });
                synchronized (MasterStore.class) {
                    MasterStore ms = MasterStore.getInstance();
                    // Sets runNow and sends the buffer as it is currently stored.
                    ms.snapshotBuffer.runNow = true;
                    AirconSupport.sendSnapshotUpdate(getActivity(), ms.snapshotBuffer);
                }
                snackbar.show();
                // Removing every pending message first means repeated taps restart the ten-second
                // timer instead of stacking dismissals.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(dismissTask, 10000);
                break;
            case R.id.btnDelete:
                showDeleteDialog();
                break;
            case R.id.btnSunday:
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
                Integer i = (Integer) v.getTag();
                if (i != null && i > 0 && i < 8) {
                    synchronized (MasterStore.class) {
                        MasterStore ms = MasterStore.getInstance();
                        if (ms.snapshotBuffer.activeDays == null) {
                            ms.snapshotBuffer.activeDays = 0;
                        }
                        // Uses the same logic as the days screen: the stored bit decides the new
                        // state and overrides the toggle's own change from the click. Example: tag
                        // 7 uses bit 7 % 7 = 0.
                        if ((ms.snapshotBuffer.activeDays & (1 << (i % 7))) != 0) {
                            dayToggles[i - 1].setChecked(false);
                            ms.snapshotBuffer.activeDays &= ~(1 << (i % 7));
                        } else {
                            dayToggles[i - 1].setChecked(true);
                            ms.snapshotBuffer.activeDays |= (1 << (i % 7));
                        }
                    }
                }
                break;
            case R.id.ProgramNameEditView:
                // Dropping and regaining focus reapplies select-all-on-focus, so tapping the field
                // selects the whole name.
                nameEdit.clearFocus();
                nameEdit.requestFocus();
                break;
        }
    }

    /**
     * Sets the root view and all its children to be enabled or disabled.
     *
     * @param enabled whether the view should be enabled / disabled
     * @param root    the root view
     */
    private void setViewTreeEnabled(boolean enabled, ViewGroup root) {
        // The root is only enabled or disabled. Each descendant is also made clickable or not,
        // recursing into nested groups, so disabled sections ignore clicks as well.
        root.setEnabled(enabled);
        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setViewTreeEnabled(enabled, (ViewGroup) child);
            }
        }
    }

}
