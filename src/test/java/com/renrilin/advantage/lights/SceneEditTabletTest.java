/*
 * Drives the scene editor of a landscape wall tablet whose companion service is built from a
 * devices file that carries a backup with one scene, Morning. Edits are checked in the scene that
 * AppDataStore loads, and the run is checked in the service's aircon board. start builds that
 * service, starts the activity and waits for the zones screen with three zones; edit opens a named
 * scene from the programs screen. devices and runUntil are reused by LightsTabletTest.
 */
package com.renrilin.advantage.lights;

import static com.renrilin.advantage.lights.LightsJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.WallTabletTest;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.CompanionServiceStandIn;

/** The scene editor on a zone10 wall tablet (a 10" landscape screen), whose scenes are the app's own store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class, qualifiers = "w1280dp-h800dp-land")
public class SceneEditTabletTest {
    ActivityMain activity;

    /** A copy of a devices file with a change, for the companion service stand-in. */
    static String devices(String file, Consumer<JsonObject> change) throws Exception {
        // Reads the file as UTF-8 and parses it as one JSON object, which change then edits in
        // place.
        JsonObject devices = JsonParser.parseString(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(devices);
        // The edited copy goes to a new temporary file that is deleted when the JVM exits, so the
        // file under src/test/resources is left unchanged and each call gets its own path.
        File copy = File.createTempFile("devices", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), devices.toString().getBytes(StandardCharsets.UTF_8));
        return copy.getPath();
    }

    /** The wall tablet with its companion service, which keeps a backup of the tablet's master data holding one custom scene. */
    CompanionServiceStandIn start() throws Exception {
        // The backup's scene s10001 has its timer on, activeDays 2 and startTime 420, which is
        // 7:00 in minutes from midnight, the same unit as 18*60+30 below. It also holds aircon ac1
        // on.
        CompanionServiceStandIn service = WallTabletTest.startService(devices("src/test/resources/companion-devices.json", d -> d.add("backup",
                JsonParser.parseString("{\"myScenes\":{\"scenesOrder\":[\"s10001\"],\"scenes\":{\"s10001\":{\"id\":\"s10001\",\"name\":\"Morning\","
                + "\"timerEnabled\":true,\"activeDays\":2,\"startTime\":420,\"airconStopTime\":540,\"aircons\":{\"ac1\":{\"info\":{\"uid\":\"1a2b3\",\"state\":\"on\"}}}}}}}"))));
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Ready means the zones screen is shown and the master store holds three zones for ac1.
        runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()) && zones() == 3);
        return service;
    }

    /** Runs the main looper with the app's threads until the condition holds (20 s of clock time at most). */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 80 rounds of 250 ms of looper time, 20 s in all. The 5 ms sleep gives the app's
        // own threads real time to run.
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
        // If the condition still fails after the last round, the test fails here.
        assertEquals(true, condition.getAsBoolean());
    }

    /** The zones the tablet knows of its aircon. */
    static int zones() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().masterData.aircons.get("ac1");
            // ac1 is counted as zero zones until the tablet knows of it.
            return aircon == null ? 0 : aircon.zones.size();
        }
    }

    View shown(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    Scene stored() {
        synchronized (AppDataStore.class) {
            // Returns null once the scene is deleted, which the delete step waits on.
            return AppDataStore.load(activity).myScenes.getScene("s10001");
        }
    }

    void edit(String name) throws InterruptedException {
        runUntil(() -> "FragmentPrograms".equals(BaseActivity.statusText.get()) && shown(name) != null);
        // Climbs from the name's view to the first ancestor that also holds an Edit text, which is
        // the scene's row.
        View row = shown(name);
        while (find(row, "Edit") == null) row = (View) row.getParent();
        find(row, "Edit").performClick();
        // The Delete text shows that the editor has filled in.
        runUntil(() -> "FragmentSceneSetTime".equals(BaseActivity.statusText.get()) && shown("Delete") != null);
    }

    @Test
    public void aCustomSceneIsEditedSavedRunAndDeletedOnTheTablet() throws Exception {
        CompanionServiceStandIn.Board board = start().devices.aircons.get(0);
        activity.findViewById(R.id.header).findViewById(R.id.Programs).performClick();
        edit("Morning");
        ((EditText) activity.findViewById(R.id.ProgramNameEditView)).setText("Evening");
        // Disable turns the scene's timer off.
        activity.findViewById(R.id.btnDisable).performClick();
        activity.findViewById(R.id.btnTuesday).performClick();
        activity.findViewById(R.id.btnSunday).performClick();
        activity.findViewById(R.id.startStopTimeEditButtonTouchArea).performClick();
        Dialog times = ShadowDialog.getLatestDialog();
        ((TimePicker) times.findViewById(R.id.tpSceneStart)).setCurrentHour(18);
        ((TimePicker) times.findViewById(R.id.tpSceneStart)).setCurrentMinute(2); // the picker's 15-minute steps
        // Minute value 2 is saved as 30 minutes, giving 18*60+30 = 1110.
        times.findViewById(R.id.buttonOkSceneTimePicker).performClick();
        // the aircon's row (the scene holds it), and zone 3 opened in the scene
        runUntil(() -> shown("OFF") != null);
        // Climbs from the OFF text to the ancestor that holds the zone's touch area.
        View zone3 = shown("OFF");
        while (zone3.findViewById(R.id.zoneButtonTouchArea) == null) zone3 = (View) zone3.getParent();
        zone3.findViewById(R.id.zoneButtonTouchArea).performClick();
        activity.findViewById(R.id.btnContinue).performClick();
        // Continue saves; the test waits until the stored scene carries the new name.
        runUntil(() -> "Evening".equals(stored().name));
        Scene scene = stored();
        assertEquals(false, scene.timerEnabled);
        assertEquals(Integer.valueOf(1 | 2 | 4), scene.activeDays); // Monday (bit 1) kept, Tuesday and Sunday (bit 0) added
        assertEquals(Integer.valueOf(18 * 60 + 30), scene.startTime);
        // The scene stores zone 3 under the key z03.
        assertEquals(OpenCloseState.open, scene.aircons.get("ac1").zones.get("z03").state);
        edit("Evening");

        // Running the scene must set the board's state to 1 and open zone index 2, the third zone.
        activity.findViewById(R.id.btnRunNow).performClick();
        runUntil(() -> board.state == 1 && board.zones.get(2).open);

        activity.findViewById(R.id.btnDelete).performClick();
        // The first press only opens the dialog; the dialog's own btnDelete confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        runUntil(() -> stored() == null);
        runUntil(() -> "FragmentPrograms".equals(BaseActivity.statusText.get()));
        assertNull(shown("Evening"));
        ViewGroup list = activity.findViewById(R.id.recycler_view_lights_scenes);
        // Taps every scene button that is shown among the list's laid-out children.
        for (int i = 0; i < list.getChildCount(); i++) { // the add row opens a new scene
            View add = list.getChildAt(i).findViewById(R.id.full_light_scene_button);
            if (add.isShown()) LightsTabletTest.tap(add);
        }
        // A new scene's editor shows Delete as well, so the same wait applies.
        runUntil(() -> "FragmentSceneSetTime".equals(BaseActivity.statusText.get()) && shown("Delete") != null);
    }
}
