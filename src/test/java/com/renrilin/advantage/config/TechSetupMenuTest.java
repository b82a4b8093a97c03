/*
 * Drives the advanced tech-setup menu from a started wall-tablet app, opening each screen with
 * TechSetupTest.click and catching the screen after the sender with next. It then checks the
 * result both on the first board of the loaded devices and in MasterStore. Each test gets a fresh
 * TechSetupTest helper and board, and the board is changed before startApp so the app loads those
 * values. Teardown puts back the app id and the VAMS detection mode, both held statically, so a
 * flavour or mode chosen here does not carry into later tests.
 */
package com.renrilin.advantage.config;

import static com.renrilin.advantage.config.TechSetupTest.click;
import static com.renrilin.advantage.config.TechSetupTest.next;
import static com.renrilin.advantage.can.WallTabletTest.appId;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CompanionServiceStandIn;

/** The advanced menu of tech setup on a wall tablet, each option as a dealer drives it, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class TechSetupMenuTest {
    TechSetupTest app = new TechSetupTest();
    /**
     * The board the app talks to, read after each flow to see what the sender pushed.
     */
    CompanionServiceStandIn.Board board;

    @Before
    public void start() throws Exception {
        app.service = WallTabletTest.startService();
        board = app.service.devices.aircons.get(0);
        // These changes must come before startApp, because the app reads the board's state as it
        // loads; the fresh-air toggle and the hidden two-zone sensor button below rest on them.
        board.freshAir = 2; // fresh air installed and on
        board.zones.get(1).type = 0; // zone 2 has no sensor of its own
        app.startApp();
    }

    @After
    public void buildFlavour() throws Exception {
        appId("");
        // The detection-mode test stores mode 2, so mode 1 is set back to keep it out of the next
        // test.
        FeatureGate.vamsDetectionMode.set(1);
    }


    @Test
    public void balancedZoneDampersReachTheBoardAndTheApp() throws Exception {
        Activity menu = click(app.techSetupLaunch(), R.id.buttonAdvanced, "ActivityTSAdvancedMenu");
        assertFalse(menu.findViewById(R.id.buttonFreshAir).isShown()); // not offered by zone10
        assertFalse(menu.findViewById(R.id.buttonTemperatureSensors).isShown());
        // One Next moves from the first zone to zone 2; two More-min clicks and one Less-max click
        // are then expected to give 10 and 95.
        Activity a = click(menu, R.id.buttonBalanceZones, "ActivityTSBalanceZones");
        a.findViewById(R.id.buttonNextZone).performClick();
        a.findViewById(R.id.buttonMoreMin).performClick();
        a.findViewById(R.id.buttonMoreMin).performClick();
        a.findViewById(R.id.buttonLessMax).performClick();
        assertTrue(((TextView) a.findViewById(R.id.tvMinDamper)).getText().toString().contains("10 %"));
        // Done goes through the sender screen, which pushes the limits to the board; next waits
        // until the sender starts the advanced menu again.
        click(a, R.id.buttonDoneNext, "ActivityTSSender");
        next("ActivityTSAdvancedMenu");
        assertEquals(10, board.zones.get(1).minDamper);
        assertEquals(95, board.zones.get(1).maxDamper);
        // MasterStore is read under its class lock, as every read in these tests is, since the
        // app's threads update it while the test runs.
        synchronized (MasterStore.class) {
            // getZoneKey(2) names the same zone as board.zones.get(1), so both sides of the check
            // see zone 2.
            ZoneData zone = MasterStore.getInstance().getSelectedAircon().zones.get(ZoneData.getZoneKey(2));
            assertEquals(Integer.valueOf(10), zone.minDamper);
            assertEquals(Integer.valueOf(95), zone.maxDamper);
        }
    }

    @Test
    public void freshAirSensorsAndDetectionModeWhereTheFlavourOffersThem() throws Exception {
        // The launch screen opens under the default id; the switch to myair5 happens before the
        // menu is built, so the menu shows that flavour's fresh-air and sensor options.
        Activity launch = app.techSetupLaunch();
        appId("com.renrilin.advantage.myair5");
        Activity menu = click(launch, R.id.buttonAdvanced, "ActivityTSAdvancedMenu");
        assertFalse(menu.findViewById(R.id.buttonVamsDetectionMode).isShown());
        Activity a = click(menu, R.id.buttonTemperatureSensors, "ActivityTSTemperatureSensors");
        // Zone 1 has its own sensor, so its button text ends in a line reading OK.
        assertTrue(((TextView) a.findViewById(R.id.button1Zone)).getText().toString().endsWith("\nOK"));
        assertFalse(a.findViewById(R.id.button2Zones).isShown()); // no sensor in zone 2
        a = click(click(a, R.id.buttonBack, "ActivityTSAdvancedMenu"), R.id.buttonFreshAir, "ActivityTSFreshAir");
        a.findViewById(R.id.buttonFreshAirEnable).performClick();
        click(a, R.id.buttonDoneNext, "ActivityTSSender");
        menu = next("ActivityTSAdvancedMenu");
        // Enabling takes the board from the 2 set in start to 1, and the app then reports that as
        // status off.
        assertEquals(1, board.freshAir);
        synchronized (MasterStore.class) {
            assertEquals(AirconData.FreshAirStatus.off, MasterStore.getInstance().getSelectedAircon().info.freshAirStatus);
        }
        a = click(menu, R.id.buttonFreshAir, "ActivityTSFreshAir");
        a.findViewById(R.id.buttonFreshAirDisable).performClick();
        click(a, R.id.buttonDoneNext, "ActivityTSSender");
        menu = next("ActivityTSAdvancedMenu");
        assertEquals(0, board.freshAir);
        // The vams id takes effect when the menu is built again: Back to the launch screen, then
        // Advanced, creates a new menu that hides fresh air.
        appId("com.renrilin.advantage.vams");
        menu = click(click(menu, R.id.buttonBack, "ActivityTSLaunch"), R.id.buttonAdvanced, "ActivityTSAdvancedMenu");
        assertFalse(menu.findViewById(R.id.buttonFreshAir).isShown());
        a = click(menu, R.id.buttonVamsDetectionMode, "ActivityTSVamsDetectionMode");
        a.findViewById(R.id.buttonDetectionMode2).performClick();
        click(a, R.id.buttonDoneNext, "ActivityTSAdvancedMenu");
        // The chosen detection mode ends up as AppSettings' operation mode, and the feature gate
        // reads enabled afterwards.
        assertEquals(2, AppSettings.getOperationMode(a));
        assertTrue(FeatureGate.isEnabled());
    }
}
