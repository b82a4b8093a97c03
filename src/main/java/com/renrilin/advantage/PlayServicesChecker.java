/*
 * Checks that Google Play services can be used. It returns true only on SUCCESS and shows the
 * library's error dialog when the user can fix the problem.
 */
package com.renrilin.advantage;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker 
{
	private final static String TAG = "c";

	
	static boolean checkPlayServices(Activity activity)
	{
	    // Request code passed to the error dialog.
	    final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
	    int resultCode = availability.isGooglePlayServicesAvailable(activity);
	    
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (availability.isUserResolvableError(resultCode))
	        {
	            availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } 
	        else 
	        {
	            Log.i(TAG, "This device is not supported.");
	        }
	        // Returns false whether or not a dialog was shown.
	        return false;
	    }
	    return true;
	}

}
