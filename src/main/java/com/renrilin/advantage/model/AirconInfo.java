/*
 * Holds one aircon's info as Gson-named boxed fields, where null marks a value that is not
 * reported or not changing. update and copy rely on ModelMerge for field-by-field merging and
 * copying. completeAirconData fills defaults before a full frame is built, and updateForCBZL takes
 * only the board identity and zone configuration from another info.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.SwitchState;

/** One aircon's settings and status (/aircons/{key}/info). Boxed: null means unknown/unchanged. */
public class AirconInfo {
    @SerializedName("aaAutoFanModeEnabled")
    public Boolean aaAutoFanModeEnabled;
    /**
     * Reported by the control board, so AirconData.sanitiseData clears it, together with the other
     * board-only fields, before a client request is sent.
     */
    @SerializedName("activationCodeStatus")
    public AirconData.ActivationCodeStatus activationCodeStatus;
    @SerializedName("airconErrorCode")
    public String airconErrorCode;
    /**
     * AirconData gates features on this value: auto fan from 8, dry from 9, temperature control in
     * dry from 10. A null value counts as below every level.
     */
    @SerializedName("cbFWRevMajor")
    public Integer cbFWRevMajor;
    @SerializedName("cbFWRevMinor")
    public Integer cbFWRevMinor;
    @SerializedName("cbType")
    public Integer cbType;
    @SerializedName("climateControlModeEnabled")
    public Boolean climateControlModeEnabled;
    @SerializedName("climateControlModeIsRunning")
    public Boolean climateControlModeIsRunning;
    /**
     * Zone numbers of the constant zones; AirconData.isZoneConstant checks only the first
     * noOfConstants of constant1..constant3.
     */
    @SerializedName("constant1")
    public Integer constant1;
    @SerializedName("constant2")
    public Integer constant2;
    @SerializedName("constant3")
    public Integer constant3;
    @SerializedName("countDownToOff")
    public Integer countDownToOff;
    @SerializedName("countDownToOn")
    public Integer countDownToOn;
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("expireTime")
    public Long expireTime;
    @SerializedName("fan")
    public FanSpeed fan;
    @SerializedName("filterCleanStatus")
    public Integer filterCleanStatus;
    @SerializedName("freshAirStatus")
    public AirconData.FreshAirStatus freshAirStatus;
    @SerializedName("mode")
    public ClimateMode mode;
    @SerializedName("myAirTargetTemperature")
    public Float myAirTargetTemperature;
    @SerializedName("myAutoModeCurrentSetMode")
    public ClimateMode myAutoModeCurrentSetMode;
    @SerializedName("myAutoModeEnabled")
    public Boolean myAutoModeEnabled;
    @SerializedName("myAutoModeIsRunning")
    public Boolean myAutoModeIsRunning;
    @SerializedName("myFanSpeedIsRunning")
    public Boolean myFanSpeedIsRunning;
    /**
     * Zone number of the MyZone; null or 0 means none, and the target temperature then falls back
     * to this info's setTemp.
     */
    @SerializedName("myZone")
    public Integer myZone;
    @SerializedName("myZoneName")
    public String myZoneName;
    @SerializedName("name")
    public String name;
    @SerializedName("noOfConstants")
    public Integer noOfConstants;
    @SerializedName("noOfZones")
    public Integer noOfZones;
    @SerializedName("order")
    public Integer order;
    @SerializedName("quietNightModeEnabled")
    public Boolean quietNightModeEnabled;
    @SerializedName("quietNightModeIsRunning")
    public Boolean quietNightModeIsRunning;
    /**
     * Any positive value turns on the app's own auto fan (AirconData.isAutoFanAvailableAAVersion);
     * null or 0 does not.
     */
    @SerializedName("rfSysID")
    public Integer rfSysID;
    @SerializedName("setActivationCode")
    public AirconData.ActivationAction setActivationCode;
    @SerializedName("setActivationTime")
    public Integer setActivationTime;
    @SerializedName("setTemp")
    public Float setTemp;
    @SerializedName("state")
    public SwitchState state;
    @SerializedName("uid")
    public String uid;
    @SerializedName("unitType")
    public Integer unitType;
    @SerializedName("unlockCode")
    public String unlockCode;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(AirconInfo delta, UpdateCollector collector) {
        // A null delta reports no change and touches nothing.
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }

    public AirconInfo copy() {
        // The copy goes into a fresh instance, so merging into it later leaves this info's fields
        // unchanged.
        return ModelMerge.copyOf(this, new AirconInfo());
    }

    /** Fills the fields a full JZ14 (state) and JZ6 (zone configuration) frame needs but are unset. */
    public void completeAirconData() {
        // Only null fields are filled and set values are never overwritten. For example, an info
        // holding just setTemp 24 keeps 24 and gains state off, mode cool, fan medium, myZone 0,
        // freshAirStatus none, and 0 for the zone counts, constants and filterCleanStatus.
        if (state == null) state = SwitchState.off;
        if (mode == null) mode = AirconData.DEFAULT_MODE;
        if (fan == null) fan = AirconData.DEFAULT_FAN;
        if (setTemp == null) setTemp = ZoneData.DEFAULT_SETTEMP;
        if (myZone == null) myZone = 0;
        if (freshAirStatus == null) freshAirStatus = AirconData.FreshAirStatus.none;
        if (noOfZones == null) noOfZones = 0;
        if (noOfConstants == null) noOfConstants = 0;
        if (constant1 == null) constant1 = 0;
        if (constant2 == null) constant2 = 0;
        if (constant3 == null) constant3 = 0;
        if (filterCleanStatus == null) filterCleanStatus = 0;
    }

    /** Takes only the control board's own identity and zone configuration from the given info. */
    public void updateForCBZL(AirconInfo src) {
        // Unlike update, this copies nulls as well, so a field missing from the source is cleared
        // here. Settings such as state, mode, fan and setTemp are left untouched.
        uid = src.uid;
        cbFWRevMajor = src.cbFWRevMajor;
        cbFWRevMinor = src.cbFWRevMinor;
        cbType = src.cbType;
        unitType = src.unitType;
        rfSysID = src.rfSysID;
        noOfZones = src.noOfZones;
        noOfConstants = src.noOfConstants;
        constant1 = src.constant1;
        constant2 = src.constant2;
        constant3 = src.constant3;
        activationCodeStatus = src.activationCodeStatus;
    }
}
