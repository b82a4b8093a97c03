/*
 * Starts a PhoneOnBox against a system file, taps through the things screens, and checks what the
 * app sent through the box's stored system and its request log. One test builds a myair5 system
 * with an extra blind and dimmer and checks stop and dim steps; the other adds groups up to the
 * limit.
 */
package com.renrilin.advantage.things;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the things jobs rest on: values by thing kind, dim limits, the group limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp")
public class ThingRulesTest {
    PhoneOnBox phone;

    @After
    public void stop() throws Exception {
        // Each test sets phone itself, and this call shuts down both the activity and the box
        // after it.
        phone.stop();
    }

    /** The myair5 system with a blind that has a stop (DIP 2) and a dimmer (DIP 9) in the Outside group. */
    static String systemWithBlindAndDimmer() throws Exception {
        // Reads the base myair5 json and adds the two things to the things map and to group
        // m7ccce's thingsOrder, so their rows show in that group. It writes the result to a temp
        // file that is deleted on exit and returns that file's path for PhoneOnBox.
        JsonObject system = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/controlbox/myair5.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject things = system.getAsJsonObject("myThings");
        things.getAsJsonObject("things").add("8700001", JsonParser.parseString("{\"id\":\"8700001\",\"name\":\"Awning\",\"channelDipState\":2,\"buttonType\":\"upDown\",\"value\":0}"));
        things.getAsJsonObject("things").add("8700002", JsonParser.parseString("{\"id\":\"8700002\",\"name\":\"Deck lamp\",\"channelDipState\":9,\"buttonType\":\"dimmable\",\"value\":100,\"dimPercent\":95}"));
        things.getAsJsonObject("groups").getAsJsonObject("m7ccce").getAsJsonArray("thingsOrder").add("8700001");
        things.getAsJsonObject("groups").getAsJsonObject("m7ccce").getAsJsonArray("thingsOrder").add("8700002");
        File file = File.createTempFile("myair5-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), system.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void stopAndDimStepsFollowTheThingKind() throws Exception {
        phone = new PhoneOnBox(systemWithBlindAndDimmer());
        phone.tap(null, R.id.things_groups);
        phone.tap("Awning", R.id.thing_stop);
        // Stop on the blind leaves the box's value at 50.
        assertTrue(PhoneOnBox.idleUntil(() -> "50".equals(phone.onBox("myThings", "things", "8700001", "value")), 5));
        // 95 up by 10 stops at 100; a further step up is not sent; a step down gives 90.
        phone.tap("Deck lamp", R.id.thing_up_on_open);
        assertTrue(PhoneOnBox.idleUntil(() -> "100".equals(phone.onBox("myThings", "things", "8700002", "dimPercent")), 5));
        // Counts setThing requests before the second step up, so the check below can prove nothing
        // new was sent once the lamp was already at 100.
        long sent = setThings();
        phone.tap("Deck lamp", R.id.thing_up_on_open);
        // A condition that is never true just runs the looper for about one second, ten rounds of
        // 100 ms, giving any request time to reach the box.
        PhoneOnBox.idleUntil(() -> false, 1);
        assertEquals(sent, setThings());
        phone.tap("Deck lamp", R.id.thing_down_off_close);
        assertTrue(PhoneOnBox.idleUntil(() -> "90".equals(phone.onBox("myThings", "things", "8700002", "dimPercent")), 5));
        // Stop on a dimmer switches it off (and on again), keeping its dim level.
        phone.tap("Deck lamp", R.id.thing_stop);
        assertTrue(PhoneOnBox.idleUntil(() -> "0".equals(phone.onBox("myThings", "things", "8700002", "value")), 5));
    }

    long setThings() {
        synchronized (phone.box) {
            // Counts requests whose path starts with "setThing?", holding the box's monitor while
            // streaming its request list.
            return phone.box.requests.stream().filter(r -> r.startsWith("setThing?")).count();
        }
    }

    @Test
    public void groupsCanBeAddedUpToTen() throws Exception {
        phone = new PhoneOnBox();
        phone.tap(null, R.id.things_setup);
        phone.tap(null, R.id.group_things_rename);
        // The myair5 system starts with three groups (ThingsJobsTest finds three after adding one
        // and deleting one), so seven taps bring the count to 3 + 7 = 10.
        for (int i = 0; i < 7; i++) phone.tap(null, R.id.thing_plus_image);
        assertTrue(PhoneOnBox.idleUntil(() -> phone.box.system().getAsJsonObject("myThings").getAsJsonArray("groupsOrder").size() == 10, 10));
        View plus = phone.activity.findViewById(R.id.thing_plus_image);
        // At ten groups the plus image is either gone or hidden.
        assertTrue(plus == null || !plus.isShown());
    }
}
