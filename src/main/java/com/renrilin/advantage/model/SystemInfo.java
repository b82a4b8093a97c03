package com.renrilin.advantage.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/** The system JSON (/system). Boxed fields: null means unknown or, in a delta, unchanged. */
public class SystemInfo {
    @SerializedName("aaServiceRev")
    public String aaServiceRev;
    @SerializedName("allTspErrorCodes")
    public HashMap<String, Object> allTspErrorCodes;
    @SerializedName("country")
    public String country;
    @SerializedName("dealerPhoneNumber")
    public String dealerPhoneNumber;
    @SerializedName("deviceIds")
    public ArrayList<String> deviceIds;
    @SerializedName("deviceIdsV2")
    public HashMap<String, String> deviceIdsV2;
    @SerializedName("drawLightsTab")
    public Boolean drawLightsTab;
    @SerializedName("drawThingsTab")
    public Boolean drawThingsTab;
    @SerializedName("garageDoorReminderWaitTime")
    public Integer garageDoorReminderWaitTime;
    @SerializedName("hasAircons")
    public Boolean hasAircons;
    @SerializedName("hasLights")
    public Boolean hasLights;
    @SerializedName("hasSensors")
    public Boolean hasSensors;
    @SerializedName("hasThings")
    public Boolean hasThings;
    @SerializedName("hasThingsBOG")
    public Boolean hasThingsBOG;
    @SerializedName("hasThingsLight")
    public Boolean hasThingsLight;
    @SerializedName("latitude")
    public Double latitude;
    @SerializedName("logoPIN")
    public String logoPIN;
    @SerializedName("longitude")
    public Double longitude;
    @SerializedName("mid")
    public String mid;
    @SerializedName("myAppRev")
    public String myAppRev;
    @SerializedName("myLightsDealerPhoneNumber")
    public String myLightsDealerPhoneNumber;
    @SerializedName("myLightsLogoPIN")
    public String myLightsLogoPIN;
    @SerializedName("myPlaceDealerPhoneNumber")
    public String myPlaceDealerPhoneNumber;
    @SerializedName("myPlaceLogoPIN")
    public String myPlaceLogoPIN;
    @SerializedName("name")
    public String name;
    @SerializedName("needsUpdate")
    public Boolean needsUpdate;
    @SerializedName("noOfAircons")
    public Integer noOfAircons;
    @SerializedName("noOfSnapshots")
    public Integer noOfSnapshots;
    @SerializedName("postCode")
    public String postCode;
    @SerializedName("rid")
    public String rid;
    @SerializedName("showMeasuredTemp")
    public Boolean showMeasuredTemp;
    @SerializedName("sysType")
    public String sysType;
    @SerializedName("tspErrorCode")
    public TspErrorCode tspErrorCode;
    @SerializedName("tspIp")
    public String tspIp;
    @SerializedName("tspModel")
    public String tspModel;
    @SerializedName("versions")
    public HashMap<String, FirmwareVersion> versions;

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(SystemInfo delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }

    /** Copies the non-null fields of the given system into this one. */
    public void update(SystemInfo delta) {
        update(delta, null);
    }

    /** Sets every field back to null (an empty delta). */
    public void clear() {
        ModelMerge.copyOf(new SystemInfo(), this);
    }

    /**
     * Strips the fields only the system itself sets (its identity, versions, hardware found and
     * the device list it keeps), so a client delta carries just what a client may change.
     */
    public void sanitiseData() {
        aaServiceRev = null;
        allTspErrorCodes = null;
        deviceIds = null;
        deviceIdsV2 = null;
        hasAircons = null;
        hasLights = null;
        hasSensors = null;
        hasThings = null;
        hasThingsBOG = null;
        hasThingsLight = null;
        needsUpdate = null;
        mid = null;
        myAppRev = null;
        noOfAircons = null;
        noOfSnapshots = null;
        rid = null;
        sysType = null;
        tspErrorCode = null;
        tspIp = null;
        tspModel = null;
        versions = null;
    }

    /** The fields that are set, as JSON ("{}" when none is). */
    public String generateJSONString() {
        return new Gson().toJson(this);
    }
}
