/*
 * Holds one sensor's readings and settings as Gson maps them from JSON, with boxed fields so that
 * null can stand for a value the data did not carry. The update method folds a partial delta into
 * a held sensor by handing both to ModelMerge.mergeFields along with the caller's change
 * collector.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

/** A motion/light/temperature sensor (/mySensors/sensors/{id}), e.g. a Hue sensor. */
public class SensorData {
    @SerializedName("battery")
    public Integer battery;
    @SerializedName("dark")
    public Boolean dark;
    @SerializedName("daylight")
    public Boolean daylight;
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("id")
    public String id;
    @SerializedName("lightLevel")
    public Integer lightLevel;
    @SerializedName("lightLevelString")
    public String lightLevelString;
    @SerializedName("minutesFromLastPresence")
    public Integer minutesFromLastPresence;
    @SerializedName("name")
    public String name;
    @SerializedName("presence")
    public Boolean presence;
    @SerializedName("reachable")
    public Boolean reachable;
    @SerializedName("temperature")
    public Float temperature;
    @SerializedName("type")
    public String type;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(SensorData delta, UpdateCollector collector) {
        // A null delta changes nothing and returns before the merge, so the collector hears of no
        // change.
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }
}
