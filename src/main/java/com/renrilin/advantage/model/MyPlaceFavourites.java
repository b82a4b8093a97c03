package com.renrilin.advantage.model;

import android.content.Context;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.state.MasterStore;

import java.util.ArrayList;

/**
 * The summary screen's favourites: each pinned light group's row and its lights, then each
 * pinned thing group's row and its things, taken from the light and thing stores.
 */
public class MyPlaceFavourites {

    public interface MyPlaceFavouriteChangeListener {
        void onMyPlaceFavouriteAdded(String favouriteId, int position, int count);

        void onMyPlaceFavouriteRemoved(String favouriteId, int position, int count);
    }

    private final LightStore lightStore;
    private final ThingItemStore thingStore;
    private final ArrayList<String> lightIds = new ArrayList<>();
    private final ArrayList<String> thingIds = new ArrayList<>();
    private MyPlaceFavouriteChangeListener listener;
    private boolean paused;

    MyPlaceFavourites(LightStore lightStore, ThingItemStore thingStore) {
        this.lightStore = lightStore;
        this.thingStore = thingStore;
    }

    public void setOnMyPlaceFavouriteChangeListener(MyPlaceFavouriteChangeListener listener) {
        this.listener = listener;
    }

    /** While paused nothing is told; unpausing rebuilds the favourites from the stores. */
    public void setMyPlaceFavouritesPaused(Context context, boolean pause) {
        paused = pause;
        if (!pause) refresh(context);
    }

    private void refresh(Context context) {
        int before = numberOfMyPlaceFavourites();
        lightIds.clear();
        thingIds.clear();
        AppSettings settings = AppSettings.getInstance();
        for (String groupId : lightStore.groupOrder) {
            if (lightStore.rows.containsKey(groupId) && settings.isGroupPinned(context, groupId)) {
                lightIds.add(groupId);
                for (String id : lightStore.membersOf(groupId)) {
                    if (lightStore.rows.containsKey(id)) lightIds.add(id);
                }
            }
        }
        for (String groupId : thingStore.groupOrder) {
            if (thingStore.rows.containsKey(groupId) && settings.isThingGroupPinned(context, groupId)) {
                thingIds.add(groupId);
                for (String id : thingStore.membersOf(groupId)) {
                    if (thingStore.rows.containsKey(id)) thingIds.add(id);
                }
            }
        }
        if (listener != null && !paused) {
            if (before > 0) listener.onMyPlaceFavouriteRemoved(null, 0, before);
            if (numberOfMyPlaceFavourites() > 0) listener.onMyPlaceFavouriteAdded(null, 0, numberOfMyPlaceFavourites());
        }
    }

    public int numberOfMyPlaceFavourites() {
        return lightIds.size() + thingIds.size();
    }

    /** The light or light group row at a position, or null for a thing row. */
    public Light getLightFavourite(int position) {
        return position >= 0 && position < lightIds.size() ? lightStore.getLight(lightIds.get(position)) : null;
    }

    /** The thing or thing group row at a position, or null for a light row. */
    public SceneItem getThingFavourite(int position) {
        int index = position - lightIds.size();
        return index >= 0 && index < thingIds.size() ? thingStore.getItem(thingIds.get(index)) : null;
    }

    /** 4 light group, 5 light, 6 relay light, 12 thing group, else the thing's favourite type. */
    public int getMyPlaceFavouriteType(int position) {
        Light light = getLightFavourite(position);
        if (light != null) {
            if (light.type != null && light.type == 1) return 4;
            return light.type != null && light.type == 3 ? 6 : 5;
        }
        SceneItem item = getThingFavourite(position);
        return item != null ? item.getFavouriteType() : 0;
    }

    /** How many light and thing groups are pinned and exist. */
    public int getNumbersOfFavouriteGroup(Context context, MasterStore masterStore) {
        AppSettings settings = AppSettings.getInstance();
        int count = 0;
        for (String groupId : lightStore.groupOrder) {
            if (settings.isGroupPinned(context, groupId)) count++;
        }
        for (String groupId : thingStore.groupOrder) {
            if (settings.isThingGroupPinned(context, groupId)) count++;
        }
        return count;
    }
}
