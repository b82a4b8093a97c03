/*
 * Drives the app through its own screens to pair an RF zone sensor, then checks the result on the
 * board model held by the companion service. Before each test the store is reset, the service is
 * started from a myair5 device file and the activity is started. Every step clicks a view, runs
 * the pending jobs and asserts which fragment the status text names. The order matters: My Comfort
 * is turned on and the store picks up the board's data before Zone Setup offers pairing. Then one
 * sensor is paired to a zone, moved to the next zone after a prompt, and forgotten.
 */
package com.renrilin.advantage.aircon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import standin.CompanionServiceStandIn;

/** RF zone sensor pairing on a wall tablet of the myair5 flavour (which offers My Comfort), from the app's start, with the board stand-in's JZ33. */
@RunWith(RobolectricTestRunner.class)
public class ZoneSensorPairingJobTest {
    CompanionServiceStandIn service;
    ActivityMain main;

    @Before
    public void start() throws Exception {
        com.renrilin.advantage.state.MasterStore.reset(); // a fresh process for each start
        service = WallTabletTest.startService("src/test/resources/companion-devices-myair5.json");
        main = WallTabletTest.startMyAir5();
    }

    @After
    public void buildFlavour() throws Exception {
        WallTabletTest.appId("");
    }

    /**
     * Fails if the view is not shown, so a tap can never land on a hidden control. After the click
     * the jobs run and the status text must name the expected fragment.
     */
    void tap(int id, String screen) throws Exception {
        assertTrue(main.findViewById(id).isShown());
        main.findViewById(id).performClick();
        AirconJobsTest.run(2);
        assertEquals(screen, BaseActivity.statusText.get());
    }

    @Test
    public void rfSensorPairsMovesToAnotherZoneAndIsForgottenOnTheBoard() throws Exception {
        // The first aircon board listed in the service's device data; the sensor assertions read
        // its zone list.
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        tap(R.id.SetUp, "FragmentAirconsSetup");
        tap(R.id.buttonAdvancedSetup, "FragmentAdvancedSetup");
        tap(R.id.myComfort_cc_btn, "FragmentAdvancedSetup"); // pairing is offered under climate control
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS); // the store takes the board's data 12 s after an edit
        tap(R.id.btnBack, "FragmentAirconsSetup");
        tap(R.id.buttonZoneSetup, "FragmentZoneSetup");
        // The zone button sits inside the zone_2 row, so it is clicked directly rather than
        // through tap, which looks ids up on the whole activity.
        main.findViewById(R.id.zone_2).findViewById(R.id.zoneButton).performClick();
        AirconJobsTest.run(4);
        tap(R.id.zoneSensorPairButton, "FragmentZoneRenameAndSetupSensor");
        // Simulates pressing the pairing button on sensor a1b2c3. The jobs run afterwards to carry
        // the pairing to the board.
        service.pressSensorButton(board.uid, "a1b2c3");
        AirconJobsTest.run(8);
        // Index 1 in the board's zone list is the entry this test pairs through zone_2. Index 2,
        // used below, is the next zone.
        assertEquals("a1b2c3", board.zones.get(1).sensorUid);
        TextView button = main.findViewById(R.id.zoneSensorPairButton);
        // Once paired, the same button offers to forget the sensor.
        assertEquals(main.getString(R.string.zone_sensor_forget_sensor_string), button.getText().toString());
        // the same sensor on the next zone: the app asks first, then moves it there
        main.findViewById(R.id.btnNext).performClick();
        button.performClick();
        service.pressSensorButton(board.uid, "a1b2c3");
        AirconJobsTest.run(4);
        // A sensor already paired elsewhere raises a notify dialog. Its Yes button moves the
        // sensor to this zone.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNotifyButtonYes).performClick();
        AirconJobsTest.run(8);
        assertEquals("a1b2c3", board.zones.get(2).sensorUid);
        button.performClick();
        // Forgetting asks for confirmation. After Yes, the zone on the board holds 000000, and the
        // button offers pairing again.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirmationButtonYes).performClick();
        AirconJobsTest.run(8);
        assertEquals("000000", board.zones.get(2).sensorUid);
        assertEquals(main.getString(R.string.zone_sensor_pair_sensor_string), button.getText().toString());
    }
}
