package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

/** A Hue bridge added to the system (/myAddOns/hueBridges/{id}). */
public class HueBridge {
    @SerializedName("id")
    public String id;
    @SerializedName("ipAddress")
    public String ipAddress;
    @SerializedName("modelNumber")
    public String modelNumber;
    @SerializedName("userName")
    public String userName;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(HueBridge delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }
}
