package com.renrilin.advantage.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of copies of model objects kept in step with the system's data (the scene,
 * alarm and monitor lists). Subclasses say how to copy and merge an entry and pass on the
 * add/remove/update notices to their listener; while paused no notices go out, and while blocked
 * (the user is editing) incoming data is not taken.
 */
abstract class SyncedList<T> {

    final ArrayList<String> order = new ArrayList<>();
    final HashMap<String, T> items = new HashMap<>();
    boolean paused;
    boolean blocked;

    abstract T copyOf(T src);

    abstract boolean merge(T held, T src);

    // Lists with a listener pass these on; by default there is none to tell.
    void notifyAdded(String id, int position) {
    }

    void notifyRemoved(String id, int position) {
    }

    void notifyUpdated(String id, int position) {
    }

    /** Empties the list (without notices). */
    void clear() {
        order.clear();
        items.clear();
    }

    T get(String id) {
        return id != null ? items.get(id) : null;
    }

    T getAt(int position) {
        return position >= 0 && position < order.size() ? items.get(order.get(position)) : null;
    }

    void add(String id, T item, int position) {
        if (items.containsKey(id)) order.remove(id);
        position = Math.max(0, Math.min(position, order.size()));
        items.put(id, copyOf(item));
        order.add(position, id);
        if (!paused) notifyAdded(id, position);
    }

    void remove(String id) {
        int position = order.indexOf(id);
        items.remove(id);
        if (position >= 0) {
            order.remove(position);
            if (!paused) notifyRemoved(id, position);
        }
    }

    /**
     * Takes the given order and entries: new ids are added, missing ones removed, changed ones
     * merged. Returns the ids whose data changed (new ones included); null when blocked.
     */
    List<String> sync(List<String> newOrder, Map<String, T> source) {
        if (blocked || newOrder == null || source == null) return null;
        ArrayList<String> changed = new ArrayList<>();
        for (String id : new ArrayList<>(order)) {
            if (!newOrder.contains(id) || source.get(id) == null) remove(id);
        }
        int position = 0;
        for (String id : newOrder) {
            T src = source.get(id);
            if (src == null) continue;
            T held = items.get(id);
            if (held == null) {
                add(id, src, position);
                changed.add(id);
            } else {
                int at = order.indexOf(id);
                if (at != position) {
                    order.remove(at);
                    order.add(position, id);
                    if (!paused) {
                        notifyRemoved(id, at);
                        notifyAdded(id, position);
                    }
                }
                if (merge(held, src)) {
                    changed.add(id);
                    if (!paused) notifyUpdated(id, position);
                }
            }
            position++;
        }
        return changed;
    }

    /** Whether another entry already has this name (ignoring case). */
    boolean nameTaken(String name, NameOf<T> nameOf) {
        for (T item : items.values()) {
            String other = nameOf.name(item);
            if (name != null && name.equalsIgnoreCase(other)) return true;
        }
        return false;
    }

    interface NameOf<T> {
        String name(T item);
    }
}
