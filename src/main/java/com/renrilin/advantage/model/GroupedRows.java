package com.renrilin.advantage.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The expandable list behind the lights and things screens: optional leading rows (sensors),
 * then each group's header row followed, while the group is expanded, by its members' rows.
 * Rows are kept by id; the subclass turns the system's data into rows and passes the list
 * notices on to its listener. While paused no notices go out; while blocked, or while a row is
 * being dragged, incoming data is not taken.
 */
abstract class GroupedRows<R> {

    final HashMap<String, R> rows = new HashMap<>();
    final ArrayList<String> leading = new ArrayList<>();
    final ArrayList<String> groupOrder = new ArrayList<>();
    final HashMap<String, ArrayList<String>> members = new HashMap<>();
    final HashSet<String> collapsed = new HashSet<>();
    ArrayList<String> shown = new ArrayList<>();
    String movingId;
    boolean blocked;
    boolean paused;

    // Lists with a listener pass these on.
    void rowsAdded(String id, int position, int count) {
    }

    void rowsRemoved(String id, int position, int count) {
    }

    void rowUpdated(int position) {
    }

    boolean acceptsData() {
        return !blocked && movingId == null;
    }

    /** Recomputes the shown rows and tells the listener when they differ. */
    void rebuild() {
        ArrayList<String> now = new ArrayList<>(leading);
        for (String groupId : groupOrder) {
            if (!rows.containsKey(groupId)) continue;
            now.add(groupId);
            if (collapsed.contains(groupId)) continue;
            for (String id : membersOf(groupId)) {
                if (rows.containsKey(id)) now.add(id);
            }
        }
        if (now.equals(shown)) return;
        int before = shown.size();
        shown = now;
        if (paused) return;
        if (before > 0) rowsRemoved(null, 0, before);
        if (!now.isEmpty()) rowsAdded(null, 0, now.size());
    }

    /** Tells the listener a row's data changed. */
    void changed(String id) {
        int position = shown.indexOf(id);
        if (position >= 0 && !paused) rowUpdated(position);
    }

    ArrayList<String> membersOf(String groupId) {
        ArrayList<String> list = members.get(groupId);
        if (list == null) {
            list = new ArrayList<>();
            members.put(groupId, list);
        }
        return list;
    }

    String groupOf(String id) {
        for (String groupId : groupOrder) {
            if (membersOf(groupId).contains(id)) return groupId;
        }
        return null;
    }

    R rowAt(int position) {
        return position >= 0 && position < shown.size() ? rows.get(shown.get(position)) : null;
    }

    /** 1 when the group is now expanded, 0 when collapsed. */
    int toggle(String groupId) {
        int result;
        if (collapsed.remove(groupId)) {
            result = 1;
        } else {
            collapsed.add(groupId);
            result = 0;
        }
        rebuild();
        return result;
    }

    void addToGroup(String id, String groupId) {
        String old = groupOf(id);
        if (old != null) membersOf(old).remove(id);
        membersOf(groupId).add(id);
        rebuild();
    }

    void removeGroup(String groupId) {
        groupOrder.remove(groupId);
        members.remove(groupId);
        rows.remove(groupId);
        rebuild();
    }

    /**
     * Moves a member row to a shown position: into the group whose header comes before it.
     * Returns {group id, index in the group}, or null when it cannot go there.
     */
    Object[] moveTo(String id, int toPosition) {
        int from = shown.indexOf(id);
        if (from < 0 || toPosition <= leading.size() || toPosition >= shown.size()) return null;
        ArrayList<String> without = new ArrayList<>(shown);
        without.remove(from);
        without.add(Math.min(toPosition, without.size()), id);
        String groupId = null;
        int index = 0;
        for (int i = leading.size(); i < without.size(); i++) {
            String rowId = without.get(i);
            if (rowId.equals(id)) break;
            if (groupOrder.contains(rowId)) {
                groupId = rowId;
                index = 0;
            } else {
                index++;
            }
        }
        if (groupId == null) return null;
        String old = groupOf(id);
        if (old != null) membersOf(old).remove(id);
        List<String> list = membersOf(groupId);
        list.add(Math.min(index, list.size()), id);
        // The adapter that dropped the row shows the move itself.
        shown = without;
        return new Object[]{groupId, index};
    }
}
