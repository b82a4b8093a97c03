/*
 * Lets the user pick the weekdays on which the program in MasterStore's shared snapshotBuffer
 * runs, and shows that program's name and start–stop times above the day toggles. onCreateView
 * wires seven toggles. onResume copies the buffer's activeDays bitmask into them, and each toggle
 * click flips one bit in the buffer under the MasterStore class lock. Continue sends the whole
 * buffer through AirconSupport and returns to the program list; Back goes to the time screen
 * without sending anything.
 */
package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Days of the week selection
 */
public class ProgramDaysFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Ordered Monday first, so array index 0 is btnMonday and index 6 is btnSunday; each toggle's
     * tag is index + 1 and its bit in activeDays is tag % 7.
     */
    private static final int dayButtonIds[] = { R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday,
            R.id.btnSaturday, R.id.btnSunday };

    /**
     * Filled in onCreateView in the same order as dayButtonIds; onResume and onClick index it by
     * position, so both need onCreateView to have run.
     */
    private ToggleButton dayToggles[];
    private TextView nameText;
    private TextView timeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_program_days, container, false);

        dayToggles = new ToggleButton[dayButtonIds.length];

        for (int i = 0; i < dayButtonIds.length; ++i) {
            dayToggles[i] = (ToggleButton) view.findViewById(dayButtonIds[i]);
            // onClick reads this 1-based tag back to find both the toggle and its bit: tag 7
            // (btnSunday) maps to bit 0, and tags 1 to 6 map to bits 1 to 6.
            dayToggles[i].setTag(i + 1);
            dayToggles[i].setOnClickListener(this);
        }
        timeText = (TextView) view.findViewById(R.id.ProgramTimeTxt);
        nameText = (TextView) view.findViewById(R.id.ProgramNameTxt);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            for (int i = 0; i < 7; ++i) {
                // Uses the same mapping as the tag: index 0 tests bit 1 and index 6 tests bit 7 %
                // 7 = 0. A null mask leaves every toggle unchecked. Example: activeDays 0b0000011
                // checks Monday (bit 1) and Sunday (bit 0).
                if (ms.snapshotBuffer.activeDays != null && (ms.snapshotBuffer.activeDays & (1 << ((i + 1) % 7))) != 0) {
                    dayToggles[i].setChecked(true);
                } else {
                    dayToggles[i].setChecked(false);
                }
            }
            // startTime and stopTime are minutes since midnight, so 450 gives hour 7 and minute
            // 30.
            String startTimeString = AppUtils.formatClockTime(ms.snapshotBuffer.startTime / 60, ms.snapshotBuffer.startTime % 60);
            String stopTimeString = AppUtils.formatClockTime(ms.snapshotBuffer.stopTime / 60, ms.snapshotBuffer.stopTime % 60);
            timeText.setText(startTimeString + " - " + stopTimeString);
            nameText.setText(ms.snapshotBuffer.name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSunday:
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
                // The range check skips any view whose tag was not set to 1–7 in onCreateView.
                Integer i = (Integer) v.getTag();
                if (i != null && i > 0 && i < 8) {
                    synchronized (MasterStore.class) {
                        MasterStore ms = MasterStore.getInstance();
                        // A null mask is treated as no days, so the bit operations below have a
                        // value to work on.
                        if (ms.snapshotBuffer.activeDays == null) {
                            ms.snapshotBuffer.activeDays = 0;
                        }
                        // The new checked state comes from the stored bit, not from the click, so
                        // the toggle ends up matching activeDays. Example: tag 3 uses bit 3; if
                        // that bit is set it is cleared and the toggle is unchecked.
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
            case R.id.btnContinue:
                synchronized (MasterStore.class) {
                    MasterStore ms = MasterStore.getInstance();
                    // Sent while the class lock is held, like every other access to snapshotBuffer
                    // in this screen.
                    AirconSupport.sendSnapshotUpdate(getActivity(), ms.snapshotBuffer);
                }

                AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                break;
            case R.id.btnBack:
                AppUtils.forwardToMain(getActivity(), "FragmentProgramSetTime", 0);
                break;
        }
    }
}
