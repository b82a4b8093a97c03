package com.renrilin.advantage.packages;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.MyApp;
import com.renrilin.advantage.can.AppSettings;

/**
 * What the app runs as and on: the product flavour (from the package name) and, for wall
 * tablets (TSP, where the companion service is installed), the kind of panel: a 7 inch panel or
 * a larger tablet, and which service it carries.
 */
public class DeviceType {
    private static final double TABLET_TSP_MIN_INCHES = 8.0;

    public static boolean isMyAir4() {
        return ActivityMain.getAppPackageName().contains("myair4");
    }

    public static boolean isEzone() {
        return ActivityMain.getAppPackageName().contains("ezone") || ActivityMain.getAppPackageName().contains("anywair");
    }

    public static boolean isZone10() {
        return ActivityMain.getAppPackageName().contains("zone10");
    }

    /**
     * A screen of at least 600 dp on its shorter side.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True on a wall tablet while the companion service still runs a controller of its own and
     * keeps track of the system: the app then ignores its data updates (ActivityMain.DataReceiver).
     * False on phones and on a wall tablet whose system the app keeps itself: its updates reach
     * DataReceiver (start-up in appState 2, activation and AA4 checks), and useDevice pushes its
     * own tracking data (appState 3).
     */
    public static boolean isTrackingValid(Context context) {
        return HardwareDetector.isAaserviceInstalled(context) && AppSettings.getInstance(context).isEnabled.get();
    }

    /**
     * A wall tablet with only the first-generation companion service.
     */
    public static boolean isLegacyDevice() {
        return isTsp() && hasPackage("com.renrilin.advantage.aaservice") && !hasPackage("com.renrilin.advantage.aaservice2");
    }

    public static boolean isSevenInchTsp() {
        return isTsp() && screenInches() < TABLET_TSP_MIN_INCHES;
    }

    public static boolean isMyPlaceTsp() {
        return isSevenInchTsp() && hasPackage("com.renrilin.advantage.aaservice2");
    }

    public static boolean isSevenInchTspAlt() {
        return isSevenInchTsp() && hasPackage("com.dair.fgassist");
    }

    public static boolean isSevenInchTspLegacy() {
        return isSevenInchTsp() && isLegacyDevice();
    }

    /**
     * A 7 inch panel without the configuration app.
     */
    public static boolean isSevenInchTspBasic() {
        return isSevenInchTsp() && !HardwareDetector.isAaconfigPresent(MyApp.getAppContext());
    }

    public static boolean isTabletTsp() {
        return isTsp() && screenInches() >= TABLET_TSP_MIN_INCHES;
    }

    public static boolean isTsp() {
        return HardwareDetector.isAaserviceInstalled(MyApp.getAppContext());
    }

    private static boolean hasPackage(String packageName) {
        try {
            MyApp.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static double screenInches() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }
}
