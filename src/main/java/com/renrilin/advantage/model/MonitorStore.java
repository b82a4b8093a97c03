/*
 * Keeps the monitor rows for a list screen on top of SyncedList, supplying its copy, merge and
 * notification hooks for MonitorData. updateMonitor syncs against the monitors and monitorsOrder
 * of a MasterData, then sends a local broadcast for each changed monitor and one more when the
 * count changed. addMonitor and deleteMonitor also broadcast the count change. Each listener
 * callback reports a count of one.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/** The monitors list screen's data: the monitors in order, then one "add" row while there is room. */
public class MonitorStore extends SyncedList<MonitorData> {

    /** Monitor ids run n10001..n10020. */
    public static final int MAX_NO_OF_MONITORS = 20;

    public interface MonitorChangeListener {
        void onMonitorAdded(String monitorId, int position, int count);

        void onMonitorRemoved(String monitorId, int position, int count);

        void onMonitorUpdated(String monitorId, int position);
    }

    /**
     * Null until set; with no listener, row changes are not reported.
     */
    private MonitorChangeListener listener;

    public void setOnMonitorChangeListener(MonitorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    MonitorData copyOf(MonitorData src) {
        MonitorData copy = new MonitorData();
        copy.update(null, src, null);
        return copy;
    }

    @Override
    boolean merge(MonitorData held, MonitorData src) {
        // Merges without a collector, so nothing is queued for Firebase; true when the held
        // monitor changed.
        return held.update(null, src, null);
    }

    @Override
    void notifyAdded(String id, int position) {
        if (listener != null) listener.onMonitorAdded(id, position, 1);
    }

    @Override
    void notifyRemoved(String id, int position) {
        if (listener != null) listener.onMonitorRemoved(id, position, 1);
    }

    @Override
    void notifyUpdated(String id, int position) {
        if (listener != null) listener.onMonitorUpdated(id, position);
    }

    /** Rows: the monitors plus the add row while fewer than the maximum. */
    public int numberOfMonitors() {
        // With 5 monitors this gives 6 rows, the add row last; with 20 it gives 20, since the add
        // row is dropped.
        return order.size() < MAX_NO_OF_MONITORS ? order.size() + 1 : order.size();
    }

    public int numberOfRealMonitor() {
        return order.size();
    }

    public MonitorData getMonitor(String id) {
        return get(id);
    }

    /** The monitor at a row, null for the add row. */
    public MonitorData getMonitorAtPosition(int position) {
        return getAt(position);
    }

    public boolean checkDuplicateName(String name) {
        return nameTaken(name, m -> m.name);
    }

    public void addMonitor(Context context, MonitorData monitor, int position) {
        add(monitor.id, monitor, position);
        // Sent after the row is added, so receivers see the new count.
        broadcast(context, "com.renrilin.advantage.numberOfMonitorUpdate", null);
    }

    public void deleteMonitor(Context context, String id) {
        remove(id);
        broadcast(context, "com.renrilin.advantage.numberOfMonitorUpdate", null);
    }

    /** Takes the system's monitors, telling the rows of each changed one and the list of a new count. */
    public void updateMonitor(Context context, MasterData data) {
        if (data == null) return;
        // The count is taken before sync so the count broadcast goes out only when the number of
        // monitors differs afterwards.
        int count = order.size();
        List<String> changed = sync(data.myMonitors.monitorsOrder, data.myMonitors.monitors);
        // Null means there is nothing to report.
        if (changed == null) return;
        for (String id : changed) broadcast(context, "com.renrilin.advantage.monitorUpdate", id);
        if (count != order.size()) broadcast(context, "com.renrilin.advantage.numberOfMonitorUpdate", null);
    }

    private static void broadcast(Context context, String action, String monitorId) {
        // Without a context no broadcast is sent, though the list has already changed.
        if (context == null) return;
        Intent intent = new Intent(action);
        if (monitorId != null) intent.putExtra("monitorId", monitorId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
