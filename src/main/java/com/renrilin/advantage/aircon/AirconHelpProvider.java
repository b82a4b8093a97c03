package com.renrilin.advantage.aircon;

import android.util.Log;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.WebHelpFragment;
import com.renrilin.advantage.state.MasterStore;

public class AirconHelpProvider extends WebHelpFragment {

    private static final String logTag2 = AirconHelpProvider.class.getSimpleName();

    @Override
    protected String getHelpUrl() {

        // A switch on a null String throws NullPointerException, so this name must not be null;
        // names not matched below leave fragId at -1.
        String lastFragName = AppSettings.getLastAirconFragment();

        final int FRAG_AIRCON = 0;
        final int FRAG_ZONES = 1;
        final int FRAG_SETTIME = 2;
        final int FRAG_PROGRAMS = 3;
        final int FRAG_AIRCON_MONITORS = 4;
        final int FRAG_AIRCON_OPTIONS = 5;

        // -1 matches none of the codes, so an unknown screen name reaches the default branch and
        // yields an empty URL.
        int fragId = -1;

        switch (lastFragName) {
            case "FragmentAircon":
                fragId = FRAG_AIRCON;
                break;
            case "FragmentZones":
                fragId = FRAG_ZONES;
                break;
            case "FragmentProgramSetTime":
                fragId = FRAG_SETTIME;
                break;
            case "FragmentPrograms":
                fragId = FRAG_PROGRAMS;
                break;
            case "FragmentAirconMonitors":
                fragId = FRAG_AIRCON_MONITORS;
                break;
            case "FragmentAirconsSetup":
                fragId = FRAG_AIRCON_OPTIONS;
                break;
        }

        String helpUrl = "";

        switch (fragId) {
            case FRAG_AIRCON:
                // Checks run in order and the first matching substring wins, so a package name
                // containing both "ezone" and "anywair" gets the ezone page.
                if (ActivityMain.getAppPackageName().contains("ezone")) {
                    helpUrl = "file:///android_asset/aircon_help_aircon_ezone.html";
                } else if (ActivityMain.getAppPackageName().contains("anywair")) {
                    helpUrl = "file:///android_asset/aircon_help_aircon_fujitsu.html";
                }else {
                    helpUrl = "file:///android_asset/aircon_help_aircon.html";
                }
                break;
            case FRAG_ZONES:
                // "zone10" is tested before "ezone", so a package name containing both gets one of
                // the zone10 pages.
                if (ActivityMain.getAppPackageName().contains("zone10")) {
                    // Holds the same MasterStore class lock the adapters use while the selected
                    // aircon is read and tested.
                    synchronized (MasterStore.class) {
                        AirconSupport.getCurrentAirconId();
                        if (AirconSupport.isZone10ControllableUnit(MasterStore.getInstance().getSelectedAircon()))
                            helpUrl = "file:///android_asset/aircon_help_zones_zone10e+.html";
                        else
                            helpUrl = "file:///android_asset/aircon_help_zones_zone10e.html";
                    }
                } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                    helpUrl = "file:///android_asset/aircon_help_zones_ezone.html";
                } else if (ActivityMain.getAppPackageName().contains("vams")) {
                    helpUrl = "file:///android_asset/aircon_help_zones_vams.html";
                } else if (ActivityMain.getAppPackageName().contains("anywair")) {
                    helpUrl = "file:///android_asset/aircon_help_zones_fujitsu.html";
                } else {
                    helpUrl = "file:///android_asset/aircon_help_zones.html";
                }
                break;
            case FRAG_SETTIME:
                helpUrl = "file:///android_asset/aircon_help_plans.html";
                break;
            case FRAG_PROGRAMS:
                if (ActivityMain.getAppPackageName().contains("zone10")) {
                    synchronized (MasterStore.class) {
                        AirconSupport.getCurrentAirconId();
                        if (AirconSupport.isZone10ControllableUnit(MasterStore.getInstance().getSelectedAircon()))
                            helpUrl = "file:///android_asset/aircon_help_scenes_zone10e+.html";
                        else
                            helpUrl = "file:///android_asset/aircon_help_scenes_zone10e.html";
                    }
                } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                    helpUrl = "file:///android_asset/aircon_help_scenes_ezone.html";
                } else if (AppUtils.isAnywair()){
                    helpUrl = "file:///android_asset/aircon_help_scenes_fujitsu.html";
                } else {
                    helpUrl = "file:///android_asset/aircon_help_scenes.html";
                }
                break;
            case FRAG_AIRCON_MONITORS:
                if (ActivityMain.getAppPackageName().contains("ezone")) {
                    // The non-phone page is used when HardwareDetector reports the aaservice as
                    // installed on this device; otherwise the phone page is used.
                    if (HardwareDetector.isAaserviceInstalled(getContext()))
                        helpUrl = "file:///android_asset/aircon_help_monitors_ezone.html";
                    else
                        helpUrl = "file:///android_asset/aircon_help_monitors_phone_ezone.html";
                } else {
                    if (HardwareDetector.isAaserviceInstalled(getContext()))
                        helpUrl = "file:///android_asset/myplace_help_monitors.html";
                    else
                        helpUrl = "file:///android_asset/myplace_help_monitors_phone.html";
                }
                break;
            case FRAG_AIRCON_OPTIONS:
                // Options help exists only for the advanced setup sub-screen; any other sub-screen
                // leaves helpUrl empty and just logs.
                if (AppSettings.getSetupMemberFragment().equals("FragmentAdvancedSetup")) {
                    if (ActivityMain.getAppPackageName().contains("ezone")) {
                        helpUrl = "file:///android_asset/aircon_help_options_ezone.html";
                    } else {
                        helpUrl = "file:///android_asset/aircon_help_options.html";
                    }
                } else {
                    Log.d(logTag2, "Not setup to show help for fragment " + lastFragName);
                }
                break;
            default:
                // Also reached for fragId -1, so the caller gets an empty string instead of a
                // page.
                helpUrl = "";
                Log.d(logTag2, "Not setup to show help for fragment " + lastFragName);
                break;
        }
        return helpUrl;

    }
}
