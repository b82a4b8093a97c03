package com.renrilin.advantage.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects what a MasterData.update found changed: the Firebase writes (updateChildren paths and
 * setValue paths, each under the current path) and the UI broadcasts to send afterwards.
 */
public class UpdateCollector {

    public final HashMap<String, Object> updateChildrenStore = new HashMap<>();
    public final HashMap<String, Object> setValueStore = new HashMap<>();
    public final ArrayList<BroadcastInfo> broadcastInfos = new ArrayList<>();
    public String path = "/";

    public static class BroadcastInfo {
        public String broadcastString;
        public String airconKey;
        public String zoneId;
        public String snapshotId;
    }

    public void addUpdate(String key, Object value) {
        updateChildrenStore.put(path + key, value);
    }

    public void addSetValue(String key, Object value) {
        setValueStore.put(path + key, value);
    }

    public void updateSystemPath() {
        path = "/system/";
    }

    /** Adds a broadcast once; the same action for the same aircon, zone and snapshot is not repeated. */
    public void addBroadcast(String broadcastString, String airconKey, String zoneId, String snapshotId) {
        for (BroadcastInfo b : broadcastInfos) {
            if (b.broadcastString.equals(broadcastString) && same(b.airconKey, airconKey)
                    && same(b.zoneId, zoneId) && same(b.snapshotId, snapshotId)) return;
        }
        BroadcastInfo info = new BroadcastInfo();
        info.broadcastString = broadcastString;
        info.airconKey = airconKey;
        info.zoneId = zoneId;
        info.snapshotId = snapshotId;
        broadcastInfos.add(info);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
