/*
 * Models a scene and its merge, copy, clean-up, schedule check and text summary. update merges
 * plain fields through ModelMerge.mergeFields, then swaps in a whole new item map whenever the
 * delta's map serialises differently. Each entry is rebuilt through that item's own update, and
 * copy depends on this by merging into an empty scene. sceneIsScheduledAtGivenTime picks start or
 * stop only on an exact minute match. airconSummary writes the aircon text both here and for
 * Program, which passes its own lead and separator strings.
 */
package com.renrilin.advantage.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.packages.SwitchState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A scene (/myScenes/scenes/{id}): what to set on lights, things, aircons and monitors, and when.
 * Times are minutes since midnight; activeDays is a day mask, bit 0 = Sunday.
 */
public class Scene {

    /**
     * 24 × 60 = 1440, the number of minutes in a day.
     */
    public static final int MAXIMUM_START_AND_STOP_TIME_VALUE = 24 * 60;

    @SerializedName("activeDays")
    public Integer activeDays;
    @SerializedName("airconStopTime")
    public Integer airconStopTime;
    @SerializedName("airconStopTimeEnabled")
    public Boolean airconStopTimeEnabled;
    @SerializedName("aircons")
    public HashMap<String,AirconData> aircons;
    @SerializedName("canMessages")
    public String canMessages;
    @SerializedName("id")
    public String id;
    @SerializedName("lights")
    public HashMap<String,Light> lights;
    @SerializedName("monitors")
    public HashMap<String,MonitorData> monitors;
    @SerializedName("myTimeEnabled")
    public Boolean myTimeEnabled;
    @SerializedName("name")
    public String name;
    @SerializedName("runNow")
    public Boolean runNow;
    @SerializedName("startTime")
    public Integer startTime;
    @SerializedName("summary")
    public String summary;
    @SerializedName("things")
    public HashMap<String,ThingData> things;
    @SerializedName("timerEnabled")
    public Boolean timerEnabled;

    public Scene() {
    }

    public Scene(String id, String name, String summary) {
        this.id = id;
        this.name = name;
        this.summary = summary;
    }

    /**
     * Merges the non-null fields of the delta. A scene's lights, things, aircons and monitors are
     * set as a whole, so a non-null map in the delta replaces the held one (as a copy).
     *
     * @return true when something changed
     */
    public boolean update(Context context, Scene delta, UpdateCollector collector) {
        if (delta == null) return false;
        boolean changed = ModelMerge.mergeFields(this, delta, collector);
        // Maps are compared as JSON text. An equal map leaves the held one alone and does not mark
        // a change. A held null never compares equal, so any non-null delta map is copied in.
        if (delta.lights != null && !sameJson(lights, delta.lights)) {
            lights = new HashMap<>();
            for (Map.Entry<String, Light> e : delta.lights.entrySet()) {
                Light l = new Light();
                l.update(context, e.getValue(), null);
                lights.put(e.getKey(), l);
            }
            // noteMap always returns true, so a replaced map marks the scene changed. The
            // collector gets the whole new map under the key alone, not one path per entry.
            changed = noteMap(collector, "lights", lights);
        }
        if (delta.things != null && !sameJson(things, delta.things)) {
            things = new HashMap<>();
            for (Map.Entry<String, ThingData> e : delta.things.entrySet()) {
                ThingData t = new ThingData();
                t.update(context, e.getValue(), null);
                things.put(e.getKey(), t);
            }
            changed = noteMap(collector, "things", things);
        }
        if (delta.aircons != null && !sameJson(aircons, delta.aircons)) {
            aircons = new HashMap<>();
            for (Map.Entry<String, AirconData> e : delta.aircons.entrySet()) {
                AirconData a = new AirconData();
                // AirconData.update takes the map key as its first argument, where the light,
                // thing and monitor updates take the Context.
                a.update(e.getKey(), e.getValue(), null, null);
                aircons.put(e.getKey(), a);
            }
            changed = noteMap(collector, "aircons", aircons);
        }
        if (delta.monitors != null && !sameJson(monitors, delta.monitors)) {
            monitors = new HashMap<>();
            for (Map.Entry<String, MonitorData> e : delta.monitors.entrySet()) {
                MonitorData m = new MonitorData();
                m.update(context, e.getValue(), null);
                monitors.put(e.getKey(), m);
            }
            changed = noteMap(collector, "monitors", monitors);
        }
        return changed;
    }

    private static boolean noteMap(UpdateCollector collector, String key, Object value) {
        if (collector != null) collector.addUpdate(key, value);
        return true;
    }

    /**
     * A null a gives false even when b is null too, so an absent held map always counts as
     * different. A null b serialises to the text null.
     */
    static boolean sameJson(Object a, Object b) {
        return a != null && ModelMerge.GSON.toJson(a).equals(ModelMerge.GSON.toJson(b));
    }

    /** A deep copy. */
    public Scene copy() {
        Scene copy = new Scene();
        // Every map of the new scene is still null, so update rebuilds each non-null map of this
        // scene entry by entry. The item updates get a null Context.
        copy.update(null, this, null);
        return copy;
    }

    /** Removes what only the system fills in: measured aircon values, reachability, CAN frames. */
    public void sanitiseData() {
        // What stays is only the settings the scene applies. For example, a light keeps its id,
        // state and value but loses reachable and expiryTime.
        canMessages = null;
        if (aircons != null) {
            for (AirconData a : aircons.values()) a.sanitiseData();
        }
        if (lights != null) {
            for (Light l : lights.values()) {
                l.reachable = null;
                l.expiryTime = null;
            }
        }
        if (things != null) {
            for (ThingData t : things.values()) t.expiryTime = null;
        }
    }

    /**
     * Whether the scene starts (timer on, active day, start time) or stops its aircons (stop time
     * enabled as well) at the given Calendar day of week and minute of the day.
     */
    public static ScheduleUtils.ScheduleState sceneIsScheduledAtGivenTime(Scene scene, int dayOfWeek, int minutes) {
        // Example: with timerEnabled true, startTime 420 and minutes 420 on an active day, the
        // result is startTimeIsScheduled. A start match is checked first, so it wins over a stop
        // at the same minute. The stop branch also needs airconStopTimeEnabled to be true.
        if (scene == null || !Boolean.TRUE.equals(scene.timerEnabled) || !ScheduleUtils.isActiveDay(scene.activeDays, dayOfWeek)) {
            return ScheduleUtils.ScheduleState.notScheduled;
        }
        if (scene.startTime != null && scene.startTime == minutes) {
            return ScheduleUtils.ScheduleState.startTimeIsScheduled;
        }
        if (Boolean.TRUE.equals(scene.airconStopTimeEnabled) && scene.airconStopTime != null && scene.airconStopTime == minutes) {
            return ScheduleUtils.ScheduleState.stopTimeIsScheduled;
        }
        return ScheduleUtils.ScheduleState.notScheduled;
    }

    public String generateSummary(MasterData masterData) {
        return buildSummary(masterData, false);
    }

    /** As generateSummary; on a zone10e aircon the zones are listed with their opening, not temperatures. */
    public String generateSummaryForZone10e(MasterData masterData, boolean isZone10eActive) {
        return buildSummary(masterData, isZone10eActive);
    }

    private String buildSummary(MasterData masterData, boolean zonePercentages) {
        StringBuilder sb = new StringBuilder();
        if (Boolean.TRUE.equals(timerEnabled)) {
            // Day names are written only when the timer is on. The trim at the end removes the
            // blank lines left after the last block.
            sb.append("Days this scene will run:\n").append(ScheduleUtils.dayNames(activeDays)).append("\n\n");
        }
        if (aircons != null) {
            // Going through a TreeMap lists the aircons in key order, because HashMap order is
            // unspecified.
            for (String key : new TreeMap<>(aircons).keySet()) {
                AirconData live = masterData != null ? masterData.aircons.get(key) : null;
                // When masterData has no aircon under this key, the live aircon is looked up by
                // the scene aircon's uid. Zone names can then still come from an aircon stored
                // under another key.
                if (live == null && masterData != null) live = masterData.getAirconByUid(aircons.get(key).info.uid);
                sb.append(airconSummary(aircons.get(key), live, zonePercentages, "Aircon: ", ": ", "\nopen zones:\n"));
                sb.append("\n");
            }
        }
        appendLights(sb, masterData);
        if (things != null && !things.isEmpty()) {
            sb.append("Things:\n");
            for (ThingData t : things.values()) {
                ThingData live = masterData != null ? masterData.myThings.things.get(t.id) : null;
                // Example: a thing with id t1, no live name and value 50 is written as "t1 50%".
                sb.append(live != null && live.name != null ? live.name : t.id).append(" ").append(t.value).append("%\n");
            }
        }
        return sb.toString().trim();
    }

    private void appendLights(StringBuilder sb, MasterData masterData) {
        if (lights == null || lights.isEmpty()) return;
        StringBuilder on = new StringBuilder();
        StringBuilder off = new StringBuilder();
        for (Light l : lights.values()) {
            Light live = masterData != null ? masterData.myLights.lights.get(l.id) : null;
            String lightName = live != null && live.name != null ? live.name : l.id;
            // Any state other than PowerState.on, null included, puts the light in the off list.
            StringBuilder target = PowerState.on.equals(l.state) ? on : off;
            if (target.length() > 0) target.append(", ");
            target.append(lightName);
        }
        if (on.length() > 0) sb.append("Lights on:\n").append(on).append("\n");
        if (off.length() > 0) sb.append("Lights off:\n").append(off).append("\n");
    }

    /**
     * One aircon's line, e.g. "Aircon: on, mode: cool, fan speed: auto, 24°C" and its open zones,
     * the MyZone marked with *. Zone names come from the live aircon when given.
     */
    static String airconSummary(AirconData aircon, AirconData live, boolean zonePercentages, String lead, String sep, String zonesLead) {
        StringBuilder sb = new StringBuilder(lead);
        // An aircon whose state is not on, null included, gives only the lead and "off".
        if (!SwitchState.on.equals(aircon.info.state)) {
            return sb.append("off").append("\n").toString();
        }
        // With sep ": " the fan label becomes " speed: ", which gives "fan speed: auto". Any other
        // separator is used as is, so " - " gives "fan - auto".
        sb.append("on, mode").append(sep).append(aircon.info.mode).append(", fan").append(sep.equals(": ") ? " speed: " : sep)
                .append(aircon.info.fan);
        if (!zonePercentages) {
            Float temp = aircon.getTargetTemperature();
            // intValue truncates, so 23.5 shows as 23°C. Locale.ENGLISH keeps the digits ASCII.
            if (temp != null) sb.append(String.format(Locale.ENGLISH, ", %d°C", temp.intValue()));
        }
        StringBuilder zones = new StringBuilder();
        for (ZoneData z : aircon.zones.values()) {
            if (!OpenCloseState.open.equals(z.state)) continue;
            ZoneData liveZone = live != null ? live.zones.get(ZoneData.getZoneKey(z.number)) : null;
            if (zones.length() > 0) zones.append(", ");
            zones.append(liveZone != null && liveZone.name != null ? liveZone.name : z.defaultZoneName());
            if (zonePercentages && z.value != null) zones.append(" ").append(z.value).append("%");
            // Only the zone whose number equals the aircon's myZone gets the trailing *. With
            // percentages a zone reads, for example, "Living 80%*".
            if (z.number != null && z.number.equals(aircon.info.myZone)) zones.append("*");
        }
        if (zones.length() > 0) sb.append(zonesLead).append(zones);
        return sb.append("\n").toString();
    }
}
