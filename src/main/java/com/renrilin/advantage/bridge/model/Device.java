/*
 * Represents one device record from the bridge JSON, with Gson filling the private fields from the
 * key named in each SerializedName annotation. The nested config and state blocks are parsed into
 * DeviceConfig and DeviceState. The class has only getters, so its values come from
 * deserialization alone.
 */
package com.renrilin.advantage.bridge.model;

import com.google.gson.annotations.SerializedName;

public class Device {
    /**
     * These constants hold exact values that getType() may return, so comparisons must match case
     * and spaces, as in "On off light".
     */
    public static final String TYPE_STRING_ZGPSWITCH = "ZGPSwitch";
    public static final String TYPE_STRING_ZLLLIGHTLEVEL = "ZLLLightLevel";
    public static final String TYPE_STRING_ZLLPRESENCE = "ZLLPresence";
    public static final String TYPE_STRING_ZLLSWITCH = "ZLLSwitch";
    public static final String TYPE_STRING_ZLLTEMPERATURE = "ZLLTemperature";

    public static final String TYPE_STRING_ON_OFF_LIGHT = "On off light";
    public static final String TYPE_STRING_DIMMABLE_LIGHT = "Dimmable light";
    public static final String TYPE_STRING_COLOR_TEMPERATURE_LIGHT = "Color temperature light";
    public static final String TYPE_STRING_EXTENDED_COLOR_LIGHT = "Extended color light";
    public static final String TYPE_STRING_COLOR_LIGHT = "Color light";

    /**
     * Any field whose key is absent from the JSON stays null, including config and state.
     */
    @SerializedName("config")
    private DeviceConfig config;

    @SerializedName("modelid")
    private String modelid;

    @SerializedName("name")
    private String name;

    @SerializedName("state")
    private DeviceState state;

    @SerializedName("type")
    private String type;

    @SerializedName("uniqueid")
    private String uniqueid;

    public DeviceConfig getConfig() {
        return config;
    }

    public String getModelid() {
        return modelid;
    }

    public String getName() {
        return name;
    }

    public DeviceState getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public String getUniqueid() {
        return uniqueid;
    }
}
