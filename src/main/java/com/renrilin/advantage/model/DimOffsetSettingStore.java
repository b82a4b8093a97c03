/*
 * Builds the list shown on the dim-offset setup screen from the light and thing stores given at
 * construction. initList must run before any position is read, because
 * getItemAtPositionForDimOffsetSetup indexes straight into the list.
 */
package com.renrilin.advantage.model;

import java.util.ArrayList;

/** The dim-offset setup list: every dimmable light (type 2) and dimmable thing (type 19). */
public class DimOffsetSettingStore {

    public final ArrayList<SceneItem> dataStoreItemsDimmableList = new ArrayList<>();
    private final LightStore lightStore;
    private final ThingItemStore thingStore;

    DimOffsetSettingStore(LightStore lightStore, ThingItemStore thingStore) {
        this.lightStore = lightStore;
        this.thingStore = thingStore;
    }

    /** Rebuilds the list from the light and thing stores, in group order. */
    public void initList() {
        // Cleared first so that calling initList again rebuilds the list instead of appending
        // duplicates.
        dataStoreItemsDimmableList.clear();
        for (String groupId : lightStore.groupOrder) {
            for (String id : lightStore.membersOf(groupId)) {
                Light light = lightStore.getLight(id);
                // Lights are wrapped in a new SceneItem each time, whereas things are added as the
                // same objects the thing store holds. Entries with a null type are skipped.
                if (light != null && light.type != null && light.type == 2) dataStoreItemsDimmableList.add(new SceneItem(light));
            }
        }
        for (String groupId : thingStore.groupOrder) {
            for (String id : thingStore.membersOf(groupId)) {
                SceneItem thing = thingStore.getItem(id);
                if (thing != null && thing.type != null && thing.type == 19) dataStoreItemsDimmableList.add(thing);
            }
        }
    }

    public SceneItem getItemAtPositionForDimOffsetSetup(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return dataStoreItemsDimmableList.get(position);
    }
}
