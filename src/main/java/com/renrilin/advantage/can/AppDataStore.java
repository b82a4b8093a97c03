package com.renrilin.advantage.can;

import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.MasterData;

/**
 * The master data a wall tablet keeps for itself: its system, the aircons the control boards
 * report, and the lights, things, scenes and monitors. Callers hold the AppDataStore class lock
 * while they use it. Each part is stored as JSON under its own key, written by the savers.
 * While it is loaded, the app's own requests are carried out on it (JsonRequestReceiver).
 */
public class AppDataStore {
    private static final String KEY_PREFIX = "canStore_";
    /**
     * Parts read back when the store is loaded; the system is read by initialiseSystem and each
     * aircon when its control board reports in.
     */
    private static final String[] SECTIONS = {"myLights", "myScenes", "myThings", "myMonitors", "myAddOns"};
    private static final Gson gson = new Gson();
    private static MasterData masterData;
    private static JsonRequestReceiver requestReceiver;
    private static Context receiverContext;

    private AppDataStore() {
    }

    /**
     * The master data, read from storage and initialised on first use.
     */
    public static MasterData load(Context context) {
        synchronized (AppDataStore.class) {
            if (masterData == null) {
                JsonObject stored = new JsonObject();
                for (String section : SECTIONS) {
                    String json = AppSettings.getInstance().getStoredJson(context, KEY_PREFIX + section);
                    if (json != null && !json.isEmpty()) {
                        try {
                            stored.add(section, JsonParser.parseString(json));
                        } catch (JsonParseException e) {
                            AppUtils.logException(e);
                        }
                    }
                }
                MasterData md = gson.fromJson(stored, MasterData.class);
                CanMessageHandler.getInstance().initialiseSystem(context, md);
                masterData = md;
                if (requestReceiver == null) {
                    receiverContext = context.getApplicationContext();
                    requestReceiver = new JsonRequestReceiver();
                    LocalBroadcastManager.getInstance(receiverContext).registerReceiver(requestReceiver,
                            new IntentFilter(JsonRequestReceiver.ACTION));
                }
            }
            return masterData;
        }
    }

    public static synchronized void clear() {
        masterData = null;
        if (requestReceiver != null) {
            LocalBroadcastManager.getInstance(receiverContext).unregisterReceiver(requestReceiver);
            requestReceiver = null;
        }
    }

    /**
     * Stores one part of the data as JSON, or removes it for null, and returns the JSON.
     */
    static String saveSection(Context context, String section, Object value) {
        String json = (value == null) ? null : gson.toJson(value);
        AppSettings.getInstance().saveJson(context, KEY_PREFIX + section, json);
        return json;
    }

    /**
     * One stored part, or null when nothing (or nothing readable) is stored.
     */
    static <T> T loadSection(Context context, String section, Class<T> type) {
        String json = AppSettings.getInstance().getStoredJson(context, KEY_PREFIX + section);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
            return null;
        }
    }
}
