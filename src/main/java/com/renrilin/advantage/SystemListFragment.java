/*
 * A picker offering up to ten systems in fixed slots 1 to 10, which onCreateView binds. onResume
 * takes a snapshot of discovered systems from RemoteSystemStore, fills the slots and registers for
 * systemDiscovered broadcasts, each of which triggers another fill; onPause unregisters.
 * Discovered systems fill slots first, then systems stored locally in MasterStore's airconUpdater
 * that were not discovered. Each filled slot keeps its system id as a tag on its description view
 * and a state in systemStates. A tap on a name then either connects remotely through FirebaseComms
 * or opens the stored data through ActivityMain.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.model.AirconUpdater;
import com.renrilin.advantage.model.DiscoveredSystem;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

    public class SystemListFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = SystemListFragment.class.getName();

    /**
     * These arrays are keyed by slot number 1 to 10. The same number is set as the tag on each
     * name view, so a click maps back to its slot.
     */
    private final SparseArray<View> systemViews = new SparseArray<>(10);
    private final SparseArray<TextView> systemDescViews = new SparseArray<>(10);
    private final SparseArray<TextView> systemNameViews = new SparseArray<>(10);
    /**
     * Maps slot number to 1 for a discovered system with no local copy, or to 2 for a system that
     * has a local MasterData copy.
     */
    private SparseIntArray systemStates = new SparseIntArray();

    private final SystemListFragment.DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);


    /**
     * Keyed by system id; stays null until onResume copies it from RemoteSystemStore.
     */
    private HashMap<String, DiscoveredSystem> discoveredSystems;

    private TextView findingSystemText;

    private View systemListView;

    /**
     * Static with a weak fragment reference, so a registered receiver does not keep a destroyed
     * fragment alive; broadcasts after that are ignored.
     */
    private static class DiscoveryReceiver extends BroadcastReceiver {

        private final WeakReference<SystemListFragment> fragmentRef;

        DiscoveryReceiver(SystemListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SystemListFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }



            final String action = intent.getAction();

            if (action != null) {


                switch (action) {
                    case "com.renrilin.advantage.systemDiscovered": {
                        Log.d(LOG_TAG, "systemDiscovered");
                        fragment.refreshSystemList();
                        break;
                    } default: {

                    }

                }
            } else {
                Log.d(LOG_TAG, "Warning null intent.getAction");
            }
        }
    }

    /**
     * Runs under the MasterStore lock so airconUpdater cannot change during both passes. It reads
     * the discoveredSystems snapshot taken in onResume(), and nothing here re-copies it.
     */
    private void refreshSystemList() {

        @NonNull ArrayList<String> discoveredSystemLabels = new ArrayList<>();

        synchronized (MasterStore.class) {
            @NonNull AirconUpdater airconUpdater = MasterStore.getInstance().airconUpdater;


            // Slots are numbered from 1. After both passes, systemIndex is one past the last
            // filled slot.
            int systemIndex = 1;

            if (discoveredSystems != null) {
                for (final String systemId : discoveredSystems.keySet()) {
                    Log.d(LOG_TAG, "Testing " + systemId);

                    // Records each id placed in this pass, so the local pass below does not show
                    // the same system twice.
                    discoveredSystemLabels.add(systemId);

                    MasterData discoveredSystem = airconUpdater.get(systemId);

                    if (discoveredSystem == null) {
                        //never used this system before

                        systemNameViews.get(systemIndex).setText(discoveredSystems.get(systemId).name);
                        systemDescViews.get(systemIndex).setTag(systemId);
                        systemStates.append(systemIndex, 1);

                    } else {
                        //have local copy
                        Log.d(LOG_TAG, "Local found " + systemId);
                        systemNameViews.get(systemIndex).setText(discoveredSystem.system.name);
                        systemDescViews.get(systemIndex).setTag(systemId);
                        systemStates.append(systemIndex, 2);


                    }
                    systemViews.get(systemIndex).setVisibility(View.VISIBLE);
                    findingSystemText.setVisibility(View.GONE);
                    ++systemIndex;

                    // The check comes after the increment, so the loop stops right after slot 10
                    // is filled.
                    if (systemIndex > 10) {
                        break;
                    }


                }
            }

            //now handle any local systems that are not already displayed because they are not currently discovered.
            for (final String systemId : airconUpdater.keySet()) {
                if (!discoveredSystemLabels.contains(systemId)) {

                    // The local pass uses only the slots still free. For example, 8 discovered
                    // systems leave slots 9 and 10 for local-only ones.
                    if (systemIndex < 11) {
                        @NonNull MasterData discoveredSystem = airconUpdater.get(systemId);

                        //have local copy
                        Log.d(LOG_TAG, "Local found " + systemId);
                        systemNameViews.get(systemIndex).setText(discoveredSystem.system.name);
                        systemDescViews.get(systemIndex).setTag(systemId);
                        systemStates.append(systemIndex, 2);



                        systemViews.get(systemIndex).setVisibility(View.VISIBLE);
                        findingSystemText.setVisibility(View.GONE);
                        ++systemIndex;
                    } else {
                        break;
                    }

                }
            }

            // After the decrement, systemIndex equals the number of filled slots, 0 when none were
            // filled.
            --systemIndex;

            //hide the rest
            int visibleSystemCount = systemIndex;
            // Landscape rows hold four slots and portrait rows hold two. Empty slots in the last
            // filled row, and in early rows, stay INVISIBLE so spacing holds; later rows become
            // GONE. Landscape example with 5 filled: last row (5-1)/4=1, so slots 6 to 8 are
            // INVISIBLE and slots 9 and 10 (row 2) are GONE. With 0 filled, (0-1)/4 truncates to
            // 0, so slots 1 to 4 are INVISIBLE.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int finalLastIndexAddedToRow = (visibleSystemCount - 1) / 4;
                while( ++systemIndex <= 10 ) {
                    int thisCurrentRowIndex = (systemIndex - 1) / 4;
                    if( thisCurrentRowIndex != finalLastIndexAddedToRow && systemIndex > 4 ){
                        systemViews.get(systemIndex).setVisibility(View.GONE);
                    }else {
                        systemViews.get(systemIndex).setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Portrait example with 3 filled: the last row is (3-1)/2=1, so slot 4 is
                // INVISIBLE. Slots 5 and 6 stay INVISIBLE because they are not above 6, and slots
                // 7 to 10 are GONE.
                int finalLastIndexAddedToRow = (visibleSystemCount - 1) / 2;
                while( ++systemIndex <= 10 ) {
                    int thisCurrentRowIndex = (systemIndex - 1) / 2;
                    if( thisCurrentRowIndex != finalLastIndexAddedToRow && systemIndex > 6 ){
                        systemViews.get(systemIndex).setVisibility(View.GONE);
                    }else {
                        systemViews.get(systemIndex).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // After all the visibility changes, the list is asked to lay out again; this happens
        // outside the lock.
        systemListView.requestLayout();

    }


    @Override public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }


    @Override public void onResume() {
        super.onResume();

        RemoteSystemStore discoveredSystemStore = RemoteSystemStore.getInstance(getContext());
        discoveredSystems = discoveredSystemStore.copyRemoteSystems();


        // Visibility is set before the fill, because the fill hides this text again as soon as any
        // slot is filled.
        if (HardwareDetector.isAaconfigPresent(getContext()) ) {
            findingSystemText.setVisibility(View.VISIBLE);
        } else {
            findingSystemText.setVisibility(View.GONE);
        }

        refreshSystemList();


        IntentFilter discoveryDetectedFilter = new IntentFilter("com.renrilin.advantage.systemDiscovered");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(discoveryReceiver, discoveryDetectedFilter);



    }


    /**
     * Looks up the slot container by its layout id and stores it, with its name and description
     * views, under the slot number. The name view gets the click listener and the slot number as
     * its tag. The description view is hidden and used only to carry the system id tag.
     */
    private void bindSystemSlot(View v, int systemIdSerial, int systemId) {
        View systemView = v.findViewById(systemId);

        systemViews.append(systemIdSerial, systemView);

        @NonNull TextView txtSystemName = (TextView) systemView.findViewById(R.id.txtSystemName);
        txtSystemName.setOnClickListener(this);
        txtSystemName.setTag(systemIdSerial);
        systemNameViews.append(systemIdSerial, txtSystemName);

        TextView txtSystemDesc = (TextView) systemView.findViewById(R.id.txtSystemDesc);
        systemDescViews.append(systemIdSerial, txtSystemDesc);
        txtSystemDesc.setVisibility(View.GONE);

    }


    @Override public void onClick(View v) {
        // Only the slot name views register this listener and carry Integer tags.
        Integer systemIdSerial = (Integer) v.getTag();

        if( systemIdSerial != null ) {


            FragmentActivity activity = getActivity();
            TextView systemDescView = systemDescViews.get(systemIdSerial);
            String systemId = (String) systemDescView.getTag();

            // The system id comes from the slot's description tag, and the remote id is read from
            // the discovered snapshot when that system is in it.
            DiscoveredSystem discoveredSystem = discoveredSystems.get( systemId);
            String tspId = null;
            if( discoveredSystem != null ) {
                tspId = discoveredSystem.rid;
            }


            // The remote path needs state 1 and a non-empty remote id. It stops polling, clears
            // the data stores under the lock, then, if a FirebaseComms instance exists, sets the
            // remote id, connects, sets appState to 4 and opens loading. A state 2 slot goes to
            // the local path even when the system is also discovered.
            if( systemStates.get(systemIdSerial) == 1 && discoveredSystem != null && tspId != null && !tspId.isEmpty() ) {

                        PollingThread.stopPolling();
                        synchronized (MasterStore.class) {
                            MasterStore.getInstance().stores.clearAllDataStores();
                        }

                        FirebaseComms firebaseComms = FirebaseComms.getInstance();

                        if ( firebaseComms != null) {

                            FirebaseComms.remoteId.set(tspId);
                            firebaseComms.connectToRemoteId();
                            MasterStore.appState.set(4);

                            AppUtils.forwardToMain(activity, "FragmentLoading", 0);


                        }



            } else if( systemId != null ) {
                // The local path runs only when the host is ActivityMain. It blocks FirebaseComms,
                // sets appState to 1, then uses the stored MasterData, or opens the loading screen
                // if none is stored.
                synchronized (MasterStore.class) {
                    @NonNull AirconUpdater airconUpdater = MasterStore.getInstance().airconUpdater;
                    MasterData md = airconUpdater.get(systemId);
                    if( activity instanceof ActivityMain ) {
                         ActivityMain main = (ActivityMain) activity;

                         FirebaseComms firebaseComms = FirebaseComms.getInstance();
                         if (firebaseComms != null) {
                             firebaseComms.setBlocked(true);
                         }
                         MasterStore.appState.set(1);
                         if( md != null ) {
                             main.useDevice(md);
                         } else {
                             AppUtils.forwardToMain(activity, "FragmentLoading", 0);
                         }
                     }
                }
            }
        }
    }





    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_choose_system, container, false);


        // The arrays are cleared before binding, so a recreated view replaces references to the
        // previous view's slots instead of mixing with them.
        systemViews.clear();
        systemNameViews.clear();
        systemDescViews.clear();
        bindSystemSlot(v, 1, R.id.system_select_1);
        bindSystemSlot(v, 2, R.id.system_select_2);
        bindSystemSlot(v, 3, R.id.system_select_3);
        bindSystemSlot(v, 4, R.id.system_select_4);
        bindSystemSlot(v, 5, R.id.system_select_5);


        bindSystemSlot(v, 6, R.id.system_select_6);
        bindSystemSlot(v, 7, R.id.system_select_7);
        bindSystemSlot(v, 8, R.id.system_select_8);
        bindSystemSlot(v, 9, R.id.system_select_9);
        bindSystemSlot(v, 10, R.id.system_select_10);

        //Set version text
        TextView versionText = (TextView)v.findViewById(R.id.aa_version_text);
        versionText.setText("v15.834 ");

        systemListView = v.findViewById(R.id.system_list);
        systemListView.requestLayout();


        findingSystemText = (TextView) v.findViewById(R.id.finding_system_text);

        ImageView imageView = v.findViewById(R.id.myplace_logo);
        final Drawable logo = imageView.getDrawable();
        // The logo animation is started only when its drawable is Animatable.
        if (logo instanceof Animatable) {
            ((Animatable) logo).start();
        }

        // INVISIBLE hides the logo but keeps its space in the layout.
        if ( AppUtils.isAnywair()) {
            v.findViewById(R.id.aa_logo).setVisibility(View.INVISIBLE);
        }
        return v;
    }

}
