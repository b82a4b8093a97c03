/*
 * Declares two callback interfaces and nothing else, so implementers hold all behaviour: the first
 * takes position-based moves, updates, additions, removals and scroll requests, the second only
 * additions and updates for renames.
 */
package com.renrilin.advantage.model;

/** The listeners of the things list store (AppData.thingStore). */
public class ThingStoreListeners {

    public interface ThingChangeListener {
        void onThingMoved(String thingId, int fromPosition, int toPosition);

        void onThingUpdated(int position);

        void onThingsAdded(String thingId, int position, int count);

        void onThingsRemoved(String thingId, int position, int count);

        void requestScrollToPosition(int position);
    }

    public interface ThingRenameListener {
        void onThingsRenameAdded(String thingId, int position, int count);

        void onThingRenameUpdated(int position);
    }
}
