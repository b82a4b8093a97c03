package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.OpenCloseState;

import java.util.Locale;

/** One zone of an aircon (/aircons/{key}/zones/zNN). Boxed: null means unknown/unchanged. */
public class ZoneData {
    public static final Integer DEFAULT_MAXDAMPER = 100;
    public static final Integer DEFAULT_MINDAMPER = 0;
    public static final Integer DEFAULT_SETMOTIONCFG = 1;
    public static final Float DEFAULT_SETTEMP = 24.0f;

    @SerializedName("error")
    public Integer error;
    @SerializedName("maxDamper")
    public Integer maxDamper;
    @SerializedName("measuredTemp")
    public Float measuredTemp;
    @SerializedName("minDamper")
    public Integer minDamper;
    @SerializedName("motion")
    public Integer motion;
    @SerializedName("motionConfig")
    public Integer motionConfig;
    @SerializedName("name")
    public String name;
    @SerializedName("number")
    public Integer number;
    @SerializedName("rssi")
    public Integer rssi;
    @SerializedName("sensorMajorRev")
    public Integer sensorMajorRev;
    @SerializedName("sensorUid")
    public String sensorUid;
    @SerializedName("setTemp")
    public Float setTemp;
    @SerializedName("state")
    public OpenCloseState state;
    @SerializedName("tempSensorClash")
    public Boolean tempSensorClash;
    @SerializedName("type")
    public Integer type;
    @SerializedName("value")
    public Integer value;

    public ZoneData() {
    }

    public ZoneData(Integer number) {
        this.number = number;
    }

    /** A zone from its key, "z01".."z10". */
    public ZoneData(String zoneKey) {
        setNumberFromKey(zoneKey);
    }

    /** "z01".."z10" for zone numbers 1..10. */
    public static String getZoneKey(Integer number) {
        return String.format(Locale.ENGLISH, "z%02d", number);
    }

    public String getZoneKey() {
        return getZoneKey(number);
    }

    public void setNumberFromKey(String zoneKey) {
        number = Integer.valueOf(zoneKey.substring(1));
    }

    public String defaultZoneName() {
        return "Zone " + number;
    }

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(ZoneData delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }

    public ZoneData copy() {
        return ModelMerge.copyOf(this, new ZoneData());
    }

    /** Forgets the paired temperature sensor and what it reported. */
    public void clearSensorData() {
        sensorUid = null;
        sensorMajorRev = null;
        rssi = 0;
        measuredTemp = 0.0f;
        error = 0;
        motion = 0;
        tempSensorClash = false;
    }

    /** Fills the fields a full JZ10 (settings) and JZ12 (configuration) frame needs but are unset. */
    public void completeZoneData() {
        if (state == null) state = OpenCloseState.close;
        if (value == null) value = 100;
        if (setTemp == null) setTemp = DEFAULT_SETTEMP;
        if (minDamper == null) minDamper = DEFAULT_MINDAMPER;
        if (maxDamper == null) maxDamper = DEFAULT_MAXDAMPER;
        if (motionConfig == null) motionConfig = DEFAULT_SETMOTIONCFG;
    }

    /** True when the delta changes a zone setting (state, percentage or set temperature). */
    public boolean hasJZ10UpdateToSend(ZoneData delta, boolean force) {
        return force || differs(delta.state, state) || differs(delta.value, value) || differs(delta.setTemp, setTemp);
    }

    /** True when the delta changes the zone configuration (damper limits, motion setting). */
    public boolean hasJZ12UpdateToSend(ZoneData delta, boolean force) {
        return force || differs(delta.minDamper, minDamper) || differs(delta.maxDamper, maxDamper)
                || differs(delta.motionConfig, motionConfig);
    }

    static boolean differs(Object newValue, Object oldValue) {
        return newValue != null && !newValue.equals(oldValue);
    }
}
