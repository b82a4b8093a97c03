package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.TreeMap;

/**
 * An aircon program, "snapshot" (/snapshots/{id}, ids "p1".."p" + MAX_NO_SNAPSHOTS): the aircon
 * settings to apply between startTime and stopTime (minutes since midnight) on activeDays.
 */
public class Program {

    public static final int MAX_NO_SNAPSHOTS = 10;

    @SerializedName("activeDays")
    public Integer activeDays;
    @SerializedName("aircons")
    public TreeMap<String,AirconData> aircons = new TreeMap<>();
    @SerializedName("delete")
    public Boolean delete;
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("name")
    public String name;
    @SerializedName("runNow")
    public Boolean runNow;
    @SerializedName("snapshotId")
    public String snapshotId;
    @SerializedName("startTime")
    public Integer startTime;
    @SerializedName("stopTime")
    public Integer stopTime;
    @SerializedName("summary")
    public String summary;

    public Program() {
    }

    public Program(String name, Boolean enabled, String snapshotId, Integer activeDays, Integer startTime,
                   Integer stopTime, Boolean runNow, String summary) {
        this.name = name;
        this.enabled = enabled;
        this.snapshotId = snapshotId;
        this.activeDays = activeDays;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.runNow = runNow;
        this.summary = summary;
    }

    /** "p1" for 1. */
    public static String generateShapshotID(int number) {
        return "p" + number;
    }

    /** Merges the delta, its aircons included; true when something changed. */
    public boolean update(Program delta, UpdateCollector collector) {
        if (delta == null) return false;
        String path = collector != null ? collector.path : "";
        boolean changed = ModelMerge.mergeFields(this, delta, collector);
        changed |= ModelMerge.mergeMap(aircons, delta.aircons, k -> new AirconData(),
                (t, d, c) -> t.update(null, d, c, null), collector, path + "aircons/");
        return changed;
    }

    public void update(Program delta) {
        update(delta, null);
    }

    /**
     * Starts the program's aircons from the current ones: their settings and zone settings, with
     * the zone names for the summary.
     */
    public void initialiseAirconsCollection(TreeMap<String, AirconData> currentAircons) {
        aircons = new TreeMap<>();
        for (Map.Entry<String, AirconData> e : currentAircons.entrySet()) {
            AirconData a = new AirconData();
            a.updateForSnapshot(e.getValue());
            for (ZoneData z : e.getValue().zones.values()) {
                ZoneData copy = a.zones.get(ZoneData.getZoneKey(z.number));
                if (copy != null) copy.name = z.name;
            }
            aircons.put(e.getKey(), a);
        }
    }

    /** One block per aircon, e.g. "AC - on, mode - cool, fan - auto, 24°C" and its open zones. */
    public String generateSummary() {
        return buildSummary(false);
    }

    /** As generateSummary; on a zone10e aircon the zones are listed with their opening, not temperatures. */
    public String generateSummaryForZone10e(boolean isZone10eActive) {
        return buildSummary(isZone10eActive);
    }

    private String buildSummary(boolean zonePercentages) {
        StringBuilder sb = new StringBuilder();
        for (AirconData a : aircons.values()) {
            String lead = (a.info.name != null ? a.info.name : "Aircon") + " - ";
            sb.append(Scene.airconSummary(a, a, zonePercentages, lead, " - ", "\nopen zones - ")).append("\n");
        }
        return sb.toString();
    }

    /** The program as JSON, leaving out an empty aircons map (e.g. for a delete request). */
    public String generateJSONStringWithExclusion() {
        String json = ModelMerge.GSON.toJson(this);
        return json.replace(",\"aircons\":{}", "").replace("\"aircons\":{},", "");
    }
}
