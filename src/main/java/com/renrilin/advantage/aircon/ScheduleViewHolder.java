/*
 * Displays one schedule program as a list row: a name button, seven day labels coloured from a
 * bitmask, and either a start time or a start–stop range. Content arrives only through
 * registerReceiver, which refreshes at once from the shared store, and through local
 * "scheduleDataUpdate" broadcasts, which refresh only when their snapshot id matches the program
 * at this holder's adapter position. Both paths read the store while holding the MasterStore.class
 * lock. Taps and long presses on the name both report the adapter position to the supplied
 * ItemClickListener.
 */
package com.renrilin.advantage.aircon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.Program;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The onClick override and setOnClickListener(this) compile only because LightViewHolder supplies
 * the View.OnClickListener side, while this class adds the long-press side.
 */
public class ScheduleViewHolder extends LightViewHolder implements View.OnLongClickListener {
    private static final String TAG = ScheduleViewHolder.class.getSimpleName();
    private ItemClickListener itemClickListener;
    /**
     * One receiver instance per holder, so unregisterReceiver and registerReceiver always act on
     * the same registration.
     */
    private final ScheduleReceiver receiver = new ScheduleReceiver(this);
    final private TextView programNameView;
    private final LinearLayout nameLayout;
    private final LinearLayout daysLayout;
    private final TextView mondayView;
    private final TextView tuesdayView;
    private final TextView wednesdayView;
    private final TextView thursdayView;
    private final TextView fridayView;
    private final TextView saturdayView;
    private final TextView sundayView;
    private final TextView timeView;
    private final TextView disabledLabel;
    /**
     * selectedColor comes from the constructor's mode argument and colours the name of an enabled
     * program; normalColor marks active days and disabled names; dimColor marks inactive days.
     */
    private int selectedColor;
    private int normalColor;
    private int dimColor;
    /**
     * "hh" gives a zero-padded 12-hour value and "a" the AM/PM marker. The formatter and both
     * calendars are reused on every update, and only hour and minute are ever set, so date fields
     * keep their creation-time values, which this pattern does not print.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar stopCalendar = Calendar.getInstance();

    ScheduleViewHolder(View v, int mode, int purple,int dimPurple, ItemClickListener itemClickListener) {
        super(v);
        selectedColor = mode;
        normalColor = purple;
        dimColor = dimPurple;
        programNameView = v.findViewById(R.id.txtProgramName);
        programNameView.setOnClickListener(this);
        programNameView.setOnLongClickListener(this);
        nameLayout = v.findViewById(R.id.layoutprogramname);
        daysLayout = v.findViewById(R.id.daysAndTimeLayout);
        mondayView = v.findViewById(R.id.Monday);
        tuesdayView = v.findViewById(R.id.Tuesday);
        wednesdayView = v.findViewById(R.id.Wednesday);
        thursdayView = v.findViewById(R.id.Thursday);
        fridayView = v.findViewById(R.id.Friday);
        saturdayView = v.findViewById(R.id.Saturday);
        sundayView = v.findViewById(R.id.Sunday);
        timeView = v.findViewById(R.id.txtProgramTime);
        disabledLabel = v.findViewById(R.id.disableLayout);
        this.itemClickListener = itemClickListener;
    }

    /**
     * Turns the row into an empty "+" slot. Day colours and time text are left as they are because
     * daysLayout is hidden.
     */
    private void resetView() {
        nameLayout.setBackgroundResource(R.drawable.round_button_normal_snapshot);
        programNameView.setTextColor(normalColor);
        programNameView.setText("+");
        disabledLabel.setVisibility(View.GONE);
        daysLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Unregistering first keeps repeated calls from stacking registrations. The refresh with a
     * null id bypasses the snapshot-id match, so the row is always filled from the current store.
     */
    void registerReceiver()
    {
        unregisterReceiver();
        Log.d(TAG,"DBG DB registerBroadcasts for ViewHolderSnapshot");
        Context context = programNameView.getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.scheduleDataUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
        // Same lock the receiver takes before updateSnapshot, so both refresh paths read the store
        // one at a time.
        synchronized (MasterStore.class) {
            MasterStore m = MasterStore.getInstance();
            updateSnapshot(m, null);
        }
    }

    void unregisterReceiver()
    {
        Log.d(TAG,"unregisterBroadcasts");
        Context context = programNameView.getContext();
        try
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (IllegalArgumentException iae)
        {
            // receiver was not registered
            AppUtils.logException(iae);
        }
    }

    @Override
    public void onClick(View v) {
        // Passes RecyclerView's current adapter position, which is NO_POSITION (-1) while the
        // holder is not bound to an item.
        itemClickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        // long press behaves the same as a tap
        itemClickListener.onItemClick(getAdapterPosition());
        // Returning true consumes the long press, so no extra click follows it.
        return true;
    }

    /**
     * Three outcomes: no program at this position resets the row to "+"; a non-null snapshotId
     * naming another program leaves the row untouched; otherwise, including the null id from
     * registerReceiver, the row is rebuilt.
     */
    private void updateSnapshot(MasterStore m, String snapshotId) {
        Log.d(TAG,"DBG DB ViewHolderSnapshot.update:"+snapshotId);
        Program program = m.getSnapshotAt(getAdapterPosition());
        if (program == null) {
            resetView();
        } else if ((snapshotId != null) && !snapshotId.equals(program.snapshotId)) {
            // skip update
        } else {
            Log.d(TAG, "DBG DB Updating snapshot " + program.snapshotId);
            // populate
            programNameView.setText(program.name);

            // Bit 0 (value 1) is Sunday and bits 1 to 6 are Monday to Saturday. For example, 62 =
            // 2+4+8+16+32 lights Monday to Friday and dims Saturday and Sunday. A null mask counts
            // as 0, so every day is dimmed.
            int activeDays = program.activeDays != null ? program.activeDays : 0;
            if ((activeDays & 2) == 2) {
                mondayView.setTextColor(normalColor);
            } else {
                mondayView.setTextColor(dimColor);
            }
            if ((activeDays & 4) == 4) {
                tuesdayView.setTextColor(normalColor);
            } else {
                tuesdayView.setTextColor(dimColor);
            }
            if ((activeDays & 8) == 8) {
                wednesdayView.setTextColor(normalColor);
            } else {
                wednesdayView.setTextColor(dimColor);
            }
            if ((activeDays & 16) == 16) {
                thursdayView.setTextColor(normalColor);
            } else {
                thursdayView.setTextColor(dimColor);
            }
            if ((activeDays & 32) == 32) {
                fridayView.setTextColor(normalColor);
            } else {
                fridayView.setTextColor(dimColor);
            }
            if ((activeDays & 64) == 64) {
                saturdayView.setTextColor(normalColor);
            } else {
                saturdayView.setTextColor(dimColor);
            }
            if ((activeDays & 1) == 1) {
                sundayView.setTextColor(normalColor);
            } else {
                sundayView.setTextColor(dimColor);
            }
            if (daysLayout.getVisibility() != View.VISIBLE) {
                daysLayout.setVisibility(View.VISIBLE);
            }

            // A null enabled flag is treated as disabled: the disabled label is shown and the time
            // is hidden.
            if (program.enabled != null && program.enabled) {
                nameLayout.setBackgroundResource(R.drawable.blue_button_snapshot);
                programNameView.setTextColor(selectedColor);
                disabledLabel.setVisibility(View.GONE);
                timeView.setVisibility(View.VISIBLE);
            } else {
                nameLayout.setBackgroundResource(R.drawable.round_button_normal_snapshot);
                programNameView.setTextColor(normalColor);
                disabledLabel.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.GONE);
            }
            AirconSupport.getCurrentAirconId();
            // show only the start time, or the start - stop range
            if (AirconSupport.isStartTimeOnly(m.getSelectedAircon())) {
                // Set up calendar to hold selected hours and minutes
                startCalendar.set(Calendar.HOUR_OF_DAY, (program.startTime / 60));
                // startTime is read as minutes since midnight. For example, 390 gives hour 6 (set
                // just above) and minute 30, formatted as "06:30 AM".
                startCalendar.set(Calendar.MINUTE, (program.startTime % 60));
                // Use SimpleDateFormat to format the calendar to hh:mm AM time
                String startTime = timeFormat.format(startCalendar.getTime());

                // Both branches set the gravity explicitly, so a reused row never keeps the
                // alignment from an earlier program. The cast assumes timeView sits in a
                // LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeView.getLayoutParams();
                params.gravity = Gravity.CENTER;
                timeView.setLayoutParams(params);
                timeView.setText(startTime);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeView.getLayoutParams();
                params.gravity = Gravity.NO_GRAVITY;
                timeView.setLayoutParams(params);
                // For example, start 1320 and stop 90 split into 22:00 and 1:30 and display as
                // "10:00 PM - 01:30 AM".
                timeView.setText(formatTimeRange(
                        (program.startTime / 60),
                        (program.startTime % 60),
                        (program.stopTime / 60),
                        (program.stopTime % 60)
                ));
            }
        }
    }

    /**
     * Intentionally empty: rows are filled by registerReceiver and the broadcast path, not by
     * position binding.
     */
    @Override
    public void bindPosition(int position) {
        // skip
    }

    /**
     * Overwrites the shared startCalendar as well as stopCalendar. The hour and minute values are
     * expected to fall within a day.
     */
    private String formatTimeRange(
            int startHour, int startMinute, int stopHour, int stopMinute) {
        // Set up calendar to hold selected hours and minutes
        startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
        startCalendar.set(Calendar.MINUTE, startMinute);
        stopCalendar.set(Calendar.HOUR_OF_DAY, stopHour);
        stopCalendar.set(Calendar.MINUTE, stopMinute);
        // Use SimpleDateFormat to format the calendar to hh:mm AM/PM time
        String startTime = timeFormat.format(startCalendar.getTime());
        String stopTime = timeFormat.format(stopCalendar.getTime());
        // Construct time range with start and end times
        return startTime + " - " + stopTime;
    }

    // callback for the selected schedule position
    interface ItemClickListener {
        /**
         * Receives the adapter position of the tapped or long-pressed row.
         */
        void onItemClick(int position);
    }

    /**
     * Holds the view holder only weakly, so the broadcast registration does not keep it alive.
     * Once the holder is collected, onReceive returns early.
     */
    private static class ScheduleReceiver extends BroadcastReceiver {
        private WeakReference<ScheduleViewHolder> activityRef;

        ScheduleReceiver(ScheduleViewHolder a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            ScheduleViewHolder a = activityRef.get();
            if (a == null) return;

            Log.d(TAG,"DBG DB ViewHolderSnapshot.onReceive broadcast of "+a.getAdapterPosition());
            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    // Broadcasts with a missing or empty snapshotId are ignored, so this path
                    // never triggers the unconditional refresh that a null id triggers in
                    // updateSnapshot.
                    case "com.renrilin.advantage.scheduleDataUpdate":
                        String snapshotId = intent.getStringExtra("snapshotId");
                            Log.d(TAG, "DBG DB receiving scheduleDataUpdate broadcast");
                        if (snapshotId == null || snapshotId.isEmpty()) {
                            break;
                        }
                        Log.d(TAG, "DBG DB receiving scheduleDataUpdate broadcast for " + snapshotId);
                        synchronized (MasterStore.class) {
                            MasterStore m = MasterStore.getInstance();
                            a.updateSnapshot(m, snapshotId);
                        }
                        break;
                }
            } else {
                Log.d(TAG,"Warning null intent.getAction");
            }

        }
    }
}
