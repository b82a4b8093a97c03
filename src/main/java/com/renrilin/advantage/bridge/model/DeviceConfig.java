/*
 * Holds the config block of a device, filled by Gson from the annotated keys.
 */
package com.renrilin.advantage.bridge.model;

import com.google.gson.annotations.SerializedName;

public class DeviceConfig {
    @SerializedName("alert")
    private String alert;

    /**
     * Boxed types let a missing key stay null, so check for null before unboxing battery, on or
     * reachable.
     */
    @SerializedName("battery")
    private Integer battery;

    @SerializedName("on")
    private Boolean on;

    @SerializedName("reachable")
    private Boolean reachable;

    public String getAlert() {
        return alert;
    }

    public Integer getBattery() {
        return battery;
    }

    public Boolean getOn() {
        return on;
    }

    public Boolean getReachable() {
        return reachable;
    }
}
