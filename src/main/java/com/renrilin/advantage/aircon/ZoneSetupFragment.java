/*
 * Runs the zone setup screen: a grid of up to ten zone tiles showing each zone's name, sensor
 * pairing icon, warning mark and a temporary press indicator. onCreateView binds every tile into
 * sparse arrays keyed by zone number 1–10. onResume registers a local broadcast receiver and lays
 * out the zones; the receiver refreshes one zone, re-lays the grid when the zone count changes, or
 * flashes a zone's press icon for three seconds when a sensor pairing message names its sensor
 * UID. Tapping a zone stores its number in MasterStore.storedValue and forwards to the rename
 * screen. Tapping a warning either forwards to aircon setup or opens an error dialog that closes
 * itself after two minutes. onPause dismisses any dialog and unregisters the receiver.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All click handling for the back button, zone buttons and warning icons goes through the single
 * onClick below, dispatched by view id.
 */
public class ZoneSetupFragment extends BaseFragment implements View.OnClickListener
{
    private static final String TAG = ZoneSetupFragment.class.getSimpleName();
    /**
     * Each array is keyed by zone number 1 to 10 and filled by bindZoneViews. updateZones and
     * updateZone look tiles up with get(), so all ten must be bound before either runs.
     */
    private final SparseArray<ConstraintLayout> zoneLayouts = new SparseArray<>();
    private final SparseArray<Button> zoneButtons = new SparseArray<>();
    private final SparseArray<ImageView> warningIcons = new SparseArray<>();
    private final SparseArray<ImageView> pairingStatusIcons = new SparseArray<>();
    private final SparseArray<ImageView> pressStatusIcons = new SparseArray<>();
    /**
     * One hide task per zone, created once, so a pending hide can be cancelled by passing the same
     * instance to removeCallbacks.
     */
    private final SparseArray<HideIconRunnable> hideTasks = new SparseArray<>();
    private final SetupReceiver receiver = new SetupReceiver(this);
    /**
     * Replaced in updateZones and compared by the receiver on system data changes to decide
     * whether the grid needs a new layout.
     */
    private int zoneCount = 10;              // number of zones (starts at the maximum)
    private Dialog dialog;
    private Timer timer;
    /**
     * Set when an error dialog is shown. Cleared by onResume, onPause and the two-minute dismiss
     * timer, whichever comes first.
     */
    private boolean dialogShowing = false;

    /**
     * Gives the static receiver class the fragment's log tag.
     */
    static String getLogTag() {
        return TAG;
    }

    // Android lifecycle onCreateView
    // --------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // init
        zoneLayouts.clear();
        zoneButtons.clear();
        warningIcons.clear();
        pairingStatusIcons.clear();
        // attachToRoot is false because the fragment returns the view for the framework to attach.
        View v = inflater.inflate(R.layout.fragment_zone_setup,
                container, false);
        v.findViewById(R.id.btnBack).setOnClickListener(this);

        // title text
        TextView titleTxt = v.findViewById(R.id.titleTxt);

        // The sensor-ID title is used only when both the auto-fan check and the service check
        // pass.
        if ( AirconSupport.isAutoFanAvailableAa() && HardwareDetector.isAaserviceInstalled(getContext()) ) {
            // sensor ID model
            titleTxt.setText(R.string.zoneSetupStringWithSysIdSensor);
        } else {
            // normal model
            titleTxt.setText(R.string.zoneSetupString);
        }

        // setup one zone
        // also initialize variables
        //  zoneLayouts - stores zone button layout details by key zone#
        //  zoneButtons - stores zone button details by key zone#
        //  warningIcons - store image view for exclamation warning field by key zone#
        //  hideTasks - store the runnables for timeout on hiding pairing state icon
        bindZoneViews(v, 1, R.id.zone_1);
        bindZoneViews(v, 2, R.id.zone_2);
        bindZoneViews(v, 3, R.id.zone_3);
        bindZoneViews(v, 4, R.id.zone_4);
        bindZoneViews(v, 5, R.id.zone_5);
        bindZoneViews(v, 6, R.id.zone_6);
        bindZoneViews(v, 7, R.id.zone_7);
        bindZoneViews(v, 8, R.id.zone_8);
        bindZoneViews(v, 9, R.id.zone_9);
        bindZoneViews(v, 10, R.id.zone_10);

        return v;
    }

    /**
     * Each tile repeats the same child ids, so every lookup is scoped to that tile's layout. The
     * zone number stored as a tag is how onClick learns which zone was tapped. The pairing and
     * press icons get tags but no click listener.
     */
    private void bindZoneViews(View parent, int zoneNumber, int rootId)
    {
        ConstraintLayout zoneLayout = parent.findViewById(rootId);
        zoneLayouts.append(zoneNumber, zoneLayout);

        Button button = zoneLayout.findViewById(R.id.zoneButton);
        button.setTag(zoneNumber);
        button.setOnClickListener(this);
        zoneButtons.append(zoneNumber, button);

        ImageView warning = zoneLayout.findViewById(R.id.zoneWarningExclamation);
        warning.setTag(zoneNumber);
        warning.setOnClickListener(this);
        warningIcons.append(zoneNumber, warning);

        ImageView pressStatus = zoneLayout.findViewById(R.id.zoneSensorPairButtonPressStatusImage);
        pressStatus.setTag(zoneNumber);
        pressStatusIcons.append(zoneNumber, pressStatus);

        ImageView pairingStatus = zoneLayout.findViewById(R.id.zoneSensorPairingStatusImage);
        pairingStatus.setTag(zoneNumber);
        pairingStatusIcons.append(zoneNumber, pairingStatus);

        HideIconRunnable hideIconTask = new HideIconRunnable(pressStatus);
        hideTasks.append(zoneNumber, hideIconTask);
    }

    /**
     * Worked layouts: with zoneCount 5, zones 1–5 are shown, zone 6 is an invisible placeholder
     * keeping the grid balanced, and zones 7–10 are gone. With zoneCount 4 there is no
     * placeholder, and zones 5–10 are gone. In VAMS mode, zones 1 and 2 are hidden and not
     * refreshed.
     */
    private void updateZones() {
        this.zoneCount = AirconSupport.getNoOfZones();
        for (int zoneIndex = 1; zoneIndex <= 10; zoneIndex++) {
            if (zoneIndex <= zoneCount) {
                // VAMS: hide zones 1 and 2
                if (AppUtils.isVams() && (zoneIndex <= 2)) {
                    zoneLayouts.get(zoneIndex).setVisibility(View.GONE);
                } else {
                    zoneLayouts.get(zoneIndex).setVisibility(View.VISIBLE);
                    updateZone(zoneIndex);
                }
            } else if ((zoneCount % 2 != 0) && (zoneIndex == zoneCount + 1)) {
                // invisible placeholder to balance layout
                zoneLayouts.get(zoneIndex).setVisibility(View.INVISIBLE);
            } else {
                zoneLayouts.get(zoneIndex).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing zone is skipped entirely, so its tile keeps whatever name and icons it showed
     * before.
     */
    private void updateZone(final int zoneNumber)
    {
        if (!ZoneHelper.isZoneMissing(zoneNumber)) {
            // populate the zone's name and sensor status icon
            zoneButtons.get(zoneNumber).setText(ZoneHelper.getZoneName(zoneNumber));

            String sensorUID = ZoneHelper.getSensorUid(zoneNumber);
            // The paired icon needs a non-empty UID. An empty, non-null UID matches neither
            // branch, so the icon is hidden. The wired/temp icon needs a null UID and zone type 2.
            if ( (sensorUID != null) &&
                    ( !sensorUID.isEmpty() ) &&
                    ( AirconSupport.isAutoFanAvailableAa() ) &&
                    HardwareDetector.isAaserviceInstalled(getContext()) ) {
                // a sensor is paired to this zone, show the paired icon

                // update the drawable
                pairingStatusIcons.get(zoneNumber).setImageResource(R.drawable.zone_sensor_paired_svg);
                pairingStatusIcons.get(zoneNumber).setVisibility(View.VISIBLE);

            } else if ( (sensorUID == null) &&
                    ( AirconSupport.isAutoFanAvailableAa() ) &&
                    HardwareDetector.isAaserviceInstalled(getContext()) &&
                    (ZoneHelper.getZoneType(zoneNumber).equals(2)) ) {
                // no sensor UID and zone type 2, so show the wired/temp icon

                // update the drawable
                pairingStatusIcons.get(zoneNumber).setImageResource(R.drawable.zone_sensor_wired_temp_svg);
                pairingStatusIcons.get(zoneNumber).setVisibility(View.VISIBLE);

            } else {
                pairingStatusIcons.get(zoneNumber).setVisibility(View.INVISIBLE);
            }

            // check if there is a warning so we must show exclamation mark
            // else hide it.
            boolean warningFound = false;
            // A zone 1 error is not tied to this zone's number, so while it holds, every refreshed
            // zone shows the warning.
            if (AirconSupport.isZone1InError() ||
                    ZoneHelper.hasErrorBit0(zoneNumber) ||
                    ZoneHelper.hasErrorBit1(zoneNumber)) {
                warningIcons.get(zoneNumber).setVisibility(View.VISIBLE);
                warningFound = true;
            } else {
                warningIcons.get(zoneNumber).setVisibility(View.INVISIBLE);
            }
            // VAMS check
            if (AppUtils.isVams()) {
                if (FeatureGate.isEnabled()) {
                    warningIcons.get(zoneNumber).setVisibility(View.VISIBLE);
                } else {
                    if (!warningFound) {
                        warningIcons.get(zoneNumber).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    // android lifecycle
    // ---------------------------------
    @Override
    public void onResume()
    {
        // Any dialog still open is dismissed here. dialogShowing is only set after the dialog is
        // created, so dialog is non-null when it is true.
        super.onResume();

        // dismiss dialog over phone rotation
        if (dialogShowing) {
            dialogShowing = false;
            dialog.dismiss();
        }
        // listen for system data change
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        // listen for zone data change
        filter.addAction("com.renrilin.advantage.zoneDataUpdate");

        // listen for sensor pairing messages when the AA service is installed
        if ( HardwareDetector.isAaserviceInstalled(getContext()) ) {
            // Without this action, the receiver's pairing branch never runs.
            filter.addAction("com.renrilin.advantage.zoneSensorPairingMessageReceived");
        }

        // The grid is refreshed right after registering, so it reflects the store even if no
        // broadcast arrives.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        updateZones();
    }

    @Override
    public void onPause()
    {
        // Undoes what onResume set up, so each resume/pause cycle registers exactly once.
        super.onPause();

        // dismiss any open dialog
        if (dialogShowing)
        {
            dialogShowing = false;
            dialog.dismiss();
        }
        try
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException iae)
        {
            // receiver was not registered
            AppUtils.logException(iae);
        }
    }

    // button press callback
    // for zone layout
    // -------------------------
    @Override
    public void onClick(View view) {
        // The back button has no tag, so this is null for it. Zone buttons and warning icons carry
        // their zone number.
        Integer zoneNoFromClick = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.btnBack:
                AppUtils.forwardToMain(this.getActivity(), "FragmentAirconsSetup", 0);
                break;
            case R.id.zoneButton:
                // setup the zone we clicked on
                if (zoneNoFromClick != null) {
                    synchronized (MasterStore.class)
                    {
                        // jump to zones editing
                        MasterStore.getInstance().storedValue = zoneNoFromClick;
                        // show zone renaming and setup
                        AppUtils.forwardToMain(getActivity(), "FragmentZoneRenameAndSetupSensor", 0);
                    }
                }
                break;
            case R.id.zoneWarningExclamation:
                // In VAMS mode with the gate enabled, any warning tap goes to aircon setup,
                // whatever the zone's own error bits.
                if (AppUtils.isVams() && FeatureGate.isEnabled()) {
                    AppUtils.forwardToMain(this.getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                    break;
                }
                // check if we clicked on an error field
                // then we show the modal popup for 2 minutes
                if (zoneNoFromClick != null) {
                    // A zone 1 error also goes straight to aircon setup, without a dialog.
                    if (AirconSupport.isZone1InError()) {
                        // jump to aircons setup
                        AppUtils.forwardToMain(this.getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                        break;
                    }
                    String errorMessage = "";
                    String title = "";
                    // choose correct message
                    if (ZoneHelper.hasErrorBit0(zoneNoFromClick)) {
                        // temp sensor clash
                        errorMessage = HardwareDetector.isAaserviceInstalled(getContext())
                                ? AppUtils.sanitizeLabel("Error AA89 - ") : AppUtils.sanitizeLabel("Error AA88 - ");
                        title = getResources().getString(R.string.tsTempSensorClash);
                        errorMessage += getResources().getString(R.string.tsSensorErrorLong);

                    } else if (ZoneHelper.hasErrorBit1(zoneNoFromClick)) {
                        // flat battery error
                        errorMessage = HardwareDetector.isAaserviceInstalled(getContext())
                                ? AppUtils.sanitizeLabel("Error AA86 - ") : AppUtils.sanitizeLabel("Error AA85 - ");
                        title = getResources().getString(R.string.tsLowBatteryWarning);
                        errorMessage += getResources().getString(R.string.tsCheckBatteryWarning);
                    } else {
                        // no error found
                        break;
                    }

                    // A new dialog is built for every tap and replaces the field. Its OK button
                    // dismisses it but leaves dialogShowing set.
                    dialog = new Dialog(view.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.program_clash_dialog_layout);
                    Button button = (Button) dialog.findViewById(R.id.buttonOK);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View viewParam) {
                            dialog.dismiss();
                        }
                    });

                    // The transparent window background lets the layout's own shape show.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    WindowManager.LayoutParams windowManagerLayoutParams = dialog.getWindow().getAttributes();

                    TextView txtTitle = (TextView) dialog.findViewById(R.id.Message);
                    TextView txtMessage = (TextView) dialog.findViewById(R.id.renameDescription);

                    txtTitle.setText(title);
                    txtMessage.setText(errorMessage);
                    windowManagerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    // The window is shown non-focusable, given the activity's system UI
                    // visibility, and then made focusable again, so the dialog opens with the same
                    // system bar state as the activity.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialogShowing = true;
                    //Create a timer to automatically dismiss the dialog after 2 minutes
                    final Dialog shownDialog = dialog;
                    final Timer dismissTimer = new Timer();
                    timer = dismissTimer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's own thread after 120000 ms (two minutes).
                            // Cancelling the timer afterwards ends that thread after its single
                            // run.
                            if (dialogShowing && dialog == shownDialog) {
                                dialogShowing = false;
                                shownDialog.dismiss();
                            }
                            dismissTimer.cancel();
                        }
                    }, 120000L); // 2 minutes
                }
                break;

            default:
                break;

        }
    }

    /**************************************
     *          SETUP RECEIVER
     **************************************/

    // Tells the fragment to update zone layout
    // if its associated zones have changed state
    // ZONE LAYOUT
    // ---------------------------------
    private static class SetupReceiver extends BroadcastReceiver {
        /**
         * Holds the fragment only weakly. Once the fragment is collected, broadcasts are ignored.
         */
        private WeakReference<ZoneSetupFragment> fragmentRef;

        public SetupReceiver(ZoneSetupFragment frag) {
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZoneSetupFragment frag = fragmentRef.get();
            if (frag == null) return;

            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(getLogTag(),"DBG zoneData changed - updating");
                        // A missing extra defaults to 0 and, like any number above 10, skips the
                        // single-zone refresh.
                        int zoneNumber = intent.getIntExtra("zoneNumber", 0);
                        if (zoneNumber > 0 && zoneNumber <= 10) {
                            frag.updateZone(zoneNumber);
                        }
                        // In VAMS mode, the whole grid is re-laid even when the zone number was
                        // out of range.
                        if (AppUtils.isVams()) {
                            // zone visibility may have changed
                            frag.updateZones();
                        }
                        break;
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(getLogTag(), "systemData changed - updating");
                        // update number of zones in case it changed
                        Integer currentCount = AirconSupport.getNoOfZones();
                        // The grid is re-laid only when the count actually differs, for example
                        // from 6 to 8. Other system data changes leave the tiles unchanged.
                        if (frag.zoneCount != currentCount) {
                            frag.updateZones();
                        }
                        break;
                    case "com.renrilin.advantage.zoneSensorPairingMessageReceived":
                        // receive a new sensor pairing event data packet
                        // which we will react to

                        // message content
                        String airconUID = intent.getStringExtra("airconUid");
                        String sensorUID = intent.getStringExtra("sensorUid");
                        // The sensor revision is only logged.
                        int sensorMajorRev = intent.getIntExtra("sensorMajorRev", 0);

                        // Both UIDs must be present. The aircon UID is required but is not
                        // compared against the selected aircon.
                        if ( (airconUID != null) && (sensorUID != null) ) {
                            // a valid message

                            Log.d(getLogTag(), "Zone sensor pairing message received, airconUID: " + airconUID + ", sensorUID: " +
                                    sensorUID + ", sensor major rev: " + sensorMajorRev);

                            // react to the event, by showing the "antenna" status indicator that
                            // an event has occurred in one of the paired zones
                            synchronized (MasterStore.class) {
                                // MasterStore Singleton instance
                                MasterStore model = MasterStore.getInstance();

                                AirconData currentAircon = model.getSelectedAircon();

                                // for each of the zones,
                                // figure out which zone corresponds to the sensorUID that pressed pairing on

                                Integer foundZone = null;
                                // Stops at the first zone whose sensor UID equals the reported
                                // one. Its zone number then selects the press icon and the hide
                                // task.
                                for (ZoneData zone : currentAircon.zones.values()) {
                                    if ((zone.sensorUid != null) && (zone.sensorUid.equals(sensorUID))) {
                                        foundZone = zone.number;
                                        Log.d(getLogTag(), "Sensor UID: " + sensorUID + ", is used by zone " + foundZone);
                                        break;
                                    }
                                }

                                // Show the pairing antenna icon
                                if ( foundZone != null) {
                                    frag.pressStatusIcons.get(foundZone).setVisibility(View.VISIBLE);

                                    // hide the icon again after 3 seconds
                                    ActivityMain main = ActivityMain.requireInstance();
                                    if (main != null) {
                                        // cancel possibly pending previous runnable
                                        HideIconRunnable task = frag.hideTasks.get(foundZone);
                                        if (task != null) {
                                            main.handler.removeCallbacks(task);
                                        }
                                        main.handler.postDelayed(task, 3000L);
                                    }
                                }
                            }

                        } else {
                            Log.d(getLogTag(), "Error - received incomplete/invalid sensor pairing message" );
                        }
                        break;
                }
            } else {
                Log.d(getLogTag(), "Warning null intent.getAction");
            }
        }
    }

    // TASK TO RUN ON TIMER as Runnable
    // -------------------------------
    private static class HideIconRunnable implements Runnable {
        /**
         * Holds the icon only weakly, so a pending delayed post does not keep the view alive.
         */
        private WeakReference<ImageView> image;

        HideIconRunnable(ImageView ref) {
            image = new WeakReference<>(ref);
        }

        @Override
        public void run() {
                    // The icon is hidden only if it still exists. Hiding it makes it invisible
                    // rather than gone, so the tile layout does not shift.
                    ImageView ref = image.get();
                    if (ref != null) {
                        // hide the pairing "antenna" icon after some timeout
                        ref.setVisibility(View.INVISIBLE);
                    }
        }
    }
}
