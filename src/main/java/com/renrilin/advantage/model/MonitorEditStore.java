package com.renrilin.advantage.model;

/** The monitor being edited, and whether it (or its auto action) is new. */
public class MonitorEditStore {
    public final MonitorData editMonitorData = new MonitorData();
    public boolean newMonitor;
    public boolean newAutoAction;
}
