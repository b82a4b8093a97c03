/*
 * Checks two monitor rules on a myair5 wall tablet; each test builds the service from monitors
 * written by MonitorWallJobsTest.monitor and clears the app id in finally. The first test gives
 * six monitors of which only n10001 should run on the tick. The others are disabled, exclude
 * today, have a window that excludes the current time, have a threshold no zone passes, or test
 * below a threshold no zone is under. The second test drives the editor's save and reads the error
 * dialog text at each step.
 */
package com.renrilin.advantage.monitor;

import static com.renrilin.advantage.monitor.MonitorWallJobsTest.THING_ON;
import static com.renrilin.advantage.monitor.MonitorWallJobsTest.monitor;
import static com.renrilin.advantage.monitor.MonitorWallJobsTest.serviceWithMonitors;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.CompanionServiceStandIn;

/** The monitor rules on a wall tablet: which monitors the minute tick runs, and what a save needs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class MonitorEventRulesTest {

    @Test
    public void onlyAnEnabledMonitorInItsDaysAndHoursWhoseEventHoldsRuns() throws Exception {
        Calendar now = Calendar.getInstance();
        // activeDays is a seven bit mask with bit DAY_OF_WEEK - 1 for each day; clearing today's
        // bit from 127 leaves every day but today. On a Tuesday, with DAY_OF_WEEK 3, that is 127 &
        // ~4 = 123.
        int notToday = 127 & ~(1 << (now.get(Calendar.DAY_OF_WEEK) - 1));
        // A start two hours from now in minutes of the day, wrapped at 1440. At 23:30 it is (1410
        // + 120) % 1440 = 90, with the end at 150, so the one hour window never holds the current
        // minute.
        int later = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 120) % 1440;
        String outside = ",\"startTime\":" + later + ",\"endTime\":" + (later + 60) % 1440;
        CompanionServiceStandIn service = serviceWithMonitors(
                monitor("n10001", true, 127, "", 24, false, "\"actions\":{\"lightsEnabled\":true,\"lights\":{\"6c7d801\":{\"id\":\"6c7d801\",\"state\":\"on\"}}}"),
                monitor("n10002", false, 127, "", 24, false, THING_ON),
                monitor("n10003", true, notToday, "", 24, false, THING_ON),
                monitor("n10004", true, 127, outside, 24, false, THING_ON),
                monitor("n10005", true, 127, "", 26, false, THING_ON),
                monitor("n10006", true, 127, "", 10, true, THING_ON));
        try {
            WallTabletTest.startMyAir5();
            WallTabletTest.run(61);
            // Only n10001's light action should fire, so room 0 of the first light module is on.
            // Channel 0 of the first relay module, which any THING_ON monitor would switch to 1,
            // stays at 0.
            assertEquals(true, service.devices.lightModules.get(0).rooms.get(0).on);
            assertEquals(0, service.devices.relayModules.get(0).channels.get(0).state);
        } finally {
            // appId("") undoes the myair5 app id in finally, so a failing test does not leave it
            // set for later tests.
            WallTabletTest.appId("");
        }
    }

    @Test
    public void saveNeedsAnEventAndAnActionAndAConfiguredAutoAction() throws Exception {
        serviceWithMonitors();
        try {
            ActivityMain activity = WallTabletTest.startMyAir5();
            // the postcode the location screen stores
            CanMessageHandler.getInstance().storeLocation(activity, "3000", "Australia", -37.8, 145.0, "07:45 PM");
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            activity.findViewById(R.id.monitor_button).performClick();
            WallTabletTest.run(1);
            // A new monitor with nothing ticked is refused for lacking an event and an action.
            // Once the zone temperature event and the auto action are ticked, the refusal is for
            // the empty auto action instead.
            assertEquals("Please select at least one event and one action.", saveError(activity));
            activity.findViewById(R.id.event_zones_temp_checkbox).performClick();
            activity.findViewById(R.id.action_auto_action_checkbox).performClick();
            assertEquals("The auto action has nothing selected. Please edit the auto action or untick it.", saveError(activity));
        } finally {
            WallTabletTest.appId("");
        }
    }

    /** Taps save; the message of the error dialog it shows. */
    static String saveError(ActivityMain activity) throws Exception {
        activity.findViewById(R.id.btnContinue).performClick();
        WallTabletTest.run(1);
        // The latest dialog is the one this save just opened; its OK button is tapped so it is
        // closed before the next save.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
        dialog.findViewById(R.id.buttonOk).performClick();
        return message;
    }
}
