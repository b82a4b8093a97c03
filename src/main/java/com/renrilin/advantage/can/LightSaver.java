package com.renrilin.advantage.can;

import android.content.Context;

import com.renrilin.advantage.model.MasterData;

/**
 * Stores the wall tablet's lights, light groups and alarms (the myLights part of the master data).
 */
public class LightSaver {
    private static LightSaver instance;

    private LightSaver() {
    }

    public static synchronized LightSaver getInstance() {
        if (instance == null) {
            instance = new LightSaver();
        }
        return instance;
    }

    /**
     * @return the stored JSON
     */
    public String save(Context context, MasterData md) {
        return AppDataStore.saveSection(context, "myLights", md.myLights);
    }
}
