package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.PowerState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * /myLights: the lights, their groups (each with its lights in order), the alarms, the lights
 * system entry and, on the wall tablet, the names of removed lights kept for when they return.
 */
public class LightBackupStore {

    /** A removed light's name and group, restored when the light is found again. */
    public static class BackupLight {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("groupId")
        public String groupId;
    }

    @SerializedName("alarms")
    public HashMap<String,LightAlarm> alarms = new HashMap<>();
    @SerializedName("alarmsOrder")
    public ArrayList<String> alarmsOrder = new ArrayList<>();
    @SerializedName("backupLights")
    public ArrayList<BackupLight> backupLights = new ArrayList<>();
    @SerializedName("groups")
    public HashMap<String,GroupUpdate> groups = new HashMap<>();
    @SerializedName("groupsOrder")
    public ArrayList<String> groupsOrder = new ArrayList<>();
    @SerializedName("lights")
    public HashMap<String,Light> lights = new HashMap<>();
    @SerializedName("scenes")
    public HashMap<String,Scene> scenes;
    @SerializedName("scenesOrder")
    public ArrayList<String> scenesOrder = new ArrayList<>();
    @SerializedName("system")
    public LightSystem system = new LightSystem();

    /** Merges lights, groups, alarms, the system entry and the orders; true when something changed. */
    public boolean update(LightBackupStore delta, UpdateCollector collector) {
        if (delta == null) return false;
        boolean changed = ModelMerge.mergeMap(lights, delta.lights, k -> new Light(),
                (t, d, c) -> t.update(null, d, c), collector, "/myLights/lights/");
        changed |= ModelMerge.mergeMap(groups, delta.groups, GroupUpdate::new,
                GroupUpdate::update, collector, "/myLights/groups/");
        changed |= ModelMerge.mergeMap(alarms, delta.alarms, k -> new LightAlarm(),
                (t, d, c) -> t.update(null, d, c), collector, "/myLights/alarms/");
        if (collector != null) collector.path = "/myLights/system/";
        changed |= system.update(delta.system, collector);
        if (collector != null) collector.path = "/myLights/";
        changed |= ModelMerge.mergeFields(this, delta, collector);
        return changed;
    }

    public Light getLightData(String id) {
        return id != null ? lights.get(id) : null;
    }

    public GroupUpdate getDataGroup(String id) {
        return id != null ? groups.get(id) : null;
    }

    /** The id of the group holding the light, or null. */
    public String getGroupId(String lightId) {
        for (GroupUpdate g : groups.values()) {
            if (g.lightsOrder != null && g.lightsOrder.contains(lightId)) return g.id;
        }
        return null;
    }

    /** The light's index in its group, or -1. */
    public int getLightPosition(String lightId) {
        GroupUpdate g = getDataGroup(getGroupId(lightId));
        return g != null ? g.lightsOrder.indexOf(lightId) : -1;
    }

    public int numberGroups() {
        return groups.size();
    }

    public int numberLights() {
        return lights.size();
    }

    /** Drops the light and its place in its group. */
    public void removeLight(String id) {
        GroupUpdate g = getDataGroup(getGroupId(id));
        if (g != null) g.lightsOrder.remove(id);
        lights.remove(id);
    }

    /** Renames a held light; false when there is no such light. */
    public boolean updateLightName(String id, String name) {
        Light light = getLightData(id);
        if (light == null) return false;
        light.name = name;
        return true;
    }

    /** Each group is on when any of its lights is on, else off. */
    public void updateGroupStates() {
        for (GroupUpdate g : groups.values()) {
            PowerState state = PowerState.off;
            for (String lightId : g.lightsOrder) {
                Light light = lights.get(lightId);
                if (light != null && PowerState.on.equals(light.state)) state = PowerState.on;
            }
            g.state = state;
        }
    }

    public LightAlarm getAlarm(String id) {
        return id != null ? alarms.get(id) : null;
    }

    /** Stores the alarm under its id and adds it to the order; false without an id. */
    public boolean addAlarm(LightAlarm alarm) {
        if (alarm == null || alarm.id == null) return false;
        alarms.put(alarm.id, alarm);
        if (!alarmsOrder.contains(alarm.id)) alarmsOrder.add(alarm.id);
        return true;
    }

    public boolean removeAlarm(String id) {
        alarmsOrder.remove(id);
        return alarms.remove(id) != null;
    }
}
