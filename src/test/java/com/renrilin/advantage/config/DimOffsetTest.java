package com.renrilin.advantage.config;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CompanionServiceStandIn;

/** The in-app dealer setup's dim offset on a wall tablet of the flavour with modules (myair5), against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class DimOffsetTest {

    @After
    public void buildFlavour() throws Exception {
        WallTabletTest.appId("");
    }

    /** The module has reported the dimmable thing with its offset. */
    static boolean known() {
        synchronized (MasterStore.class) {
            var thing = MasterStore.getInstance().masterData.myThings.getThingData("7e8f901");
            return thing != null && thing.dimOffset != null;
        }
    }

    @Test
    public void dimOffsetOfAThingReachesTheDimmerModule() throws Exception {
        TechSetupTest app = new TechSetupTest();
        app.service = WallTabletTest.startService("src/test/resources/companion-devices-myair5.json");
        app.service.devices.lightModules.clear(); // the thing is then the first (selected) dimmable item
        CompanionServiceStandIn.RelayModule module = app.service.devices.relayModules.get(0);
        module.dm = true; // a dimmer module
        CompanionServiceStandIn.Channel channel = module.channels.get(0);
        channel.dip = 9; // a dimmable thing
        app.main = WallTabletTest.startMyAir5();
        app.dealerLaunch();
        for (int i = 0; i < 40 && !known(); i++) TechSetupTest.run(1, 50); // the screen selects the item it knows
        app.main.findViewById(R.id.buttonDimOffsetSetup).performClick();
        TechSetupTest.run(4, 3);
        TextView offset = app.main.findViewById(R.id.txt_dim_offset_value);
        assertEquals("1", offset.getText().toString());
        app.main.findViewById(R.id.button_plus).performClick();
        app.main.findViewById(R.id.button_plus).performClick();
        for (int i = 0; i < 40 && channel.dimOffset != 3; i++) TechSetupTest.run(1, 50);
        assertEquals("3", offset.getText().toString());
        assertEquals(3, channel.dimOffset);
        assertEquals(1, channel.state); // on at 10 %, so the offset can be seen
        assertEquals(1, channel.dim);
        app.main.findViewById(R.id.button_on_off).performClick();
        TechSetupTest.run(8, 3);
        assertEquals(0, channel.state);
        synchronized (MasterStore.class) {
            assertEquals(Integer.valueOf(3), MasterStore.getInstance().masterData.myThings.getThingData("7e8f901").dimOffset);
        }
    }
}
