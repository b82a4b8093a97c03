/*
 * Holds a monitor's trigger conditions as Gson-named boxed fields, with null meaning unset. update
 * hands the whole merge, including motionSensorsIdList, to ModelMerge.mergeFields with the given
 * collector. ActionsData, by contrast, adds a separate step for its maps.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** What a monitor watches for (/myMonitors/monitors/{id}/events). */
public class EventsData {
    /**
     * The fields are boxed, so an absent JSON key stays null and a merge can tell an unset flag
     * from false.
     */
    @SerializedName("garageDoorEnabled")
    public Boolean garageDoorEnabled;
    @SerializedName("garageDoorTrigger")
    public String garageDoorTrigger;
    @SerializedName("hueTempBelowThresholdSelected")
    public Boolean hueTempBelowThresholdSelected;
    @SerializedName("hueTempEnabled")
    public Boolean hueTempEnabled;
    @SerializedName("hueTempThresholdValue")
    public Integer hueTempThresholdValue;
    @SerializedName("motionSensorEnabled")
    public Boolean motionSensorEnabled;
    @SerializedName("motionSensorLightLevel")
    public String motionSensorLightLevel;
    @SerializedName("motionSensorLightLevelEnabled")
    public Boolean motionSensorLightLevelEnabled;
    @SerializedName("motionSensorLightLevelEqualOrBelowSelected")
    public Boolean motionSensorLightLevelEqualOrBelowSelected;
    @SerializedName("motionSensorsIdList")
    public ArrayList<String> motionSensorsIdList;
    @SerializedName("motionSensorTrigger")
    public String motionSensorTrigger;
    @SerializedName("motionSensorTriggerDelayMinutes")
    public Integer motionSensorTriggerDelayMinutes;
    @SerializedName("suburbTempAboveValue")
    public Integer suburbTempAboveValue;
    @SerializedName("suburbTempBelowThresholdSelected")
    public Boolean suburbTempBelowThresholdSelected;
    @SerializedName("suburbTempEnabled")
    public Boolean suburbTempEnabled;
    @SerializedName("suburbTempThresholdValue")
    public Integer suburbTempThresholdValue;
    @SerializedName("weatherConditionForPvEnabled")
    public Boolean weatherConditionForPvEnabled;
    @SerializedName("zoneTempAirconId")
    public String zoneTempAirconId;
    @SerializedName("zoneTempBelowThresholdSelected")
    public Boolean zoneTempBelowThresholdSelected;
    @SerializedName("zoneTempEnabled")
    public Boolean zoneTempEnabled;
    @SerializedName("zoneTempThresholdValue")
    public Integer zoneTempThresholdValue;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(EventsData delta, UpdateCollector collector) {
        // A null delta reports no change; the collector is passed on to mergeFields as given, null
        // included.
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }
}
