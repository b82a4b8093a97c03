package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.things.ThingController;

import java.util.ArrayList;
import java.util.Map;

/**
 * The things screens' data (AppData.thingStore): the sensor rows first, then each thing group's
 * header row followed, while expanded, by its things; and the list of things and sensors for
 * renaming. Rows are SceneItems.
 */
public class ThingItemStore extends GroupedRows<SceneItem> {

    private ThingStoreListeners.ThingChangeListener listener;
    private ThingStoreListeners.ThingRenameListener renameListener;
    private final ArrayList<String> renameIds = new ArrayList<>();

    public void setOnThingChangeListener(ThingStoreListeners.ThingChangeListener listener) {
        this.listener = listener;
    }

    public void setOnThingRenameChangeListener(ThingStoreListeners.ThingRenameListener listener) {
        renameListener = listener;
    }

    @Override
    void rowsAdded(String id, int position, int count) {
        if (listener != null) listener.onThingsAdded(id, position, count);
    }

    @Override
    void rowsRemoved(String id, int position, int count) {
        if (listener != null) listener.onThingsRemoved(id, position, count);
    }

    @Override
    void rowUpdated(int position) {
        if (listener != null) listener.onThingUpdated(position);
    }


    /** A thing, group or sensor row. */
    public SceneItem getItem(String id) {
        return id != null ? rows.get(id) : null;
    }

    public SceneItem getExpandedItemByPosition(int position) {
        return rowAt(position);
    }

    public int getExpandedItemPosition(String id) {
        return shown.indexOf(id);
    }

    public int numberOfExpandedItemsToShow() {
        return shown.size();
    }

    public int getNumberOfSensorItems() {
        return leading.size();
    }

    public int numberOfGroups() {
        return groupOrder.size();
    }

    public SceneItem getGroupByNumber(int number) {
        return number >= 0 && number < groupOrder.size() ? rows.get(groupOrder.get(number)) : null;
    }

    public String getGroupIdOfItem(String id) {
        return groupOf(id);
    }

    /** The ids of the things and groups (not sensors). */
    public ArrayList<String> getItemList() {
        ArrayList<String> ids = new ArrayList<>();
        for (String id : rows.keySet()) {
            if (!leading.contains(id)) ids.add(id);
        }
        return ids;
    }

    /** The first garage door (channel DIP state 3) in list order, or null. */
    public String getFirstGarageItemIdFromTheItemList() {
        for (String groupId : groupOrder) {
            for (String id : membersOf(groupId)) {
                SceneItem item = rows.get(id);
                if (item != null && item.channelDipState != null && item.channelDipState == 3) return id;
            }
        }
        return null;
    }

    public int getNumberOfGarageDoor() {
        int count = 0;
        for (SceneItem item : rows.values()) {
            if (item.itemType == 2 && item.channelDipState != null && item.channelDipState == 3) count++;
        }
        return count;
    }

    public boolean isGroupExpanded(String groupId) {
        return !collapsed.contains(groupId);
    }

    public int toggleExpandedGroup(String groupId) {
        return toggle(groupId);
    }

    /** Adds a new group's row (shown expanded) at the end. */
    public void addGroup(SceneItem group) {
        rows.put(group.id, group);
        if (!groupOrder.contains(group.id)) groupOrder.add(group.id);
        rebuild();
    }

    public void addItemToGroup(String id, String groupId) {
        addToGroup(id, groupId);
    }

    /** Drops a group row; its things go to the first remaining group. */
    public void deleteGroup(Context context, String groupId) {
        ArrayList<String> orphans = new ArrayList<>(membersOf(groupId));
        removeGroup(groupId);
        if (!groupOrder.isEmpty()) {
            membersOf(groupOrder.get(0)).addAll(orphans);
            rebuild();
        }
        broadcast(context, "com.renrilin.advantage.thingGroupUpdate", groupId);
    }

    /**
     * Opens/switches on (3) or closes/switches off (4) all things of a group: the group is sent
     * to the system as setGroupThing with its id and state. The pressed row draws the new state
     * itself; a row change notice would rebind it and cancel its pending unblock.
     */
    public void setGroupState(Context context, String groupId, int action) {
        ThingGroup group = new ThingGroup(groupId);
        group.thingsOrder = null;
        group.state = action == 3 ? ThingState.on : ThingState.off;
        ThingController.getInstance().sendGroupThing(context, group);
        SceneItem row = rows.get(groupId);
        if (row != null) {
            row.groupState = group.state;
            broadcast(context, "com.renrilin.advantage.thingGroupUpdate", groupId);
        }
    }

    /** Recomputes the group state of the item's group (or of the group itself) from its things' values. */
    public void checkGroupState(Context context, MasterStore masterStore, String id) {
        String groupId = groupOrder.contains(id) ? id : groupOf(id);
        SceneItem row = groupId != null ? rows.get(groupId) : null;
        if (row == null) return;
        int on = 0;
        int off = 0;
        for (String thingId : membersOf(groupId)) {
            SceneItem item = rows.get(thingId);
            if (item == null || item.value == null) continue;
            if (item.value > 0) on++;
            else off++;
        }
        ThingState state = on > 0 && off > 0 ? ThingState.mixed : (on > 0 ? ThingState.on : ThingState.off);
        if (state != row.groupState) {
            row.groupState = state;
            changed(groupId);
            broadcast(context, "com.renrilin.advantage.thingGroupUpdate", groupId);
        }
    }

    /** A dragged thing dropped at a shown position: moved here and sent to the system. */
    public void updatePosition(Context context, String id, int toPosition) {
        Object[] place = moveTo(id, toPosition);
        if (place != null) {
            AppUtils.sendRequest(context, "setThingToGroupThing",
                    "id=" + id + "&groupId=" + place[0] + "&position=" + ((Integer) place[1] + 1));
        }
    }

    /** While a thing is dragged (a non-empty id), incoming thing data is not taken. */
    public void itemBeingMoved(Context context, boolean moving, String id) {
        movingId = moving && id != null && !id.isEmpty() ? id : null;
    }

    /**
     * While blocked (a command was just sent), incoming thing data is not taken; unblocking with
     * a context takes the latest data straight away.
     */
    public void setBlockItemUpdates(Context context, boolean block) {
        blocked = block;
        if (!block && context != null) updateItem(context, MasterStore.getInstance().masterData);
    }

    public void setThingsPaused(boolean pause) {
        paused = pause;
    }

    /** The rename list: the sensors, then the things group by group. */
    public void initThingsIdListForRename() {
        int before = renameIds.size();
        renameIds.clear();
        renameIds.addAll(leading);
        for (String groupId : groupOrder) {
            for (String id : membersOf(groupId)) {
                if (rows.containsKey(id)) renameIds.add(id);
            }
        }
        if (renameListener != null && renameIds.size() > before) {
            renameListener.onThingsRenameAdded(null, before, renameIds.size() - before);
        }
    }

    public void clearThingIdListForRename() {
        renameIds.clear();
    }

    public int numberOfThingsRename() {
        return renameIds.size();
    }

    public String getThingIdRenameFromPosition(int position) {
        return position >= 0 && position < renameIds.size() ? renameIds.get(position) : null;
    }

    /**
     * Takes the system's things, thing groups and sensors: rows are added, merged or dropped,
     * each changed row is told and broadcast by id, and the shown list is rebuilt.
     */
    public void updateItem(Context context, MasterData data) {
        if (data == null || !acceptsData()) return;
        ThingStore things = data.myThings;
        MasterData.Sensors sensors = data.mySensors;
        for (String id : new ArrayList<>(rows.keySet())) {
            // A group the order no longer lists is gone: merged masterData keeps deleted groups.
            if (things.things.get(id) == null && !things.groupsOrder.contains(id) && sensors.sensors.get(id) == null) {
                rows.remove(id);
            }
        }
        for (Map.Entry<String, ThingData> e : things.things.entrySet()) {
            SceneItem fresh = new SceneItem(e.getValue());
            fresh.id = e.getKey();
            take(context, fresh, "com.renrilin.advantage.thingDataUpdate");
        }
        for (Map.Entry<String, ThingGroup> e : things.groups.entrySet()) {
            if (!things.groupsOrder.contains(e.getKey())) continue;
            SceneItem fresh = new SceneItem(e.getValue());
            fresh.id = e.getKey();
            take(context, fresh, "com.renrilin.advantage.thingGroupUpdate");
            members.put(e.getKey(), e.getValue().thingsOrder != null ? new ArrayList<>(e.getValue().thingsOrder) : new ArrayList<String>());
        }
        for (Map.Entry<String, SensorData> e : sensors.sensors.entrySet()) {
            SceneItem fresh = new SceneItem(e.getValue());
            fresh.id = e.getKey();
            take(context, fresh, "com.renrilin.advantage.sensorDataUpdate");
        }
        groupOrder.clear();
        for (String id : things.groupsOrder) {
            if (things.groups.containsKey(id)) groupOrder.add(id);
        }
        leading.clear();
        leading.addAll(sensors.sensorsOrder);
        for (String id : sensors.sensors.keySet()) {
            if (!leading.contains(id)) leading.add(id);
        }
        rebuild();
    }

    /** Stores a row made from the data, telling and broadcasting when it is new or differs. */
    private void take(Context context, SceneItem fresh, String action) {
        SceneItem held = rows.get(fresh.id);
        boolean differs = held == null || ZoneData.differs(fresh.name, held.name) || !same(fresh.value, held.value)
                || ZoneData.differs(fresh.groupState, held.groupState) || ZoneData.differs(fresh.buttonType, held.buttonType)
                || ZoneData.differs(fresh.dimPercent, held.dimPercent) || ZoneData.differs(fresh.type, held.type)
                || !same(fresh.channelDipState, held.channelDipState) || !same(fresh.dimOffset, held.dimOffset)
                || (fresh.sensor != null && !Scene.sameJson(fresh.sensor, held.sensor));
        if (held == null) {
            rows.put(fresh.id, fresh);
        } else if (differs) {
            held.name = fresh.name;
            held.value = fresh.value;
            held.type = fresh.type;
            held.groupState = fresh.groupState;
            held.buttonType = fresh.buttonType;
            held.channelDipState = fresh.channelDipState;
            held.dimOffset = fresh.dimOffset;
            held.dimPercent = fresh.dimPercent;
            held.sensor = fresh.sensor;
        }
        if (differs) {
            changed(fresh.id);
            broadcast(context, action, fresh.id);
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void broadcast(Context context, String action, String id) {
        if (context == null) return;
        Intent intent = new Intent(action);
        // The groups screen reads a group update's id as "groupId".
        intent.putExtra(action.endsWith("thingGroupUpdate") ? "groupId" : "roomId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
