/*
 * Drives the lights screens of a phone app started through PhoneOnBox against a ControlBox,
 * pressing views and then waiting on the box's system JSON or request log to confirm each step.
 * Each test gets a new phone in start, and stop shuts it down. Helpers find shown views by text
 * (find, tile, item), read the box's lights and groups objects (light, groups), and copy its
 * request log (requests). Waits go through runUntil, which advances the main looper together with
 * real time so the box's server thread and the app's polling can answer. The other light tests in
 * this package reuse find, runUntil and requests statically.
 */
package com.renrilin.advantage.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.things.PhoneOnBox;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.ControlBox;

/** Lights jobs on a phone of the myair5 flavour (which offers lights), from the app's start against the LAN box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class LightsJobsTest {
    PhoneOnBox phone;
    ControlBox box;
    ActivityMain activity;

    @Before
    public void start() throws Exception {
        // Each test builds its own phone, and box and activity are read from it, so assertions
        // inspect the same box the app talks to.
        phone = new PhoneOnBox();
        box = phone.box;
        activity = phone.activity;
    }

    @After
    public void stop() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        phone.stop();
    }

    /** Runs the main looper along with real time until the condition holds (5 s at most). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // A fixed bound: a caller that needs longer, such as the 10 s wait on the dimmed level,
        // calls PhoneOnBox.runUntil directly.
        PhoneOnBox.runUntil(condition, 5);
    }

    /** The shown view with this text, or null. */
    static View find(View v, String text) {
        // A view that is not shown is skipped along with everything under it. The search is
        // depth-first and returns the first match in child order.
        if (!v.isShown()) return null;
        // The whole text must match exactly. An EditText is a TextView, so an edit field's current
        // text matches too, which is how the rename test finds Garage.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The tile (grid row) that shows this name. */
    View tile(String name) {
        // Finds the name inside the lights list, then climbs parents until it reaches the
        // RecyclerView's direct child, so findViewById on the result reaches that row's buttons. A
        // name that is not shown leaves v null and fails the test on the first getParent.
        View v = find(activity.findViewById(R.id.recycler_view_lights_group), name);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** A group header shows its lights on with the orange background. */
    static boolean shownOn(View header) {
        android.graphics.drawable.Drawable bg = header.findViewById(R.id.light_group_on_off_background).getBackground();
        // The drawable's source resource is read through Robolectric's shadow. A header with no
        // background counts as off.
        return bg != null && shadowOf(bg).getCreatedFromResId() == R.drawable.light_orange_background_shape;
    }

    JsonObject light(String id) {
        // Reads the box's own system JSON, so assertions see what the box stored rather than what
        // the phone shows. The id is a key under myLights.lights.
        return box.system().getAsJsonObject("myLights").getAsJsonObject("lights").getAsJsonObject(id);
    }

    @Test
    public void lightsByGroupAreToggledDimmedSwitchedByGroupPinnedAndCollapsed() throws Exception {
        // Opens the tab through the header, then waits until BaseActivity.statusText names the
        // lights fragment.
        activity.findViewById(R.id.header).findViewById(R.id.tab_lights).performClick();
        runUntil(() -> "FragmentLights".equals(BaseActivity.statusText.get()));
        // At the start the Living group has a light on.
        assertTrue(shownOn(tile("Living")));

        // The power press must turn b700002 off in the box, which is the light this Entryway row
        // controls.
        tile("Entryway").findViewById(R.id.light_power).performClick();
        runUntil(() -> light("b700002").get("state").getAsString().equals("off"));
        // its group has no light on now, and shows it
        runUntil(() -> !shownOn(tile("Living")));

        // Plus must bring Lounge (b700001) to 70 in the box, and the row's name background must
        // store the same level.
        tile("Lounge").findViewById(R.id.light_plus).performClick();
        runUntil(() -> light("b700001").get("value").getAsInt() == 70);
        assertEquals(70, ((ViewLightInEditSceneBackground) tile("Lounge").findViewById(R.id.light_name_background)).getStoredValue());

        // All-on for Living must send a setLightGroup request, and by then the header already
        // shows orange again.
        tile("Living").findViewById(R.id.light_group_all_on).performClick();
        runUntil(() -> requests(box).stream().anyMatch(r -> r.startsWith("setLightGroup")));
        assertTrue(shownOn(tile("Living")));
        // a later group press, seconds after, leaves the store taking the box's data: a level set elsewhere shows
        PhoneOnBox.idleUntil(() -> false, 5);
        tile("Living").findViewById(R.id.light_group_all_off).performClick();
        runUntil(() -> light("b700002").get("state").getAsString().equals("off"));
        // Sets Lounge to 40 on the box through PhoneOnBox.toBox rather than through a view press.
        // The 10 s wait gives the phone's polling time to carry the level into the row.
        PhoneOnBox.toBox("setLight", "{\"id\":\"b700001\",\"value\":40}");
        PhoneOnBox.runUntil(() -> ((ViewLightInEditSceneBackground) tile("Lounge").findViewById(R.id.light_name_background)).getStoredValue() == 40, 10);
        tile("Living").findViewById(R.id.light_group_all_on).performClick();
        runUntil(() -> light("b700002").get("state").getAsString().equals("on"));

        // The tag reads full right after the press, with no wait, so the view sets it itself.
        tile("Living").findViewById(R.id.light_group_star).performClick();
        assertEquals("full", tile("Living").findViewById(R.id.light_group_star).getTag());

        // Pressing the group name collapses the group: the wait holds until Entryway, one of its
        // rows, is no longer shown.
        tile("Living").findViewById(R.id.light_group_name).performClick();
        runUntil(() -> find(activity.findViewById(R.id.recycler_view_lights_group), "Entryway") == null);
        // the box switched the group's lights
        assertEquals("on", light("b700002").get("state").getAsString());
    }

    @Test
    public void goodbyeFromThePhonesScenesScreenSwitchesTheBoxsLightsOff() throws Exception {
        // showFragment goes straight to the scenes screen, without the header tabs.
        activity.showFragment("FragmentLightsScenes", 0);
        runUntil(() -> "FragmentLightsScenes".equals(BaseActivity.statusText.get()));
        // The scene button acts on the touch itself, so it gets a down and up rather than a click.
        // Success is both lights off in the box.
        LightsTabletTest.tap(activity.findViewById(R.id.light_summary_mygoodbye).findViewById(R.id.light_scene_button));
        runUntil(() -> light("b700001").get("state").getAsString().equals("off") && light("b700002").get("state").getAsString().equals("off"));
    }

    @Test
    public void groupsAreRenamedAddedUpToTenAndDeletedButNotTheFirst() throws Exception {
        activity.showFragment("FragmentLightsSetup", 0);
        // The entry text appears only after the fragment has loaded, so the test waits for it
        // before clicking.
        runUntil(() -> find(activity.getWindow().getDecorView(), "Manage groups") != null);
        find(activity.getWindow().getDecorView(), "Manage groups").performClick();
        runUntil(() -> "FragmentLightsGroupsRename".equals(BaseActivity.statusText.get()));
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The group name is an EditText found by its current text. The rename is committed through
        // the done editor action.
        EditText garage = (EditText) find(list, "Garage");
        garage.setText("Carport");
        garage.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // g4ea84 is the box's key for Garage, and the new name lands under that same key.
        runUntil(() -> groups().getAsJsonObject("g4ea84").get("name").getAsString().equals("Carport"));

        // The list starts with four groups, so row n is the add row on each pass. For example, n=4
        // presses row 4 and waits for five groups and a row named Group 5; the loop ends at ten.
        for (int n = 4; n < 10; n++) {
            View add = item(list, n).findViewById(R.id.light_plus_image);
            assertTrue(add.isShown());
            add.performClick();
            // Copied into an effectively final local so the lambda can use it, since n keeps
            // changing.
            int groups = n + 1;
            runUntil(() -> groups().size() == groups && find(list, "Group " + groups) != null);
        }
        // At ten groups the adapter has no add row left, so its count equals the group count.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(10, groups().size());

        // Row 0 shows no delete button, and g0 survives the deletes below.
        assertTrue(!item(list, 0).findViewById(R.id.light_delete_button).isShown());
        // A delete only happens after the dialog's yes. Afterwards nine groups give ten rows,
        // because the add row is back.
        item(list, 1).findViewById(R.id.light_delete_button).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.deleteYes).performClick();
        runUntil(() -> groups().size() == 9 && list.getAdapter().getItemCount() == 10);
        assertTrue(groups().has("g0"));
        assertTrue(!groups().has("g4ea84"));
        item(list, 1).findViewById(R.id.light_delete_button).performClick(); // a second one: Outdoor
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.deleteYes).performClick();
        runUntil(() -> groups().size() == 8 && list.getAdapter().getItemCount() == 9);
        // past the delete press's 4 s hold on the box's data, with the phone polling the box in real time: they stay gone
        long holdEnd = android.os.SystemClock.uptimeMillis() + 4500;
        runUntil(() -> android.os.SystemClock.uptimeMillis() > holdEnd);
        assertTrue(find(list, "Carport") == null && find(list, "Outdoor") == null && find(list, "Bedrooms") != null);
        // With eight groups the add row is back at index 8.
        assertTrue(item(list, 8).findViewById(R.id.light_plus_image).isShown());
        runUntil(() -> { // its light joins the first group on the phone
            // Reads masterData under MasterStore's class lock while the app's threads run. b700006
            // is the light now expected in g0.
            synchronized (com.renrilin.advantage.state.MasterStore.class) {
                return com.renrilin.advantage.state.MasterStore.getInstance().masterData.myLights.getDataGroup("g0").lightsOrder.contains("b700006");
            }
        });
    }

    /** The requests the box has had so far (its server thread adds to them under the box's lock). */
    static java.util.List<String> requests(ControlBox box) {
        synchronized (box) {
            // The copy lets callers stream the log while the server thread keeps adding to the
            // box's own list.
            return new java.util.ArrayList<>(box.requests);
        }
    }

    /** The list's row at this position, scrolled into view. */
    static View item(androidx.recyclerview.widget.RecyclerView list, int position) throws InterruptedException {
        // The RecyclerView lays out only rows near the visible area, so it scrolls first and then
        // waits for the layout pass to produce the row.
        list.scrollToPosition(position);
        runUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    JsonObject groups() {
        return box.system().getAsJsonObject("myLights").getAsJsonObject("groups");
    }
}
