/*
 * Edits the myair5 box JSON from test resources, writes it to a temporary file, starts a phone on
 * that file through PhoneOnBox, and checks the monitors list. The first test disables n10001,
 * gives n10002 a window over midnight and two more actions, and adds a copy that has no enabled
 * flag. The second fills the list with copies to one below MonitorStore.MAX_NO_OF_MONITORS, then
 * has the box add the last monitor. The phone is stopped after each test.
 */
package com.renrilin.advantage.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.things.PhoneOnBox;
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

/** How a monitor row reads: its actions joined, its time window, or DISABLED. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp")
public class MonitorRulesTest {
    PhoneOnBox phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void rowsShowActionsTimeWindowOrDisabled() throws Exception {
        JsonObject system = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/controlbox/myair5.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject monitors = system.getAsJsonObject("myMonitors").getAsJsonObject("monitors");
        monitors.getAsJsonObject("n10001").addProperty("monitorEnabled", false);
        JsonObject solar = monitors.getAsJsonObject("n10002");
        // Times are minutes after midnight: 990 is 16:30 and 15 is 00:15. The window therefore
        // runs past midnight, and the row should read 04:30 PM - 12:15 AM.
        solar.addProperty("startTime", 990);
        solar.addProperty("endTime", 15);
        // These two join whatever actions the file already sets; the row is expected to join them
        // as Notify, Action & App.
        solar.getAsJsonObject("actions").addProperty("autoActionEnabled", true);
        solar.getAsJsonObject("actions").addProperty("launchMyAppEnabled", true);
        // A monitor the box sends without its enabled flag counts as disabled.
        JsonObject bare = solar.deepCopy();
        bare.addProperty("id", "n10003");
        bare.addProperty("name", "Bare");
        bare.remove("monitorEnabled");
        monitors.add("n10003", bare);
        system.getAsJsonObject("myMonitors").getAsJsonArray("monitorsOrder").add("n10003");
        // The edited JSON goes to a temporary file deleted when the JVM exits, and PhoneOnBox is
        // started on that path.
        File file = File.createTempFile("myair5-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), system.toString().getBytes(StandardCharsets.UTF_8));
        phone = new PhoneOnBox(file.getPath());
        phone.tap(null, R.id.things_monitors);
        assertTrue(phone.shows("Use solar"));
        assertTrue(phone.shows("Notify, Action & App"));
        assertTrue(phone.shows("04:30 PM - 12:15 AM"));
        assertTrue(phone.shows("Bare"));
        assertTrue(phone.shows("DISABLED"));
    }

    @Test
    public void theMonitorThatFillsTheListTakesTheAddRowsPlace() throws Exception {
        JsonObject system = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/controlbox/myair5.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject monitors = system.getAsJsonObject("myMonitors").getAsJsonObject("monitors");
        // Copies n10002 under ids n10003 up to 10000 + MAX - 1. With the file's two monitors, the
        // list then holds MAX - 1 monitors; for a maximum of 20 that is n10001 to n10019.
        for (int n = 10003; n < 10000 + MonitorStore.MAX_NO_OF_MONITORS; n++) {
            JsonObject copy = monitors.getAsJsonObject("n10002").deepCopy();
            copy.addProperty("id", "n" + n);
            copy.addProperty("name", "Monitor " + n);
            monitors.add("n" + n, copy);
            system.getAsJsonObject("myMonitors").getAsJsonArray("monitorsOrder").add("n" + n);
        }
        File file = File.createTempFile("myair5-", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), system.toString().getBytes(StandardCharsets.UTF_8));
        phone = new PhoneOnBox(file.getPath());
        phone.tap(null, R.id.things_monitors);
        RecyclerView list = (RecyclerView) phone.find(phone.activity.getWindow().getDecorView(), RecyclerView.class);
        // Scrolls to the last position, where the add row sits before the update, so that row is
        // laid out when the new monitor arrives.
        list.scrollToPosition(MonitorStore.MAX_NO_OF_MONITORS - 1);
        // The box adds one more monitor, which brings the count to the maximum.
        PhoneOnBox.toBox("setMonitor", "{\"id\":\"n10020\",\"name\":\"Last one\",\"monitorEnabled\":false}");
        PhoneOnBox.runUntil(() -> phone.shows("Last one"), 10);
        // Below the maximum the adapter has one row more than there are monitors; at the maximum
        // it has exactly MAX rows, so the add row is gone.
        assertEquals(MonitorStore.MAX_NO_OF_MONITORS, list.getAdapter().getItemCount());
    }
}
