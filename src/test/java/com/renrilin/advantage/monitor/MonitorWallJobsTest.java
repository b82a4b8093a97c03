package com.renrilin.advantage.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.CompanionServiceStandIn;

/** Monitor jobs on a myair5 wall tablet: the minute tick runs them; a tap shows a summary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class MonitorWallJobsTest {

    static final String THING_ON = "\"actions\":{\"thingsEnabled\":true,\"things\":{\"7e8f901\":{\"id\":\"7e8f901\",\"value\":100}}}";

    /** A monitor whose event is a zone of ac1 above (or below) the threshold; zone 2 reads 25°C, zone 3 19°C. */
    static String monitor(String id, boolean enabled, int days, String window, int threshold, boolean below, String actions) {
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"monitorEnabled\":" + enabled + ",\"activeDays\":" + days + window
                + ",\"events\":{\"zoneTempEnabled\":true,\"zoneTempAirconId\":\"ac1\",\"zoneTempThresholdValue\":" + threshold
                + ",\"zoneTempBelowThresholdSelected\":" + below + "}," + actions + "}";
    }

    /** The myair5 wall tablet's service, keeping a backup that holds these monitors. */
    static CompanionServiceStandIn serviceWithMonitors(String... monitors) throws Exception {
        JsonObject devices = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/companion-devices-myair5.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject myMonitors = JsonParser.parseString("{\"monitors\":{" + String.join(",", monitors) + "},\"monitorsOrder\":[]}").getAsJsonObject();
        for (String id : myMonitors.getAsJsonObject("monitors").keySet()) myMonitors.getAsJsonArray("monitorsOrder").add(id);
        devices.add("backup", new JsonObject());
        devices.getAsJsonObject("backup").add("myMonitors", myMonitors);
        File file = File.createTempFile("devices-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), devices.toString().getBytes(StandardCharsets.UTF_8));
        return WallTabletTest.startService(file.getPath());
    }

    @Test
    public void minuteTickRunsAMonitorWhoseEventHoldsOnTheModule() throws Exception {
        CompanionServiceStandIn service = serviceWithMonitors(monitor("n10001", true, 127, "", 24, false, THING_ON));
        try {
            WallTabletTest.startMyAir5();
            assertEquals(0, service.devices.relayModules.get(0).channels.get(0).state);
            WallTabletTest.run(61);
            assertEquals(1, service.devices.relayModules.get(0).channels.get(0).state);
        } finally {
            WallTabletTest.appId("");
        }
    }

    @Test
    public void tappingAMonitorShowsItsSummary() throws Exception {
        serviceWithMonitors(monitor("n10001", true, 127, "", 24, false,
                "\"monitorSummary\":\"conditions:\\n- zone above 24\\u00b0C\\n\",\"actions\":{\"autoActionSummary\":\"Auto action configuration:\\nThing: on\"}"));
        try {
            ActivityMain activity = WallTabletTest.startMyAir5();
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            // the first row is the monitor's (the last one adds a monitor)
            ((ViewGroup) activity.findViewById(R.id.my_monitor_recycler_view)).getChildAt(0).findViewById(R.id.monitor_button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("n10001 - Summary", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
            assertEquals("conditions:\n- zone above 24\u00b0C\nAuto action configuration:\nThing: on",
                    ((TextView) dialog.findViewById(R.id.monitorSummaryText)).getText().toString());
        } finally {
            WallTabletTest.appId("");
        }
    }

    @Test
    public void aMonitorRenamedInTheEditorIsStoredAndListedThenDeleted() throws Exception {
        serviceWithMonitors(monitor("n10001", true, 127, "", 24, false, "\"actions\":{\"notificationEnabled\":true}"));
        try {
            ActivityMain activity = WallTabletTest.startMyAir5();
            CanMessageHandler.getInstance().storeLocation(activity, "3000", "Australia", -37.8, 145.0, "07:45 PM");
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            firstRow(activity).findViewById(R.id.button_edit_monitor).performClick();
            WallTabletTest.run(1);
            ((TextView) activity.findViewById(R.id.MonitorNameEditView)).setText("Warm study");
            activity.findViewById(R.id.btnContinue).performClick();
            WallTabletTest.run(2);
            assertEquals("Warm study", AppDataStore.load(activity).myMonitors.monitors.get("n10001").name);
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            assertEquals("Warm study", ((TextView) firstRow(activity).findViewById(R.id.monitor_button)).getText().toString());

            firstRow(activity).findViewById(R.id.button_edit_monitor).performClick();
            WallTabletTest.run(1);
            activity.findViewById(R.id.btnDelete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
            WallTabletTest.run(2);
            assertFalse(AppDataStore.load(activity).myMonitors.monitors.containsKey("n10001"));
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            // only the add row is left
            assertEquals("", ((TextView) firstRow(activity).findViewById(R.id.monitor_button)).getText().toString());
        } finally {
            WallTabletTest.appId("");
        }
    }

    static ViewGroup firstRow(ActivityMain activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.my_monitor_recycler_view)).getChildAt(0);
    }
}
