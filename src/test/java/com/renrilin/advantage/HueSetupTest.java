package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.HueBridgeStandIn;

/** Pairing a Hue bridge from the wall tablet: SSDP discovery, the licence whitelist, push-link; removing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class HueSetupTest extends MiscTestBase {
    HueBridgeStandIn bridge;
    org.robolectric.android.controller.ServiceController<FirebaseComms> comms;

    /** A wall tablet with remote access on and one bridge on the LAN, then the Hue setup screen. */
    void openHueSetup(boolean whitelisted) throws Exception {
        System.setProperty("advantage.hueSearchAddress", NET + "6");
        bridge = new HueBridgeStandIn(NET + "6", "0017880A1B2C", "BSB002");
        FirebaseApp.initializeApp(app);
        // Clears the whole database so a whitelist entry left by an earlier test cannot carry
        // over; the unlisted case depends on this.
        FirebaseDatabase.getInstance().getReference().removeValue();
        if (whitelisted) FirebaseDatabase.getInstance().getReference("bridgeWhiteList/0017880A1B2C").setValue(true);
        AppSettings.setRemoteEnabled(app, true);
        wallTablet();
        start(10);
        Intent started;
        // Drains every started-service intent; only the FirebaseComms one is built and started,
        // and the rest are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FirebaseComms.class.getName())) {
                comms = Robolectric.buildService(FirebaseComms.class, started).create().startCommand(0, 1);
            }
        }
        run(3000);
        show("FragmentSetupHueSensors");
        waitForText("press", 8000);
    }

    /** Runs the looper in real time until the info text contains the words (discovery listens for 4 s). */
    String waitForText(String words, int ms) throws InterruptedException {
        String text = "";
        // Each round is 100 ms of looper time plus a 50 ms sleep, until the deadline or a match;
        // it returns the last text read, which may lack the words, so callers assert on the
        // result.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !text.contains(words); ) {
            run(100);
            Thread.sleep(50);
            text = ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
        }
        return text;
    }

    /** Back to advanced setup, and in again. */
    void reopen() throws InterruptedException {
        click(R.id.btnBack);
        show("FragmentSetupHueSensors");
    }

    String sentToBoard(String request) {
        // Goes through the broadcasts in the order they were sent and returns the first board
        // message that starts with the request name, or null if there is none.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String m = i.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB");
            if (m != null && m.startsWith(request)) return m;
        }
        return null;
    }

    @Test
    public void listedBridgePairsAfterPushLinkAndCanBeRemoved() throws Exception {
        openHueSetup(true);
        click(R.id.btnNext);
        assertTrue(waitForText("push-link", 3000).contains("Please press the push-link button"));
        bridge.pressLinkButton();
        click(R.id.btnNext);
        assertEquals("Successfully connected to Hue Bridge.", waitForText("Success", 3000));
        String add = sentToBoard("setAddHueBridge");
        assertTrue(add, add.contains("\"ipAddress\":\"" + NET + "6\"") && add.contains("\"id\":\"0017880A1B2C\"")
                && add.contains("\"userName\":\"" + bridge.users.get(0) + "\""));
        // Waits up to 5 s for the add-ons key to reach default preferences before the in-memory
        // store is cleared and reloaded from them.
        waitUntil(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("canStore_myAddOns"), 5);
        com.renrilin.advantage.can.AppDataStore.clear();   // the tablet restarts and still knows the bridge
        assertTrue(com.renrilin.advantage.can.AppDataStore.load(app).myAddOns.hueBridges.containsKey("0017880A1B2C"));

        reopen();
        assertTrue(waitForText("Currently", 2000).contains("Currently set up with Hue Bridge, ip: " + NET + "6"));
        click(R.id.btnNext);
        // Removing goes through a confirmation dialog, and its delete button is clicked directly.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertTrue(waitForText("removed", 100).startsWith("Bridge removed."));
        run(1000);
        reopen();
        // Once removed, the bridge is found by discovery again instead of being shown as the
        // current setup.
        assertTrue(waitForText("found", 8000).contains("Hue Bridge found"));
    }

    @Test
    public void unlistedBridgeIsSentToTheShop() throws Exception {
        openHueSetup(false);
        // Without the whitelist entry the screen reports the bridge as not licensed, and Next
        // opens a web page rather than pairing.
        assertTrue(waitForText("licensed", 100).contains("not licensed"));
        click(R.id.btnNext);
        assertEquals("https://www.northwind-climate.example/shop/mymonitor-module/",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(null, sentToBoard("setAddHueBridge"));
    }

    @After
    public void stopBridge() {
        if (bridge != null) bridge.stop();
        if (comms != null) comms.destroy();
    }
}
