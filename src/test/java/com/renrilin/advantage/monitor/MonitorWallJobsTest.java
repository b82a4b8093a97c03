/*
 * Drives monitors on a myair5 wall tablet through WallTabletTest, with the service's device file
 * rewritten so its backup holds the monitors a test needs. monitor builds one monitor's JSON, and
 * serviceWithMonitors joins them with an order list and starts the service; other tests in the
 * package reuse both, as well as THING_ON. Tests cover the minute tick switching a relay channel,
 * the summary dialog, renaming and deleting in the editor, creating a monitor with an auto action
 * and an app launch, and a demo build's garage alert. Every test clears the app id in finally.
 */
package com.renrilin.advantage.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TimePicker;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.cache.AppItemViewModel;
import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.CompanionServiceStandIn;

/** Monitor jobs on a myair5 wall tablet: the minute tick runs them; a tap shows a summary; one is created. And the demo garage alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class MonitorWallJobsTest {

    /**
     * Sets thing 7e8f901 to value 100; the tests observe this as channel 0 of the first relay
     * module going from 0 to 1.
     */
    static final String THING_ON = "\"actions\":{\"thingsEnabled\":true,\"things\":{\"7e8f901\":{\"id\":\"7e8f901\",\"value\":100}}}";

    /** A monitor whose event is a zone of ac1 above (or below) the threshold; zone 2 reads 25°C, zone 3 19°C. */
    static String monitor(String id, boolean enabled, int days, String window, int threshold, boolean below, String actions) {
        // Returns a "id":{...} member with no braces around it, so several can be joined with
        // commas into one object. window is spliced in raw after activeDays, so it must be empty
        // or begin with a comma; actions must be a complete member such as THING_ON. The event
        // holds with threshold 24 and below false, since zone 2 reads 25; with threshold 26, or
        // below 10, no zone meets it.
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"monitorEnabled\":" + enabled + ",\"activeDays\":" + days + window
                + ",\"events\":{\"zoneTempEnabled\":true,\"zoneTempAirconId\":\"ac1\",\"zoneTempThresholdValue\":" + threshold
                + ",\"zoneTempBelowThresholdSelected\":" + below + "}," + actions + "}";
    }

    /** The myair5 wall tablet's service, keeping a backup that holds these monitors. */
    static CompanionServiceStandIn serviceWithMonitors(String... monitors) throws Exception {
        JsonObject devices = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/companion-devices-myair5.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The members are parsed as one object, so two monitors with the same id leave only the
        // later one. monitorsOrder is filled in key order, which Gson's JsonObject keeps as
        // inserted.
        JsonObject myMonitors = JsonParser.parseString("{\"monitors\":{" + String.join(",", monitors) + "},\"monitorsOrder\":[]}").getAsJsonObject();
        for (String id : myMonitors.getAsJsonObject("monitors").keySet()) myMonitors.getAsJsonArray("monitorsOrder").add(id);
        // Any backup already in the file is replaced by one that holds only myMonitors.
        devices.add("backup", new JsonObject());
        devices.getAsJsonObject("backup").add("myMonitors", myMonitors);
        File file = File.createTempFile("devices-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), devices.toString().getBytes(StandardCharsets.UTF_8));
        // The file is deleted when the JVM exits; the started service is returned so tests can
        // inspect its devices.
        return WallTabletTest.startService(file.getPath());
    }

    @Test
    public void minuteTickRunsAMonitorWhoseEventHoldsOnTheModule() throws Exception {
        CompanionServiceStandIn service = serviceWithMonitors(monitor("n10001", true, 127, "", 24, false, THING_ON));
        try {
            WallTabletTest.startMyAir5();
            // Checking 0 before the tick shows that the switch to 1 comes from the monitor run and
            // not from start up.
            assertEquals(0, service.devices.relayModules.get(0).channels.get(0).state);
            WallTabletTest.run(61);
            assertEquals(1, service.devices.relayModules.get(0).channels.get(0).state);
        } finally {
            WallTabletTest.appId("");
        }
    }

    @Test
    public void tappingAMonitorShowsItsSummary() throws Exception {
        // The monitor's own summary ends in a newline; the dialog is expected to show it followed
        // directly by the auto action summary.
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
            // A location is stored as in the creation test, where the add row shows a No postcode
            // dialog when none is stored.
            CanMessageHandler.getInstance().storeLocation(activity, "3000", "Australia", -37.8, 145.0, "07:45 PM");
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            firstRow(activity).findViewById(R.id.button_edit_monitor).performClick();
            WallTabletTest.run(1);
            ((TextView) activity.findViewById(R.id.MonitorNameEditView)).setText("Warm study");
            activity.findViewById(R.id.btnContinue).performClick();
            WallTabletTest.run(2);
            // AppDataStore.load reads back what the editor saved, so the name is checked in
            // storage before the list is shown again.
            assertEquals("Warm study", AppDataStore.load(activity).myMonitors.monitors.get("n10001").name);
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            assertEquals("Warm study", ((TextView) firstRow(activity).findViewById(R.id.monitor_button)).getText().toString());

            firstRow(activity).findViewById(R.id.button_edit_monitor).performClick();
            WallTabletTest.run(1);
            activity.findViewById(R.id.btnDelete).performClick();
            // The editor's delete opens a confirmation dialog with its own btnDelete, and tapping
            // that one removes the monitor.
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

    @Test
    public void aMonitorCreatedFromTheAddRowWithAnAutoActionAndAnAppIsStoredAndListed() throws Exception {
        serviceWithMonitors();
        // an app on the tablet, chosen on the Apps tab (its settings list stores the item shown)
        ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Main");
        // Registering the component with a main launcher filter makes the radio app resolve as a
        // launchable activity on the shadowed package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(radio);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(radio, launcher);
        new AppItemViewModel(RuntimeEnvironment.getApplication()).insert(new AppItem("com.example.radio", "Radio", null, true, null));
        try {
            ActivityMain activity = WallTabletTest.startMyAir5();
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            firstRow(activity).findViewById(R.id.full_monitor_button).performClick();
            // With no postcode stored, the add row only shows a No postcode dialog; once
            // storeLocation has run, the same tap opens the editor.
            assertEquals("No postcode", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

            CanMessageHandler.getInstance().storeLocation(activity, "3000", "Australia", -37.8, 145.0, "07:45 PM");
            WallTabletTest.run(2);
            firstRow(activity).findViewById(R.id.full_monitor_button).performClick();
            WallTabletTest.run(1);
            // 7:30 to 9:00 on Mondays, when a zone is above 28
            activity.findViewById(R.id.startStopTimeEditButtonTouchArea).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            ((TimePicker) picker.findViewById(R.id.tpMonitorStart)).setCurrentHour(7);
            ((TimePicker) picker.findViewById(R.id.tpMonitorStart)).setCurrentMinute(2);
            ((TimePicker) picker.findViewById(R.id.tpMonitorEnd)).setCurrentHour(9);
            ((TimePicker) picker.findViewById(R.id.tpMonitorEnd)).setCurrentMinute(0);
            picker.findViewById(R.id.buttonOkMonitorTimePicker).performClick();
            // Monday alone gives activeDays 2, bit 1 of the day mask in which Sunday is bit 0.
            activity.findViewById(R.id.btnMonday).performClick();
            activity.findViewById(R.id.checkbox_zones_temp_extended_touch_area).performClick();
            // the auto action: the relay thing opened
            activity.findViewById(R.id.checkbox_auto_action_extended_touch_area).performClick();
            activity.findViewById(R.id.autoActionEditButtonTouchArea).performClick();
            WallTabletTest.run(1);
            activity.findViewById(R.id.myplace_checkbox).performClick();
            WallTabletTest.run(1);
            View row = shown(activity.getWindow().getDecorView(), "Button 1");
            while (row.findViewById(R.id.thing_up_on_open) == null) row = (View) row.getParent();
            row.findViewById(R.id.thing_up_on_open).performClick();
            activity.findViewById(R.id.btnSave).performClick();
            WallTabletTest.run(1);
            // launch the app, once the app list is there
            for (int i = 0; i < 20 && !activity.findViewById(R.id.actions_section_launch_myapp).isShown(); i++) {
                Thread.sleep(100);
                WallTabletTest.run(1);
            }
            activity.findViewById(R.id.checkbox_launch_myapp_extended_touch_area).performClick();
            activity.findViewById(R.id.buttonSelectMyApp).performClick();
            activity.findViewById(R.id.btnContinue).performClick();
            WallTabletTest.run(2);

            MonitorData stored = AppDataStore.load(activity).myMonitors.monitors.get("n10001");
            // As the first monitor in an empty list, it gets id n10001 and the name Event 1.
            // 450-540 is 7:30 to 9:00 in minutes, days 2 is Monday, and thing 7e8f901 holds 100.
            assertEquals("Event 1 450-540 days 2 zone true thing 100 app com.example.radio",
                    stored.name + " " + stored.startTime + "-" + stored.endTime + " days " + stored.activeDays + " zone " + stored.events.zoneTempEnabled
                            + " thing " + stored.actions.things.get("7e8f901").value + " app " + stored.actions.launchMyAppPackageName);
            activity.showFragment("FragmentThingsMonitors", 0);
            WallTabletTest.run(2);
            assertEquals("Event 1", ((TextView) firstRow(activity).findViewById(R.id.monitor_button)).getText().toString());
        } finally {
            WallTabletTest.appId("");
        }
    }

    @Test
    public void aDemoBuildAlertsFiveSecondsAfterItsGarageDoorIsOpened() throws Exception {
        // a demo build is one whose package holds "demo" (HardwareDetector.isDemoBuild); this build's package is
        // fixed by its resources, so its cached answer is set as the myair5 app id is
        Field demo = HardwareDetector.class.getDeclaredField("isDemo");
        // isDemo is private, so reflection is used to set it. The field is set after
        // MasterStore.reset and resetCache, and the cache is reset again in finally so later tests
        // detect afresh.
        demo.setAccessible(true);
        MasterStore.reset();
        HardwareDetector.resetCache();
        demo.set(null, true);
        try {
            // The activity is only created before the myair5 app id is set; start, postCreate,
            // resume and visible then run with the id already in place.
            ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).create();
            WallTabletTest.appId("com.renrilin.advantage.myair5");
            ActivityMain activity = c.start().postCreate(null).resume().visible().get();
            WallTabletTest.run(2);
            activity.findViewById(R.id.garage_button_up).performClick();
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The alert is absent after run(4) and present after a further run(2), which brackets
            // the five second delay named by the test.
            WallTabletTest.run(4);
            assertEquals(0, shadowOf(manager).size());
            WallTabletTest.run(2);
            assertEquals("DEMO Garage Door Alert!", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            WallTabletTest.appId("");
            HardwareDetector.resetCache();
        }
    }

    /** The shown text view with this text, or null. */
    static View shown(View v, String text) {
        // Depth first search that checks a view before its children and returns the first visible
        // TextView whose text equals text. contentEquals compares the CharSequence, so styled text
        // matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static ViewGroup firstRow(ActivityMain activity) {
        // The RecyclerView's first laid out child, which is list position 0 while the list is at
        // the top; with no monitors it is the add row.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.my_monitor_recycler_view)).getChildAt(0);
    }
}
