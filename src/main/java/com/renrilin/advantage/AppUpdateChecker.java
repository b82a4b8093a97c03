/*
 * On first getInstance one instance is built around the application context and, unless this is a
 * demo build, started as a thread. Its run method asks OkHttp for a published versions map and
 * then a version-check config. parseAppVersions raises the static per-app thresholds and records
 * force-update flags. parseVersionSet chooses a release or test set into versionSet under the
 * class lock. The install queries pass those thresholds to CommonFuncs.needsUpdate, while
 * getUpdateStatus and getUpdateInfo compare the system's myAppRev and a fixed app version against
 * versionSet; until the replies arrive, the defaults below apply.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.state.UpdateConfig;
import com.renrilin.advantage.state.VersionInfo;
import com.renrilin.advantage.state.VersionMap;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import io.github.g00fy2.versioncompare.Version;

/**
 * Checks installed app versions against the latest published versions
 */
public class AppUpdateChecker extends Thread {
    /**
     * Set once by getInstance; volatile so that the double-checked lock there never hands out a
     * partly built instance.
     */
    private static volatile AppUpdateChecker instance;

    /**
     * Set to true when the versions request gets any reply, even a non-2xx one, and to false when
     * that request fails outright.
     */
    public static final AtomicBoolean fetching = new AtomicBoolean(false);

    private static final String LOG_TAG = AppUpdateChecker.class.getSimpleName();


    /**
     * Threshold that isWacaInstalledAny passes to needsUpdate for both WACA packages; unlike the
     * AtomicInteger thresholds, a fetched versions map never raises it.
     */
    private static final Integer myAppVersion = 1008;
    // Minimum supported TSP major app version
    private static final Integer minTspMajorVersion = 15;
    /**
     * Fixed threshold used by isAaServiceInstalledAny for both service packages, kept apart from
     * aaServiceV1Version and aaServiceV2Version, which parseAppVersions can raise.
     */
    private static final Integer aaServiceVersion = 4048;


    // Android
    private static final AtomicInteger myair5Version = new AtomicInteger(2120);
    /**
     * Per-app thresholds start at these defaults and can only go up, written by parseAppVersions
     * on an OkHttp callback thread; AtomicInteger lets other threads read them without a lock.
     */
    private static final AtomicInteger myair4Version = new AtomicInteger(7042);
    private static final AtomicInteger ezoneVersion = new AtomicInteger(7044);
    private static final AtomicInteger zone10Version = new AtomicInteger(7042);

    // AAService v1
    private static final AtomicInteger aaServiceV1Version = new AtomicInteger(4048);

    // AAService v2
    private static final AtomicInteger aaServiceV2Version = new AtomicInteger(4048);

    // WACA v1
    private static final AtomicInteger wacaV1Version = new AtomicInteger(1008);

    //WACA v2
    private static final AtomicInteger wacaV2Version = new AtomicInteger(1008);

    // Anywair
    private static final AtomicInteger anywairVersion = new AtomicInteger(7750);

    // FG Assist app
    private static final AtomicInteger fgAssistVersion = new AtomicInteger(4096);

    /* Force Update Flag */
    private final static AtomicBoolean myplaceForceUpdate = new AtomicBoolean(false);
    /**
     * Each flag copies the forceUpdate value published for its app, so unlike the versions it can
     * go from true back to false.
     */
    private final static AtomicBoolean ezoneForceUpdate = new AtomicBoolean(false);
    private final static AtomicBoolean myair4ForceUpdate = new AtomicBoolean(false);
    private final static AtomicBoolean zone10ForceUpdate = new AtomicBoolean(false);

    // Per appropriate Version
    private final static AtomicBoolean aaServiceV1ForceUpdate = new AtomicBoolean(false);
    private final static AtomicBoolean aaServiceV2ForceUpdate = new AtomicBoolean(false);
    private final static AtomicBoolean wacaV1ForceUpdate = new AtomicBoolean(false);
    private final static AtomicBoolean wacaV2ForceUpdate = new AtomicBoolean(false);

    private final static CommonFuncs installedAppChecker = new CommonFuncs();
    /**
     * Chosen by parseVersionSet from the fetched config. While it is null, getUpdateStatus returns
     * NO_ACTION_REQUIRED and getUpdateInfo returns null.
     */
    private UpdateConfig.ReleaseSet versionSet;

    private final Gson gson = new Gson();

    /**
     * When true, hasAnyApp reports false without querying installed packages.
     */
    AtomicBoolean disabled = new AtomicBoolean(false);

    /**
     * Weak so that the running thread does not keep the Context alive; run stops early if it has
     * been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Results of getUpdateStatus; getUpdateInfo maps each one to the matching message in
     * versionSet.
     */
    public enum UpdateStatus {
        NO_ACTION_REQUIRED, // no action required
        TSP_APP_NEED_UPDATE, // need to update myapp on TSP
        PHONE_APP_NEED_UPDATE,  // need to update app on phone
        PHONE_APP_UPDATE_AVAILABLE, // update app on phone - suggest that it is useful
        TSP_APP_UPDATE_AVAILABLE // update myapp on TSP - already have myapp but an update available
    }

    private AppUpdateChecker(Context context) {
        contextRef = new WeakReference<>(context);
        // Demo builds never start the thread, so no version data is fetched and versionSet stays
        // null.
        if (!HardwareDetector.isDemoBuild(context)) {
            // getInstance creates only one instance, so this start, and with it the fetch in run,
            // happens at most once.
            this.start();
        }
    }


    /**
     * True only when the service is detected and one of the WACA packages passes the needsUpdate
     * check.
     */
    private boolean isMyAppInstalledOnTsp(Context context) {
        if (!HardwareDetector.isAaserviceInstalled(context)) {
            return false;
        }

        return isAnyWacaInstalled(context);
    }

    private static boolean isAaServiceInstalled(Context context) {
        // The answer comes from needsUpdate against the current aaServiceV1Version, so it can
        // change after parseAppVersions raises that threshold.
        return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.aaservice", aaServiceV1Version.get());
    }

    private static boolean isAaService2Installed(Context context) {
        return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.aaservice2", aaServiceV2Version.get());
    }

    private static boolean isWacaV1Installed(Context context) {
        return installedAppChecker.needsUpdate(context, "com.advantage.air.aamyapp", wacaV1Version.get());
    }

    private static boolean isWacaV2Installed(Context context) {
        return installedAppChecker.needsUpdate(context, "com.advantage.air.aamyapp2", wacaV2Version.get());
    }

    private static boolean isAnyWacaInstalled(Context context) {
        // The v2 package is asked first, and the || skips the v1 package when v2 already gives
        // true.
        return installedAppChecker.needsUpdate(context, "com.advantage.air.aamyapp2", wacaV2Version.get()) ||
                installedAppChecker.needsUpdate(context, "com.advantage.air.aamyapp", wacaV1Version.get());
    }

    // Returns true if this package needs update
    // Does not include myplace package!
    static boolean isProductAppInstalled(Context context) {
        // Each check reads this app's own package name, and the first matching substring wins, so
        // a name holding both "myair4" and "ezone" is checked as myair4; a name matching none
        // returns false.
        if (ActivityMain.getAppPackageName().contains("myair4")) {
            return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.myair4", myair4Version.get());
        }
        if (ActivityMain.getAppPackageName().contains("ezone")) {
            return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.ezone", ezoneVersion.get());
        }
        if (ActivityMain.getAppPackageName().contains("zone10")) {
            return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.zone10", zone10Version.get());
        }
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.myair5", myair5Version.get());
        }
        if (ActivityMain.getAppPackageName().contains("anywair")) {
            return installedAppChecker.needsUpdate(context, "com.dair.anywair", anywairVersion.get());
        }
        return false;
    }

    private static boolean isFgAssistInstalled(Context context) {
        return installedAppChecker.needsUpdate(context, "com.dair.fgassist", fgAssistVersion.get());
    }

    /**
     * The unlocked read avoids locking once the instance exists, and the second read inside the
     * lock stops two threads from both constructing it. Storing the application context means a
     * passed Activity is not held.
     */
    public static AppUpdateChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpdateChecker.class) {
                if (instance == null) {
                    instance = new AppUpdateChecker(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    boolean isWacaV1InstalledOnTsp(Context context) {
        // && short-circuits, so needsUpdate is asked only when the service is detected.
        return HardwareDetector.isAaserviceInstalled(context) && isWacaV1Installed(context);
    }

    boolean isWacaV2InstalledOnTsp(Context context) {
        return HardwareDetector.isAaserviceInstalled(context) && isWacaV2Installed(context);
    }

    boolean isAaServiceInstalledAny(Context context) {
        // Uses the fixed aaServiceVersion for both packages and returns as soon as the first one
        // gives true.
        if (installedAppChecker.needsUpdate(context, "com.renrilin.advantage.aaservice", aaServiceVersion)) {
            return true;
        }
        return installedAppChecker.needsUpdate(context, "com.renrilin.advantage.aaservice2", aaServiceVersion);
    }

    boolean isWacaInstalledAny(Context context) {
        if (installedAppChecker.needsUpdate(context, "com.advantage.air.aamyapp", myAppVersion)) {
            return true;
        }
        return installedAppChecker.needsUpdate(context, "com.advantage.air.aamyapp2", myAppVersion);
    }

    boolean isFgAssistInstalledOnTsp(Context context) {
        return HardwareDetector.isAaserviceInstalled(context) && AppUpdateChecker.isFgAssistInstalled(context);
    }

    public boolean hasAnyApp(Context context) {
        if (disabled.get()) {
            return false;
        }
        return isAnyAppInstalled(context);
    }

    public boolean isAnyAppInstalled(Context context) {
        // Anywair checks the FG assist app and the product app
        // Others check the services, the product app and the WACA apps
        if (AppUtils.isAnywair()) {
            // For anywair the FG assist check runs before the product app; the else branch checks
            // either service, then the product app, then the service plus WACA.
            if (isFgAssistInstalledOnTsp(context)) {
                return true;
            }
            if (isProductAppInstalled(context)) {
                return true;
            }
        } else {
            if (isAaServiceInstalledOnTsp(context) || isAaService2InstalledOnTsp(context)) {
                return true;
            }
            if (isProductAppInstalled(context)) {
                return true;
            }
            if (isMyAppInstalledOnTsp(context)) {
                return true;
            }
        }
        return false;
    }

    public void run() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // An empty URL means the package name is null or matches no known product; then neither
        // request is made, not even fetchVersionCheck.
        String versionUrl = getVersionUrl();

        if (versionUrl.isEmpty()) {
            return;
        }
        Request.Builder requestBuilder = new Request.Builder();
        try {
            // OkHttp's url throws IllegalArgumentException for a string it cannot parse; the
            // exception is reported and run returns without the second request.
            requestBuilder.url(getVersionUrl());
        } catch (Exception e) {
            AppUtils.reportException(e);
            return;
        }
        Request request = requestBuilder.build();
        // enqueue returns at once and the callback runs on an OkHttp thread, so parseAppVersions
        // and the later fetchVersionCheck reply can finish in either order.
        ActivityMain.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fetching.set(false);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A reply means the internet was reached, which the diagnostics page shows as
                // "Internet found: yes".
                fetching.set(true);
                // A non-2xx reply has already set fetching above, but its body is not parsed.
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    String versionString = null;
                    if (responseBody != null) {
                        try {
                            // string reads the whole body; an IOException leaves versionString
                            // null, so nothing is parsed and the thresholds keep their values.
                            versionString = responseBody.string();
                        } catch (IOException e) {
                            AppUtils.logException(e);
                        }
                        if (versionString != null) {
                            Log.d(LOG_TAG, "getVersionString : " + versionString);
                            parseAppVersions(versionString);
                        }
                    }
                }
                // Closing releases the connection, and it runs for every reply, successful or not.
                response.close();
            }
        }); // active async
        // Sent right after the first request is queued, not after its reply.
        fetchVersionCheck();
    }

    //Get the current app version
    public static String getAppVersion() {
        // Returns "1.0" unless the package name contains "zone10", then "15.515"; this is separate
        // from the "15.834" that getUpdateStatus and parseVersionSet compare with.
        String appVersion = "1.0";

        if (ActivityMain.getAppPackageName() != null) {
            if (ActivityMain.getAppPackageName().contains("zone10")) {
                appVersion = "15.515";
            }
        }
        return appVersion;
    }

    private String getVersionUrl() {
        String url = "";
        if (ActivityMain.getAppPackageName() == null) {
            return url;
        }

        // Checked in the order myair5, ezone, myair4, zone10, anywair, which differs from the
        // order in isProductAppInstalled, so a name holding two of these can map differently in
        // each.
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            url = "https://versions.example/versionAndroidMyAir5";
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            url = "https://versions.example/versionAndroidEzone";
        } else if (ActivityMain.getAppPackageName().contains("myair4")) {
            url = "https://versions.example/versionAndroidMyAir4";
        } else if (ActivityMain.getAppPackageName().contains("zone10")) {
            url = "https://versions.example/versionAndroidZone10";
        } else if (ActivityMain.getAppPackageName().contains("anywair")) {
            url = "https://partner-versions.example/versionAndroidAnywair";
        }

        // When the advantage.versionHost system property is set, its value replaces the default
        // host prefix; the anywair URL uses another host and is left as it is, and an empty url
        // stays empty.
        return url.replace("https://versions.example", System.getProperty("advantage.versionHost", "https://versions.example"));
    }

    // Returns true if the service is installed and aaservice v1 needs update
    boolean isAaServiceInstalledOnTsp(Context context) {
        return HardwareDetector.isAaserviceInstalled(context) && isAaServiceInstalled(context);
    }

    // Returns the version check URL based on the app package name
    private String getVersionCheckUrl() {
        // Same product selection and host override as getVersionUrl, but for the parameters file
        // that parseVersionSet reads.
        String url = "";
        if (ActivityMain.getAppPackageName() == null) {
            return url;
        }

        if (ActivityMain.getAppPackageName().contains("myair5")) {
            url = "https://versions.example/versionCheckParametersMyAir5.json";
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            url = "https://versions.example/versionCheckParametersEzone.json";
        } else if (ActivityMain.getAppPackageName().contains("myair4")) {
            url = "https://versions.example/versionCheckParametersMyAir4.json";
        } else if (ActivityMain.getAppPackageName().contains("zone10")) {
            url = "https://versions.example/versionCheckParametersZone10e.json";
        } else if (ActivityMain.getAppPackageName().contains("anywair")) {
            url = "https://partner-versions.example/versionCheckParametersAnywair.json";
        }

        return url.replace("https://versions.example", System.getProperty("advantage.versionHost", "https://versions.example"));
    }

    public UpdateStatus getUpdateStatus(Context context, MasterData md) {
        // md and md.system are dereferenced without a check, so callers must pass both non-null.
        String myAppRev = md.system.myAppRev;
        // Fixed running version, compared with the thresholds in versionSet here and with
        // testAndroidAppVersion in parseVersionSet.
        Version currentAppVersion = new Version("15.834");
        // Same lock as parseVersionSet, so versionSet cannot be replaced partway through this
        // evaluation.
        synchronized (AppUpdateChecker.class) {
            if (versionSet != null) {
                // First determine whether TSP or phone needs to update

                // TSP Service based system - AA service
                if ((HardwareDetector.isAaserviceInstalled(context)) && (!HardwareDetector.isAaconfigPresent(context))){
                    // No major version check for a service based system without aaconfig
                } else {
                    // Otherwise do the major version checking
                    if ((myAppRev != null) && (!myAppRev.isEmpty())) {
                        // Only reached when the service is absent or aaconfig is present, and
                        // myAppRev is non-empty.
                        Version appVersion = new Version(myAppRev);
                        // All six fields must be present; if any is missing, the mandatory check
                        // is skipped but the suggested-update check below still runs.
                        if ((versionSet.androidVersionBeforeNewFeatures != null) && (versionSet.androidVersionWithNewFeatures != null) &&
                                (versionSet.tspNeedUpdate != null) && (versionSet.tspNeedUpdate.message != null) &&
                                (versionSet.phoneNeedUpdate != null) && (versionSet.phoneNeedUpdate.message != null)) {
                            // Example: with androidVersionBeforeNewFeatures 15.400,
                            // androidVersionWithNewFeatures 15.500 and myAppRev 15.100, the system
                            // is below 15.500 while 15.834 is above 15.400, so the TSP must
                            // update. This test runs first and wins when both hold.
                            if ((appVersion.isLowerThan(versionSet.androidVersionWithNewFeatures)) && (currentAppVersion.isHigherThan(versionSet.androidVersionBeforeNewFeatures))) {
                                return UpdateStatus.TSP_APP_NEED_UPDATE;
                            } else {
                                // Example: with WithNewFeatures 16.000, BeforeNewFeatures 15.900
                                // and myAppRev 16.100, the first test fails because 16.100 is not
                                // below 16.000, while 15.834 is below 16.000 and 16.100 is above
                                // 15.900, so the phone must update.
                                if ((currentAppVersion.isLowerThan(versionSet.androidVersionWithNewFeatures)) && (appVersion.isHigherThan(versionSet.androidVersionBeforeNewFeatures))) {
                                    return UpdateStatus.PHONE_APP_NEED_UPDATE;
                                }
                            }
                        }
                    }
                }

                // Then check whether a suggested update is available
                if ((versionSet.phoneUpdateAvailable != null) || (versionSet.tspUpdateAvailable != null)) {
                    // With the service detected only the TSP suggestion is considered, otherwise
                    // only the phone one; each returns only when 15.834 is below the suggested
                    // version.
                    if (HardwareDetector.isAaserviceInstalled(context)) {
                        if ((versionSet.tspUpdateAvailable != null) && (versionSet.tspUpdateAvailable.message != null) &&
                                (versionSet.tspSuggestedVersion != null) && (currentAppVersion.isLowerThan(versionSet.tspSuggestedVersion))) {
                            return UpdateStatus.TSP_APP_UPDATE_AVAILABLE;
                        }
                    } else if ((versionSet.phoneUpdateAvailable != null) && (versionSet.phoneUpdateAvailable.message != null) &&
                            (versionSet.androidSuggestedVersion != null) && (currentAppVersion.isLowerThan(versionSet.androidSuggestedVersion))) {
                        return UpdateStatus.PHONE_APP_UPDATE_AVAILABLE;
                    }
                }
            }
        }
        // Also reached when versionSet is null or no rule above matched.
        return UpdateStatus.NO_ACTION_REQUIRED;
    }

    // Returns true if the service is installed and aaservice v2 needs update
    boolean isAaService2InstalledOnTsp(Context context) {
        return HardwareDetector.isAaserviceInstalled(context) && isAaService2Installed(context);
    }

    /**
     * Returns false only when the app is not anywair, no service is detected and myAppRev has
     * exactly two dot-separated parts whose first parses below 15. Example: "14.5" gives false and
     * "15.0" gives true; "15.2.1" (three parts) and "x.5" (unparsable) both give true.
     */
    boolean isMajorVersionSupported(Context context, MasterData md) {
        String myAppRev;

        if (AppUtils.isAnywair()) {
            return true;
        } else {
            // Don't check myAppRev if service is installed
            if (HardwareDetector.isAaserviceInstalled(context)) {
                return true;
            } else {
                // No service so check that major version is supported
                if ((md == null) || (md.system.myAppRev == null)) {
                    Log.d(LOG_TAG, "Warning! Null DataSystem or myAppRev!");
                    // return true so that this dialog does not show
                    return true;
                }
                myAppRev = md.system.myAppRev;
                // The dot is escaped because split takes a regular expression.
                String[] parts = myAppRev.split("\\.");

                // Warning if the appVersion does not have 2 parts to the string
                if (parts.length == 2) {
                    try {
                        Integer majorVersion = Integer.parseInt(parts[0]);
                        return (majorVersion >= minTspMajorVersion);
                    } catch (NumberFormatException e) {
                        AppUtils.logException(e, "Warning exception caught! Cannot parse myAppRev version string!");
                        // If we can't parse correctly, set flag to true, so that function ignores
                        // to avoid being stuck and still allow viewing of stuff
                        return true;
                    }
                } else {
                    Log.d(LOG_TAG, "Warning! myAppRev contains incorrect version string format");
                    // Again we can't figure out what is the problem so allow this to
                    // go through rather than be stuck.
                    return true;
                }
            }
        }
    }

    private void parseVersionSet(String response) {
        UpdateConfig config;
        try {
            // Malformed JSON throws JsonParseException and keeps the previous versionSet; a null
            // result is handled by the check below.
            config = gson.fromJson(response, UpdateConfig.class);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
            return;
        }
        Version currentAppVersion = new Version("15.834");
        synchronized (AppUpdateChecker.class) {
            if (config == null) {
                return;
            }
            // If the test app version is set, then check to see if the
            // currently running app version qualifies for using the test set
            // otherwise, always use the release set
            if ((config.testAndroidAppVersion != null) && (currentAppVersion.isEqual(config.testAndroidAppVersion))) {
                // The test set is used only when testAndroidAppVersion equals 15.834; either set
                // may be absent in the JSON, which leaves versionSet null.
                versionSet = config.testSet;
            } else {
                versionSet = config.releaseSet;
            }
        }
    }

    // Warning: PossibleNullPointer - returned value could be null
    public UpdateConfig.UpdateMessage getUpdateInfo(UpdateStatus s) {
        // Returns null for NO_ACTION_REQUIRED, when versionSet is null, or when the chosen message
        // is absent, so callers must check the result.
        UpdateConfig.UpdateMessage updateInfo = null;
        if (versionSet != null) {
            switch (s) {
                case NO_ACTION_REQUIRED:
                    break;
                case TSP_APP_NEED_UPDATE:
                    updateInfo = versionSet.tspNeedUpdate;
                    break;
                case PHONE_APP_NEED_UPDATE:
                    updateInfo = versionSet.phoneNeedUpdate;
                    break;
                case PHONE_APP_UPDATE_AVAILABLE:
                    updateInfo = versionSet.phoneUpdateAvailable;
                    break;
                case TSP_APP_UPDATE_AVAILABLE:
                    updateInfo = versionSet.tspUpdateAvailable;
                    break;
            }
        }
        return updateInfo;
    }

    // Async call to get latest version check info
    public void fetchVersionCheck() {
        Request.Builder requestBuilder = new Request.Builder();
        try {
            // An empty or malformed URL makes url throw IllegalArgumentException, which is
            // reported, and the method returns without a request.
            requestBuilder.url(getVersionCheckUrl());
        } catch (Exception e) {
            AppUtils.reportException(e);
            return;
        }
        Request request = requestBuilder.build();
        ActivityMain.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request leaves versionSet at its previous value and, unlike run, does
                // not touch fetching.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    String versionCheckString = null;
                    if (responseBody != null) {
                        try {
                            versionCheckString = responseBody.string();
                        } catch (IOException e) {
                            AppUtils.logException(e);
                        }
                        if (versionCheckString != null) {
                            Log.d(LOG_TAG, "versionCheckString : " + versionCheckString);
                            parseVersionSet(versionCheckString);
                        }
                    }
                }
                response.close();
            }
        }); // active async
    }

    // The version response json uses lowercase keys for each app
    private void parseAppVersions(String versionsMap) {
        // Keys are looked up one by one below, so an app missing from the map keeps both its
        // threshold and its flag.
        if (versionsMap == null) return;

        VersionMap vM;
        try {
            vM = gson.fromJson(versionsMap, VersionMap.class);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
            return;
        }
        // A reply without an apps object changes nothing.
        if ((vM == null) || (vM.apps == null)) {
            return;
        }


        // If the published version is greater than the stored one,
        // store the published version and its force update flag
        VersionInfo vI;

        // myplace
        if ((vI = vM.apps.get("myplace")) != null) {
            // The "myplace" entry feeds myair5Version. Example: stored 2120, published 2130 raises
            // it to 2130, while a published 2100 leaves 2120, so thresholds never drop.
            if ((vI.version != null) && ((vI.version > myair5Version.get()))) {
                myair5Version.set(vI.version);
            }
            // The flag is stored whenever it is present, even if the version did not rise.
            if (vI.forceUpdate != null)
                myplaceForceUpdate.set(vI.forceUpdate);
        }
        // ezone
        if ((vI = vM.apps.get("ezone")) != null) {
            if ((vI.version != null) && ((vI.version > ezoneVersion.get()))) {
                ezoneVersion.set(vI.version);
            }
            if (vI.forceUpdate != null)
                ezoneForceUpdate.set(vI.forceUpdate);
        }
        // myair4
        if ((vI = vM.apps.get("myair4")) != null) {
            if ((vI.version != null) && ((vI.version > myair4Version.get()))) {
                myair4Version.set(vI.version);
            }
            if (vI.forceUpdate != null)
                myair4ForceUpdate.set(vI.forceUpdate);
        }
        // zone10
        if ((vI = vM.apps.get("zone10")) != null) {
            if ((vI.version != null) && ((vI.version > zone10Version.get()))) {
                zone10Version.set(vI.version);
            }
            if (vI.forceUpdate != null)
                zone10ForceUpdate.set(vI.forceUpdate);

        }
        // aaservice v1
        if ((vI = vM.apps.get("aaservicev1")) != null) {
            // The "aaservicev1" entry raises the threshold used by isAaServiceInstalled and the
            // TSP check built on it.
            if ((vI.version != null) && ((vI.version > aaServiceV1Version.get()))) {
                aaServiceV1Version.set(vI.version);
            }
            if (vI.forceUpdate != null)
                aaServiceV1ForceUpdate.set(vI.forceUpdate);

        }
        // aaservice v2
        if ((vI = vM.apps.get("aaservicev2")) != null) {
            if ((vI.version != null) && ((vI.version > aaServiceV2Version.get()))) {
                aaServiceV2Version.set(vI.version);
            }
            if (vI.forceUpdate != null)
                aaServiceV2ForceUpdate.set(vI.forceUpdate);
        }
        // waca v1
        if ((vI = vM.apps.get("wacav1")) != null) {
            // The "wacav1" entry raises the threshold used by isWacaV1Installed and
            // isAnyWacaInstalled, but not the fixed myAppVersion used by isWacaInstalledAny.
            if ((vI.version != null) && ((vI.version > wacaV1Version.get()))) {
                wacaV1Version.set(vI.version);
            }
            if (vI.forceUpdate != null)
                wacaV1ForceUpdate.set(vI.forceUpdate);
        }
        // waca v2
        if ((vI = vM.apps.get("wacav2")) != null) {
            if ((vI.version != null) && ((vI.version > wacaV2Version.get()))) {
                wacaV2Version.set(vI.version);
            }
            if (vI.forceUpdate != null)
                wacaV2ForceUpdate.set(vI.forceUpdate);
        }
    }
}
