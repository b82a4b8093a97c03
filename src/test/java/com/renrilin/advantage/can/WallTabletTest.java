package com.renrilin.advantage.can;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.HardwareDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import com.renrilin.advantage.AppRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;

import standin.CompanionServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class WallTabletTest {

    /** The wall tablet's packages installed and the companion service stand-in running, as the device has them. */
    public static CompanionServiceStandIn startService() throws Exception {
        return startService("src/test/resources/companion-devices.json");
    }

    /** The same with the devices of this file; the service package installed is the file's servicePackage. */
    public static CompanionServiceStandIn startService(String devicesFile) throws Exception {
        // a fresh process: no data left from an earlier start
        AppDataStore.clear();
        com.renrilin.advantage.state.MasterStore.reset();
        CanMessageHandler.reset();
        DeviceCommandHandler.clearInstance();
        BaseActivity.statusText.set("");
        com.renrilin.advantage.AppSettings.reset();
        Application app = RuntimeEnvironment.getApplication();
        CompanionServiceStandIn service = CompanionServiceStandIn.install(app, new File(devicesFile));
        for (String p : new String[]{service.devices.servicePackage, "com.google.android.gms"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            pi.versionName = "2.4.1";
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        ShadowSettings.setCanDrawOverlays(true);
        HardwareDetector.resetCache();
        return service;
    }

    /**
     * Starts ActivityMain as the myair5 app on the wall tablet of startService(file) and takes it
     * past the one-time preloading message (OK) to its start screen (the things summary, as the
     * modules' lights and things draw the Things tab), then through the header's aircon tab to
     * FragmentAircon. onCreate reads the app id from
     * the package the resources were built with, so the id is set after create; put it back with
     * appId("") after the test.
     */
    public static ActivityMain startMyAir5() throws Exception {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).create();
        appId("com.renrilin.advantage.myair5");
        ActivityMain activity = c.start().postCreate(null).resume().visible().get();
        run(5);
        activity.findViewById(com.renrilin.advantage.zone10.R.id.preloading_ok_button).performClick();
        run(5);
        activity.findViewById(com.renrilin.advantage.zone10.R.id.tab_myair).performClick();
        run(2);
        com.renrilin.advantage.things.PhoneOnBox.runUntil(WallTabletTest::systemLoaded, 15); // the tablet's threads work in real time
        return activity;
    }

    static boolean systemLoaded() {
        synchronized (com.renrilin.advantage.state.MasterStore.class) {
            return com.renrilin.advantage.state.MasterStore.getInstance().masterData.system.drawThingsTab != null;
        }
    }

    @SuppressWarnings("unchecked")
    public static void appId(String id) throws Exception {
        Field f = ActivityMain.class.getDeclaredField("packageName");
        f.setAccessible(true);
        ((AtomicReference<String>) f.get(null)).set(id);
    }

    /** Runs the main looper for the given seconds of clock time, letting the app's threads work. */
    public static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(3);
        }
    }

    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void wallTabletShowsTheBoardsAircon() throws Exception {
        CompanionServiceStandIn service = startService();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        run(40);
        // the board's three zones: two open at their set temperatures, zone 3 closed
        com.renrilin.advantage.things.PhoneOnBox.runUntil(() -> shows(activity, "|24°|ZONE|22°|ZONE|OFF"), 15);
        assertEquals("FragmentZones", BaseActivity.statusText.get());
        assertEquals(true, service.framesReceived.contains("0701000000600000000000000"));
    }

    static View clickable(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            while (!v.isClickable()) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void zoneFromTheScreenReachesTheBoardAndAUnitWithoutPowerRowIsSwitchedOnAtLoad() throws Exception {
        CompanionServiceStandIn service = startService();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        run(35);
        // the app takes the board's frames on its own thread, in real time
        com.renrilin.advantage.things.PhoneOnBox.runUntil(() -> shows(activity, "|24°|ZONE|22°|ZONE|OFF"), 15);
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        clickable(activity.getWindow().getDecorView(), "OFF").performClick();
        // JZ10 opening zone 3 went out; the board's JZ11 came back to the screen
        com.renrilin.advantage.things.PhoneOnBox.runUntil(() -> board.zones.get(2).open && shows(activity, "|24°|ZONE|22°|ZONE|21°"), 15);
        assertEquals(true, service.framesReceived.toString().contains("07011a2b3030301"));
        // The board's type 26 has no power row, so the tablet switches it on when it loads the data: at the first
        // load if the board's type had arrived by then, else at the next, as here after the screen resumes.
        controller.pause().resume();
        com.renrilin.advantage.things.PhoneOnBox.runUntil(() -> board.state == 1, 15);
    }

    /** Whether the screen's shown texts, joined by '|', end with these. */
    static boolean shows(ActivityMain activity, String texts) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString().endsWith(texts);
    }

    @Test
    public void expiredBoardHoldsTheActivationScreenUntilItsCodeIsTyped() throws Exception {
        CompanionServiceStandIn service = startService();
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        board.activation = 2;
        board.activationCode = "1234";
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        run(35);
        assertEquals("FragmentActivation", BaseActivity.statusText.get());
        type(activity, "9999");
        run(3);
        assertEquals("FragmentActivation", BaseActivity.statusText.get());
        type(activity, "1234");
        run(3);
        assertEquals(true, service.framesReceived.contains("0701000000900123400000000"));
        assertEquals(0, board.activation);
        assertEquals(false, "FragmentActivation".equals(BaseActivity.statusText.get()));
    }

    private static void type(ActivityMain activity, String code) {
        ((TextView) activity.findViewById(com.renrilin.advantage.zone10.R.id.editActivation)).setText(code);
        activity.findViewById(com.renrilin.advantage.zone10.R.id.imgSaveBtn).performClick();
    }

    /** The shown view with this text, or null. */
    static View shown(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view with this id in the row that shows the text. */
    static void tap(ActivityMain activity, String text, int id) throws InterruptedException {
        View row = shown(activity.getWindow().getDecorView(), text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        row.findViewById(id).performClick();
        run(3);
    }

    /** Taps a view that is shown (a header tab or toggle). */
    static void tapShown(ActivityMain activity, int id) throws InterruptedException {
        assertEquals(true, activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        run(2);
    }

    @Test
    public void myAir5TabletStartsToItsHomeAndSwitchesALightAndAThingOnTheModules() throws Exception {
        CompanionServiceStandIn service = startService("src/test/resources/companion-devices-myair5.json");
        try {
            ActivityMain activity = startMyAir5();
            assertEquals("FragmentAircon", BaseActivity.statusText.get());
            // the header shows the Lights and Things tabs for the modules' lights and things
            tapShown(activity, com.renrilin.advantage.zone10.R.id.tab_lights);
            tap(activity, "Light 1", com.renrilin.advantage.zone10.R.id.light_power);
            CompanionServiceStandIn.Room room = service.devices.lightModules.get(0).rooms.get(0);
            assertEquals(true, room.on);
            tapShown(activity, com.renrilin.advantage.zone10.R.id.tab_things);
            tapShown(activity, com.renrilin.advantage.zone10.R.id.things_groups);
            tap(activity, "Button 1", com.renrilin.advantage.zone10.R.id.thing_up_on_open);
            assertEquals(1, service.devices.relayModules.get(0).channels.get(0).state);
            // the modules' replies are what the screens show
            synchronized (com.renrilin.advantage.state.MasterStore.class) {
                com.renrilin.advantage.model.MasterData md = com.renrilin.advantage.state.MasterStore.getInstance().masterData;
                assertEquals(com.renrilin.advantage.packages.PowerState.on, md.myLights.lights.get("6c7d801").state);
                assertEquals(Integer.valueOf(100), md.myThings.things.get("7e8f901").value);
            }
        } finally {
            appId("");
        }
    }
}
