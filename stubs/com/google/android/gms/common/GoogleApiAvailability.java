/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services, a host
 * app on the device whose real check needs Google's signed app): Play services count as available
 * when package com.google.android.gms is installed and enabled. The error dialog offers to install
 * or enable that package.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {

    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GMS_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A dialog whose button opens the install page or the app settings of Play services. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        final boolean missing = errorCode == ConnectionResult.SERVICE_MISSING;
        return new AlertDialog.Builder(activity)
                .setTitle(missing ? "Get Google Play services" : "Enable Google Play services")
                .setMessage(missing ? "This app won't run without Google Play services, which are missing from your phone."
                        : "This app won't work unless you enable Google Play services.")
                .setPositiveButton(missing ? "Get Google Play services" : "Enable Google Play services",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = missing
                                        ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE))
                                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GMS_PACKAGE));
                                activity.startActivityForResult(intent, requestCode);
                            }
                        })
                .create();
    }
}
