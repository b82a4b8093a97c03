/*
 * Drives the wall tablet's Apps tab through MiscTestBase. It registers a launchable app with the
 * package manager and serves one weather observation from the base's web host. It then opens the
 * tab, ticks the app in the settings list, taps it in the grid and checks which activity was
 * started. The list helper polls in real time until a RecyclerView's adapter has items, then
 * forces a layout so there are rows to click. After the pager leaves the tab and comes back, the
 * test polls the Room database until the background fetch has stored the observation.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renrilin.advantage.weather.room.db.WeatherDataItemRoomDatabase;
import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wall tablet's Apps tab: pick an installed app to show, launch it; opening it fetches the weather observations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class AppsTabTest extends MiscTestBase {

    /**
     * The component is named pkg + ".Main" and given a MAIN/LAUNCHER filter, the pair a query for
     * launchable apps matches; the test later expects it to be the only entry.
     */
    void installLaunchable(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** The list laid out, once it has items (the catalogue sync and Room run in the background). */
    RecyclerView list(int id) throws InterruptedException {
        RecyclerView r = activity.findViewById(id);
        // Up to 50 rounds of 100 ms sleep plus 100 ms of looper time, about 5 s, waiting for a
        // non-empty adapter; on timeout it carries on quietly and the caller's count assertion
        // fails instead.
        for (int i = 0; i < 50 && (r.getAdapter() == null || r.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            run(100);
        }
        // The RecyclerView has no size of its own here; measuring with 0 specs (UNSPECIFIED) and
        // laying it out in an 800x1200 box makes it bind rows, so getChildAt(0) is not null.
        r.measure(0, 0);
        r.layout(0, 0, 800, 1200);
        run(200);
        return r;
    }

    @Test
    public void chosenAppShowsInTheGridAndLaunches() throws Exception {
        // The path under the web host's root is the observation the app asks for; the station name
        // in it is what the database check at the end expects.
        serve("fwo/IDN60901/IDN60901.94768.json", "{\"observations\":{\"notice\":[],\"header\":[],\"data\":["
                + "{\"sort_order\":0,\"wmo\":94768,\"name\":\"Sydney - Observatory Hill\",\"local_date_time_full\":\"20261216143000\",\"air_temp\":24.1}]}}");
        installLaunchable("com.example.radio");
        wallTablet();
        start(20);
        show("FRAGMENT_TAG_APPS_TAB_PACKAGE");
        run(2000);
        click(R.id.app_drawer_settings);
        RecyclerView settings = list(R.id.appDrawerListView);
        assertEquals(1, settings.getAdapter().getItemCount());
        // Ticking the first row's checkbox marks the app to show, which is why the grid is
        // expected to hold one item.
        settings.getChildAt(0).findViewById(R.id.checkboxShow).performClick();
        run(1000);
        click(R.id.app_drawer);
        RecyclerView grid = list(R.id.appDrawerGridView);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the tap's intent is
        // read back from the activity's shadow.
        assertEquals("com.example.radio", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Goes back to the settings page, then away to another fragment and back to the tab, to
        // check that the pager stays on page 1.
        click(R.id.app_drawer_settings);
        show("FragmentZones");
        show("FRAGMENT_TAG_APPS_TAB_PACKAGE");
        assertEquals("the pager keeps its page", 1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        String stored = null;
        for (int i = 0; i < 50 && stored == null; i++) {   // the fetch and the insert run in the background
            run(100);
            Thread.sleep(100);
            // moveToFirst is false while the table is empty, so stored stays null and the loop
            // goes round again.
            try (Cursor c = WeatherDataItemRoomDatabase.getDatabase(app).query("SELECT name FROM WeatherDataItem_table", null)) {
                if (c.moveToFirst()) stored = c.getString(0);
            }
        }
        assertEquals("Sydney - Observatory Hill", stored);
        // The app also asked the host for a second observation file that is not served; the host
        // records the path anyway.
        assertTrue(web.requests.contains("/fwo/IDV60901/IDV60901.95936.json"));
    }
}
