package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Published versions from the version host send an out-of-date wall tablet to the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class UpdateTest extends MiscTestBase {

    @Test
    public void publishedServiceVersionLeadsToThePlayStoreAndTheInstructions() throws Exception {
        serve("versionAndroidZone10", "{\"apps\":{\"aaservicev1\":{\"version\":6000,\"forceUpdate\":true}}}");
        serve("update4", "<html><body>Update the wall screen apps</body></html>");
        wallTablet();
        start(20);
        AppUpdateChecker.getInstance(app).run();   // the fetch at the process start (the checker is one per process)
        run(1000);
        controller.pause().resume();
        run(2000);
        assertTrue(web.requests.contains("/versionAndroidZone10"));
        assertEquals("FragmentUpdateScreen", BaseActivity.statusText.get());
        View row = activity.findViewById(R.id.upgrade_aaservice);
        row.findViewById(R.id.upgrade_play_store).performClick();
        assertEquals("market://details?id=com.renrilin.advantage.aaservice2",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onClick(activity.findViewById(R.id.upgrade_aaservice));
        run(1000);
        assertEquals("FragmentUpgradeInstructions", BaseActivity.statusText.get());
        WebView page = findWebView(activity.getWindow().getDecorView());
        assertEquals(web.url() + "/update4", shadowOf(page).getLastLoadedUrl());
    }

    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
