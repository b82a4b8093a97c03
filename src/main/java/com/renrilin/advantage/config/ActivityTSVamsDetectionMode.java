/*
 * Lets the user pick VAMS detection mode 1 or 2, highlights the chosen button, and saves the
 * choice only when Done is pressed. The starting value is read from FeatureGate.vamsDetectionMode
 * on create, and the mode buttons change only the local detectionMode field. Done writes that
 * field to both the AppSettings operation mode and the feature gate, then returns to the advanced
 * menu with the same commissioning data.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSVamsDetectionMode extends ConfigActivity {
	private Button detectionMode1Button;
	private Button detectionMode2Button;

	private int detectionMode;

	/**
	 * Static, overwritten from the intent on each create and passed back unchanged to the advanced
	 * menu.
	 */
	private static CommissioningData dataTSCommissioning; // reference to shared commissioning data

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tsvamsdetectionmode);		

		dataTSCommissioning = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
		detectionMode1Button = (Button) this.findViewById(R.id.buttonDetectionMode1);
		detectionMode1Button.setOnClickListener(this);
		detectionMode2Button = (Button) this.findViewById(R.id.buttonDetectionMode2);
		detectionMode2Button.setOnClickListener(this);
		Button bBack = (Button) this.findViewById(R.id.buttonBack);
		bBack.setOnClickListener(this);
		
		Button bDoneNext =  (Button) this.findViewById(R.id.buttonDoneNext);
		bDoneNext.setOnClickListener(this);

		// Any stored value other than 2 shows mode 1 as selected, and detectionMode is set to 1 to
		// match.
		detectionMode = FeatureGate.vamsDetectionMode.get();

		if(detectionMode == 2){ 
			detectionMode2Button.setBackgroundResource(R.drawable.as_button);
			detectionMode1Button.setBackgroundResource(R.drawable.as_button_dark_grey);
		} else {
			detectionMode = 1;
			detectionMode2Button.setBackgroundResource(R.drawable.as_button_dark_grey);
			detectionMode1Button.setBackgroundResource(R.drawable.as_button);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		// Selecting a mode only changes the highlight and the field; nothing is saved until Done,
		// so Back leaves the stored mode as it was.
		case R.id.buttonDetectionMode1:
			detectionMode1Button.setBackgroundResource(R.drawable.as_button); 
			detectionMode2Button.setBackgroundResource(R.drawable.as_button_dark_grey);	
			detectionMode = 1;
			break;

		case R.id.buttonDetectionMode2:
			detectionMode1Button.setBackgroundResource(R.drawable.as_button_dark_grey); 
			detectionMode2Button.setBackgroundResource(R.drawable.as_button);
			detectionMode = 2;
			break;

		case R.id.buttonBack:
			launchFromActivity(ActivityTSAdvancedMenu.class,dataTSCommissioning); // need to pass original dataTSCommissioning
			break;
			
		case R.id.buttonDoneNext:
			// The same value goes to both stores, so they agree after Done; the log records which
			// mode was written.
			AppSettings.setOperationMode(this, detectionMode);
			FeatureGate.vamsDetectionMode.set(detectionMode);
			Log.d("TsVamsDetectionMode", "OnClick - Detection mode set to : " + detectionMode);
			launchFromActivity(ActivityTSAdvancedMenu.class,dataTSCommissioning); // need to pass original dataTSCommissioning
			break;
		}
	}	
}
