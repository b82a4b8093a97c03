/*
 * Gson-mapped schedule holding a name, an enabled flag, integer active days and start and stop
 * times. It also holds aircon settings in a TreeMap, which iterates its string keys in sorted
 * order.
 */
package com.renrilin.advantage.packages.data;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class Schedule {
    @SerializedName("activeDays")
    public Integer activeDays;
    @SerializedName("backupAircons")
    public TreeMap<String, AirconStatus> backupAircons;

    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("name")
    public String name;
    @SerializedName("startTime")
    public Integer startTime;
    @SerializedName("stopTime")
    public Integer stopTime;
}
