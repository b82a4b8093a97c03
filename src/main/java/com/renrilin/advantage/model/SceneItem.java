package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.packages.PowerState;

/**
 * One row of the light, thing, sensor, aircon and monitor lists and of the scene editor.
 * itemType: 1 light, 2 thing, 3 aircon, 4 sensor, 5 monitor. type (the view type): 1 light
 * group, 2 dimmable light, 3 relay light, 7 thing group, 8 up/down, 9 up/down with stop,
 * 10 on/off, 11 open/close, 18 aircon, 19 dimmable thing, 21 sensor, 22 monitor, 23 monitor group.
 */
public class SceneItem {
    public String id;
    public String name;
    public Integer type;
    public Integer itemType;
    public Integer value;
    public PowerState state;
    public String moduleType;
    public Integer dimOffset;
    public Integer dimPercent;
    public String buttonType;
    public Integer channelDipState;
    public ThingState groupState;
    public Boolean enableInScene = false;
    public AirconData aircon;
    public SensorData sensor;
    public MonitorData monitor;

    public SceneItem() {
    }

    /** A light row (a group row when the light's type is 1). */
    public SceneItem(Light light) {
        id = light.id;
        name = light.name;
        type = light.type;
        itemType = 1;
        value = light.value;
        state = light.state;
        moduleType = light.moduleType;
        dimOffset = light.dimOffset;
        if (light.enableInScene != null) enableInScene = light.enableInScene;
    }

    /** A thing group's header row. */
    public SceneItem(ThingGroup group) {
        id = group.id;
        name = group.name;
        type = 7;
        itemType = 2;
        buttonType = group.buttonType;
        groupState = group.state;
    }

    /** A thing row, its type from its channel DIP state and button type. */
    public SceneItem(ThingData thing) {
        id = thing.id;
        name = thing.name;
        itemType = 2;
        value = thing.value;
        buttonType = thing.buttonType;
        channelDipState = thing.channelDipState;
        dimOffset = thing.dimOffset;
        dimPercent = thing.dimPercent;
        type = thingType(thing.channelDipState, thing.buttonType);
    }

    public SceneItem(SensorData sensorData) {
        id = sensorData.id;
        name = sensorData.name;
        type = 21;
        itemType = 4;
        sensor = sensorData;
    }

    public SceneItem(String airconKey, AirconData airconData) {
        id = airconKey;
        name = airconData.info.name;
        type = 18;
        itemType = 3;
        aircon = airconData;
    }

    public SceneItem(MonitorData monitorData) {
        id = monitorData.id;
        name = monitorData.name;
        type = 22;
        itemType = 5;
        monitor = monitorData;
        enableInScene = Boolean.TRUE.equals(monitorData.monitorEnabled);
    }

    static int thingType(Integer channelDipState, String buttonType) {
        if (channelDipState != null && channelDipState == 9) return 19;
        if (channelDipState != null && channelDipState == 2) return 9;
        if ("dimmable".equals(buttonType)) return 19;
        if ("openClose".equals(buttonType)) return 11;
        if ("upDown".equals(buttonType)) return 8;
        return 10;
    }

    /** The type on the summary (favourites) screen: group 4, light 5, relay 6, thing group 12, thing type + 5. */
    public int getFavouriteType() {
        switch (type) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 6;
            case 7:
                return 12;
            default:
                return type + 5;
        }
    }

    public Integer getItemValue() {
        return value;
    }

    public PowerState getState() {
        return state;
    }

    /** The row as a light, for sending and for scenes. */
    public Light getItemAsDataLight() {
        Light light = new Light(id, name, state);
        light.type = type;
        light.value = value;
        light.moduleType = moduleType;
        light.dimOffset = dimOffset;
        light.enableInScene = enableInScene;
        return light;
    }

    /** The row as a thing, for sending and for scenes. */
    public ThingData getItemAsDataThing() {
        ThingData thing = new ThingData();
        thing.id = id;
        thing.name = name;
        thing.type = type;
        thing.value = value;
        thing.buttonType = buttonType;
        thing.channelDipState = channelDipState;
        thing.dimOffset = dimOffset;
        thing.dimPercent = dimPercent;
        return thing;
    }

    /** Tells the rows showing this item that it changed. */
    public void doUpdate(Context context) {
        String action;
        if (itemType != null && itemType == 1) {
            action = "com.renrilin.advantage.lightDataUpdate";
        } else if (itemType != null && itemType == 4) {
            action = "com.renrilin.advantage.sensorDataUpdate";
        } else {
            action = "com.renrilin.advantage.thingDataUpdate";
        }
        Intent intent = new Intent(action);
        intent.putExtra("roomId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
