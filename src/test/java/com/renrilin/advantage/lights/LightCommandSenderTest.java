/*
 * Checks the requests LightCommandSender broadcasts for light changes on a wall tablet. Each test
 * drives the sender and then reads, in order, the MESSAGE_TO_CB broadcasts that Robolectric
 * recorded. Installing the aaservice package and clearing HardwareDetector's cache lets the
 * detector find that package. The After clears the cache again so its result does not carry into
 * other tests.
 */
package com.renrilin.advantage.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What each light change sends, as it leaves a wall tablet for its control board (MESSAGE_TO_CB). */
@RunWith(RobolectricTestRunner.class)
public class LightCommandSenderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LightCommandSender sender = LightCommandSender.getInstance();

    @Before
    public void wallTablet() {
        shadowOf(app.getPackageManager()).installPackage(AppRunner.packageInfo("com.renrilin.advantage.aaservice"));
        HardwareDetector.resetCache();
    }

    @After
    public void forgetTheDevice() {
        HardwareDetector.resetCache();
    }

    /** The requests sent so far, as "name json". */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        // The recorded broadcasts keep growing within a test, so each call lists every request so
        // far; a later sent().get(3) reads the fourth one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (!"com.renrilin.advantage.MESSAGE_TO_CB".equals(i.getAction())) continue;
            String m = i.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB");
            // A message is a request name, a '?', and parameters that end with json=; for example,
            // "setLight?...json={...}" becomes "setLight {...}".
            out.add(m.substring(0, m.indexOf('?')) + " " + m.substring(m.indexOf("json=") + 5));
        }
        return out;
    }

    private static JsonObject json(String sent) {
        // Parses what follows the first space, that is, the request's JSON.
        return JsonParser.parseString(sent.substring(sent.indexOf(' ') + 1)).getAsJsonObject();
    }

    private static Light light(String id, Integer value, String moduleType, Boolean reachable) {
        // Every light starts off and named Lounge; callers set only the value, module type and
        // reachability.
        Light light = new Light(id, "Lounge", PowerState.off);
        light.type = 2;
        light.value = value;
        light.moduleType = moduleType;
        light.reachable = reachable;
        return light;
    }

    @Test
    public void aStateChangeSendsIdStateAndValueOnlyAndAHueLightChangesOnlyWhenReachable() {
        // setLightState takes the store, so it is called under the store's class lock, as the
        // other tests read it.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            sender.setLightState(app, store, light("b700001", null, null, null), PowerState.on, true, false);
            Light hue = light("4f00006", 40, "HUE", null);
            sender.setLightState(app, store, hue, PowerState.on, true, false);
            // An unreachable HUE light keeps its off state locally, though a request still goes
            // out carrying that state.
            assertEquals(PowerState.off, hue.state);
            hue.reachable = true;
            sender.setLightState(app, store, hue, PowerState.on, true, false);
        }
        List<String> sent = sent();
        // Three requests: the plain light on, the unreachable HUE light still off, and the
        // reachable HUE light on.
        assertEquals(3, sent.size());
        JsonObject plain = json(sent.get(0));
        assertEquals("on", plain.get("state").getAsString());
        assertEquals(100, plain.get("value").getAsInt()); // a state change always carries a value
        assertFalse(plain.has("name") || plain.has("type"));
        assertEquals("off", json(sent.get(1)).get("state").getAsString()); // unreachable: sent as it was
        assertEquals("on", json(sent.get(2)).get("state").getAsString());
    }

    @Test
    public void aBrightnessIsSentOnlyWhenItChangesAndTurningOnForADimOffsetStartsAtTen() {
        Light light = light("b700001", 60, null, null);
        // The same level as the light already has sends nothing.
        sender.setLightValue(app, light, 60);
        assertEquals(0, sent().size());
        // A new level sends the whole light, including its name, with value 70.
        sender.setLightValue(app, light, 70);
        synchronized (MasterStore.class) {
            // Turning on sends two requests: setLight at value 10 and on, then setLightDimOffset.
            sender.turnLightOn(app, MasterStore.getInstance(), light);
        }
        List<String> sent = sent();
        assertEquals(3, sent.size());
        assertEquals("Lounge", json(sent.get(0)).get("name").getAsString()); // the whole light
        assertEquals(70, json(sent.get(0)).get("value").getAsInt());
        assertEquals("setLight", sent.get(1).split(" ")[0]);
        assertEquals(10, json(sent.get(1)).get("value").getAsInt());
        assertEquals("on", json(sent.get(1)).get("state").getAsString());
        assertEquals("setLightDimOffset", sent.get(2).split(" ")[0]);
        // A light whose value is null has no known level, so any level is sent.
        sender.setLightValue(app, light("b700002", null, null, null), 60); // a level not yet known
        assertEquals(60, json(sent().get(3)).get("value").getAsInt());
    }
}
