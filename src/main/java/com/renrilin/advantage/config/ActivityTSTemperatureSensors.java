/*
 * Shows the status of up to ten zone temperature sensors as styled buttons, plus an image for the
 * system RF id. onCreate fills the buttons once from the commissioning data passed in the intent.
 * While the activity is resumed, a local broadcast receiver refreshes single zones or the system
 * id from ZoneHelper and AirconSupport as updates arrive. The receiver holds the activity weakly
 * and is registered in onResume and unregistered in onPause, alongside startPolling and stopTasks.
 * The commissioning data sits in a static field that updateZoneButton and refreshZone read, so
 * onCreate must set it before either runs.
 */
package com.renrilin.advantage.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ZoneHelper;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class ActivityTSTemperatureSensors extends BaseActivity implements View.OnClickListener{
	private static final String TAG = ActivityTSTemperatureSensors.class.getSimpleName();

	/**
	 * Static, so it is shared across instances and overwritten from the intent on every onCreate.
	 */
	private static CommissioningData _dataTSCommissioning; // reference to shared commissioning data

    /**
     * Eleven slots so zone numbers 1 to 10 index directly; slot 0 is never assigned.
     */
    private final Button[] _zoneButton = new Button[11];
    
    private Integer _systemRfId;
    private ImageView _systemIdImage;
    private final SensorDataReceiver _receiver = new SensorDataReceiver(this);

    private static class SensorDataReceiver extends BroadcastReceiver {
        /**
         * Weak reference so a late broadcast does not keep a finished activity alive; onReceive
         * does nothing once the activity is collected.
         */
        private final WeakReference<ActivityTSTemperatureSensors> _activityRef;

        SensorDataReceiver(ActivityTSTemperatureSensors activity) {
            _activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityTSTemperatureSensors activity = _activityRef.get();
            if (activity == null) return;
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            switch (action) {
                case "com.renrilin.advantage.systemDataUpdate":
                    Log.d("zoneDataUpdate", "systemData changed - updating");
                    activity.refreshSystemId();
                    break;
                case "com.renrilin.advantage.zoneDataUpdate":
                    Log.d("zoneDataUpdate", "zoneData changed - updating");
                    // A missing zoneNumber defaults to 0, which the range check drops along with
                    // anything above 10, matching the button slots 1 to 10.
                    int zoneIndex = intent.getIntExtra("zoneNumber", 0);
                    if (zoneIndex > 0 && zoneIndex <= 10) {
                        activity.refreshZone(zoneIndex);
                    }
                    break;
            }
        }
    }
		
	/**
	 * Builds a two-line label. The first line is the zone name (VAMS-mapped, or "index : name"),
	 * with the RF strength appended in dev mode. The second line is the warning text, sized by its
	 * length and coloured by its content. Example: index 3, name Lounge, non-VAMS, not dev mode
	 * gives "3 : Lounge" at 25 dip, a newline, then the warning.
	 */
	private void updateZoneButton(int index, String zoneName, String warning, Integer rfStrength) {	
		_zoneButton[index].setVisibility(View.VISIBLE);

		SpannableStringBuilder summary = new SpannableStringBuilder();

		String zoneDisplayText = AppUtils.isVams()
				? zoneDisplayName(zoneName)
				: index + " : " + zoneName;
		
		SpannableString str1= new SpannableString(zoneDisplayText);

		// Dev mode shrinks the name to 15 dip, the same size as the RF suffix appended below.
		if(_dataTSCommissioning.devMode){
			str1.setSpan(new AbsoluteSizeSpan(15, true), 0, str1.length(), 0);
		} else {
			str1.setSpan(new AbsoluteSizeSpan(25, true), 0, str1.length(), 0);
		}		
		summary.append(str1);

		if(_dataTSCommissioning.devMode){
			// rfStrength is an Integer, so a null value is concatenated as the text null.
			SpannableString t2= new SpannableString(" [RF: " + rfStrength + "]");
			t2.setSpan(new AbsoluteSizeSpan(15, true), 0, t2.length(), 0);
			summary.append(t2);
		}			
		
		summary.append("\n");
		SpannableString text = new SpannableString(warning);
		// Warnings longer than 20 characters drop to 22 dip; 20 or fewer stay at 25 dip.
		if(warning.length() > 20){
			text.setSpan(new AbsoluteSizeSpan(22,true), 0, text.length(), 0);
		} else {
			text.setSpan(new AbsoluteSizeSpan(25,true), 0, text.length(), 0);
		}
		// Any warning containing OK anywhere, including an OK followed by appended motion text, is
		// green; every other text, such as battery or sensor errors, is orange.
		if(warning.contains("OK")){
			text.setSpan(new ForegroundColorSpan(Color.GREEN), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			text.setSpan(new ForegroundColorSpan(Color.parseColor("#FFff6600")), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		summary.append(text);
		_zoneButton[index].setText(summary, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Recomputes one zone's status from live ZoneHelper data rather than from the intent's
	 * warnings. The status is chosen by priority: error bit 1 gives the battery warning, else bit
	 * 0 gives the sensor error, else OK. Motion config 1, 20, 21 or 22 then appends its text, and
	 * other values append nothing. Dev mode further appends the measured and set temperatures.
	 */
	void refreshZone(int zoneIndex){
		// Only zones of type 2 get a button; any other type hides it.
		if(!ZoneHelper.getZoneType(zoneIndex).equals(2)){
			_zoneButton[zoneIndex].setVisibility(View.INVISIBLE);
			return;
		}

		// Example: with numZonesWanted 4, zone 6 stays hidden unless error bit 1 is set, in which
		// case it is shown with the battery warning.
		if (zoneIndex > _dataTSCommissioning.numZonesWanted && !ZoneHelper.hasErrorBit1(zoneIndex)) {
			_zoneButton[zoneIndex].setVisibility(View.INVISIBLE);
			return;
		}

		String sensorSummary;
		if (ZoneHelper.hasErrorBit1(zoneIndex)) {
			sensorSummary = getResources().getString(R.string.tsCheckBatteryWarning);
		} else if (ZoneHelper.hasErrorBit0(zoneIndex)) {
			sensorSummary = getResources().getString(R.string.tsSensorErrorLong);
		} else {
			sensorSummary = getResources().getString(R.string.tsSensorOK);
		}

		Integer motionCfg = ZoneHelper.getMotionCfg(zoneIndex);

		if(motionCfg == 1){
			sensorSummary = sensorSummary + ", " + getResources().getString(R.string.zoneMotionDisabledString);
		} else if (motionCfg == 20){
			sensorSummary = sensorSummary + ", " + getResources().getString(R.string.zoneMotionDetectedString);
		} else if (motionCfg == 21){
			sensorSummary = sensorSummary + ", " + getResources().getString(R.string.zoneMotionStage1String);
		} else if (motionCfg == 22){
			sensorSummary = sensorSummary + ", " + getResources().getString(R.string.zoneMotionStage2String);
		}

		if(_dataTSCommissioning.devMode){
			sensorSummary = sensorSummary + ", " + ZoneHelper.getMeasuredTemp(zoneIndex) + " [set" + ZoneHelper.getSetTemp(zoneIndex) + "]";
		}

		updateZoneButton(zoneIndex, ZoneHelper.getZoneName(zoneIndex), sensorSummary, ZoneHelper.getRssi(zoneIndex));
	}

	@Override
	public void onClick(View view) {
        if(view.getId() == R.id.buttonBack){
	        // Back returns to the advanced menu, passing the same commissioning data on.
	        ConfigActivity.launchActivity(this, ActivityTSAdvancedMenu.class,_dataTSCommissioning);
        }
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tstemperature_sensors);
				
		Button bBack = (Button) this.findViewById(R.id.buttonBack);
		bBack.setOnClickListener(this);
		
	    // assign for reuse
		_zoneButton[1] = (Button) this.findViewById(R.id.button1Zone);
		_zoneButton[2] = (Button) this.findViewById(R.id.button2Zones);
		_zoneButton[3] = (Button) this.findViewById(R.id.button3Zones);
		_zoneButton[4] = (Button) this.findViewById(R.id.button4Zones);
		_zoneButton[5] = (Button) this.findViewById(R.id.button5Zones);
		_zoneButton[6] = (Button) this.findViewById(R.id.button6Zones);
		_zoneButton[7] = (Button) this.findViewById(R.id.button7Zones);
		_zoneButton[8] = (Button) this.findViewById(R.id.button8Zones);
		_zoneButton[9] = (Button) this.findViewById(R.id.button9Zones);
		_zoneButton[10] = (Button) this.findViewById(R.id.button10Zones);
		
		_systemIdImage = this.findViewById(R.id.ivSystemID);
		
		_dataTSCommissioning = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
		
		// hide all first then selectively show those that we will use

		for(Integer i=1; i <= 10; i++){
			_zoneButton[i].setVisibility(View.INVISIBLE);
		}
		
		if(_dataTSCommissioning!=null){
			Log.d(TAG, "DBG dataTSCommissioning not null");
	        for(Integer i=1; i <= _dataTSCommissioning.numZonesWanted; i++){
	 	        // Only zones with a non-empty warning string get a button; the data arrays are
	 	        // indexed from 1, like the buttons.
	 	        if(!_dataTSCommissioning.zoneSensorWarning[i].equals("")){
	 	      		updateZoneButton(i,_dataTSCommissioning.zoneNames[i], _dataTSCommissioning.zoneSensorWarning[i], _dataTSCommissioning.rfStrength[i]);
			    }
	        }
	        _systemRfId = _dataTSCommissioning.systemRFID;
	        // Builds a drawable name such as id5 for system id 5. getIdentifier returns 0 when no
	        // drawable has that name, and the image is then left unchanged.
	        String mDrawableName = "id" + _systemRfId;
	        int resID = this.getResources().getIdentifier(mDrawableName, "drawable", getBaseContext().getPackageName());
            if(resID != 0) { 
            	_systemIdImage.setImageResource(resID);
            } 
		      
		} else {
			Log.d(TAG, "DBG dataTSCommissioning null");
		}	

	}
	@Override
	protected  void onPause() {
		super.onPause();	
		// unhook from receiving data updates
		try{
			// Any IllegalArgumentException from unregistering is logged rather than propagated, so
			// stopTasks still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
		} catch (IllegalArgumentException e) {		
			AppUtils.logException(e);
		}
		stopTasks();
	}
		
	@Override
	protected  void onResume() {
		super.onResume();
		// hook into receiving updates
		IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
		filter.addAction("com.renrilin.advantage.zoneDataUpdate");
		LocalBroadcastManager.getInstance(this).registerReceiver(_receiver, filter);		
		startPolling();
	}

    /**
     * Uses the live id from AirconSupport rather than the intent's systemRFID, with the same
     * drawable lookup as onCreate.
     */
    void refreshSystemId() {
        _systemRfId = AirconSupport.getRfSysId();
        String mDrawableName = "id" + _systemRfId;
        int resID = this.getResources().getIdentifier(mDrawableName, "drawable", getBaseContext().getPackageName());
        if (resID != 0) {
            _systemIdImage.setImageResource(resID);
        }
    }

    /**
     * Maps zone-1 and zone0, compared trimmed and ignoring case, to localized labels; every other
     * name is returned unchanged and untrimmed.
     */
    private String zoneDisplayName(String rawZoneName) {
        if (rawZoneName.trim().equalsIgnoreCase("zone-1")) {
            return getString(R.string.advanced_temp_sensor_ras_label);
        }
        if (rawZoneName.trim().equalsIgnoreCase("zone0")) {
            return getString(R.string.advanced_temp_sensor_sas_label);
        }
        return rawZoneName;
    }
}
