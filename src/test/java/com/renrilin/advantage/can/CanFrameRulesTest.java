/*
 * Checks the frame layer that sits between the wall tablet's data store and the CAN bus. Raw hex
 * frames go into CanMessageHandler and DeviceCommandHandler, and the tests assert the records
 * these write to AppDataStore. Outgoing frames are read back from the setCAN broadcasts sent to
 * the app. Each test starts from a cleared store and reset handlers, with one board already
 * reported in. The periodic checks (expiry, countdown, climate control, MyAuto, quiet night, scene
 * schedule) are called directly, with the looper clock or the default time zone moved first.
 */
package com.renrilin.advantage.can;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.packages.SwitchState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.renrilin.advantage.AppRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The frame rules the wall tablet rests on: parsing board and module frames, building frames, expiry, minute tick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class CanFrameRulesTest {
    /**
     * The board uid used in every aircon frame below, and the key for finding its record in the
     * store.
     */
    private static final String UID = "1a2b3";
    private Application app;
    private CanMessageHandler aircons;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The store and both handler singletons are cleared before the board reports in, so no
        // test inherits another's aircons, modules or sent frames.
        AppDataStore.clear();
        CanMessageHandler.reset();
        DeviceCommandHandler.clearInstance();
        aircons = CanMessageHandler.getInstance();
        // a board reports in: JZ17 (fw 10.4, type 1) makes the aircon; JZ15 on, heat, high, 23.5, MyZone 2
        assertTrue(aircons.handleAirconCanMessage(app, "07031a2b3060A040100000000"));
        assertTrue(aircons.handleAirconCanMessage(app, "07031a2b3050102032F020003"));
    }

    /**
     * Collects every frame sent since the test began, not only the latest ones. It strips the
     * 7-character setCAN? prefix, splits on spaces and uppercases each frame so it matches the
     * uppercase expected strings.
     */
    private List<String> sent() {
        List<String> frames = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String text = i.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB");
            if (text != null && text.startsWith("setCAN?")) for (String f : text.substring(7).split(" ")) frames.add(f.toUpperCase());
        }
        return frames;
    }

    private AirconData board() {
        return AppDataStore.load(app).getAirconByUid(UID);
    }

    @Test
    public void boardFramesAreParsedAndBadOnesRejected() throws Exception {
        AirconData ad = board();
        assertEquals(SwitchState.on, ad.info.state);
        assertEquals(ClimateMode.heat, ad.info.mode);
        assertEquals(FanSpeed.high, ad.info.fan);
        assertEquals(23.5f, ad.info.setTemp, 0.01);
        assertEquals(Integer.valueOf(2), ad.info.myZone);
        // After the setup frames, each aircon value asserted here comes from the frames fed in
        // setUp.
        assertTrue(sent().contains("07011A2B30700000000000000")); // every JZ17 is answered by a JZ18
        // JZ7: 3 zones, 1 constant (zone 2); JZ9: unit type 26, expired; JZ11: zone 1 open 100 % set 24, 23.5 measured
        assertTrue(aircons.handleAirconCanMessage(app, "07031a2b3011103010200000000"));
        assertTrue(aircons.handleAirconCanMessage(app, "07031a2b3021A020000000000"));
        assertTrue(aircons.handleAirconCanMessage(app, "07031a2b3030101643000EB00"));
        assertEquals(Integer.valueOf(3), ad.info.noOfZones);
        assertEquals(AirconData.ActivationCodeStatus.expired, ad.info.activationCodeStatus);
        ZoneData z = ad.zones.get(ZoneData.getZoneKey(1));
        assertEquals(Integer.valueOf(100), z.value);
        assertEquals(23.5f, z.measuredTemp, 0.01);
        // set temperature above 40 degrees, a zone-less status byte, a frame from the tablet itself
        assertFalse(aircons.handleAirconCanMessage(app, "07031a2b3050102035102000300"));
        assertFalse(aircons.handleAirconCanMessage(app, "07031a2b3030103643000EB00"));
        assertFalse(aircons.handleAirconCanMessage(app, "07011a2b3050000013000000000"));
        assertEquals(23.5f, ad.info.setTemp, 0.01);
        // JZ9 on a record that holds a status: codeEnabled -> expired is stored although 2 constants match the status
        AirconInfo held = new AirconInfo();
        held.activationCodeStatus = AirconData.ActivationCodeStatus.codeEnabled;
        held.noOfConstants = 2;
        // applyActivationStatus is private, so it is reached through reflection. The test checks
        // both its return and the status it writes onto the separate record passed in.
        java.lang.reflect.Method jz9 = CanMessageHandler.class.getDeclaredMethod("applyActivationStatus", AirconInfo.class, String.class);
        jz9.setAccessible(true);
        assertEquals("", jz9.invoke(aircons, held, "07031a2b3021A020000000000"));
        assertEquals(AirconData.ActivationCodeStatus.expired, held.activationCodeStatus);
    }

    @Test
    public void refusedAirconRequestsAreNotPassedOn() {
        // The broadcast count is taken before the requests and compared afterwards. An equal count
        // means neither refused request sent anything.
        long passedOn = shadowOf(app).getBroadcastIntents().size();
        org.junit.Assert.assertThrows(CommandException.class, () -> JsonRequestReceiver.handle(app, "setAircon", "json={}", false));
        org.junit.Assert.assertThrows(CommandException.class, () -> JsonRequestReceiver.handle(app, "setAircon",
                "json={\"1a2b3\":{\"info\":{\"setTemp\":20,\"name\":\"ThirteenChars\"}}}", false)); // names take 12
        assertEquals(passedOn, shadowOf(app).getBroadcastIntents().size());
        // The second request also carried setTemp 20, but its 13-character name refused the whole
        // request, so the board keeps 23.5.
        assertEquals(23.5f, board().info.setTemp, 0.01);
    }

    @Test
    public void appBuildsBoardFrames() {
        AirconData ad = board();
        // The built frame is lowercased and then 2f is restored to 2F, so it can be compared with
        // the expected string written in mixed case.
        assertEquals("07011a2b3050102032F020000", aircons.buildStateMessage(ad.info).toLowerCase().replace("2f", "2F"));
        ZoneData z = new ZoneData(4);
        z.state = com.renrilin.advantage.packages.OpenCloseState.open;
        z.value = 80;
        z.setTemp = 21.5f;
        assertEquals("07011a2b3030401502b000000", AirconCommandBuilder.getInstance().buildZoneMessage(UID, z).toLowerCase());
        // a typed activation code goes out as JZ23 to every board
        aircons.sendActivationCode(app, "{\"info\":{\"uid\":\"00000\",\"setActivationCode\":\"unlock\",\"unlockCode\":\"1234\",\"setActivationTime\":0}}");
        assertTrue(sent().contains("0701000000900123400000000"));
    }

    @Test
    public void silentBoardExpiresAfterEightySeconds() {
        // The looper time also moves the clock the handlers read, through the DeviceClock shadow.
        // At 79 s the board is still enabled. At 79 + 2 = 81 s it is past 80 and is disabled, and
        // one fresh frame enables it again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(79));
        aircons.checkExpiredAircons(app);
        assertTrue(board().info.enabled);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        aircons.checkExpiredAircons(app);
        assertFalse(board().info.enabled);
        aircons.handleAirconCanMessage(app, "07031a2b3060A040100000000");
        assertTrue(board().info.enabled);
    }

    @Test
    public void countdownSwitchesOnAtItsLastMinute() {
        // The record is changed under the AppDataStore class lock, the same lock the test uses
        // wherever it writes the store directly.
        synchronized (AppDataStore.class) {
            board().info.state = SwitchState.off;
            board().info.countDownToOn = 2;
        }
        // The countdown goes from 2 to 1 with no switch-on frame, since sent() is cumulative and
        // none has been sent at all. It goes from 1 to 0 on the next tick, and the switch-on frame
        // goes out then.
        aircons.checkCountDownTimers(app);
        assertEquals(Integer.valueOf(1), board().info.countDownToOn);
        assertFalse(sent().toString().contains("07011A2B30501"));
        aircons.checkCountDownTimers(app);
        assertEquals(Integer.valueOf(0), board().info.countDownToOn);
        assertTrue(sent().toString().contains("07011A2B30501"));
    }

    @Test
    public void moduleFramesMakeLightsAndThingsAndLevelsGoOut() {
        DeviceCommandHandler devices = DeviceCommandHandler.getInstance();
        // LM JZ4: fw 3.1, rooms 1 and 2; the app asks for its status
        devices.handleCanMessage(app, "01022c3d4020301030300000000", false);
        assertTrue(sent().contains("02012C3D40300000000000000"));
        // LM control: room 1 on at level 7.5
        devices.handleCanMessage(app, "01022c3d401018705000000000", false);
        MasterData md = AppDataStore.load(app);
        assertEquals(PowerState.on, md.myLights.lights.get("2c3d401").state);
        assertEquals(Integer.valueOf(75), md.myLights.lights.get("2c3d401").value);
        // RM2 JZ38: channel 1 a thing (DIP 1), channel 2 a relay light (DIP 4)
        devices.handleCanMessage(app, "01023d4e516010400000000001", false);
        assertTrue(md.myThings.things.containsKey("3d4e501"));
        assertNull(md.myLights.lights.get("3d4e502").value);
        // Requests made through JsonRequestReceiver for a light and a thing must each come out as
        // a frame addressed to their module.
        JsonRequestReceiver.handle(app, "setLight", "json={\"id\":\"2c3d402\",\"state\":\"on\",\"value\":50}", false);
        JsonRequestReceiver.handle(app, "setThing", "json={\"id\":\"3d4e501\",\"value\":100}", false);
        assertTrue(sent().contains("02012C3D40102850000000000"));
        assertTrue(sent().contains("02013D4E51401010000000000"));
    }

    @Test
    public void headerTabsFollowTheModulesLightsAndThings() {
        DeviceCommandHandler devices = DeviceCommandHandler.getInstance();
        MasterData md = AppDataStore.load(app);
        // lights beside the board's aircon draw both tabs (no things yet)
        devices.handleCanMessage(app, "01022c3d4020301030300000000", false);
        assertEquals(true, md.system.drawLightsTab);
        assertEquals(true, md.system.drawThingsTab);
        // the light module falls silent while a relay module with a thing keeps reporting: only the lights tab goes
        String rm2 = "01023d4e516010000000000001"; // JZ38: channel 1 a thing (DIP 1)
        devices.handleCanMessage(app, rm2, false);
        // After 200 s the light module has gone silent while the relay module reports again. The
        // first status pass only starts the grace, and the second removes the lights, so the
        // lights tab goes while the things tab stays.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        devices.getStatusMessage(app); // a light or thing never refreshed gets one tick's grace
        devices.handleCanMessage(app, rm2, false);
        devices.getStatusMessage(app);
        assertTrue(md.myLights.lights.isEmpty());
        assertEquals(false, md.system.drawLightsTab);
        assertEquals(true, md.system.drawThingsTab);
    }

    @Test
    public void climateControlAndMyAutoPickTheZoneFurthestFromTarget() {
        // zone 1 open, set 24, measured 20.0; zone 3 open, set 22, measured 21.5 (both with sensors)
        for (String f : new String[]{"07031a2b3030101643000C800", "07031a2b30401006400000001",
                "07031a2b3030301642C00D700", "07031a2b30403006400000001"}) {
            assertTrue(aircons.handleAirconCanMessage(app, f));
        }
        synchronized (AppDataStore.class) {
            // Only one of climate control and MyAuto is enabled at a time, so each check runs on
            // its own.
            board().info.climateControlModeEnabled = true;
        }
        aircons.checkClimateControl(app); // heating: zone 1 lacks 4.0, zone 3 0.5 -> MyZone 1
        assertTrue(sent().toString().contains("07011A2B3050102032F01"));
        synchronized (AppDataStore.class) {
            board().info.climateControlModeEnabled = false;
            board().info.myAutoModeEnabled = true;
            board().info.mode = ClimateMode.myauto;
        }
        // two hot zones (26.0 and 25.0): MyAuto cools to 24 on the warmest
        aircons.handleAirconCanMessage(app, "07031a2b303010164300104 00".replace(" ", ""));
        aircons.handleAirconCanMessage(app, "07031a2b3030301642C00FA00");
        aircons.checkMyAutoMode(app);
        assertTrue(sent().toString().contains("07011A2B3050101033001"));
    }

    @Test
    public void minuteTickRunsTheSceneScheduledNowAndAPhoneMayTurnItOff() {
        DeviceCommandHandler.getInstance().handleCanMessage(app, "01022c3d4020301030300000000", false); // LM, rooms 1 and 2
        java.util.Calendar now = java.util.Calendar.getInstance();
        // startTime is the current minute of the day, so the schedule check finds the scene due
        // now.
        String scene = "{\"id\":\"s1\",\"name\":\"Morning\",\"timerEnabled\":true,\"activeDays\":127,\"startTime\":"
                + (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE))
                + ",\"aircons\":{\"ac1\":{\"info\":{\"uid\":\"1a2b3\",\"state\":\"on\",\"mode\":\"cool\",\"fan\":\"low\",\"setTemp\":22.0},\"zones\":{}}},"
                + "\"lights\":{\"2c3d401\":{\"id\":\"2c3d401\",\"state\":\"on\",\"value\":50}}}";
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(app);
            md.myScenes.scenes.put("s1", new com.google.gson.Gson().fromJson(scene, com.renrilin.advantage.model.Scene.class));
            md.myScenes.scenesOrder.add("s1");
        }
        aircons.checkAndRunSceneSchedule(app);
        assertTrue(sent().toString(), sent().toString().contains("07011A2B30501010"));
        assertTrue(sent().toString(), sent().contains("02012C3D40101850000000000"));
        // a phone's scene-times change (a client's request, with no name) turns the schedule off
        JsonRequestReceiver.handle(app, "setLightScene", "json={\"id\":\"s1\",\"timerEnabled\":false}", true);
        synchronized (AppDataStore.class) {
            assertEquals(false, AppDataStore.load(app).myScenes.scenes.get("s1").timerEnabled);
        }
    }

    /** Makes this moment the given local time of day by picking the time zone. */
    private static void localTime(int minuteOfDay) {
        // Gives the difference in minutes between the wanted time and the current UTC minute of
        // the day, kept between 0 and 1439. Values above 720 are moved down by 1440, so the offset
        // stays within ±12 hours. For 23:00 wanted (1380) at 10:00 UTC (600): 1380 - 600 = 780,
        // and 780 - 1440 = -660, which gives GMT-11:00.
        int off = (int) ((minuteOfDay - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440);
        if (off > 720) off -= 1440;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format(java.util.Locale.ENGLISH,
                "GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    @Test
    public void quietNightVentsAt16ByNightAndRestoresByDay() {
        // The default time zone is saved and restored in finally, because localTime changes it for
        // the whole test run.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            assertTrue(aircons.handleAirconCanMessage(app, "07031a2b3050101032F020003")); // on, cool, 23.5
            synchronized (AppDataStore.class) {
                board().info.quietNightModeEnabled = true;
            }
            // Quiet night is checked at a night time and then at a day time. The day check must
            // send a frame and leave quietNightModeIsRunning false.
            localTime(23 * 60);
            aircons.checkQuietNightMode(app);
            assertTrue(sent().toString().contains("07011A2B30501030320"));
            localTime(7 * 60);
            aircons.checkQuietNightMode(app);
            assertTrue(sent().toString().contains("07011A2B305010103" + "2F"));
            assertFalse(board().info.quietNightModeIsRunning);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
