/*
 * Tests the aircon screen helpers against the zone10e demo system, which is loaded again before
 * each test so no test sees another's edits. Each test edits the selected aircon held by
 * MasterStore, calls ZoneHelper, AirconSupport or ScrollViewZones, and reads the result back from
 * the same record. The cases cover zone steps at their limits, the countdown timer's steps and
 * cap, where a target temperature is stored, and a deferred scroll.
 */
package com.renrilin.advantage.aircon;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.state.MasterStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the aircon jobs rest on, over the zone10e demo system. */
@RunWith(RobolectricTestRunner.class)
public class AirconRulesTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void load() {
        DemoSystemLoader.loadZone10eDemoSystem(ctx, true);
    }

    /**
     * Reads the selected aircon under the MasterStore class lock; the tests then change the fields
     * of the returned record directly.
     */
    static AirconData aircon() {
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().getSelectedAircon();
        }
    }

    @Test
    public void zoneStepsStayWithinTheirLimitsAndZeroPercentCloses() {
        aircon().zones.get("z01").type = 1; // a zone with a sensor steps its setpoint
        aircon().zones.get("z02").type = 0; // a zone without one steps its damper %
        // These numbers are the zones the helpers take, so 1 means z01 (sensor, setpoint steps)
        // and 2 means z02 (damper percent steps).
        int temp = 1, percent = 2;
        // Each step starts from the shown label text. 32° cannot go up and 16° cannot go down,
        // while 23° goes down by one to 22.
        assertEquals(32, ZoneHelper.incrementZone(ctx, temp, "32°"));
        assertEquals(16, ZoneHelper.decrementZone(ctx, temp, "16°"));
        assertEquals(22, ZoneHelper.decrementZone(ctx, temp, "23°"));
        // The zone is opened first so the percent steps below start from an open zone.
        if (!ZoneHelper.isZoneOpen(percent)) ZoneHelper.toggleZoneOpen(ctx, percent);
        // 98% plus a step is capped at 100. Stepping 5% down gives 0, and the next assertion shows
        // that 0 leaves the zone closed.
        assertEquals(100, ZoneHelper.incrementZone(ctx, percent, "98%"));
        assertEquals(0, ZoneHelper.decrementZone(ctx, percent, "5%"));
        assertFalse(ZoneHelper.isZoneOpen(percent));
    }

    @Test
    public void countdownStepsToTheNextHalfHourCappedAt12HoursAndSetsOnlyOneDirection() {
        AutoScaleTextView3 text = new ViewScaledTimerIsSetButtonText(ctx, null);
        View button = new View(ctx);
        // With no countdown set, the first press in the off direction gives 30 minutes. A preset
        // of 180 then becomes 240, and 700 is capped at 720, which is 12 hours.
        AirconSupport.applyCountdownTimer(ctx, true, null, text, button);
        assertEquals(Integer.valueOf(30), aircon().info.countDownToOff);
        aircon().info.countDownToOff = 180;
        AirconSupport.applyCountdownTimer(ctx, true, null, text, button);
        assertEquals(Integer.valueOf(240), aircon().info.countDownToOff);
        aircon().info.countDownToOff = 700;
        AirconSupport.applyCountdownTimer(ctx, true, null, text, button);
        assertEquals(Integer.valueOf(720), aircon().info.countDownToOff);
        assertTrue(text.getText().toString().startsWith("OFF in"));
        // Pressing in the on direction sets countDownToOn to 30 and clears countDownToOff to 0, so
        // only one direction is ever set.
        AirconSupport.applyCountdownTimer(ctx, false, null, text, button);
        assertEquals(Integer.valueOf(30), aircon().info.countDownToOn);
        assertEquals(Integer.valueOf(0), aircon().info.countDownToOff);
        AirconSupport.clearCountdownAndUpdate(ctx, null, text, button);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void targetTemperatureGoesToMyZoneWhenOneIsSetElseToTheSystem() {
        // With myZone set to 2 the target goes to z02's setpoint. With myZone 0 it goes to the
        // system setpoint.
        aircon().info.myZone = 2;
        AirconSupport.setTargetTemperature(ctx, 25);
        assertEquals(25f, aircon().zones.get("z02").setTemp, 0.01);
        aircon().info.myZone = 0;
        AirconSupport.setTargetTemperature(ctx, 19);
        assertEquals(19f, aircon().info.setTemp, 0.01);
    }

    @Test
    public void aScheduledScrollGoesToTheBottomOfTheZones() {
        ScrollViewZones zones = new ScrollViewZones(ctx);
        View rows = new View(ctx);
        // The 1500 px child in a 400 px viewport gives a largest scroll of 1500 - 400 = 1100.
        rows.setMinimumHeight(1500);
        zones.addView(rows);
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        zones.measure(size, size);
        zones.layout(0, 0, 400, 400);
        zones.scheduleScrollToBottom();
        // The scheduled scroll only takes effect on a later layout, so the view is laid out a
        // second time before the scroll position is read.
        zones.requestLayout();
        zones.measure(size, size);
        zones.layout(0, 0, 400, 400);
        assertEquals(1100, zones.getScrollY());
    }
}
