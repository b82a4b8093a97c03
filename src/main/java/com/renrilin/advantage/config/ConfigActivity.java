package com.renrilin.advantage.config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;

/**
 * Base for the setup screens. Forward navigation goes through launchActivity, and hardware back
 * returns to the main menu.
 */
class ConfigActivity extends Activity implements View.OnClickListener {

	public static void launchActivity(Activity from, @SuppressWarnings("rawtypes") Class to, CommissioningData data){
		Intent intent = new Intent(from, to);
		intent.putExtra("com.renrilin.advantage.COMMISSIONING_DATA", data);
	    // If the target is already in the task, it is brought to the top and the activities above
	    // it are removed.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
		// make sure this activity no longer available in stack after navigating forward
		from.finish();
	}
	
	@Override
	public void onBackPressed() {	
		// returns to main menu
		Intent intent = new Intent(ConfigActivity.this, ActivityMain.class);
		// Demo mode is passed as the string "true", not a boolean extra.
		if(AppUtils.isDemo()) intent.putExtra("DEMO_MODE", "true");
		startActivity(intent);
		this.finish();
	}
	
    // convenience method for use by classes that extend this base
	void launchFromActivity(Class<?> targetActivity, CommissioningData data){
		launchActivity(this, targetActivity, data);
	}
	
	@Override
	public void onClick(View v) {
		// intentionally empty
	}
}
