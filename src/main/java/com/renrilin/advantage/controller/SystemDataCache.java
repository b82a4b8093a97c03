package com.renrilin.advantage.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.state.MasterStore;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps a copy of the system in use in the app's preferences: stored when a system is taken
 * into use and, on a wall tablet, again on system updates, at most once per CACHE_PERIOD_MS.
 */
public class SystemDataCache {
    private static final long CACHE_PERIOD_MS = 60000;
    private static final String KEY = "cachedSystemData";
    private static SystemDataCache instance;

    /**
     * The time (ms) before which ActivityMain.tryLoadPendingSystem loads nothing. Nothing in the
     * tree sets it (resetCache clears it): storing the cache must not, since useDevice stores it
     * while the myair5 preloading message is up and the system waiting is to load at once on OK.
     */
    public static final AtomicLong nextExpiryCheck = new AtomicLong(0);

    /** The time (ms) from which an update may be stored again. */
    private long nextStore;

    private final BroadcastReceiver updateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (nextStore < System.currentTimeMillis()) {
                synchronized (MasterStore.class) {
                    storeSystemData(context, MasterStore.getInstance().masterData);
                }
            }
        }
    };

    private SystemDataCache(ActivityMain activity) {
        // Only wall tablets listen (ActivityMain unregisters the listener on them alone).
        if (HardwareDetector.isAaserviceInstalled(activity)) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(updateListener,
                    new IntentFilter("com.renrilin.advantage.systemDataUpdate"));
        }
    }

    public static synchronized SystemDataCache getInstance(ActivityMain activity) {
        if (instance == null) {
            instance = new SystemDataCache(activity);
        }
        return instance;
    }

    public static synchronized void resetCache() {
        instance = null;
        nextExpiryCheck.set(0);
    }

    public void storeSystemData(Context context, MasterData masterData) {
        AppSettings.getInstance().saveJson(context, KEY, masterData.getMasterDataInMemoryAsJson());
        nextStore = System.currentTimeMillis() + CACHE_PERIOD_MS;
    }

    public void unregisterListener(ActivityMain activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateListener);
    }
}
