/*
 * Shows the lights wizard screen and, while the screen is resumed, listens for local light state
 * broadcasts. When the reported light's type is 2 or 3, it forwards the main activity to the
 * rename screen for that light. onResume lifts the light store's update block and registers the
 * receiver, and onPause unregisters it, so broadcasts are handled only between those two calls.
 * The receiver holds the fragment weakly and drops broadcasts once the fragment is gone. In demo
 * packages the hand image also opens the rename screen for one fixed light id.
 */
package com.renrilin.advantage.lights;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class LightsWizardFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LightsWizardFragment.class.getSimpleName();
    /**
     * Created along with the fragment and reused for every resume and pause pair.
     */
    private final LightStateReceiver receiver = new LightStateReceiver(this);



    public LightsWizardFragment() {
        // Required empty public constructor
    }

    private static class LightStateReceiver extends BroadcastReceiver {
        /**
         * Held weakly so that a registered receiver does not keep a destroyed fragment reachable.
         */
        private final WeakReference<LightsWizardFragment> fragmentRef;

        LightStateReceiver(LightsWizardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightsWizardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            switch (action) {
                case "com.renrilin.advantage.lightStateUpdate":
                    // The light id arrives in the extra named roomId.
                    String lightId = intent.getStringExtra("roomId");
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        Light light = store.stores.lightStore.getLight(lightId);
                        if (light != null) {
                            // A light whose type has not been set yet has it worked out first.
                            // After that, only types 2 and 3 lead to the rename screen; any other
                            // type is ignored.
                            if (light.type == null) {
                                light.workOutType();
                            }
                            if ((light.type == 2) || (light.type == 3)) {
                                Log.d(TAG, "Showing rename screen for " + lightId);
                                fragment.showRenameScreen(lightId);
                            }
                        } else {
                            Log.d(TAG, "null dataLight:" + lightId);
                        }
                        break;
                    }
            }
        }
    }

    private void showRenameScreen(String requestedLightId) {
        AppUtils.forwardToMain(getActivity(), "FragmentLightsRenameLight", 0, requestedLightId);
    }

    /**
     * Exposes the tag to other classes in this package.
     */
    static final String getLogTag() {
        return TAG;
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // it is logged so that onPause still completes.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // Passing false ends any light update block before the receiver starts listening.
            store.stores.lightStore.setBlockLightUpdates(getContext(), false);
        }
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightStateUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener, so any click here returns to the lights
        // setup screen.
        AppUtils.forwardToMain(getActivity(), "FragmentLightsSetup", 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lights_wizard, container, false);
        try {
            v.findViewById(R.id.btnBack).setOnClickListener(this);
            // The check is a plain substring match on the package name.
            if (ActivityMain.getAppPackageName().contains("demo")) {
                // in a demo build, tapping the hand opens the rename screen for a demo light
                View handView = v.findViewById(R.id.light_wizard_hand);
                handView.setClickable(true);
                handView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();
                            // If the store has no light with this id, the tap does nothing.
                            Light light = store.stores.lightStore.getLight("4f00006");
                            if (light != null) {
                                AppUtils.forwardToMain(getActivity(), "FragmentLightsRenameLight", 0, light.id);
                            }
                        }
                    }
                });
            }
        } catch (NullPointerException ex) {
            // A missing back button or hand view stops the wiring early; the exception is reported
            // and the view is returned as it is.
            AppUtils.reportException(ex);
            return v;
        }
        return v;
    }
}
