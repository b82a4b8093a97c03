/*
 * Keeps the lights alarms in the system's order using the parent list's machinery, with
 * alarm-specific copying and merging; the alarm screens add and delete by id, and updateAlarm
 * feeds in the system's alarms and their order.
 */
package com.renrilin.advantage.model;

import android.content.Context;

/** The lights alarms, in order, as the alarm screens edit them. */
public class LightAlarmList extends SyncedList<LightAlarm> {

    @Override
    LightAlarm copyOf(LightAlarm src) {
        LightAlarm copy = new LightAlarm();
        // No context or collector is passed, so the fresh copy is filled from src's fields alone.
        copy.update(null, src, null);
        return copy;
    }

    @Override
    boolean merge(LightAlarm held, LightAlarm src) {
        return held.update(null, src, null);
    }

    public LightAlarm getAlarm(String id) {
        return get(id);
    }

    public int numberOfRealAlarms() {
        return order.size();
    }

    public void addAlarm(Context context, LightAlarm alarm, int position) {
        add(alarm.id, alarm, position);
    }

    public void deleteAlarm(Context context, String id) {
        remove(id);
    }

    /** Takes the system's alarms. */
    public void updateAlarm(Context context, MasterData data) {
        if (data == null) return;
        sync(data.myLights.alarmsOrder, data.myLights.alarms);
    }
}
