/*
 * Finds out, at most once per cache lifetime, whether companion packages are installed, which the
 * logs treat as running on the app's own hardware, and whether this is a demo build. Each answer
 * is a tri-state Boolean, where null means not checked yet. The first call does the PackageManager
 * lookups and caches the result until resetCache. Config detection depends on service detection: a
 * device where the service counts as installed is never reported as having the config app.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/*
 * Class to check the possible hardware to launch aa-service or aa-config
 */
public class HardwareDetector {

    private static final String TAG = "b0";
    /**
     * null means the package has not been looked up since start or the last resetCache.
     */
    private static Boolean foundConfigPackage = null;
    private static Boolean foundServicePackage = null;
    private static Boolean isDemo = null;

    /**
     * Clears all three caches so the next calls look again. This is needed, for example, after
     * mirror mode changes, because that setting is only read at lookup time.
     */
    public static void resetCache() {
        foundConfigPackage = null;
        foundServicePackage = null;
        isDemo = null;
    }

    /**
     * Which package names count depends on AppUtils.isAnywair(): three names when it is false, one
     * name when it is true. Any one of them being present gives true.
     */
    public static boolean isAaconfigPresent(Context context) {
        if (foundConfigPackage == null) {
            // Check if this is our own hardware running aaconfig
            if (!isAaserviceInstalled(context)) { // if we have aaService cannot have config
                if (!AppUtils.isAnywair() && (hasPackage(context, "com.renrilin.advantage.aaconfig") ||
                        hasPackage(context, "com.renrilin.advantage.aaconfig2") ||
                        hasPackage(context, "com.renrilin.advantage.aawakeupscreen"))) {
                    Log.d(TAG, "Found aaconfig or aawakeupscreen - on our own hardware");
                    foundConfigPackage = Boolean.TRUE;
                    return true;
                } else if (AppUtils.isAnywair() && hasPackage(context, "com.dair.fgwakeup")) {
                    foundConfigPackage = Boolean.TRUE;
                    return true;
                }
            }
            // Reached both when the service counts as installed and when no config package
            // matched.
            foundConfigPackage = Boolean.FALSE;
        }
        return foundConfigPackage;
    }

    /**
     * Synchronized on the class, so concurrent first calls do a single lookup. With mirror mode
     * enabled the result is false even when a service package is installed.
     */
    public static synchronized boolean isAaserviceInstalled(Context context) {
        if (foundServicePackage == null) {
            // First try obvious things - like is there a definite aaservice of fjservice
            if ((!AppUtils.isAnywair() && (hasPackage(context, "com.renrilin.advantage.aaservice") ||
                    hasPackage(context, "com.renrilin.advantage.aaservice2"))) && !AppSettings.isMirrorModeEnabled(context)) {
                Log.d(TAG, "Found aaservice - on our own hardware");
                foundServicePackage = Boolean.TRUE;
            } else if (AppUtils.isAnywair() && (hasPackage(context, "com.dair.fgassist")) && !AppSettings.isMirrorModeEnabled(context)) {
                Log.d(TAG, "Found fjservice - on our own hardware");
                foundServicePackage = Boolean.TRUE;
            } else {
                Log.d(TAG, "Failed to find aaservice - not on our own hardware");
                foundServicePackage = Boolean.FALSE;
            }
        }
        return foundServicePackage;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package; that case is printed and
     * gives false.
     */
    private static boolean hasPackage(Context context, String packageName) {
        try {
            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isDemoBuild(Context context) {
        if (isDemo == null) {
            // Any package name containing "demo" counts, for example one ending in ".demo".
            isDemo = context.getApplicationContext().getPackageName().contains("demo");
        }
        return isDemo;
    }

}
