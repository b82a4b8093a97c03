package com.renrilin.advantage.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * A thing (/myThings/things/{id}): blind, garage door, relay or dimmer. value is 0..100;
 * buttonType "upDown", "onOff", "openClose" or "dimmable".
 */
public class ThingData {
    @SerializedName("buttonType")
    public String buttonType;
    @SerializedName("channelDipState")
    public Integer channelDipState;
    @SerializedName("dimOffset")
    public Integer dimOffset;
    @SerializedName("dimPercent")
    public Integer dimPercent;
    // Starts at 0 ("reset after reboot" to DeviceCommandHandler's expiry pass): a new or reloaded
    // one has a null expiry otherwise, which that pass cannot compare.
    @SerializedName("expiryTime")
    public Long expiryTime = 0L;
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("type")
    public Integer type;
    @SerializedName("value")
    public Integer value;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(Context context, ThingData delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }

    /** Takes what a scene keeps of a thing: id and value. */
    public void updateThingDataForScene(ThingData src) {
        id = src.id;
        value = src.value;
    }
}
