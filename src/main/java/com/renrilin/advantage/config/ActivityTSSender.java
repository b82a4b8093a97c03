package com.renrilin.advantage.config;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconData.ActivationAction;
import com.renrilin.advantage.model.AirconData.FreshAirStatus;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Transmit the selected zone config. Display progress of 
 * transmission but nothing else for simplicity
 */
public class ActivityTSSender extends BaseActivity implements View.OnClickListener {
	private Button failedButton; // show hide when complete or failed
	private ProgressBar progressBar;
	private CommissioningData commissioningData;

	/**
	 * Activity onCreate(). Called when the activity starts.
	 * 
	 * @param savedInstanceState
	 *            Activity state data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tssender);		
		commissioningData = (CommissioningData) getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
				
		failedButton = (Button) findViewById(R.id.buttonFailed);
		failedButton.setOnClickListener(this);
		failedButton.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		SendTask sendTask = new SendTask();
		// doInBackground reads the data again from this array, and onPostExecute uses
		// commissioningData to pick the next screen.
		sendTask.execute(new CommissioningData[] {commissioningData});
	}

	/**
	 * Inner class to do most of activities work Send commands to controller and
	 * see if a response is sent back within the timeout period.
	 */
	private class SendTask extends AsyncTask<CommissioningData, Integer, Boolean> {
		
	    /**
	     * Method that starts on background. Here we are connecting and
	     * sending the data.
	     * 
	     * @param data
	     *            commissioning data that is going to be sent
	     * @return boolean Result of the transaction
	     */
		@Override
		protected Boolean doInBackground(CommissioningData... data) {
			Boolean simulate = false;
			String uid = null;
			commissioningData = data[0];

			// launch the polling service here if required
			publishProgress(1);
			startPolling();
			startPolling();
			// Polling is started first and stopped again when the service is not installed.
			if (!HardwareDetector.isAaserviceInstalled(getBaseContext())) {
				stopPolling();
			}

			publishProgress(5);
			// Holds the MasterStore lock for the whole push, so other users of the store wait
			// until every zone has been sent.
			synchronized (MasterStore.class) {
				MasterStore masterStore = MasterStore.getInstance();
				AirconData airconData = masterStore.getSelectedAircon();
				if (airconData == null) {
					// With no selected aircon nothing is sent, and the failed button is shown.
					return false;
				}
				uid = airconData.info.uid;
				AirconData airconDataNew;
				ZoneData newZone;
				Integer z;

				switch (commissioningData.operationType) {
				case TS_ZONE_BALANCING:
				case TS_WIZARD:
					if (uid != null) {
						airconDataNew = new AirconData(uid);
						airconDataNew.info.noOfZones = commissioningData.numZonesWanted;
						airconDataNew.info.noOfConstants = commissioningData.numConstantZonesWanted;
						// constantZones is read from index 1. Up to three constants fill constant1
						// to constant3, and unused slots are sent as 0.
						if (commissioningData.numConstantZonesWanted>=1) {
							airconDataNew.info.constant1 = (commissioningData.constantZones[1]);
						} else {
							airconDataNew.info.constant1 = (0);
						}
						if (commissioningData.numConstantZonesWanted>=2) {
							airconDataNew.info.constant2 = (commissioningData.constantZones[2]);
						} else {
							airconDataNew.info.constant2 = (0);
						}
						if (commissioningData.numConstantZonesWanted>=3) {
							airconDataNew.info.constant3 = (commissioningData.constantZones[3]);
						} else {
							airconDataNew.info.constant3 = (0);
						}
						masterStore.setLogoDetails(getApplicationContext(), commissioningData.dealerLogoNumber, commissioningData.dealerPhoneNumber);
						// If the zone count drops below the current myZone, myZone is reset to 0
						// so it cannot point at a removed zone.
						if (commissioningData.numZonesWanted<commissioningData.myZoneNumber) {
							airconDataNew.info.myZone = (0);
						}
						if (isCancelled()) {
							return false;
						}
						masterStore.pushAircon(asActivity(),airconDataNew);
						masterStore.pushSystem(asActivity());
						// notify listeners that the system data was updated
						Intent systemDataUpdateIntent = new Intent("com.renrilin.advantage.systemDataUpdate");
						LocalBroadcastManager.getInstance(asActivity()).sendBroadcast(systemDataUpdateIntent);
					} else {
						return false;
					}
					publishProgress(10);

					if (isCancelled()) {
						return false;
					}

					publishProgress(25);
					if (isCancelled()) {
						return false;
					}

					// rebuild each zone
					for (z = 1; z <= commissioningData.numZonesWanted; z++) {
						if (uid != null) {
							airconDataNew = new AirconData(uid);
						} else {
							return false;
						}
						newZone = new ZoneData(z);
						// zoneMaxDamper and zoneMinDamper are indexed by zone number from 1.
						newZone.maxDamper = commissioningData.zoneMaxDamper[z];
						newZone.minDamper = commissioningData.zoneMinDamper[z];
						airconDataNew.zones.put(newZone.getZoneKey(), newZone);
						masterStore.pushAircon(asActivity(), airconDataNew);
						// report progress for each zone sent
						publishProgress(40 + z);
						if (isCancelled()) {
							return false;
						}
					}
					break;
					
				case TS_ACTIVATION:
					if (isCancelled()) {
						return false;
					}
					AirconSupport.sendActivationCode(asActivity(), commissioningData.activationCode1, ActivationAction.setNewCode);
					break;
					
				case TS_FRESHAIR_STATE:
					if (uid != null) {
						airconDataNew = new AirconData(uid);
					} else {
						return false;
					}
					// Any state other than none or off is sent as on.
					// Only the board's reply sets the store, so the wait below reports success once the
					// board has taken the new state.
					switch (commissioningData.freshAirState) {
					case none:
						airconDataNew.info.freshAirStatus = FreshAirStatus.none;
						break;
					case off:
						airconDataNew.info.freshAirStatus = FreshAirStatus.off;
						break;
					default:
						airconDataNew.info.freshAirStatus = FreshAirStatus.on;
						break;
					}
					masterStore.pushAircon(asActivity(),airconDataNew);
					break;

				}
			}
		
			publishProgress(50);

			// real or simulated
			simulate = commissioningData.demoMode;
			// wait for confirmation of successful reception up to 500ms*50
			for (Integer counter = 0; counter < 50; counter++) {
				// Success once the store shows what was sent, which only the board's reply puts there.
				if (simulate || isConfigTaken()) {
					if (isCancelled()) {
						return false;
					} else {
						publishProgress(100);
						SystemClock.sleep(500L);
						return true;
					}
				} else {
					// also kick a new request to test active successful communication
					if (isCancelled()) {
						return false;
					} else {
						SystemClock.sleep(500L);
						publishProgress(counter + 50);
						if (!HardwareDetector.isAaserviceInstalled(asActivity())) AppUtils.sendRequest(getBaseContext(), "getSystemData", "");
					}
				}
			}
			publishProgress(100);
			return false;
		}// End of method doInBackground

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
		}

		/**
		 * A method to process the result If success send to the next screen else
		 * show the failed button
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			stopTasks();
			// The wizard returns to the launch screen and the other operations return to the
			// advanced menu.
			if (success) {
				// launch the next activity here
				switch (commissioningData.operationType) {
				case TS_WIZARD:
					ConfigActivity.launchActivity(asActivity(), ActivityTSLaunch.class, commissioningData);
					break;
				default: // all other operation types, TS_ACTUAL_TEMPERATURE_STATE included
					ConfigActivity.launchActivity(asActivity(), ActivityTSAdvancedMenu.class, commissioningData);
					break;
				}
			} else {
				progressBar.setVisibility(View.GONE);
				failedButton.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * implement to disable back button while here 
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing while sending or after a failure; only the failed button leads away.
		return;
	}

	/**
	 * Action for failed button. Return to the main activity.
	 * 
	 * @param v
	 *            the clicked button (view)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonFailed:
			ConfigActivity.launchActivity(this, ActivityMain.class, commissioningData);
			break;
		}
	}

	/** True when the selected aircon in the store shows the config sent (types with nothing sent: false). */
	private boolean isConfigTaken() {
		synchronized (MasterStore.class) {
			AirconData aircon = MasterStore.getInstance().getSelectedAircon();
			if (aircon == null) return false;
			switch (commissioningData.operationType) {
			case TS_ACTIVATION:
				return aircon.info.activationCodeStatus == AirconData.ActivationCodeStatus.codeEnabled;
			case TS_FRESHAIR_STATE:
				FreshAirStatus sent = commissioningData.freshAirState == FreshAirStatus.none || commissioningData.freshAirState == FreshAirStatus.off ? commissioningData.freshAirState : FreshAirStatus.on;
				return aircon.info.freshAirStatus == sent;
			case TS_WIZARD:
			case TS_ZONE_BALANCING:
				if (!commissioningData.numZonesWanted.equals(aircon.info.noOfZones) || !commissioningData.numConstantZonesWanted.equals(aircon.info.noOfConstants)) return false;
				for (int z = 1; z <= commissioningData.numZonesWanted; z++) {
					ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(z));
					Integer min = commissioningData.zoneMinDamper[z], max = commissioningData.zoneMaxDamper[z];
					if (zone == null || (min != null && !min.equals(zone.minDamper)) || (max != null && !max.equals(zone.maxDamper))) return false;
				}
				return true;
			default:
				return false;
			}
		}
	}

	/** a return path to this activity */
	private Activity asActivity() {
		return this;
	}

}
