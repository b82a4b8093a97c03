package com.renrilin.advantage.can;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded forecast files are kept: a "forecast" folder in the app's private files.
 */
public class ForecastFileStorage {

    public static File storageDir(Context context) {
        File dir = new File(context.getFilesDir(), "forecast");
        if (!dir.exists() && !dir.mkdirs()) {
            return context.getFilesDir();
        }
        return dir;
    }
}
