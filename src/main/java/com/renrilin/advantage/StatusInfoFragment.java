/*
 * Builds a multi-line status text each time the screen resumes and passes it through
 * AppUtils.sanitizeLabel into the TextView that onCreateView looks up. The text holds the OS
 * release, manufacturer and model, a fixed version string, connectivity flags, the stored-system
 * count and the Firebase uid and rid. onCreateView must run before onResume because onResume
 * writes into that TextView field. The back button returns to the main screen's loading fragment.
 */
package com.renrilin.advantage;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.zone10.R;

public class StatusInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView and only written in onResume; it is null until the layout has been
     * inflated.
     */
    private TextView statusDescription;

    @Override
    public void onResume() {
        super.onResume();
        // build a description of system status
        String description = "Android OS: " + Build.VERSION.RELEASE + "\nDevice: " + AirconSupport.getManufacturerName() + " " + Build.MODEL + "\nApp version: 15.834";
        try {
            // append the build number when the version's first two decimal digits form an odd number
            Double curVer = Double.valueOf("15.834");
            int version = (int) (double) curVer;
            double versionWithDec = (double) ((curVer - version) * 100);
            int evenIndicator = (int) Math.round(versionWithDec) % 2;
            if (evenIndicator != 0) {
                description = description + "(7834)";
            }
        } catch (NumberFormatException e) {
            AppUtils.logException(e);
        }

        // The three connectivity lines appear only when HardwareDetector reports the service app
        // as absent.
        if (!HardwareDetector.isAaserviceInstalled(getActivity())) {
            description = description + "\n\nWifi connected: ";
            // Wi-Fi is shown as "yes" whenever the shared IP holder contains any non-empty string.
            if (!BaseActivity.ipAddress.get().equals("")) {
                description = description + "yes";
            } else {
                description = description + "no";
            }
            description = description + "\nMobile connected: ";
            if (BaseActivity.isMobileNetwork) {
                description = description + "yes";
            } else {
                description = description + "no";
            }
            description = description + "\nInternet found: ";
            // This line is taken from the update checker's fetching flag, not from a separate
            // network probe.
            if (AppUpdateChecker.fetching.get()) {
                description = description + "yes";
            } else {
                description = description + "no";
            }
        }
        final int systems = RemoteSystemStore.getInstance(requireContext()).countSystemsWithRid();
        description = description + "\n\nStored systems: " + systems;
        // String concatenation prints a null uid or rid as the text "null" rather than failing.
        final String deviceUid = FirebaseComms.userId.get();
        description = description + "\nUid: " + deviceUid;
        final String deviceRid = FirebaseComms.remoteId.get();
        description = description + "\nRid: " + deviceRid;
        statusDescription.setText(AppUtils.sanitizeLabel(description));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_status_info, container, false);
        View buttonBack = v.findViewById(R.id.back_button);
        buttonBack.setOnClickListener(this);
        statusDescription = v.findViewById(R.id.txt_status_description);
        return v;
    }

    @Override
    public void onClick(View v) {
        AppUtils.forwardToMain(getActivity(), "FragmentLoading", 0);
    }
}
