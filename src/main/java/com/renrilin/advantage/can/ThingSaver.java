package com.renrilin.advantage.can;

import android.content.Context;

import com.renrilin.advantage.model.MasterData;

/**
 * Stores the wall tablet's things and thing groups (the myThings part of the master data).
 */
public class ThingSaver {
    private static ThingSaver instance;

    private ThingSaver() {
    }

    public static synchronized ThingSaver getInstance() {
        if (instance == null) {
            instance = new ThingSaver();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    public void save(Context context, MasterData md) {
        AppDataStore.saveSection(context, "myThings", md.myThings);
    }
}
