/*
 * Drives the sunset location screen of the app end to end under Robolectric. Setup installs the
 * CompanionServiceStandIn package and a Google Play services package, and loads the device list
 * from a JSON file. It then starts ActivityMain and waits for the zones screen. The shadowed
 * Geocoder throws IOException on any lookup by name, so the test serves geocoding results from a
 * local GeocodingHost whose address it passes through the advantage.geocodeHost system property.
 * It types an unknown postcode and then a known one, checks the format of the sunset text, saves,
 * and reads the stored postcode and sunset time back from MasterStore.
 */
package com.renrilin.advantage.lights;

import static com.renrilin.advantage.lights.LightsJobsTest.find;
import static com.renrilin.advantage.lights.LightsJobsTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.state.MasterStore;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import standin.CompanionServiceStandIn;
import standin.GeocodingHost;

/** The sunset location job (offered on a wall tablet only), from the app's start against the companion service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRunner.DeviceClock.class, SunsetLocationJobTest.GeocoderWithoutBackend.class})
public class SunsetLocationJobTest {
    /** The device's Geocoder when the platform has no geocoding backend, as it fails on such a device. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutBackend {
        /**
         * Robolectric runs this in place of the real Geocoder lookup, so in this test every lookup
         * by name fails with IOException.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    static final String NET = "127.0.19.";
    CompanionServiceStandIn service;
    ActivityController<ActivityMain> controller;
    ActivityMain activity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(AppRunner.packageInfo(CompanionServiceStandIn.PACKAGE));
        shadowOf(app.getPackageManager()).installPackage(AppRunner.packageInfo("com.google.android.gms"));
        ShadowSettings.setCanDrawOverlays(true);
        // The two packages are installed so the app finds them present. The HardwareDetector cache
        // is cleared so detection runs again against this setup rather than reusing an answer from
        // an earlier test.
        HardwareDetector.resetCache();
        service = CompanionServiceStandIn.install(app, new File("src/test/resources/companion-devices.json"));
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // setup() has already taken the activity through create to resume; waiting for the status
        // text FragmentZones makes sure start up has finished before a test drives the screens.
        runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()));
    }

    @After
    public void stop() {
        // Takes the activity down in lifecycle order so the next test builds a fresh one.
        controller.pause().stop().destroy();
    }

    // Searches from the window's root view through LightsJobsTest.find; it yields null while the
    // text is absent, which is the condition runUntil polls on.
    View shown(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void sunsetLocationIsLookedUpByPostcodeAndSaved() throws Exception {
        GeocodingHost host = new GeocodingHost(NET + "4", 18090, "src/test/resources/geocoding/places.json");
        // The property is cleared and the host stopped in finally, so a failed assertion does not
        // leave either behind for later tests.
        System.setProperty("advantage.geocodeHost", "http://" + NET + "4:18090");
        try {
            activity.showFragment("FragmentAdvancedSetup", 0);
            runUntil(() -> "FragmentAdvancedSetup".equals(BaseActivity.statusText.get()));
            activity.findViewById(R.id.btnPostcode).performClick();
            runUntil(() -> "FragmentSetLocation".equals(BaseActivity.statusText.get()));
            EditText postcode = activity.findViewById(R.id.editPostCode);
            // The test expects 9999 to resolve to no place and the screen to say so. Typing 2000
            // then resolves, and the save button appears.
            postcode.setText("9999");
            runUntil(() -> shown("location not found!") != null);
            postcode.setText("2000");
            runUntil(() -> activity.findViewById(R.id.btnSave).isShown());
            String sunset = ((TextView) activity.findViewById(R.id.sunset_time_text)).getText().toString();
            // The sunset must be a 12 hour clock time such as 7:45 PM; passing the text as the
            // message shows what was actually there if the pattern fails.
            assertTrue(sunset, sunset.matches("\\d+:\\d\\d [AP]M"));
            activity.findViewById(R.id.btnSave).performClick();
            runUntil(() -> "FragmentAdvancedSetup".equals(BaseActivity.statusText.get()));
            // Both fields are read while holding the MasterStore class monitor, as the monitor
            // tests also do when reading the store.
            synchronized (MasterStore.class) {
                assertEquals("2000", MasterStore.getInstance().masterData.system.postCode);
                assertEquals(sunset, MasterStore.getInstance().masterData.myLights.system.sunsetTime);
            }
        } finally {
            System.clearProperty("advantage.geocodeHost");
            host.stop();
        }
    }
}
