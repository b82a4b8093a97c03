/*
 * Holds one monitor's schedule, conditions and tasks, merges deltas into it and builds a readable
 * summary of it. update merges the plain fields through ModelMerge, then the nested events and
 * actions under their own sub-paths of the collector, and finally puts the caller's path back.
 * generateSummary reads startTime, endTime, activeDays, events and actions to fill monitorSummary,
 * formatting lines with the private helpers on, temp and time.
 */
package com.renrilin.advantage.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A monitor (/myMonitors/monitors/{id}, ids "n10001" on): events watched between startTime and
 * endTime (minutes since midnight) on activeDays (bit 0 = Sunday), and the actions taken.
 */
public class MonitorData {

    /**
     * Minutes in a day; time() wraps by it, so an endTime of 1440 shows as 12:00 AM.
     */
    public static final int MAXIMUM_START_AND_END_TIME_VALUE = 24 * 60;

    @SerializedName("actions")
    public ActionsData actions = new ActionsData();
    @SerializedName("activeDays")
    public Integer activeDays;
    @SerializedName("endTime")
    public Integer endTime;
    @SerializedName("events")
    public EventsData events = new EventsData();
    @SerializedName("id")
    public String id;
    @SerializedName("monitorEnabled")
    public Boolean monitorEnabled;
    @SerializedName("monitorSummary")
    public String monitorSummary;
    @SerializedName("name")
    public String name;
    @SerializedName("startTime")
    public Integer startTime;

    /** Merges the delta, its events and actions included; true when something changed. */
    public boolean update(Context context, MonitorData delta, UpdateCollector collector) {
        if (delta == null) return false;
        // The caller's path is saved so the events and actions writes go under this monitor and
        // the path can be restored afterwards; with no collector it stays null and is never used.
        String path = collector != null ? collector.path : null;
        // mergeFields skips events and actions because their classes have their own update, so
        // only the plain fields are copied and recorded here.
        boolean changed = ModelMerge.mergeFields(this, delta, collector);
        if (collector != null) collector.path = path + "events/";
        changed |= events.update(delta.events, collector);
        if (collector != null) collector.path = path + "actions/";
        changed |= actions.update(delta.actions, collector);
        // Restored so that writes the caller records after this call land at the monitor's own
        // path, not under actions/.
        if (collector != null) collector.path = path;
        return changed;
    }

    /** Back to an empty monitor (events and actions empty, not null). */
    public void clear() {
        // copyOf copies each field of a fresh monitor and rebuilds events and actions through a
        // JSON round trip, so this monitor ends with its own empty sub-objects.
        ModelMerge.copyOf(new MonitorData(), this);
    }

    /** Takes what a scene keeps of a monitor: id, name and whether it is enabled. */
    public void updateMonitorDataForScene(MonitorData src) {
        // Only these three fields are replaced; times, days, events and actions keep their current
        // values.
        id = src.id;
        name = src.name;
        monitorEnabled = src.monitorEnabled;
    }

    /** Builds monitorSummary: when the monitor is active, its conditions and its tasks. */
    public void generateSummary(MasterData masterData) {
        StringBuilder sb = new StringBuilder("This event is active between:\n");
        sb.append(time(startTime)).append(" and ").append(time(endTime)).append("\non these days:\n")
                .append(ScheduleUtils.dayNames(activeDays)).append("\n\nconditions:\n");
        EventsData e = events;
        if (on(e.suburbTempEnabled)) sb.append(temp("suburb temp", e.suburbTempBelowThresholdSelected, e.suburbTempThresholdValue));
        if (on(e.zoneTempEnabled)) sb.append(temp("zone temp", e.zoneTempBelowThresholdSelected, e.zoneTempThresholdValue));
        if (on(e.hueTempEnabled)) sb.append(temp("sensor temp", e.hueTempBelowThresholdSelected, e.hueTempThresholdValue));
        if (on(e.weatherConditionForPvEnabled)) sb.append("- clear and sunny weather\n");
        if (on(e.garageDoorEnabled)) {
            // Any trigger other than onGarageClosed, null included, reads as the door opening.
            sb.append("onGarageClosed".equals(e.garageDoorTrigger) ? "- garage door closes\n" : "- garage door opens\n");
        }
        if (on(e.motionSensorEnabled)) {
            sb.append("onNoMotion".equals(e.motionSensorTrigger) ? "- no motion" : "- motion");
            if (e.motionSensorTriggerDelayMinutes != null && e.motionSensorTriggerDelayMinutes > 0) {
                sb.append(" for ").append(e.motionSensorTriggerDelayMinutes).append(" minutes");
            }
            sb.append("\n");
            // A light level is listed only under an enabled motion sensor, and only when a level
            // is set.
            if (on(e.motionSensorLightLevelEnabled) && e.motionSensorLightLevel != null) {
                sb.append("- light level ").append(on(e.motionSensorLightLevelEqualOrBelowSelected) ? "is or below " : "is or above ")
                        .append(e.motionSensorLightLevel).append("\n");
            }
        }
        sb.append("\ntasks:\n");
        if (on(actions.notificationEnabled)) sb.append("- send notification\n");
        if (on(actions.notificationPhoneNumberEnabled)) sb.append("- call ").append(actions.notificationPhoneNumber).append("\n");
        if (on(actions.autoActionEnabled)) sb.append("- auto action\n");
        if (on(actions.launchMyAppEnabled)) sb.append("- open ").append(actions.launchMyAppName).append("\n");
        monitorSummary = sb.append("\n").toString();
    }

    /**
     * A null flag counts as off.
     */
    private static boolean on(Boolean b) {
        return Boolean.TRUE.equals(b);
    }

    private static String temp(String what, Boolean below, Integer value) {
        return "- " + what + " is " + (on(below) ? "below " : "above ") + value + "°C\n";
    }

    /** 540 gives "9:00 AM". */
    private static String time(Integer minutes) {
        // A null time reads as midnight. For 780: 780 / 60 = 13, 13 % 12 = 1, and 780 >= 720, so
        // "1:00 PM"; 720 gives hour 12 and "12:00 PM".
        int m = minutes != null ? minutes % MAXIMUM_START_AND_END_TIME_VALUE : 0;
        int hour = m / 60 % 12 == 0 ? 12 : m / 60 % 12;
        return String.format(Locale.ENGLISH, "%d:%02d %s", hour, m % 60, m < 720 ? "AM" : "PM");
    }
}
