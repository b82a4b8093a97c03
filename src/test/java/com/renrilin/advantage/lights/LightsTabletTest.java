/*
 * Runs lights jobs on a landscape wall tablet whose light module comes from a companion service
 * built from a devices file. Each test checks its result in the service's room state or in the
 * master data that AppDataStore loads. start builds the service from a copy of the devices file
 * with an extra room, then starts the tablet's activity; stop clears the app id. Views are found
 * by shown text through LightsJobsTest.find and waits use SceneEditTabletTest.runUntil. tap, used
 * by the other light tests too, presses views with raw touch events.
 */
package com.renrilin.advantage.lights;

import static com.renrilin.advantage.lights.LightsJobsTest.find;
import static com.renrilin.advantage.lights.SceneEditTabletTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.model.GroupUpdate;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CompanionServiceStandIn;

/** Lights jobs on a myair5 wall tablet, whose light module is the companion service stand-in's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class, qualifiers = "w1280dp-h800dp-land")
public class LightsTabletTest {
    CompanionServiceStandIn service;
    ActivityMain activity;

    @Before
    public void start() throws Exception {
        // the myair5 tablet's devices, its light module with a second room
        service = WallTabletTest.startService(SceneEditTabletTest.devices("src/test/resources/companion-devices-myair5.json",
                d -> d.getAsJsonArray("lightModules").get(0).getAsJsonObject().getAsJsonArray("rooms")
                        .add(com.google.gson.JsonParser.parseString("{\"room\": 2, \"on\": false, \"level\": 100}"))));
        // Started once the service exists. The added room 2 starts off at level 100.
        activity = WallTabletTest.startMyAir5();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, whether it passed or failed.
        WallTabletTest.appId("");
    }

    View shown(String text) {
        // Searches the activity's window only; a dialog has its own window and is not searched.
        return find(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void aLightIdentifiedByItsWallSwitchIsRenamedAndPutInANewGroup() throws Exception {
        activity.showFragment("FragmentLightsSetup", 0);
        runUntil(() -> shown("Learn lights") != null);
        // Learn lights opens the wizard, which then waits for a wall switch press.
        shown("Learn lights").performClick();
        runUntil(() -> "FragmentLightsWizard".equals(BaseActivity.statusText.get()));
        // Pressing switch 1 of module 6c7d8 identifies light 6c7d801, the id checked below, and
        // moves on to the rename screen.
        service.pressSwitch("6c7d8", 1);
        runUntil(() -> "FragmentLightsRenameLight".equals(BaseActivity.statusText.get()));
        // The rename field starts with the default name.
        assertEquals("Light 1", ((EditText) activity.findViewById(R.id.editScene)).getText().toString());
        ((EditText) activity.findViewById(R.id.editScene)).setText("Porch");
        // The group field is clicked before its text is set. A name matching no existing group
        // gives a new group, Outside.
        activity.findViewById(R.id.editGroup).performClick();
        ((EditText) activity.findViewById(R.id.editGroup)).setText("Outside");
        activity.findViewById(R.id.btnSave).performClick();
        runUntil(() -> "FragmentLightsWizard".equals(BaseActivity.statusText.get()));
        // Loads the stored master data under AppDataStore's class lock, as every read in these
        // tests does.
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(activity);
            assertEquals("Porch", md.myLights.lights.get("6c7d801").name);
            GroupUpdate outside = null;
            for (GroupUpdate g : md.myLights.groups.values()) if ("Outside".equals(g.name)) outside = g;
            // The new group holds exactly the renamed light and g0 no longer does, so the light
            // was moved rather than copied.
            assertEquals("[6c7d801]", String.valueOf(outside.lightsOrder));
            assertTrue(!md.myLights.groups.get("g0").lightsOrder.contains("6c7d801"));
        }
        activity.showFragment("FragmentLights", 0);
        runUntil(() -> shown("Outside") != null && shown("Porch") != null);
    }

    /** A short press: the scene buttons act on the touch itself. */
    static void tap(View v) {
        // Both events use the same down time, with up 100 ms later, well short of a long press.
        // They go straight to v, not through its parent.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void welcomeAndGoodbyeFromTheScenesScreenSwitchTheModulesLights() throws Exception {
        // room is the service's live room object, so the waits below see the module's state
        // change.
        CompanionServiceStandIn.Room room = service.devices.lightModules.get(0).rooms.get(0);
        activity.showFragment("FragmentLightsScenes", 0);
        runUntil(() -> "FragmentLightsScenes".equals(BaseActivity.statusText.get()));
        tap(activity.findViewById(R.id.light_summary_mywelcome).findViewById(R.id.light_scene_button));
        runUntil(() -> room.on);
        tap(activity.findViewById(R.id.light_summary_mygoodbye).findViewById(R.id.light_scene_button));
        runUntil(() -> !room.on && shown("Running scene - MyGoodbye") != null);
    }

    @Test
    public void theSunsetSceneEnabledOnATabletWithNoLocationSaysSo() throws Exception {
        activity.showFragment("FragmentLightsScenes", 0);
        // Waits for the Disabled label as well before opening the sunset scene's editor.
        runUntil(() -> "FragmentLightsScenes".equals(BaseActivity.statusText.get()) && shown("Disabled") != null);
        activity.findViewById(R.id.light_summary_sunset).findViewById(R.id.button_edit_scene).performClick();
        runUntil(() -> "FragmentSceneSetTime".equals(BaseActivity.statusText.get()));
        // Enable, then Continue, which saves and leaves the editor.
        activity.findViewById(R.id.btnEnable).performClick();
        activity.findViewById(R.id.btnContinue).performClick();
        // back on the scenes screen the editor came from (the tablet's start is its things)
        runUntil(() -> "FragmentThingsScenes".equals(BaseActivity.statusText.get()) && shown("No location") != null);
        synchronized (AppDataStore.class) {
            // s4 is the sunset scene's id in the stored data. Its timer is kept enabled even
            // though the tablet has no location.
            assertEquals(true, AppDataStore.load(activity).myScenes.getScene("s4").timerEnabled);
        }
    }

    static void touch(View v, int action, long down, long at, float x, float y) {
        // Sends one event with no meta state straight to v, with the given down and event times.
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    @Test
    public void aLightDraggedBeforeAnotherTakesItsPlaceInTheGroup() throws Exception {
        activity.showFragment("FragmentLights", 0);
        runUntil(() -> "FragmentLights".equals(BaseActivity.statusText.get()) && shown("Light 1") != null && shown("Light 2") != null);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_view_lights_group);
        // Positions 1 and 2 hold the first two lights; the check at the end finds Light 2 at
        // position 1 once the drag is done.
        View first = list.getLayoutManager().findViewByPosition(1), second = list.getLayoutManager().findViewByPosition(2);
        // The drag starts at the second light's centre and ends 40% across the first light's
        // width, at its vertical middle.
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        float tx = first.getLeft() + first.getWidth() * 0.4f, ty = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, t, t, x, y);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800)); // a long press
        // Ten moves, 20 ms apart, carry the pointer in equal steps; for example, i=5 puts it
        // halfway. The looper is idled after each move so the drag can follow.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, t, t + 800 + 20 * i, x + (tx - x) * i / 10, y + (ty - y) * i / 10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        touch(list, MotionEvent.ACTION_UP, t, t + 1100, tx, ty); // dropped past the first light's middle
        // In the stored order of g0, Light 2's id now comes before Light 1's.
        runUntil(() -> {
            synchronized (AppDataStore.class) {
                return "[6c7d802, 6c7d801]".equals(String.valueOf(AppDataStore.load(activity).myLights.groups.get("g0").lightsOrder));
            }
        });
        // The list shows the new order too, with Light 2 at position 1.
        runUntil(() -> find(list.getLayoutManager().findViewByPosition(1), "Light 2") != null);
    }
}
