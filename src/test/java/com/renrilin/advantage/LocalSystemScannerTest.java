package com.renrilin.advantage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.state.MasterStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import standin.ControlBox;

@RunWith(RobolectricTestRunner.class)
public class LocalSystemScannerTest {
    private final String net = "127." + (1 + new Random().nextInt(254)) + "." + (1 + new Random().nextInt(254)) + ".";

    @After
    public void tearDown() {
        LocalSystemScanner.scanActive.set(false);
        ActivityMain.stateSaved.set(true);
        MasterStore.reset();
    }

    @Test
    public void scanProbesItsOwnSubnetButNotTheGatewayAndHandsOnTheSystemFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.joinWifi(app, net + "2", net + "1");
        // Set false for the scan; tearDown sets it back to true.
        ActivityMain.stateSaved.set(false);
        int port = Integer.parseInt(AirconSystem.DEFAULT_PORT);
        String file = "src/test/resources/controlbox/zone10e.json";
        ControlBox gateway = new ControlBox(net + "1", port, file);
        ControlBox box = new ControlBox(net + "200", port, file);
        try {
            // a fresh install remembers no system (the activity loads this on the main thread)
            RemoteSystemStore remembered = RemoteSystemStore.getInstance(app);
            remembered.clearRemoteSystems(app);
            Thread scan = new Thread(new LocalSystemScanner(app));
            scan.start();
            // Up to 100 rounds of 50 ms, about 5 s; each round idles the main looper so work the
            // scanner posts there can run.
            for (int i = 0; i < 100 && remembered.getSystemCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            // Clearing the flag ends the scan; the join is bounded so a stuck scan cannot hang the
            // test.
            LocalSystemScanner.scanActive.set(false);
            scan.join(10000);
            assertTrue(gateway.requests.isEmpty());
            assertEquals("getSystemData", box.requests.get(0));
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                assertEquals(1, store.airconUpdater.size());
                assertEquals(net + "200", store.airconUpdater.getFirst().wifiIpAddress);
            }
            assertEquals(1, remembered.getSystemCount());
        } finally {
            gateway.stop();
            box.stop();
        }
    }
}
