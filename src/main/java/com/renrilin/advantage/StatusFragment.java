/*
 * A waiting screen that moves on once system data arrives. onResume registers a local receiver for
 * system data updates and posts StatusRefreshTask on ActivityMain's handler. onPause unregisters
 * the receiver and removes the pending task, so neither acts on a paused fragment. Both nested
 * classes hold the fragment weakly and return early once it is gone. Both write to statusCodeView,
 * which onCreateView binds and so must run first.
 */
package com.renrilin.advantage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Shows a status code 5 seconds after onResume(). It switches to the start fragment once system data
 * shows aircons, lights or things.
 */
public class StatusFragment extends Fragment {

    private static final String LOG_TAG = StatusFragment.class.getSimpleName();

    /**
     * One receiver and one task object are kept per fragment, so the exact instances registered or
     * posted in onResume can be unregistered or removed in onPause.
     */
    private StatusFragment.DataUpdateReceiver dataUpdateReceiver = new StatusFragment.DataUpdateReceiver(this);


    private StatusRefreshTask statusRefreshTask = new StatusRefreshTask(this);
    /**
     * Posted once per resume, it sets the status text and makes the status line visible. It does
     * not repost itself.
     */
    private static class StatusRefreshTask implements Runnable {

        final WeakReference<StatusFragment> fragmentRef;

        StatusRefreshTask(StatusFragment fragment) { this.fragmentRef = new WeakReference<>(fragment);}
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            StatusFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // A base code is set first. It is replaced by AppUtils.getErrorCode only when the system
            // has things.
            if( HardwareDetector.isAaserviceInstalled(fragment.getContext()) ){
                fragment.statusCodeView.setText("status code: AA131T");
            } else {
                fragment.statusCodeView.setText("status code: AA131N");
            }


            // MasterStore is read under its class lock, the same lock the data update receiver
            // uses.
            synchronized (MasterStore.class) {
                @NonNull MasterStore masterStore = MasterStore.getInstance();
                // hasThings is a nullable Boolean; null counts as no.
                if (Boolean.TRUE.equals(masterStore.masterData.system.hasThings)) {
                    String statusCodeText = "status code: " + AppUtils.getErrorCode(fragment.getContext());

                    fragment.statusCodeView.setText(statusCodeText);
                }
            }
            // The line becomes visible only after one of the status texts has been written, so it
            // never shows empty.
            fragment.statusCodeView.setVisibility(View.VISIBLE);
        }
    }

    private static class DataUpdateReceiver extends BroadcastReceiver {

        private WeakReference<StatusFragment> fragmentRef;

        public DataUpdateReceiver(StatusFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(@NonNull Context context, Intent intent) {
            StatusFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            final String action = intent.getAction();

            if (action != null) {

                switch (action) {
                    case "com.renrilin.advantage.systemDataUpdate": {
                        synchronized (MasterStore.class) {
                            @NonNull MasterStore masterStore = MasterStore.getInstance();
                            // Each flag is a nullable Boolean, where null counts as false, and any
                            // one true flag switches screens. For example, hasAircons null with
                            // drawLightsTab true still moves on.
                            if( (masterStore.masterData.system.hasAircons != null && masterStore.masterData.system.hasAircons)
                                    || (masterStore.masterData.system.drawLightsTab != null && masterStore.masterData.system.drawLightsTab)
                                    || (masterStore.masterData.system.drawThingsTab != null && masterStore.masterData.system.drawThingsTab) ) {

                                // AppSettings picks which start fragment to open; showFragment is
                                // skipped when ActivityMain.requireInstance returns null.
                                String requiredFragment = AppSettings.resolveStartFragment(context);

                                ActivityMain activityMain = ActivityMain.requireInstance();
                                if (activityMain != null) {
                                    activityMain.showFragment(requiredFragment, 0);
                                }

                            }
                        }
                        break;
                    } default: {

                    }

                }
            } else {
                Log.d(LOG_TAG, "Warning null intent.getAction");
            }
        }
    }

    private TextView statusCodeView;
    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered here; otherwise it would go on switching screens after this
        // one has gone, and each resume would add another registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataUpdateReceiver);
        // If pause comes within 5000 ms of resume, removeCallbacks with the same task object
        // cancels the pending status update.
        ActivityMain activityMain = ActivityMain.requireInstance();

        if (activityMain != null) {
            Handler handler = activityMain.handler;
            StatusRefreshTask refreshTask = this.statusRefreshTask;
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter newSystemDataAvailableFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");


        // A new registration is added on each resume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataUpdateReceiver, newSystemDataAvailableFilter);






        ActivityMain activityMain = ActivityMain.requireInstance();
        if (activityMain != null) {
            // The first status display is 5000 ms after onResume().
            activityMain.handler.postDelayed(statusRefreshTask, 5000);
        }



    }




    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_post_loading, container, false);


        // The task and the receiver both rely on this binding, so neither may run before the view
        // is created.
        statusCodeView = v.findViewById(R.id.statusCode);

        return v;
    }

}
