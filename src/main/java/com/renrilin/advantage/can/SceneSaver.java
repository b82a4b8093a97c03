/*
 * Lazily created singleton that writes the scene list of the master data to AppDataStore as its
 * own "myScenes" section.
 */
package com.renrilin.advantage.can;

import android.content.Context;

import com.renrilin.advantage.model.MasterData;

/**
 * Stores the wall tablet's scenes (the myScenes part of the master data).
 */
public class SceneSaver {
    private static SceneSaver instance;

    private SceneSaver() {
    }

    public static synchronized SceneSaver getInstance() {
        if (instance == null) {
            instance = new SceneSaver();
        }
        return instance;
    }

    /**
     * Dropping the instance only makes the next getInstance build a new one, since this class
     * holds no other state.
     */
    public static synchronized void clear() {
        instance = null;
    }

    public void save(Context context, MasterData md) {
        AppDataStore.saveSection(context, "myScenes", md.myScenes);
    }
}
