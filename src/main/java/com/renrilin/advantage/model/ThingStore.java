package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * /myThings: the things, their groups (each with its things in order), the things system entry
 * and, on the wall tablet, the names of removed things kept for when they return.
 */
public class ThingStore {

    /** A removed thing's name, group and button type, restored when the thing is found again. */
    public static class BackupThing {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("groupId")
        public String groupId;
        @SerializedName("buttonType")
        public String buttonType;
    }

    /** /myThings/system: the last thing used and a click counter. */
    public static class ThingSystem {
        @SerializedName("lastUsedThingId")
        public String lastUsedThingId;
        @SerializedName("numberClicks")
        public Long numberClicks;

        public boolean update(ThingSystem delta, UpdateCollector collector) {
            return delta != null && ModelMerge.mergeFields(this, delta, collector);
        }
    }

    @SerializedName("backupThings")
    public ArrayList<BackupThing> backupThings = new ArrayList<>();
    @SerializedName("groups")
    public HashMap<String,ThingGroup> groups = new HashMap<>();
    @SerializedName("groupsOrder")
    public ArrayList<String> groupsOrder = new ArrayList<>();
    @SerializedName("system")
    public ThingSystem system = new ThingSystem();
    @SerializedName("things")
    public HashMap<String,ThingData> things = new HashMap<>();

    /** Merges things, groups, the system entry and the order; true when something changed. */
    public boolean update(ThingStore delta, UpdateCollector collector) {
        if (delta == null) return false;
        boolean changed = ModelMerge.mergeMap(things, delta.things, k -> new ThingData(),
                (t, d, c) -> t.update(null, d, c), collector, "/myThings/things/");
        changed |= ModelMerge.mergeMap(groups, delta.groups, ThingGroup::new,
                ThingGroup::update, collector, "/myThings/groups/");
        if (collector != null) collector.path = "/myThings/system/";
        changed |= system.update(delta.system, collector);
        if (collector != null) collector.path = "/myThings/";
        changed |= ModelMerge.mergeFields(this, delta, collector);
        return changed;
    }

    public ThingData getThingData(String id) {
        return id != null ? things.get(id) : null;
    }

    public ThingGroup getDataGroupThing(String id) {
        return id != null ? groups.get(id) : null;
    }

    /** The id of the group holding the thing, or null. */
    public String getGroupId(String thingId) {
        for (ThingGroup g : groups.values()) {
            if (g.thingsOrder != null && g.thingsOrder.contains(thingId)) return g.id;
        }
        return null;
    }

    /** The thing's index in its group, or -1. */
    public int getThingPosition(String thingId) {
        ThingGroup g = getDataGroupThing(getGroupId(thingId));
        return g != null ? g.thingsOrder.indexOf(thingId) : -1;
    }

    public int numberGroups() {
        return groups.size();
    }

    /** The number of things. */
    public int numberLights() {
        return things.size();
    }

    /** Drops the thing and its place in its group. */
    public void removeThing(String id) {
        ThingGroup g = getDataGroupThing(getGroupId(id));
        if (g != null) g.thingsOrder.remove(id);
        things.remove(id);
    }

    /** Renames a held thing; false when there is no such thing. */
    public boolean updateThingName(String id, String name) {
        ThingData thing = getThingData(id);
        if (thing == null) return false;
        thing.name = name;
        return true;
    }

    /** Sets a held thing's button type; false when there is no such thing or no change. */
    public boolean updateThingButtonType(String id, String buttonType) {
        ThingData thing = getThingData(id);
        if (thing == null || buttonType.equals(thing.buttonType)) return false;
        thing.buttonType = buttonType;
        return true;
    }

    /** Each group is on when all its things are open/on (value above 0), off when none is, else mixed. */
    public void updateGroupStates() {
        for (ThingGroup g : groups.values()) {
            int on = 0;
            int off = 0;
            for (String thingId : g.thingsOrder) {
                ThingData t = things.get(thingId);
                if (t == null || t.value == null) continue;
                if (t.value > 0) on++;
                else off++;
            }
            g.state = on > 0 && off > 0 ? ThingState.mixed : (on > 0 ? ThingState.on : ThingState.off);
        }
    }
}
