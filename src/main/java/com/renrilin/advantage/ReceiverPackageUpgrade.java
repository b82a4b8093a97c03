/*
 * Watches for replaced packages. When Google Play services is the package replaced, it sends a
 * local closeApp broadcast for the app's own listeners to act on. Any other package is ignored.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ReceiverPackageUpgrade extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("ReceiverPackageUpgrade","onReceive");
        // A null intent, action or data URI ends handling without any effect.
        if(intent==null)
        {
            return;
        }

        final String action = intent.getAction();
        if(action!=null && action.equals(Intent.ACTION_PACKAGE_REPLACED))
        {
            final Uri data = intent.getData();
            if (data == null)
            {
                return;
            }

            // The data URI uses the package scheme, so toString gives "package:" followed by the
            // name, which is the form the case label matches.
            final String packageName = data.toString();
            if(packageName==null)
            {
                return;
            }

            switch(packageName)
            {
                case "package:com.google.android.gms":
                    // We should close the app at this stage!
                    Log.d("ReceiverPackageUpgrade","com.google.android.gms is upgraded");
                    final Intent closeIntent = new Intent("com.renrilin.advantage.closeApp");
                    // LocalBroadcastManager delivers only to receivers inside this process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(closeIntent);
                    break;
                default:
                    break;
            }
        }

    }
}
