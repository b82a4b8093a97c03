package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightCommandSender;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The lights screens' data: each group's row (a Light of type 1) followed, while expanded, by
 * its lights (type 2 dimmable, 3 relay); the favourite scenes; and the alarm being edited with
 * its list of groups and lights.
 */
public class LightStore extends GroupedRows<Light> {

    public static final int MAX_NO_OF_FAVOURITE_SCENES = 4;

    public interface LightChangeListener {
        void onLightMoved(String lightId, int fromPosition, int toPosition);

        void onLightUpdated(int expandedLightPosition);

        void onLightsAdded(String lightId, int position, int count);

        void onLightsRemoved(String lightId, int position, int count);

        void requestScrollToPosition(int position);
    }

    public interface OnAlarmNameChangeListener {
        void onAlarmNameUpdated(String alarmName);
    }

    public ArrayList<String> favScenes = new ArrayList<>();
    public LightAlarm editAlarmData = new LightAlarm();
    public boolean newAlarm;
    public ArrayList<Light> lightsAndGroupsForAlarm = new ArrayList<>();

    private LightChangeListener listener;
    private OnAlarmNameChangeListener alarmNameListener;

    public void setOnLightChangeListener(LightChangeListener listener) {
        this.listener = listener;
    }

    public void setOnAlarmNameChangeListener(OnAlarmNameChangeListener listener) {
        alarmNameListener = listener;
    }

    @Override
    void rowsAdded(String id, int position, int count) {
        if (listener != null) listener.onLightsAdded(id, position, count);
    }

    @Override
    void rowsRemoved(String id, int position, int count) {
        if (listener != null) listener.onLightsRemoved(id, position, count);
    }

    @Override
    void rowUpdated(int position) {
        if (listener != null) listener.onLightUpdated(position);
    }


    /** A light or a group row. */
    public Light getLight(String id) {
        return id != null ? rows.get(id) : null;
    }

    /** The ids of all lights (not groups). */
    public ArrayList<String> getLightList() {
        ArrayList<String> ids = new ArrayList<>();
        for (String id : rows.keySet()) {
            if (!groupOrder.contains(id)) ids.add(id);
        }
        return ids;
    }

    public Light getExpandedLightByPosition(int position) {
        return rowAt(position);
    }

    public int getExpandedLightPosition(String id) {
        return shown.indexOf(id);
    }

    public int numberOfExpandedLightsToShow() {
        return shown.size();
    }

    public int numberOfGroups() {
        return groupOrder.size();
    }

    /** The group row at an index of the group order, or null. */
    public Light getGroupByNumber(int number) {
        return number >= 0 && number < groupOrder.size() ? rows.get(groupOrder.get(number)) : null;
    }

    public String getGroupIdOfLight(String lightId) {
        return groupOf(lightId);
    }

    /** Each group's number of lights. */
    public HashMap<String, Integer> getNumberInGroup() {
        HashMap<String, Integer> counts = new HashMap<>();
        for (String groupId : groupOrder) counts.put(groupId, membersOf(groupId).size());
        return counts;
    }

    public boolean isGroupExpanded(String groupId) {
        return !collapsed.contains(groupId);
    }

    public int toggleExpandedGroup(String groupId) {
        return toggle(groupId);
    }

    /** Adds a new group's row (shown expanded) at the end. */
    public void addGroup(Light group) {
        group.type = 1;
        rows.put(group.id, group);
        if (!groupOrder.contains(group.id)) groupOrder.add(group.id);
        rebuild();
    }

    public void addLightToGroup(String lightId, String groupId) {
        addToGroup(lightId, groupId);
    }

    /** Drops a group row; its lights go to the first remaining group. */
    public void deleteGroup(Context context, String groupId) {
        ArrayList<String> orphans = new ArrayList<>(membersOf(groupId));
        removeGroup(groupId);
        if (!groupOrder.isEmpty()) {
            membersOf(groupOrder.get(0)).addAll(orphans);
            rebuild();
        }
        groupBroadcast(context, groupId);
    }

    /**
     * Switches all lights of a group on (3) or off (4): the group is sent to the system and the
     * rows of the group and its lights show the new state: the pressed group row draws it itself
     * and the light rows take it from the broadcast. Row change notices would rebind group rows
     * and cancel the press's pending unblock.
     */
    public void setGroupState(Context context, String groupId, int action) {
        PowerState state = action == 3 ? PowerState.on : PowerState.off;
        GroupUpdate group = new GroupUpdate(groupId);
        group.lightsOrder = null;
        group.state = state;
        LightCommandSender.getInstance().sendLightGroup(context, group);
        Light row = rows.get(groupId);
        if (row != null) row.state = state;
        for (String id : membersOf(groupId)) {
            Light light = rows.get(id);
            if (light == null) continue;
            light.state = state;
            broadcast(context, id);
        }
        broadcast(context, groupId);
    }

    /** Recomputes the state of the light's group (on when any light is on) and shows it. */
    public void checkGroupState(Context context, MasterStore masterStore, String lightId) {
        String groupId = groupOf(lightId);
        Light row = groupId != null ? rows.get(groupId) : null;
        if (row == null) return;
        PowerState state = PowerState.off;
        for (String id : membersOf(groupId)) {
            Light light = rows.get(id);
            if (light != null && PowerState.on.equals(light.state)) state = PowerState.on;
        }
        if (state != row.state) {
            row.state = state;
            changed(groupId);
            broadcast(context, groupId);
        }
    }

    /** A dragged light dropped at a shown position: moved here and sent to the system. */
    public void updatePosition(Context context, String lightId, int toPosition) {
        Object[] place = moveTo(lightId, toPosition);
        if (place != null) {
            AppUtils.sendRequest(context, "setLightToGroup",
                    "id=" + lightId + "&groupId=" + place[0] + "&position=" + ((Integer) place[1] + 1));
        }
    }

    /** While a light is dragged (a non-empty id), incoming light data is not taken. */
    public void lightBeingMoved(Context context, boolean moving, String lightId) {
        movingId = moving && lightId != null && !lightId.isEmpty() ? lightId : null;
    }

    /**
     * While blocked (a command was just sent), incoming light data is not taken; unblocking with
     * a context takes the latest data straight away.
     */
    public void setBlockLightUpdates(Context context, boolean block) {
        blocked = block;
        if (!block && context != null) updateLight(context, MasterStore.getInstance().masterData);
    }

    /** While paused (the screen is away), the listener is not told of changes. */
    public void setLightsPaused(boolean pause) {
        paused = pause;
    }

    /** Reads the favourite scene ids ("s1,s2" by default) from the settings. */
    public void initFavouritesScenes(Context context) {
        favScenes = new ArrayList<>();
        String stored = AppSettings.getFavouriteScenes(context);
        if (stored == null) return;
        for (String id : Arrays.asList(stored.split(","))) {
            if (!id.trim().isEmpty()) favScenes.add(id.trim());
        }
    }

    /**
     * Builds the alarm editor's list: each group row, then its lights, a light being part of the
     * alarm (enableInScene) with the alarm's state and level when the alarm holds it.
     */
    public void initLightsAndGroupsForAlarm() {
        lightsAndGroupsForAlarm = new ArrayList<>();
        for (String groupId : groupOrder) {
            Light group = rows.get(groupId);
            if (group == null) continue;
            lightsAndGroupsForAlarm.add(copy(group));
            for (String id : membersOf(groupId)) {
                Light light = rows.get(id);
                if (light == null) continue;
                Light row = copy(light);
                Light inAlarm = editAlarmData.lights != null ? editAlarmData.lights.get(id) : null;
                row.enableInScene = inAlarm != null;
                if (inAlarm != null) {
                    row.state = inAlarm.state;
                    row.value = inAlarm.value;
                }
                lightsAndGroupsForAlarm.add(row);
            }
        }
    }

    private static Light copy(Light light) {
        Light copy = new Light();
        copy.update(null, light, null);
        return copy;
    }

    public Light getLightForAlarmEdit(String id) {
        for (Light light : lightsAndGroupsForAlarm) {
            if (light.id != null && light.id.equals(id)) return light;
        }
        return null;
    }

    public Light getLightAtPositionForAlarmEdit(int position) {
        return position >= 0 && position < lightsAndGroupsForAlarm.size() ? lightsAndGroupsForAlarm.get(position) : null;
    }

    public void notifyAlarmNameChangeListener(String name) {
        if (alarmNameListener != null) alarmNameListener.onAlarmNameUpdated(name);
    }

    /** Tells the listener the alarm editor's row of this light changed. */
    public void notifyLightInEditAlarmUpdateListener(String lightId) {
        Light row = getLightForAlarmEdit(lightId);
        if (row != null && listener != null) listener.onLightUpdated(lightsAndGroupsForAlarm.indexOf(row));
    }

    /**
     * Takes the system's lights and groups: rows are added, merged or dropped, each changed row
     * is told (and broadcast by id), and the shown list is rebuilt.
     */
    public void updateLight(Context context, MasterData data) {
        if (data == null || !acceptsData()) return;
        LightBackupStore lights = data.myLights;
        for (String id : new ArrayList<>(rows.keySet())) {
            // A group the order no longer lists is gone: merged masterData keeps deleted groups.
            if (lights.lights.get(id) == null && !lights.groupsOrder.contains(id)) rows.remove(id);
        }
        for (Map.Entry<String, Light> e : lights.lights.entrySet()) {
            Light row = rows.get(e.getKey());
            boolean isNew = row == null;
            if (isNew) {
                row = new Light();
                rows.put(e.getKey(), row);
            }
            if (row.update(context, e.getValue(), null) | isNew) {
                row.workOutType();
                changed(e.getKey());
                broadcast(context, e.getKey());
            }
        }
        groupOrder.clear();
        groupOrder.addAll(lights.groupsOrder);
        for (Map.Entry<String, GroupUpdate> e : lights.groups.entrySet()) {
            if (!lights.groupsOrder.contains(e.getKey())) continue;
            GroupUpdate group = e.getValue();
            Light row = rows.get(e.getKey());
            if (row == null) {
                row = new Light();
                row.id = e.getKey();
                row.type = 1;
                rows.put(e.getKey(), row);
            }
            ArrayList<String> order = group.lightsOrder != null ? new ArrayList<>(group.lightsOrder) : new ArrayList<String>();
            boolean rowChanged = ZoneData.differs(group.name, row.name) || ZoneData.differs(group.state, row.state);
            if (rowChanged || !order.equals(members.get(e.getKey()))) groupBroadcast(context, e.getKey());
            members.put(e.getKey(), order);
            if (group.name != null) row.name = group.name;
            if (group.state != null) row.state = group.state;
            if (rowChanged) {
                changed(e.getKey());
                broadcast(context, e.getKey());
            }
        }
        rebuild();
    }

    private static void groupBroadcast(Context context, String groupId) {
        if (context == null) return;
        Intent intent = new Intent("com.renrilin.advantage.lightGroupUpdate");
        intent.putExtra("groupId", groupId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String id) {
        if (context == null) return;
        Intent intent = new Intent("com.renrilin.advantage.lightDataUpdate");
        intent.putExtra("roomId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
