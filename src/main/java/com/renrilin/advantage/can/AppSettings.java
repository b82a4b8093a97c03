package com.renrilin.advantage.can;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.SystemInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the companion service tells the wall tablet about itself (not the app's preferences,
 * which are com.renrilin.advantage.AppSettings).
 */
public class AppSettings {
    private static final String TAG = AppSettings.class.getSimpleName();
    private static AppSettings instance;
    private final Gson gson = new Gson();

    /**
     * Set while the service reports that it still runs a controller of its own; the system data
     * it sends is then marked as needing an update and its device ids are taken over.
     */
    public final AtomicBoolean isEnabled = new AtomicBoolean(false);

    private AppSettings() {
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Service info is a JSON object: "enabled" (boolean) as above and "aaServiceRev", the
     * service's version, which goes into the system record.
     */
    public void processServiceInfo(Context context, String json) {
        JsonObject info;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return;
            }
            info = element.getAsJsonObject();
        } catch (JsonParseException e) {
            AppUtils.logException(e);
            return;
        }
        if (info.has("enabled")) {
            isEnabled.set(info.get("enabled").getAsBoolean());
        }
        if (info.has("aaServiceRev")) {
            SystemInfo si = new SystemInfo();
            si.aaServiceRev = info.get("aaServiceRev").getAsString();
            synchronized (AppDataStore.class) {
                MasterData md = AppDataStore.load(context);
                if (CanMessageHandler.getInstance().updateSystem(context, md, si)) {
                    ActivityNotifier.getInstance(context).notifyChange(md, "aaServiceInfo");
                }
            }
        }
    }

    /**
     * The backup the service kept of the master data. Parts the tablet has none of (after a
     * reinstall) are restored from it: lights, things, scenes, monitors and the device ids.
     */
    public void processBackupMessage(Context context, String json) {
        MasterData backup;
        try {
            backup = gson.fromJson(json, MasterData.class);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
            return;
        }
        if (backup == null) {
            return;
        }
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            boolean restored = false;
            if (md.myLights.lights.isEmpty() && backup.myLights != null && !backup.myLights.lights.isEmpty()) {
                md.myLights = backup.myLights;
                LightSaver.getInstance().save(context, md);
                restored = true;
            }
            if (md.myThings.things.isEmpty() && backup.myThings != null && !backup.myThings.things.isEmpty()) {
                md.myThings = backup.myThings;
                ThingSaver.getInstance().save(context, md);
                restored = true;
            }
            if (md.myScenes.scenes.isEmpty() && backup.myScenes != null && !backup.myScenes.scenes.isEmpty()) {
                md.myScenes = backup.myScenes;
                SceneSaver.getInstance().save(context, md);
                restored = true;
            }
            if (md.myMonitors.monitors.isEmpty() && backup.myMonitors != null && !backup.myMonitors.monitors.isEmpty()) {
                md.myMonitors = backup.myMonitors;
                ConfigSaver.getInstance().saveMonitors(context, md);
                restored = true;
            }
            if (md.system.deviceIdsV2 == null && backup.system != null && backup.system.deviceIdsV2 != null) {
                SystemInfo si = new SystemInfo();
                si.deviceIds = backup.system.deviceIds;
                si.deviceIdsV2 = backup.system.deviceIdsV2;
                restored = CanMessageHandler.getInstance().updateSystem(context, md, si) || restored;
            }
            if (restored) {
                Log.d(TAG, "Restored from the service's backup");
                com.renrilin.advantage.AppSettings.setBackupHasRun(context, true);
                ActivityNotifier.getInstance(context).notifyChange(md, "backupMessage");
            }
        }
    }
}
