/*
 * Keeps the scene editor's working state. allItems is a flat list of every candidate row built
 * from MasterStore's master data, groupMembers maps each header row to its members, and
 * itemsAndGroupsForScene is the subset of rows being shown. initStoreItemsAndGroupsForScene
 * rebuilds allItems and groupMembers, then lists the rows of the selected tabs, so the tab flags,
 * such as those set by workoutTabItemsToShow, decide what it shows.
 * repopulateStoreItemsAndGroupsForSceneEdit applies the pending bulk flags, relists the rows and
 * recomputes every group header. The listener is given positions in itemsAndGroupsForScene.
 */
package com.renrilin.advantage.model;

import com.renrilin.advantage.state.MasterStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The scene editor's data: the scene being edited and the rows of the items it may hold
 * (aircons, light groups and lights, thing groups and things, the monitors), each row marking
 * with enableInScene whether the scene holds it. Rows of a tab are listed only while its tab is
 * selected.
 */
public class SceneStore2 {

    /**
     * Positions are indexes into itemsAndGroupsForScene. onStoreItemsAdded gets the index of the
     * first added row and how many were added; this class always passes a null itemId.
     */
    public interface StoreItemChangeListener {
        void onStoreItemUpdated(int position);

        void onStoreItemsAdded(String itemId, int position, int count);
    }

    /**
     * Id of the built monitors header row, which is also its key in groupMembers.
     */
    static final String MONITORS_GROUP_ID = "monitors";

    /**
     * The scene being edited. Its item maps decide which rows start with enableInScene true.
     */
    public Scene editSceneData = new Scene();
    public final ArrayList<SceneItem> itemsAndGroupsForScene = new ArrayList<>();
    public boolean newScene;
    public boolean oneTabSystemOnly;
    public boolean myPlaceSelected;
    public boolean myAirSelected;
    public boolean myLightsSelected;
    public boolean monitorsSelected;
    /**
     * The four OnRepopulate flags are one-shot: repopulate applies them and then clears all four.
     */
    public boolean disableAllMyPlaceItemsOnRepopulate;
    public boolean enableAllMyAirItemsOnRepopulate;
    public boolean enableAllMyLightsItemsOnRepopulate;
    public boolean disableAllMonitorsItemsOnRepopulate;

    /**
     * Every row built by init, in build order. itemsAndGroupsForScene holds the same objects, so a
     * change to a row is seen in both lists.
     */
    private final ArrayList<SceneItem> allItems = new ArrayList<>();
    /**
     * Maps a header row id to its member ids, copied when the rows are built.
     */
    private final HashMap<String, ArrayList<String>> groupMembers = new HashMap<>();
    private StoreItemChangeListener listener;

    public void setOnStoreItemChangeListener(StoreItemChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Which tabs the system has; with only one, it is the only tab and is selected. The tabs of
     * the kinds of items the edited scene holds are selected too, so its rows are listed.
     */
    public void workoutTabItemsToShow() {
        SystemInfo system = MasterStore.getInstance().masterData.system;
        boolean air = Boolean.TRUE.equals(system.hasAircons);
        boolean lights = Boolean.TRUE.equals(system.hasLights) || Boolean.TRUE.equals(system.hasThingsLight);
        boolean things = Boolean.TRUE.equals(system.hasThingsBOG);
        // Example: aircons and lights but no BOG things count 2, so no tab is forced. With only
        // aircons the count is 1, myAirSelected becomes true and the other two flags are set
        // false.
        oneTabSystemOnly = (air ? 1 : 0) + (lights ? 1 : 0) + (things ? 1 : 0) == 1;
        if (oneTabSystemOnly) {
            myAirSelected = air;
            myLightsSelected = lights;
            myPlaceSelected = things;
        }
        // These or-assignments only ever turn a tab on, never off. monitorsSelected is not touched
        // by the one-tab rule, only by the scene holding monitors.
        myAirSelected |= editSceneData.aircons != null && !editSceneData.aircons.isEmpty();
        myLightsSelected |= editSceneData.lights != null && !editSceneData.lights.isEmpty();
        myPlaceSelected |= editSceneData.things != null && !editSceneData.things.isEmpty();
        monitorsSelected |= editSceneData.monitors != null && !editSceneData.monitors.isEmpty();
    }

    /**
     * Builds every row from the system's data, marked from the edited scene, and lists those of
     * the selected tabs (telling the listener when notify is set).
     */
    public void initStoreItemsAndGroupsForScene(boolean notify) {
        MasterData data = MasterStore.getInstance().masterData;
        allItems.clear();
        groupMembers.clear();
        // Each aircon row is a snapshot-style copy of the live aircon with the scene's settings
        // merged over it, so the row shows what the scene would set.
        for (Map.Entry<String, AirconData> e : data.aircons.entrySet()) {
            AirconData inScene = editSceneData.aircons != null ? editSceneData.aircons.get(e.getKey()) : null;
            AirconData aircon = new AirconData();
            aircon.updateForSnapshot(e.getValue());
            if (inScene != null) aircon.update(null, inScene, null, null);
            SceneItem item = new SceneItem(e.getKey(), aircon);
            item.enableInScene = inScene != null;
            allItems.add(item);
        }
        // Light headers follow groupsOrder and their lights follow lightsOrder. Ids missing from
        // the maps are skipped as rows, but addGroup has already recorded them as members.
        for (String groupId : data.myLights.groupsOrder) {
            GroupUpdate group = data.myLights.groups.get(groupId);
            if (group == null) continue;
            SceneItem header = new SceneItem();
            header.id = groupId;
            header.name = group.name;
            header.type = 1;
            header.itemType = 1;
            header.state = group.state;
            addGroup(header, group.lightsOrder);
            for (String id : group.lightsOrder) {
                Light light = data.myLights.lights.get(id);
                if (light == null) continue;
                Light row = new Light();
                row.update(null, light, null);
                row.workOutType();
                SceneItem item = new SceneItem(row);
                Light inScene = editSceneData.lights != null ? editSceneData.lights.get(id) : null;
                item.enableInScene = inScene != null;
                // Only state and value come from the scene; the other fields stay those of the
                // live light.
                if (inScene != null) {
                    item.state = inScene.state;
                    item.value = inScene.value;
                }
                allItems.add(item);
            }
        }
        for (String groupId : data.myThings.groupsOrder) {
            ThingGroup group = data.myThings.groups.get(groupId);
            if (group == null) continue;
            addGroup(new SceneItem(group), group.thingsOrder);
            for (String id : group.thingsOrder) {
                ThingData thing = data.myThings.things.get(id);
                if (thing == null) continue;
                SceneItem item = new SceneItem(thing);
                ThingData inScene = editSceneData.things != null ? editSceneData.things.get(id) : null;
                item.enableInScene = inScene != null;
                if (inScene != null) item.value = inScene.value;
                allItems.add(item);
            }
        }
        // A monitors header is added only when monitorsOrder is non-empty. The SceneItem
        // constructor sets enableInScene from the row's monitorEnabled, and the next lines
        // overwrite it with whether the scene holds the monitor.
        if (!data.myMonitors.monitorsOrder.isEmpty()) {
            SceneItem header = new SceneItem();
            header.id = MONITORS_GROUP_ID;
            header.name = "Monitors";
            header.type = 23;
            header.itemType = 5;
            addGroup(header, data.myMonitors.monitorsOrder);
            for (String id : data.myMonitors.monitorsOrder) {
                MonitorData monitor = data.myMonitors.monitors.get(id);
                if (monitor == null) continue;
                MonitorData row = new MonitorData();
                row.update(null, monitor, null);
                MonitorData inScene = editSceneData.monitors != null ? editSceneData.monitors.get(id) : null;
                if (inScene != null) row.monitorEnabled = inScene.monitorEnabled;
                SceneItem item = new SceneItem(row);
                item.enableInScene = inScene != null;
                allItems.add(item);
            }
        }
        // itemsAndGroupsForScene is not cleared here. listSelected appends only the rows that are
        // not already in it.
        listSelected(notify);
    }

    private void addGroup(SceneItem header, ArrayList<String> memberIds) {
        allItems.add(header);
        // A null order gives an empty member list rather than none, so the header still counts as
        // a group.
        groupMembers.put(header.id, memberIds != null ? new ArrayList<>(memberIds) : new ArrayList<String>());
    }

    /**
     * Lists again the rows of the selected tabs, first applying the tab choices just made: a tab
     * turned on includes all its aircons or lights, a tab turned off leaves out all its things or
     * monitors.
     */
    public void repopulateStoreItemsAndGroupsForSceneEdit() {
        for (SceneItem item : allItems) {
            // Things and monitors are turned off whenever their flag is set, while aircons and
            // lights are turned on only if their tab is also selected. Header rows share their
            // members' itemType, so they are changed as well.
            if (item.itemType == 2 && disableAllMyPlaceItemsOnRepopulate) item.enableInScene = false;
            if (item.itemType == 3 && enableAllMyAirItemsOnRepopulate && myAirSelected) item.enableInScene = true;
            if (item.itemType == 1 && enableAllMyLightsItemsOnRepopulate && myLightsSelected) item.enableInScene = true;
            if (item.itemType == 5 && disableAllMonitorsItemsOnRepopulate) item.enableInScene = false;
        }
        disableAllMyPlaceItemsOnRepopulate = false;
        enableAllMyAirItemsOnRepopulate = false;
        enableAllMyLightsItemsOnRepopulate = false;
        disableAllMonitorsItemsOnRepopulate = false;
        itemsAndGroupsForScene.clear();
        // The list was just cleared, so listSelected reports the whole list as added from position
        // 0.
        listSelected(true);
        // Headers are recomputed after listing because getitemsInGroupFromEditSceneCollection only
        // finds rows that are listed.
        for (SceneItem item : itemsAndGroupsForScene) checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
    }

    private void listSelected(boolean notify) {
        int start = itemsAndGroupsForScene.size();
        for (SceneItem item : allItems) {
            // Rows keep the order of allItems, so each header comes just before its members.
            if ((item.itemType == 3 && myAirSelected) || (item.itemType == 1 && myLightsSelected)
                    || (item.itemType == 2 && myPlaceSelected) || (item.itemType == 5 && monitorsSelected)) {
                // SceneItem defines no equals, so contains compares identity and each row object
                // is listed at most once.
                if (!itemsAndGroupsForScene.contains(item)) itemsAndGroupsForScene.add(item);
            }
        }
        // Example: with 5 rows listed before and 12 after, the listener gets start 5 and count 7.
        if (notify && listener != null) listener.onStoreItemsAdded(null, start, itemsAndGroupsForScene.size() - start);
    }

    /** Marks the item's group row (or the group row itself) as in the scene when any member is. */
    public void checkAndUpdateGroupIncludedStateInEditSceneForAnItem(SceneItem item) {
        // An id that is itself a group key is taken as the group. Otherwise the group is the first
        // one, in HashMap order, whose members include the id.
        String groupId = groupMembers.containsKey(item.id) ? item.id : null;
        for (Map.Entry<String, ArrayList<String>> e : groupMembers.entrySet()) {
            if (groupId == null && e.getValue().contains(item.id)) groupId = e.getKey();
        }
        SceneItem header = getItemForSceneEdit(groupId);
        // Nothing happens when the item has no group or its header row is not listed.
        if (header == null) return;
        boolean any = false;
        for (SceneItem member : getitemsInGroupFromEditSceneCollection(groupId)) {
            if (Boolean.TRUE.equals(member.enableInScene)) any = true;
        }
        // The listener is told only when the header's state actually changes; a null header state
        // counts as a change.
        if (!Boolean.valueOf(any).equals(header.enableInScene)) {
            header.enableInScene = any;
            notifyItemInEditSceneUpdateListener(groupId);
        }
    }

    public SceneItem getItemForSceneEdit(String id) {
        if (id == null) return null;
        for (SceneItem item : itemsAndGroupsForScene) {
            if (id.equals(item.id)) return item;
        }
        return null;
    }

    public SceneItem getItemAtPositionForSceneEdit(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < itemsAndGroupsForScene.size() ? itemsAndGroupsForScene.get(position) : null;
    }

    /** The listed rows of a group's members. */
    public ArrayList<SceneItem> getitemsInGroupFromEditSceneCollection(String groupId) {
        ArrayList<SceneItem> result = new ArrayList<>();
        ArrayList<String> ids = groupMembers.get(groupId);
        if (ids == null) return result;
        for (String id : ids) {
            SceneItem item = getItemForSceneEdit(id);
            if (item != null) result.add(item);
        }
        return result;
    }

    public void notifyItemInEditSceneUpdateListener(String id) {
        SceneItem item = getItemForSceneEdit(id);
        // indexOf compares by identity here, because SceneItem has no equals.
        if (item != null && listener != null) listener.onStoreItemUpdated(itemsAndGroupsForScene.indexOf(item));
    }
}
