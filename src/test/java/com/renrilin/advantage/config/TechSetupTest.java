/*
 * Starts the app's main screen on a wall tablet with the companion service running, walks the
 * dealer tech-setup flows as a user would, and checks what reached the board and MasterStore. Each
 * flow leaves a screen with a click, and next catches the activity the app started, builds it from
 * that intent and can wait through the sender screen to the one after. The helpers here (startApp,
 * run, next, click, techSetupLaunch, dealerLaunch) are shared by the other config tests, which set
 * service and main on an instance without running start.
 */
package com.renrilin.advantage.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.CompanionServiceStandIn;

/** Tech setup on a wall tablet, from the app's start, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class TechSetupTest {
    /**
     * Must be running before startApp, since the app finds its board through it.
     */
    CompanionServiceStandIn service;
    ActivityMain main;

    @Before
    public void start() throws Exception {
        com.renrilin.advantage.state.MasterStore.reset(); // a fresh process for each start
        service = com.renrilin.advantage.can.WallTabletTest.startService();
        startApp();
    }

    void startApp() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Up to 160 steps of 250 ms looper time with a 3 ms sleep each, stopping once an aircon is
        // selected; four more steps then let the first screen settle.
        for (int i = 0; i < 160 && !loaded(); i++) run(1, 3);
        run(4, 3);
    }

    /**
     * The app counts as loaded once MasterStore has a selected aircon.
     */
    static boolean loaded() {
        synchronized (com.renrilin.advantage.state.MasterStore.class) {
            return com.renrilin.advantage.state.MasterStore.getInstance().getSelectedAircon() != null;
        }
    }

    /**
     * Each step moves the main looper's clock 250 ms and then sleeps sleepMs real milliseconds so
     * the app's own threads get time; for example, run(4, 3) moves the clock 1 s and waits about
     * 12 ms.
     */
    static void run(int steps, int sleepMs) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(sleepMs);
        }
    }

    /** The next activity the app starts (within ~10 s), of the named class, created as Android would. */
    static Activity next(String name) throws Exception {
        Intent i;
        int waits = 0;
        // Started screens of other classes are dropped. With no intent waiting, the loop runs
        // run(1, 100) up to 100 times, about 10 s of real time, and after that the assertNotNull
        // fails.
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i == null && waits++ < 100) run(1, 100);
            else assertNotNull("no " + name + " started", i);
        } while (i == null || !i.getComponent().getClassName().endsWith(name));
        // Built from the started intent, so its extras, such as the commissioning data, reach the
        // new screen; setup takes it to resumed.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    static Activity click(Activity a, int id, String expected) throws Exception {
        a.findViewById(id).performClick();
        return next(expected);
    }

    /** SetUp tab -> Tech setup -> the dealer password gate, answered right. */
    Activity techSetupLaunch() throws Exception {
        main.findViewById(R.id.SetUp).performClick();
        run(4, 3);
        main.findViewById(R.id.buttonTechSetup).performClick();
        run(4, 3);
        Activity password = next("ActivityTSPassword");
        EditText field = password.findViewById(R.id.dealerPassword);
        // The field is checked as it changes: a wrong five-digit entry empties it and starts
        // nothing, and only 22369 leads to the launch screen.
        field.setText("2236");
        field.setText("12345");
        assertEquals("", field.getText().toString());
        run(1, 0);
        // The popped intent is null here, which shows the wrong entry started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        field.setText("22369");
        return next("ActivityTSLaunch");
    }

    @Test
    public void wizardPushesZonesAndConstantsToTheBoard() throws Exception {
        // Two zones, one constant zone, zone 2 as the constant; the PIN and phone screens are
        // passed with what they hold.
        Activity a = click(techSetupLaunch(), R.id.buttonRunWizard, "ActivityTSNumZones");
        a.findViewById(R.id.button2Zones).performClick();
        a = click(a, R.id.buttonDoneNext, "ActivityTSNumConstants");
        a.findViewById(R.id.button1Constants).performClick();
        a = click(a, R.id.buttonDoneNext, "ActivityTSConstantZones");
        a.findViewById(R.id.button2Zones).performClick();
        a = click(a, R.id.buttonDoneNext, "ActivityTSDealerPIN");
        a = click(a, R.id.buttonDoneNext, "ActivityTSDealerPhone");
        click(a, R.id.buttonDoneNext, "ActivityTSSender");
        // After the sender, the wizard returns to the launch screen.
        next("ActivityTSLaunch");
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        assertEquals(2, board.zones.size());
        // The first constant-zone slot holds the chosen zone number, 2.
        assertEquals(2, board.constants[0]);
        synchronized (MasterStore.class) {
            assertEquals(Integer.valueOf(2), MasterStore.getInstance().getSelectedAircon().info.noOfZones);
        }
    }

    @Test
    public void activationCodeIsSentOnceBothEntriesMatchAndThenLocks() throws Exception {
        Activity menu = click(techSetupLaunch(), R.id.buttonAdvanced, "ActivityTSAdvancedMenu");
        Activity a = click(menu, R.id.buttonActivationCode, "ActivityTSActivationCode1");
        ((EditText) a.findViewById(R.id.activationCode)).setText("1A2B");
        a = next("ActivityTSActivationCode2");
        ((EditText) a.findViewById(R.id.activationCode)).setText("1A2C");
        // A second entry that differs from the first shows the fail button, which sends the user
        // back to the first entry.
        assertTrue(a.findViewById(R.id.buttonCodeFail).isShown());
        a.findViewById(R.id.buttonCodeFail).performClick();
        a = next("ActivityTSActivationCode1");
        ((EditText) a.findViewById(R.id.activationCode)).setText("1A2B");
        a = next("ActivityTSActivationCode2");
        ((EditText) a.findViewById(R.id.activationCode)).setText("1A2B");
        click(a, R.id.buttonCodesMatch, "ActivityTSSender");
        menu = next("ActivityTSAdvancedMenu");
        // Once a code is sent, the menu's activation button stays disabled.
        assertFalse(menu.findViewById(R.id.buttonActivationCode).isEnabled());
        // Compared ignoring case.
        assertTrue("1A2B".equalsIgnoreCase(service.devices.aircons.get(0).activationCode));
    }

    /** Lights setup -> Advanced setup -> Tech setup -> the dealer password gate of the app's own screens, answered right. */
    void dealerLaunch() throws Exception {
        // This flow stays inside ActivityMain as fragments, so progress is read from statusText
        // and not from started activities.
        com.renrilin.advantage.AppUtils.forwardToMain(main, "FragmentLightsSetup", 0);
        run(4, 3);
        main.findViewById(R.id.buttonAdvancedSetup).performClick();
        run(4, 3);
        main.findViewById(R.id.btnTechSetup).performClick();
        run(4, 3);
        ((EditText) main.findViewById(R.id.dealerPassword)).setText("12345");
        run(4, 3);
        // The wrong password leaves the password fragment in place.
        assertEquals("FragmentTechSetupPassword", com.renrilin.advantage.BaseActivity.statusText.get());
        ((EditText) main.findViewById(R.id.dealerPassword)).setText("22369");
        run(4, 3);
    }

    @Test
    public void dealerSetupInTheAppSavesTheLightsDealerAndShowsIt() throws Exception {
        dealerLaunch();
        main.findViewById(R.id.buttonRunWizard).performClick();
        run(4, 3);
        ((EditText) main.findViewById(R.id.dealerPIN)).setText("4321");
        main.findViewById(R.id.buttonDoneNext).performClick();
        run(4, 3);
        ((EditText) main.findViewById(R.id.dealerPhoneNumber)).setText("0299998888");
        main.findViewById(R.id.buttonDoneNext).performClick();
        run(8, 3);
        // After the phone screen, the flow returns to advanced setup, and the entered PIN and
        // phone end up as the lights dealer's values in the system data.
        assertEquals("FragmentAdvancedSetup", com.renrilin.advantage.BaseActivity.statusText.get());
        synchronized (MasterStore.class) {
            assertEquals("4321", MasterStore.getInstance().masterData.system.myLightsLogoPIN);
            assertEquals("0299998888", MasterStore.getInstance().masterData.system.myLightsDealerPhoneNumber);
        }
    }
}
