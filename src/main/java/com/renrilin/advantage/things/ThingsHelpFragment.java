/*
 * Builds the help page address for the Things section from the last Things fragment name saved in
 * AppSettings, appending an HTML file name to the app's asset folder prefix.
 */
package com.renrilin.advantage.things;

import android.util.Log;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.WebHelpFragment;

public class ThingsHelpFragment extends WebHelpFragment {

    private static final String TAG = ThingsHelpFragment.class.getSimpleName();


    @Override
    protected String getHelpUrl() {
        String helpUrl = "file:///android_asset/";
        String lastFragment = AppSettings.getLastThingsFragment();

        switch (lastFragment) {
            case "FragmentThings":
                helpUrl += "myplace_help_groups.html";
                break;
            case "FragmentThingsScenes":
                helpUrl += "mylights_myplace_help_scenes.html";
                break;
            case "FragmentThingsMonitors":
                // The monitors page has two variants, chosen by whether
                // HardwareDetector.isAaserviceInstalled reports true for this context.
                if (HardwareDetector.isAaserviceInstalled(getContext())) {
                    helpUrl += "myplace_help_monitors.html";
                } else {
                    helpUrl += "myplace_help_monitors_phone.html";
                }
                break;
            case "FragmentThingsSetup":
                // Within setup, the saved member fragment name picks the options page when it is
                // FragmentAdvancedSetup and the setup buttons page otherwise.
                if (AppSettings.getSetupMemberFragment().equals("FragmentAdvancedSetup")) {
                    helpUrl += "aircon_help_options.html";
                } else {
                    helpUrl += "myplace_help_setup_buttons.html";
                }
                break;
            case "FragmentThingsSummary":
                helpUrl += "myplace_help_home.html";
                break;
            // Unrecognised names are logged and yield an empty string instead of the bare prefix.
            default:
                Log.d(TAG, "Not setup to show help for fragment " + lastFragment);
                return "";
        }


        return helpUrl;
    }
}
