/*
 * Gson-mapped record of one air conditioner's settings, with each field bound to the JSON key of
 * the same name. Boxed and object types leave any key missing from the JSON as null.
 */
package com.renrilin.advantage.packages.data;

import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.SwitchState;
import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class AirconStatus {
    @SerializedName("airconName")
    public String airconName;
    @SerializedName("fan")
    public FanSpeed fan;
    @SerializedName("freshAir")
    public Integer freshAir;
    @SerializedName("mode")
    public com.renrilin.advantage.packages.ClimateMode mode;
    @SerializedName("myZone")
    public Integer myZone;
    @SerializedName("setTemp")
    public Float setTemp;
    @SerializedName("state")
    public SwitchState state;
    /**
     * Per-zone settings keyed by string; TreeMap iterates them in sorted key order.
     */
    @SerializedName("zonesBackup")
    public TreeMap<String, ZoneStatus> zonesBackup;
}
