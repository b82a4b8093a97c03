/*
 * Walks a wall tablet from the SetUp panel into the advanced info screen and the lights panel's
 * advanced setup, checking the screen or started intent that each button produces.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The advanced info and advanced setup screens of the wall tablet, reached from the aircon and lights setup panels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class AdvancedScreensTest extends MiscTestBase {

    @Test
    public void infoEmailsTheReportAndSetupOpensItsScreens() throws Exception {
        wallTablet();
        start(30);
        click(R.id.SetUp);
        click(R.id.buttonAdvInfo);
        assertEquals("FragmentAdvanced", BaseActivity.statusText.get());
        click(R.id.emailUsButton);
        // The email button starts a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT; it needs at least one address and a body containing 1a2b3.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringArrayExtra(Intent.EXTRA_EMAIL).length > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1a2b3"));

        click(R.id.tab_lights);
        click(R.id.lights_setup);
        // The lights setup panel must list these rows in this exact sequence within screen()'s
        // text.
        assertTrue(screen(), screen().contains("For service contact your dealer.|Learn lights|Manage groups|Advanced info|Advanced setup|Remote access"));
        click(R.id.buttonAdvancedSetup);
        assertEquals("FragmentAdvancedSetup", BaseActivity.statusText.get());
        click(R.id.btnSetTime);
        // Set time hands over to the system date settings rather than a screen of its own.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.btnTechSetup);
        // Tech setup opens a password screen first.
        assertEquals("FragmentTechSetupPassword", BaseActivity.statusText.get());
    }
}
