/*
 * Turns app requests and incoming bus messages into stored state for lights, things, their groups,
 * scenes and alarms, and builds the hex CAN strings that drive the modules. The request handlers
 * parse their input, take the AppDataStore class lock, load the MasterData, change it and usually
 * finish through saveLightsAndNotify or saveThingsAndNotify, which persist the data and notify the
 * activity. Module reports arrive through handleCanMessage, which creates, converts or backs up a
 * light or thing per room and refreshes the expiry times that getStatusMessage later checks.
 * Scenes are snapshots of lights, things, aircons and monitors; to run one, a copy is resolved
 * against the live aircon state and turned into one space-separated string of messages.
 * Garage-door tracking uses three in-memory maps shared by updateThingState, applyThingUpdate,
 * setThingGroupState and checkGarageDoors.
 */
package com.renrilin.advantage.can;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.FirmwareVersion;
import com.renrilin.advantage.model.GroupUpdate;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.LightAlarm;
import com.renrilin.advantage.model.LightBackupStore;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.NotificationPayload;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneId;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.model.ThingGroup;
import com.renrilin.advantage.model.ThingState;
import com.renrilin.advantage.model.ThingStore;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.packages.SwitchState;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles light, thing, scene and alarm commands.
 */
public class DeviceCommandHandler extends BaseCommandHandler {


    private final static String TAG = DeviceCommandHandler.class.getSimpleName();
    /**
     * Holds the lazily built singleton; volatile so that the double-checked locking in getInstance
     * hands other threads a fully constructed object rather than a partly built one.
     */
    private static volatile DeviceCommandHandler instance = null;
    /**
     * Inclusive upper limit on scene, alarm, light, thing and group names: a 12-character name is
     * accepted and a 13-character one is rejected or reported as too long.
     */
    private static int maxNameLength = 12;
    /**
     * State given by ensureLightModule to every light it creates, whether the light is new or
     * restored from a backup entry.
     */
    private static final PowerState defaultState = PowerState.off;
    /**
     * One Gson instance is reused for every request body parsed by this handler.
     */
    private Gson gson = new Gson();
    /**
     * Per garage-door thing id, the number of checkGarageDoors passes seen while the door reported
     * open. The entry is created at 0 on the first open pass and removed when the door reports
     * closed, when a group or request closes it, or when the thing no longer exists.
     */
    private ConcurrentHashMap<String, Integer> garageOpenTicks = new ConcurrentHashMap<String, Integer>();
    /**
     * Per thing id, passes since the last opened or reminder alert. An entry exists only after the
     * first opened alert has been queued, which is how checkGarageDoors tells the first alert
     * stage from the reminder stage.
     */
    private ConcurrentHashMap<String, Integer> garageReminderCounts = new ConcurrentHashMap<String, Integer>();
    /**
     * Last RM2 state byte seen for each garage-door thing, so updateThingState alerts only when
     * the state changes; the entry is dropped when the thing is backed up and removed.
     */
    private ConcurrentHashMap<String, Integer> lastGarageState = new ConcurrentHashMap<String, Integer>();

    private DeviceCommandHandler() {}

    /**
     * Dropping the singleton makes the next getInstance build a fresh handler; the garage maps of
     * the old instance go with it, so tick, reminder and last-state tracking start again from
     * empty.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Get the singleton instance of the command handler.
     *
     * @return instance
     */
    public static DeviceCommandHandler getInstance() {
        // The unsynchronized check keeps the common path free of locking; the second check under
        // the class lock stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (DeviceCommandHandler.class) {
                if (instance == null) {
                    instance = new DeviceCommandHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Counts the characters that are lowercase hex digits wherever they occur and ignores every
     * other character; split("") yields one-character strings. For "s1a2b3" the count is 5 because
     * 's' is not a hex digit, and uppercase letters such as 'A' are not counted.
     */
    private int countHexDigits(String str) {
        int count = 0;
        for(String s : str.split("")) {
            if (s.matches("[0-9a-f]+$")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wraps the module key in fixed fields to form the status request that handleCanMessage sends
     * back after a setup or channel-mode message; the key is inserted as given, without any length
     * or format check.
     */
    private String buildStatusRequest(String key) {
        return "02" + "01" + key + "03" + "00000000000000";
    }

    /**
     * Check that a scene id is in the right format for system.
     *
     * @param sceneId the string to check proved by the apps
     * @return true if plausible scene id
     */
    private boolean isValidSceneId(String sceneId) {
        // Null and empty ids are rejected first so the startsWith and equals checks below never
        // see null.
        if (sceneId == null || sceneId.isEmpty()) {
            return false;
        }

        // Scene ids must start with "s"; the named built-in scenes are accepted outright, and any
        // other id needs exactly five lowercase hex characters, so "s1a2b3" passes while "s12"
        // (two) and "s1a2b3c" (six) fail.
        if (!sceneId.startsWith("s")) {
            return false;
        } else if (sceneId.equals(SceneId.SCENE_MY_UNDO.id) || sceneId.equals(SceneId.SCENE_MY_GOODBYE.id)
                || sceneId.equals(SceneId.SCENE_MY_WELCOME.id)) {
            return true;
        } else if (sceneId.equals(SceneId.SCENE_MY_SUNSET.id) || sceneId.equals(SceneId.SCENE_MY_ECO.id)) {
            return true;
        } else if (countHexDigits(sceneId) == 5) {
            return true;
        }
        return false;
    }

    /**
     * Check that an alarm id starts with "t" and has five hex digits.
     */
    private boolean isValidAlarmId(String alarmId) {
        // Same scheme as scene ids with a "t" prefix: "t0a1b2" has the five hex characters 0, a,
        // 1, b and 2 and is valid; a null or empty id keeps the initial false.
        boolean valid = false;
        if (alarmId != null && !alarmId.isEmpty()) {
            if (!alarmId.startsWith("t")) {
                return false;
            }
            if (countHexDigits(alarmId) == 5) {
                valid = true;
            }
        }
        return valid;
    }


    /**
     * Set and save the scene. If successful will send an update to the app. Returns
     * 1 if successful and 2 if not.
     *
     * @param context the application context
     * @param json the scene json
     * @throws CommandException if something is wrong with the message
     */
    public int setLightScene(Context context, String json, boolean isFrontEnd) {
        Log.d(TAG, "setLightScene JSON received");

        // A parse failure leaves json_scene null, so malformed JSON and a body that parses to
        // null, such as an empty string, both end in the same CommandException.
        Scene json_scene = null;
        try {
            json_scene = gson.fromJson(json, Scene.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        if (json_scene == null) {
            throw new CommandException("Invalid json message");
        }

        // Front-end requests are sanitised before the id is read, so only the static scene fields
        // survive into the update further down.
        if (isFrontEnd) {
            json_scene.sanitiseData(); // remove any non static data
        }

        Log.d(TAG, "setLightScene received");
        String id = json_scene.id;

        if (!isValidSceneId(id)) {
            throw new CommandException("Invalid scene id");
        }

        // All reading and writing of the stored data happens under the AppDataStore class lock,
        // which the other request handlers here also take, so one load-change-save sequence can't
        // interleave with another.
        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);

            // Unless the undo scene itself is being set, the current state is snapshotted into the
            // undo scene before anything changes; this runs even when the request later throws or
            // returns early, so undo holds the state from before the latest scene request.
            if (!id.equals(SceneId.SCENE_MY_UNDO.id)) {
                // keep the current state in case we want to undo
                addSceneAndNotify(context, dataMaster, SceneId.SCENE_MY_UNDO);
            }

            // A front-end request must not carry a name; it inherits the stored scene's name, or
            // keeps a null name when no scene with this id is stored, which sends it to the
            // built-in branches further down.
            if (isFrontEnd) {
                // The name of a front end set scene can't be changed
                if (json_scene.name != null) {
                    throw new CommandException("name must not be changed");
                }

                // get the existing scene object
                Scene scene = dataMaster.myScenes.getScene(id);

                if (scene != null) {
                    json_scene.name = scene.name;
                }
            }

            // Branching on the name: a non-null name up to maxNameLength saves or deletes, a
            // longer one throws, and a null name is accepted only for the goodbye, welcome and
            // sunset ids, which are refreshed from the current state; eco, undo and other ids with
            // a null name throw.
            String name = json_scene.name;
            if (name != null && name.length() <= maxNameLength) {
                boolean success;
                // An empty name from a non-front-end request deletes the scene; a front-end
                // request whose stored name is empty goes on to save instead.
                if (name.isEmpty() && !isFrontEnd) {
                    // name is blank - we are deleting scene
                    Log.d(TAG, "setLightScene - ID : " + id + " deleting.");
                    success = deleteScene(context, dataMaster, id);
                } else {
                    Log.d(TAG, "setLightScene - ID : " + id + " Name : " + name);
                    // The new scene starts from id and name with an empty summary, then takes the
                    // stored scene's data (front end only) and finally the request's data, so the
                    // request wins wherever both set a field.
                    Scene scene = new Scene(id, name, "");

                    if (isFrontEnd) {
                        if (json_scene.id != null) {

                            Scene appData = dataMaster.myScenes.scenes.get(json_scene.id);

                            // A front-end edit of a scene that is not stored returns 1 without
                            // saving anything beyond the undo snapshot already written.
                            if (appData == null) {
                                return 1;
                            }

                            scene.update(null, appData, null);
                        }
                    }

                    scene.update(null, json_scene, null);

                    // saveScene computes the summary, stores the scene and, when runNow is true,
                    // sends it straight away through the same path as runLightScene.
                    success = saveScene(context, dataMaster, scene, json_scene.runNow);
                }
                // After a successful save or delete both lights and things are saved and the apps
                // notified, since running the scene may have changed either; a failed save returns
                // 2 and skips this.
                if (success) {
                    saveLightsAndNotify(context, dataMaster);
                    saveThingsAndNotify(context, dataMaster);
                } else {
                    return 2;
                }
            } else if (name != null && name.length() > maxNameLength) {
                throw new CommandException("name too long");
            } else if (id.equals(SceneId.SCENE_MY_ECO.id) || id.equals(SceneId.SCENE_MY_UNDO.id)) {
                throw new CommandException("Cannot rename these scenes");
            } else if (id.equals(SceneId.SCENE_MY_GOODBYE.id)) {
                // Built-in scenes reached with a null name are re-snapshotted from the current
                // lights, things, aircons and monitors and saved.
                addSceneAndNotify(context, dataMaster, SceneId.SCENE_MY_GOODBYE);
            } else if (id.equals(SceneId.SCENE_MY_WELCOME.id)) {
                addSceneAndNotify(context, dataMaster, SceneId.SCENE_MY_WELCOME);
            } else if (id.equals(SceneId.SCENE_MY_SUNSET.id)) {
                addSceneAndNotify(context, dataMaster, SceneId.SCENE_MY_SUNSET);
            } else {
                throw new CommandException("problem with name");
            }
            return 1;
        }
    }

    /**
     * Run a saved scene or one of the built in scenes.
     */
    public int runLightScene(Context context, String json) {
        Log.d(TAG, "runLightScene JSON received");
        // Parse errors are not caught here, so a malformed body leaves through the Gson exception
        // rather than a CommandException; only a null result is turned into one.
        Scene json_scene = gson.fromJson(json, Scene.class);
        if (json_scene == null) {
            throw new CommandException("Invalid json message");
        }
        Log.d(TAG, "runLightScene received");
        String id = json_scene.id;
        if (!isValidSceneId(id)) {
            throw new CommandException("setLightScene invalid scene id");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // As in setLightScene, the current state goes into the undo scene before the requested
            // scene runs, except when undo itself is being run.
            if (!id.equals(SceneId.SCENE_MY_UNDO.id)) {
                addSceneAndNotify(context, dataMaster, SceneId.SCENE_MY_UNDO);
            }
            // A stored scene takes precedence over the built-in behaviour below, so a saved scene
            // with a built-in id runs its saved contents.
            Scene scene = dataMaster.myScenes.getScene(id);
            if (scene != null) {
                // The stored scene is copied and filled with live aircon data, then copied again
                // and resolved against quiet night, myAuto and fan modes, so the stored version is
                // never modified while running it.
                Scene runScene = resolveSceneAircons(context, prepareSceneAircons(context, scene, dataMaster), dataMaster);
                String canMessages = buildSceneCanMessages(context, runScene);
                if (sendSceneCanMessages(context, canMessages, runScene, dataMaster)) {
                    Log.d(TAG, "runLightScene running " + id + " with " + canMessages);
                }
                // The aircon state is sent whether or not sendSceneCanMessages found any light,
                // thing or aircon message to send.
                CanMessageHandler.getInstance().sendSceneAirconState(context, runScene);
            } else if (SceneId.SCENE_MY_GOODBYE.id.equals(id)) {
                // Without a stored scene, goodbye turns each light listed in a group off, and
                // welcome and sunset turn them on; lights not listed in any group are left alone.
                // The state is set and sent per light, then saved once.
                for (GroupUpdate group : dataMaster.myLights.groups.values()) {
                    setLightGroupState(context, dataMaster, group.id, PowerState.off);
                }
                saveLightsAndNotify(context, dataMaster);
            } else if (SceneId.SCENE_MY_WELCOME.id.equals(id)) {
                for (GroupUpdate group : dataMaster.myLights.groups.values()) {
                    setLightGroupState(context, dataMaster, group.id, PowerState.on);
                }
                saveLightsAndNotify(context, dataMaster);
            } else if (SceneId.SCENE_MY_SUNSET.id.equals(id)) {
                for (GroupUpdate group : dataMaster.myLights.groups.values()) {
                    setLightGroupState(context, dataMaster, group.id, PowerState.on);
                }
                saveLightsAndNotify(context, dataMaster);
            } else {
                // Eco lowers each light above 80 to 80 and sends it; lights with a null value and
                // lights at or below 80 keep their value. Any other id that passed the format
                // check but has no stored scene throws.
                if (!SceneId.SCENE_MY_ECO.id.equals(id)) {
                    throw new CommandException("runLightScene? unknown id " + id);
                }
                // limit all lights to 80%
                for (Light dataLight : dataMaster.myLights.lights.values()) {
                    if (dataLight.value != null && dataLight.value > 80) {
                        dataLight.value = 80;
                        sendLightMessage(context, dataLight);
                    }
                }
                saveLightsAndNotify(context, dataMaster);
            }
        }
        return 1;
    }

    /**
     * Returns false when no scene with this id is stored; a stored scene missing from scenesOrder
     * is still deleted and saved, with only a log line.
     */
    private boolean deleteScene(Context context, MasterData dataMaster, String id) {
        if (dataMaster.myScenes.removeScene(id)) {
            if (!dataMaster.myScenes.scenesOrder.remove(id)) {
                Log.d(TAG, "Failed to delete scene from the order, scene ID possibly not found");
            }
            SceneSaver.getInstance().save(context, dataMaster);
            return true;
        }
        return false;
    }

    /**
     * Store a snapshot of the current lights, things, aircons and monitors in the scene and save it.
     */
    private boolean addSceneAndNotify(Context context, MasterData dataMaster, Scene scene) {
        // Each of the four maps is replaced, not merged, so items removed since the previous
        // snapshot drop out of the scene. Lights, things and monitors are copied into fresh
        // objects through their scene-update helpers and keyed by their own id.
        scene.lights = new HashMap<>();
        if (dataMaster.myLights.lights.size() > 0) {
            for (Light dataLight : dataMaster.myLights.lights.values()) {
                Light sceneLight = new Light();
                sceneLight.updateLightDataForScene(dataLight);
                scene.lights.put(sceneLight.id, sceneLight);
            }
        }
        scene.things = new HashMap<>();
        if (dataMaster.myThings.things.size() > 0) {
            for (ThingData dataThing : dataMaster.myThings.things.values()) {
                ThingData sceneThing = new ThingData();
                sceneThing.updateThingDataForScene(dataThing);
                scene.things.put(sceneThing.id, sceneThing);
            }
        }
        scene.aircons = new HashMap<>();
        if (dataMaster.aircons.size() > 0) {
            for (String uid : dataMaster.aircons.keySet()) {
                AirconData dataAircon = dataMaster.aircons.get(uid);
                AirconData sceneAircon = new AirconData();
                if (dataAircon != null) {
                    // For scene "s0", an aircon with quiet night mode running keeps only its uid
                    // and on/off state, so applying that snapshot later sets no mode, fan or zone
                    // values for it; every other aircon keeps a full snapshot via
                    // updateForSnapshot. Null map entries are skipped.
                    if (scene.id != null && scene.id.equals("s0")
                            && dataAircon.info.quietNightModeIsRunning != null
                            && dataAircon.info.quietNightModeIsRunning) {
                        sceneAircon.info.uid = dataAircon.info.uid;
                        sceneAircon.info.state = dataAircon.info.state;
                    } else {
                        sceneAircon.updateForSnapshot(dataAircon);
                    }
                    scene.aircons.put(uid, sceneAircon);
                }
            }
        }
        scene.monitors = new HashMap<>();
        if (dataMaster.myMonitors.monitors.size() > 0) {
            for (MonitorData dataMonitor : dataMaster.myMonitors.monitors.values()) {
                MonitorData sceneMonitor = new MonitorData();
                sceneMonitor.updateMonitorDataForScene(dataMonitor);
                scene.monitors.put(sceneMonitor.id, sceneMonitor);
            }
        }
        // The scene is saved through SceneSaver only when addScene accepts it; callers in this
        // class ignore the returned flag.
        if (dataMaster.myScenes.addScene(scene)) {
            Log.d(TAG, "setLightScene - success - saving - " + scene.id);
            SceneSaver.getInstance().save(context, dataMaster);
            return true;
        }
        return false;
    }

    /// Removes things whose expiry time has passed
    private void expireThings(Context context, MasterData data) {
        // Expiry times are compared with the uptime clock. A stored time of 0 is moved to 1, so
        // the thing survives this pass but is removed on the next one unless a module report has
        // refreshed its expiry in the meantime through ensureThingWithDip.
        Long timeNow = CommonFuncs.uptimeSeconds();
        // Ids are gathered first and removed after the loop, so the things map is not changed
        // while its values are being iterated.
        ArrayList<String> deletedThings = new ArrayList<>();

        for(ThingData dataThing: data.myThings.things.values()) {
            if (dataThing.expiryTime == 0) { // time has been reset after reboot
                dataThing.expiryTime = 1L;
            } else if (dataThing.expiryTime < timeNow) {
                Log.d(TAG, "Thing expired - " + dataThing.id);
                deletedThings.add(dataThing.id);

            }
        }
        // Each expired thing goes to the backup list with its name, group and button type, so a
        // later module report restores it in its old place.
        for(String thing : deletedThings) {
            backupAndRemoveThing(data, thing);
        }
        if (deletedThings.size() > 0) {
            saveThingsAndNotify(context, data);
        }

    }

    /// Removes lights whose expiry time has passed
    private void expireLights(Context context, MasterData data) {
        // Mirrors expireThings for lights: a time of 0 becomes 1 so the light lasts one more pass,
        // and ensureLightModule pushes the time forward whenever its module reports.
        Long timeNow = CommonFuncs.uptimeSeconds();
        ArrayList<String> deletedLights = new ArrayList<>();

        for(Light dataLight: data.myLights.lights.values()) {
            if (dataLight.expiryTime == 0) { // time has been reset after reboot
                dataLight.expiryTime = 1L;
            } else if (dataLight.expiryTime < timeNow) {
                Log.d(TAG, "Light expired - " + dataLight.id);
                deletedLights.add(dataLight.id);

            }
        }
        // Expired lights are backed up with name and group before removal; the lights are saved
        // and notified only when at least one expired.
        for(String dataLight : deletedLights) {
            backupAndRemoveLight(data, dataLight);
        }
        if (deletedLights.size() > 0) {
            saveLightsAndNotify(context, data);
        }

    }

    /// Expires lights, things and modules, clears system flags that no longer apply
    /// and returns the status request CAN messages.
    public String getStatusMessage(Context context) {
        // changed is used as a flag, reset and reused for two separate checks below. With a null
        // context nothing is loaded or expired and only the fixed request string is returned.
        int changed = 0;
        if (context != null) {
            synchronized (AppDataStore.class) {
                MasterData data = AppDataStore.load(context);
                expireLights(context, data);
                expireThings(context, data);
                // The flag changes are made on a copy of the system info, so data.system keeps its
                // old flags until SystemUpdater applies the copy.
                SystemInfo system = new SystemInfo();
                system.update(data.system);

                // no lights left
                if (data.myLights.lights.size() == 0 && ((data.system.hasLights != null && data.system.hasLights) ||
                        (data.system.hasThingsLight !=null && data.system.hasThingsLight))) {
                    system.hasLights = false;
                    system.hasThingsLight = false;
                    changed = 1;
                }

                // no things or sensors left
                if (data.myThings.things.size() == 0 && data.mySensors.sensors.size() == 0 &&
                        (data.system.hasThings != null && data.system.hasThings)) {
                    system.hasThings = false;
                    changed = 1;
                }

                // no things left
                if (data.myThings.things.size() == 0 &&
                        (data.system.hasThingsBOG != null && data.system.hasThingsBOG)) {
                    system.hasThingsBOG = false;
                    changed = 1;
                }

                if (changed == 1) {
                    // the tabs follow the flags, by the rule used where the modules raise them
                    system.drawLightsTab = Boolean.TRUE.equals(system.hasLights);
                    system.drawThingsTab = Boolean.TRUE.equals(system.hasThings) || (Boolean.TRUE.equals(system.hasAircons) && Boolean.TRUE.equals(system.hasLights));
                    SystemUpdater.getInstance(context).updateSystemInfo(context, system);
                }

                changed = 0;
                // The keys are copied into a list because expired modules are removed from
                // moduleExpiryTime inside the loop.
                ArrayList<String> keys = new ArrayList<>(data.moduleExpiryTime.keySet());

                Long timeNow = CommonFuncs.uptimeSeconds();

                for(String module : keys) {
                    // A module whose expiry has passed, one not heard from since handleCanMessage
                    // last set its time to uptime plus 70, is forgotten: its firmware version and
                    // any invalid-DIP or non-configured entries are removed. Only those removals,
                    // not the expiry itself, set changed and trigger a notify.
                    if (data.moduleExpiryTime.get(module) < timeNow) {
                        Log.d(TAG, "module expired, uid: " + module + ", expiry time: " +
                        String.valueOf(data.moduleExpiryTime.get(module)) + ", time now: " + timeNow);
                        data.moduleExpiryTime.remove(module);
                        if (data.system.versions.containsKey(module)) {
                            data.system.versions.remove(module);
                            changed = 1;
                        }
                        if (data.listOfRM2WithInvalidDipSetting.contains(module)) {
                            data.listOfRM2WithInvalidDipSetting.remove(module);
                            changed = 1;
                        }
                        if (data.listOfNonConfiguredRM2.contains(module)) {
                            data.listOfNonConfiguredRM2.remove(module);
                            changed = 1;
                        }
                        if (data.listOfDMWithInvalidDipSetting.contains(module)) {
                            data.listOfDMWithInvalidDipSetting.remove(module);
                            changed = 1;
                        }
                        if (data.listOfNonConfiguredDM.contains(module)) {
                            data.listOfNonConfiguredDM.remove(module);
                            changed = 1;
                        }
                    }
                }
                if (changed == 1) {
                    Log.d(TAG, "versions or invalid list or nonconfigured list changed");
                    ActivityNotifier.getInstance(context).notifyChange(data, "handlerLights - version change");
                }
            }

        }

        // The result is two fixed request messages joined by a single space, the same separator
        // used for the other message lists in this class.
        String can = "0201000000000360000000000";

        return can + " " + "02" + "01" + "00000" + "02" + "36" + "000000000000";
    }

    /**
     * Sends only when the stored light has module type "DM"; for any other or unknown light
     * buildDimmerModuleMessageFor returns null and nothing is sent.
     */
    private void sendDimmerMessage(Context context, Light dataLight) {
        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            String can_string = buildDimmerModuleMessageFor(dataMaster, dataLight);

            if(can_string != null) {
                CanSender.getInstance().send(context, can_string);
            }
        }
    }

     /**
      * Splits the light id into all but its last two characters and those two characters, with the
      * header "14" between them after "0201". Payload byte 0 is 1 for on and 0 otherwise, byte 1
      * the value in tens; a missing value counts as 100, giving 10.
      */
     String buildDimmerModuleMessage(Light dataLight) {
        Integer value = dataLight.value;
        if (value == null) {
            value = 100; // just in case we haven't setup a value
        }

        StringBuilder can_string = new StringBuilder();
        can_string.append("02");
        can_string.append("01");
        can_string.append(dataLight.id.substring(0, dataLight.id.length() - 2));

        can_string.append("14");

        can_string.append(dataLight.id.substring(dataLight.id.length() - 2, dataLight.id.length()));

        char[] payload_data = new char[6];
        for (int i = 0; i < payload_data.length; i++) {
            payload_data[i] = 0;
        }

        if (dataLight.state.equals(PowerState.on)) {
            payload_data[0] = 1; // light is on
        } else {
            payload_data[0] = 0; // light is off
        }

        // Integer division drops the units, so 85 and 80 both give 8.
        payload_data[1] = (char) (value / 10);

        can_string.append(CanSender.encode(payload_data, false));
        Log.d(TAG, "generate JZ36 DM:" + can_string);
        return can_string.toString();
    }

    /**
     * The stored copy is looked up because the light passed in may be a bare object holding only
     * an id and dim offset, as built by sendLightDimOffset.
     */
    String buildDimmerModuleMessageFor(MasterData dataMaster, Light dataLight) {

        // can string is only for the dimmer module
        Light localDataLightObject = dataMaster.myLights.lights.get(dataLight.id);
        if(localDataLightObject != null
                && localDataLightObject.moduleType != null
                && localDataLightObject.moduleType.equals("DM")) {
            return buildLightDimOffsetMessage(dataLight);
        }
        return null;
    }

    /**
     * Same id split as the other builders with the header "1d"; payload byte 0 carries the dim
     * offset and the other five bytes are zero. dimOffset must be non-null, since intValue is
     * called on it.
     */
    String buildLightDimOffsetMessage(Light dataLight) {
        String before = dataLight.id.substring(0, dataLight.id.length() - 2);
        String after = dataLight.id.substring(dataLight.id.length() - 2);

        char[] payload_data = new char[6];
        payload_data[0] = (char) dataLight.dimOffset.intValue();

        return "0201" + before + "1d" + after + CanSender.encode(payload_data, false);
    }

    public int setLightDimOffset(Context context, String json, boolean isFrontEnd) {
        Log.d(TAG, "setLightDimOffset JSON received");

        // A syntax error is logged and leaves json_light null, so it ends in the same
        // CommandException as a body without an id.
        Light json_light = null;
        try {
            json_light = gson.fromJson(json, Light.class);
        } catch (JsonSyntaxException e) {
            AppUtils.logException(e);
        }
        if (json_light == null || json_light.id == null) {
            throw new CommandException("Invalid json received");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // Only a change to the stored offset leads to a save and notify; the offset message
            // has already been sent by the time this is decided.
            if(applyLightDimOffset(context, dataMaster, json_light)) {
                saveLightsAndNotify(context, dataMaster);
            }
            return 1;
        }
    }

    /**
     * An unknown light id throws. A request without dimOffset sends nothing and reports no change;
     * otherwise the offset is sent first and the stored copy updated after, returning true only if
     * the stored value differed.
     */
    private boolean applyLightDimOffset(Context context, MasterData dataMaster, Light light) {
        Light dataLight = dataMaster.myLights.getLightData(light.id);
        if (dataLight == null) {
            throw new CommandException("Invalid light id received");
        }

        boolean send = true;
        if (light.dimOffset == null) {
            light.dimOffset = dataLight.dimOffset;
            send = false;
        }

        if (send) {
            sendLightDimOffset(context, light.id, light.dimOffset);
            if (updateLightDimOffset(dataMaster, light.id, light.dimOffset)) {
                return true;
            }
        }
        return false;
    }

    /// updates the local copy of the light's dim offset
    private boolean updateLightDimOffset(MasterData dataMaster, String id, Integer dimOffset) {
        // Returns true when the stored offset was null or differs from the new one; an unknown id
        // returns false. Comparison uses equals on the stored value, so a null new offset replaces
        // a non-null stored one.
        boolean changed = false;

        Light dataLight = dataMaster.myLights.getLightData(id);
        if (dataLight != null) {
            if(dataLight.dimOffset == null || !dataLight.dimOffset.equals(dimOffset)) {
                dataLight.dimOffset = dimOffset;
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Update the group name and/or state, or delete the group if the name is empty.
     * Returns 1.
     *
     * @throws CommandException if something is wrong with the message
     */
    public int setLightGroup(Context context, String json) {
        Log.d(TAG, "setLight JSON received");

        // A JsonParseException is logged and leaves the group null, which is then reported as an
        // invalid message.
        GroupUpdate jsonLightGroup = null;
        try {
            jsonLightGroup = gson.fromJson(json, GroupUpdate.class);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
        }

        if (jsonLightGroup == null) {
            throw new CommandException("setLightGroup - invalid message.");
        }
        if (jsonLightGroup.id == null) {
            throw new CommandException("setLightGroup - invalid id.");
        }

        // A state in the request is enough on its own to apply and save, even without a name.
        boolean changed = jsonLightGroup.state != null ? true : false;

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // A null name leaves the group's name untouched; an empty name deletes the group,
            // moving its lights to the default group, and throws if the group doesn't exist; any
            // other name creates the group or renames the existing one, up to ten groups.
            if (jsonLightGroup.name != null) {
                if (jsonLightGroup.name.length() > maxNameLength) {
                    throw new CommandException("setLightGroup - name too long");
                } else if (jsonLightGroup.name.isEmpty()) {
                    Log.d(TAG, "setLightGroupName - deleting group " + jsonLightGroup.id);
                    GroupUpdate dataGroup = dataMaster.myLights.getDataGroup(jsonLightGroup.id);
                    if (dataGroup == null) {
                        throw new CommandException("setLightGroup - group id doesn't exist");
                    }
                    removeLightGroup(dataMaster, dataGroup);
                    saveLightsAndNotify(context, dataMaster);
                } else {
                    // createLightGroup returns true both for a new group and for an existing one
                    // it renames, and throws past ten groups; renameLightGroup then writes the
                    // same name again.
                    if (createLightGroup(dataMaster, jsonLightGroup.id, jsonLightGroup.name)) {
                        changed = true;
                    } else {
                        Log.d(TAG, "setLightGroup - too many groups or groups already exists");
                    }
                    if (renameLightGroup(dataMaster, jsonLightGroup.id, jsonLightGroup.name) != null) {
                        changed = true;
                    }
                }
            }
            if (changed) {
                // setLightGroupState sets and sends the state of each light of the group in order;
                // the single save afterwards persists all of them.
                if (jsonLightGroup.state != null) {
                    setLightGroupState(context, dataMaster, jsonLightGroup.id, jsonLightGroup.state);
                }
                saveLightsAndNotify(context, dataMaster);
            }
            return 1;
        }
    }

    public int setLightGroupName(Context context, Map<String, String> paramMap) {
        Log.d(TAG, "setLightGroupName received");
        // Unlike setLightGroup, problems with the name return 2 rather than throwing; only an
        // invalid group id throws.
        String id = paramMap.get("id");

        if (!this.isValidGroupId(id)) {
            throw new CommandException("setLightGroupName? invalid id");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            String name = paramMap.get("name");
            if (name != null && name.length() <= maxNameLength) {
                Log.d(TAG, "setLightGroupName - ID : " + id + " Name : " + name);
                // An empty name deletes the group when it exists; an unknown id is ignored but the
                // lights are still saved and notified, as they are after renaming an unknown id.
                if (name.isEmpty()) {
                    Log.d(TAG, "setLightGroupName - deleting group " + id);
                    GroupUpdate group = dataMaster.myLights.getDataGroup(id);
                    if (group != null) {
                        removeLightGroup(dataMaster, group);
                    }
                } else {
                    renameLightGroup(dataMaster, id, name);
                }
                saveLightsAndNotify(context, dataMaster);
                return 1;
            } else if (name != null && name.length() > maxNameLength) {
                Log.d(TAG, "setLightGroupName - name too long");
            } else {
                Log.d(TAG, "setLightGroupName - problem with name");
            }
            return 2;
        }
    }

    /**
     * Add a light to a new light group, creating the group.
     */
    public int setLightToNewGroup(Context context, Map<String, String> map) {
        Log.d(TAG, "setLightToNewGroup received");

        // The light id and group id are validated before the lock is taken; a bad value throws
        // without any data being loaded.
        String id = getValidLightId("setLightToNewGroup", map);
        if (id == null) {
            throw new CommandException("Invalid light id");
        }

        String groupId = map.get("groupId");
        if (!this.isValidGroupId(groupId)) {
            throw new CommandException("Invalid group groupId");
        }

        String groupName = map.get("groupName");

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // The group name is checked under the lock but before any change, so a missing or
            // over-long name returns 2 with nothing modified; an empty name is accepted here.
            if (groupName == null || groupName.length() > maxNameLength) {
                Log.d(TAG, "setLightToNewGroup - problem with groupName");
                return 2;
            }
            // An existing group with this id is renamed instead of failing; the exception only
            // fires once ten groups exist.
            if (!createLightGroup(dataMaster, groupId, groupName)) {
                throw new CommandException("Failed to create new group");
            }

            Log.d(TAG, "setLightToNewGroup - ID : " + id + " Group id : " + groupId + " Name : " + groupName);

            Light dataLight = dataMaster.myLights.getLightData(id);
            if (dataLight == null) {
                throw new CommandException("Can't find light");
            }
            // Position 1 is zero-based here; in a new, empty group addLightToGroup clamps it to 0,
            // so the light becomes the group's first entry and is removed from its previous group.
            addLightToGroup(dataMaster, groupId, dataLight, 1);
            saveLightsAndNotify(context, dataMaster);
            return 1;
        }
    }

    /**
     * Move a light to the given position of a light group.
     */
    public int setLightToGroup(Context context, Map<String, String> map) {
        Log.d(TAG, "setLightToGroup received");

        String id = getValidLightId("setLightToGroup", map);
        if (id == null) {
            throw new CommandException("setLightToGroup - invalid light id");
        }

        String groupId = map.get("groupId");
        if (groupId == null) {
            throw new CommandException("setLightToGroup - invalid id group id");
        }

        // The position must parse as an integer from 1 to 100 inclusive; anything else gives null,
        // which is turned into an exception once the lock is held.
        Integer position = parseBoundedInt("setLightToGroup", "position", map, 1, 100);

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);

            if (position == null) {
                throw new CommandException("setLightToGroup - invalid light position");
            }
            //adjust the position from a one based offset to a zero based offset.
            position = position - 1;

            Log.d(TAG, "setLightToGroup - ID : " + id + " Group id : " + groupId + " Position : " + position);

            Light dataLight = dataMaster.myLights.getLightData(id);
            if (dataLight == null) {
                throw new CommandException("setLightToGroup - invalid light id");
            }
            // A group id that doesn't exist falls back to the default group inside
            // addLightToGroup; here the group id is only checked for null, not for format.
            addLightToGroup(dataMaster, groupId, dataLight, position);
            saveLightsAndNotify(context, dataMaster);
            return 1;
        }
    }

    String buildRoomMessage(String sendString) {
        // builds a message with the leading bytes replaced by "0102"
        if (sendString.length() > 4) {
            // Everything from index 4 on is kept behind "0102", so the fields after the prefix
            // stay at the same offsets that handleCanMessage reads; a string of four characters or
            // fewer gives null.
            return "0102" + sendString.substring(4, sendString.length());
        }
        return null;
    }

    /// Copy the scene and fill in aircon data that isn't stored in the scene from the current state.
    Scene prepareSceneAircons(Context context, Scene scene, MasterData dataMaster) {
        // A scene without aircons comes back as the same object, uncopied. For each aircon in both
        // the copy and the live data, the copy takes the live uid; fresh air is forced to none
        // when the live unit has none, and filled from the live unit only when the scene stored
        // none.
        if (scene != null && scene.aircons != null && scene.aircons.size() > 0) {
            Scene newScene = scene.copy(); // copy so we don't change the database version of the scene
            for (String id : newScene.aircons.keySet()) {
                AirconData dataAircon = dataMaster.aircons.get(id);
                AirconData snapShotAircon = newScene.aircons.get(id);
                if (dataAircon != null && snapShotAircon != null) {
                    snapShotAircon.info.uid = dataAircon.info.uid;

                    if (dataAircon.info.freshAirStatus == AirconData.FreshAirStatus.none) {
                        snapShotAircon.info.freshAirStatus = AirconData.FreshAirStatus.none;
                    } else if (snapShotAircon.info.freshAirStatus == AirconData.FreshAirStatus.none) {
                        snapShotAircon.info.freshAirStatus = dataAircon.info.freshAirStatus;
                    }
                }
            }

            return newScene;
        }
        return scene;
    }

    /// Update the scene aircons to contain the values we want to set, taking account of
    /// quiet night, myAuto and auto fan modes.
    Scene resolveSceneAircons(Context context, Scene scene, MasterData dataMaster) {
        // Works on a second copy of the scene, but writes the live aircon objects in dataMaster
        // directly, so resolving also changes their quiet night, myAuto, mode and fan fields as a
        // side effect.
        if (scene != null && scene.aircons != null && scene.aircons.size() > 0) {
            Scene newScene = scene.copy(); // copy so we don't change the database version of the scene

            // The uids are copied into a list because aircons can be removed from the scene's map
            // inside the loop.
            ArrayList<String> airconUids = new ArrayList<>(newScene.aircons.keySet());

            for (String id : airconUids) {
                AirconData appDataAircon = dataMaster.aircons.get(id);
                AirconData sceneAircon = newScene.aircons.get(id);
                if (appDataAircon != null && sceneAircon != null) {

                    // While quiet night runs on a unit, a scene may only turn it off: the off case
                    // builds the mode change through changeAirconMode, forces the state off,
                    // clears quiet night on the live unit and merges the result; any other scene
                    // setting drops the unit from the scene. Either way the mode and fan steps are
                    // skipped.
                    if (appDataAircon.info.quietNightModeIsRunning != null && appDataAircon.info.quietNightModeIsRunning) {

                        if (sceneAircon.info.state != null && sceneAircon.info.state.equals(SwitchState.off)) {
                            // the aircon is being turned off
                            CanMessageHandler handler = CanMessageHandler.getInstance();
                            AirconData tempAircon = handler.changeAirconMode(context, appDataAircon, null, false);

                            if (tempAircon != null) {
                                sceneAircon.update(null,tempAircon,null, null);

                                sceneAircon.info.state = SwitchState.off;
                                appDataAircon.info.quietNightModeIsRunning = false;
                                AirconData newAirconFull = handler.mergeAirconState(context, sceneAircon, appDataAircon);
                                sceneAircon.update(null, newAirconFull, null, null);
                            }
                        } else {
                            // quiet night mode is running - leave this aircon alone
                            newScene.aircons.remove(id);
                        }
                        continue;
                    }

                    // With climate control enabled, a cool or heat scene clears myZone. A myauto
                    // scene keeps myauto only when myAuto is enabled on the unit, otherwise it
                    // takes the unit's current mode; any other mode stops myAuto on the unit and,
                    // if the unit was in myauto, gives it the scene's mode.
                    if (sceneAircon.info.mode != null) {
                        if (appDataAircon.info.climateControlModeEnabled != null
                                && appDataAircon.info.climateControlModeEnabled
                                && (sceneAircon.info.mode.equals(ClimateMode.cool)
                                || sceneAircon.info.mode.equals(ClimateMode.heat))) {
                            sceneAircon.info.myZone = null;
                        } else if (sceneAircon.info.mode.equals(ClimateMode.myauto)) {
                            // only let myAuto mode run if enabled
                            if (appDataAircon.info.myAutoModeEnabled == null
                                    || !appDataAircon.info.myAutoModeEnabled
                                    ) {
                                sceneAircon.info.mode = appDataAircon.info.mode;
                                appDataAircon.info.myAutoModeIsRunning = false;
                            } else {
                                appDataAircon.info.myAutoModeIsRunning = true;
                                appDataAircon.info.mode = ClimateMode.myauto;
                            }
                        } else {
                            appDataAircon.info.myAutoModeIsRunning = false;
                            if (appDataAircon.info.mode != null && appDataAircon.info.mode.equals(ClimateMode.myauto)) {
                                appDataAircon.info.mode = sceneAircon.info.mode;
                            }
                        }
                    }

                    // only need to do this logic if we are changing fan speed

                    if (sceneAircon.info.fan != null) {

                        // The autoAA fan is kept only when aaAutoFanModeEnabled is true on the
                        // unit, otherwise the scene takes the unit's current fan; any other fan
                        // speed is copied onto the live unit and clears myFanSpeedIsRunning.
                        if (sceneAircon.info.fan.equals(FanSpeed.autoAA)) {
                            if (appDataAircon.info.aaAutoFanModeEnabled == null
                                    || !appDataAircon.info.aaAutoFanModeEnabled) {

                                sceneAircon.info.fan = appDataAircon.info.fan;
                                appDataAircon.info.myFanSpeedIsRunning = false;
                            } else {
                                appDataAircon.info.myFanSpeedIsRunning = true;
                                appDataAircon.info.fan = FanSpeed.autoAA;
                            }
                        } else {
                            appDataAircon.info.myFanSpeedIsRunning = false;
                            appDataAircon.info.fan = sceneAircon.info.fan;
                        }
                    }

                    // The merged state from the handler replaces the scene aircon's data, so the
                    // message builders later work from full values rather than only the fields the
                    // scene stored.
                    CanMessageHandler handler = CanMessageHandler.getInstance();
                    AirconData newAirData = handler.mergeAirconState(context, sceneAircon, appDataAircon);

                    sceneAircon.update(null, newAirData, null, null);

                }
            }
            return newScene;
        }
        return scene;
    }

    /**
     * Returns null for a null scene; otherwise light and thing messages come first and aircon
     * messages after, all joined by single spaces and trimmed, so a scene with nothing to send
     * gives an empty string.
     */
    String buildSceneCanMessages(Context context, Scene scene) {
        if(scene != null) {
            CanMessageHandler handler = CanMessageHandler.getInstance();
            AirconCommandBuilder builder = AirconCommandBuilder.getInstance();

            String lightCanStrings = "";
            // With myTimeEnabled, lights being turned off are sent straight away while the other
            // lights are handed to scheduleCache.scheduleLight and add no message here; things are
            // always sent straight away.
            if (scene.myTimeEnabled != null && scene.myTimeEnabled) {
                StringBuilder lightCanbuilder = new StringBuilder();


                if (scene.lights != null) {
                    for (Light dataLight : scene.lights.values()) {

                        if (dataLight.state.equals(PowerState.off)) { // lights to turn off are sent immediately
                            handler.scheduleCache.schedule(dataLight.id);
                            // The data is reloaded under the lock for each light because
                            // buildLightMessage picks the message from the stored light's module
                            // type; each light sent at once is first registered through
                            // scheduleCache.schedule.
                            synchronized (AppDataStore.class) {
                                MasterData dataMaster = AppDataStore.load(context);
                                lightCanbuilder.append(" ");
                                lightCanbuilder.append(buildLightMessage(dataMaster, dataLight));
                            }
                        } else {
                            handler.scheduleCache.scheduleLight(context, dataLight);
                        }
                    }
                }

                if (scene.things != null) {
                    for (ThingData dataThing : scene.things.values()) {
                        lightCanbuilder.append(" ");
                        lightCanbuilder.append(buildThingCanMessage(dataThing));
                    }
                }

                lightCanStrings = new StringBuilder(lightCanbuilder.toString().trim()).toString();

                // When flushCache reports true the main activity's ramping is rescheduled; the
                // null check covers the case where no activity instance is returned.
                if (handler.scheduleCache.flushCache(context)) {
                    ActivityMain mainActivity = ActivityMain.requireInstance();
                    if (mainActivity != null) {
                       mainActivity.rescheduleRamping();
                    }
                }
            } else {
                StringBuilder lightCanbuilder = new StringBuilder();

                if (scene.lights != null) {
                    for (Light dataLight : scene.lights.values()) {
                        handler.scheduleCache.schedule(dataLight.id);
                        synchronized (AppDataStore.class) {
                            MasterData dataMaster = AppDataStore.load(context);
                            String message = buildLightMessage(dataMaster, dataLight);
                            lightCanbuilder.append(" ");
                            lightCanbuilder.append(message);
                        }
                    }
                }

                if (scene.things != null) {
                    for (ThingData dataThing : scene.things.values()) {
                        String message = buildThingCanMessage(dataThing);
                        lightCanbuilder.append(" ");
                        lightCanbuilder.append(message);
                    }
                }

                lightCanStrings = new StringBuilder(lightCanbuilder.toString().trim()).toString();
            }

            String airconCanStrings = ""; // default

            if (scene.aircons != null && scene.aircons.size() > 0) {
                StringBuilder canBuilder = new StringBuilder();
                Set<String> airconKeys = scene.aircons.keySet();

                for (String airconId : airconKeys) {
                    synchronized (AppDataStore.class) {
                        MasterData dataMaster = AppDataStore.load(context);
                        AirconData dataAircon = dataMaster.aircons.get(airconId);
                        if(dataAircon != null) {

                            AirconData sceneAircon = scene.aircons.get(airconId);

                            // Each aircon's state message starts from a copy of the live info
                            // overlaid with the scene info and then completed, so fields the scene
                            // lacks come from the live unit; aircons absent from the live data
                            // send nothing.
                            AirconInfo airconInfo = dataAircon.info.copy(); // copy so we don't modify the original data
                            airconInfo.update(sceneAircon.info, null);
                            airconInfo.completeAirconData();

                            canBuilder.append(" ");

                            canBuilder.append(handler.buildStateMessage(airconInfo));

                            Set<String> keys = sceneAircon.zones.keySet();

                            // Only zones present in both the scene and the live unit produce
                            // output, two messages each: the zone message and the zone value
                            // message, both built from a completed copy of the live zone overlaid
                            // with the scene zone.
                            for (String zoneNumber : keys) {
                                ZoneData dataZone = dataAircon.zones.get(zoneNumber);
                                if (dataZone != null) {

                                    ZoneData sceneZone = sceneAircon.zones.get(zoneNumber);

                                    ZoneData newZone = dataZone.copy(); // work with a copy so as not to change the original
                                    newZone.update(sceneZone, null);

                                    newZone.completeZoneData();

                                    canBuilder.append(" ");
                                    canBuilder.append(builder.buildZoneMessage(dataAircon.info.uid, newZone));

                                    canBuilder.append(" ");
                                    canBuilder.append(builder.buildZoneValueMessage(dataAircon.info.uid, newZone));

                                }
                            }
                        }
                    }
                }
                airconCanStrings = new StringBuilder(canBuilder.toString().trim()).toString();
            }

            // Light and thing messages precede aircon messages; the final trim removes the joining
            // space when either part is empty.
            String outputString = lightCanStrings + " " + airconCanStrings;
            return outputString.trim();
        }
        return null;
    }

    /**
     * Send the scene's CAN messages and update the local light and thing data from the scene.
     *
     * @return true if there were messages to send
     */
    boolean sendSceneCanMessages(Context context, String canMessages, Scene scene, MasterData dataMaster) {
        // Monitors run first and whether or not any message is sent; the message sending, local
        // updates and saves below only happen when canMessages is non-empty.
        if (scene.monitors != null) {
            ConfigSaver.getInstance().runSceneMonitors(context, dataMaster, scene.monitors);
        }
        if (canMessages != null && !canMessages.isEmpty()) {
            CanSender sender = CanSender.getInstance();
            // Each space-separated token is sent as its own message, in the order
            // buildSceneCanMessages produced them.
            for (String canMessage : canMessages.split(" ")) {
                Log.d(TAG, "sendSceneCanMessagesAndBroadcastJsonUpdate - sending " + canMessage);
                sender.send(context, canMessage);
            }

            if (scene.lights != null) {
                for (Light sceneLight : scene.lights.values()) {
                    Light dataLight = dataMaster.myLights.lights.get(sceneLight.id);
                    if (dataLight != null) {
                        if (scene.myTimeEnabled != null && scene.myTimeEnabled) {
                            // scheduled lights are updated when they run - only update relays now
                            if (dataLight.relay != null && dataLight.relay) {
                                if (sceneLight.value != null) {
                                    sceneLight.value = null;
                                }
                                dataLight.update(null, sceneLight, null);
                            }
                            continue;
                        }
                        // Outside timed scenes every stored light is updated from the scene; a
                        // relay loses the scene's value first, because a stored null value is what
                        // marks a relay in updateLightState and ensureLightModule.
                        if (dataLight.relay != null && dataLight.relay && sceneLight.value != null) {
                            sceneLight.value = null;
                        }
                        dataLight.update(null, sceneLight, null);
                    }
                }
            }

            if (scene.things != null) {
                for (ThingData sceneThing : scene.things.values()) {
                    ThingData dataThing = dataMaster.myThings.things.get(sceneThing.id);
                    if (dataThing != null) {
                        dataThing.update(null, sceneThing, null);
                    }
                }
            }
            // Lights and things are both saved and notified, since a scene can change either; true
            // tells the caller that messages went out.
            saveLightsAndNotify(context, dataMaster);
            saveThingsAndNotify(context, dataMaster);
            return true;
        }
        return false;
    }

    private boolean saveScene(Context context, MasterData dataMaster, Scene scene, Boolean runItNow) {
        String summary;

        // The summary comes from a different generator when the app package name contains
        // "zone10"; there, the first aircon in key order, if any, decides whether the unit-type-26
        // variant of the summary is used.
        if (ActivityMain.getAppPackageName().contains("zone10")) {
            boolean isZone10eActive = false;
            if (dataMaster.aircons.size() > 0) {
                AirconData firstAircon = dataMaster.aircons.get(dataMaster.aircons.firstKey());
                isZone10eActive = AirconSupport.isZone10UnitType26(firstAircon);
            }

            summary = scene.generateSummaryForZone10e(dataMaster, isZone10eActive);
        } else {
            summary = scene.generateSummary(dataMaster);
        }

        scene.summary = summary;

        // addScene's result decides success; on success the scenes are saved before any run, so a
        // failure while running still leaves the scene stored.
        if (dataMaster.myScenes.addScene(scene)) {

            Log.d(TAG, "saveScene - success - saving - " + scene.id);

            SceneSaver.getInstance().save(context, dataMaster);
            // runItNow follows the same prepare, resolve, build and send steps as runLightScene,
            // ending with the aircon state message.
            if (runItNow != null && runItNow) {
                scene = prepareSceneAircons(context, scene, dataMaster);
                scene = resolveSceneAircons(context, scene, dataMaster);
                String canMessages = buildSceneCanMessages(context, scene);

                if(sendSceneCanMessages(context, canMessages, scene, dataMaster)) {
                    Log.d(TAG, "saveScene - runItNow - sending can: " + canMessages);

                }

                CanMessageHandler.getInstance().sendSceneAirconState(context, scene);
            }
            return true;
        }
        return false;
    }

    /**
     * Set, save or delete a light alarm. Returns 1 if successful and 2 if not.
     */
    public int setLightAlarm(Context context, String json) {
        Log.d(TAG, "setLightAlarm JSON received");

        LightAlarm json_alarm = null;
        try {
            json_alarm = gson.fromJson(json, LightAlarm.class);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
        }

        // A body without an id is rejected together with an unparsable one; the id must then pass
        // isValidAlarmId.
        if (json_alarm == null || json_alarm.id == null) {
            throw new CommandException("Invalid json received");
        }

        Log.d(TAG, "setLightAlarm received");
        String id = json_alarm.id;

        if (!isValidAlarmId(id)) {
            throw new CommandException("Invalid alarm id");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            String name = json_alarm.name;
            // A name up to maxNameLength saves the alarm, an empty one deletes it and throws if it
            // isn't stored; a longer name and a null name both throw.
            if (name != null && name.length() <= maxNameLength) {
                boolean success;
                if (name.isEmpty()) {
                    Log.d(TAG, "setLightAlarm - ID : " + id + " deleting.");
                    success = deleteAlarm(context, dataMaster, id);
                } else {
                    Log.d(TAG, "setLightAlarm - ID : " + id + " Name : " + name);
                    // The alarm is rebuilt from id and name, then overlaid with the request, so
                    // saveAlarm regenerates its messages and active days rather than keeping what
                    // was sent.
                    LightAlarm alarm = new LightAlarm(id, name, "");
                    alarm.update(null, json_alarm, null);
                    success = saveAlarm(context, dataMaster, alarm, json_alarm.runNow);
                }
                // Success saves the lights data, which also carries the alarms, and returns 1; an
                // alarm that addAlarm rejects returns 2.
                if (success) {
                    saveLightsAndNotify(context, dataMaster);
                    return 1;
                }
                return 2;
            }
            if (name != null && name.length() > maxNameLength) {
                throw new CommandException("setLightAlarm - name too long");
            }
            throw new CommandException("setLightAlarm - problem with name");
        }
    }

    int runLightAlarm(Context context, String json) {
        Log.d(TAG, "runLightAlarm JSON received");
        // The body is parsed as a LightAlarm but only its id is used; as in runLightScene, Gson
        // parse errors are not caught here.
        Scene json_alarm = gson.fromJson(json, LightAlarm.class);
        if (json_alarm == null) {
            throw new CommandException("Invalid json received");
        }

        Log.d(TAG, "runLightAlarm received");
        String id = json_alarm.id;

        if (!isValidAlarmId(id)) {
            throw new CommandException("Invalid alarm id");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // The stored alarm's canMessages, built by saveAlarm, are replayed one token at a
            // time; each token is also rewritten by buildRoomMessage and fed to handleCanMessage
            // with countClick false, so the local light state follows as if the module had
            // reported it.
            Scene alarm = dataMaster.myLights.getAlarm(id);
            if (alarm != null) {
                Log.d(TAG, "runLightAlarm running " + id + " with " + alarm.canMessages);
                CanSender sender = CanSender.getInstance();
                for (String canMessage : alarm.canMessages.split(" ")) {
                    Log.d(TAG, "runLightAlarm - sending " + canMessage);
                    sender.send(context, canMessage);
                    String roomMessage = buildRoomMessage(canMessage);
                    if (roomMessage != null) {
                        handleCanMessage(context, roomMessage, false);
                    }
                }
                saveLightsAndNotify(context, dataMaster);
            } else {
                // An unknown alarm id only logs; the method still saves and returns 1.
                Log.d(TAG, "runLightAlarm? unknown id " + id);
            }
            saveLightsAndNotify(context, dataMaster);
        }
        return 1;
    }

    /**
     * Throws when removeAlarm finds nothing, so the delete path of setLightAlarm never sees false;
     * the lights data is saved before the id is removed from alarmsOrder.
     */
    private boolean deleteAlarm(Context context, MasterData dataMaster, String id) {
        if (!dataMaster.myLights.removeAlarm(id)) {
            throw new CommandException("Alarm with id " + id + " not found, so can't be deleted");
        }
        LightSaver.getInstance().save(context, dataMaster);
        new LightAlarm().id = id;
        if (!dataMaster.myLights.alarmsOrder.remove(id)) {
            Log.d(TAG, "Failed to delete alarm from the order, alarm ID possibly not found");
        }
        return true;
    }

    /**
     * Every light in the alarm is forced on, and lights of type 2 are set to value 100. Each
     * light's message is built as an LM level message, whatever its module type, and the joined,
     * trimmed result is kept in canMessages for runLightAlarm to replay.
     */
    private boolean saveAlarm(Context context, MasterData dataMaster, LightAlarm alarm, Boolean runItNow) {
        StringBuilder canBuilder = new StringBuilder();
        for (Light dataLight : alarm.lights.values()) {
            dataLight.state = PowerState.on;
            if (dataLight.type.equals(2)) {
                dataLight.value = 100;
            }
            Log.d(TAG, "setLightAlarm2 - light id: " + dataLight.id);
            String canMessage = buildLightValueMessage(dataLight);
            canBuilder.append(" ");
            canBuilder.append(canMessage);
        }
        Log.d(TAG, "setLightAlarm2 - " + canBuilder);
        alarm.canMessages = canBuilder.toString().trim();
        // activeDays is overwritten with 127 on every save, whatever the request held.
        alarm.activeDays = 127;
        if (dataMaster.myLights.addAlarm(alarm)) {
            Log.d(TAG, "setLightAlarm2 - success - saving - " + alarm.id);
            LightSaver.getInstance().save(context, dataMaster);
            // runNow replays the messages in the same way as runLightAlarm, but only after the
            // alarm has been added and saved.
            if (runItNow != null && runItNow) {
                for (String canMessage : alarm.canMessages.split(" ")) {
                    Log.d(TAG, "setLightAlarm2 - sending " + canMessage);
                    CanSender.getInstance().send(context, canMessage);
                    String roomMessage = buildRoomMessage(canMessage);
                    if (roomMessage != null) {
                        handleCanMessage(context, roomMessage, false);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Parses one received message, or one replayed by an alarm, and updates lights, things, module
     * lists and system flags under a single lock; with countClick false nothing is saved here and
     * no click or garage alert is recorded.
     */
    public void handleCanMessage(Context context, String sendString, boolean countClick) {
        // Messages whose device field is not "02" are dropped before the lock is taken; the two
        // characters at index 9 then pick the type: "00" and "02" light module setup, "01" light
        // module control, "15" RM2 control, "16" RM2/DM channel modes and "17" RM2/DM firmware.
        if(!this.matchesAt(sendString, 2, "02")) {
            Log.d(TAG, "Rejected can message - incorrect device type " + sendString);
            return;
        }
        // changed tracks light edits and thingsChanged thing edits; the received flags raise
        // system flags after the branch, and moduleId and firmwareVersion feed the version and
        // expiry steps at the end.
        boolean changed = false;
        boolean thingsChanged = false;

        int receivedHasLight = 0;
        int receivedHasThings = 0;
        int receivedHasThingBOG = 0;
        int receivedHasThingLight = 0;
        String moduleId = "";
        FirmwareVersion firmwareVersion = null;
        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // Old-format setup: UID at index 4, then the room-exists mask, the valid-rooms mask
            // and a version byte. Each mask must fit in six bits, at most 63, and any field that
            // can't be parsed returns before the data is touched.
            if (this.matchesAt(sendString, 9, "00")) {
                Integer roomsExist, roomsValid, version;
                moduleId = parseUidField(sendString,4);
                if(moduleId == null) {
                    Log.d(TAG, "Rejected LM status message - invalid UID " + sendString);
                    return;
                }
                roomsExist = parseHexByte(sendString, 13);
                if(roomsExist == null || roomsExist > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid roomsExist " + sendString);
                    return;
                }
                roomsValid = parseHexByte(sendString, 15);
                if(roomsValid == null || roomsValid > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid validRooms " + sendString);
                    return;
                }

                version = parseHexByte(sendString, 17);
                if(version == null) {
                    Log.d(TAG, "Rejected LM status message - invalid lightModuleVersion");
                    return;
                }

                Log.d(TAG, "Valid LM setup message old. UID - " + moduleId + " roomsExist - " + roomsExist + " validRooms - " + roomsValid + " version - " + version);


                // Bit n-1 of roomsExist, read from the right end of its binary string, says
                // whether room n exists: 5 is "101", so rooms 1 and 3 are ensured as lights and
                // rooms 2, 4, 5 and 6 are backed up and removed. Positions left of the string,
                // like room 4 here, count as 0.
                int linuxChar = 1;
                char[] room_radix_binary = Integer.toBinaryString(roomsExist).toCharArray();
                while(linuxChar <= 6) { // up to six rooms per module
                    if (room_radix_binary.length - linuxChar >= 0 && room_radix_binary[room_radix_binary.length - linuxChar] != '0') {
                        // This format carries no relay bit or module type, so each existing room
                        // is kept or made a plain light with a null module type.
                        boolean changedNow = ensureLightModule(dataMaster, moduleId + roomSuffix(linuxChar), false, null);
                        if(changedNow) {
                            Log.d(TAG, "Enabled room " + linuxChar);
                        }
                        if(!changed && changedNow) {
                            changed = true;
                        }
                    } else {
                        boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(linuxChar));
                        if(changedNow) {
                            Log.d(TAG, "Disabled room " + linuxChar);

                        }

                        if(!changed && changedNow) {
                            changed = true;
                        }

                    }
                    linuxChar++;

                }
                receivedHasLight = 1;
            } else if(this.matchesAt(sendString, 9, "02")) {
                // JZ4 setup: UID, major and minor firmware, the room-exists, valid-rooms and
                // relay-rooms masks (each at most 63) and an info byte, read in that order at
                // increasing offsets.
                Integer roomsExist, roomsExistRelay, roomsValid, version1, version2, infoByte;
                moduleId = parseUidField(sendString,4);
                if (moduleId == null) {
                    Log.d(TAG, "Rejected LM status message - invalid UID " + sendString);
                    return;
                }
                version1 = parseHexByte(sendString, 11);

                if(version1 == null) {
                    Log.d(TAG, "Rejected LM status message - invalid major firmware version");
                    return;
                }

                version2 = parseHexByte(sendString, 13);
                if(version2 == null) {
                    Log.d(TAG, "Rejected LM status message - invalid major firmware version");
                    return;
                }

                roomsExist = parseHexByte(sendString, 15);

                if(roomsExist == null || roomsExist > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid roomsExist " + sendString);
                    return;
                }

                roomsValid = parseHexByte(sendString, 17);

                if(roomsValid == null || roomsValid > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid validRooms " + sendString);
                    return;
                }

                roomsExistRelay = parseHexByte(sendString, 19);

                if(roomsExistRelay == null || roomsExistRelay > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid relayRooms " + sendString);
                    return;
                }

                infoByte = parseHexByte(sendString, 21);

                if(infoByte == null) {
                    Log.d(TAG, "Rejected LM status message - invalid infoByte " + sendString);
                    return;
                }

                Log.d(TAG, "Valid LM setup message JZ4. UID - " + moduleId + " roomsExist - " + roomsExist + " validRooms - " + roomsValid + " relayRooms - " + roomsExistRelay + " version - " + version1 + "." + version2);

                String productType = "LM";
                int linuxChar = 1;
                char[] room_radix_binary = Integer.toBinaryString(roomsExist).toCharArray();
                char[] relay_radix_binary = Integer.toBinaryString(roomsExistRelay).toCharArray();
                while(linuxChar <= 6) { // up to six rooms per module
                    if (room_radix_binary.length - linuxChar >= 0 && room_radix_binary[room_radix_binary.length - linuxChar] != '0') {
                        boolean relay = false;
                        // A room is a relay when the same bit of roomsExistRelay is set; with
                        // roomsExistRelay 2, which is "10", only room 2 becomes a relay.
                        if(relay_radix_binary.length >= linuxChar && relay_radix_binary[relay_radix_binary.length - linuxChar] == '1') {
                            relay = true;
                        }
                        boolean changedNow = ensureLightModule(dataMaster, moduleId + roomSuffix(linuxChar), relay, null) ;

                        if(changedNow) {
                            Log.d(TAG, "Enabled room " + linuxChar);
                        }
                        if(!changed && changedNow) {
                            changed = true;
                        }
                    } else {

                        boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(linuxChar));
                        if(changedNow) {
                            Log.d(TAG, "Disabled room " + linuxChar);
                        }

                        if(!changed && changedNow) {
                            changed = true;
                        }

                    }
                    linuxChar++;

                }

                // toBinaryString of a non-negative value has eight digits only for 128 to 255, and
                // its first digit is then 1, so an info byte in that range marks the module as RM
                // and a smaller one keeps LM.
                char[] infoByteArray = Integer.toBinaryString(infoByte).toCharArray();

                // the highest bit of the info byte marks an RM
                if( infoByteArray.length == 8 ) {
                    if( infoByteArray[0] == '1' ) {
                        productType = "RM";
                    }
                }

                firmwareVersion = new FirmwareVersion();
                firmwareVersion.moduleType = productType;
                firmwareVersion.firmwareVersion = version1 + "." + version2;

                // Each setup message is answered with a status request for the same module, built
                // by buildStatusRequest.
                String partialUid = buildStatusRequest(moduleId);

                Log.d(TAG, partialUid);

                // request the module status
                CanSender.getInstance().send(context, partialUid);


                receivedHasLight = 1;

            } else if (this.matchesAt(sendString, 9, "01")) {
                // Control message: UID, room 1 to 6, a state byte and a dim byte. The light id is
                // the UID followed by the room field's own text from hexAt, not roomSuffix as in
                // the setup paths.
                Integer room, state, dim;
                moduleId = parseUidField(sendString, 4);
                if (moduleId == null) {
                    Log.d(TAG, "Rejected LM control message - invalid UID");
                    return;
                }

                room = parseHexByte(sendString, 11);

                String thingBoxNodeId = hexAt(sendString,11);

                if( room == null || room < 1 || room > 6) {
                    Log.d(TAG, "Rejected LM control message - invalid room number");
                    return;
                }

                // bit 7 - light on/off
                state = parseHexByte(sendString, 13);
                if( state == null) {
                    Log.d(TAG, "Rejected LM control message - invalid state and value");
                    return;
                }
                PowerState lightState;
                lightState = PowerState.off;
                if((state & 0x80) == 0x80) {
                    lightState = PowerState.on;
                }

                // bits 0-6 - light level

                dim = parseHexByte(sendString, 15);

                if( dim == null) {
                    Log.d(TAG, "Rejected LM control message - invalid decimal value");
                    return;
                }

                double decimalValue;

                // The level is the low seven bits of the state byte plus a tenth of the dim byte:
                // state 0x85 with dim 3 gives on at 5 + 0.3 = 5.3, which
                // ValueConverter.fromCanLevel turns into the level to store.
                decimalValue = state & 0x7F;
                try {
                    decimalValue = decimalValue + (dim.doubleValue() / 10.0);
                } catch (Throwable throwable) {
                   throw new IllegalMonitorStateException();
                }

                int level = ValueConverter.fromCanLevel(decimalValue);

                if(level == 0) {
                    // never store a level of 0 - set the light to 5 instead
                    Log.d(TAG, "Received a value 0 message");
                    // The replacement level is also sent to the module, so the module and the
                    // stored light both end at 5.
                    this.sendLightStateUpdate(context, moduleId + thingBoxNodeId, lightState, 5);
                    level = 5;
                }
                Light dataLight = new Light();
                dataLight.id = moduleId + thingBoxNodeId;

                // A click is counted only when countClick is true; messages replayed by
                // runLightAlarm and saveAlarm pass false.
                changed = updateLightState(dataMaster, dataLight.id, lightState, level, countClick);

                receivedHasLight = 1;

            } else if (this.matchesAt(sendString, 9, "15")) {
                // RM2 control message
                Integer room, state, dim, dipState, dimOffset;
                // RM2 control fields follow the UID: room, state, dim, wall switch state, channel
                // DIP state and dim offset, at offsets 11 to 21; each except the offset must parse
                // or the message is dropped.
                moduleId = parseUidField(sendString, 4);
                if (moduleId == null) {
                    Log.d(TAG, "Rejected RM2 control message - invalid UID");
                    return;
                }

                room = parseHexByte(sendString, 11);

                String thingBoxNodeId = hexAt(sendString, 11);

                if (room == null || room < 1 || room > 6) {
                    Log.d(TAG, "Rejected RM2 control message - invalid room number");
                    return;
                }

                state = parseHexByte(sendString, 13);
                if (state == null) {
                    Log.d(TAG, "Rejected RM2 control message - invalid state");
                    return;
                }

                dim = parseHexByte(sendString, 15);
                if (dim == null) {
                    Log.d(TAG, "Rejected RM2 control message - invalid dim percent value");
                    return;
                }

                // The wall switch byte only has to parse; its value is not used.
                if (parseHexByte(sendString, 17) == null) {
                    Log.d(TAG, "Rejected RM2 control message - invalid wall switch state value");
                    return;
                }

                dipState = parseHexByte(sendString, 19);
                if (dipState == null) {
                    Log.d(TAG, "Rejected RM2 control message - invalid channel dip state value");
                    return;
                }

                // The dim offset must be 1 to 10 only for channel DIP states 5 and 9, which are
                // the states that store it; for other states it may be missing or out of range.
                dimOffset = parseHexByte(sendString, 21);
                if (dipState != 5 && dipState != 9) {
                    Log.d(TAG, "RM2 dim offset check ignored, value is " + dimOffset);
                } else {
                    if (dimOffset == null || dimOffset < 1 || dimOffset > 10) {
                        Log.d(TAG, "Rejected RM2 control message - invalid dim offset");
                        return;
                    }
                    Log.d(TAG, "dim offset:" + dimOffset);
                }

                // State byte to thing value: 0 and 3 give 0, 1 and 4 give 100, 2 gives 50,
                // anything else 0. Only state 1 counts as on for a light channel, so state 4 is
                // off for a light but 100 for a thing.
                int fanValue;
                if (state.equals(0) || state.equals(3)) {
                    fanValue = 0;
                } else if (state.equals(1) || state.equals(4)) {
                    fanValue = 100;
                } else if (state.equals(2)) {
                    fanValue = 50;
                } else {
                    fanValue = 0;
                }

                String thingId = moduleId + thingBoxNodeId;
                PowerState lightState = state.equals(1) ? PowerState.on : PowerState.off;

                // The DIP state picks the update: 1, 2, 3 and 8 as things, 4 as a light with level
                // 0, 5 as a light with dim times ten (dim 7 gives 70) plus its offset, 9 as a
                // thing with its offset; any other value backs up and removes both the thing and
                // the light.
                switch (dipState) {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                        changed = false;
                        // The raw state byte is passed as the infoByte argument so
                        // updateThingState can raise garage alerts when it changes.
                        thingsChanged = updateThingState(dataMaster, thingId, fanValue, dim * 10, countClick, state);
                        receivedHasThingBOG = 1;
                        break;
                    case 4:
                        changed = updateLightState(dataMaster, thingId, lightState, 0, countClick);
                        receivedHasThingLight = 1;
                        break;
                    case 5: {
                        changed = updateLightState(dataMaster, thingId, lightState, dim * 10, countClick);
                        boolean offsetChanged = updateLightDimOffset(dataMaster, thingId, dimOffset);
                        if (!changed && offsetChanged) {
                            changed = true;
                        }
                        Log.d(TAG, "JZ37 UID: " + moduleId + ", Room no: " + room + ", Light state: " + state
                                + ", dim level: " + dim + " ,node dip state: " + dipState
                                + ", dim offset: " + dimOffset);
                        receivedHasThingLight = 1;
                        break;
                    }
                    case 9:
                        Log.d(TAG, "JZ37 UID: " + moduleId + ", Room no: " + room + ", fan value: " + fanValue
                                + ", dim level: " + dim + " ,node dip state: " + dipState
                                + ", dim offset: " + dimOffset);
                        // Mode 9 stores the offset on the thing, and both the offset and the state
                        // results go into the things flag.
                        boolean thingOffsetChanged = updateThingDimOffset(dataMaster, thingId, dimOffset);
                        // The offset is updated first, on its own line, so it is stored even when
                        // updateThingState returns true and the || would not evaluate its right
                        // side.
                        thingsChanged = updateThingState(dataMaster, thingId, fanValue, dim * 10, countClick, state) || thingOffsetChanged;
                        receivedHasThingBOG = 1;
                        break;
                    default:
                        thingsChanged = backupAndRemoveThing(dataMaster, thingId);
                        changed = backupAndRemoveLight(dataMaster, thingId);
                        break;
                }

            } else if (this.matchesAt(sendString, 9, "16")) {
                // RM2 / DM status message - one channel mode per room
                Integer room1Mode, room2Mode, room3Mode, room4Mode, room5Mode, room6Mode, infoByte;

                moduleId = parseUidField(sendString, 4);
                if (moduleId == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid UID " + sendString);
                    return;
                }
                // Six channel mode bytes sit at offsets 11 to 21, two characters apart, with the
                // info byte at 23; any of them failing to parse drops the message before changes.
                ArrayList<Integer> roomMode = new ArrayList<Integer>(6);
                room1Mode = parseHexByte(sendString, 11);

                if (room1Mode == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid channel DIP1 state");
                    return;
                }
                roomMode.add(room1Mode);
                room2Mode = parseHexByte(sendString, 13);
                if (room2Mode == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid channel DIP2 state");
                    return;
                }
                roomMode.add(room2Mode);
                room3Mode = parseHexByte(sendString, 15);
                if (room3Mode == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid channel DIP3 state");
                    return;
                }
                roomMode.add(room3Mode);
                room4Mode = parseHexByte(sendString, 17);
                if (room4Mode == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid channel DIP4 state");
                    return;
                }
                roomMode.add(room4Mode);
                room5Mode = parseHexByte(sendString, 19);
                if (room5Mode == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid channel DIP5 state");
                    return;
                }
                roomMode.add(room5Mode);
                room6Mode = parseHexByte(sendString, 21);
                if (room6Mode == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid channel DIP6 state");
                    return;
                }
                roomMode.add(room6Mode);

                // bit 7 of the info byte marks a DM
                infoByte = parseHexByte(sendString, 23);
                if ( infoByte == null) {
                    Log.d(TAG, "Rejected RM2 status message - RM2 Info byte");
                    return;
                }
                Log.d(TAG, "JZ38 info byte: " + infoByte + " for uid:" + moduleId);

                boolean hasInvalidDipSetting = false;
                int channelsNonExist = 0;
                changed = false;
                for (int channelIndex = 1; channelIndex <= 6; channelIndex++) {
                    int mode = roomMode.get(channelIndex - 1);

                    // byteValue sign-extends values from 128 to 255, but the mask keeps only bit
                    // 7, so the DM test holds exactly when bit 7 of the info byte is set.
                    if ((infoByte.byteValue() & 0x80) == 0x80) { // DM
                        // DM channel modes: 0 is unused, 9 a thing, 4 a relay light and 5 a
                        // dimmable light, both lights with module type "DM"; any other mode is an
                        // invalid DIP setting. Each case also removes whichever of light or thing
                        // the channel no longer is.
                        if (mode == 0x00) { // channel not used
                            Log.d(TAG, "DBG-Channel not used DM");
                            channelsNonExist += 1;
                            boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                            boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(channelIndex));
                            if (!thingsChanged && thingChange) {
                                Log.d(TAG, "DBG-Channel not used DM: sendBroadcastThing");
                                thingsChanged = true;
                            }
                            if (!changed && changedNow) {
                                Log.d(TAG, "DBG-Channel not used DM: sendBroadcast");
                                changed = true;
                            }
                        } else if (mode == 0x09) { // dimmable thing
                            boolean thingChange = ensureThingWithDip(dataMaster, moduleId + roomSuffix(channelIndex), roomMode.get(channelIndex-1));
                            if(thingChange) {
                                Log.d(TAG, "Enabled thing - channel " + channelIndex );
                                receivedHasThingBOG = 1;
                            }
                            if (!thingsChanged && thingChange) {
                                thingsChanged = true;
                            }
                            boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(channelIndex));
                            if (!changed && changedNow) {
                                changed = true;
                            }
                        } else if (mode == 0x04) {
                            Log.d(TAG, "DM module infobyte");
                            boolean lightChange = ensureLightModule(dataMaster, moduleId + roomSuffix(channelIndex), true, "DM");
                            if(lightChange) {
                                Log.d(TAG, "Enabled thing light - channel " + channelIndex );

                                receivedHasThingLight = 1;
                            }

                            if (!changed && lightChange) {
                                changed = true;
                            }
                            boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                            if (!thingsChanged && thingChange) {
                                thingsChanged = true;
                            }
                        } else if (mode == 0x05) {

                            Log.d(TAG, "DM light detected!!!");
                            boolean lightChange = ensureLightModule(dataMaster, moduleId + roomSuffix(channelIndex), false, "DM");
                            if(lightChange) {
                                Log.d(TAG, "Enabled thing light - channel " + channelIndex );
                                receivedHasThingLight = 1;
                            }
                            if (!changed && lightChange) {
                                changed = true;
                            }
                            boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                            if (!thingsChanged && thingChange) {
                                thingsChanged = true;
                            }

                        } else {
                            Log.d(TAG, "DBG-Invalid DIP DM");
                            boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                            boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(channelIndex));
                            if (!thingsChanged && thingChange) {
                                Log.d(TAG, "DBG-Invalid DIP DM: sendBroadcastThing");
                                thingsChanged = true;
                            }
                            if (!changed && changedNow) {
                                Log.d(TAG, "DBG-Invalid DIP DM: sendBroadcast");
                                changed = true;
                            }
                            hasInvalidDipSetting = true;
                        }
                        // The DM cases end here, so the RM2 rules below apply only when bit 7 is
                        // clear.
                        continue;
                    }

                    // RM2 channel modes: 0 is unused, 1, 2, 3 and 8 make button things, 4 a relay
                    // light with module type "RM2"; modes 5 and 9 are not accepted for RM2 and,
                    // like any other value, flag an invalid DIP setting and remove the channel's
                    // light and thing.
                    if (mode == 0x00) { // channel not used
                        channelsNonExist += 1;

                        boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                        boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(channelIndex));

                        if (!thingsChanged && thingChange) {
                            thingsChanged = true;
                        }

                        if (!changed && changedNow) {
                            changed = true;
                        }
                    } else if(mode == 0x08
                            || mode == 0x01
                            || mode == 0x02
                            || mode == 0x03) {
                        // button

                        boolean thingChange = ensureThingWithDip(dataMaster, moduleId +
                                roomSuffix(channelIndex), roomMode.get(channelIndex-1));

                        if(thingChange) {
                            Log.d(TAG, "Enabled thing - channel " + channelIndex );
                            receivedHasThingBOG = 1;
                        }

                        if (!thingsChanged && thingChange) {
                            thingsChanged = true;
                        }

                        boolean changedNow = backupAndRemoveLight(dataMaster,moduleId + roomSuffix(channelIndex));

                        if (!changed && changedNow) {
                            changed = true;
                        }
                    } else if (mode == 0x04) {
                        Log.d(TAG, "RM2 module infobyte");
                        boolean lightChange = ensureLightModule(dataMaster, moduleId + roomSuffix(channelIndex), true, "RM2");


                        if(lightChange) {
                            Log.d(TAG, "Enabled thing light - channel " + channelIndex );

                            receivedHasThingLight = 1;
                        }
                        if (!changed && lightChange) {
                            changed = true;
                        }

                        boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                        if (!thingsChanged && thingChange) {
                            thingsChanged = true;
                        }

                    } else {
                        Log.d(TAG, "DBG-Invalid DIP RM2");
                        boolean thingChange = backupAndRemoveThing(dataMaster, moduleId + roomSuffix(channelIndex));
                        boolean changedNow = backupAndRemoveLight(dataMaster, moduleId + roomSuffix(channelIndex));
                        if (!thingsChanged && thingChange) {
                            Log.d(TAG, "DBG-Invalid DIP RM2: sendBroadcastThing");
                            thingsChanged = true;
                        }

                        if (!changed && changedNow) {
                            Log.d(TAG, "DBG-Invalid DIP RM2: sendBroadcast");
                            changed = true;
                        }
                        hasInvalidDipSetting = true;
                    }
                }

                // track modules with invalid DIP settings and modules with no channel configured

                if (hasInvalidDipSetting) {
                    // A module stays listed as having an invalid DIP setting while any channel is
                    // invalid and is unlisted once none is; the DM and RM2 lists are kept apart by
                    // bit 7, and each add or remove raises both change flags.
                    if ((infoByte.byteValue() & 0x80) == 0x80) { // DM
                        if (!(dataMaster.listOfDMWithInvalidDipSetting.contains(moduleId))) {
                            dataMaster.listOfDMWithInvalidDipSetting.add(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    } else {
                        if (!(dataMaster.listOfRM2WithInvalidDipSetting.contains(moduleId))) {
                            dataMaster.listOfRM2WithInvalidDipSetting.add(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    }
                } else {
                    if ((infoByte.byteValue() & 0x80) == 0x80) { // DM
                        if (dataMaster.listOfDMWithInvalidDipSetting.contains(moduleId)) {
                            dataMaster.listOfDMWithInvalidDipSetting.remove(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    } else {
                        if (dataMaster.listOfRM2WithInvalidDipSetting.contains(moduleId)) {
                            dataMaster.listOfRM2WithInvalidDipSetting.remove(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    }
                }

                // A module with all six channels at mode 0 is listed as non-configured, one with
                // any used channel is taken off the list; getStatusMessage also removes these
                // entries when the module expires.
                if (channelsNonExist == 6) {
                    if ((infoByte.byteValue() & 0x80) == 0x80) { // DM
                        if (!(dataMaster.listOfNonConfiguredDM.contains(moduleId))) {
                            dataMaster.listOfNonConfiguredDM.add(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    } else {
                        if (!(dataMaster.listOfNonConfiguredRM2.contains(moduleId))) {
                            dataMaster.listOfNonConfiguredRM2.add(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    }
                } else {
                    if ((infoByte.byteValue() & 0x80) == 0x80) { // DM
                        if (dataMaster.listOfNonConfiguredDM.contains(moduleId)) {
                            dataMaster.listOfNonConfiguredDM.remove(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    } else {
                        if (dataMaster.listOfNonConfiguredRM2.contains(moduleId)) {
                            dataMaster.listOfNonConfiguredRM2.remove(moduleId);
                            changed = true;
                            thingsChanged = true;
                        }
                    }
                }
                // request the module status
                String sendItString;

                // As after a setup message, the module is asked for its status once its channel
                // modes have been applied.
                sendItString = buildStatusRequest(moduleId);

                Log.d(TAG, sendItString);

                CanSender.getInstance().send(context, sendItString);

            } else if (this.matchesAt(sendString, 9, "17")) {
                // Firmware report: major and minor revision and an info byte. Bit 7 set means DM,
                // otherwise bit 4 set means GDM, otherwise RM2; 0x90 gives DM and 0x10 gives GDM.
                Integer revMajor, revMinor, infoByte;

                moduleId = parseUidField(sendString, 4);
                if (moduleId == null) {
                    Log.d(TAG, "Rejected RM2 status message - invalid UID " + sendString);
                    return;
                }
                revMajor = parseHexByte(sendString, 11);

                if (revMajor == null) {
                    Log.d(TAG, "Rejected RM2 status message - RM2 Firmware Rev Major");
                    return;
                }
                revMinor = parseHexByte(sendString, 13);

                if (revMinor == null) {
                    Log.d(TAG, "Rejected RM2 status message - RM2 Firmware Rev Minor");
                    return;
                }

                infoByte = parseHexByte(sendString, 15);
                if ( infoByte == null) {
                    Log.d(TAG, "Rejected RM2 status message - RM2 Info byte");
                    return;
                }


                Log.d(TAG, "JZ39 info byte: " + infoByte  + " for uid:" + moduleId);

                Log.d(TAG, "Valid RM2 setup message JZ39. UID - " + moduleId + " version - " + revMajor  + "." + revMinor);

                firmwareVersion = new FirmwareVersion();

                if ((infoByte.byteValue() & 0x80) == 0x80) { // DM
                    firmwareVersion.moduleType = "DM";
                } else {
                    if ((infoByte & 0x10) == 0x10 ) {
                        firmwareVersion.moduleType = "GDM";
                    } else {
                        firmwareVersion.moduleType = "RM2";
                    }
                }

                firmwareVersion.firmwareVersion = revMajor + "." + revMinor;

                // Only this message type sets receivedHasThings; the channel-mode message raises
                // things through receivedHasThingBOG.
                receivedHasThings = 1;
            } else {
                Log.d(TAG, "Rejected can message - incorrect message type");

            }

            // This SystemInfo starts empty and only gets flags set to true here; clearing flags is
            // left to getStatusMessage.
            SystemInfo system = new SystemInfo();
            // The header's tabs follow the rule DemoSystemLoader writes: a lights tab with lights,
            // a things tab with things, or with both aircons and lights.
            if(receivedHasLight == 1 || receivedHasThingLight == 1) {
                system.hasLights = true;
                system.drawLightsTab = true;
                if (Boolean.TRUE.equals(dataMaster.system.hasAircons)) system.drawThingsTab = true;
            }
            if(receivedHasThings == 1 || receivedHasThingBOG == 1) {
                system.hasThings = true;
                system.drawThingsTab = true;
            }
            if(receivedHasThingLight == 1) {
                system.hasThingsLight = true;
            }
            if(receivedHasThingBOG == 1) {
                system.hasThingsBOG = true;
            }
            // A firmware version is recorded when the module is new or its version differs; the
            // new map holds this module's version plus the versions of all other modules, so
            // system.versions is replaced as a whole.
            if(firmwareVersion != null && !moduleId.isEmpty()) {
                if (dataMaster.system.versions.containsKey(moduleId) == false ||
                        (dataMaster.system.versions.containsKey(moduleId) == true &&
                                !(dataMaster.system.versions.get(moduleId).equals(firmwareVersion)))) {
                    // new module or changed firmware version

                    HashMap<String, FirmwareVersion> versions = new HashMap<>();

                    versions.put(moduleId, firmwareVersion);

                    if(dataMaster.system.versions != null) {
                        for (String id: dataMaster.system.versions.keySet()) { // copy the other modules' versions
                            if(!id.equals(moduleId)) {
                                versions.put(id, dataMaster.system.versions.get(id));
                            }
                        }
                    }

                    system.versions = versions;
                }

            }

            // Each message that passed validation and produced a module id, control messages
            // included, pushes the module's expiry to the current uptime plus 70; getStatusMessage
            // forgets the module once that time has passed.
            if (!moduleId.isEmpty()) {
                dataMaster.moduleExpiryTime.put(moduleId, CommonFuncs.uptimeSeconds() + 70L);
            }

            // updateSystem decides from the flags and versions above whether anything changed, and
            // only then is the activity notified.
            if(CanMessageHandler.getInstance().updateSystem(context, dataMaster, (SystemInfo)system)) {
               Log.d(TAG, "hasLights or hasThings or hasThingsLight changed to true");

                ActivityNotifier.getInstance(context).notifyChange(dataMaster, "handlerLights");
            }

            // Saving happens only for counted clicks: light changes also need a light-related
            // message, thing changes only countClick. With countClick false the changes are not
            // saved here and the caller has to save.
            if((receivedHasLight == 1 || receivedHasThingLight == 1 )&& countClick && changed) {
                saveLightsAndNotify(context, dataMaster);
            }

            if(countClick && thingsChanged) {
                saveThingsAndNotify(context, dataMaster);
            }

            return;
        }
    }

    /**
     * Updates the in memory light with a new state and value.
     * After returning clients should call saveLightsAndNotify.
     * @param countClick true to count the change as a click
     * @return true if an update occurred or false if one didn't or the light doesn't exist
     */
    boolean updateLightState(MasterData dataMaster, String last_used_light_id, PowerState newState, Integer newValue, boolean countClick) {
        // A stored null value marks a relay: the new value is ignored and the relay flag set. Any
        // other light takes the new value when it differs and loses its relay flag. Example:
        // stored 60 and new 80 gives value 80 and true even if the state is unchanged.
        boolean changed = false;

        Light dataLight = dataMaster.myLights.getLightData(last_used_light_id);

        if (dataLight != null) {
            if (dataLight.value == null) {
                Log.d(TAG, "updateLight - not updating relay value for " + last_used_light_id);
                if (dataLight.relay == null || !dataLight.relay) {
                    dataLight.relay = true; // set flag so we know this is a relay not a light.
                    changed = true;
                }
            } else if (!(dataLight.value.equals(newValue))) {
                dataLight.value = newValue;
                if (dataLight.relay != null && dataLight.relay) {
                    dataLight.relay = null; // change from relay to light
                }
                changed = true;
            }
            // A state change counts one click and records the light as last used when countClick
            // is true, starting numberClicks at 0 if needed; the light is also added to the
            // schedule cache unless it is already there. Value-only changes count no click.
            if (dataLight.state == null || !(dataLight.state.equals(newState))) {
                dataLight.state = newState;

                if (countClick) {
                    if (dataMaster.myLights.system.numberClicks == null) {
                        dataMaster.myLights.system.numberClicks = 0L;
                    }
                    dataMaster.myLights.system.numberClicks += 1;
                    dataMaster.myLights.system.lastUsedLightId = last_used_light_id;
                }

                changed = true;


                CanMessageHandler handler = CanMessageHandler.getInstance();
                if (!handler.scheduleCache.isScheduled(last_used_light_id)) {
                    handler.scheduleCache.schedule(last_used_light_id);
                }
            }

        }
        return changed;
    }

    /**
     * Expects a non-null stored value, since it is compared with equals; things made by
     * ensureThingWithDip start at 0. A changed value counts a click when countClick is true, while
     * a changed dimPercent is stored without counting one.
     */
    private boolean updateThingState(MasterData dataMaster, String last_used_thing_id, int newValue, int newDimPercent, boolean countClick, Integer infoByte) {
        boolean changed = false;

        ThingData dataThing = dataMaster.myThings.getThingData(last_used_thing_id);

        if (dataThing != null) {

            if (!(dataThing.value.equals(newValue))) {
                dataThing.value = newValue;

                if (countClick) {
                    if (dataMaster.myThings.system.numberClicks == null) {
                        dataMaster.myThings.system.numberClicks = 0L;
                    }
                    dataMaster.myThings.system.numberClicks += 1;
                    dataMaster.myThings.system.lastUsedThingId = last_used_thing_id;
                }
                changed = true;
            }

            if (dataThing.dimPercent == null || !(dataThing.dimPercent.equals(newDimPercent))) {
                dataThing.dimPercent = newDimPercent;
                changed = true;
            }
            // A garage door, channel DIP state 3, at value 0 loses its tick and reminder counters,
            // so checkGarageDoors starts from the first stage when it next opens.
            if ((dataThing.channelDipState != null) && (dataThing.channelDipState.equals(3)) && (dataThing.value != null) && (dataThing.value.equals(0))) {
                this.garageOpenTicks.remove(dataThing.id);
                this.garageReminderCounts.remove(dataThing.id);
            }

            // Garage alerts need countClick and a state byte, which only the RM2 control path
            // supplies. The first state seen for a door is only recorded; later a change to 0
            // sends a closed alert and a change to 1 an opened alert. Other states are neither
            // alerted nor recorded.
            if (countClick && (infoByte != null)) {
                if ((dataThing.channelDipState != null) && (dataThing.channelDipState.equals(3))) { // This is Garage Door
                    if (!(this.lastGarageState.containsKey(last_used_thing_id))) {
                        this.lastGarageState.put(last_used_thing_id, infoByte);
                    } else if (!(this.lastGarageState.get(last_used_thing_id).equals(infoByte))) {
                        // new state
                        ConfigSaver configSaver = ConfigSaver.getInstance();
                        if (infoByte.equals(0)) {
                            configSaver.sendGarageAlert(dataMaster, last_used_thing_id, dataThing.name, "onGarageClosed");
                            this.lastGarageState.put(last_used_thing_id, infoByte);
                        } else if (infoByte.equals(1)) {
                            configSaver.sendGarageAlert(dataMaster, last_used_thing_id, dataThing.name, "onGarageOpened");
                            this.lastGarageState.put(last_used_thing_id, infoByte);
                        }
                    }
                }
            }

        }
        return changed;
    }

    /**
     * Sends the new state and value of a light and updates the in memory light.
     * If anything changed the lights are saved and the apps notified.
     * @param light
     */
    void applyLightState(Context context, Light light) {
        Log.d(TAG, "setLight received");

        // Id, state and value must all be present or nothing happens; the message is sent, in its
        // own locked section, before the stored light is updated with a counted click.
        if (light == null || light.id == null || light.state == null || light.value == null) {
            return;
        }

        sendLightStateUpdate(context, light.id, light.state, light.value);

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            if (updateLightState(dataMaster, light.id, light.state, light.value, true)) {
                saveLightsAndNotify(context, dataMaster);
            }
        }
    }

    /**
     * Process a change of light - for example from the off to the on state.
     * After being processed the app and panel will be notified of a change.
     *
     * @param json the light
     */
    public int setLight(Context context, String json, boolean countClick) {
        Log.d(TAG, "setLight JSON received");
        Light json_light = null;
        try {
            json_light = gson.fromJson(json, Light.class);
            // Values are clamped to 10 to 100 and rounded to the nearest 10, halves up: 47 gives
            // (47+5)/10*10 = 50, 44 gives 40, 3 gives 10 and 250 gives 100. A missing value stays
            // null and is filled from the stored light later.
            if (json_light != null && json_light.value != null) {
                // limit to 10 to 100
                if (json_light.value > 100) {
                    json_light.value = 100;
                } else if (json_light.value < 10) {
                    json_light.value = 10;
                }
                // round to increments of 10
                json_light.value = (json_light.value + 5) / 10 * 10;
                Log.d(TAG, "json dataLight value:" + json_light.value);
            }
        } catch (JsonSyntaxException e) {
            AppUtils.logException(e);
        }

        if (json_light == null || json_light.id == null) {
            throw new CommandException("Invalid json received");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            // Only a change reported by applyLightUpdate leads to a save; an unknown id or bad
            // name throws from inside it.
            if(applyLightUpdate(context, dataMaster, json_light, countClick)) {
                saveLightsAndNotify(context, dataMaster);
            }
            return 1;
        }
    }

    /**
     * Process a change of several lights given as a map of light id to light.
     */
    int setLights(Context context, String json) {
        Log.d(TAG, "setLight JSON received");

        // The body is a JSON object keyed by light id; each key replaces the id inside its value.
        Type type = new TypeToken<HashMap<String, Light>>(){}.getType();
        HashMap<String, Light> json_lights;
        try {
            json_lights = gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new CommandException("Invalid json received");
        }

        if (json_lights == null || json_lights.size() == 0) {
            throw new CommandException("Invalid json received");
        }

        boolean changed = false;
        ArrayList<String> messages = new ArrayList<>();

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);

            // Each light is applied on its own; a CommandException for one light is collected and
            // the others still run. Successful changes are saved before the collected messages are
            // thrown as one exception, so a partly failing request still changes the lights it
            // could.
            for (String key : json_lights.keySet()) {
                Light json_light = json_lights.get(key);
                json_light.id = key;

                try {
                    if (applyLightUpdate(context, dataMaster, json_light, true)) {
                        changed = true;
                    }
                } catch (CommandException e) {
                    messages.add(e.getMessage());
                    AppUtils.logException(e);
                }
            }
            if (changed) {
                saveLightsAndNotify(context, dataMaster);
            }
            if (messages.size() > 0) {
                throw new CommandException(messages.toString());
            }
        }
        return 1;
    }

    private boolean applyLightUpdate(Context context, MasterData dataMaster, Light light, boolean countClick) {
        boolean changed = false;

        // Fields missing from the request take the stored values, and only a request that carries
        // a state or a value sends a message; a name-only request renames without sending.
        Light dataLight = dataMaster.myLights.getLightData(light.id);
        if (dataLight == null) {
            throw new CommandException("Invalid light id received");
        }

        boolean send_notification = false;

        if (light.state == null) {
            light.state = dataLight.state;
        } else {
            send_notification = true;
        }

        if (light.value == null) {
            light.value = dataLight.value; // may be null if a relay
        } else {
            send_notification = true;
        }

        // Names must be non-blank and at most maxNameLength long. A successful rename also sets
        // the name of each alarm that contains this light to the new light name, and lights whose
        // module type matches the bridge type checked here are renamed through CloudSync too.
        if (light.name != null) {
            if (light.name.trim().equals("") || light.name.equals("")) {
                throw new CommandException("setLightName - name can't be empty");
            } else if (light.name.length() <= maxNameLength) {
                Log.d(TAG, "setLightName - ID : " + light.id + " Name : " + light.name);
                if (dataMaster.myLights.updateLightName(light.id, light.name)) {

                    // update name in attached alarms
                    Set<String> alarmKeys = dataMaster.myLights.alarms.keySet();
                    for (String key : alarmKeys) {
                        LightAlarm dataAlarm = dataMaster.myLights.alarms.get(key);
                        for (Light alarmLight : dataAlarm.lights.values()) {
                            if (alarmLight.id.equals(light.id)) {
                                dataAlarm.name = light.name;
                            }
                        }
                    }

                    if (dataLight.moduleType != null && dataLight.moduleType.equals("HUE")) {
                        CloudSync.getInstance().renameHueLight(dataMaster, dataLight.idOnHueBridge, light.name, CloudSync.HueDeviceType.HUE_LIGHT);
                    }

                    changed = true;
                }
            } else {
                if (light.name.length() > maxNameLength) {
                    throw new CommandException("setLightName - name too long");
                } else {
                    throw new CommandException("setLightName - problem with name");
                }
            }
        }

        if (send_notification) {
            // A counted change removes the light from the handler's dataStore and schedules it
            // before the message goes out; the stored data is updated only after the send.
            if (countClick) {
                CanMessageHandler.getInstance().dataStore.remove(light.id);
                CanMessageHandler.getInstance().scheduleCache.schedule(light.id);
            }

            sendLightStateUpdate(context, light.id, light.state, light.value);

            if(updateLightState(dataMaster, light.id, light.state, light.value, countClick)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sets and sends the state of each light listed in the group's lightsOrder; ids without a
     * stored light are skipped but still cleared from the handler's dataStore and scheduled.
     * Nothing is saved here.
     */
    private void setLightGroupState(Context context, MasterData dataMaster, String id, PowerState state) {
        GroupUpdate group = dataMaster.myLights.getDataGroup(id);
        if(group != null) {

            for (String lightId : group.lightsOrder) {
                CanMessageHandler handler = CanMessageHandler.getInstance();
                handler.dataStore.remove(lightId);
                handler.scheduleCache.schedule(lightId);
                Light dataLight = dataMaster.myLights.getLightData(lightId);
                if (dataLight != null) {
                    dataLight.state = state;
                    this.sendLightMessage(context, dataLight);
                }
            }
        }
    }

    /**
     * Chooses the message by the stored light's module type: "DM" gets a dimmer message, "RM2" a
     * thing message, the bridge type goes through CloudSync when reachable and returns an empty
     * string, and any other type, null included, an LM level message. An unknown id returns an
     * empty string.
     */
    private String buildLightMessage(MasterData data, Light light) {
        String canMessage = "";
        Light dataLight = data.myLights.lights.get(light.id);
        if (dataLight != null) {
            if(dataLight.moduleType != null && (dataLight.moduleType.equals("RM2") || dataLight.moduleType.equals("DM"))) {
                if(dataLight.moduleType.equals("DM")) {
                    canMessage = buildDimmerModuleMessage(light);
                } else {

                    // RM2 - use the thing message
                    ThingData thing = new ThingData();
                    thing.id = light.id;
                    // An RM2 light channel is driven like a thing: off maps to value 0 and on to
                    // 100.
                    if (light.state.equals(PowerState.off)) {
                        thing.value = 0;
                    } else if (light.state.equals(PowerState.on)) {
                        thing.value = 100;
                    }

                    canMessage = buildThingCanMessage(thing);
                }
            } else if (dataLight.moduleType != null && dataLight.moduleType.equals("HUE")) {
                // generate a command for the Hue Bridge
                if (dataLight.reachable != null && dataLight.reachable) {
                    CloudSync sync = CloudSync.getInstance();
                    Light hueLight = new Light();
                    hueLight.update(null,light, null);
                    hueLight.idOnHueBridge = dataLight.idOnHueBridge;
                    sync.updateHueLight(data, hueLight);
                }
            } else {
                // LM
                canMessage= buildLightValueMessage(light);
            }
        }
        return canMessage;
    }
    /**
     * Build the light message and send.
     *
     */
    private void sendLightMessage(Context context, Light light) {
        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);
            // The data is loaded only so buildLightMessage can read the stored module type of the
            // light.
            String canMessage = buildLightMessage(data, light);

            CanSender.getInstance().send(context, canMessage);

        }
    }

    /**
     * Build the CAN message with the state and level of a light.
     *
     * @return canMessage
     */
    private String buildLightValueMessage(Light light) {

        // Same id split as the other builders with the header "01"; a null value counts as 100.
        String canMessagePartial; // canID + data
        Integer value = light.value;
        if (value == null) {
            value = 100;
        }

        canMessagePartial = "02" + "01" + light.id.substring(0, light.id.length() - 2) +
                /* header */  "01" +
                light.id.substring(light.id.length() - 2, light.id.length());
        char[] payload_data = new char[6];
        for (int i = 0; i < payload_data.length; i++) {
            payload_data[i] = 0;
        }

        // the first byte has the integer part of the level plus the state bit
        // the second byte is the decimal part
        double doubleValue = ValueConverter.toCanLevel(value);
        // The level from ValueConverter.toCanLevel is split into its whole part and first decimal
        // digit: 5.5 with the light on gives byte 0 = 5 + 128 = 133 and byte 1 = 55 - 50 = 5.
        int integerPart = (int) doubleValue; // get the integer part
        payload_data[0] = (char) integerPart;
        if (light.state.equals(PowerState.on)) {
            payload_data[0] += 128; // add the state bit
        }
        payload_data[1] = (char) (int) ((doubleValue * 10) - (integerPart * 10));

        return canMessagePartial +  CanSender.encode(payload_data, false);
    }


    /**
     * --------------- THINGS ------------------------
     */
    int setThing(Context context, String json) {
        // Handles one thing change; the parse, validation and save steps mirror setLight, with
        // applyThingUpdate doing the work.
        Log.d(TAG, "setThing JSON received");

        ThingData json_data = null;
        try {
            json_data = gson.fromJson(json, ThingData.class);
            Log.d(TAG, "setThing json:" + json);
        } catch (JsonSyntaxException e) {
            AppUtils.logException(e);
        }

        if (json_data == null || json_data.id == null) {
            throw new CommandException("Invalid json received");
        }

        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);
            if (applyThingUpdate(context, data, json_data)) {
                saveThingsAndNotify(context, data);
            }
            return 1;
        }
    }

    private boolean applyThingUpdate(Context context, MasterData data, ThingData thing) {
        boolean changed = false;
        ThingData dataThing = data.myThings.getThingData(thing.id);
        if (dataThing == null) {
            throw new CommandException("Invalid thing id received");
        }

        // Only 0, 50 and 100 are accepted; any other value throws before anything changes.
        if (thing.value != null && thing.value != 0 && thing.value != 100 && thing.value != 50) {
            throw new CommandException("Invalid value received (must be 0 or 100 or 50)");
        }

        boolean send_notification = false;

        // A missing value takes the stored one and sends nothing; 50 is also replaced by the
        // stored value, without sending, unless the stored thing has channel DIP state 2. Only an
        // accepted explicit value sends a message.
        if (thing.value == null) {
            thing.value = dataThing.value;
        } else if(thing.value == 50 && dataThing.channelDipState != 2) {
            // 50 is only used for channel dip state 2
            thing.value = dataThing.value;
        } else {
            send_notification = true;
        }
        // This check reads the channelDipState carried by the request, not the stored one, and
        // clears only the open ticks.
        if ((thing.channelDipState != null) && (thing.channelDipState.equals(3)) && (thing.value != null) && (thing.value.equals(0))) {
            this.garageOpenTicks.remove(thing.id);
        }

        if (thing.name != null) {
            if (thing.name.trim().equals("") || thing.name.equals("")) {
                throw new CommandException("setThing name - name can't be empty");
            } else if (thing.name.length() <= maxNameLength ) {
                Log.d(TAG, "setThing Name - ID : " + thing.id + " Name : " + thing.name);
                if (data.myThings.updateThingName(thing.id, thing.name)) {
                    changed = true;
                }
            } else {
                if (thing.name.length() > maxNameLength) {
                    throw new CommandException("setThing name - name too long");
                } else {
                    throw new CommandException("setThing name - problem with name");
                }
            }
        }

        // A button type is only stored for things whose stored channel DIP state is 8.
        if ((thing.buttonType != null) && (dataThing.channelDipState.equals(8))) {
            if( data.myThings.updateThingButtonType(thing.id, thing.buttonType)) {
                changed = true;
            }
        }

        if(send_notification) {
            // A missing dim percent is sent and stored as 0; the null state byte means no garage
            // alert can come from this path.
            if (thing.dimPercent == null) {
                thing.dimPercent = 0;
            }
            this.sendThingValue(context, thing.id, thing.value, thing.dimPercent);

            if (updateThingState(data, thing.id, thing.value, thing.dimPercent, true, null)) {
                changed = true;
            }
        }
        return changed;
    }

    public int setThingDimOffset(Context context, String json) {
        Log.d(TAG, "setThingDimOffset JSON received");

        ThingData json_data = null;
        try {
            json_data = gson.fromJson(json, ThingData.class);
        } catch (JsonSyntaxException e) {
            AppUtils.logException(e);
        }

        if (json_data == null || json_data.id == null) {
            throw new CommandException("Invalid json received");
        }

        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);
            // Only a change to the stored offset leads to a save; the offset message has already
            // been sent by then.
            if(applyThingDimOffset(context, data, json_data)) {
                saveThingsAndNotify(context, data);
            }
            return 1;
        }
    }
    /**
     * An unknown thing id throws; a request without dimOffset sends nothing and reports no change,
     * otherwise the offset is sent and then stored, returning true only if the stored value
     * differed.
     */
    private boolean applyThingDimOffset(Context context, MasterData dataMaster, ThingData thing) {
        boolean changed = false;

        ThingData dataThing = dataMaster.myThings.getThingData(thing.id);
        if (dataThing == null) {
            throw new CommandException("Invalid thing id received");
        }

        boolean send = true;
        if (thing.dimOffset == null) {
            thing.dimOffset = dataThing.dimOffset;
            send = false;
        }

        if (send) {
            sendThingDimOffset(context, thing.id, thing.dimOffset);
            changed = updateThingDimOffset(dataMaster, thing.id, thing.dimOffset);
        }
        return changed;
    }


    /**
     * Process a change of several things given as a map of thing id to thing.
     * After being processed the app and panel will be notified of a change.
     *
     * @param json the things
     */
    int setThings(Context context, String json) {
        Log.d(TAG, "setThings JSON received");

        HashMap<String, ThingData> json_things = null;
        try {
            Type type = new TypeToken<HashMap<String, ThingData>>(){}.getType();
            json_things = gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new CommandException("setThings - Invalid json received");
        }

        // Same collect-then-throw handling as setLights; a null or empty map throws.
        if (json_things != null && json_things.size() > 0) {
            boolean changed = false;
            ArrayList<String> messages = new ArrayList<>();

            synchronized (AppDataStore.class) {
                MasterData data = AppDataStore.load(context);

                Set<String> keys = json_things.keySet();
                for (String key : keys) {
                    ThingData json_data = json_things.get(key);
                    json_data.id = key;

                    try {
                        if(applyThingUpdate(context, data, json_data)) {
                            changed = true;
                        }
                    } catch (CommandException e) {
                        messages.add(e.getMessage());
                        AppUtils.logException(e);
                    }
                }
                if(changed) {
                    saveThingsAndNotify(context, data);
                }
                if (messages.size() > 0) {
                    // report all the problems at once
                    throw new CommandException(messages.toString());
                }
                return 1;
            }
        }
        throw new CommandException("setThings - Invalid json received");
    }

    /**
     * Build the thing dim offset message and send.
     *
     * @param thing
     */
    private void sendThingMessage(Context context, ThingData thing) {
        synchronized (AppDataStore.class) {
            // The thing passed in only needs an id and a non-null dim offset, which is all
            // buildThingDimOffsetMessage reads.
            String canMessage = buildThingDimOffsetMessage(thing);
            if (canMessage != null) {
                CanSender.getInstance().send(context, canMessage);
            }

        }
    }

    /**
     * Build the CAN message with the dim offset of a thing.
     *
     * @param thing
     * @return canMessage
     */
    String buildThingDimOffsetMessage(ThingData thing) {
        // Matches buildLightDimOffsetMessage: the header "1d" between the two id parts and the
        // offset in payload byte 0; dimOffset must be non-null.
        String canMessage; // canID + data

        String before = thing.id.substring(0, thing.id.length() - 2);
        String after = thing.id.substring(thing.id.length() - 2, thing.id.length());

        char[] payload_data = new char[6];
        for (int i = 0; i < payload_data.length; i++) {
            payload_data[i] = 0;
        }

        payload_data[0] = (char) thing.dimOffset.intValue();

        canMessage =  "02" + "01" + before + "1d" + after +
                CanSender.encode(payload_data, false);


        return canMessage;
    }
    /**
     * Sends the value-and-dim message exactly as buildThingCanMessage returns it.
     */
    private void sendThingCanMessage(Context context, ThingData thing) {
        String canMessage = buildThingCanMessage(thing);
        Log.d(TAG, "JZ36 created: " + canMessage);
        CanSender.getInstance().send(context, canMessage);
    }
    /**
     * A bare ThingData with id, value and dim percent is enough, since buildThingCanMessage reads
     * nothing else.
     */
    private void sendThingValue(Context context, String id, int value, int dimPercent) {

        ThingData dataThing = new ThingData();
        dataThing.id = id;
        dataThing.value = value;
        dataThing.dimPercent = dimPercent;

        this.sendThingCanMessage(context, dataThing);
    }
    /**
     * Values 0, 100 and 50 map to state codes 0, 1 and 2 in payload byte 0; a null or other value
     * reports an error and returns an empty string. The dim percent goes into byte 1 in tens, so
     * 70 and 75 both give 7, and without one byte 1 stays 0.
     */
    String buildThingCanMessage(ThingData dataThing) {
        Integer value = dataThing.value;
        Integer dimPercent = dataThing.dimPercent;

        if (value == null) {
            CommonFuncs.reportError(new RuntimeException("generateSetThingsCanString, error we have a null value"));
            return "";
        }

        int tempThingValueOld;
        if (value.equals(0)) {
            tempThingValueOld = 0x00000000;
        } else if (value.equals(100)) {
            tempThingValueOld = 0x00000001;
        } else if (value.equals(50)) {
            tempThingValueOld = 0x00000002;
        } else {
            CommonFuncs.reportError(new RuntimeException("generateSetThingsCanString, unknown value " + value));
            return "";
        }

        String before = dataThing.id.substring(0, dataThing.id.length() - 2);
        String after = dataThing.id.substring(dataThing.id.length() - 2, dataThing.id.length());

        char[] payload_data = new char[6];


        // the first byte has the state, the second the dim level in tens of percent
        payload_data[0] = (char) tempThingValueOld;
        if (dimPercent != null) { // have we got a dim percent to send as well
            payload_data[1] = (char) (dimPercent / 10);
        }

        return "02" + "01" + before + "14" + after +
                CanSender.encode(payload_data, false);
    }

    /**
     * Only the id and offset are set, which is all sendThingMessage and its builder use.
     */
    private void sendThingDimOffset(Context context, String id, Integer dimOffset) {
        ThingData dataThing = new ThingData();
        dataThing.id = id;
        dataThing.dimOffset = dimOffset;

        this.sendThingMessage(context, dataThing);
    }

    /**
     * Update the group name and/or the state of all things that are part of the group,
     * or delete the group if the name is empty.
     * After being processed all the apps and panel will be notified of a change.
     *
     * @param json the group
     */
    public int setGroupThing(Context context, String json) {
        Log.d(TAG, "setThing JSON received");
        ThingGroup json_data = null;
        try {
            json_data = gson.fromJson(json, ThingGroup.class);
        } catch (JsonParseException e) {
            AppUtils.logException(e);
        }

        if(json_data == null) {
            throw new CommandException("setGroupThing - invalid message.");
        }
        if (json_data.id == null) {
            throw new CommandException("setGroupThing - invalid id.");
        }

        // Follows setLightGroup for thing groups: a state alone forces an apply and save, an empty
        // name deletes the group into the default group m0, and any other name creates or renames
        // it.
        boolean changed = json_data.state != null ? true : false;

        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);
            if (json_data.name != null) {
                if (json_data.name.length() > maxNameLength) {
                    throw new CommandException("setGroupThing - name too long");
                } else if (json_data.name.isEmpty()) {
                    Log.d(TAG, "setGroupThing - deleting group " + json_data.id);
                    ThingGroup group = data.myThings.getDataGroupThing(json_data.id);
                    if (group == null) {
                        throw new CommandException("setGroupThing - group id doesn't exist");
                    }
                    removeThingGroup(data, group);

                    saveThingsAndNotify(context, data);
                } else {
                    if (createThingGroup(data, json_data.id, json_data.name)) {
                        changed = true;
                    } else {
                        Log.d(TAG,"setGroupThing - too many groups or groups already exists");
                    }
                    if (renameThingGroup(data, json_data.id, json_data.name) != null) {
                        changed = true;
                    }
                }
            }
            if (changed) {
                if(json_data.state != null) {
                    // setThingGroupState sets values and sends one message per thing; the single
                    // save after it persists them.
                    setThingGroupState(context, data, json_data.id, json_data.state);
                }
                saveThingsAndNotify(context, data);
            }
            return 1;
        }
    }

    /**
     * Returns the id when the group exists and was renamed, otherwise null.
     */
    private String renameThingGroup(MasterData dataMaster, String id, String name) {
        String newId = null;
        ThingGroup dataGroup = dataMaster.myThings.getDataGroupThing(id);
        if (dataGroup != null) {
            dataGroup.name = name;
            newId = id;
        }

        return newId;
    }

    public int setGroupThingName(Context context, Map<String, String> paramMap) {

        Log.d(TAG, "setGroupThingName received");
        String id = paramMap.get("id");

        if (!this.isValidGroupId(id)) {
            throw new CommandException("setGroupThingName? invalid id");
        }

        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);
            String name = paramMap.get("name");
            // As in setLightGroupName, name problems return 2 rather than throwing, and an empty
            // name deletes the group if it exists.
            if (name != null && name.length() <= maxNameLength) {
                Log.d(TAG, "setGroupThingName - ID : " + id + " Name : " + name);
                if (name.isEmpty()) {
                    Log.d(TAG, "setGroupThingName - deleting group " + id);
                    ThingGroup group = data.myThings.getDataGroupThing(id);
                    if (group != null) {
                        removeThingGroup(data, group);
                    }
                } else {
                    renameThingGroup(data, id, name);
                }
                saveThingsAndNotify(context, data);
                return 1;
            } else if (name != null && name.length() > maxNameLength) {
                Log.d(TAG, "setGroupThingName - name too long");
            } else {
                Log.d(TAG, "setGroupThingName - problem with name");
            }
            return 2;
        }
    }

    /**
     * The default group m0 is never removed. The things of the removed group are appended to the
     * end of m0 in their old order, then the group and its groupsOrder entry are removed.
     */
    private void removeThingGroup(MasterData dataMaster, ThingGroup dataGroup) {
        if (dataGroup != null) {
            if (dataGroup.id.equals("m0")) {
                // can't delete the default group
                return;
            }
            ThingGroup group = dataMaster.myThings.getDataGroupThing("m0");
            Iterator<String> iterator = dataGroup.thingsOrder.iterator();

            while (iterator.hasNext()) {
                String value = iterator.next();
                group.thingsOrder.add(group.thingsOrder.size(), value);
                iterator.remove();
            }

            dataMaster.myThings.groups.remove(dataGroup.id);
            if (!dataMaster.myThings.groupsOrder.remove(dataGroup.id)) {
                Log.d(TAG, "Group was not found during removing process");
            }
        }

    }
    /**
     * Add a thing to a new thing group, creating the group.
     *
     * @param map the request parameters
     * @throws CommandException if the id or details are inconsistent or missing.
     */
    int setThingToNewGroupThing(Context context, Map<String, String> map) {
        Log.d(TAG, "setThingToNewGroupThing received");
        ThingData dataThing;


        // Thing ids must be exactly seven lowercase hex characters; anything else throws before
        // the lock is taken.
        String id = getValidThingId("setThingToNewGroupThing", map);

        if (id == null ) {
            throw new CommandException("Invalid thing id");
        }

        String groupId = map.get("groupId");

        if (!this.isValidGroupId(groupId)) {
            throw new CommandException("Invalid group groupId");
        }

        String groupName = map.get("groupName");

        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);
            // A missing or over-long group name returns 2 before anything changes; an existing
            // group with this id is renamed rather than rejected.
            if (groupName == null || groupName.length() > maxNameLength) {
                Log.d(TAG, "setThingToNewGroupThing - problem with groupName");
                return 2;// failed
            } else {
                if (!createThingGroup(data, groupId, groupName)) {
                    throw new CommandException("Failed to create new group thing");

                }

                Log.d(TAG, "setThingToNewGroupThing - ID : " + id + " Group id : " + groupId + " Name : " + groupName);

                dataThing = data.myThings.getThingData(id);
                if (dataThing == null) {
                    throw new CommandException("Can't find light");
                }
                // Position 1 is zero-based; in a new, empty group addThingToGroup clamps it to 0.
                addThingToGroup(data, groupId, dataThing, 1);
                saveThingsAndNotify(context, data);

                return 1; // success
            }
        }

    }



    /**
     * Move a thing to the given position of a thing group.
     *
     * @param map the request parameters
     * @throws CommandException if the id or details are inconsistent or missing.
     */
    int setThingToGroupThing(Context context, Map<String, String> map) {
        Log.d(TAG, "setThingToGroupThing received");

        ThingData dataThing;

        String id = getValidThingId("setThingToGroupThing", map);

        if (id == null ) {
            throw new CommandException("setThingToGroupThing - invalid thing id");
        }

        String groupId = map.get("groupId");
        if (groupId == null) {
            throw new CommandException("setThingToGroupThing - invalid id group id");
        }

        // Position 1 to 100, inclusive, is parsed before the lock and shifted to zero-based inside
        // it.
        Integer position = parseBoundedInt("setThingToGroupThing", "position", map, 1, 100);

        synchronized (AppDataStore.class) {
            MasterData data = AppDataStore.load(context);

            if (position == null) {
                throw new CommandException("setThingToGroupThing - invalid light position");
            }
            //adjust the position from a one based offset to a zero based offset.
            position = position - 1;

            Log.d(TAG, "setThingToGroupThing - ID : " + id + " Group id : " + groupId + " Position : " + position);


            dataThing = data.myThings.getThingData(id);
            if (dataThing != null) {
                // An unknown group id falls back to the default group m0 inside addThingToGroup.
                addThingToGroup(data, groupId, dataThing, position);
                saveThingsAndNotify(context, data);
                return 1; // succes
            } else {
                throw new CommandException("setThingToGroupThing - invalid light id");
            }
        }
    }
    /**
     * Each call is one tick for every garage door, a thing with channel DIP state 3; alerts are
     * collected under the lock and sent after it.
     */
    public void checkGarageDoors(ActivityMain mainActivity) {
        if (mainActivity != null) {
            HashMap<String, String> toSendNotificationOpen = new HashMap<String, String>();
            HashMap<String, String> toSendNotificationReminder = new HashMap<String, String>();
            synchronized (AppDataStore.class) {
                MasterData data = AppDataStore.load(mainActivity);
                for(ThingData dataThing: data.myThings.things.values()) {
                    if ((dataThing.channelDipState != null) && (dataThing.channelDipState.equals(3))) { // This is Garage Door
                        if (dataThing.value.equals(100)) { // Garage Open
                            // A door seen open for the first time gets 0 ticks. Each later open
                            // call adds one; once ticks reach system.garageDoorReminderWaitTime an
                            // opened alert is queued and the reminder count starts at 0, and then
                            // every 30th open call queues a reminder. With a wait time of 5 the
                            // first alert comes on the sixth open call.
                            if (this.garageOpenTicks.containsKey(dataThing.id)) {
                                Integer ticks = this.garageOpenTicks.get(dataThing.id);
                                if (ticks != null) {
                                    ticks = ticks + 1;
                                } else {
                                    ticks = 1;
                                }
                                this.garageOpenTicks.put(dataThing.id, ticks);
                                if (this.garageReminderCounts.containsKey(dataThing.id)) {
                                    Integer reminders = this.garageReminderCounts.get(dataThing.id);
                                    if (reminders != null) {
                                        reminders = reminders + 1;
                                    } else {
                                        reminders = 1;
                                    }
                                    this.garageReminderCounts.put(dataThing.id, reminders);
                                    if (reminders >= 30) {
                                        toSendNotificationReminder.put(dataThing.id, dataThing.name);
                                        this.garageReminderCounts.put(dataThing.id, 0);
                                    }
                                } else {
                                    if (ticks >= data.system.garageDoorReminderWaitTime) {
                                        toSendNotificationOpen.put(dataThing.id, dataThing.name);
                                        this.garageReminderCounts.put(dataThing.id, 0);
                                    }
                                }
                            } else {
                                this.garageOpenTicks.put(dataThing.id, 0);
                                this.garageReminderCounts.remove(dataThing.id);
                            }
                        } else {
                            // Only value 0 resets the counters; a value of 50 leaves them as they
                            // are.
                            if (dataThing.value.equals(0)) { // Garage Closed
                                this.garageOpenTicks.remove(dataThing.id);
                                this.garageReminderCounts.remove(dataThing.id);
                            }
                        }
                    }
                }

                // clean up entries for things that no longer exist
                ArrayList<String> keys = new ArrayList<String>(this.garageOpenTicks.keySet());
                // Reminder counts are removed along with the ticks, since a reminder entry is only
                // read when its tick entry exists.
                for(String dataKey: keys) {
                    if(!(data.myThings.things.containsKey(dataKey))) {
                        this.garageOpenTicks.remove(dataKey);
                        this.garageReminderCounts.remove(dataKey);
                    }
                }

            }

            // If FirebaseComms returns no instance, the alerts collected in this pass are not sent
            // and are not kept for a later pass.
            FirebaseComms firebaseComms = FirebaseComms.getInstance();


            if (firebaseComms != null) {

                // The notification id base is the current month, day, hour, minute and second as
                // one number, at most 1231235959, which fits in an int; each alert sent in this
                // pass takes the next id.
                int notificationBase = Integer.parseInt(new SimpleDateFormat("MMddHHmmss", Locale.US).format(new Date()));

                // One payload is reused: each alert overwrites its message and uid before being
                // sent through FirebaseComms and shown as a local notification.
                NotificationPayload notificationPayload = new NotificationPayload();
                String notificationTitle;
                synchronized (AppDataStore.class) {
                    MasterData data = AppDataStore.load(mainActivity);
                    notificationTitle = data.system.name != null ?
                            data.system.name + " Garage Door Alert!" : "Garage Door Alert!";
                }
                notificationPayload.setTitle(notificationTitle);

                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                String currentTime = sdf.format(new Date());

                for (String dataKey : toSendNotificationOpen.keySet()) {
                    notificationPayload.setMessage(toSendNotificationOpen.get(dataKey) + " was open at " + currentTime);
                    notificationPayload.setUid(dataKey);
                    notificationPayload.setNotificationType(NotificationPayload.NotificationType.GARAGE_DOOR);

                    synchronized (AppDataStore.class) {
                        MasterData data = AppDataStore.load(mainActivity);
                        firebaseComms.sendNotification(data, notificationPayload);
                    }
                    mainActivity.sendNotification("TSP_GARAGE", notificationBase, notificationPayload.getTitle(), notificationPayload.getMessage());
                    notificationBase++;
                }
                for (String dataKey : toSendNotificationReminder.keySet()) {
                    notificationPayload.setMessage(toSendNotificationReminder.get(dataKey) + " was still open at " + currentTime);
                    notificationPayload.setUid(dataKey);
                    notificationPayload.setNotificationType(NotificationPayload.NotificationType.GARAGE_DOOR);

                    synchronized (AppDataStore.class) {
                        MasterData data = AppDataStore.load(mainActivity);
                        firebaseComms.sendNotification(data, notificationPayload);
                    }
                    mainActivity.sendNotification("TSP_GARAGE", notificationBase, notificationPayload.getTitle(), notificationPayload.getMessage());
                    notificationBase++;
                }
            }

        }
    }
    /**
     * Accepts the default ids "g0" and "m0" directly; any other id must start with g or m and
     * contain exactly five lowercase hex characters, so "g1a2b3" is valid and "g123" is not. The
     * prefix is not checked against the kind of group.
     */
    private boolean isValidGroupId(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return false;
        }
        if (!(groupId.equals("g0")) && !(groupId.equals("m0"))) { // the default groups are already valid
            if (!groupId.startsWith("g") && !groupId.startsWith("m")) {
                return false;
            } else if (countHexDigits(groupId) == 5) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Renames an existing group and returns true; otherwise throws once ten or more thing groups
     * exist, or creates the group with button type "none" and appends it to groupsOrder.
     */
    private boolean createThingGroup(MasterData data, String groupId, String groupName) {
        boolean changed = false;
        ThingGroup dataGroup = data.myThings.getDataGroupThing(groupId);
        if (dataGroup != null) {
            // group already exists so return true
            dataGroup.name = groupName;
            changed = true;
        } else if (data.myThings.groups.size() >= 10) {
            throw new CommandException("makeNewGroup - to many thing groups");
        } else {
            dataGroup = new ThingGroup(groupId);
            dataGroup.name = groupName;
            dataGroup.buttonType = "none";
            data.myThings.groups.put(dataGroup.id, dataGroup);
            data.myThings.groupsOrder.add(data.myThings.groupsOrder.size(), dataGroup.id);
            changed = true;
        }
        return changed;
    }

    /**
     * ThingState off sets 0, on sets 100, any other state keeps each thing's value; each stored
     * thing of the group is sent either way. A garage door set to 0 loses its open ticks. Nothing
     * is saved here.
     */
    private void setThingGroupState(Context context, MasterData data, String id, ThingState newState) {
        ThingData dataThing;
        ThingGroup group = data.myThings.getDataGroupThing(id);
        if(group != null) {

            for (String thingId : group.thingsOrder) {
                dataThing = data.myThings.getThingData(thingId);
                if (dataThing != null) {

                    if (newState.equals(ThingState.off)) {
                        dataThing.value = 0;
                    } else if (newState.equals(ThingState.on)) {
                        dataThing.value = 100;
                    }

                    if ((dataThing.channelDipState != null) && (dataThing.channelDipState.equals(3)) && (dataThing.value != null) && (dataThing.value.equals(0))) {
                        if (this.garageOpenTicks.containsKey(dataThing.id)) {
                            this.garageOpenTicks.remove(dataThing.id);
                        }
                    }

                    this.sendThingCanMessage(context, dataThing);
                }
            }
        }
    }


    /**
     * Add a thing to a thing group at the given position, or move it within the group.
     * If the group does not exist the default group is used, creating it if there are no groups.
     *
     * @param data the master data
     */
    private void addThingToGroup(MasterData data, String groupId, ThingData dataThing, int position) {

        // The thing's current group is read before any change, so a move within one group can be
        // told apart from a move between groups.
        String old_group_id = data.myThings.getGroupId(dataThing.id);
        ThingGroup dataGroup = data.myThings.getDataGroupThing(groupId);

        if (dataGroup == null) {
            // no group with supplied id
            if (data.myThings.numberGroups() == 0) {
                // no groups so create one
                dataGroup = new ThingGroup("m0");
                dataGroup.name = "Group 1";
                dataGroup.buttonType = "none";
                data.myThings.groups.put(dataGroup.id, dataGroup);
                data.myThings.groupsOrder.add(data.myThings.groupsOrder.size(), dataGroup.id);
            } else { // use the default group
                dataGroup = data.myThings.getDataGroupThing("m0");
            }
        }

        if (dataGroup != null) {
            // Positions past the end are clamped to the end: with three things in the group, 99
            // becomes 3 for an insert.
            if (position >= dataGroup.thingsOrder.size()) {
                position = dataGroup.thingsOrder.size();
            }
            if (dataGroup.id.equals(old_group_id)) {

                // Within the same group the last valid index is size - 1, so 99 in a group of
                // three moves the thing to index 2; a negative position leaves the order as it is.
                int old_position = data.myThings.getThingPosition(dataThing.id);

                if(position >= dataGroup.thingsOrder.size()) {
                    // moving within the group - the last valid position is size - 1
                    position = dataGroup.thingsOrder.size() - 1;
                }

                if(position < 0) {
                    Log.d(TAG, "addToGroup something has gone wrong with moving");
                    // no change
                } else {
                    CommonFuncs commonFunctions = new CommonFuncs();
                    commonFunctions.moveElement(dataGroup.thingsOrder, old_position, position);
                }
            } else {
                // insert at position and move everything to the right of this position right
                dataGroup.thingsOrder.add(position, dataThing.id);
                // Inserting also puts the thing into the things map, which is how a newly created
                // or restored thing enters the data; it is then removed from its previous group's
                // order.
                data.myThings.things.put(dataThing.id, dataThing);

                if (old_group_id != null) {
                    ThingGroup old_group = data.myThings.getDataGroupThing(old_group_id);
                    if (old_group != null) {
                        old_group.thingsOrder.remove(dataThing.id);
                    }
                }
            }
        } else {
            Log.d(TAG, "Problem with addToGroup - no group with id " + groupId);
        }



    }

    /**
     * Group states are recomputed from their things before the whole MasterData is serialised;
     * only a non-null JSON result is saved through ThingSaver and notified, and the JSON is
     * returned.
     */
    public String saveThingsAndNotify(Context context, MasterData dataMaster) {
        Log.d(TAG, "updateThingJson");

        String json;

        dataMaster.myThings.updateGroupStates();

        json = dataMaster.getMasterDataInMemoryAsJson();

        if (json != null) {
            Log.d(TAG, "updateThingJson save to DB");
            ThingSaver.getInstance().save(context, dataMaster);
        } else {
            Log.d(TAG, "Warning blank json generated.");
        }

        if (json != null) {
            Log.v(TAG, "json updateThingJson:" + json);
            ActivityNotifier.getInstance(context).notifyChange(dataMaster, "updateThingJson");
        }
        return json;
    }

    /**
     * Group states are recomputed first; LightSaver saves and returns the JSON, and a null result
     * is logged as an exception instead of notifying.
     */
    public String saveLightsAndNotify(Context context, MasterData dataMaster) {
        Log.d(TAG, "updateLightJson");

        dataMaster.myLights.updateGroupStates();

        Log.d(TAG, "updateLightJson save to DB");
        String json = LightSaver.getInstance().save(context, dataMaster);

        if (json != null) {
            Log.v(TAG, "json updateLightJson:" + json);
            ActivityNotifier.getInstance(context).notifyChange(dataMaster, "updateLightJson");
        } else {
            Log.d(TAG, "Warning saveLightToDatabase generate a null json string");
            AppUtils.logException(new NullPointerException("Warning saveLightsToDatabase generate a null json string"));
        }
        return json;
    }

    /**
     * Returns true when the stored offset was null or differs, and stores the new one; an unknown
     * thing returns false.
     */
    private boolean updateThingDimOffset(MasterData dataMaster, String id, Integer dimOffset) {
        boolean changed = false;

        ThingData dataThing = dataMaster.myThings.getThingData(id);
        if (dataThing != null) {
            if(dataThing.dimOffset == null || !dataThing.dimOffset.equals(dimOffset)) {
                dataThing.dimOffset = dimOffset;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the id only when it has exactly seven characters, all lowercase hex digits;
     * otherwise it logs under the caller's tag and returns null.
     */
    private String getValidThingId(String tag, Map<String, String> map) {

        String id = map.get("id");
        if (id == null) {
            Log.d(TAG, tag + " id is corrupt or not present");
            return null;
        } else if (id.length() != 7) {
            Log.d(TAG, tag + " id is corrupt - wrong length " + id);
            return null;
        } else if (!id.matches("[0-9a-f]+$")) {
            Log.d(TAG, tag + " id contains invalid characters " + id);
            return null;
        } else {
            return id;
        }
    }

    /**
     * Light ids are either seven lowercase hex characters or 26 characters long; for the
     * 26-character form the character check only logs, and the id is returned either way.
     */
    private String getValidLightId(String tag, Map<String, String> map) {
        String id = map.get("id");
        if (id == null) {
            Log.d(TAG, tag + " id is corrupt or not present");
            return null;
        }
        if (id.length() == 7) {
            if (!id.matches("[0-9a-f]+$")) {
                Log.d(TAG, tag + " id contains invalid characters " + id);
                return null;
            }
        } else {
            // hue light ids are 26 characters long
            if (id.length() != 26) {
                Log.d(TAG, tag + " id is corrupt - wrong length " + id);
                return null;
            }
            if (!id.matches("[0-9a-f:-]+$")) {
                Log.d(TAG, tag + " hue light id contains invalid characters " + id);
            }
        }
        return id;
    }

    /**
     * Bounds are inclusive: with min 1 and max 100, "1" and "100" pass while "0", "101" and "abc"
     * give null, and a non-number is logged with the caller's tag.
     */
    private Integer parseBoundedInt(String tag, String key, Map<String, String> map, int min, int max) {
        String value = map.get(key);
        if (value == null) {
            Log.d(TAG, tag + " problem finding " + key);
            return null;
        }
        try {
            int intValue = Integer.valueOf(value);
            if (intValue >= min && intValue <= max) {
                return intValue;
            }
        } catch (NumberFormatException e) {
            AppUtils.logException(e, tag + " problem parsing value of " + value);
        }
        return null;
    }

    /**
     * Needs a non-empty name of at most maxNameLength; unlike setGroupThingName, an empty name
     * throws instead of deleting. An existing group with this id is renamed, otherwise the group
     * is created.
     */
    int setNewGroupThingName(Context context, Map<String, String> paramMap) {
        Log.d(TAG, "setNewGroupThingName received");
        String id = paramMap.get("id");

        if (!this.isValidGroupId(id)) {
            throw new CommandException("setNewGroupThingName? invalid id");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            String name = paramMap.get("name");
            if (name == null || name.isEmpty() || name.length() > maxNameLength) {
                if (name != null && name.length() > maxNameLength) {
                    throw new CommandException("setNewGroupThingName - name too long");
                } else {
                    throw new CommandException("setNewGroupThingName - problem with name");
                }
            }
            Log.d(TAG, "setNewGroupThingName - ID : " + id + " Name : " + name);

            if (createThingGroup(dataMaster, id, name)) {
                saveThingsAndNotify(context, dataMaster);
                return 1;
            }
            return 2;
        }
    }
    /**
     * Light-group twin of setNewGroupThingName: the same id and name checks, with createLightGroup
     * and the lights save.
     */
    int setNewGroupName(Context context, Map<String, String> paramMap) {
        Log.d(TAG, "setLightNewGroupName received");
        String id = paramMap.get("id");

        if (!this.isValidGroupId(id)) {
            throw new CommandException("setLightNewGroupName? invalid id");
        }

        synchronized (AppDataStore.class) {
            MasterData dataMaster = AppDataStore.load(context);
            String name = paramMap.get("name");
            if (name == null || name.isEmpty() || name.length() > maxNameLength) {
                if (name != null && name.length() > maxNameLength) {
                    throw new CommandException("setLightNewGroupName - name too long");
                } else {
                    throw new CommandException("setLightNewGroupName - problem with name");
                }
            }
            Log.d(TAG, "setLightNewGroupName - ID : " + id + " Name : " + name);

            if (createLightGroup(dataMaster, id, name)) {
                saveLightsAndNotify(context, dataMaster);
                return 1;
            }
            return 2;
        }
    }

    /**
     * Returns false when no such light exists. An existing backup entry with the same id is
     * reused, so each id has at most one entry; the backup keeps name and group, which
     * ensureLightModule uses to restore the light in its old group.
     */
    boolean backupAndRemoveLight(MasterData dataMaster, String id) {
        Light dataLight = dataMaster.myLights.getLightData(id);
        if (dataLight == null) {
            return false;
        }

        LightBackupStore.BackupLight backupLight = null;

        boolean newObject = false;
        for (LightBackupStore.BackupLight aLight : dataMaster.myLights.backupLights) {
            if (aLight.id.equals(id)) {
                backupLight = aLight;
                break;
            }
        }
        if (backupLight == null) {
            backupLight = new LightBackupStore.BackupLight();
            newObject = true;
        }

        backupLight.id = id;
        backupLight.name = dataLight.name;
        backupLight.groupId = dataMaster.myLights.getGroupId(id);

        if (newObject) {
            dataMaster.myLights.backupLights.add(backupLight);
        }
        dataMaster.myLights.removeLight(id);

        return true;
    }

    /**
     * Like backupAndRemoveLight, also keeping the button type; the last garage state is dropped so
     * a restored thing starts without one.
     */
    private boolean backupAndRemoveThing(MasterData dataMaster, String id) {
        ThingData dataThing = dataMaster.myThings.getThingData(id);
        if (dataThing == null) {
            return false;
        }

        ThingStore.BackupThing backupThing = null;

        boolean newObject = false;
        for (ThingStore.BackupThing aThing : dataMaster.myThings.backupThings) {
            if (aThing.id.equals(id)) {
                backupThing = aThing;
                break;
            }
        }
        if (backupThing == null) {
            backupThing = new ThingStore.BackupThing();
            newObject = true;
        }

        backupThing.id = id;
        backupThing.name = dataThing.name;
        backupThing.groupId = dataMaster.myThings.getGroupId(id);
        backupThing.buttonType = dataThing.buttonType;

        if (newObject) {
            dataMaster.myThings.backupThings.add(backupThing);
        }
        dataMaster.myThings.removeThing(id);
        if (this.lastGarageState.containsKey(id)) {
            this.lastGarageState.remove(id);
        }

        return true;
    }
    /**
     * ----------------- SHARED METHODS ----------------
     */
    boolean ensureLightModule(MasterData dataMaster, String id, boolean isRelay, String moduleType) {
        // Returns true when a light was created, restored or converted between relay and light. An
        // existing light always gets the module type passed in, null included, and an expiry 70
        // ahead of the current uptime; neither counts as a change.
        boolean changed = false;
        PowerState state = defaultState;

        // a relay has a null value, a light has a value

        Light light = dataMaster.myLights.getLightData(id);
        if (light != null) {
            if (isRelay) {
                // A relay is marked by a null value and relay true; turning a relay back into a
                // light gives it value 80.
                if(((light.value != null))) {
                    Log.d(TAG, "Converting from a light to a relay");
                    light.value = null;
                    light.relay = true;
                    changed = true;
                }
            } else {
                if (light.value == null) {
                    Log.d(TAG, "Converting from a relay to a light");
                    light.value = 80;
                    light.relay = null;
                    changed = true;
                }
            }
            light.moduleType = moduleType;
            light.expiryTime = CommonFuncs.uptimeSeconds() + 70L;


        } else {
            light = new Light();
            light.id = id;
            light.moduleType = moduleType;

            // A missing light is first looked up in the backups: a match restores the name and old
            // group, goes to the end of that group because 99 is clamped, and its backup entry is
            // removed.
            Iterator<LightBackupStore.BackupLight> iterator = dataMaster.myLights.backupLights.iterator();
            while (iterator.hasNext()) {
                LightBackupStore.BackupLight backupLight = iterator.next();
                if (backupLight.id.equals(id)) {
                    light.name = backupLight.name;
                    light.state = state;
                    if (isRelay) {
                        light.value = null;
                        light.relay = true;
                    } else {
                        light.value = 80;
                        light.relay = null;

                    }
                    this.addLightToGroup(dataMaster, backupLight.groupId, light, 99);
                    iterator.remove();
                    changed = true;
                    break;
                }
            }

            // Without a backup the light is named from the light count plus the backup count plus
            // one, so 3 lights and 2 backups give "Light 6"; the empty group id places it in the
            // default group.
            if (!changed) {
                light.name = "Light " +  (dataMaster.myLights.numberLights() +1 + dataMaster.myLights.backupLights.size());
                light.state = state;
                if(isRelay) {
                    light.value = null;
                    light.relay = true;
                } else {
                    light.value = 80;
                    light.relay = null;
                }
                this.addLightToGroup(dataMaster, "", light, 99);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns true for a new thing and for an existing thing whose value was null, now 0;
     * otherwise true only when the channel DIP state changed to 1, 2, 3, 8 or 9. A change to
     * another value is stored but not reported. Existing things get an expiry 70 ahead.
     */
    private boolean ensureThingWithDip(MasterData dataMaster, String id, Integer channelDip) {
        boolean changed = true;
        ThingData dataThing = dataMaster.myThings.getThingData(id);
        if (dataThing != null) {
            boolean dipChanged;
            if(dataThing.channelDipState == null || !dataThing.channelDipState.equals(channelDip)) {

                dataThing.channelDipState = channelDip;

                // DIP 1, 2 and 3 give "upDown" buttons and 9 gives "dimmable"; 8 keeps an existing
                // button type and uses "onOff" only when none is set.
                if (channelDip.equals(1) || channelDip.equals(2) || channelDip.equals(3)) {
                    dataThing.buttonType = "upDown";
                    dipChanged = true;
                } else if (channelDip.equals(8)) {
                    if(dataThing.buttonType == null) {
                        dataThing.buttonType = "onOff";
                    }
                    dipChanged = true;
                } else if (channelDip.equals(9)) {
                    dataThing.buttonType = "dimmable";
                    dipChanged = true;
                } else {
                    dipChanged = false; // ignore
                }
            } else {
                dipChanged = false;
            }
            if (dataThing.value == null) {
                dataThing.value = 0;
            } else {
                changed = dipChanged;
            }
            dataThing.expiryTime = CommonFuncs.uptimeSeconds() + 70L;

        } else {
            dataThing = new ThingData();
            dataThing.id = id;
            dataThing.channelDipState = channelDip;
            dataThing.value = 0;

            boolean isDelete = false;
            // restore the thing from the backup if there is one
            Iterator<ThingStore.BackupThing> iterator = dataMaster.myThings.backupThings.iterator();
            while (iterator.hasNext()) {
                ThingStore.BackupThing backupThing = iterator.next();
                if (backupThing.id.equals(id)) {
                    dataThing.name = backupThing.name;

                    if (channelDip.equals(1) || channelDip.equals(2) || channelDip.equals(3)) {
                        dataThing.buttonType = "upDown";
                    } else if (channelDip.equals(8)) {
                        // For DIP 8 a backed-up "upDown" type becomes "onOff" and any other
                        // backed-up type is kept.
                        if (backupThing.buttonType.equals("upDown")) {
                            dataThing.buttonType = "onOff";
                        } else {
                            dataThing.buttonType = backupThing.buttonType;
                        }
                    } else if (channelDip.equals(9)) {
                        dataThing.buttonType = "dimmable";
                    }
                    this.addThingToGroup(dataMaster, backupThing.groupId, dataThing, 99);
                    iterator.remove();
                    isDelete = true;
                    break;
                }
            }

            // Things not restored are named "Fan N" for DIP 9 and "Button N" otherwise, with N
            // from myThings.numberLights() plus the backup count plus one, and go into the default
            // group.
            if (!isDelete) {
                if (channelDip.intValue() == 9) {
                    dataThing.name = "Fan " + (dataMaster.myThings.numberLights() + 1 + dataMaster.myThings.backupThings.size());
                } else {
                    dataThing.name = "Button " + (dataMaster.myThings.numberLights() + 1 + dataMaster.myThings.backupThings.size());
                }
                if (channelDip.equals(1) || channelDip.equals(2) || channelDip.equals(3)) {
                    dataThing.buttonType = "upDown";
                } else if (channelDip.equals(8)) {
                    dataThing.buttonType = "onOff";
                } else if (channelDip.equals(9)) {
                    dataThing.buttonType = "dimmable";
                }

                this.addThingToGroup(dataMaster, "", dataThing, 99);
            }
        }
        return changed;

    }
    /**
     * Light twin of addThingToGroup: an unknown group id uses the default group "g0", which is
     * created as "Living" when there are no groups at all.
     */
    private void addLightToGroup(MasterData dataMaster, String groupId, Light dataLight, int position) {

        String old_group_id = dataMaster.myLights.getGroupId(dataLight.id);
        GroupUpdate dataGroup = dataMaster.myLights.getDataGroup(groupId);

        if (dataGroup == null) {
            // no group with supplied id
            if (dataMaster.myLights.numberGroups() == 0) {
                // no groups so create one
                dataGroup = new GroupUpdate("g0");
                dataGroup.name = "Living";
                dataMaster.myLights.groups.put(dataGroup.id, dataGroup);
                dataMaster.myLights.groupsOrder.add(dataMaster.myLights.groupsOrder.size(), dataGroup.id);
            } else { // use the default group
                dataGroup = dataMaster.myLights.getDataGroup("g0");
            }
        }

        if (dataGroup != null) {
            // With three lights in the group, an insert at 99 goes to index 3 and a move within
            // the group to index 2.
            if (position >= dataGroup.lightsOrder.size()) {
                position = dataGroup.lightsOrder.size();
            }
            if (dataGroup.id.equals(old_group_id)) {

                int old_position = dataMaster.myLights.getLightPosition(dataLight.id);

                if(position >= dataGroup.lightsOrder.size()) {
                    // moving within the group - the last valid position is size - 1
                    position = dataGroup.lightsOrder.size() - 1;
                }


                if(position < 0) {
                    Log.d(TAG, "addToGroup something has gone wrong with moving");
                    // no change
                } else {
                    CommonFuncs commonFunctions = new CommonFuncs();
                    commonFunctions.moveElement(dataGroup.lightsOrder, old_position, position);
                }
            } else {
                // insert at position and move everything to the right of this position right
                dataGroup.lightsOrder.add(position, dataLight.id);
                // The insert also stores the light in the lights map, which is how
                // ensureLightModule's new and restored lights enter the data.
                dataMaster.myLights.lights.put(dataLight.id, dataLight);

                if (old_group_id != null) {
                    GroupUpdate old_group = dataMaster.myLights.getDataGroup(old_group_id);
                    if (old_group != null) {
                        old_group.lightsOrder.remove(dataLight.id);
                    }
                }

            }
        } else {
            Log.d(TAG, "Problem with addToGroup - no group with id " + groupId);
        }
    }

    /**
     * Renames an existing group and returns true; otherwise throws once ten or more light groups
     * exist, or creates the group and appends it to groupsOrder.
     */
    private boolean createLightGroup(MasterData dataMaster, String groupId, String rawString) {
        boolean changed = false;
        GroupUpdate group = dataMaster.myLights.getDataGroup(groupId);
        if (group != null) {
            // group already exists so return true
            group.name = rawString;
            changed = true;
        } else if (dataMaster.myLights.groups.size() >= 10) {
            throw new CommandException("makeNewGroup - to many light groups");
        } else {
            group = new GroupUpdate(groupId);
            group.name = rawString;
            dataMaster.myLights.groups.put(group.id, group);
            dataMaster.myLights.groupsOrder.add(dataMaster.myLights.groupsOrder.size(), group.id);
            changed = true;
        }
        return changed;
    }
    /**
     * Returns the id when the group exists and was renamed, otherwise null.
     */
    private String renameLightGroup(MasterData dataMaster, String id, String newName) {
        String newId = null;
        GroupUpdate group = dataMaster.myLights.getDataGroup(id);
        if (group != null) {
            group.name = newName;
            newId = id;
        }

        return newId;
    }
    /**
     * The default group "g0" is never removed; the removed group's lights are appended to the end
     * of "g0" in their old order before the group and its order entry go.
     */
    private void removeLightGroup(MasterData dataMaster, GroupUpdate group) {
        if (group != null) {
            if (group.id.equals("g0")) {
                // can't delete the default group
                return;
            }
            GroupUpdate defaultGroup = dataMaster.myLights.getDataGroup("g0");
            Iterator<String> iterator = group.lightsOrder.iterator();

            while (iterator.hasNext()) {
                String value = iterator.next();
                defaultGroup.lightsOrder.add(defaultGroup.lightsOrder.size(), value);
                iterator.remove();
            }

            dataMaster.myLights.groups.remove(group.id);
            if (!dataMaster.myLights.groupsOrder.remove(group.id)) {
                Log.d(TAG, "Group was not found during removing process");
            }
        }
    }

    /**
     * Only the id and offset are set; sendDimmerMessage checks the stored light's module type
     * before anything is sent.
     */
    private void sendLightDimOffset(Context context, String id, Integer dimOffset) {
        Light dataLight = new Light();
        dataLight.id = id;
        dataLight.dimOffset = dimOffset;
        this.sendDimmerMessage(context, dataLight);
    }

    /**
     * A bare light with id, state and value is enough: buildLightMessage takes the module type
     * from the stored light and the state and value from this one.
     */
    private void sendLightStateUpdate(Context context, String id, PowerState powerState, Integer value) {
        Light dataLight = new Light();
        dataLight.id = id;
        dataLight.state = powerState;
        dataLight.value = value;
        this.sendLightMessage(context, dataLight);
    }
}
