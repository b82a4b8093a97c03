/*
 * Shows the air-conditioner setup screen and keeps its status panel current. The status panel
 * shows the aircon name, a warning icon, a status message and a dealer logo. onResume runs
 * updateStatus and registers a local-broadcast receiver, which calls updateStatus again each time
 * system, zone or aircon-count data changes; onPause unregisters it. Button taps go to onClick,
 * which forwards to other screens, shows a clear-systems dialog, or starts openTechScreenRunnable.
 * That runnable gathers the system and zone data into a CommissioningData and reposts itself until
 * the zone data is filled in, then opens the password screen with it.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.config.ActivityTSPassword;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AirconSetupFragment extends BaseFragment implements
		View.OnClickListener {

    private static final String logTag = AirconSetupFragment.class.getSimpleName();

    /**
     * Holds the clear-systems dialog while it is open; null when no dialog is open, and each
     * dismiss path resets it.
     */
    protected Dialog dialog;
    private ImageView warningIcon;
	private TextView airconNameView;
	private Button advancedSetupButton;
	private TextView statusDescription;
	/**
	 * Built once in onCreateView from the orientation and locale, then appended to the status text
	 * whenever a fault or error is shown.
	 */
	private String helpText;
	private ImageView dealerLogo;
	/**
	 * Created on the first run of openTechScreenRunnable and reused by later runs and retries, so
	 * fields set earlier stay unless they are overwritten.
	 */
	private CommissioningData commissioningData;

	/**
	 * Bound to the looper of the thread that builds the fragment; it runs openTechScreenRunnable
	 * and its delayed retries.
	 */
	private final Handler handler = new Handler();

	private final SystemDataReceiver systemDataReceiver = new SystemDataReceiver(this);

	private static class SystemDataReceiver extends BroadcastReceiver {

		/**
		 * Held weakly so the registered receiver does not keep a destroyed fragment in memory;
		 * once the fragment is collected, broadcasts are ignored.
		 */
		private WeakReference<AirconSetupFragment> activityRef;

		public SystemDataReceiver(AirconSetupFragment activity)
		{
			activityRef = new WeakReference<>(activity);
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			AirconSetupFragment activity = activityRef.get();
			if (activity == null) {
				return;
			}
			String intentAction = intent.getAction();
			if (intentAction != null) {
				// All three actions handled here are the ones onResume registers; each one leads
				// to a full updateStatus.
				switch (intentAction) {
					case "com.renrilin.advantage.systemDataUpdate":
					case "com.renrilin.advantage.numberOfAirconsUpdate":
						Log.d(logTag, "dataSystemData changed - updating");
						activity.updateStatus();
						break;
					case "com.renrilin.advantage.zoneDataUpdate":
						Log.d(logTag, "zoneData changed - updating");
						activity.updateStatus();
						break;
				}
			}
			else {
				Log.d(logTag, "Warning null intent.getAction");
			}
		}
	}

	private void updateStatus() {
		// Locks on the same class as openTechScreenRunnable, so the aircon list is not read while
		// another thread changes the store.
		synchronized (MasterStore.class){
			// With more than one aircon the name row gets full button height; otherwise it shrinks
			// to padding height and is left blank.
			if(MasterStore.getInstance().masterData.aircons.size() > 1 ){
				airconNameView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_height);
				airconNameView.setText(AirconSupport.getAirconName());
			}
			else
			{
				airconNameView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_shadow_padding);
				airconNameView.setText("");
			}
		}

		String infoText = "";
		boolean aaFaultPresent = false;
		// Only the first matching source sets infoText, in this order: the aircon's own error, the
		// app error code, a zone 1 error, then any zone error.
		if (!AirconSupport.getAirconErrorMessage().isEmpty()) {
			warningIcon.setVisibility(View.VISIBLE);
			// A prefix of "AA" (or "FG" when isAnywair) counts as a fault: the text then starts
			// with "Status" instead of the unit-error label. aaFaultPresent later chooses the help
			// text over the dealer number.
			if ((!AppUtils.isAnywair() && AirconSupport.getAirconErrorMessage().startsWith("AA")) ||
					(AppUtils.isAnywair() && AirconSupport.getAirconErrorMessage().startsWith("FG"))) {
				aaFaultPresent = true;
				infoText += "Status"; // the error with "AA" is appended at the end of following text
			} else {
				infoText += getResources().getString(R.string.unitErrorString);
			}
			infoText += " " + AirconSupport.getAirconErrorMessage() + ".\n\n";
		}else if (!AppUtils.getErrorCode(getContext()).isEmpty()) {
			warningIcon.setVisibility(View.VISIBLE);
			aaFaultPresent = true;
			infoText += "Status" + " " + AppUtils.getErrorCode(getContext()) + ".\n\n"; // the error with "AA" is appended at the end of following text
		}else {
			warningIcon.setVisibility(View.GONE);
			if (AirconSupport.isZone1InError()) {       //ZONE 1 ERROR TEMP

				if (HardwareDetector.isAaserviceInstalled(getContext())) {
					warningIcon.setVisibility(View.VISIBLE);
					infoText += "Error AA83 - ";
				} else {
					warningIcon.setVisibility(View.VISIBLE);
					infoText += "Error AA82 - ";
				}
				infoText += getResources().getString(R.string.tempSensorNotConfiguredString) + "\n\n";
				aaFaultPresent = true;

			} else if (AirconSupport.hasAnyZoneError() && !(AppUtils.isVams() && FeatureGate.isEnabled())) {
				warningIcon.setVisibility(View.VISIBLE);
				infoText += getResources().getString(R.string.zoneWarningsActionString) + "\n\n";
				aaFaultPresent = true;
			}
		}

        if(AppUtils.isVams() && FeatureGate.isEnabled()){
            String msg = FeatureGate.getStatusMessage();
            if(!msg.isEmpty()){
                infoText +=  msg + "\n";
            }
        }

		String dealerLogoCode;
		if(AppUtils.isAnywair()){
			dealerLogoCode = "1234";
		}
		else{
			dealerLogoCode = AirconSupport.getLogoPin();
		}

		// The logo is shown only when the service or config is present, no fault or aircon error
		// is shown, and a logo code exists. In every other case it is hidden, but it keeps its
		// space because INVISIBLE is used.
		if ((HardwareDetector.isAaserviceInstalled(getContext()) || HardwareDetector.isAaconfigPresent(getContext()))
				&& !aaFaultPresent && AirconSupport.getAirconErrorMessage().isEmpty() && !dealerLogoCode.isEmpty()) {
			CommonFuncs commonFuncs = new CommonFuncs();
			// An id of 0 means no logo resource matched the code, so the logo is hidden.
			int logo = commonFuncs.getDealerLogoId(getContext(), dealerLogoCode);
			if (logo != 0) {
				try {
					Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), logo, null);
					if (drawable != null) {
						// mutate() gives this drawable its own state, so the alpha change does not
						// spread to other drawables loaded from the same resource.
						drawable.mutate().setAlpha(255);
						dealerLogo.setImageDrawable(drawable);
						dealerLogo.setVisibility(View.VISIBLE);
					}
				} catch (Resources.NotFoundException e) {
					Log.d(logTag, "Cannot find the requested dealer logo.");
					AppUtils.logException(e, "error getting dealer logo: " + dealerLogoCode);
				}
			} else {
				dealerLogo.setVisibility(View.INVISIBLE);
			}
		}else{
			dealerLogo.setVisibility(View.INVISIBLE);
        }

		if(AppUtils.isVams() && FeatureGate.isEnabled()){
			dealerLogo.setVisibility(View.INVISIBLE);
		}

		String displayDealerNumber;
		// Spaces are added to the dealer number by length and prefix. For example, "0400111222"
		// becomes "0400 111 222", "0211112222" becomes "02 1111 2222", and an 8-digit "11112222"
		// becomes "1111 2222". Any other length is shown unchanged.
		if (AirconSupport.getDealerPhoneNumber().length() == 10) {
			if (AirconSupport.getDealerPhoneNumber().substring(0, 2).equals("04")) {
				displayDealerNumber = AirconSupport.getDealerPhoneNumber().substring(0, 4) + " " +
						AirconSupport.getDealerPhoneNumber().substring(4, 7) + " " +
						AirconSupport.getDealerPhoneNumber().substring(7, 10);
			} else {
				displayDealerNumber = AirconSupport.getDealerPhoneNumber().substring(0, 2) + " " +
						AirconSupport.getDealerPhoneNumber().substring(2, 6) + " " +
						AirconSupport.getDealerPhoneNumber().substring(6, 10);
			}
        } else if (AirconSupport.getDealerPhoneNumber().length() == 8) {
            displayDealerNumber = AirconSupport.getDealerPhoneNumber().substring(0, 4) + " " +
                    AirconSupport.getDealerPhoneNumber().substring(4, 8);
		} else {
			if (AirconSupport.getDealerPhoneNumber().length() != 0) {
				displayDealerNumber = AirconSupport.getDealerPhoneNumber();
			} else {
				displayDealerNumber = "";
			}
		}

		String fullStatus;
		// Which text follows infoText depends on whether a dealer number exists and what infoText
		// holds. With no number, it is the service prompt if infoText is empty, or otherwise the
		// help text. With a number and empty infoText, it is the service prompt with the number. A
		// fault, or a number made only of zeros such as "0000", gives the help text. Anything else
		// gives the dealer-help prompt with the number.
		if (AirconSupport.getDealerPhoneNumber().length() == 0) {
			if (infoText.length() == 0) {
				fullStatus = infoText + getResources().getString(R.string.serviceActionString) + ".";
			} else {
				fullStatus = infoText + helpText;
			}
		} else {
			if (infoText.length() == 0) {
				fullStatus = infoText + getResources().getString(R.string.serviceActionString) + ": " + displayDealerNumber;
			} else {
				if(aaFaultPresent){
					fullStatus = infoText + helpText;
				}
				else {
					if(AirconSupport.getDealerPhoneNumber().matches("[0]+")) {
						fullStatus = infoText + helpText;
					}
					else{
						fullStatus = infoText + getResources().getString(R.string.helpDealerActionString) + ": " + displayDealerNumber;
					}
				}
			}
		}



		// For zone warnings and the two zone 1 sensor errors, the help text loses its status-codes
		// reference line and its help-desk phrase is reworded. The replacement happens only where
		// those exact strings appear.
		if(fullStatus.contains(getResources().getString(R.string.zoneWarningsActionString))
				|| fullStatus.contains("Error AA82 -") || fullStatus.contains("Error AA83 -")){
			fullStatus = fullStatus.replace("For more information please see www.climate-vendor.example/statuscodes\n", "");
			fullStatus = fullStatus.replace("Or call our help desk on",
					"Please call our help desk on");
		}
		statusDescription.setText(AppUtils.sanitizeLabel(fullStatus));
        // Runs after setText so that web addresses in the final text become clickable.
        Linkify.addLinks(statusDescription, Linkify.WEB_URLS);

	}

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed here so the dialog does not outlive the paused screen, and cleared so its
        // button handlers do nothing if tapped later.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
		try {
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(systemDataReceiver);
		}
		catch (IllegalArgumentException e) {
			AppUtils.logException(e);
		}
    }

	@Override
	public void onDestroyView() {
		// Stops a pending retry of openTechScreenRunnable so it does not run after the view is
		// torn down.
		handler.removeCallbacks(openTechScreenRunnable);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		AirconSupport.getCurrentAirconId();
		updateStatus();

		// In the zone10 package with the service installed, the advanced setup button shows only
		// when an activation code status above noCode is present. onCreateView decides whether the
		// button gets a click listener.
		if (ActivityMain.getAppPackageName().contains("zone10") && HardwareDetector.isAaserviceInstalled(getContext())) {
			if (AirconSupport.getActivationCodeStatus().getValue() > AirconData.ActivationCodeStatus.noCode.getValue()) {
				advancedSetupButton.setVisibility(View.VISIBLE);
			} else {
				advancedSetupButton.setVisibility(View.INVISIBLE);
			}
		}

		// Registered on each resume to match the unregister in onPause; these actions are the ones
		// SystemDataReceiver handles.
		IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
		intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
		intentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(systemDataReceiver, intentFilter);

	}


    @Override
    public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonZoneSetup:
				AppUtils.forwardToMain(getActivity(), "FragmentZoneSetup", 0);
				break;
			case R.id.buttonAdvInfo:
				AppUtils.forwardToMain(getActivity(), "FragmentAdvanced", 0);
				break;
			case R.id.buttonAdvancedSetup:
				// Passes the current shared status text along to the advanced setup screen.
				AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0, BaseActivity.statusText.get());
				break;
			case R.id.remote_access:

				// With the service installed, this button opens remote access. Without it, the
				// button clears the paired remote systems after the user confirms.
				if (HardwareDetector.isAaserviceInstalled(getContext())) {
					AppUtils.forwardToMain(getActivity(), "FragmentRemoteAccess", 0);
				} else {
					String msg = getContext().getString(R.string.notice_remove_paired_device);
					final View vw = view;
					// The dialog is kept in the field so the Yes/No handlers and onPause() can dismiss
					// it. Each handler checks for null, so only the first tap acts.
					dialog = AppUtils.showClearSystemDialog(vw.getContext(), msg);

					Button yesButton = dialog.findViewById(R.id.deleteYes);
					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (dialog != null) {
								RemoteSystemStore rss = RemoteSystemStore.getInstance(getContext());
								rss.clearRemoteSystems(getContext());
								//if system is cleared - delete instanceId
								new Thread(new Runnable() {
									@Override
									public void run() {
										try{
											FirebaseInstanceId.getInstance().deleteInstanceId();
										} catch (IOException e1){
											CommonFuncs.reportFatalError(e1, "Failed to delete firebase instanceId");
										}
									}
								}).start();
								dialog.dismiss();
								dialog = null;
							}
						}
					});

					Button noButton = dialog.findViewById(R.id.deleteCancel);
					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
						}
					});

				}
				break;

			case R.id.buttonTechSetup:
				restoreScreenState();
				// Posted rather than called directly, so the runnable runs after this click
				// handler returns, on the same handler that its retries use.
				handler.post(openTechScreenRunnable);
				break;

			default:
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aircon_setup,
				container, false);

		airconNameView = view.findViewById(R.id.txtAirconName);

		view.findViewById(R.id.buttonAdvInfo).setOnClickListener(this);
		Button zoneSetupButton = view.findViewById(R.id.buttonZoneSetup);
		zoneSetupButton.setOnClickListener(this);
		// The zone setup label changes when auto fan is available and the service is installed.
		if (AirconSupport.isAutoFanAvailableAa() &&
				HardwareDetector.isAaserviceInstalled(getContext())) {
			zoneSetupButton.setText(R.string.zoneSetupButtonStringWithSysIdSensor);
		}
		else{
			zoneSetupButton.setText(R.string.zoneSetupString);
		}

		statusDescription = view.findViewById(R.id.txt_status_description);
		warningIcon = view.findViewById(R.id.warningExclamation);

 		dealerLogo = view.findViewById(R.id.dealer_logo);

		Button buttonRemoteAccess = view.findViewById(R.id.remote_access);
		if (buttonRemoteAccess != null) {
			buttonRemoteAccess.setOnClickListener(this);
		}
        advancedSetupButton = view.findViewById(R.id.buttonAdvancedSetup);
        // In the zone10 package without the service, the advanced setup button is hidden and gets
        // no listener, so it can never act.
        if(!HardwareDetector.isAaserviceInstalled(getContext()) && ActivityMain.getAppPackageName().contains("zone10")) {
            advancedSetupButton.setVisibility(View.INVISIBLE);
        }
		else {
				advancedSetupButton.setOnClickListener(this);
        }

		Button buttonCloseApp = view.findViewById(R.id.closeAppButton);

		if (buttonCloseApp != null) {
			if(AppUtils.isAnywair()){
				buttonCloseApp.setVisibility(View.INVISIBLE);
			}
            // Starts the home screen in a new task. This sends the app to the background without
            // finishing any activity.
            buttonCloseApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            });
		}

		// Without the service, tech setup is removed and the remote-access button is relabelled to
		// clear systems, which matches the branch taken in onClick.
		if (!HardwareDetector.isAaserviceInstalled(getActivity())) {
			Button buttonTechSetup = view.findViewById(R.id.buttonTechSetup);
			buttonTechSetup.setVisibility(View.GONE);
			if (buttonRemoteAccess != null) {
				buttonRemoteAccess.setText(R.string.clearSystemsString);
			}
		} else {
			Button buttonTechSetup = view.findViewById(R.id.buttonTechSetup);
			buttonTechSetup.setOnClickListener(this);
			if (buttonRemoteAccess != null) {
				buttonRemoteAccess.setText(R.string.remoteAccessString);
			}
		}

		// The help text has landscape and portrait forms; it is set once here, when the view is
		// created.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			helpText = getResources().getString(R.string.helpFromAAActionString);
		} else {
			helpText = getResources().getString(R.string.helpFromAAActionStringPortrait);
		}
		// A phone line is appended to the help text, chosen by the country of the device locale.
		if (AppUtils.isCountryCode(getContext().getResources().getConfiguration().locale.getCountry())) {
			helpText += getResources().getString(R.string.phoneForNotInAustralia);
		} else {
			helpText += getResources().getString(R.string.phoneInAustralia);
		}

		if(AppUtils.isVams()){
			buttonRemoteAccess.setVisibility(View.GONE);
        }

		return view;
	}

	// Collects the current system and zone configuration and opens the tech setup screen,
	// retrying until the zone data is available.
	private final Runnable openTechScreenRunnable = new Runnable() {
		// Copies system identity under the MasterStore lock, then reads aircon settings and
		// per-zone data into commissioningData. Zone arrays are indexed from 1, and constant zones
		// use slots 1 to 3.
		@Override
		public void run() {

			Log.d(logTag, "DBG runnable openTechScreen");

			if (commissioningData == null) {
				commissioningData = new CommissioningData();
			}
			synchronized (MasterStore.class) {
				MasterStore masterStore = MasterStore.getInstance();
				commissioningData.ipAddress = masterStore.wifiIpAddress;
				commissioningData.macAddress = masterStore.masterData.system.mid;
				commissioningData.systemType = masterStore.getSysType();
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


			for (Integer i = 1; i <= commissioningData.numZonesWanted; i++) {
				// Missing zones are skipped, so their slots keep any values from an earlier run or
				// stay null.
				if (!ZoneHelper.isZoneMissing(i)) {
					commissioningData.zoneNames[i] = ZoneHelper.getZoneName(i);
					commissioningData.zoneMinDamper[i] = ZoneHelper.getMinDamper(i);
					commissioningData.zoneMaxDamper[i] = ZoneHelper.getMaxDamper(i);
					commissioningData.zoneSensorWarning[i] = "";
					// Only type 2 zones get sensor details. Low battery outranks a sensor error,
					// and otherwise the sensor reads OK. A motion setting of 1, 20, 21 or 22 adds
					// its label, and developer mode adds measured and set temperatures.
					if (ZoneHelper.getZoneType(i) == 2) {
						if (ZoneHelper.hasErrorBit1(i)) {
							commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsLowBatteryWarning);
						} else if (ZoneHelper.hasErrorBit0(i)) {
							commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorErrorLong);
						}
						else{
							commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorOK);
						}
						commissioningData.rfStrength[i] = ZoneHelper.getRssi(i);

						if(ZoneHelper.getMotionCfg(i).equals(1)){
							commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDisabledString);
						}
						else if(ZoneHelper.getMotionCfg(i).equals(20)){
							commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDetectedString);
						}
						else if(ZoneHelper.getMotionCfg(i).equals(21)) {
							commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage1String);
						}
						else if(ZoneHelper.getMotionCfg(i).equals(22)) {
							commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage2String);
						}
						if(commissioningData.devMode){
							commissioningData.zoneSensorWarning[i] += ", " + ZoneHelper.getMeasuredTemp(i) + " " + "[set" + ZoneHelper.getSetTemp(i) + "]";
						}
					}
				}
			}
			// Slots above the wanted zone count, up to zone 10, get defaults. With 6 zones wanted,
			// for example, zones 7 to 10 become "ZONE 7" to "ZONE 10" with a damper range of 0 to
			// 100 and no warning.
			for (Integer i = commissioningData.numZonesWanted + 1; i <= 10; i++) {
				commissioningData.zoneNames[i] = "ZONE " + i;
				commissioningData.zoneMinDamper[i] = 0;
				commissioningData.zoneMaxDamper[i] = 100;
				commissioningData.zoneSensorWarning[i] = "";
			}
			commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;

			commissioningData.dateYear = 2014;
			commissioningData.dateMonth = 10;
			commissioningData.dateDay = 01;
			commissioningData.hours = 12;
			commissioningData.minutes = 30;
			commissioningData.dateDOW = 3;	// wed

			// The last wanted zone's name acts as the readiness check. While it is null the
			// runnable reposts itself every 100 ms, and onDestroyView cancels any pending retry.
			if(commissioningData.zoneNames[commissioningData.numZonesWanted] != null) {

				Intent intent = new Intent(getActivity().getBaseContext(), ActivityTSPassword.class);
				intent.putExtra("com.renrilin.advantage.COMMISSIONING_DATA", commissioningData);
				startActivity(intent);
			}
			else{
				handler.postDelayed(openTechScreenRunnable, 100);
			}


		}
	};
}
