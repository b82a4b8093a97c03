/*
 * Registers apps with Robolectric's package manager, runs the database's cleanup task and polls
 * the Room rows until they match; the second sync follows a shown flag written through the view
 * model and the removal of one app.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.launcher.room.db.AppItemRoomDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The Apps tab's catalogue: launchable apps other than this one; the sync keeps choices and drops removed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppCatalogTest {
    final android.app.Application app = RuntimeEnvironment.getApplication();

    void installApp(String pkg, boolean launchable) {
        // Each app gets one activity with an ACTION_MAIN filter; only launchable ones also get
        // CATEGORY_LAUNCHER, which is what separates listed apps from the service app in the
        // expected rows.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        if (launchable) filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** The rows, read off the main thread as Room requires, once the background tasks are done. */
    List<AppItem> items(AppItemRoomDatabase db) throws Exception {
        // The fixed 300 ms pause gives the background sync time to write; the query then runs on a
        // fresh single-thread executor, and get() blocks and rethrows any failure.
        Thread.sleep(300);
        return Executors.newSingleThreadExecutor().submit(() -> db.appItemDao().getAllAppItemsRawQuery()).get();
    }

    /** The rows as "package" (+ when shown), once they match or after 5 s. */
    String rows(AppItemRoomDatabase db, String expected) throws Exception {
        List<String> out = new ArrayList<>();
        // At most 15 reads, each after items()'s 300 ms pause, which is about 4.5 s plus query
        // time; sorting makes the text independent of row order, and the last read is returned
        // even on a mismatch so the assertion shows it.
        for (int i = 0; i < 15 && !out.toString().equals(expected); i++) {
            out.clear();
            for (AppItem item : items(db)) out.add(item.getPackageName() + (item.isShown() ? "+" : ""));
            java.util.Collections.sort(out);
        }
        return out.toString();
    }

    @Test
    public void syncAddsLaunchableAppsKeepsChoicesAndDropsRemovedOnes() throws Exception {
        installApp("com.example.tuner", true);
        installApp("com.example.alarm", true);
        // Not launchable, so it must not appear.
        installApp("com.example.service", false);
        // The app's own package is launchable but must still be left out.
        installApp(app.getPackageName(), true);
        AppItemRoomDatabase db = AppItemRoomDatabase.getDatabase(app);
        db.requestCleanupTask();
        assertEquals("[com.example.alarm, com.example.tuner]", rows(db, "[com.example.alarm, com.example.tuner]"));

        AppItem tuner = null;
        for (AppItem item : items(db)) if (item.getPackageName().endsWith("tuner")) tuner = item;
        tuner.setShown(true);
        new com.renrilin.advantage.cache.AppItemViewModel(app).insert(tuner);
        // Both the activity and the package are removed, so the next cleanup finds alarm gone.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.alarm", "com.example.alarm.Main"));
        shadowOf(app.getPackageManager()).removePackage("com.example.alarm");
        db.requestCleanupTask();
        assertEquals("[com.example.tuner+]", rows(db, "[com.example.tuner+]"));
    }
}
