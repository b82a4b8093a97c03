package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrilin.advantage.model.DiscoveredSystem;
import com.renrilin.advantage.model.SystemInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class handles discovered remote systems and their metadata
 * Systems are stored by their mid and persisted in the default shared preferences
 */
public class RemoteSystemStore {
    private static final String LOG_TAG = "com.renrilin.advantage.j0";
    private static volatile RemoteSystemStore instance;

    /**
     * Keyed by system mid. Every read and write of this map happens inside a block locked on the
     * class object, the same lock getInstance uses.
     */
    private HashMap<String, DiscoveredSystem> remoteSystems = new HashMap<>();

    private RemoteSystemStore(Context context) {
        loadRemoteSystems(context);
    }

    /**
     * Lazily creates the single store from the application context, so no activity is held. Only
     * the first caller's context is used; later arguments are ignored.
     */
    public static RemoteSystemStore getInstance(Context context) {
        if (instance == null) {
            synchronized (RemoteSystemStore.class) {
                if (instance == null) {
                    instance = new RemoteSystemStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * When the service is detected the store starts empty and preferences are neither read nor
     * written.
     */
    private void loadRemoteSystems(Context context) {
        synchronized (RemoteSystemStore.class) {
            if (HardwareDetector.isAaserviceInstalled(context)) {
                remoteSystems = new HashMap<>();
                return;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String remotePairsJson = "";
            try {
                // A non-string value under this key is only printed, and the empty default is
                // parsed instead.
                remotePairsJson = sharedPref.getString("remote_pairs", "");
            } catch (ClassCastException classCastException) {
                classCastException.printStackTrace();
            }

            HashMap<String, DiscoveredSystem> newRemoteSystems = null;
            Type typ = new TypeToken<HashMap<String, DiscoveredSystem>>() {
            }.getType();

            try {
                Gson gson = new Gson();
                // Gson returns null for an empty string, which the check below treats as no stored
                // systems.
                newRemoteSystems = gson.fromJson(remotePairsJson, typ);
            } catch (ClassCastException | JsonSyntaxException e) {
                AppUtils.logException(e, "Failed to parse remote system key pair json string from preference");
            }

            // Empty or unparsable storage gives an empty map without writing back.
            if ((newRemoteSystems == null) || (newRemoteSystems.size() == 0)) {
                remoteSystems = new HashMap<>();
                return;
            }

            // Re-add the stored systems that have an ip
            Set<String> keys = newRemoteSystems.keySet();
            for (String key : keys) {
                // Null or empty keys and entries without an ip are dropped here, and the save
                // below removes them from storage too.
                if ((key != null) && (!key.isEmpty())) {
                    DiscoveredSystem entry = newRemoteSystems.get(key);
                    if (entry.ip != null) {
                        addOrUpdateSystem(context, key, entry);
                    }
                }
            }
            // Always rewrites storage after loading, so the stored json matches the filtered map.
            saveRemoteSystems(context);
        }
    }

    private void saveRemoteSystems(Context context) {
        synchronized (RemoteSystemStore.class) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            Gson gson = new Gson();
            String json = gson.toJson(remoteSystems);
            editor.putString("remote_pairs", json);
            // apply() writes in the background; the in-memory map is what the rest of this class
            // reads.
            editor.apply();
            Log.d(LOG_TAG, "saveRemoteSystems - number of systems is " + remoteSystems.size());
        }
    }

    public void clearRemoteSystems(Context context) {
        synchronized (RemoteSystemStore.class) {
            remoteSystems.clear();
            saveRemoteSystems(context);
        }
    }

    /**
     * Returns true only when a new mid was added. Returns false when the service is detected, a
     * required field is null, the mid is already stored (the entry may still be updated) or the
     * cap refuses it.
     */
    public boolean storeDataSystem(Context context, String ip, SystemInfo system) {
        if (HardwareDetector.isAaserviceInstalled(context)) {
             return false;
        }

        if ((system == null) || (system.mid == null) || (system.name == null) || (ip == null) || (system.myAppRev == null)) {
            Log.d(LOG_TAG, "Trying to store a corrupt dataSystem.");
            return false;
        }

        String rid = "";
        Integer appVersion = 0;

        // Expect a version in form xx.xxx
        // Take the part before the first '.' as being the major version number
        int indexOfDot = system.myAppRev.indexOf(".");
        // appVersion stays 0 without a '.' after the first character or with a non-numeric prefix.
        // "13.200" gives 13, "15" and ".5" give 0.
        if (indexOfDot > 0) {
            String appVersionString = system.myAppRev.substring(0, indexOfDot);
            try {
                appVersion = Integer.valueOf(appVersionString);
            } catch (NumberFormatException nfe) {

            }
        }
        // Otherwise the rid is stored as an empty string. An empty rid never matches, so a new mid
        // with one replaces no stored entries.
        if (AppUtils.isAnywair()) {
            rid = system.rid;
        } else {
            if (appVersion >= 13) {
                rid = system.rid;
            }
        }

        DiscoveredSystem newSystem = new DiscoveredSystem(ip, system.name, rid, system.myAppRev);
        return addOrUpdateSystem(context, system.mid, newSystem);
    }


    // Counts the stored systems that have a rid
    public int countSystemsWithRid() {
        synchronized (RemoteSystemStore.class) {
            Set<String> keySet = remoteSystems.keySet();
            int ridCount = 0;
            for (String key : keySet) {
                DiscoveredSystem d = remoteSystems.get(key);
                // Null and empty rids are not counted.
                if (d.rid != null && !d.rid.isEmpty()) {
                    ridCount++;
                }
            }
            Log.d(LOG_TAG, "Number of remote systems is " + ridCount);
            return ridCount;
        }

    }

    // Returns a copy of the current remote systems
    HashMap<String, DiscoveredSystem> copyRemoteSystems() {
        synchronized (RemoteSystemStore.class) {
            // The map is new but the DiscoveredSystem objects in it are the same ones the store
            // holds.
            return new HashMap<>(remoteSystems);
        }
    }

    // The stored record for the system's mid is made to have all latest values from the system
    void updateSystem(Context context, SystemInfo system) {
        // system must not be null. Unknown mids are ignored; storage is written only when
        // compareAndUpdate returns true.
        DiscoveredSystem update = new DiscoveredSystem(null, system.name, system.rid, system.myAppRev);
        synchronized (RemoteSystemStore.class) {
            if ((remoteSystems != null) && (remoteSystems.containsKey(system.mid))) {
                DiscoveredSystem old = remoteSystems.get(system.mid);
                if (old.compareAndUpdate(update)) {
                    saveRemoteSystems(context);
                }
            }
        }
    }

    public int getSystemCount() {
        synchronized (RemoteSystemStore.class) {
            return remoteSystems.size();
        }
    }


    // Adds a new system, removing other entries with the same rid,
    // or updates the existing entry for the key
    // Returns true only when a new system was added
    private boolean addOrUpdateSystem(Context context, String key, DiscoveredSystem newRemoteSystem) {
        synchronized (RemoteSystemStore.class) {
            if (remoteSystems == null) {
                remoteSystems = new HashMap<>();
            }
            if (!remoteSystems.containsKey(key)) {
                // remove any existing entry with the same rid
                List<String> keys = new ArrayList<>(remoteSystems.keySet());
                for (String mid : keys) {
                    DiscoveredSystem entry = remoteSystems.get(mid);
                    // A null or empty rid never matches, so systems without a rid are never
                    // removed here.
                    if ((newRemoteSystem.rid != null) && (!newRemoteSystem.rid.isEmpty()) && (entry.rid != null) && (entry.rid.equals(newRemoteSystem.rid))) {
                        remoteSystems.remove(mid);
                    }
                }
                // The cap is checked before the put. With 10 entries stored, size() <= 10 passes
                // and the put makes 11; with 11 stored, new mids are refused.
                if (remoteSystems.size() <= 10) {
                    remoteSystems.put(key, newRemoteSystem);
                    saveRemoteSystems(context);
                    return true;
                }
                return false;
            } else {
                // Existing keys skip rid removal and the cap, and return false even when the entry
                // changed.
                DiscoveredSystem old = remoteSystems.get(key);
                if (old.compareAndUpdate(newRemoteSystem)) {
                    saveRemoteSystems(context);
                }
                return false;
            }
        }
    }

    /**
     * HashMap has no order, so this is whichever entry iteration gives first, not the earliest
     * added. Returns null when the store is empty.
     */
    DiscoveredSystem getFirstSystem() {
        synchronized (RemoteSystemStore.class) {
            DiscoveredSystem system = null;
            Iterator<String> iterator = remoteSystems.keySet().iterator();

            if (iterator.hasNext()) {
                //Get the key of the first entry
                String firstEntryKey = iterator.next();
                system = remoteSystems.get(firstEntryKey);
            }
            return system;
        }
    }
}
