package com.renrilin.advantage.model;

/** The screens' stores, built from the system's data (MasterStore.stores). */
public class AppData {
    public final LightStore lightStore = new LightStore();
    public final LightScenes lightScenes = new LightScenes();
    public final LightAlarmList lightAlarms = new LightAlarmList();
    public final SceneStore2 sceneStore = new SceneStore2();
    public final ThingItemStore thingStore = new ThingItemStore();
    public final MonitorStore monitorStore = new MonitorStore();
    public final MonitorEditStore monitorEditStore = new MonitorEditStore();
    public final MyPlaceFavourites myPlaceFavourites = new MyPlaceFavourites(lightStore, thingStore);
    /** The light favourites are the light part of the summary favourites. */
    public final MyPlaceFavourites lightFavourites = myPlaceFavourites;
    public final DimOffsetSettingStore dimOffsetSettingStore = new DimOffsetSettingStore(lightStore, thingStore);

    /** Empties every store, e.g. before another system is chosen. */
    public void clearAllDataStores() {
        lightStore.rows.clear();
        lightStore.groupOrder.clear();
        lightStore.members.clear();
        lightStore.rebuild();
        thingStore.rows.clear();
        thingStore.groupOrder.clear();
        thingStore.members.clear();
        thingStore.leading.clear();
        thingStore.rebuild();
        lightScenes.clear();
        lightAlarms.clear();
        monitorStore.clear();
        dimOffsetSettingStore.dataStoreItemsDimmableList.clear();
        sceneStore.itemsAndGroupsForScene.clear();
    }
}
