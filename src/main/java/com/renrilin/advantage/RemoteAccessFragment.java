/*
 * Shows and toggles remote access for the current system: the status code and user id from
 * FirebaseComms, and the system name and paired device ids from MasterStore. onResume reloads the
 * enabled flag from AppSettings, fills the screen, then registers a local receiver for remote data
 * updates. onPause unregisters it, so refreshes happen only while the fragment is resumed.
 * Toggling persists the flag, starts or stops the FirebaseComms service, and wipes paired devices
 * on the system and in MasterStore. The back, logs and rename buttons all go through the single
 * onClick.
 */
package com.renrilin.advantage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RemoteAccessFragment extends BaseFragment implements View.OnClickListener {

    private static String LOG_TAG = RemoteAccessFragment.class.getSimpleName();

    /**
     * Loaded from AppSettings in onResume() and flipped by the enable button.
     */
    private boolean remoteEnabled = false;

    private TextView statusCodeView;
    private TextView nameView;
    private TextView tspIdView;
    private Button enableButton;
    private TextView deviceListView;


    private final RemoteDataReceiver remoteDataReceiver = new RemoteDataReceiver(this);

    /**
     * The label names the action a press would take, which is the opposite of the current state.
     */
    private void updateEnableButton(boolean remoteEnabled) {
        if( remoteEnabled ) {
            enableButton.setText("DISABLE REMOTE ACCESS");
        } else {
            enableButton.setText("ENABLE REMOTE ACCESS");
        }
    }

    /**
     * The receiver is static and holds the fragment weakly, so its registration with
     * LocalBroadcastManager does not keep a destroyed fragment reachable. Once the reference is
     * cleared, each broadcast is ignored.
     */
    private static class RemoteDataReceiver extends BroadcastReceiver {

        private WeakReference<RemoteAccessFragment> fragmentRef;

        public RemoteDataReceiver(RemoteAccessFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteAccessFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            final String action = intent.getAction();

            if (action != null) {
                // The action is first mapped to a number. Only the remoteDataUpdate action maps to
                // 0; any other action stays at -1 and falls into the empty default.
                int i = -1;
                switch (action) {
                    case "com.renrilin.advantage.remoteDataUpdate": i = 0; break;
                }

                switch (i) {
                    case 0: {
                        Log.d(getLogTag(), "remoteDataUpdate changed - updating");
                        fragment.refreshRemoteInfo();
                        break;
                    }
                    default: {

                    }

                }
            } else {
                Log.d(getLogTag(), "Warning null intent.getAction");
            }
        }
    }

    static String getLogTag() {
        return LOG_TAG;
    }


    @SuppressLint("SetTextI18n")
    private void refreshRemoteInfo() {
        // When remote is disabled, both lines get fixed text without touching FirebaseComms. When
        // remote is enabled but no FirebaseComms instance exists, both lines keep their previous
        // text.
        if (remoteEnabled) {
            FirebaseComms firebaseComms  = FirebaseComms.getInstance();
            if( firebaseComms != null) {
                String errorCode = AppUtils.sanitizeLabel(firebaseComms.errorCode.get());
                statusCodeView.setText("Status Code : " + errorCode);

                String tspId = FirebaseComms.userId.get();
                tspIdView.setText("TSP ID : " + tspId);
            }
        } else {
            statusCodeView.setText("Status Code : Remote is Disabled");
            tspIdView.setText("TSP ID : Remote is Disabled");
        }
        // This takes the MasterStore class lock, the same lock clearPairedDevices holds while
        // emptying the device collections.
        synchronized (MasterStore.class) {
            @NonNull MasterStore masterStore = MasterStore.getInstance();
            String systemLabel = masterStore.masterData.system.name;

            nameView.setText("Name : " + systemLabel);

            StringBuilder sb;
            // The ids are listed only when remote is on and the map is non-empty. For example,
            // keys "a" and "b" give "Paired devices : 2\na\nb\n". A null or empty map, or remote
            // being off, shows the empty text.
            if (remoteEnabled && masterStore.masterData.system.deviceIdsV2 != null && masterStore.masterData.system.deviceIdsV2.size() != 0) {
                int deviceCount = masterStore.masterData.system.deviceIdsV2.size();
                sb = new StringBuilder("Paired devices : " + deviceCount + "\n");
                for (String deviceId : masterStore.masterData.system.deviceIdsV2.keySet()) {
                    sb.append(deviceId).append("\n");
                }
            } else {
                sb = new StringBuilder("Paired device list : empty");
            }
            deviceListView.setText(sb.toString());
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        // An IllegalArgumentException from unregistering is logged, not rethrown, so pausing
        // always completes.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteDataReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored setting overrides the in-memory flag on every resume, so the button and info
        // lines match AppSettings.
        boolean remoteEnabled = AppSettings.isRemoteEnabled(getContext());

        this.remoteEnabled = remoteEnabled;

        updateEnableButton(remoteEnabled);
        // The refresh runs before the receiver is registered, so the screen is filled at once, and
        // later changes arrive through the broadcast.
        refreshRemoteInfo();
        IntentFilter remoteResponseFilter = new IntentFilter("com.renrilin.advantage.remoteDataUpdate");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(remoteDataReceiver, remoteResponseFilter);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack: {
                openHelpPage();
                break;
            }
            case R.id.btnLogs: {
                AppUtils.forwardToMain(getActivity(), "FragmentRemoteAccessLog", 0);

                break;
            }


            case R.id.enable_disable_remote: {
                // The flag is flipped and saved first, so the service start or stop, the
                // FirebaseComms instance and the button label all use the new value.
                remoteEnabled = !remoteEnabled;
                AppSettings.setRemoteEnabled(getContext(), remoteEnabled);

                Intent firebaseService = new Intent(getContext(), FirebaseComms.class);
                if (remoteEnabled) {

                    // From Android O on, the service is started with startForegroundService; older
                    // versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getContext().startForegroundService(firebaseService);
                    } else {
                        getContext().startService(firebaseService);
                    }
                } else {
                    getContext().stopService(firebaseService);
                }


                // When no FirebaseComms instance exists, paired devices are left as they are and
                // only the setting and the service change. Otherwise devices are cleared on both
                // enable and disable.
                FirebaseComms communicationBridge = FirebaseComms.getInstance();
                if (communicationBridge != null) {
                    clearPairedDevices(communicationBridge);
                    communicationBridge.remoteEnabled = remoteEnabled;
                }
                updateEnableButton(remoteEnabled);
                break;
            }

            case R.id.remote_change_name: {
                AppUtils.forwardToMain(getActivity(), "FragmentRenameSystem", 0);
                break;
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_remote_access, container, false);

        v.findViewById(R.id.btnBack).setOnClickListener(this);
        v.findViewById(R.id.btnLogs).setOnClickListener(this);

        // The logs button is made visible only for non-demo builds; in demo builds it keeps the
        // visibility set by the layout.
        if( !HardwareDetector.isDemoBuild(getContext()) ){
            v.findViewById(R.id.btnLogs).setVisibility(View.VISIBLE);
        }

        enableButton = v.findViewById(R.id.enable_disable_remote);
        enableButton.setOnClickListener(this);
        statusCodeView = v.findViewById(R.id.text_status_code);
        nameView = v.findViewById(R.id.text_remote_name);
        tspIdView = v.findViewById(R.id.text_remote_tsp_id);
        deviceListView = v.findViewById(R.id.device_list);


        v.findViewById(R.id.remote_change_name).setOnClickListener(this);



        return v;
    }

    /**
     * Sends setMySystem with an empty deviceIds list and an empty deviceIdsV2 map, then mirrors
     * that in MasterStore. Null collections are replaced with empty ones and existing ones are
     * cleared in place. The updated master data is then sent through communicationBridge with
     * false, all under the MasterStore lock.
     */
    private void clearPairedDevices(FirebaseComms communicationBridge) {
        //clear paired devices from system

        AppUtils.sendRequest(getContext(), "setMySystem", "json={\"deviceIds\" : [], \"deviceIdsV2\" : {}}");
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (masterStore.masterData.system.deviceIds == null) {
                masterStore.masterData.system.deviceIds = new ArrayList<>();
            } else {
                masterStore.masterData.system.deviceIds.clear();
            }

            if (masterStore.masterData.system.deviceIdsV2 == null) {
                masterStore.masterData.system.deviceIdsV2 = new HashMap<>();
            } else {
                masterStore.masterData.system.deviceIdsV2.clear();
            }

            communicationBridge.sendAirconUpdate( masterStore.masterData, false);
        }

    }

}
