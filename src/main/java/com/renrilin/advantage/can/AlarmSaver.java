package com.renrilin.advantage.can;

/**
 * Reset with the other savers when the main activity is destroyed; alarms are stored with the
 * lights (LightSaver).
 */
public class AlarmSaver {
    private static AlarmSaver instance;

    public static synchronized void clear() {
        instance = null;
    }
}
