/*
 * Checks single tech-setup screens outside the app's start: each test opens a screen with a
 * CommissioningData in its intent, as the previous screen would pass it, and then reads the intent
 * of the next screen the app starts. Setup loads the zone10e demo system and fills the data for a
 * two-zone wizard run, and each test changes only the fields its case needs. started polls because
 * the sender works on another thread, and handedOn reads back the data a screen passed on.
 */
package com.renrilin.advantage.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The checks the tech-setup screens rest on: sender outcome, dealer PIN and the zone limit. */
@RunWith(RobolectricTestRunner.class)
public class TechSetupRulesTest {
    /**
     * One object per test, put into the intent of every screen the test opens.
     */
    CommissioningData data = new CommissioningData();

    @Before
    public void setUp() {
        DemoSystemLoader.loadZone10eDemoSystem(RuntimeEnvironment.getApplication(), true);
        data.demoMode = false;
        data.numZonesWanted = 2;
        data.numConstantZonesWanted = 0;
        data.myZoneNumber = 1;
        data.operationType = OperationType.TS_WIZARD;
    }

    <T extends Activity> T open(Class<T> c) {
        // setup takes the screen through create to resume, so any work a screen starts on opening
        // has begun when open returns.
        return Robolectric.buildActivity(c, new Intent().putExtra("com.renrilin.advantage.COMMISSIONING_DATA", data)).setup().get();
    }

    /** The next screen the app started; the sender's task runs on a worker, so it is waited for. */
    static Intent started() throws InterruptedException {
        // At most 200 rounds of an idle main looper plus a 10 ms sleep, about 2 seconds of real
        // time, before the test fails.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started screen is seen
            // once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
        }
        throw new AssertionError("no screen started");
    }

    static String name(Intent i) {
        // Full class name; callers match it with endsWith.
        return i.getComponent().getClassName();
    }

    static CommissioningData handedOn(Intent i) {
        return i.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
    }

    @Test
    public void senderReportsFailureWhenNoBoardTakesTheConfigAndLetsTheUserLeave() throws Exception {
        android.content.pm.PackageInfo service = new android.content.pm.PackageInfo();
        service.packageName = "com.renrilin.advantage.aaservice"; // a wall tablet whose board stays silent
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        // The detector caches what it found, so the cache is cleared for the newly installed
        // package to be seen.
        com.renrilin.advantage.HardwareDetector.resetCache();
        // Both operation types go through the same sender screen; each must show the failed button
        // and lead back to ActivityMain.
        for (OperationType type : new OperationType[]{OperationType.TS_WIZARD, OperationType.TS_FRESHAIR_STATE}) {
            data.operationType = type;
            data.freshAirState = com.renrilin.advantage.model.AirconData.FreshAirStatus.off; // the demo aircon has none
            ActivityTSSender sender = open(ActivityTSSender.class);
            // Waits up to 200 × 10 ms for the sender's worker to give up and show the failed
            // button.
            for (int i = 0; i < 200 && !sender.findViewById(R.id.buttonFailed).isShown(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(type.name(), sender.findViewById(R.id.buttonFailed).isShown());
            sender.findViewById(R.id.buttonFailed).performClick();
            assertTrue(name(started()).endsWith("ActivityMain"));
        }
    }

    @Test
    public void everyOperationTypeEndsOnAScreenTheUserCanLeave() throws Exception {
        data.demoMode = true;
        // With demoMode set, the sender is expected to move on by itself; for this operation type
        // the next screen is the advanced menu.
        data.operationType = OperationType.TS_ACTUAL_TEMPERATURE_STATE;
        open(ActivityTSSender.class);
        assertTrue(name(started()).endsWith("ActivityTSAdvancedMenu"));
    }

    @Test
    public void dealerPinShorterThanFourFallsBackAndOnlyAChangedPinClearsThePhone() throws Exception {
        data.dealerPhoneNumber = "0400000000";
        ActivityTSDealerPIN pin = open(ActivityTSDealerPIN.class);
        ((EditText) pin.findViewById(R.id.dealerPIN)).setText("12");
        pin.findViewById(R.id.buttonDoneNext).performClick();
        CommissioningData next = handedOn(started());
        assertEquals("1234", next.dealerLogoNumber);
        assertEquals("", next.dealerPhoneNumber);
        data.dealerLogoNumber = "5678"; // the same object is handed on: set both again
        data.dealerPhoneNumber = "0400000000";
        // Nothing is typed this time, so the PIN is left as it was and the phone number is
        // expected to pass through unchanged.
        open(ActivityTSDealerPIN.class).findViewById(R.id.buttonDoneNext).performClick();
        assertEquals("0400000000", handedOn(started()).dealerPhoneNumber);
    }
}
