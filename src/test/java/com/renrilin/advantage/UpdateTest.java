/*
 * Follows published update rules to the screens they produce, under Robolectric with the device
 * clock shadowed. The wall-tablet test serves a forceUpdate service version. It expects
 * FragmentUpdateScreen, a Play Store link from the row's button and the instructions page when the
 * row itself is clicked. The two phone tests cover a box that says the wall screen needs an
 * update, and a wall screen below the served version-check rules, which is asked for in a dialog.
 * findWebView walks a view tree to reach the instructions page.
 */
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

/** Published versions send an out-of-date wall tablet to the upgrade screen; a phone is told when the wall screen needs one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class UpdateTest extends MiscTestBase {

    @Test
    public void publishedServiceVersionLeadsToThePlayStoreAndTheInstructions() throws Exception {
        // aaservicev1 is published at 6000 with forceUpdate, and update4 is the instructions page
        // the WebView is later expected to load from this host.
        serve("versionAndroidZone10", "{\"apps\":{\"aaservicev1\":{\"version\":6000,\"forceUpdate\":true}}}");
        serve("update4", "<html><body>Update the wall screen apps</body></html>");
        wallTablet();
        start(20);
        AppUpdateChecker.getInstance(app).run();   // the fetch at the process start (the checker is one per process)
        run(1000);
        // After the fetch, a pause and resume of the activity comes before the update screen is
        // expected.
        controller.pause().resume();
        run(2000);
        assertTrue(web.requests.contains("/versionAndroidZone10"));
        assertEquals("FragmentUpdateScreen", BaseActivity.statusText.get());
        View row = activity.findViewById(R.id.upgrade_aaservice);
        row.findViewById(R.id.upgrade_play_store).performClick();
        assertEquals("market://details?id=com.renrilin.advantage.aaservice2",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The row is passed to the activity's onClick rather than clicked. That leads to
        // FragmentUpgradeInstructions, whose WebView loads update4 from the same host.
        activity.onClick(activity.findViewById(R.id.upgrade_aaservice));
        run(1000);
        assertEquals("FragmentUpgradeInstructions", BaseActivity.statusText.get());
        WebView page = findWebView(activity.getWindow().getDecorView());
        assertEquals(web.url() + "/update4", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aWallScreenNeedingAnUpdateIsToldOnThePhone() throws Exception {
        phone();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(7000); // older than published
        // With needsUpdate from the box, the phone stops at FragmentUpdateWallScreen showing AA109
        // before reaching the zones screen; its OK goes on to the zones screen.
        boxSet("setMySystem", "{\"needsUpdate\":true}");
        start(10);
        waitFor("FragmentUpdateWallScreen", 15);
        assertEquals("FragmentUpdateWallScreen", BaseActivity.statusText.get());
        assertTrue(screen(), screen().contains("AA109"));
        click(R.id.preloading_ok_button);
        assertEquals("FragmentZones", BaseActivity.statusText.get());
        assertTrue(activity.findViewById(R.id.upgrade_bar).isShown()); // this phone's own update, with the header
    }

    @Test
    public void aWallScreenBelowThePublishedRulesIsAskedForInADialog() throws Exception {
        // A wall screen at 15.9 is below the new-features version 15.10, so the tspNeedUpdate
        // message shows in a dialog. The dialog's store button opens the given URL, and its OK
        // closes it.
        serve("versionCheckParametersZone10e.json", "{\"releaseSet\":{\"androidVersionBeforeNewFeatures\":\"15.5\","
                + "\"androidVersionWithNewFeatures\":\"15.10\",\"phoneNeedUpdate\":{\"message\":\"update this phone\"},"
                + "\"tspNeedUpdate\":{\"message\":\"Update the wall screen\",\"showAppStoreButton\":true,\"androidAppStoreUrl\":\"market://details?id=x\"}}}");
        phone();
        boxSet("setMySystem", "{\"myAppRev\":\"15.9\"}");
        start(10);
        waitFor("FragmentZones", 15);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update the wall screen", ((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.buttonAppStoreDialogTspAppNeedUpdate).performClick();
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.buttonOkDialogTspAppNeedUpdate).performClick();
        assertTrue(!dialog.isShowing());
    }

    /**
     * Depth first, children in order. Returns the first WebView met, or null when the tree holds
     * none.
     */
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
