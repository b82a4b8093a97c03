package com.renrilin.advantage.can;

import android.content.Context;

import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.SystemInfo;

/**
 * Stores the wall tablet's system record and one record per aircon (by control board uid), so
 * names and settings survive a restart.
 */
public class SystemUpdater {
    private static SystemUpdater instance;

    private SystemUpdater() {
    }

    public static synchronized SystemUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new SystemUpdater();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    /**
     * The aircon of a control board seen for the first time since start: its stored record, or a
     * new one.
     */
    public AirconData createAircon(Context context, String uid) {
        AirconData ad = AppDataStore.loadSection(context, "aircon_" + uid, AirconData.class);
        if (ad == null) {
            ad = new AirconData(uid);
        }
        ad.info.uid = uid;
        return ad;
    }

    /**
     * Keeps the record of an aircon whose control board went silent, marked disabled.
     */
    public void expireAircon(Context context, String uid, AirconData ad) {
        ad.info.enabled = false;
        saveAircon(context, uid, ad);
    }

    public void saveAircon(Context context, String uid, AirconData ad) {
        if (uid != null) {
            AppDataStore.saveSection(context, "aircon_" + uid, ad);
        }
    }

    public SystemInfo loadSystem(Context context) {
        return AppDataStore.loadSection(context, "system", SystemInfo.class);
    }

    public void saveSystem(Context context, SystemInfo system) {
        AppDataStore.saveSection(context, "system", system);
    }

    /**
     * Applies a system change to the stored master data, saves it and notifies when it changed
     * something.
     */
    public void updateSystemInfo(Context context, SystemInfo system) {
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            if (CanMessageHandler.getInstance().updateSystem(context, md, system)) {
                ActivityNotifier.getInstance(context).notifyChange(md, "updateSystemInfo");
            }
        }
    }

    /**
     * Saves every part of the master data.
     */
    public void saveMasterData(Context context, MasterData md) {
        saveSystem(context, md.system);
        for (AirconData ad : md.aircons.values()) {
            saveAircon(context, ad.info.uid, ad);
        }
        LightSaver.getInstance().save(context, md);
        SceneSaver.getInstance().save(context, md);
        ThingSaver.getInstance().save(context, md);
        ConfigSaver.getInstance().saveMonitors(context, md);
    }
}
