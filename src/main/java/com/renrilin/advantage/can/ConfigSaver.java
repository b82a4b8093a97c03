/*
 * Runs the wall tablet's monitors. updateMonitors finds, under the AppDataStore.class lock, the
 * monitors whose zone temperature event has only now begun to hold. checkMonitors then runs the
 * actions of those that are within their days and hours. Garage events skip that edge detection.
 * Actions go to the CAN and device handlers as JSON, with an optional notification and app launch.
 * The two event sets are shared state, so checkMonitors must follow each updateMonitors call for a
 * start to be run.
 */
package com.renrilin.advantage.can;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.MyApp;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.NotificationPayload;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.model.ZoneData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The wall tablet's monitors: each minute their zone temperature events are worked out, and a
 * monitor whose event has just come about, within its days and hours, runs its actions (aircons,
 * lights, things, a notification, launching an app). Garage door events come from the thing
 * handler. Also stores the monitors and the system settings.
 */
public class ConfigSaver {
    private static final String TAG = ConfigSaver.class.getSimpleName();
    /**
     * release() drops the instance, so the next getInstance() starts with empty event sets and any
     * event already holding counts as newly started.
     */
    private static ConfigSaver instance;
    private final Gson gson = new Gson();
    /**
     * Monitors whose zone temperature event held at the last update, and those it has just come
     * about for.
     */
    private final Set<String> eventsHolding = new HashSet<>();
    /**
     * Filled by updateMonitors and emptied by checkMonitors, so each start runs at most once; a
     * start not checked before the next update is cleared there.
     */
    private final Set<String> eventsStarted = new HashSet<>();

    private ConfigSaver() {
    }

    public static synchronized ConfigSaver getInstance() {
        if (instance == null) {
            instance = new ConfigSaver();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    /**
     * Stores the monitors and the system settings of the wall tablet's master data.
     */
    public void save() {
        Context context = MyApp.getAppContext();
        // Loads and saves under the class lock the other store users take, so no other change to
        // the master data slips in between.
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            SystemUpdater.getInstance(context).saveSystem(context, md.system);
            saveMonitors(context, md);
        }
    }

    void saveMonitors(Context context, MasterData md) {
        AppDataStore.saveSection(context, "myMonitors", md.myMonitors);
    }

    /**
     * Works out which monitors' zone temperature events hold now and which have just started.
     */
    public void updateMonitors(ActivityMain activity) {
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(activity);
            Set<String> holding = new HashSet<>();
            // A monitor without an id, or with its zone temperature event off, never counts as
            // holding.
            for (MonitorData monitor : md.myMonitors.monitors.values()) {
                if (monitor.id != null && Boolean.TRUE.equals(monitor.events.zoneTempEnabled) && zoneTempEventHolds(md, monitor)) {
                    holding.add(monitor.id);
                }
            }
            // A monitor starts only when it holds now but did not at the previous update, e.g.
            // holding {A} then {A, B} gives started {B}; it must stop holding before it can start
            // again.
            eventsStarted.clear();
            for (String id : holding) {
                if (!eventsHolding.contains(id)) {
                    eventsStarted.add(id);
                }
            }
            eventsHolding.clear();
            eventsHolding.addAll(holding);
        }
    }

    /**
     * Runs the monitors whose event started at the last update.
     */
    public void checkMonitors(ActivityMain activity) {
        // Runnable monitors are gathered under the store lock and their actions run after it is
        // released.
        ArrayList<MonitorData> due = new ArrayList<>();
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(activity);
            for (String id : eventsStarted) {
                MonitorData monitor = md.myMonitors.monitors.get(id);
                // A monitor deleted since the update is skipped; enabled flag, days and hours are
                // checked now, not at update time.
                if (monitor != null && isRunnable(monitor)) {
                    due.add(monitor);
                }
            }
            // Cleared for skipped monitors too, so a start outside a monitor's hours is not
            // retried when the hours begin.
            eventsStarted.clear();
        }
        for (MonitorData monitor : due) {
            runActions(activity, monitor);
        }
    }

    /**
     * A scene switches the stored monitors on or off as it recorded them.
     */
    public void runSceneMonitors(Context context, MasterData md, HashMap<String, MonitorData> sceneMonitors) {
        boolean changed = false;
        for (Map.Entry<String, MonitorData> entry : sceneMonitors.entrySet()) {
            MonitorData stored = md.myMonitors.monitors.get(entry.getKey());
            Boolean enabled = entry.getValue().monitorEnabled;
            // Only monitorEnabled is copied; monitors no longer stored or recorded without a flag
            // are left alone, and nothing is saved or notified when no flag differs.
            if (stored != null && enabled != null && !enabled.equals(stored.monitorEnabled)) {
                stored.monitorEnabled = enabled;
                changed = true;
            }
        }
        if (changed) {
            saveMonitors(context, md);
            ActivityNotifier.getInstance(context).notifyChange(md, "sceneMonitors");
        }
    }

    /**
     * A garage door opened ("onGarageOpened") or closed ("onGarageClosed"): runs the monitors
     * set to that event.
     */
    public void sendGarageAlert(MasterData md, String thingId, String thingName, String trigger) {
        Log.d(TAG, "Garage door " + thingId + " (" + thingName + "): " + trigger);
        // Iterates a copy; with no edge detection, every call with a matching trigger runs each
        // enabled monitor set to it within its days and hours.
        for (MonitorData monitor : new ArrayList<>(md.myMonitors.monitors.values())) {
            if (Boolean.TRUE.equals(monitor.events.garageDoorEnabled) && trigger.equals(monitor.events.garageDoorTrigger)
                    && isRunnable(monitor)) {
                runActions(MyApp.getAppContext(), monitor);
            }
        }
    }

    /**
     * Enabled, and today and now within its days and hours (an end before the start runs over
     * midnight).
     */
    private static boolean isRunnable(MonitorData monitor) {
        if (!Boolean.TRUE.equals(monitor.monitorEnabled)) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        // Bit (DAY_OF_WEEK - 1) is today's: Sunday is bit 0, so Tuesday (3) needs bit 2, value 4;
        // null activeDays means every day.
        if (monitor.activeDays != null && (monitor.activeDays & (1 << (now.get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
            return false;
        }
        if (monitor.startTime == null || monitor.endTime == null) {
            return true;
        }
        // Minutes from midnight, e.g. 07:30 is 450; the start is included, the end excluded.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (monitor.startTime <= monitor.endTime) {
            return minutes >= monitor.startTime && minutes < monitor.endTime;
        }
        // Over midnight, e.g. start 1320 and end 360: 23:00 (1380) and 05:00 (300) pass, noon
        // (720) fails. An equal start and end takes the branch above and never passes.
        return minutes >= monitor.startTime || minutes < monitor.endTime;
    }

    /**
     * Any zone of the monitor's aircon (by key or uid) measuring below, or else above, the
     * threshold.
     */
    private static boolean zoneTempEventHolds(MasterData md, MonitorData monitor) {
        Integer threshold = monitor.events.zoneTempThresholdValue;
        String airconId = monitor.events.zoneTempAirconId;
        if (threshold == null || airconId == null) {
            return false;
        }
        // The event may hold the aircon's map key or its uid; the key is tried first.
        AirconData ad = md.aircons.containsKey(airconId) ? md.aircons.get(airconId) : md.getAirconByUid(airconId);
        if (ad == null) {
            return false;
        }
        boolean below = Boolean.TRUE.equals(monitor.events.zoneTempBelowThresholdSelected);
        for (ZoneData zone : ad.zones.values()) {
            // Missing or non-positive readings are ignored; the test is strict, so with threshold
            // 18 and below selected, 17 holds and 18 does not.
            if (zone.measuredTemp != null && zone.measuredTemp > 0
                    && (below ? zone.measuredTemp < threshold : zone.measuredTemp > threshold)) {
                return true;
            }
        }
        return false;
    }

    private void runActions(Context context, MonitorData monitor) {
        Log.d(TAG, "Running monitor " + monitor.id);
        if (Boolean.TRUE.equals(monitor.actions.airconsEnabled) && monitor.actions.aircons != null) {
            for (Map.Entry<String, AirconData> entry : monitor.actions.aircons.entrySet()) {
                // Each aircon goes as its own one-entry, unrestricted request, so a refusal for
                // one is logged and the rest still run.
                HashMap<String, AirconData> request = new HashMap<>();
                request.put(entry.getKey(), entry.getValue());
                try {
                    CanMessageHandler.getInstance().processAirconJson(context, gson.toJson(request), false);
                } catch (CommandException e) {
                    Log.d(TAG, "Monitor " + monitor.id + " action refused: " + e.getMessage());
                }
            }
        }
        // Lights and things likewise go one per call, each refusal logged without stopping the
        // others.
        if (Boolean.TRUE.equals(monitor.actions.lightsEnabled) && monitor.actions.lights != null) {
            for (Light light : monitor.actions.lights.values()) {
                try {
                    DeviceCommandHandler.getInstance().setLight(context, gson.toJson(light), false);
                } catch (CommandException e) {
                    Log.d(TAG, "Monitor " + monitor.id + " action refused: " + e.getMessage());
                }
            }
        }
        if (Boolean.TRUE.equals(monitor.actions.thingsEnabled) && monitor.actions.things != null) {
            for (ThingData thing : monitor.actions.things.values()) {
                try {
                    DeviceCommandHandler.getInstance().setThing(context, gson.toJson(thing));
                } catch (CommandException e) {
                    Log.d(TAG, "Monitor " + monitor.id + " action refused: " + e.getMessage());
                }
            }
        }
        if (Boolean.TRUE.equals(monitor.actions.notificationEnabled)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                NotificationPayload payload = new NotificationPayload();
                // The master data is loaded under the store lock for the title's system name and
                // for sendNotification.
                synchronized (AppDataStore.class) {
                    MasterData md = AppDataStore.load(context);
                    payload.setTitle(md.system.name != null ? md.system.name + " Monitor" : "Monitor");
                    payload.setMessage(monitor.name + " has run");
                    payload.setUid(monitor.id);
                    // The action's "call" number is sent when enabled, so the phone can offer it.
                    if (Boolean.TRUE.equals(monitor.actions.notificationPhoneNumberEnabled)) payload.setPhoneNumber(monitor.actions.notificationPhoneNumber);
                    payload.setNotificationType(NotificationPayload.NotificationType.MONITOR);
                    firebaseComms.sendNotification(md, payload);
                }
            }
        }
        if (Boolean.TRUE.equals(monitor.actions.launchMyAppEnabled) && monitor.actions.launchMyAppPackageName != null) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(monitor.actions.launchMyAppPackageName);
            if (launch != null) {
                // The context can be the application context, and starting an activity from
                // outside an activity needs FLAG_ACTIVITY_NEW_TASK; a package with no launch
                // intent is skipped.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
