/*
 * Drives the app through its status screens under Robolectric, with the device clock shadowed, and
 * checks which fragment BaseActivity.statusText names after each step. Most tests set the device
 * role and the box's reply through the MiscTestBase helpers, start the app and wait for a named
 * fragment. They then assert on the screen text or on where a click leads. The last test builds
 * the AA4 dialog activity on its own and checks the Intent it starts.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone's diagnostics page, the update banner, the post-loading status, the AA4 screen and dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class StatusScreensTest extends MiscTestBase {

    @Test
    public void diagnosticsSeeTheInternetAndTheRulesOfferAnUpdate() throws Exception {
        // The phoneUpdateAvailable message is the text the zones screen is later expected to show
        // as the update banner.
        serve("versionCheckParametersZone10e.json", "{\"releaseSet\":{\"androidSuggestedVersion\":\"16.0\","
                + "\"phoneUpdateAvailable\":{\"message\":\"A newer app is in the Play Store\"}}}");
        phone();
        start(15);
        waitFor("FragmentZones", 15);
        assertEquals("FragmentZones", BaseActivity.statusText.get());
        assertTrue(screen(), screen().contains("A newer app is in the Play Store"));

        // The checker is run by hand and the looper advanced a second, so its findings are in
        // place before the diagnostics page is shown.
        AppUpdateChecker.getInstance(app).run();
        run(1000);
        show("FragmentStatusInfo");
        assertTrue(screen(), screen().contains("Wifi connected: yes"));
        assertTrue(screen(), screen().contains("Internet found: yes"));
        // Back from the diagnostics page lands on FragmentLoading, not on the zones screen it was
        // opened from.
        click(R.id.back_button);
        assertEquals("FragmentLoading", BaseActivity.statusText.get());
    }

    @Test
    public void aSystemWithNothingToControlWaitsOnTheStatusScreenUntilItHasAircons() throws Exception {
        phone();
        // With hasAircons false the app stops at FragmentPostLoading. After five more seconds the
        // AA131N status code is expected there. Once the box reports aircons, the app moves on to
        // the zones screen without any click.
        boxSet("setMySystem", "{\"hasAircons\":false}");
        start(10);
        waitFor("FragmentPostLoading", 15);
        assertEquals("FragmentPostLoading", BaseActivity.statusText.get());
        run(5000);
        assertTrue(screen(), screen().contains("status code: AA131N"));
        boxSet("setMySystem", "{\"hasAircons\":true}");
        waitFor("FragmentZones", 10);
        assertEquals("FragmentZones", BaseActivity.statusText.get());
    }

    @Test
    public void anAa4ErrorFromTheBoxShowsTheNoTemperaturesScreenUntilOk() throws Exception {
        ActivityMain.incompatibleSystem.set(false);   // a new process starts with it clear
        phone();
        start(10);
        waitFor("FragmentZones", 15);
        // An AA4 error code on ac1, pushed from the box while the zones screen shows, is enough to
        // switch to FragmentAA4Error. Its OK returns to the zones screen at once, with no looper
        // run in between.
        boxSet("setAircon", "{\"ac1\":{\"info\":{\"airconErrorCode\":\"AA4\"}}}");
        waitFor("FragmentAA4Error", 10);
        assertEquals("FragmentAA4Error", BaseActivity.statusText.get());
        click(R.id.imgOKButtton);
        assertEquals("FragmentZones", BaseActivity.statusText.get());
    }

    @Test
    public void aa4DialogReturnsToTheMainScreenWithItsFragment() {
        // The fragment name travels as an extra, and the dialog must hand the same name back in
        // the Intent that restarts ActivityMain and then finish itself.
        Intent start = new Intent(app, ActivityAA4Dialog.class).putExtra("com.renrilin.advantage.FRAGMENT_NAME", "FragmentZones");
        ActivityAA4Dialog dialog = Robolectric.buildActivity(ActivityAA4Dialog.class, start).setup().get();
        dialog.findViewById(R.id.imgOKButtton).performClick();
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals("FragmentZones", next.getStringExtra("com.renrilin.advantage.FRAGMENT_NAME"));
        assertTrue(dialog.isFinishing());
    }
}
