/*
 * Converts one system's data from its stored shape, where aircons are AirconState and snapshots
 * are Schedule, into the app's MasterData. getMasterData fills a delta MasterData: aircons,
 * snapshots and scenes are converted entry by entry, and the other sections are handed over as the
 * same objects. The delta is then merged into a fresh MasterData through MasterData.update, so the
 * result is built the same way as any other update.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/** A system's data as Firebase holds it, plus whether the system is online. */
public class RemoteData {
    @SerializedName("online")
    public Boolean online;
    @SerializedName("system")
    public SystemInfo system = new SystemInfo();
    @SerializedName("aircons")
    public HashMap<String, AirconState> aircons = new HashMap<>();
    @SerializedName("snapshots")
    public HashMap<String, Schedule> snapshots = new HashMap<>();
    @SerializedName("myLights")
    public LightBackupStore myLights = new LightBackupStore();
    @SerializedName("myThings")
    public ThingStore myThings = new ThingStore();
    @SerializedName("myScenes")
    public SceneStore myScenes = new SceneStore();
    @SerializedName("myMonitors")
    public MasterData.Monitors myMonitors = new MasterData.Monitors();
    @SerializedName("mySensors")
    public MasterData.Sensors mySensors = new MasterData.Sensors();
    @SerializedName("myAddOns")
    public MasterData.AddOns myAddOns = new MasterData.AddOns();

    /** A copy as MasterData. */
    public MasterData getMasterData() {
        // The delta is only an intermediate. Its system, lights, things, monitors, sensors and
        // add-ons are this object's own fields, and the returned object comes only from the merge
        // below.
        MasterData delta = new MasterData();
        delta.system = system;
        for (String key : aircons.keySet()) delta.aircons.put(key, aircons.get(key).getDataAircon());
        for (String key : snapshots.keySet()) delta.snapshots.put(key, snapshots.get(key).getSnapshot());
        delta.myLights = myLights;
        delta.myThings = myThings;
        delta.myScenes = myScenes.getDataScenesAll();
        delta.myMonitors = myMonitors;
        delta.mySensors = mySensors;
        delta.myAddOns = myAddOns;
        MasterData data = new MasterData();
        // A null collector merges without recording any paths. online is never put into the delta,
        // so it does not reach the result.
        data.update(delta, null);
        return data;
    }
}
