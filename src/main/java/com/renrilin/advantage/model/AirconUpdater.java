package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Set;
import java.util.TreeMap;

/** The systems found on the LAN before one is chosen: their data by system id (mid). */
public class AirconUpdater {

    private final TreeMap<String, MasterData> systems = new TreeMap<>();

    /**
     * Stores a system's data under its mid (the sender when it has none), noting the sender as its
     * address, and tells the system list when a system is new or changed and the app that data
     * came in.
     */
    public void update(Context context, MasterData data, String sender) {
        String id = data.system.mid != null ? data.system.mid : sender;
        if (id == null) return;
        data.wifiIpAddress = sender;
        MasterData held = systems.get(id);
        boolean changed;
        if (held == null) {
            systems.put(id, data);
            changed = true;
        } else {
            changed = held.update(data, null);
        }
        if (changed) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renrilin.advantage.systemDiscovered"));
        }
        // ActivityMain.DataReceiver loads (or lists) the system just received on this update;
        // without it a found box would wait for the 30 s fragment check.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renrilin.advantage.systemDataUpdate"));
    }

    public MasterData get(String id) {
        return systems.get(id);
    }

    /** The first system by id, or null. */
    public MasterData getFirst() {
        return systems.isEmpty() ? null : systems.firstEntry().getValue();
    }

    public Set<String> keySet() {
        return systems.keySet();
    }

    public int size() {
        return systems.size();
    }

    public void clear() {
        systems.clear();
    }
}
