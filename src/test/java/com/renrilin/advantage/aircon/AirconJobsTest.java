package com.renrilin.advantage.aircon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.things.PhoneOnBox;
import com.renrilin.advantage.zone10.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.CompanionServiceStandIn;

/** Aircon jobs on a wall tablet (zone10: zones control), from the app's start, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirconJobsTest {
    CompanionServiceStandIn service;
    ActivityMain main;

    @Before
    public void install() throws Exception {
        com.renrilin.advantage.state.MasterStore.reset(); // a fresh process for each start
        service = com.renrilin.advantage.can.WallTabletTest.startService();
    }

    void start() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // in real time: the service's replies come on its own thread, which a busy machine slows
        PhoneOnBox.runUntil(() -> loaded() && "FragmentZones".equals(BaseActivity.statusText.get()), 60);
        run(4);
    }

    static boolean loaded() {
        synchronized (com.renrilin.advantage.state.MasterStore.class) {
            return com.renrilin.advantage.state.MasterStore.getInstance().getSelectedAircon() != null;
        }
    }

    static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
    }

    View zone(int rootId, int id) {
        return main.findViewById(rootId).findViewById(id);
    }

    @Test
    public void zoneOpenSetpointAndMyZoneReachTheBoardAndShow() throws Exception {
        start();
        assertEquals("FragmentZones", BaseActivity.statusText.get());
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        zone(R.id.zone_3, R.id.zoneButtonTouchArea).performClick();
        zone(R.id.zone_2, R.id.touchAreaZonePlusButton).performClick();
        zone(R.id.zone_2, R.id.touchAreaZonePlusButton).performClick();
        zone(R.id.zone_2, R.id.myzone).performClick();
        PhoneOnBox.runUntil(() -> board.zones.get(2).open && board.myZone == 2 && board.zones.get(1).setTemp == 24f, 20);
        assertEquals(24f, board.zones.get(1).setTemp, 0.01);
        // changes are held for a second and sent as one merged delta: one zone-2 frame for two presses
        assertEquals(1, service.framesReceived.stream().filter(f -> f.toLowerCase().startsWith("07011a2b30302")).count());
        assertEquals(2, board.myZone);
        assertEquals("24°", ((TextView) zone(R.id.zone_2, R.id.zoneTemp)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.renrilin.advantage.AppRunner.DeviceClock.class) // the app's sleeps wait: the minute tick keeps time
    public void zone10ePlusPowerAndTimerRowReachTheBoardAndShow() throws Exception {
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        board.unitType = 17; // a unit the tablet can switch (type 26 has no power row)
        start();
        PhoneOnBox.runUntil(() -> main.findViewById(R.id.layoutPowerControlZone10ePlus).isShown(), 20);
        View power = main.findViewById(R.id.btnZone10ePlusAirconOn); // the toggle works on touch
        int[] at = new int[2]; // a finger's tap goes down and up through the window
        power.getLocationInWindow(at);
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        PhoneOnBox.runUntil(() -> board.state == 1, 20);
        main.findViewById(R.id.btnMyStartTimerZone10ePlus).performClick();
        run(8); // the tablet runs the countdown itself
        assertEquals("OFF in\n" + com.renrilin.advantage.AppUtils.formatDuration(30),
                ((TextView) main.findViewById(R.id.btnMyToggleTimerZone10ePlus)).getText().toString());
    }
}
