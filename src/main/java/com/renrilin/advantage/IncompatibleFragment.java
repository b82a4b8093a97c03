/*
 * Explains on each resume why the app cannot run with the detected system, using data read from
 * the shared MasterStore to fill the title, prompt, help and store-button views. The first branch
 * runs when the service is not installed and this is not a MyPlace touch screen running the myair5
 * package. It shows a touch-screen error code, or it maps the system type to a store link and a
 * message. The other branch spells out the app, system and device types, or lists cable checks
 * when the type is unknown. The link chosen here is opened when the store button is clicked.
 */
package com.renrilin.advantage;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.packages.DeviceType;
import com.renrilin.advantage.zone10.R;

public class IncompatibleFragment extends BaseFragment implements View.OnClickListener {
private LinearLayout appStoreButtonLayout;
private TextView promptText;
private TextView titleText;
private ImageView appLogo;
private TextView helpText;
private String storeUrl;

@Override
 public void onResume() {
	super.onResume();

	// work out best message to provide
	String message = null;

	if (!HardwareDetector.isAaserviceInstalled(getActivity()) &&
			(!DeviceType.isMyPlaceTsp() || !ActivityMain.getAppPackageName().contains("myair5"))) {
		// MasterStore is read under its class lock so these reads do not interleave with other
		// code that locks the same class.
		synchronized (MasterStore.class) {
			MasterStore master = MasterStore.getInstance();

			// A known error code becomes the title, with an incompatible-app suffix for AA128 and
			// AA129; help text and the store button are then hidden.
			if (master.masterData.system.tspErrorCode != null && HardwareDetector.isAaserviceInstalled(getContext())) {
				message = AppUtils.getErrorCode(getContext());

				if (master.masterData.system.tspErrorCode.equals(TspErrorCode.AA128) || master.masterData.system.tspErrorCode.equals(TspErrorCode.AA129)) {
					message = AppUtils.getErrorCode(getContext()) + "\nincompatible App";
				}

				titleText.setText(message);
				promptText.setText("Please check your wall mounted touch screen for further information.");

				helpText.setVisibility(View.GONE);
				appStoreButtonLayout.setVisibility(View.GONE);
			} else {
				String systemName = "";
				// Exact matches are tested before substring ones, so "zone10" and "zone10e" map to
				// different apps, while any type containing "MyAir4", such as "MyAir4i", takes the
				// MyAir4 link.
				if (master.getSysType() != null) {
					if (master.getSysType().equals("MyAir3")) {
						storeUrl = "details?id=com.renrilin.advantage.myair3";
						systemName = "MyAir3";
					} else if (master.getSysType().equals("zone10")) {
						storeUrl = "details?id=com.renrilin.advantage.zone10bw";
						systemName = "zone10";
					} else if (master.getSysType().equals("zone10e")) {
						storeUrl = "details?id=com.renrilin.advantage.zone10";
						systemName = "zone10e";
					} else if (master.getSysType().contains("MyAir4")) {
						storeUrl = "details?id=com.renrilin.advantage.myair4";
						systemName = "MyAir4";
					} else if (master.getSysType().contains("MyAir5") || master.getSysType().equals("CB ZL")) {
						storeUrl = "details?id=com.renrilin.advantage.myair5";
						systemName = "MyPlace";
					} else if (master.getSysType().contains( "e-zone")) {
						storeUrl = "details?id=com.renrilin.advantage.ezone";
						systemName = "e-zone";
					} else if (master.getSysType().contains( "anywAiR")) {
						storeUrl = "details?id=com.dair.anywair";
						systemName = "anywAiR";
					} else if (master.getSysType().equals("MyAir1") || master.getSysType().equals("MyAir2")) {
						storeUrl = "details?id=advantage.air.myair";
						systemName = "MyAir";
					} else if (master.getSysType().equals("vams")) {
						// vams assigns no link and hides the store button; the vams message is set
						// below.
						systemName = "vams";
						appStoreButtonLayout.setVisibility(View.GONE);
					} else {
						// Unrecognised or null types get a publisher search link and an empty
						// name, and the empty name selects the unable-to-determine message.
						storeUrl = "search?q=pub:Advantage%20Air";
						systemName = "";
					}
				} else {
					storeUrl = "search?q=pub:Advantage%20Air";
					systemName = "";
				}

				// A zone10 system seen from a zone10 package shows the logo and a resource message
				// instead of the title.
				if (systemName.equals("zone10") && ActivityMain.getAppPackageName().contains("zone10")) {
					titleText.setVisibility(View.INVISIBLE);
					appLogo.setVisibility(View.VISIBLE);

					helpText.setVisibility(View.VISIBLE);
					promptText.setText(R.string.incompatibleZone10SystemDetectedOnZone10eAppMessageString);
				} else if (systemName.isEmpty()) {
					message = "unable to determine system type";

					titleText.setVisibility(View.INVISIBLE);
					promptText.setText(message);

					helpText.setVisibility(View.GONE);
					appStoreButtonLayout.setVisibility(View.GONE);
				} else if (systemName.equals("vams")) {
					promptText.setText("This App is not compatible with your system.");

					helpText.setVisibility(View.GONE);
					appStoreButtonLayout.setVisibility(View.GONE);
				} else if (systemName.equals("MyPlace") && DeviceType.isMyPlaceTsp()) {
					promptText.setText("This wall mounted touch screen is not compatible with your system.");

					helpText.setVisibility(View.GONE);
					appStoreButtonLayout.setVisibility(View.GONE);
				} else {
					// Any other named system gets the formatted instruction naming it, and the
					// store button stays visible.
					message = getString(R.string.incompatInstructionString, systemName);

					titleText.setVisibility(View.VISIBLE);
					appLogo.setVisibility(View.GONE);

					helpText.setVisibility(View.INVISIBLE);
					promptText.setText(message);
				}
			}
		}
	} else {
		synchronized (MasterStore.class) {
			MasterStore master = MasterStore.getInstance();
			// A null type is treated as empty so the unknown-type path below is taken.
			String shouldBeSystemType = master.getSysType();
			if (shouldBeSystemType == null) {
				shouldBeSystemType = "";
			}

			if (!shouldBeSystemType.isEmpty()) {
				String appType = "";
				String systemType = "";
				String deviceType = "";

				// The app type comes from the package name, and any package matching none of these
				// checks counts as zone10e.
				if (ActivityMain.getAppPackageName().contains("myair4")) {
					appType = "MyAir4";
				} else if (ActivityMain.getAppPackageName().contains("ezone")) {
					appType = "e-zone";
				} else if (ActivityMain.getAppPackageName().contains("myair5")) {
					appType = "MyPlace";
				} else if (ActivityMain.getAppPackageName().contains("vams")) {
					appType = "VAMS";
				} else if (ActivityMain.getAppPackageName().contains("anywair")) {
					appType = "anywAiR";
				} else {
					appType = "zone10e";
				}

				// map the reported system type to its display name
				if (shouldBeSystemType.equals("MyAir5")) {
					// The reported type is mapped to a display name, and unlisted types pass
					// through unchanged.
					systemType = "MyPlace";
				} else if (shouldBeSystemType.equals("e-zonei")) {
					systemType = "e-zone";
				} else if (shouldBeSystemType.equals("MyAir4i")) {
					systemType = "MyAir4";
				} else if (shouldBeSystemType.equals("anywAiR")) {
					systemType = "anywAiR";
				} else {
					systemType = shouldBeSystemType;
				}

				// 7-inch and MyPlace screens report 7. Tablets are told apart by model name. Any
				// other device leaves the type empty.
				if (DeviceType.isMyPlaceTsp() || DeviceType.isSevenInchTsp() || DeviceType.isSevenInchTspAlt() || DeviceType.isSevenInchTspLegacy() || DeviceType.isSevenInchTspBasic()) {
					deviceType = "7";
				} else if (DeviceType.isTabletTsp()) {
					if (Build.MODEL.contains("PIC10")) {
						deviceType = "10";
					} else if (Build.MODEL.contains("SM-T")) {
						deviceType = "S";
					} else {
						deviceType = "8";
					}
				}

				// API 26 and higher get a more detailed message
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From API 26 the title uses the AA129T label and the message lists the
					// touch-screen type. Older versions use AA128T and ask the user to replace the
					// app.
					titleText.setText(AppUtils.sanitizeLabel("AA129T") + "\nincompatible App");

					message = "This App does not match your system.\nApp: " + appType + "\n";
					message += "CB: " + systemType + "\n";
					message += "TSP type: " + deviceType + "\n";
					message += "\nYou can call us for advice on 1300 000 000";
				} else {
					titleText.setText(AppUtils.sanitizeLabel("AA128T") + "\nincompatible system");

					message = "This App does not match your system.\nApp: " + appType + "\n";
					message += "System type: " + systemType + "\n";
					message += "Please delete this App and download the correct App for your system.\nYou can call us for advice on 1300 000 000";
				}

				promptText.setText(message);

				appStoreButtonLayout.setVisibility(View.GONE);
				helpText.setVisibility(View.GONE);
			} else {
				if ( master.masterData.system.tspErrorCode != null) {
					// Only codes AA123 to AA127 set the title; any other non-null code leaves the
					// title unchanged.
					if ( master.masterData.system.tspErrorCode.equals(TspErrorCode.AA123) ||
							master.masterData.system.tspErrorCode.equals(TspErrorCode.AA124) ||
							master.masterData.system.tspErrorCode.equals(TspErrorCode.AA125) ||
							master.masterData.system.tspErrorCode.equals(TspErrorCode.AA126) ||
							master.masterData.system.tspErrorCode.equals(TspErrorCode.AA127)) {
						titleText.setText(AppUtils.getErrorCode(getContext()));
					}
				} else {
					titleText.setText("");
				}

				promptText.setText("unable to determine system type\ncheck cable from CB to aircon\ncheck cable from CB to TSP\ncheck your Apps are up to date");

				helpText.setVisibility(View.GONE);
				appStoreButtonLayout.setVisibility(View.GONE);
			}

		}
	}

	// Runs after either branch, so a missing system type is always reported along with the store
	// contents exported as JSON.
	synchronized (MasterStore.class) {
		MasterStore m = MasterStore.getInstance();

		if (m.getSysType() == null) {
			String json = m.masterData.generateJSONStringForExport();
			AppUtils.reportException(new RuntimeException("FragmentInCompatible - systemType is null! - onAAHardware: " + HardwareDetector.isAaserviceInstalled(getContext()) + " - json: " + json));
		}
	}
}

@Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	View rootView = inflater.inflate(R.layout.fragment_incompatible, container, false);
	// The fields bound here are the views that onResume fills in.
	if (rootView != null) {
	
		// Get the widgets reference view the xml layout file
	
		ImageView playStoreButton =  (ImageView) rootView.findViewById(R.id.imgPlayStoreButtton);
		playStoreButton.setOnClickListener(this);
		playStoreButton.setSoundEffectsEnabled(true);
	
		promptText = (TextView) rootView.findViewById(R.id.tvWrongAppPromptString);
		titleText = (TextView) rootView.findViewById(R.id.tvTitleString);
		appLogo = (ImageView) rootView.findViewById(R.id.ivAppLogo);
		helpText = (TextView) rootView.findViewById(R.id.tvForHelpString);
		appStoreButtonLayout = (LinearLayout) rootView.findViewById(R.id.llAppStoreButton);
	}
	return rootView;
}

@Override
 public void onClick(View v) {
	 if (v.getId() == R.id.imgPlayStoreButtton) {
		 String finalStoreUrl = "market://" + storeUrl;
		 final Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.setData(Uri.parse(finalStoreUrl));
		 // CLEAR_TOP is set so that, if the store activity is already in the task, the activities
		 // above it are closed instead of a duplicate being stacked.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);
	 }
 }
 }
