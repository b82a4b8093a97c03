package com.renrilin.advantage.can;

import android.content.Context;

/**
 * Saves the wall tablet's whole master data; done each time a backup is requested from the
 * companion service.
 */
public class CanSettings {
    private static CanSettings instance;
    private final Context context;

    private CanSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CanSettings getInstance(Context context) {
        if (instance == null) {
            instance = new CanSettings(context);
        }
        return instance;
    }

    public void save() {
        synchronized (AppDataStore.class) {
            SystemUpdater.getInstance(context).saveMasterData(context, AppDataStore.load(context));
        }
    }
}
