/*
 * Holds the state block of a device as parsed from JSON. One class covers every device type, so
 * any field whose key a given device omits stays null.
 */
package com.renrilin.advantage.bridge.model;

import com.google.gson.annotations.SerializedName;

public class DeviceState {
    @SerializedName("bri")
    private Integer bri;

    @SerializedName("on")
    private Boolean on;

    @SerializedName("reachable")
    private Boolean reachable;

    /**
     * lastupdated keeps the raw string from the JSON; it is not parsed into a time here.
     */
    @SerializedName("lastupdated")
    private String lastupdated;


    @SerializedName("dark")
    private Boolean dark;

    @SerializedName("daylight")
    private Boolean daylight;

    @SerializedName("lightlevel")
    private Integer lightlevel;


    @SerializedName("presence")
    private Boolean presence;

    @SerializedName("temperature")
    private Integer temperature;

    /**
     * These getters return boxed values, so unboxing a null one, as in int b = getBri(), throws
     * NullPointerException.
     */
    public Integer getBri() {
        return bri;
    }

    public Boolean getOn() {
        return on;
    }

    public Boolean getReachable() {
        return reachable;
    }

    public String getLastupdated() {
        return lastupdated;
    }

    public Boolean getDark() {
        return dark;
    }

    public Boolean getDaylight() {
        return daylight;
    }

    public Integer getLightlevel() {
        return lightlevel;
    }

    public Boolean getPresence() {
        return presence;
    }

    public Integer getTemperature() {
        return temperature;
    }
}
