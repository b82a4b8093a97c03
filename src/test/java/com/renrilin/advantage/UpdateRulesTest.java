/*
 * Checks how AppUpdateChecker turns files served on the test web host into an UpdateStatus and
 * into the isAnyAppInstalled answer. publish serves a file, starts the matching fetch and waits
 * for the request to arrive, so each assertion reads the rules just published. statusWithTsp
 * builds a fresh MasterData holding only the wall-screen app revision and clears the hardware
 * cache before asking. getInstance gives the same checker each time, so a later publish replaces
 * what an earlier one set on it.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.advantage.AppUpdateChecker.UpdateStatus;
import com.renrilin.advantage.model.MasterData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update rules published on the version host, and the raise-only minimum versions. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends MiscTestBase {

    /** The rules file the host publishes for this app (zone10 reads the Zone10e file), fetched as the app does. */
    AppUpdateChecker publish(String file, String json) throws Exception {
        serve(file, json);
        // The request count taken before the fetch lets the wait below notice when the new request
        // reaches the host.
        int asked = web.requests.size();
        AppUpdateChecker checker = AppUpdateChecker.getInstance(app);
        // Files whose name starts with versionCheck go through fetchVersionCheck; any other file,
        // such as versionAndroidZone10, goes through run.
        if (file.startsWith("versionCheck")) checker.fetchVersionCheck(); else checker.run();
        // Polls up to 100 times at 10 ms, about a second, for the request to show up. The further
        // 200 ms gives the reply time to be read, since the fetch does not finish on this thread.
        for (int i = 0; i < 100 && web.requests.size() == asked; i++) Thread.sleep(10);
        Thread.sleep(200);
        return checker;
    }

    UpdateStatus statusWithTsp(AppUpdateChecker checker, String tspRev) {
        MasterData md = new MasterData();
        md.system.myAppRev = tspRev;
        // The cache is cleared before every query so each status is worked out afresh and not
        // taken from an earlier call.
        HardwareDetector.resetCache();
        return checker.getUpdateStatus(app, md);
    }

    /**
     * Rules with 15.5 as the version before new features and 15.10 as the version with them, plus
     * a message for each side; tests reuse this and swap single values with replace.
     */
    static final String NEED = "\"androidVersionBeforeNewFeatures\":\"15.5\",\"androidVersionWithNewFeatures\":\"15.10\","
            + "\"tspNeedUpdate\":{\"message\":\"update the wall screen\"},\"phoneNeedUpdate\":{\"message\":\"update this phone\"}";

    @Test
    public void newFeatureThresholdsDecideWhichSideMustUpdate() throws Exception {
        // versions compare part by part: 15.9 < 15.10 < 15.834
        AppUpdateChecker checker = publish("versionCheckParametersZone10e.json", "{\"releaseSet\":{" + NEED + "}}");
        // 15.9 ranks below 15.10 when parts are compared as numbers, so the wall screen must
        // update; at exactly 15.10 nothing is needed.
        assertEquals(UpdateStatus.TSP_APP_NEED_UPDATE, statusWithTsp(checker, "15.9"));
        assertEquals(UpdateStatus.NO_ACTION_REQUIRED, statusWithTsp(checker, "15.10"));
        // The returned checker is the same instance, so the result is not kept. With the
        // new-features version raised to 16.2, a wall screen at 16.3 gives PHONE_APP_NEED_UPDATE.
        publish("versionCheckParametersZone10e.json", "{\"releaseSet\":{" + NEED.replace("15.10", "16.2") + "}}");
        assertEquals(UpdateStatus.PHONE_APP_NEED_UPDATE, statusWithTsp(checker, "16.3"));
    }

    @Test
    public void suggestionsNeedAMessageAndTheTestSetOnlyMatchesThisVersion() throws Exception {
        // A suggested version of 15.900 with a message gives PHONE_APP_UPDATE_AVAILABLE. The same
        // version without the phoneUpdateAvailable message gives NO_ACTION_REQUIRED.
        String suggest = "{\"androidSuggestedVersion\":\"15.900\",\"phoneUpdateAvailable\":{\"message\":\"new app\"}}";
        AppUpdateChecker checker = publish("versionCheckParametersZone10e.json", "{\"releaseSet\":" + suggest + "}");
        assertEquals(UpdateStatus.PHONE_APP_UPDATE_AVAILABLE, statusWithTsp(checker, "15.834"));
        publish("versionCheckParametersZone10e.json", "{\"releaseSet\":" + suggest.replace(",\"phoneUpdateAvailable\":{\"message\":\"new app\"}", "") + "}");
        assertEquals(UpdateStatus.NO_ACTION_REQUIRED, statusWithTsp(checker, "15.834"));
        // With testAndroidAppVersion at 15.834 the empty testSet takes over and nothing is
        // suggested. At 15.833 the releaseSet's suggestion applies again.
        publish("versionCheckParametersZone10e.json", "{\"testAndroidAppVersion\":\"15.834\",\"releaseSet\":" + suggest + ",\"testSet\":{}}");
        assertEquals(UpdateStatus.NO_ACTION_REQUIRED, statusWithTsp(checker, "15.834"));
        publish("versionCheckParametersZone10e.json", "{\"testAndroidAppVersion\":\"15.833\",\"releaseSet\":" + suggest + ",\"testSet\":{}}");
        assertEquals(UpdateStatus.PHONE_APP_UPDATE_AVAILABLE, statusWithTsp(checker, "15.834"));
    }

    @Test
    public void publishedMinimumsOnlyRiseAndOnlyInstalledAppsNeedUpdating() throws Exception {
        // Only the old service package is installed, at 9000. The published minimum is for
        // aaservicev2, so while aaservice2 is absent nothing needs updating.
        install("com.renrilin.advantage.aaservice", 9000);
        HardwareDetector.resetCache();
        AppUpdateChecker checker = publish("versionAndroidZone10", "{\"apps\":{\"aaservicev2\":{\"version\":5000}}}");
        assertFalse("aaservice2 is not installed", checker.isAnyAppInstalled(app));
        // aaservice2 at 5000 meets a published 5000, so the answer stays false. Raising the
        // minimum to 5001 makes the installed app out of date.
        install("com.renrilin.advantage.aaservice2", 5000);
        assertFalse(checker.isAnyAppInstalled(app));
        publish("versionAndroidZone10", "{\"apps\":{\"aaservicev2\":{\"version\":5001}}}");
        assertTrue(checker.isAnyAppInstalled(app));
        // Publishing 4000 afterwards leaves the higher minimum of 5001 in force, so the installed
        // 5000 still counts as out of date.
        publish("versionAndroidZone10", "{\"apps\":{\"aaservicev2\":{\"version\":4000}}}");
        assertTrue("a lower published version is ignored", checker.isAnyAppInstalled(app));
        // a host's error page or an empty answer is ignored, not thrown on the network thread
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Collects uncaught exceptions from every thread, so a parse failure on the fetch thread
        // fails the final assertion instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        publish("versionAndroidZone10", "<html>busy</html>");
        publish("versionAndroidZone10", "{}");
        publish("versionCheckParametersZone10e.json", "<html>busy</html>");
        assertTrue(thrown.toString(), thrown.isEmpty());
    }
}
