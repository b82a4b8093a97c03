/*
 * Starts ActivityMain as a phone on a simulated wifi network and checks what it does against a
 * ControlBox HTTP server that serves a JSON fixture on the default port. Each run picks its own
 * random loopback /24. The phone's network addresses end in .2 and .1, the box is at .3, and a
 * second box can go at .4. Tests tell which fragment is showing from BaseActivity.statusText and
 * read MasterStore while holding its class lock. They check what the app sent by reading
 * box.requests, and they change the box from outside with plain GET requests. Every test sets
 * controller, directly or through start, before tearDown destroys the activity and stops the box.
 */
package com.renrilin.advantage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.packages.OpenCloseState;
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

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ControlBox;

/** The phone role from the start, against the control box stand-in on a loopback /24 of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class PhoneStartTest {
    /**
     * nextInt(254) gives 0..253, so each octet is 1..254 and never 0 or 255, for example
     * "127.17.200." followed by a host number.
     */
    private final String net = "127." + (1 + new Random().nextInt(254)) + "." + (1 + new Random().nextInt(254)) + ".";
    private final Application app = RuntimeEnvironment.getApplication();
    private ControlBox box;
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        // Installs a Play services package so that the app sees it on the device.
        shadowOf(app.getPackageManager()).installPackage(AppRunner.packageInfo("com.google.android.gms"));
        // Puts the device on wifi inside the same /24 as the box, so the box at .3 (and .4) shares
        // the phone's subnet.
        AppRunner.joinWifi(app, net + "2", net + "1");
        // With no systems remembered, start-up must find the box itself rather than go to one it
        // knew before.
        RemoteSystemStore.getInstance(app).clearRemoteSystems(app); // a fresh install
        // DEFAULT_PORT is a String: it is parsed here for the server, while sendToBox concatenates
        // it as text.
        box = new ControlBox(net + "3", Integer.parseInt(AirconSystem.DEFAULT_PORT), "src/test/resources/controlbox/zone10e.json");
    }

    @After
    public void tearDown() {
        // The activity is taken down before the box stops, so it is not left polling a closed
        // port.
        controller.pause().stop().destroy();
        box.stop();
    }

    /** Runs the main looper along with real time until the condition holds (5 s at most). */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 5 seconds without throwing, so the test's next assertion is what reports
        // the failure.
        com.renrilin.advantage.things.PhoneOnBox.runUntil(condition, 5);
    }

    /**
     * setup() creates, starts and resumes the activity, then the wait lasts until statusText names
     * the wanted fragment.
     */
    private void start(String screen) throws InterruptedException {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        runUntil(() -> screen.equals(BaseActivity.statusText.get()));
    }

    /**
     * Returns the text "null" when zone n does not exist, because String.valueOf turns the null
     * branch into that string. Any field other than "name" gives the zone's state.
     */
    private String zone(int n, String field) {
        synchronized (MasterStore.class) {
            return String.valueOf(MasterStore.getInstance().getZone(n) == null ? null : field.equals("name")
                    ? MasterStore.getInstance().getZone(n).name : MasterStore.getInstance().getZone(n).state);
        }
    }

    /**
     * Sends to the main box at host .3.
     */
    private void sendToBox(String request, String json) throws Exception {
        sendToBox("3", request, json);
    }

    /**
     * The body is passed URL-encoded in a json query parameter. Opening and closing the stream is
     * enough for the box to receive the GET.
     */
    private void sendToBox(String host, String request, String json) throws Exception {
        new URL("http://" + net + host + ":" + AirconSystem.DEFAULT_PORT + "/" + request + "?json="
                + URLEncoder.encode(json, "UTF-8")).openStream().close();
    }

    @Test
    public void startShowsLoadingThenFindsTheBoxAndShowsItsHomeScreen() throws Exception {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Straight after setup the loading screen shows, before any reply from the box has
        // arrived.
        assertEquals("FragmentLoading", BaseActivity.statusText.get());
        runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()));
        // The box's first request must be the full data fetch.
        assertEquals("getSystemData", box.requests.get(0));
        // Lounge is zone 1's name in the zone10e fixture.
        assertEquals("Lounge", zone(1, "name"));
        View tab = controller.get().findViewById(R.id.header).findViewById(R.id.tab_myair);
        assertTrue(tab.isShown());
    }

    @Test
    public void aZoneClosedReachesTheBoxAndPollsAreHeldTwelveSecondsAfterIt() throws Exception {
        // The wait that follows is needed so that the first request naming z02 is the zone change
        // and not part of the load.
        start("FragmentZones");
        // the zone10 load's own push (mode cool) goes first
        runUntil(() -> box.requests.stream().anyMatch(r -> r.startsWith("setAircon")));
        // Changes zone 2 the way the UI does, under the same lock the tests use around every
        // MasterStore access.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setZoneState(controller.get(), 2, OpenCloseState.close);
        }
        // Waits for the box's own stored state, so the command has surely landed there.
        runUntil(() -> box.system().getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("zones")
                .getAsJsonObject("z02").get("state").getAsString().equals("close"));
        String sent = box.requests.stream().filter(r -> r.contains("z02")).findFirst().get();
        // Only the changed zone goes out, with its number and new state.
        assertEquals("setAircon?json={\"ac1\":{\"zones\":{\"z02\":{\"number\":2,\"state\":\"close\"}}}}", URLDecoder.decode(sent, "UTF-8"));

        // Renames zone 3 at the box directly, as another controller would, while the phone's hold
        // is still running.
        sendToBox("setAircon", "{\"ac1\":{\"zones\":{\"z03\":{\"name\":\"Cinema\"}}}}");
        int polls = box.requests.size();
        // If polls is n, this waits for n + 2 requests, meaning at least two polls arrive after
        // the rename.
        runUntil(() -> box.requests.size() > polls + 1);
        // The polls came back with Cinema, but the phone still shows Theatre because it holds
        // incoming data after its own change.
        assertEquals("Theatre", zone(3, "name"));
        // Moves looper time 12 s ahead, which ends the hold so the next poll is applied.
        shadowOf(getMainLooper()).idleFor(12, TimeUnit.SECONDS);
        runUntil(() -> zone(3, "name").equals("Cinema"));
        // Zone 2 stays closed once box data is taken again, because the box already has that
        // state.
        assertEquals("close", zone(2, "state"));
    }

    @Test
    public void twoRememberedSystemsShowTheListAndTheOneChosenLoads() throws Exception {
        // A second box on .4, served from the same fixture.
        ControlBox beach = new ControlBox(net + "4", Integer.parseInt(AirconSystem.DEFAULT_PORT), "src/test/resources/controlbox/zone10e.json");
        try {
            // Gives the .4 box its own id and name so the two entries in the list can be told
            // apart.
            sendToBox("4", "setMySystem", "{\"mid\":\"b2\",\"rid\":\"BEACH\",\"name\":\"Beach house\"}");
            for (ControlBox known : new ControlBox[]{box, beach}) {
                // Each remembered entry is built from that box's own system section and stored
                // under that box's address.
                SystemInfo system = new Gson().fromJson(known.system().get("system"), SystemInfo.class);
                RemoteSystemStore.getInstance(app).storeDataSystem(app, known == box ? net + "3" : net + "4", system);
            }
            // With two systems remembered, start-up shows the list instead of loading one.
            start("FragmentMultipleSystems");
            // Waits until there is one updater for each remembered box.
            runUntil(() -> {
                synchronized (MasterStore.class) {
                    return MasterStore.getInstance().airconUpdater.size() == 2; // both found by the scan
                }
            });
            // Lets the list finish drawing before its views are searched.
            shadowOf(getMainLooper()).idle();
            ArrayList<View> names = new ArrayList<>();
            // Finds the list entry by its text and clicks it, as a user picking that system would.
            controller.get().getWindow().getDecorView().findViewsWithText(names, "Beach house", View.FIND_VIEWS_WITH_TEXT);
            names.get(0).performClick();
            runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()));
            synchronized (MasterStore.class) {
                // The loaded system's name shows that the chosen box, not the first one, was
                // loaded.
                assertEquals("Beach house", MasterStore.getInstance().masterData.system.name);
            }
        } finally {
            // The second box is stopped here because tearDown only stops box.
            beach.stop();
        }
    }

    @Test
    public void aSystemOfAnotherProductShowsTheIncompatibleScreen() throws Exception {
        // Changing the box's system type to MyAir5 is what sends start-up to the incompatible
        // screen.
        sendToBox("setMySystem", "{\"sysType\":\"MyAir5\"}");
        start("FragmentInCompatible");
    }

    @Test
    public void noBoxFoundShowsTheLoadingScreensHelp() throws Exception {
        // Stopping the box before start leaves nothing to answer at .3.
        box.stop();
        start("FragmentLoading");
        // After 12 s of looper time with no box found, the loading screen shows its error code.
        shadowOf(getMainLooper()).idleFor(12, TimeUnit.SECONDS);
        TextView error = controller.get().findViewById(R.id.aa_error_string);
        assertEquals("AA43", error.getText().toString());
        assertTrue(error.isShown());
    }
}
