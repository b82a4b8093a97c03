/*
 * Lets the installer pick how many zones the system has, using buttons for one to ten, and writes
 * the choice into the commissioning data taken from the launching intent. onCreate caps the range
 * at eight for the listed system types when fresh air is reported off or on. It then wires up the
 * buttons to that cap and highlights the current count through selectZones. Each zone click moves
 * the highlight and stores the count; Next hands the data to the constant-zone screen and Back
 * returns it to the launch screen. The data object sits in a static field shared by every
 * instance.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.AirconData.FreshAirStatus;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSNumZones extends ConfigActivity {
	/**
	 * Indexed by zone count, so slot 0 stays unused and slots 1 to 10 hold the ten buttons.
	 */
	private final Button[] zoneButtons = new Button[11];
	private static CommissioningData commissioningData = null;
	Integer selectedZones;
	Integer maxZones;

	
	/**
	 * Activity onCreate(). Called when the activity starts.
	 * 
	 * @param savedInstanceState
	 *            Activity state data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsnum_zones);
		commissioningData = (CommissioningData) getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		zoneButtons[1] = (Button) findViewById(R.id.button1Zone);
		zoneButtons[2] = (Button) findViewById(R.id.button2Zones);
		zoneButtons[3] = (Button) findViewById(R.id.button3Zones);
		zoneButtons[4] = (Button) findViewById(R.id.button4Zones);
		zoneButtons[5] = (Button) findViewById(R.id.button5Zones);
		zoneButtons[6] = (Button) findViewById(R.id.button6Zones);
		zoneButtons[7] = (Button) findViewById(R.id.button7Zones);
		zoneButtons[8] = (Button) findViewById(R.id.button8Zones);
		zoneButtons[9] = (Button) findViewById(R.id.button9Zones);
		zoneButtons[10] = (Button) findViewById(R.id.button10Zones);
		// Clamped to 8 below for fresh-air systems. The clamp moves both the highlight and
		// numZonesWanted.
		selectedZones = commissioningData.numZonesWanted;
		
        // The eight-zone cap applies only to these system type names; any other type keeps all
        // ten.
        if (commissioningData.systemType.equals("MyAir5i") || commissioningData.systemType.equals("MyAir5") || 
        	commissioningData.systemType.equals("MyAir4") || commissioningData.systemType.equals("MyAir4i") || 
        	commissioningData.systemType.equals("e-zone") || commissioningData.systemType.equals("e-zonei") || 
        	commissioningData.systemType.equals("anywAiR")) {
	        // Fresh air off and on both mean the unit is fitted; other states such as none leave
	        // ten zones. Example: a stored count of 10 with state off becomes 8 in both
	        // selectedZones and the data.
	        if (commissioningData.freshAirState==FreshAirStatus.off || commissioningData.freshAirState==FreshAirStatus.on) {
	        	// when fresh air or heat recovery are installed only show up to eight zones
	        	maxZones = 8;
	        	if (commissioningData.numZonesWanted>8) {
	        		selectedZones = 8;
	        		commissioningData.numZonesWanted = 8;
	        	}	       
	    	} else {
	    		// no fresh air installed, so all ten zones are available
	    		maxZones = 10;
	    	}  		    	
        } else {
        	// other system types offer all ten zones
        	maxZones = 10;
        }
        
		// Buttons above maxZones get no click listener, so with a cap of eight, buttons 9 and 10
		// cannot change the count.
		for (Integer i=1; i<=maxZones; i++){
			zoneButtons[i].setOnClickListener(this);
			// In VAMS mode each label is shifted down by two, so button 3 reads "1" and button 10
			// reads "8", and buttons 1 and 2 are removed from the layout.
			if (AppUtils.isVams()) {
				zoneButtons[i].setText(String.valueOf(i-2));
		        if (i<=2) {
					zoneButtons[i].setVisibility(View.GONE);
				}
			}
		}

		Button backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(this);

		Button nextButton = (Button) findViewById(R.id.buttonDoneNext);
		nextButton.setOnClickListener(this);

		// Must run after maxZones is set, because selectZones clears highlights up to that bound.
		selectZones(selectedZones);
		ImageView IDimageView = (ImageView) findViewById(R.id.ivSystemID);
        String imageFileName = "id"+commissioningData.systemRFID;
        // getIdentifier returns 0 when no drawable named "id" plus the RFID exists, and the image
        // view then keeps its layout default.
        Integer image_upd_id = getResources().
                getIdentifier(imageFileName, "drawable", getBaseContext().getPackageName());
        if (image_upd_id != 0) {
	         IDimageView.setImageResource(image_upd_id);
        }
	}    

	/**
	 * Action when clicking on the buttons
	 * 
	 * @param v
	 *            the clicked button (view)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			launchFromActivity(ActivityTSLaunch.class, commissioningData);
			break;
		case R.id.buttonDoneNext:
			// Set before launching so the flag is part of the data handed to the next screen.
			commissioningData.zoneNamesLowestFirst = true;
			launchFromActivity(ActivityTSNumConstants.class, commissioningData);
			break;
		case R.id.button1Zone:
			selectZones(1);
			commissioningData.numZonesWanted=1;
			break;
		case R.id.button2Zones:
			selectZones(2);
			commissioningData.numZonesWanted=2;
			break;
		case R.id.button3Zones:
			selectZones(3);
			commissioningData.numZonesWanted=3;
			break;
		case R.id.button4Zones:
			selectZones(4);
			commissioningData.numZonesWanted=4;
			break;
		case R.id.button5Zones:
			selectZones(5);
			commissioningData.numZonesWanted=5;
			break;
		case R.id.button6Zones:
			selectZones(6);
			commissioningData.numZonesWanted=6;
			break;
		case R.id.button7Zones:
			selectZones(7);
			commissioningData.numZonesWanted=7;
			break;
		case R.id.button8Zones:
			selectZones(8);
			commissioningData.numZonesWanted=8;
			break;
		case R.id.button9Zones:
			selectZones(9);
			commissioningData.numZonesWanted=9;
			break;
		case R.id.button10Zones:
			selectZones(10);
			commissioningData.numZonesWanted=10;
			break;
		}
	}
	
	/**
	 * Clears the highlights up to maxZones, sets the visibility of buttons 9 and 10 for the listed
	 * system types, then highlights button num. num must be between 1 and 10 or the array access
	 * throws.
	 */
	void selectZones(Integer num) {
		for (Integer i=1; i<=maxZones; i++) {
			zoneButtons[i].setSelected(false);
		}
		zoneButtons[9] = (Button) findViewById(R.id.button9Zones);
		zoneButtons[10] = (Button) findViewById(R.id.button10Zones);
        if (commissioningData.systemType.equals("MyAir5i") || commissioningData.systemType.equals("MyAir5") || 
            	commissioningData.systemType.equals("MyAir4") || commissioningData.systemType.equals("MyAir4i") || 
            	commissioningData.systemType.equals("e-zone") || commissioningData.systemType.equals("e-zonei") || 
            	commissioningData.systemType.equals("anywAiR")) {
    		// INVISIBLE hides the two buttons but keeps their layout space; other system types
    		// leave their visibility untouched.
    		if (commissioningData.freshAirState==FreshAirStatus.off || commissioningData.freshAirState==FreshAirStatus.on) {
	        	// when fresh air or heat recovery are installed only show up to eight zones
    			zoneButtons[9].setVisibility(View.INVISIBLE);
    			zoneButtons[10].setVisibility(View.INVISIBLE);  		    	
	    	} else {
			    zoneButtons[9].setVisibility(View.VISIBLE);
			    zoneButtons[10].setVisibility(View.VISIBLE);  		
    		}
        }
		zoneButtons[num].setSelected(true);
	}

}
