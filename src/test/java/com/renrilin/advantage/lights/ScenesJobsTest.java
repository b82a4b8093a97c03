/*
 * Runs a custom scene on a phone against a ControlBox at a local address, then favourites the
 * scene and turns its timer off. Each step is checked in the box's request log and system JSON or
 * in the app's settings. start resets hardware detection, installs a package, joins Wi-Fi on the
 * 127.0.18 addresses, starts the box from a zone10e system file and builds the activity. stop
 * takes the activity down before stopping the box.
 */
package com.renrilin.advantage.lights;

import static com.renrilin.advantage.lights.LightsJobsTest.find;
import static com.renrilin.advantage.lights.LightsJobsTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ToggleButton;


import com.google.gson.JsonObject;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;

import standin.ControlBox;

/** Scene jobs on a phone of the zone10 flavour (which offers scenes), from the app's start against the LAN box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class ScenesJobsTest {
    /**
     * The phone joins with .2 and .1, and the box listens on .3 at the app's default port.
     */
    static final String NET = "127.0.18.";
    ControlBox box;
    ActivityController<ActivityMain> controller;
    ActivityMain activity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HardwareDetector.resetCache(); // a phone: no companion service
        // Registers the package with the shadow package manager so the app finds it installed.
        shadowOf(app.getPackageManager()).installPackage(AppRunner.packageInfo("com.google.android.gms"));
        AppRunner.joinWifi(app, NET + "2", NET + "1");
        box = new ControlBox(NET + "3", Integer.parseInt(AirconSystem.DEFAULT_PORT), "src/test/resources/controlbox/zone10e.json");
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // Waits only until loading is over, whichever screen follows.
        runUntil(() -> !"FragmentLoading".equals(BaseActivity.statusText.get()));
    }

    @After
    public void stop() {
        // Steps the activity through pause, stop and destroy, then shuts the box down.
        controller.pause().stop().destroy();
        box.stop();
    }

    View shown(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    View row(String name) {
        View v = shown(name);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static String decode(String request) {
        try {
            // The box logs requests URL-encoded, and decoding lets the test compare the JSON text.
            // Java always supports UTF-8, so the catch only wraps the checked exception.
            return URLDecoder.decode(request, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    JsonObject scene(String id) {
        return box.system().getAsJsonObject("myScenes").getAsJsonObject("scenes").getAsJsonObject(id);
    }

    @Test
    public void aCustomSceneIsRunFavouritedAndItsTimesChangedOnThePhone() throws Exception {
        activity.findViewById(R.id.header).findViewById(R.id.Programs).performClick();
        runUntil(() -> shown("Morning") != null);
        shown("Morning").performClick();
        // Tapping the name runs the scene: the box receives runLightScene carrying the scene's id
        // and name as JSON.
        runUntil(() -> LightsJobsTest.requests(box).stream().anyMatch(r -> decode(r).equals("runLightScene?json={\"id\":\"s10001\",\"name\":\"Morning\"}")));
        // The whole two-line message, newline included, must match.
        runUntil(() -> shown("Running scene - Morning\nTo edit scene use your wall mounted touch screen") != null);

        row("Morning").findViewById(R.id.favourite_image).performClick();
        // Favourites are kept in the app's settings and are checked at once, with no wait.
        assertTrue(AppSettings.getFavouriteScenes(activity).contains("s10001"));

        // The box starts with the scene's timer on.
        assertTrue(scene("s10001").get("timerEnabled").getAsBoolean());
        find(row("Morning"), "Edit").performClick();
        runUntil(() -> "FragmentSceneSetTimePhone".equals(BaseActivity.statusText.get()) && shown("Morning") != null);
        activity.findViewById(R.id.btnDisable).performClick();
        activity.findViewById(R.id.btnContinue).performClick();
        // Disable, then Continue, sends the change to the box, and the scene keeps its name.
        runUntil(() -> !scene("s10001").get("timerEnabled").getAsBoolean());
        assertEquals("Morning", scene("s10001").get("name").getAsString());
        runUntil(() -> "FragmentPrograms".equals(BaseActivity.statusText.get()) && shown("Morning") != null);
        // the scene's times show it disabled when opened again
        find(row("Morning"), "Edit").performClick();
        runUntil(() -> "FragmentSceneSetTimePhone".equals(BaseActivity.statusText.get()) && shown("Morning") != null);
        // A checked btnDisable means the stored timer is off.
        assertTrue(((ToggleButton) activity.findViewById(R.id.btnDisable)).isChecked());
    }
}
