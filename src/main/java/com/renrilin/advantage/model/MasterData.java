package com.renrilin.advantage.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The whole system JSON ("/", as getSystemData answers): system, aircons keyed "ac1".."ac4",
 * snapshots (programs), lights, things, scenes, monitors, sensors and add-ons. The last fields are
 * kept only on the wall tablet and are not in the JSON of a system.
 */
public class MasterData {

    /** /myMonitors: the monitors and their display order. */
    public static class Monitors {
        @SerializedName("monitors")
        public HashMap<String, MonitorData> monitors = new HashMap<>();
        @SerializedName("monitorsOrder")
        public ArrayList<String> monitorsOrder = new ArrayList<>();

        public boolean update(Monitors delta, UpdateCollector collector) {
            if (delta == null) return false;
            boolean changed = ModelMerge.mergeMap(monitors, delta.monitors, k -> new MonitorData(),
                    (t, d, c) -> t.update(null, d, c), collector, "/myMonitors/monitors/");
            if (collector != null) collector.path = "/myMonitors/";
            return ModelMerge.mergeFields(this, delta, collector) | changed;
        }
    }

    /** /mySensors: the sensors and their display order. */
    public static class Sensors {
        @SerializedName("sensors")
        public HashMap<String, SensorData> sensors = new HashMap<>();
        @SerializedName("sensorsOrder")
        public ArrayList<String> sensorsOrder = new ArrayList<>();

        public boolean update(Sensors delta, UpdateCollector collector) {
            if (delta == null) return false;
            boolean changed = ModelMerge.mergeMap(sensors, delta.sensors, k -> new SensorData(),
                    SensorData::update, collector, "/mySensors/sensors/");
            if (collector != null) collector.path = "/mySensors/";
            return ModelMerge.mergeFields(this, delta, collector) | changed;
        }
    }

    /** /myAddOns: the Hue bridges and their order. */
    public static class AddOns {
        @SerializedName("hueBridges")
        public HashMap<String, HueBridge> hueBridges = new HashMap<>();
        @SerializedName("hueBridgesOrder")
        public ArrayList<String> hueBridgesOrder = new ArrayList<>();

        public boolean update(AddOns delta, UpdateCollector collector) {
            if (delta == null) return false;
            boolean changed = ModelMerge.mergeMap(hueBridges, delta.hueBridges, k -> new HueBridge(),
                    HueBridge::update, collector, "/myAddOns/hueBridges/");
            if (collector != null) collector.path = "/myAddOns/";
            return ModelMerge.mergeFields(this, delta, collector) | changed;
        }
    }

    @SerializedName("aircons")
    public TreeMap<String,AirconData> aircons = new TreeMap<>();
    @SerializedName("myAddOns")
    public AddOns myAddOns = new AddOns();
    @SerializedName("myLights")
    public LightBackupStore myLights = new LightBackupStore();
    @SerializedName("myMonitors")
    public Monitors myMonitors = new Monitors();
    @SerializedName("myScenes")
    public SceneId myScenes = new SceneId();
    @SerializedName("mySensors")
    public Sensors mySensors = new Sensors();
    @SerializedName("myThings")
    public ThingStore myThings = new ThingStore();
    @SerializedName("snapshots")
    public TreeMap<String,Program> snapshots = new TreeMap<>();
    @SerializedName("system")
    public SystemInfo system = new SystemInfo();

    // Wall-tablet only
    public String wifiIpAddress;
    public Boolean oneAirconOnly;
    public Boolean multipleAirconDetectedOnOneAirconOnlySystem;
    public HashMap<String, Long> moduleExpiryTime = new HashMap<>();
    public ArrayList<String> listOfRM2WithInvalidDipSetting = new ArrayList<>();
    public ArrayList<String> listOfNonConfiguredRM2 = new ArrayList<>();
    public ArrayList<String> listOfDMWithInvalidDipSetting = new ArrayList<>();
    public ArrayList<String> listOfNonConfiguredDM = new ArrayList<>();

    /**
     * Merges a system's data into this one (nothing is removed; null means unchanged). With a
     * collector, each change is noted as a Firebase write and the system, aircon, zone and
     * snapshot changes as broadcasts.
     *
     * @return true when something changed
     */
    public boolean update(MasterData delta, UpdateCollector collector) {
        if (delta == null) return false;
        boolean changed = false;
        if (collector != null) collector.path = "/system/";
        if (system.update(delta.system, collector)) {
            changed = true;
            if (collector != null) collector.addBroadcast(AirconData.BROADCAST_AIRCON, null, null, null);
        }
        for (Map.Entry<String, AirconData> e : delta.aircons.entrySet()) {
            AirconData aircon = aircons.get(e.getKey());
            if (aircon == null) {
                aircon = new AirconData();
                aircons.put(e.getKey(), aircon);
                changed = true;
            }
            changed |= aircon.update(e.getKey(), e.getValue(), collector, "/aircons/");
        }
        for (Map.Entry<String, Program> e : delta.snapshots.entrySet()) {
            Program program = snapshots.get(e.getKey());
            boolean snapshotChanged = false;
            if (program == null) {
                program = new Program();
                snapshots.put(e.getKey(), program);
                snapshotChanged = true;
            }
            if (collector != null) collector.path = "/snapshots/" + e.getKey() + "/";
            snapshotChanged |= program.update(e.getValue(), collector);
            if (snapshotChanged) {
                changed = true;
                if (collector != null) {
                    collector.addBroadcast("com.renrilin.advantage.scheduleDataUpdate", null, null, e.getKey());
                }
            }
        }
        changed |= myLights.update(delta.myLights, collector);
        changed |= myThings.update(delta.myThings, collector);
        changed |= myScenes.update(delta.myScenes, collector);
        changed |= myMonitors.update(delta.myMonitors, collector);
        changed |= mySensors.update(delta.mySensors, collector);
        changed |= myAddOns.update(delta.myAddOns, collector);
        if (delta.wifiIpAddress != null) wifiIpAddress = delta.wifiIpAddress;
        if (collector != null) collector.path = "/";
        return changed;
    }

    /** Back to empty data. */
    public void clear() {
        ModelMerge.copyOf(new MasterData(), this);
    }

    public AirconData getAirconByUid(String uid) {
        if (uid == null) return null;
        for (AirconData a : aircons.values()) {
            if (uid.equals(a.info.uid)) return a;
        }
        return null;
    }

    /**
     * Keys the aircons "ac1".."acN": enabled ones first (an aircon with enabled false after the
     * rest), then by uid, or by name when byName; noOfAircons follows the count.
     */
    public void sortAircons(boolean byName) {
        ArrayList<AirconData> list = new ArrayList<>(aircons.values());
        Collections.sort(list, (a, b) -> {
            int ea = Boolean.FALSE.equals(a.info.enabled) ? 1 : 0;
            int eb = Boolean.FALSE.equals(b.info.enabled) ? 1 : 0;
            if (ea != eb) return ea - eb;
            String ka = byName ? a.info.name : a.info.uid;
            String kb = byName ? b.info.name : b.info.uid;
            return String.valueOf(ka).compareTo(String.valueOf(kb));
        });
        aircons.clear();
        for (int i = 0; i < list.size(); i++) {
            aircons.put("ac" + (i + 1), list.get(i));
        }
        system.noOfAircons = list.size();
    }

    /** The data as held, as JSON. */
    public String getMasterDataInMemoryAsJson() {
        return ModelMerge.GSON.toJson(this);
    }

    /** The data as JSON for a report: without the device ids and push tokens. */
    public String generateJSONStringForExport() {
        JsonObject json = ModelMerge.GSON.toJsonTree(this).getAsJsonObject();
        JsonObject sys = json.getAsJsonObject("system");
        if (sys != null) {
            sys.remove("deviceIds");
            sys.remove("deviceIdsV2");
        }
        return json.toString();
    }
}
