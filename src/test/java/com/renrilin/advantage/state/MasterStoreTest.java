/*
 * Loads each demo system combination into MasterStore through DemoSystemLoader and checks that the
 * data matches its flags: aircons, lights and things are present exactly when their flag is set.
 * Two zone10e systems, with and without the V2 unit, are checked the same way. checkParts then
 * checks the zone counts, the item ids and the system name of each. The store is reset before each
 * load and after the test.
 */
package com.renrilin.advantage.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.MasterData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterStoreTest {
    /** The demo systems the app offers (ActivityMain.applySystemLayout): myAir5Alt, olderFirmware, aircons, lights, things. */
    private static final boolean[][] DEMOS = {
            {false, false, true, true, false}, {false, false, true, false, false}, {false, false, false, true, false},
            {true, false, true, true, false}, {true, false, true, false, false}, {false, true, true, false, false},
            {false, false, false, false, true}, {false, false, true, false, true}, {false, false, false, true, true},
            {false, false, true, true, true}, {true, false, true, true, true}};

    @After
    public void tearDown() {
        // Resetting after the test means later tests in the same run start from an empty store.
        MasterStore.reset();
    }

    @Test
    public void everyDemoSystemGivesThePartsOfItsJson() {
        Context context = RuntimeEnvironment.getApplication();
        for (boolean[] d : DEMOS) {
            // Reset on each pass, so items from the previous combination cannot satisfy this one's
            // emptiness checks.
            MasterStore.reset();
            DemoSystemLoader.loadDemoSystem(context, d[0], d[1], d[2], d[3], d[4]);
            // Labels each failure with its flags, e.g. "[false, false, true, true, false]" for
            // aircons and lights.
            String demo = java.util.Arrays.toString(d);
            synchronized (MasterStore.class) {
                MasterData data = MasterStore.getInstance().masterData;
                // d[2] is checked twice: through the aircons map and through the system's
                // hasAircons flag.
                assertEquals(demo, d[2], !data.aircons.isEmpty());
                assertEquals(demo, d[2], data.system.hasAircons);
                assertEquals(demo, d[3], !data.myLights.lights.isEmpty());
                assertEquals(demo, d[4], !data.myThings.things.isEmpty());
                checkParts(demo, data);
            }
        }
        for (boolean unitV2 : new boolean[]{false, true}) {
            MasterStore.reset();
            DemoSystemLoader.loadZone10eDemoSystem(context, unitV2);
            synchronized (MasterStore.class) {
                MasterData data = MasterStore.getInstance().masterData;
                assertEquals("zone10e", data.system.sysType);
                // The V2 unit reports unitType 50 and the other unit 26.
                assertEquals(Integer.valueOf(unitV2 ? 50 : 26), data.aircons.get("ac1").info.unitType);
                checkParts("zone10e", data);
            }
        }
    }

    /** Each aircon has the zones it counts, and every item sits under its own id. */
    private static void checkParts(String demo, MasterData data) {
        // Each aircon's noOfZones must equal the number of zones it holds.
        for (AirconData aircon : data.aircons.values()) {
            assertEquals(demo, aircon.info.noOfZones.intValue(), aircon.zones.size());
        }
        data.myLights.lights.forEach((id, light) -> assertEquals(demo, id, light.id));
        data.myThings.things.forEach((id, thing) -> assertEquals(demo, id, thing.id));
        data.myScenes.scenes.forEach((id, scene) -> assertEquals(demo, id, scene.id));
        // Every id in scenesOrder must be a key in scenes; scenes may also hold ids that are not
        // in the order.
        assertTrue(demo, data.myScenes.scenes.keySet().containsAll(data.myScenes.scenesOrder));
        assertEquals(demo, "DemoSystem", data.system.name);
    }
}
