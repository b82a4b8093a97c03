package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/** An aircon as Firebase and the setAircon JSON hold it (zones in a plain map). */
public class AirconState {
    @SerializedName("info")
    public AirconInfo info;
    @SerializedName("zones")
    public HashMap<String, ZoneData> zones = new HashMap<>();

    /** A copy as AirconData, info and zones included. */
    public AirconData getDataAircon() {
        AirconData data = new AirconData();
        data.info.update(info, null);
        for (String key : zones.keySet()) {
            ZoneData zone = zones.get(key);
            if (zone != null) data.zones.put(key, zone.copy());
        }
        return data;
    }
}
