/*
 * Drives DeviceCommandHandler's scene calls against a store built from one light module message,
 * then loads the lights and scenes back from AppDataStore to check the result. Before each test
 * the store, the CAN handler and the handler singleton are cleared, and light 01 is set on at 100
 * and light 02 off at 30. Every read and edit of the loaded MasterData holds the AppDataStore
 * class lock.
 */
package com.renrilin.advantage.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.CommandException;
import com.renrilin.advantage.can.DeviceCommandHandler;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.packages.PowerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scene rules a wall tablet (the controller) applies: master scenes, undo, and what a scene request may do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class SceneRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceCommandHandler devices = DeviceCommandHandler.getInstance();

    @Before
    public void aLightModuleWithTwoRooms() {
        // The store, the CAN state and the handler are cleared first, so each test sees only the
        // two lights the next message creates.
        AppDataStore.clear();
        CanMessageHandler.reset();
        DeviceCommandHandler.clearInstance();
        DeviceCommandHandler.getInstance().handleCanMessage(app, "01022c3d4020301030300000000", false); // LM 2c3d4, rooms 1 and 2
        synchronized (AppDataStore.class) {
            // The tests depend on these edits showing in later loads, so they are made under the
            // same lock that lights() and stored() take.
            MasterData md = AppDataStore.load(app);
            set(md.myLights.lights.get("2c3d401"), PowerState.on, 100);
            set(md.myLights.lights.get("2c3d402"), PowerState.off, 30);
        }
    }

    private static void set(Light light, PowerState state, int value) {
        light.state = state;
        light.value = value;
    }

    /**
     * Builds "state value;" for light 01 and then light 02, e.g. "on 100;off 30;" for the starting
     * setup, so a single string compare checks both lights.
     */
    private static String lights(MasterData md) {
        StringBuilder sb = new StringBuilder();
        for (String id : new String[]{"2c3d401", "2c3d402"}) {
            Light l = md.myLights.lights.get(id);
            sb.append(l.state).append(' ').append(l.value).append(';');
        }
        return sb.toString();
    }

    private String lights() {
        synchronized (AppDataStore.class) {
            return lights(AppDataStore.load(app));
        }
    }

    @Test
    public void masterScenesSwitchTheGroupsAndUndoRestoresTheStateBeforeTheLastRun() {
        DeviceCommandHandler devices = DeviceCommandHandler.getInstance();
        // Traced from "on 100;off 30;": goodbye switches both lights off and keeps their values,
        // and welcome switches both on with the values unchanged. Eco then takes light 01 from 100
        // to 80, and undo returns to the welcome result.
        devices.runLightScene(app, "{\"id\":\"s2\",\"name\":\"MyGoodbye\"}");
        assertEquals("off 100;off 30;", lights());
        devices.runLightScene(app, "{\"id\":\"s1\",\"name\":\"MyWelcome\"}");
        assertEquals("on 100;on 30;", lights());
        devices.runLightScene(app, "{\"id\":\"s3\",\"name\":\"MyEco\"}");
        assertEquals("on 80;on 30;", lights()); // only lights above 80 % come down
        devices.runLightScene(app, "{\"id\":\"s0\",\"name\":\"MyUndo\"}");
        assertEquals("on 100;on 30;", lights()); // as before eco
    }

    /**
     * Passes only when setLightScene throws CommandException. If the call returns, the test fails
     * with the json as its message.
     */
    private void refused(String json, boolean fromFrontEnd) {
        try {
            devices.setLightScene(app, json, fromFrontEnd);
            fail(json);
        } catch (CommandException expected) {
            // refused
        }
    }

    private com.renrilin.advantage.model.Scene stored(String id) {
        synchronized (AppDataStore.class) {
            return AppDataStore.load(app).myScenes.getScene(id);
        }
    }

    @Test
    public void aSceneNeedsAValidIdAndAShortNameFrontEndsKeepItsNameAndAnEmptyNameDeletesIt() {
        // Ids must start with "s": an "x" prefix is refused. A 13-character name is refused while
        // the 12-character "Twelve chars" below is accepted. A back-end request for s10001 with no
        // name is refused and stores nothing.
        refused("{\"id\":\"x10001\",\"name\":\"Morning\"}", false);
        refused("{\"id\":\"s1000\",\"name\":\"Morning\"}", false); // four hex digits
        refused("{\"id\":\"s10001\",\"name\":\"Thirteen char\"}", false);
        refused("{\"id\":\"s3\"}", false); // eco holds no snapshot
        refused("{\"id\":\"s10001\"}", false);
        assertNull(stored("s10001"));

        // The accepted call returns 1 and stores the name and the one light given.
        assertEquals(1, devices.setLightScene(app, "{\"id\":\"s10001\",\"name\":\"Twelve chars\",\"timerEnabled\":true,"
                + "\"lights\":{\"2c3d402\":{\"id\":\"2c3d402\",\"state\":\"on\",\"value\":50}}}", false));
        assertEquals("Twelve chars", stored("s10001").name);
        // a front end (a phone's scene times) may change the times only
        refused("{\"id\":\"s10001\",\"name\":\"Other\"}", true);
        devices.setLightScene(app, "{\"id\":\"s10001\",\"timerEnabled\":false}", true);
        assertEquals(false, stored("s10001").timerEnabled);
        assertEquals("Twelve chars", stored("s10001").name);
        assertEquals(1, stored("s10001").lights.size());
        refused("{\"id\":\"s10002\",\"timerEnabled\":false}", true); // none to change
        assertNull(stored("s10002"));
        // goodbye with no name records the lights as they are
        devices.setLightScene(app, "{\"id\":\"s2\"}", false);
        assertEquals(PowerState.on, stored("s2").lights.get("2c3d401").state);

        // An empty name removes the scene from the scenes map and from scenesOrder alike.
        devices.setLightScene(app, "{\"id\":\"s10001\",\"name\":\"\"}", false);
        assertNull(stored("s10001"));
        synchronized (AppDataStore.class) {
            assertEquals(false, AppDataStore.load(app).myScenes.scenesOrder.contains("s10001"));
        }
    }
}
