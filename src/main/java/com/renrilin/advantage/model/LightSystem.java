package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

/** /myLights/system: the last light used, a click counter and today's sunset. */
public class LightSystem {
    @SerializedName("lastUsedLightId")
    public String lastUsedLightId;
    @SerializedName("numberClicks")
    public Long numberClicks;
    @SerializedName("sunsetTime")
    public String sunsetTime;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(LightSystem delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }
}
