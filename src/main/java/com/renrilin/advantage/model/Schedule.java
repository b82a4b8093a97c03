package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
/*
    These hold the state for one of the schedules
    There is a map (HashMap) for "aircons"
*/
public class Schedule {

    @SerializedName("name")
    public String name;
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("snapshotId")
    public String snapshotId;
    @SerializedName("activeDays")
    public Integer activeDays;
    @SerializedName("startTime")
    public Integer startTime;
    @SerializedName("stopTime")
    public Integer stopTime;
    @SerializedName("runNow")
    public Boolean runNow;
    @SerializedName("summary")
    public String summary;
    @SerializedName("delete")
    public Boolean delete;

    @SerializedName("aircons")
    public HashMap<String, AirconState> aircons = new HashMap<>();



    /**
     * Get a copy of this schedule's data, including the data of each of its aircons.
     */
    public Program getSnapshot() {
        // Boxed fields are copied as they are, so an unset (null) value stays null in the
        // snapshot.
        Program data = new Program();
        data.name = name;
        data.enabled = enabled;
        data.snapshotId = snapshotId;
        data.activeDays = activeDays;
        data.startTime = startTime;
        data.stopTime = stopTime;
        data.runNow = runNow;
        data.delete = delete;

        String airconKey;
        // Each aircon's data comes from its own getDataAircon and is stored under the same key.
        for (String s : aircons.keySet()) {
            airconKey = s;
            AirconData airconNew = aircons.get(airconKey).getDataAircon();
            data.aircons.put(airconKey, airconNew);
        }

        data.summary = summary;

        return data;
    }



}
