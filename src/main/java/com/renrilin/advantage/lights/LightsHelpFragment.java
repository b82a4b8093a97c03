/*
 * Picks the bundled help page for the lights screen last recorded by AppSettings and returns its
 * asset URL through getHelpUrl, which WebHelpFragment calls. The stored screen id is read on each
 * call, so the page follows whichever lights screen was recorded most recently.
 */
package com.renrilin.advantage.lights;

import android.util.Log;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.WebHelpFragment;

public class LightsHelpFragment extends WebHelpFragment {

    private static final String TAG = LightsHelpFragment.class.getSimpleName();

    @Override
    protected String getHelpUrl() {
        String fragId = AppSettings.getLastLightsFragment();
        String url;
        // The first switch turns the stored screen id into a mode and the second turns the mode
        // into a page. An id that matches no case leaves mode at -1, so the default branch returns
        // an empty string and logs the id.
        int mode = -1;
        switch (fragId) {
            case "FragmentLightsSummary":
                mode = 0;
                break;
            case "FragmentLights":
                mode = 1;
                break;
            case "FragmentLightsScenes":
                mode = 2;
                break;
            case "FragmentLightsMonitors":
                mode = 3;
                break;
            case "FragmentLightsSetup":
                mode = 4;
                break;
        }
        switch (mode) {
            case 0:
                url = "file:///android_asset/myplace_help_home.html";
                break;
            case 1:
                url = "file:///android_asset/mylights_help_groups.html";
                break;
            case 2:
                url = "file:///android_asset/mylights_myplace_help_scenes.html";
                break;
            case 3:
                // provide a custom help document for phone compared to my place running as Aaservice
                if (HardwareDetector.isAaserviceInstalled(getContext()))
                    url = "file:///android_asset/myplace_help_monitors.html";
                else
                    url = "file:///android_asset/myplace_help_monitors_phone.html";
                break;
            // Setup help depends on a second stored id. Only FragmentAdvancedSetup gets the aircon
            // options page, and every other setup screen gets the lights setup page.
            case 4:
                // provide cross referencing help for the setup mode
                // If advanced setup, direct options help for features that can be used in setup
                if (AppSettings.getSetupMemberFragment().equals("FragmentAdvancedSetup"))
                    url = "file:///android_asset/aircon_help_options.html";
                else
                    url = "file:///android_asset/light_help_setup.html";
                break;
            default:
                url = "";
                Log.d(TAG, "Not setup to show help for fragment "+fragId);
                break;
        }
        return url;
    }

}
