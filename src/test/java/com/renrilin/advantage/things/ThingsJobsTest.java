/*
 * Each test starts a fresh PhoneOnBox, which runs ActivityMain against the box, and stops it
 * afterwards. Between those steps the test taps views found by their shown text and id. Results
 * are checked on screen, through statusText, shown text or text colour, and on the box through
 * onBox or its system json. Waits for box values use idleUntil; the grid colour checks use
 * runUntil, which also lets real time pass and asserts by itself.
 */
package com.renrilin.advantage.things;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Things jobs from the app's start: a myair5 phone that found the LAN box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp", shadows = AppRunner.DeviceClock.class)
public class ThingsJobsTest {
    PhoneOnBox phone;

    @Before
    public void start() throws Exception {
        phone = new PhoneOnBox();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void groupsScreenCollapsesAndOperatesAThingOnTheBox() throws Exception {
        phone.tap(null, R.id.things_groups);
        // statusText holds the name of the fragment on screen, which confirms where a tap led.
        assertEquals("FragmentThings", BaseActivity.statusText.get());
        // The first tap on the group name collapses Blinds and hides Hall; the second expands it
        // again so Hall's buttons can be found.
        phone.tap("Blinds", R.id.thing_group_name);
        assertFalse(phone.shows("Hall"));
        phone.tap("Blinds", R.id.thing_group_name);
        phone.tap("Hall", R.id.thing_down_off_close);
        // Hall is thing 8600005; closing it sends value 0 to the box.
        assertTrue(PhoneOnBox.idleUntil(() -> "0".equals(phone.onBox("myThings", "things", "8600005", "value")), 5));
        // the group's All on, then All off, show on the grid: the store takes the box's data again after each
        phone.tap("Blinds", R.id.thing_group_all_on);
        // shownOn is true once the right button shows white text for All on, and the left button
        // for All off.
        PhoneOnBox.runUntil(() -> shownOn("Hall", R.id.thing_right_button), 10);
        phone.tap("Blinds", R.id.thing_group_all_off);
        PhoneOnBox.runUntil(() -> shownOn("Hall", R.id.thing_left_button), 10);
    }

    @Test
    public void groupAllOnReachesTheBoxAndAPinnedGroupShowsAtHome() throws Exception {
        phone.tap(null, R.id.things_groups);
        phone.tap("Outside", R.id.thing_group_all_on);
        // The wait needs both the group's state and its thing 8500005 to reach the box.
        assertTrue(PhoneOnBox.idleUntil(() -> "on".equals(phone.onBox("myThings", "groups", "m7ccce", "state"))
                && "100".equals(phone.onBox("myThings", "things", "8500005", "value")), 5)); // its things too
        // Starring the group pins it, so the summary screen then lists Outside.
        phone.tap("Outside", R.id.thing_group_star);
        phone.tap(null, R.id.things_summary);
        assertTrue(phone.shows("Outside"));
    }

    /** The thing's row shows this button selected (white text). */
    boolean shownOn(String name, int button) {
        // inRow climbs from the view showing the name to the nearest ancestor that holds the
        // button. If the name is not shown it returns null, so this gives false and the wait goes
        // on.
        View shown = phone.inRow(name, button);
        return shown != null && ((TextView) shown).getCurrentTextColor() == phone.activity.getColor(R.color.white);
    }

    @Test
    public void homeGarageButtonOpensTheDoorOnTheBox() throws Exception {
        // The app opens on the summary screen, where the garage and aircon controls sit.
        assertEquals("FragmentThingsSummary", BaseActivity.statusText.get());
        phone.tap(null, R.id.garage_button_up);
        // 8500002 is the garage door; opening it sets its value to 100.
        assertTrue(PhoneOnBox.idleUntil(() -> "100".equals(phone.onBox("myThings", "things", "8500002", "value")), 5));
        View power = phone.activity.findViewById(R.id.aircon_myplace_1);
        // A down and then an up touch at point (5, 5) make up a tap on the aircon view, after
        // which the box's ac1 state reads off.
        power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(PhoneOnBox.idleUntil(() -> "off".equals(phone.onBox("aircons", "ac1", "info", "state")), 5));
    }

    @Test
    public void setupRenamesAThingOnTheBox() throws Exception {
        phone.tap(null, R.id.things_setup);
        phone.tap(null, R.id.rename_things);
        // Heater is thing 8500005, as the wait below shows.
        phone.tap("Heater", R.id.background_button);
        assertEquals("FragmentThingsRenameSingleThing", BaseActivity.statusText.get());
        ((TextView) phone.activity.findViewById(R.id.editName)).setText("Patio heater");
        phone.tap(null, R.id.btnSave);
        assertTrue(PhoneOnBox.idleUntil(() -> "Patio heater".equals(phone.onBox("myThings", "things", "8500005", "name")), 5));
    }

    @Test
    public void manageGroupsAddsAndDeletesAGroupOnTheBox() throws Exception {
        phone.tap(null, R.id.things_setup);
        phone.tap(null, R.id.group_things_rename);
        phone.tap(null, R.id.thing_plus_image);
        // The wait needs the new "Group 4" both in the box's system and on screen.
        assertTrue(PhoneOnBox.idleUntil(() -> phone.box.system().toString().contains("\"Group 4\"") && phone.shows("Group 4"), 5));
        phone.tap("Outside", R.id.thing_delete_button);
        // Delete opens a confirmation dialog, and deleteYes on the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteYes).performClick();
        assertTrue(PhoneOnBox.idleUntil(() -> !phone.box.system().toString().contains("\"Outside\"") && !phone.shows("Outside"), 10));
        // Adding one group and deleting one leaves three in groupsOrder.
        assertEquals(3, phone.box.system().getAsJsonObject("myThings").getAsJsonArray("groupsOrder").size());
        phone.tap(null, R.id.things_groups);
        // Heater, 8500005, belonged to Outside (m7ccce); the wait checks it is shown and listed in
        // m0's thingsOrder.
        assertTrue(PhoneOnBox.idleUntil(() -> phone.shows("Heater") && phone.box.system().getAsJsonObject("myThings") // its things join the first group
                .getAsJsonObject("groups").getAsJsonObject("m0").getAsJsonArray("thingsOrder").toString().contains("8500005"), 5));
    }

    @Test
    public void helpShowsTheGroupsPage() throws Exception {
        phone.tap(null, R.id.things_groups);
        phone.tap(null, R.id.things_help);
        // The first shown WebView under the window is the help page, and its last loaded URL is
        // the groups asset.
        WebView web = (WebView) phone.find(phone.activity.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/myplace_help_groups.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void editAThingsLookAndGroupThenRenameASensorOnTheBox() throws Exception {
        phone.tap(null, R.id.things_setup);
        phone.tap(null, R.id.rename_things);
        phone.tap("Heater", R.id.background_button);
        // Picks the open/close layout and group1. The wait below checks buttonType openClose on
        // the box, the thing in m0's thingsOrder, and an OPEN label on screen, allowing up to 15
        // seconds.
        phone.tap(null, R.id.button_layout_close_open);
        phone.tap(null, R.id.group1);
        phone.tap(null, R.id.btnSave);
        assertTrue(PhoneOnBox.idleUntil(() -> "openClose".equals(phone.onBox("myThings", "things", "8500005", "buttonType"))
                && phone.box.system().getAsJsonObject("myThings").getAsJsonObject("groups").getAsJsonObject("m0")
                .getAsJsonArray("thingsOrder").toString().contains("8500005") && phone.shows("OPEN"), 15));
        // Backyard is a sensor, so its new name is stored under mySensors rather than myThings.
        phone.tap("Backyard", R.id.background_button);
        assertEquals("FragmentThingsRenameSingleThing", BaseActivity.statusText.get());
        ((TextView) phone.activity.findViewById(R.id.editName)).setText("Garden");
        phone.tap(null, R.id.btnSave);
        assertTrue(PhoneOnBox.idleUntil(() -> "Garden".equals(phone.onBox("mySensors", "sensors", "00:17:88:01:08:63:76:8e-02", "name"))
                && phone.shows("Garden"), 15));
    }

    @Test
    public void homeFavouriteSceneRunsOnTheBox() throws Exception {
        // Runs the favourite in the second scene slot on the home screen; the box then shows light
        // b700002 off and the screen shows the running-scene message.
        phone.activity.findViewById(R.id.light_scene_2).findViewById(R.id.light_scene_button).performClick();
        assertTrue(PhoneOnBox.idleUntil(() -> "off".equals(phone.onBox("myLights", "lights", "b700002", "state"))
                && phone.shows("Running scene - MyGoodbye\nTo edit scene use your wall mounted touch screen"), 5));
    }
}
