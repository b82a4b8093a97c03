/*
 * Shows a screen with a single OK image that, when tapped, sends the user back to the main
 * activity at the start fragment from the app settings. It also schedules the incompatible-system
 * flag on ActivityMain to be cleared 60 seconds later, on the main activity's handler.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.zone10.R;

/**
 * This fragment is displayed when no temperatures are available.
 */
public class NoTemperaturesFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_temperatures,
                container, false);
        ImageView imgOKButton = rootView.findViewById(R.id.imgOKButtton);
        imgOKButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgOKButtton) {
            AppUtils.forwardToMain(getActivity(),
                    AppSettings.resolveStartFragment(getContext()),
                    0);

            // If no main activity instance is returned, the flag is never cleared by this screen;
            // the forward still happens.
            ActivityMain mainActivity = ActivityMain.requireInstance();
            if (mainActivity != null) {
                mainActivity.handler.postDelayed(new ClearFlagRunnable(), 60000);
            }
        }
    }

    /**
     * Static nested class, so the delayed callback holds no reference to this fragment while it
     * waits.
     */
    private static class ClearFlagRunnable implements Runnable {
        @Override
        public void run() {
            ActivityMain.incompatibleSystem.set(false);
        }
    }
}
