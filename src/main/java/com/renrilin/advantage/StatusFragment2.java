/*
 * Abstract base for status screens. Subclasses supply the dealer name and phone, and both must be
 * non-null because they are dereferenced. Subclasses must call initViews with the inflated layout
 * before onResume, because updateStatus uses the views and the helpText that it sets. While the
 * fragment is resumed, a weakly held receiver rebuilds the status text, warning icon and dealer
 * logo on each system or zone data broadcast. Clicks open the advanced screens or, without the
 * service app, offer to clear paired remote systems. A runnable gathers commissioning data and
 * opens the technician password screen, retrying every 100 ms until the data looks ready.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ZoneHelper;
import com.renrilin.advantage.config.ActivityTSPassword;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class StatusFragment2 extends BaseFragment implements View.OnClickListener {

    /**
     * Fixed when initViews runs, from the orientation and locale at that time, and appended to the
     * status text when there is an error or no dealer phone.
     */
    private String helpText;

    private ImageView warningIcon;
    private ImageView dealerLogoView;
    private TextView statusText;
    protected Dialog pairingDialog;

    private CommissioningData commissioningData;
    private final Handler handler = new Handler();

    private final StatusReceiver statusReceiver = new StatusReceiver(this);

    private static final String TAG = StatusFragment2.class.getSimpleName();

    protected abstract String getDealerName();
    protected abstract String getPhoneNumber();


    /**
     * Works in order: error status line, dealer logo, phone formatting, then the closing action
     * line. It returns early if initViews has not yet set the views.
     */
    private void updateStatus() {
        if (statusText == null)
            return;

        String txtStatus = "";
        boolean hasStatus=false;
        // A non-empty error code shows the warning icon and starts the text with "Status <code>.",
        // followed by a blank line. So txtStatus is non-empty only when there is an error.
        if (!AppUtils.getErrorCode(getContext()).isEmpty()) {
            warningIcon.setVisibility(View.VISIBLE);
            txtStatus = "Status " + AppUtils.getErrorCode(getContext()) + ".\n\n";
            hasStatus = true;
        } else {
            warningIcon.setVisibility(View.GONE);
            hasStatus = false;
        }
        //For dealer logos - logos installed to match 'system settings - dealer'
        String dName = getDealerName();
        // The logo is shown only when the service or config package is detected, there is no error
        // status, and a dealer name is set. Otherwise it is made INVISIBLE, which keeps its layout
        // space.
        if ((HardwareDetector.isAaserviceInstalled(getContext()) || HardwareDetector.isAaconfigPresent(getContext())) &&
                !hasStatus && !dName.isEmpty()) {
            int id = new com.renrilin.advantage.packages.CommonFuncs().getDealerLogoId(getContext(), dName);
            // An id of 0 means no logo resource matched the dealer name, so the view is hidden.
            if (id != 0) {
                try {
                    Drawable dLogo = ResourcesCompat.getDrawable(getResources(), id, null);
                    if (dLogo != null) {
                        // mutate gives this drawable its own state, so setting alpha does not
                        // change other users of the same cached resource.
                        dLogo.mutate().setAlpha(255);
                        dealerLogoView.setImageDrawable(dLogo);
                        dealerLogoView.setVisibility(View.VISIBLE);
                    }
                } catch (Resources.NotFoundException ex) {
                    AppUtils.logException(ex, "Cannot find the requested dealer logo - " + dName);
                }
            } else {
                dealerLogoView.setVisibility(View.INVISIBLE);
            }
        } else {
            dealerLogoView.setVisibility(View.INVISIBLE);
        }

        String txtDealerPhone = "";
        String helpPhone = getPhoneNumber();
        // Ten digits starting "04" are grouped 4-3-3, for example "0412345678" gives "0412 345
        // 678". Other ten-digit numbers are grouped 2-4-4, for example "0298765432" gives "02 9876
        // 5432". Eight digits are grouped 4-4, for example "98765432" gives "9876 5432". Any other
        // non-empty length is shown unchanged.
        if (helpPhone.length() == 10) {
            if (helpPhone.substring(0, 2).equals("04")) {
                txtDealerPhone = helpPhone.substring(0, 4) + " " +
                        helpPhone.substring(4, 7) + " " +
                        helpPhone.substring(7, 10);
            } else {
                txtDealerPhone = helpPhone.substring(0, 2) + " " +
                        helpPhone.substring(2, 6) + " " +
                        helpPhone.substring(6, 10);
            }
        } else if (helpPhone.length() == 8) {
            txtDealerPhone = helpPhone.substring(0, 4) + " " +
                    helpPhone.substring(4, 8);
        } else if (helpPhone.length() != 0) {
            txtDealerPhone = helpPhone;
        }

        // With no phone: if there is no error, the text is the service prompt plus "."; otherwise
        // helpText follows the status. With a phone: if there is no error, the text is the service
        // prompt plus ": " and the number; otherwise helpText follows the status.
        if (helpPhone.length() == 0) {
            if (txtStatus.length() == 0) {
                txtStatus += getResources().getString(R.string.serviceMyPlaceAndMyLightsActionString) + ".";
            } else {
                txtStatus += helpText;
            }
        } else {
            if (txtStatus.length() == 0) {
                txtStatus += getResources().getString(R.string.serviceMyPlaceAndMyLightsActionString) + ": " + txtDealerPhone;
            } else {
                // An all-zero number such as "0000 0000" fails this pattern because of its spaces,
                // while an unformatted all-zero number of another length matches.
                if (hasStatus || txtDealerPhone.matches("[0]+")) {
                    txtStatus += helpText;
                } else {
                    txtStatus += getResources().getString(R.string.helpDealerActionString) + ": " + txtDealerPhone;
                }
            }
        }

        statusText.setText(txtStatus);
        // Makes any web addresses in the built text clickable.
        Linkify.addLinks(statusText, Linkify.WEB_URLS);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException ex) {
            com.renrilin.advantage.AppUtils.logException(ex);
        }
        // Dismissing the dialog and clearing the field makes its button handlers do nothing if
        // they fire later.
        if (pairingDialog != null) {
            pairingDialog.dismiss();
            pairingDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes at once because broadcasts sent while paused were not received.
        updateStatus();

        //Establish receivers for state changes to system or zone data
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonAdvInfo) {
            AppUtils.forwardToMain(getActivity(), "FragmentAdvanced", 0);
        } else if (id == R.id.buttonAdvancedSetup) {
            // Passes the current BaseActivity.statusText value along with the navigation.
            AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0, BaseActivity.statusText.get());

        } else if (id == R.id.remote_access) {
            // Without the service app the button is labelled as clearing systems (see initViews),
            // so it asks for confirmation instead of navigating.
            if (HardwareDetector.isAaserviceInstalled(getContext())) {
                AppUtils.forwardToMain(getActivity(), "FragmentRemoteAccess", 0);
            } else {
                pairingDialog = AppUtils.showClearSystemDialog(v.getContext(), getContext().getString(R.string.notice_remove_paired_device));
                Button buttonYes = pairingDialog.findViewById(R.id.deleteYes);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against the dialog already being dismissed by onPause.
                        if (pairingDialog != null) {
                            // Clears the stored remote systems and sets FirebaseComms.started
                            // before the instance id is deleted.
                            RemoteSystemStore.getInstance(getContext()).clearRemoteSystems(getContext());
                            FirebaseComms.started.set(true);
                            //Delete the firebase instance id on a background thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        FirebaseInstanceId.getInstance().deleteInstanceId();
                                    } catch (IOException e) {
                                        CommonFuncs.reportFatalError(e, "Failed to delete firebase instanceId");
                                    }
                                }
                            }).start();
                            pairingDialog.dismiss();
                            pairingDialog = null;
                        }
                    }
                });
                Button buttonNo = pairingDialog.findViewById(R.id.deleteCancel);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pairingDialog != null) {
                            pairingDialog.dismiss();
                            pairingDialog = null;
                        }
                    }
                });

            }
        }
    }

    /**
     * Looks up the status views and sets up the button listeners.
     */
    public void initViews(View view) {
        Button AdvInfoButton = view.findViewById(R.id.buttonAdvInfo);
        AdvInfoButton.setOnClickListener(this);

        statusText = view.findViewById(R.id.txt_status_description);
        warningIcon = view.findViewById(R.id.warningExclamation);
        dealerLogoView = view.findViewById(R.id.dealer_logo);

        Button remoteAccessButton = view.findViewById(R.id.remote_access);
        remoteAccessButton.setOnClickListener(this);

        Button advSetupButton = view.findViewById(R.id.buttonAdvancedSetup);
        // Because && binds tighter than ||, the button is active when the service app is
        // installed, or when the package name lacks "zone10" and BaseActivity.statusText contains
        // "FragmentAircon". Otherwise it is hidden but keeps its space.
        if (HardwareDetector.isAaserviceInstalled(getContext()) ||  !ActivityMain.getAppPackageName().contains("zone10")  &&
                BaseActivity.statusText.get().contains("FragmentAircon")) {
            advSetupButton.setOnClickListener(this);
        } else {
            advSetupButton.setVisibility(View.INVISIBLE);
        }

        Button closeButton = view.findViewById(R.id.closeAppButton);
        // Not every layout has this button. It sends the user to the home screen with a launcher
        // intent and does not finish the activity.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        if (!HardwareDetector.isAaserviceInstalled(getActivity())) {
            remoteAccessButton.setText(R.string.clearSystemsString);
        } else {
            remoteAccessButton.setText(R.string.remoteAccessString);
        }

        //The help text is set differently depending on the orientation.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            helpText = getResources().getString(R.string.helpFromAAActionString);
        } else {
            helpText = getResources().getString(R.string.helpFromAAActionStringPortrait);
        }
        // Appends one of two phone strings, chosen by AppUtils.isCountryCode for the device
        // locale's country.
        helpText += AppUtils.isCountryCode(getContext().getResources().getConfiguration().locale.getCountry()) ?
                getResources().getString(R.string.phoneForNotInAustralia) : getResources().getString(R.string.phoneInAustralia);
    }

    /**
     * Reuses a single CommissioningData across runs and creates it on first use, so slots not
     * rewritten keep values from earlier runs.
     */
    private final Runnable openTechScreenTask = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "DBG runnable openTechScreen");

            if (commissioningData == null)
                commissioningData = new CommissioningData();    //Create a new one

            synchronized (MasterStore.class) { //Ensure consistent read of data while it is modified. The synchronized applies to all MasterStore objects.
                MasterStore master = MasterStore.getInstance();
                // The address, id and system type are read together under the lock, so they come
                // from one consistent state.
                commissioningData.ipAddress =master.wifiIpAddress;
                commissioningData.macAddress =master.masterData.system.mid;
                commissioningData.systemType =master.getSysType();

            }
            commissioningData.numZonesWanted = AirconSupport.getNoOfZones();
            commissioningData.activationCodeStatus = AirconSupport.getActivationCodeStatus();

            commissioningData.numConstantZonesWanted = AirconSupport.getNoOfConstants();
            commissioningData.dealerPhoneNumber = AirconSupport.getDealerPhoneNumber();
            commissioningData.dealerLogoNumber = AirconSupport.getLogoPin();

            commissioningData.systemRFID = AirconSupport.getRfSysId();
            commissioningData.constantZones[1] = AirconSupport.getConstant1();
            commissioningData.constantZones[2] = AirconSupport.getConstant2();
            commissioningData.constantZones[3] = AirconSupport.getConstant3();
            commissioningData.demoMode = AirconSupport.isDemoMode();
            commissioningData.myZoneNumber = AirconSupport.getMyZone();
            commissioningData.freshAirState = AirconSupport.getFreshAirStatus();
            commissioningData.showMeasuredTemp = AirconSupport.getShowMeasuredTemp();
            // Zone arrays are indexed from 1. Missing zones are skipped, so their slots keep
            // whatever they held before.
            for (Integer i = 1; i <= commissioningData.numZonesWanted; i++) {
                if (ZoneHelper.isZoneMissing(i))
                    continue;

                commissioningData.zoneNames[i] = ZoneHelper.getZoneName(i);
                commissioningData.zoneMinDamper[i] = ZoneHelper.getMinDamper(i);
                commissioningData.zoneMaxDamper[i] = ZoneHelper.getMaxDamper(i);
                commissioningData.zoneSensorWarning[i] = "";
                // Only zones of type 2 get a sensor summary. Error bit 1 (low battery) takes
                // precedence over bit 0 (sensor error). A motion setting of 1, 20, 21 or 22
                // appends its matching string, and any other value appends nothing.
                if (ZoneHelper.getZoneType(i) == 2) {
                    if (ZoneHelper.hasErrorBit1(i)) {
                        commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsLowBatteryWarning);
                    } else if (ZoneHelper.hasErrorBit0(i)) {
                        commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorErrorLong);
                    } else {
                        commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorOK);
                    }
                    commissioningData.rfStrength[i] = ZoneHelper.getRssi(i);
                    if (ZoneHelper.getMotionCfg(i).equals(1)) {
                        commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDisabledString);
                    } else if (ZoneHelper.getMotionCfg(i).equals(20)) {
                        commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDetectedString);
                    } else if (ZoneHelper.getMotionCfg(i).equals(21)) {
                        commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage1String);
                    } else if (ZoneHelper.getMotionCfg(i).equals(22)) {
                        commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage2String);
                    }
                    if (commissioningData.devMode) {
                        commissioningData.zoneSensorWarning[i] += ", " + ZoneHelper.getMeasuredTemp(i) + " [set" + ZoneHelper.getSetTemp(i) + "]";
                    }
                }
            }

            // Slots above the wanted count, up to 10, get default names and a 0 to 100 damper
            // range, so the arrays need at least 11 elements. Example: with 6 zones wanted, zones
            // 7 to 10 are filled this way.
            for (Integer i = commissioningData.numZonesWanted + 1; i <= 10; i++) {
                commissioningData.zoneNames[i] = "ZONE " + i;
                commissioningData.zoneMinDamper[i] = 0;
                commissioningData.zoneMaxDamper[i] = 100;
                commissioningData.zoneSensorWarning[i] = "";
            }


            commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;
            commissioningData.dateYear = 2014;
            commissioningData.dateMonth = 10;
            commissioningData.dateDay = 1;
            commissioningData.hours = 12;
            commissioningData.minutes = 30;
            commissioningData.dateDOW = 3;


            // The screen opens only once the last wanted zone has a name. Example: with 4 zones
            // wanted and zone 4 reported missing on the first run, slot 4 is still null, so the
            // task reposts itself after 100 ms and rereads all the data. With 0 zones wanted, it
            // checks slot 0, which this code never sets.
            if (commissioningData.zoneNames[commissioningData.numZonesWanted] != null) {
                Intent myIntent = new Intent(getActivity().getBaseContext(), ActivityTSPassword.class);
                myIntent.putExtra("com.renrilin.advantage.COMMISSIONING_DATA", commissioningData);
                startActivity(myIntent);
            } else {
                handler.postDelayed(openTechScreenTask, 100);
            }

        }
    };

    /**
     * Both actions lead to the same full status rebuild. A weak reference lets a pending broadcast
     * find the fragment gone and do nothing.
     */
    protected static class StatusReceiver extends BroadcastReceiver {
        private WeakReference<StatusFragment2> activityRef;

        public StatusReceiver(StatusFragment2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final StatusFragment2 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(TAG, "dataSystemData changed - updating");
                        activity.updateStatus();
                        break;
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(TAG, "zoneData changed - updating");
                        activity.updateStatus();
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }
}
