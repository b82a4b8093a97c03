/*
 * Shows up to four air conditioners side by side, each in a fixed row slot whose controls are kept
 * in parallel lists indexed 0 to 3. onCreateView binds the slots, and onResume registers a local
 * broadcast receiver and fills the slots from the MasterStore singleton. Each later system, zone
 * or aircon-count broadcast fills them again. The store's selected aircon key is shared state:
 * code sets it to a uid, reads that aircon through AirconSupport, then usually clears it to null,
 * all while holding the MasterStore.class lock. Taps on a slot find the aircon from the uid tag on
 * the control, then write to the store or forward to another screen.
 */
package com.renrilin.advantage.aircon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Listens for clicks on most slot controls and for power-toggle changes; every handler finds its
 * aircon from the uid tag that updateAirconViews puts on the control.
 */
public class MultipleAirconFragment extends BaseFragment
        implements View.OnClickListener, ViewPowerToggleButton.OnChangeListener {
    /**
     * Log tag, also returned by getLogTag.
     */
    private static final String TAG = MultipleAirconFragment.class.getSimpleName();

    /**
     * Help controls and the system name header, set once per view in onCreateView.
     */
    private ToggleButton helpToggle;
    private TextView groupNameView;
    private WebView helpWebView;

    /**
     * Parallel per-slot lists: index i in every list belongs to slot i, bound by bindAirconRow.
     * Each holds exactly four entries after onCreateView.
     */
    private final ArrayList<View> airconViews = new ArrayList<>();
    private final ArrayList<ViewPowerToggleButton> powerToggles = new ArrayList<>();
    private final ArrayList<TextView> temperatureViews = new ArrayList<>();
    private final ArrayList<TextView> temperatureSpecialViews = new ArrayList<>();
    private final ArrayList<ImageView> temperatureSpecialImages = new ArrayList<>();
    private final ArrayList<TextView> airconNameViews = new ArrayList<>();
    private final ArrayList<TextView> airconNameButtons = new ArrayList<>();
    private final ArrayList<TextView> airconNameButtons2 = new ArrayList<>();
    private final ArrayList<AutoScaleTextView3> timerToggleViews = new ArrayList<>();
    private final ArrayList<AutoScaleTextView3> startTimerViews = new ArrayList<>();
    private final ArrayList<Button> timerOffButtons = new ArrayList<>();
    private final ArrayList<TextView> fanSpeedViews = new ArrayList<>();
    private final ArrayList<ImageView> fanButtonImages = new ArrayList<>();
    private final ArrayList<ImageView> warningLayouts = new ArrayList<>();
    private final ArrayList<TextView> warningTouchAreas = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so store updates reach this screen only
     * while it is resumed.
     */
    private final AirconUpdateReceiver updateReceiver = new AirconUpdateReceiver(this);

    /**
     * Count last applied by updateLayoutWeights. onResume resets it to 0 so that margins, or the
     * single-aircon redirect, are applied again on the next update.
     */
    private int previousAirconCount = 0;
    /**
     * Number of aircons: taken from the store's map size in onResume, then from the broadcast
     * extra.
     */
    private int airconCount = 0;

    /**
     * Static and holding only a weak reference, so it keeps no strong reference to the fragment.
     */
    private static class AirconUpdateReceiver extends BroadcastReceiver {
        private final WeakReference<MultipleAirconFragment> fragmentRef;

        public AirconUpdateReceiver(MultipleAirconFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the fragment has already been collected, the broadcast is ignored.
            MultipleAirconFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // This is the same lock every other store access uses, and updateAirconViews needs the
            // caller to hold it.
            synchronized (MasterStore.class) {
                final MasterStore store = MasterStore.getInstance();
                String action = intent.getAction();

                if (action != null) {
                    switch (action) {
                        // Data-only updates refill the slots but keep the current count, so layout
                        // margins do not change.
                        case "com.renrilin.advantage.systemDataUpdate":
                        case "com.renrilin.advantage.zoneDataUpdate":
                            fragment.updateAirconViews(store);
                            break;
                            
                        // A missing extra yields 0, which differs from any applied count, so
                        // updateLayoutWeights runs and uses its four-slot margins (the else
                        // branches).
                        case "com.renrilin.advantage.numberOfAirconsUpdate":
                            fragment.airconCount = intent.getIntExtra("noOfAircons", 0);
                            fragment.updateAirconViews(store);
                            break;
                            
                    }
                } else {
                    // An intent with no action is only logged.
                    Log.d(TAG, "Warning null intent.getAction");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // The lists are final fields that outlive the view. Without clearing them, a second
        // onCreateView would insert new controls at indexes 0 to 3 ahead of the old ones, leaving
        // eight stale-mixed entries.
        airconViews.clear();
        powerToggles.clear();
        temperatureViews.clear();
        temperatureSpecialViews.clear();
        temperatureSpecialImages.clear();
        airconNameViews.clear();
        airconNameButtons.clear();
        airconNameButtons2.clear();
        timerToggleViews.clear();
        startTimerViews.clear();
        timerOffButtons.clear();
        fanSpeedViews.clear();
        fanButtonImages.clear();
        warningLayouts.clear();
        warningTouchAreas.clear();

        // Inflated without attaching; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_multiple_aircon, container, false);

        // add controls to arrays for the 4 aircon data
        bindAirconRow(rootView, R.id.aircon_1, 0);
        // ArrayList.add(index, …) throws if index exceeds the size, so the slots must be bound in
        // ascending order starting from an empty list.
        bindAirconRow(rootView, R.id.aircon_2, 1);
        bindAirconRow(rootView, R.id.aircon_3, 2);
        bindAirconRow(rootView, R.id.aircon_4, 3);

        // Both buttons reach onClick and go to setAllAirconPower.
        rootView.findViewById(R.id.aircon_info_all_off).setOnClickListener(this);
        rootView.findViewById(R.id.aircon_info_all_on).setOnClickListener(this);

        Button button = rootView.findViewById(R.id.buttonSnapShot);
        button.setOnClickListener(this);

        Button button1 = rootView.findViewById(R.id.buttonMonitors);
        button1.setOnClickListener(this);

        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // drawThingsTab is a nullable Boolean, and null counts as false. INVISIBLE hides both
            // buttons but keeps their space in the layout.
            if (store.masterData.system.drawThingsTab != null && store.masterData.system.drawThingsTab) {
                button.setVisibility(View.INVISIBLE);
                button1.setVisibility(View.INVISIBLE);
            }
        }

        // The help toggle uses this fragment as its click listener; onClick keeps the shared
        // pending flag in step with it.
        helpToggle = rootView.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);
        groupNameView = rootView.findViewById(R.id.group_name);  
        helpWebView = rootView.findViewById(R.id.help_webview);

        return rootView;
    }

    @Override
    public void onResume() {
        final Object syncObject = MasterStore.class;
        super.onResume();

        IntentFilter statusIntentFilter = new IntentFilter(
                "com.renrilin.advantage.systemDataUpdate");
        statusIntentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        statusIntentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        // Uses the app-local broadcast manager, so only broadcasts sent inside this app arrive. It
        // is paired with unregisterReceiver in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, statusIntentFilter);

        previousAirconCount = 0;

        // find out the current number of aircons
        synchronized (syncObject) {
            MasterStore store = MasterStore.getInstance();
            // Read under the lock so the count and the slot fill come from the same snapshot of
            // the store.
            airconCount = store.masterData.aircons.size();
            updateAirconViews(store);
        }

        String url = "file:///android_asset/aircon_home_help.html";
        Log.d(TAG,url);
        // The help page is loaded even when hidden; setHelpVisible loads it again when it is
        // shown.
        helpWebView.loadUrl(url);
        // The help state is restored from the shared flag set in onClick, so it survives leaving
        // and returning to this screen.
        helpToggle.setChecked(ActivityMain.multipleAirconPending.get());
        setHelpVisible(helpToggle.isChecked());

        // clear any selected aircon
        Log.d(TAG, "DBG setting currentAirconUID to null");
        synchronized (syncObject) {
            MasterStore store = MasterStore.getInstance();
            // Leaves no aircon selected while this multi-aircon screen is shown; handlers set a
            // selection again just before forwarding.
            store.setSelectedAirconKey(null);  // current aircon id
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // exception is logged instead of propagating.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }

        // Only the toggle is unchecked; the shared pending flag stays as it was, so onResume can
        // restore help.
        helpToggle.setChecked(false);
    }

    @Override
    public void onClick(View view) {
        String uid; // aircon unique id
        final Object lockObject = MasterStore.class;
        
        String auid = (String) view.getTag();


        switch (view.getId()) {
            case R.id.Help:
                boolean helpVisible = helpToggle.isChecked();
                // Stores the state for onResume before the WebView is shown or hidden.
                ActivityMain.multipleAirconPending.set(helpVisible);
                setHelpVisible(helpToggle.isChecked());
                break;

            // The warning tap selects the aircon and forwards on the first matching condition: its
            // own error code, a system TSP error other than noError, or a zone-1 error go to
            // aircon setup; any zone error goes to zones; any other aircon error goes to setup. If
            // none match, nothing opens, but the aircon stays selected.
            case R.id.airconWarningTouchArea:
            
                uid = (String) view.getTag();

                // A null tag means the slot was never filled with an aircon.
                if (uid != null) {
                    synchronized (lockObject) {
                        MasterStore store = MasterStore.getInstance();
                        // A uid no longer in the store does nothing, not even a selection change.
                        AirconData ad = store.getAircon(uid);

                        if (ad != null) {
                            store.setSelectedAirconKey(uid);

                            if (ad.info.airconErrorCode != null && !ad.info.airconErrorCode.isEmpty()) {
                                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup", 0);
                            } else if (store.masterData.system.tspErrorCode != null
                                    && store.masterData.system.tspErrorCode != TspErrorCode.noError) {
                                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup", 0);
                            } else if (AirconSupport.isZone1InError()) {
                                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup", 0);
                            } else if (AirconSupport.hasAnyZoneError()) {
                                AppUtils.forwardToMain(getActivity(), "FragmentZones", 0);
                            } else if (AirconSupport.isAirconErrorPresent()) {
                                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup", 0);
                            }
                        }
                    }
                }
                break;

            case R.id.aircon_info_all_off:
                Log.d(TAG, "All off clicked");
                setAllAirconPower(false);
                break;

            case R.id.aircon_info_all_on:
                Log.d(TAG, "All on clicked");
                setAllAirconPower(true);
                break;

            // Both name buttons open the single-aircon screen. The selection is left set, because
            // that screen reads it.
            case R.id.txtAirconNameButton:
            case R.id.txtAirconNameButton2:
                uid = (String) view.getTag();

                if (uid != null) {
                    Log.d(TAG, "Opening aircon " + uid);

                    synchronized (lockObject) {
                        MasterStore store = MasterStore.getInstance();
                        store.setSelectedAirconKey(uid);
                    }

                    AppUtils.forwardToMain(getActivity(), "FragmentAircon", 0);
                }
                break;

            // The aircon is selected before the call so that isAirconOn and the timer helpers read
            // this aircon's values; the selection is left set afterwards.
            case R.id.btnToggleTimer:
            case R.id.buttonStartTimer:
                
                uid = (String) view.getTag();

                if (uid != null) {
                    synchronized (lockObject) {
                        MasterStore store = MasterStore.getInstance();
                        store.setSelectedAirconKey(uid);
                    }

                    // The slot index picks the matching timer views, because the tapped view may
                    // be either one.
                    int which = findIndexByTag(view);

                    AutoScaleTextView3 timerToggle = timerToggleViews.get(which);
                    AutoScaleTextView3 currentView = startTimerViews.get(which);
                    AirconSupport.applyCountdownTimer(getActivity(), AirconSupport.isAirconOn(),
                            uid, timerToggle, currentView);
                }
                break;

            // Clears the countdown without changing the store's selection.
            case R.id.buttonTimerOff:
            
                uid = (String) view.getTag();

                if (uid != null) {
                    int which = findIndexByTag(view);

                    AutoScaleTextView3 timerToggle = timerToggleViews.get(which);
                    AutoScaleTextView3 currentView = startTimerViews.get(which);
                    AirconSupport.clearCountdownAndUpdate(getActivity(), uid,
                            timerToggle, currentView);
                }
                break;

            case R.id.buttonMonitors:            
                // Shown only when drawThingsTab is not true, as set in onCreateView.
                AppUtils.forwardToMain(getActivity(), "FragmentAirconMonitors", 0);
                break;

            case R.id.buttonSnapShot:            
                AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                break;
                
        }
    }

    // locates the index of the control that was clicked.
    private int findIndexByTag(View view) {
        for (int i = 0; i < 4; i++) {
            if (powerToggles.get(i).getTag().equals(view.getTag())) {
                return i;
            }
        }

        // No matching slot falls back to slot 0.
        return 0;
    }

    /**
     * Turns every aircon in the store on or off, including any beyond the four shown, then updates
     * each slot that carries a uid tag and clears its countdown.
     */
    private void setAllAirconPower(final boolean on) {
        final Object syncObject = MasterStore.class;
        synchronized (syncObject) {
            MasterStore store = MasterStore.getInstance();
            Set<String> keys = store.masterData.aircons.keySet();

            for (String auid : keys) {
                // getContext() is passed straight to the store on each call; every key in the map
                // is switched, whether or not it has a visible slot.
                store.setAirconPower(getContext(), auid, on);
            }

            for (int i = 0; i < 4; i++) {
                // Slots never filled have a null tag and are skipped.
                if (airconViews.get(i).getTag() != null) {
                    setPowerState(i, on);
                    AutoScaleTextView3 toggle = timerToggleViews.get(i);
                    AutoScaleTextView3 view = startTimerViews.get(i);
                    AirconSupport.clearCountdownAndUpdate(getActivity(),
                            airconViews.get(i).getTag().toString(), toggle, view);
                }
            }
        }
    }

    /**
     * Finds a slot's controls by child ids shared by all four slot layouts, sets their listeners,
     * and stores each at the same index in its list.
     */
    private void bindAirconRow(View root, int airconIdRef, int index) {
        View aircon = root.findViewById(airconIdRef);
        aircon.setOnClickListener(this);
        airconViews.add(index, aircon);

        ViewPowerToggleButton powerToggle = aircon.findViewById(R.id.btnSingleAirconOn);
        // The power toggle reports through onToggled, not onClick.
        powerToggle.setOnChangeListener(this);
        powerToggles.add(index, powerToggle);

        AutoScaleTextView3 timerToggle = aircon.findViewById(R.id.btnToggleTimer);
        timerToggle.setOnClickListener(this);
        timerToggleViews.add(index, timerToggle);

        AutoScaleTextView3 timerView = aircon.findViewById(R.id.buttonStartTimer);
        timerView.setOnClickListener(this);
        startTimerViews.add(index, timerView);

        Button timerOff = aircon.findViewById(R.id.buttonTimerOff);
        timerOff.setOnClickListener(this);
        timerOffButtons.add(index, timerOff);

        // Display-only views get no listener; their tags are set in updateAirconViews.
        TextView tempView = (TextView) aircon.findViewById(R.id.txtTemperature);
        temperatureViews.add(index, tempView);

        TextView specialTempView = (TextView) aircon.findViewById(R.id.txtTemperatureSpecial);
        temperatureSpecialViews.add(index, specialTempView);

        ImageView specialImage = (ImageView) aircon.findViewById(R.id.imgTemperatureSpecial);
        temperatureSpecialImages.add(index, specialImage);

        TextView nameView = (TextView) aircon.findViewById(R.id.txtAirconName);
        airconNameViews.add(index, nameView);

        TextView nameButton = (TextView) aircon.findViewById(R.id.txtAirconNameButton);
        nameButton.setOnClickListener(this);
        airconNameButtons.add(index, nameButton);

        TextView nameButton2 = (TextView) aircon.findViewById(R.id.txtAirconNameButton2);
        nameButton2.setOnClickListener(this);
        airconNameButtons2.add(index, nameButton2);

        TextView fanView = (TextView) aircon.findViewById(R.id.txtFanSpeed);
        fanSpeedViews.add(index, fanView);

        ImageView fanImage = (ImageView) aircon.findViewById(R.id.imgFanButton);
        fanButtonImages.add(index, fanImage);

        ImageView airconWarnings = (ImageView) aircon.findViewById(R.id.airconWarningLayout);
        warningLayouts.add(index, airconWarnings);

        TextView warningTouchArea = (TextView) aircon.findViewById(R.id.airconWarningTouchArea);
        warningTouchArea.setOnClickListener(this);
        warningTouchAreas.add(index, warningTouchArea);
    }

    /**
     * Applies only when the count changed since the last call. One aircon selects the first map
     * entry and forwards to the single-aircon screen (except in demo builds). Other counts set the
     * slots' top margins for the orientation.
     */
    private void updateLayoutWeights() {
        // Refreshes for unchanged counts return here, so repeated broadcasts do not reapply
        // margins or redirect again.
        if (previousAirconCount != airconCount) {
            previousAirconCount = airconCount;
        } else {
            return;
        }

        if (airconCount == 1) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                Set<Map.Entry<String, AirconData>> entries = store.masterData.aircons.entrySet();
                Iterator<Map.Entry<String, AirconData>> it = entries.iterator();

                if (it.hasNext()) {
                    Map.Entry<String, AirconData> e = it.next();
                    // set the current aircon Uid
                    String uid = e.getKey();
                    // Left selected on purpose for the single-aircon screen, although
                    // updateAirconViews later changes the selection and clears it.
                    store.setSelectedAirconKey(uid);
                }
            }

            if (!HardwareDetector.isDemoBuild(getContext())) {
                AppUtils.forwardToMain(getActivity(), "FragmentAircon", 0);
            }

            // Margins are skipped because the screen is being replaced.
            return;
        }

        int orientation = getResources().getConfiguration().orientation;

        // landscape
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Two aircons in landscape push both slots down to 26%. Slots 2 and 3 keep their old
            // margins, but updateAirconViews hides them.
            if (airconCount == 2) {
                for (int i = 0; i < 2; i++) {
                    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) airconViews.get(i)
                            .getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
                    info.topMarginPercent = 0.26f;
                    // Changing the percent info alone does not lay the view out again, so
                    // requestLayout makes the new margin apply.
                    airconViews.get(i).requestLayout();
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) airconViews.get(i)
                            .getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
                    info.topMarginPercent = 0.065f;
                    airconViews.get(i).requestLayout();
                }

                for (int i = 2; i < 4; i++) {
                    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) airconViews.get(i)
                            .getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
                    info.topMarginPercent = 0.035f;
                    airconViews.get(i).requestLayout();
                }
            }
        } else {
            // Portrait stacks the slots vertically: two slots get 18.2% and 15.7%, three get 10%
            // then 7%, and four or more get 3.6% then 1%.
            if (airconCount == 2) {
                for (int i = 0; i < 2; i++) {
                    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) airconViews.get(i)
                            .getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();

                    if (i == 0) {
                        info.topMarginPercent = 0.182f;
                    } else {
                        info.topMarginPercent = 0.157f;
                    }

                    airconViews.get(i).requestLayout();
                }
            } else if (airconCount == 3) {
                for (int i = 0; i < 3; i++) {
                    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) airconViews.get(i)
                            .getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();

                    if (i == 0) {
                        info.topMarginPercent = 0.1f;
                    } else {
                        info.topMarginPercent = 0.07f;
                    }

                    airconViews.get(i).requestLayout();
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) airconViews.get(i)
                            .getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();

                    if (i == 0) {
                        info.topMarginPercent = 0.036f;
                    } else {
                        info.topMarginPercent = 0.01f;
                    }

                    airconViews.get(i).requestLayout();
                }
            }
        }
    }

    /**
     * The caller must hold the MasterStore.class lock, because this moves the store's current
     * aircon uid and reads store.masterData.
     */
    private void updateAirconViews(MasterStore store) {
        // adjust the margins of the controls based on the aircon count and current orientation.
        updateLayoutWeights();
        // The header is refreshed on every update, even when there are no aircons.
        String title = AirconSupport.getSystemName();
        groupNameView.setText(title);
        // Slots follow the map's iteration order: slot i shows the i-th entry, and entries after
        // the fourth get no slot.
        Set<Map.Entry<String, AirconData>> entries = store.masterData.aircons.entrySet();
        Iterator<Map.Entry<String, AirconData>> it = entries.iterator();

        if (!it.hasNext()) {
            Log.d(TAG, "DBG updateButtons called but collection is empty");
        }

        for (int i = 0; i < 4; i++) {
            if (it.hasNext()) {
                Map.Entry<String, AirconData> e = it.next();
                String uid = e.getKey();
                AirconData ad = e.getValue();

                // A null AirconData still uses up a slot but leaves that slot's visibility and
                // tags unchanged.
                if (ad != null) {
                    airconViews.get(i).setVisibility(View.VISIBLE);
                    // Every control in the slot gets the same uid tag; onClick, findIndexByTag and
                    // setAllAirconPower all rely on it.
                    airconViews.get(i).setTag(uid);

                    // name
                    airconNameViews.get(i).setText(ad.info.name);
                    airconNameViews.get(i).setTag(uid);
                    airconNameButtons.get(i).setTag(uid);
                    airconNameButtons2.get(i).setTag(uid);

                    // on off
                    if (ad.info.state == SwitchState.on) {
                        setPowerState(i, true);
                    } else {
                        setPowerState(i, false);
                    }

                    // The toggle's tag must be set for findIndexByTag to find this slot from any
                    // of its controls.
                    powerToggles.get(i).setTag(uid);
                    warningTouchAreas.get(i).setTag(uid);

                    // mode
                    updateMode(store, uid,
                            temperatureViews.get(i),
                            temperatureSpecialViews.get(i),
                            temperatureSpecialImages.get(i),
                            i);

                    temperatureViews.get(i).setTag(uid);
                    temperatureSpecialViews.get(i).setTag(uid);

                    // fan speed
                    updateFanSpeed(uid, fanSpeedViews.get(i));
                    fanSpeedViews.get(i).setTag(uid);
                    startTimerViews.get(i).setTag(uid);
                    timerOffButtons.get(i).setTag(uid);
                    timerToggleViews.get(i).setTag(uid);
                    fanButtonImages.get(i).setTag(uid);

                    // Selected so that the zone, aircon-error and countdown checks below read this
                    // aircon. updateMode and updateFanSpeed above also set and clear the
                    // selection.
                    store.setSelectedAirconKey(uid);
                    String airconError = ad.info.airconErrorCode;

                    // The first branch needs both an aircon error code and a system TSP error
                    // other than noError. An error code alone shows the warning only if the second
                    // branch's checks find an error.
                    if (airconError != null && !airconError.isEmpty()
                            && store.masterData.system.tspErrorCode != null
                            && store.masterData.system.tspErrorCode != TspErrorCode.noError) {
                        warningLayouts.get(i).setVisibility(View.VISIBLE);
                        warningTouchAreas.get(i).setVisibility(View.VISIBLE);
                    } else if (AirconSupport.hasAnyZoneError() || AirconSupport.isAirconErrorPresent()) {
                        // (the setup warning and the active warning are one check, isAirconErrorPresent)
                        warningLayouts.get(i).setVisibility(View.VISIBLE);
                        warningTouchAreas.get(i).setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the slot's layout steady while hiding the warning.
                        warningLayouts.get(i).setVisibility(View.INVISIBLE);
                        warningTouchAreas.get(i).setVisibility(View.INVISIBLE);
                    }

                    AutoScaleTextView3 timerToggle = timerToggleViews.get(i);
                    AutoScaleTextView3 view = startTimerViews.get(i);
                    AirconSupport.updateCountdownLabel(uid, timerToggle, view);
                    // Cleared after each slot so that no selection is left once the slots are
                    // filled.
                    store.setSelectedAirconKey(null);
                }
            } else {
                // Unused slots: the last collapses with GONE, and earlier ones stay INVISIBLE to
                // hold their space. Example: with two aircons, slot 2 is INVISIBLE and slot 3 is
                // GONE.
                if (i == 3) {
                    airconViews.get(i).setVisibility(View.GONE);
                } else {
                    airconViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Writes the toggle's new state to the store, redraws the slot's mode display (its colours
     * depend on on/off), and clears that slot's countdown.
     */
    @Override
    public void onToggled(ViewPowerToggleButton toggleView) {
        String uid = (String) toggleView.getTag();

        if (uid != null) {
            int which = findIndexByTag(toggleView);

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                // State 1 means on, matching setPowerState. The state is read from the slot list,
                // which holds the same toggle when tags are unique.
                if (powerToggles.get(which).getState() == 1) {
                    store.setAirconPower(getContext(), uid, true);
                } else {
                    store.setAirconPower(getContext(), uid, false);
                }

                // here we look at the mode to reset the text view

                updateMode(store, uid,
                        temperatureViews.get(which),
                        temperatureSpecialViews.get(which),
                        temperatureSpecialImages.get(which),
                        which);
            }

            AutoScaleTextView3 toggle = timerToggleViews.get(which);
            AutoScaleTextView3 view = startTimerViews.get(which);
            AirconSupport.clearCountdownAndUpdate(getActivity(), uid, toggle, view);
        }
    }

    /**
     * Maps on/off to the toggle's states 1 and 0.
     */
    private void setPowerState(int i, boolean on) {
        if (on) {
            powerToggles.get(i).setState(1);
        } else {
            powerToggles.get(i).setState(0);
        }
    }

    /**
     * Selects the aircon and maps its fan setting to a short label; autoAA uses a string resource.
     * The selection is left set here, and updateAirconViews clears it afterwards. Java locks are
     * reentrant, so nesting this inside the caller's lock is allowed.
     */
    private void updateFanSpeed(String uid, TextView fanSpeedView) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.setSelectedAirconKey(uid);

            switch (AirconSupport.getFanSetting()) {
                case off:
                    fanSpeedView.setText("off");
                    break;

                case low:
                    fanSpeedView.setText("low");
                    break;

                case medium:
                    fanSpeedView.setText("med");
                    break;

                case high:
                    fanSpeedView.setText("high");
                    break;

                case auto:
                    fanSpeedView.setText("auto");
                    break;

                case autoAA:
                    String myauto = getString(R.string.myAutoFanSpeedString);
                    fanSpeedView.setText(myauto);
                    break;
            }
        }
    }

    /**
     * Redraws one slot's mode display: a coloured target temperature for cool, heat and dry (when
     * dry has temperature control), otherwise the word "dry" or "fan". A running quiet-night or
     * climate-control mode then replaces the text with an icon. Modes not listed leave the text
     * views unchanged.
     */
    private void updateMode(MasterStore store, String uid, TextView tempText,
                            TextView modeTextView, ImageView modeImage, int which) {
        String modeString;
        ClimateMode mode;

        // select this aircon so the following lookups read its values
        store.setSelectedAirconKey(uid);

        // allows the mode to follow the myAuto setting if myauto is active
        if (AirconSupport.getAirconMode().equals(ClimateMode.myauto)) {
            // While myauto is active, the mode that myauto has chosen is shown instead of myauto
            // itself.
            mode = AirconSupport.getAutoModeSetMode();
        } else {
            mode = AirconSupport.getAirconMode();
        }

        // Runs before the target temperature is read, so the value shown is the synced one.
        AirconSupport.syncAirconTarget();

        int temp = AirconSupport.getMyAirTargetTemperature();
        // Example: a target of 22 gives "22°".
        modeString = String.valueOf(temp) + "\u00B0";

        // The power toggle is given the same resolved mode, including the myauto case.
        powerToggles.get(which).setMode(mode);

        switch (mode) {
            case cool:
                // The mode's colour is used only while the aircon is on; when off, the off colour
                // is used.
                if (AirconSupport.isAirconOn()) {
                    setTextColorFromRes(tempText, R.color.cool);
                } else {
                    setTextColorFromRes(tempText, R.color.mode_off_gradient_start);
                }

                tempText.setText(modeString);
                tempText.setVisibility(View.VISIBLE);
                modeTextView.setVisibility(View.INVISIBLE);
                break;

            case heat:
                if (AirconSupport.isAirconOn()) {
                    setTextColorFromRes(tempText, R.color.heat);
                } else {
                    setTextColorFromRes(tempText, R.color.mode_off_gradient_start);
                }

                tempText.setText(modeString);
                tempText.setVisibility(View.VISIBLE);
                modeTextView.setVisibility(View.INVISIBLE);
                
                break;

            case dry:
                if (AirconSupport.isDryTemperatureControlAvailable()) {
                    if (AirconSupport.isAirconOn()) {
                        setTextColorFromRes(tempText, R.color.dry);
                    } else {
                        setTextColorFromRes(tempText, R.color.mode_off_gradient_start);
                    }

                    tempText.setText(modeString);
                    tempText.setVisibility(View.VISIBLE);
                    modeTextView.setVisibility(View.INVISIBLE);
                } else {
                    modeString = "dry";

                    if (AirconSupport.isAirconOn()) {
                        setTextColorFromRes(modeTextView, R.color.dry);
                    } else {
                        setTextColorFromRes(modeTextView, R.color.mode_off_gradient_start);
                    }

                    modeTextView.setText(modeString);
                    tempText.setVisibility(View.INVISIBLE);
                    modeTextView.setVisibility(View.VISIBLE);
                }

                break;

            case vent:
                modeString = "fan";

                if (AirconSupport.isAirconOn()) {
                    setTextColorFromRes(modeTextView, R.color.fan);
                } else {
                    setTextColorFromRes(modeTextView, R.color.mode_off_gradient_start);
                }

                modeTextView.setText(modeString);
                tempText.setVisibility(View.INVISIBLE);
                modeTextView.setVisibility(View.VISIBLE);
                
                break;
        }

        // The night-mode icon wins over climate control, and either icon hides both text views set
        // by the switch above.
        if (AirconSupport.isQuietNightModeEnabledFor(uid) && AirconSupport.isQuietNightModeRunningFor(uid)) {
            modeImage.setVisibility(View.VISIBLE);
            tempText.setVisibility(View.INVISIBLE);
            modeTextView.setVisibility(View.INVISIBLE);
            modeImage.setImageResource(R.drawable.nightmode);
        } else if (AirconSupport.isClimateControlModeRunningFor(uid)) {
            modeImage.setVisibility(View.VISIBLE);
            tempText.setVisibility(View.INVISIBLE);
            modeTextView.setVisibility(View.INVISIBLE);
            modeImage.setImageResource(R.drawable.climate_control);
        } else {
            modeImage.setVisibility(View.INVISIBLE);
        }

        //store is a singleton so need to reset the uid
        store.setSelectedAirconKey(null);
    }

    /**
     * Each time help is shown, it sets a plain WebViewClient (so the page opens inside this
     * WebView) and reloads the page. Hiding uses GONE, which releases its space.
     */
    private void setHelpVisible(boolean visible) {
        if (visible) {
            String url = "file:///android_asset/aircon_home_help.html";
            Log.d(TAG,url);
            helpWebView.setWebViewClient(new WebViewClient());
            helpWebView.loadUrl(url);
            helpWebView.setVisibility(View.VISIBLE);
        } else {
            helpWebView.setVisibility(View.GONE);
        }
    }

    private void setTextColorFromRes(TextView view, int colorId) {
        // Passing a null theme resolves the colour without theme attributes.
        view.setTextColor(ResourcesCompat.getColor(getResources(),colorId, null));
    }

    /**
     * Package-level access to the log tag.
     */
    static String getLogTag() {
        return TAG;
    }
}
