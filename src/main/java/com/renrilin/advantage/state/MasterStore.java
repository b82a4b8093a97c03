/*
 * Holds the app's single in-memory copy of the aircon system model and queues user edits for
 * sending back to the system. Setters change the local aircon, zone, snapshot or system entry,
 * then merge a delta holding only the changed field into pendingChanges and call scheduleUiUpdate.
 * That method debounces a SendDataRunnable, which posts setAircon, setAirconSnapShot and
 * setMySystem requests 1 s after the latest edit. Incoming JSON flows through onAirconJsonReceived
 * into applyMasterData, which updates the sub-stores and masterData and sends local broadcasts for
 * what changed; for 12 s after an edit, delayingUpdate holds that data in pendingSystemData until
 * UiUpdateRunnable applies it. Shared state is guarded by the MasterStore.class lock, which
 * getInstance requires the caller to already hold.
 */
package com.renrilin.advantage.state;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.AppSettings;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.AirconUpdater;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.Program;
import com.renrilin.advantage.model.SceneId;
import com.renrilin.advantage.model.SnapshotComparator;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.model.UpdateCollector;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.packages.SwitchState;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton store; instance is created lazily by getInstance and dropped by reset.
 */
public class MasterStore {

    /**
     * Set true by scheduleUiUpdate and false by UiUpdateRunnable or reset; while true,
     * applyMasterData keeps incoming data in pendingSystemData instead of applying it.
     */
    public static final AtomicBoolean delayingUpdate = new AtomicBoolean(false);

    /**
     * Compared in onAirconJsonReceived, where 0 and 2 take the airconUpdater path and other values
     * apply data directly, and in UiUpdateRunnable, where 5 allows held data to be applied.
     */
    public static final AtomicInteger appState = new AtomicInteger(0);

    private static final String logTag = MasterStore.class.getSimpleName();

    /**
     * Last myLights click count seen; applyMasterData broadcasts lightStateUpdate only when an
     * incoming count differs from it. Being static, it outlives a store and is cleared only by
     * reset.
     */
    private static final AtomicLong lastClickCount = new AtomicLong(0);

    public static AtomicBoolean resetPending = new AtomicBoolean(false);
    /**
     * volatile so the unlocked null check in getInstance sees a fully constructed store published
     * by another thread.
     */
    private static volatile MasterStore instance;


// -- Variables ---------------------------------------------------------------------------

    public Integer storedValue;
    /**
     * Set from incoming data in applyMasterData; when appState is neither 0 nor 2,
     * onAirconJsonReceived applies data only from a null or empty sender or one equal to this
     * address.
     */
    public String wifiIpAddress;

    /**
     * lastSelectedKey keeps the last valid selection even after selectedAirconKey is cleared by an
     * unknown key; both are checked against masterData whenever they are read.
     */
    private String lastSelectedKey;
    private String selectedAirconKey;

    /**
     * Re-sorted with SnapshotComparator after each insert; indices in this list are the positions
     * passed to snapshotListener.
     */
    public ArrayList<String> snapshotOrder = new ArrayList<>();  // Ordered list of snapshot ids

    /**
     * Told about snapshot adds, moves and removals; it may be null, and each call site checks for
     * that.
     */
    private SnapshotListener snapshotListener = null;

    public final AirconUpdater airconUpdater = new AirconUpdater();
    public final Program snapshotBuffer = new Program();
    public final MasterData masterData = new MasterData();
    public final AppData stores = new AppData();
    /**
     * When true, applyMasterData sends its collected broadcasts even if masterData.update reported
     * no change, then clears it.
     */
    public final AtomicBoolean dirty = new AtomicBoolean(false);  // Forces test for data update
    private final Gson gson = new Gson();

    public final SystemInfo systemBuffer = new SystemInfo();

    // Changes waiting to be sent to the system
    private final MasterData pendingChanges = new MasterData();
    /**
     * Newest incoming data held while delayingUpdate is true; each arrival replaces the previous
     * one, and UiUpdateRunnable applies and clears it.
     */
    private MasterData pendingSystemData;
    /**
     * Currently posted runnables, kept so scheduleUiUpdate can cancel them before posting fresh
     * ones.
     */
    private SendDataRunnable sendRunnable;
    private UiUpdateRunnable uiRunnable;

    /**
     * Last sunset time seen from myLights; a different non-null incoming time triggers the sunset
     * broadcast.
     */
    public String lastSunsetTime = "";
    public boolean dataChanged = false;

    public final AtomicLong counter = new AtomicLong(0);

// -- Constructors -------------------------------------------------------------------------

    // Private constructor to prevent instantiation by other classes
    private MasterStore() {
        new ZoneData(0);
        // Starts the outgoing system delta empty, the same state SendDataRunnable leaves it in
        // after each send.
        pendingChanges.system.clear();
    }

    // Clears the singleton and the static state
    public static void reset() {
        // The next getInstance call builds a fresh store; runnables already posted still refer to
        // the old store only through weak references.
        instance = null;
        lastClickCount.set(0);
        resetPending.set(false);
        delayingUpdate.set(false);
        appState.set(0);
    }

    /**
     * Provides access to the singleton, creating it when needed.
     * The caller must hold the MasterStore.class lock and must not hold the AppDataStore.class lock.
     *
     * @return the singleton instance of the store
     */
    // Guaranteed to not return null
    public static MasterStore getInstance() {

        // Double-checked creation: the unlocked test skips the lock once the store exists, and the
        // second test inside stops two threads from both constructing it.
        if (instance == null) {
            synchronized (MasterStore.class) {
                // While we were waiting for the lock, another
                // thread may have instantiated the object.
                if (instance == null) {
                    instance = new MasterStore();
                }
            }
        }

        // These lock checks run on every call, including the one that creates the store: a caller
        // not holding the MasterStore.class lock, or holding the AppDataStore.class lock, gets a
        // NullPointerException even though the instance exists.
        if (!Thread.holdsLock(MasterStore.class)) {
            throw new NullPointerException("You need to have synchronized (MasterStore.class)");
        }

        if (Thread.holdsLock(AppDataStore.class)) {
            throw new NullPointerException("This thread already synchronized with MyMasterData.class");
        }

        return instance;
    }

    /**
     * Writes straight into masterData.system without the lock or a pending delta, so nothing is
     * sent to the system; only the systemDataUpdate broadcast tells listeners.
     */
    public void setLogoDetails(Context context, String pin, String number) {
        SystemInfo system = this.masterData.system;
        system.logoPIN = pin;
        system.dealerPhoneNumber = number;
        MasterStore.broadcastSystemUpdate(context);
    }

    public String getSysType() {
        return masterData.system.sysType;
    }

    public String getTspModel() {
        return masterData.system.tspModel;
    }

    /**
     * Maps the aircon count: 0 gives NOT_DETECTED, 1 gives SINGLE_MYAIR, and any higher count
     * gives MYAIR_PLUS, e.g. 3 aircons give MYAIR_PLUS.
     */
    public AirconType getMyAirType() {
        synchronized (MasterStore.class) {

        int count = masterData.aircons.size();

        switch (count) {
            case 0:
                return AirconType.NOT_DETECTED;
            case 1:
                return AirconType.SINGLE_MYAIR;
            default:
                return AirconType.MYAIR_PLUS;
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process registered for
     * systemDataUpdate get it; the intent carries no extras.
     */
    public static void broadcastSystemUpdate(Context context) {
        Intent intent = new Intent("com.renrilin.advantage.systemDataUpdate");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same local-only pattern as setLogoDetails, applied to the myPlace logo fields.
     */
    public void setMyPlaceLogoDetails(Context context, String pin, String number) {
        SystemInfo system = masterData.system;
        system.myPlaceLogoPIN = pin;
        system.myPlaceDealerPhoneNumber = number;
        MasterStore.broadcastSystemUpdate(context);
    }

    /**
     * Follows the aircon setter pattern used here: a null key falls back to the selected aircon,
     * an unknown key returns silently, the aircon from getAircon is changed at once, and a new
     * AirconData delta holding only the changed field is merged by saveAircon.
     */
    public void setAirconPower(Context context, String airconKey, boolean powerOn) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();

            if (powerOn) {
                airconCopy.info.state = SwitchState.on;
                airconDelta.info.state = SwitchState.on;
            } else {
                airconCopy.info.state = SwitchState.off;
                airconDelta.info.state = SwitchState.off;
                // Switching off also ends a running quiet night mode
                if (airconCopy.info.quietNightModeIsRunning != null && airconCopy.info.quietNightModeIsRunning) {
                    // The cleared quiet night flag goes only into the local aircon, not the delta,
                    // so the queued change carries just the off state.
                    airconCopy.info.quietNightModeIsRunning = false;
                }
            }
            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    public void setQuietNightModeRunning(Context context, String airconKey, boolean nightModeRunning) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) return;

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();
            airconCopy.info.quietNightModeIsRunning = nightModeRunning;
            airconDelta.info.quietNightModeIsRunning = nightModeRunning;
            saveAircon(context, airconKey, airconDelta);  // Save delta
            return;
        }
    }

    /**
     * A null key returns null before taking the lock; the lock is reentrant, so callers already
     * holding it can call this.
     */
    public AirconData getAircon(String airconKey) {
        if (airconKey == null) return null;  // Protects against crash
        synchronized (MasterStore.class) {
            return masterData.aircons.get(airconKey);
        }
    }

    /**
     * Null when nothing is selected or the selected aircon is no longer in masterData.
     */
    public AirconData getSelectedAircon() {
        return getAircon(getSelectedAirconKey());
    }

    /**
     * Returns the last valid selection only while that aircon still exists in masterData, so a key
     * left from a removed aircon yields null.
     */
    public String getLastSelectedKey() {

        if (getAircon(lastSelectedKey) != null) {
            return lastSelectedKey;
        }

        return null;
    }

    /**
     * Same local-only pattern as setLogoDetails, applied to the myLights logo fields.
     */
    public void setMyLightsDetails(Context context, String myLightsLogoPIN, String myLightsDealerPhoneNumber) {
        SystemInfo system = this.masterData.system;
        system.myLightsLogoPIN = myLightsLogoPIN;
        system.myLightsDealerPhoneNumber = myLightsDealerPhoneNumber;
        MasterStore.broadcastSystemUpdate(context);
    }

    /**
     * Revalidates on every read: a key whose aircon has left masterData reads as null, though the
     * field keeps the key.
     */
    public String getSelectedAirconKey() {
        if (selectedAirconKey != null) {
            AirconData selectedAircon = getAircon(selectedAirconKey);
            if (selectedAircon != null) {
                return selectedAirconKey;
            }
        }
        return null;
    }

    public String getAaServiceRev() {
        return masterData.system.aaServiceRev;
    }

    /**
     * Enables or disables quiet night mode on the given aircon and queues the change for sending.
     *
     * @param context   used for msg send
     * @param airconKey aircon to change, the selected aircon if null
     * @param enabled   true if to be enabled
     */
    public void setQuietNightModeEnabled(Context context, String airconKey, boolean enabled) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {

            AirconData airconCopy = getAircon(airconKey);

            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();
            airconCopy.info.quietNightModeEnabled = enabled;
            airconDelta.info.quietNightModeEnabled = enabled;
            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
        return;
    }

    // Schedules sending of the pending changes and a delayed GUI update
    private void scheduleUiUpdate(Context context) {

        // Without a main activity nothing is posted, and the queued deltas stay in pendingChanges
        // until a later save finds one.
        ActivityMain activityMain = ActivityMain.requireInstance();

        if (activityMain != null) {

            // Cancelling and reposting debounces sending: edits 300 ms apart keep pushing the send
            // back, so one SendDataRunnable sends all of them 1000 ms after the last edit.
            if (sendRunnable != null) {
                activityMain.handler.removeCallbacks(sendRunnable);
            }
            sendRunnable = new SendDataRunnable(context, this);
            activityMain.handler.postDelayed(sendRunnable, 1000);

            Log.d(logTag, "DBG update masterstore scheduling runnable delay");

            if (uiRunnable != null) {
                activityMain.handler.removeCallbacks(uiRunnable);
            }

            // delayingUpdate is set before the 12000 ms runnable is posted, so incoming data
            // arriving from now on is held; each new edit restarts the 12 s window.
            delayingUpdate.set(true);
            uiRunnable = new UiUpdateRunnable(context);
            activityMain.handler.postDelayed(uiRunnable, 12000);
        }
    }

    // Sends the pending aircon, snapshot and system changes

    private static class SendDataRunnable implements Runnable {

        /**
         * Both are held weakly so a queued post does not keep the context or store alive; if
         * either has been collected, run returns and the pending changes remain queued.
         */
        final WeakReference<Context> contextRef;
        final WeakReference<MasterStore> storeRef;

        private SendDataRunnable(Context ctx, MasterStore store) {
            contextRef = new WeakReference<>(ctx);
            storeRef = new WeakReference<>(store);
        }

        @Override
        public void run() {

            Context context = contextRef.get();
            MasterStore store = storeRef.get();

            if (context == null) return;
            if (store == null) return;

            FirebaseComms comms = FirebaseComms.getInstance();

            // Reading and clearing pendingChanges under the lock keeps setters from adding deltas
            // between a send and its clear.
            synchronized (MasterStore.class) {

                // One setAircon request per changed aircon
                for (Map.Entry<String, AirconData> entry : store.pendingChanges.aircons.entrySet()) {

                    // Each aircon is wrapped in its own one-entry map, so the JSON is keyed by the
                    // aircon key, for example {"ac1":{"info":{"state":"on"}}}.
                    LinkedHashMap<String, AirconData> deltaMap = new LinkedHashMap<>();
                    deltaMap.put(entry.getKey(), entry.getValue());

                    String changeAsJson = store.gson.toJson(deltaMap);

                    // Drop empty sections
                    if (changeAsJson.contains(",\"zones\":{}")) {
                        // Gson writes an empty zones map as {}; removing it turns, for example,
                        // {"ac1":{"info":{"state":"on"},"zones":{}}} into
                        // {"ac1":{"info":{"state":"on"}}}. The pattern matches only when the empty
                        // section follows a comma in that position.
                        changeAsJson = changeAsJson.replace(",\"zones\":{}", "");
                    }
                    if (changeAsJson.contains("\"info\":{},")) {
                        // An empty info ahead of zones is dropped the same way, leaving a
                        // zone-only delta keyed by the aircon.
                        changeAsJson = changeAsJson.replace("\"info\":{},", "");
                    }

                    String json = "json=" + changeAsJson;

                    Log.d(logTag, "DBG Sending setAircon," + json);

                    // Sent through AppUtils with the body prefixed by json=; the same change is
                    // also forwarded through FirebaseComms when the aaservice is detected and a
                    // comms instance exists.
                    AppUtils.sendRequest(context, "setAircon", json);

                    if (comms != null && HardwareDetector.isAaserviceInstalled(context)) {
                        comms.sendFormattedMessage("setAircon" + changeAsJson, "T");
                    }
                }
                // Pending aircons are cleared after the loop without waiting for any reply, so
                // each delta is handed off once.
                store.pendingChanges.aircons.clear();

                for (Program snapshot : store.pendingChanges.snapshots.values()) {

                    // Snapshots are serialised by Program's own generateJSONStringWithExclusion
                    // rather than Gson, with one setAirconSnapShot request each.
                    String changeAsJson = snapshot.generateJSONStringWithExclusion();

                    String json = "json=" + changeAsJson;

                    Log.d(logTag, "DBG DB Sending setAirconSnapShot");

                    AppUtils.sendRequest(context, "setAirconSnapShot", json);

                    if (comms != null && HardwareDetector.isAaserviceInstalled(context)) {
                        comms.sendFormattedMessage("setAirconSnapShot" + changeAsJson, "T");
                    }
                }
                store.pendingChanges.snapshots.clear();

                // sanitiseData runs only when the aaservice is not installed, while
                // allTspErrorCodes is dropped from the outgoing system delta in every case.
                if (!HardwareDetector.isAaserviceInstalled(context)) {
                    store.pendingChanges.system.sanitiseData();
                }
                store.pendingChanges.system.allTspErrorCodes = null;

                String changeAsJson = store.pendingChanges.system.generateJSONString();

                // Only send when the system delta is not empty
                if (changeAsJson.length() > 2) {
                    // An empty object serialises as {}, two characters, so reaching here means the
                    // system delta held at least one field.
                    String json = "json=" + changeAsJson;

                    Log.d(logTag, "DBG Sending setMySystem," + json);

                    AppUtils.sendRequest(context, "setMySystem", json);

                    if (comms != null && HardwareDetector.isAaserviceInstalled(context)) {
                        comms.sendFormattedMessage("setMySystem" + changeAsJson, "T");
                    }
                }

                // Cleared even when nothing was sent, so the next edit starts from an empty system
                // delta.
                store.pendingChanges.system.clear();

            }
        }
    }

    public void onAirconJsonReceived(Context context, String json, String sender, boolean senderIsAa, boolean fromFirebase) {

        MasterData masterData;

        // Parses into a fresh MasterData; malformed JSON is logged and dropped, and a null parse
        // result is dropped too.
        try {
            masterData = gson.fromJson(json, MasterData.class);
        } catch (JsonSyntaxException e) {

            AppUtils.logException(e);
            return;
        }

        if (masterData == null) return;


        // When AppSettings is enabled, the parsed data is marked needsUpdate and any device id
        // list is echoed back as a setMySystem request through the sendJsonMessageRequest
        // broadcast, with sanitising turned off.
        if (AppSettings.getInstance(context).isEnabled.get()) {
            masterData.system.needsUpdate = true;

            if (masterData.system.deviceIds != null) {

                SystemInfo systemCopy;

                // A fresh SystemInfo with only deviceIds set limits the echoed request to that one
                // field, and the list is copied so the request does not share it with the parsed
                // data.
                systemCopy = new SystemInfo();
                systemCopy.deviceIds = new ArrayList<>(masterData.system.deviceIds);

                String sysJson = "json=" + systemCopy.generateJSONString();

                // Send the device ids back as a setMySystem request
                Intent senderService = new Intent("com.renrilin.advantage.sendJsonMessageRequest");
                senderService.putExtra("messageRequest", "setMySystem");
                senderService.putExtra("messageParams", sysJson);
                senderService.putExtra("doSanitising", false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(senderService);
            }
        }

        // Every parsed message is recorded per sender in RemoteSystemStore, including ones that
        // are then not applied.
        RemoteSystemStore.getInstance(context).storeDataSystem(context, sender, masterData.system);

        // When senderIsAa is true, nothing further is done with the data here.
        if (!senderIsAa) {
            // With appState other than 0 or 2, data is applied directly only from a null, empty or
            // matching sender; for example, a sender different from a known wifiIpAddress is
            // ignored.
            if (appState.get() != 2 && appState.get() != 0) {
                // Only accept data from the local device
                if (sender == null || sender.isEmpty() || (instance.wifiIpAddress != null && sender.equals(instance.wifiIpAddress))) {
                    // fromFirebase is passed as applyMasterData's senderIsAa flag, which makes
                    // applyMasterData forward the data through FirebaseComms.
                    applyMasterData(context, masterData, fromFirebase);
                }
            } else if (!ActivityMain.stateSaved.get() || HardwareDetector.isAaserviceInstalled(context)) {
                instance.airconUpdater.update(context, masterData, sender);
            }
        }
    }

    /**
     * An unknown or null key clears the selection but leaves lastSelectedKey at the previous valid
     * key, which getLastSelectedKey can still return.
     */
    public void setSelectedAirconKey(String airconKey) {
        synchronized (MasterStore.class) {
            if (getAircon(airconKey) != null) {
                selectedAirconKey = airconKey;
                lastSelectedKey = airconKey;
            } else {
                selectedAirconKey = null;
            }
            return;
        }
    }

    public void setAutoModeEnabled(Context context, String airconKey, boolean enabled) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();

            // Mode restoration happens only when quiet night mode is not running and myauto goes
            // from on to off; turning it on, or off when already off, changes only the enabled
            // flag.
            if (!AirconSupport.isQuietNightModeRunning()) {
                if (airconCopy.info.myAutoModeEnabled != null && airconCopy.info.myAutoModeEnabled && !enabled) {

                    // Leaving myauto: restore the last mode set while myauto was enabled
                    if (airconCopy.info.myAutoModeCurrentSetMode != null) {
                        // The restored mode is set only locally, as the delta carries just
                        // myAutoModeEnabled. Example: if setMode last recorded mode M before
                        // myauto was enabled, disabling myauto sets mode back to M; with nothing
                        // recorded it falls back to cool.
                        ClimateMode climateModeCopy = airconCopy.info.myAutoModeCurrentSetMode;
                        airconCopy.info.mode = climateModeCopy;
                    } else {
                        airconCopy.info.mode = ClimateMode.cool;
                    }
                }
            }
            airconCopy.info.myAutoModeEnabled = enabled;
            airconDelta.info.myAutoModeEnabled = enabled;
            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }


    /**
     * setTemp must be non-null; it is stored as a float, so 24 becomes 24.0 in both the local
     * aircon and the delta.
     */
    public void setSetTemp(Context context, String airconKey, Integer setTemp) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();

            airconCopy.info.setTemp = setTemp.floatValue();
            airconDelta.info.setTemp = setTemp.floatValue();
            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    /**
     * Unlike the other zone setters, this one takes an aircon key (the selected one if null); the
     * zone is found by ZoneData.getZoneKey of its number, and a missing aircon or zone returns
     * without change.
     */
    public void setZoneValue(Context context, String airconKey, Integer zoneNumber, Integer percentOpen) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);

            ZoneData zoneCopy = (airconCopy == null) ? null : airconCopy.zones.get(ZoneData.getZoneKey(zoneNumber));
            if ((zoneCopy == null) || (airconCopy == null)) return;

            // The zone delta is built from the number so saveZone and saveAircon file it under the
            // same zone key.
            ZoneData zoneDelta = new ZoneData(zoneNumber);
            zoneDelta.value = percentOpen;
            zoneCopy.value = percentOpen;
            saveZone(context, airconKey, zoneDelta);  // Save delta
        }
    }

    // Apply incoming master data to this store and send the resulting broadcasts
    public void applyMasterData(Context context, MasterData masterDataContainer, boolean senderIsAa) {

        // With senderIsAa the data is forwarded through FirebaseComms first, even when the update
        // itself is about to be held back.
        if (senderIsAa) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendAirconUpdate(masterDataContainer, senderIsAa);
            }
        }

        // While delayingUpdate is set, only the newest container is kept and nothing is broadcast;
        // UiUpdateRunnable later applies it if the aaservice is installed or appState is 5.
        if (delayingUpdate.get()) {
            Log.d(logTag, "Delaying update");
            pendingSystemData = masterDataContainer;
        } else {
            synchronized (MasterStore.class) {

                UpdateCollector outputs = new UpdateCollector();

                // A change in aircon count is flagged when both counts are set and differ, or when
                // the count goes from unset to set; a set count going to null is not a change.
                // Example: stored 1 and incoming 2 flags it, stored 2 and incoming null does not.
                boolean hasNumberOfAirconsChanged = false;
                if (masterDataContainer != null) {
                    if (masterData.system.noOfAircons != null) {
                        if (masterDataContainer.system.noOfAircons != null) {
                            if (!masterData.system.noOfAircons.equals(masterDataContainer.system.noOfAircons)) {
                                hasNumberOfAirconsChanged = true;
                            }
                        }
                    } else {
                        if (masterDataContainer.system.noOfAircons != null) {
                            hasNumberOfAirconsChanged = true;
                        }
                    }
                }

                // Both count checks read the stored masterData before masterData.update runs
                // further down.
                boolean hasNumberOfThingsChanged = false;
                if (masterDataContainer != null) {

                    if (masterData.myThings.things.size() != masterDataContainer.myThings.things.size()) {
                        hasNumberOfThingsChanged = true;
                    }
                }

                if ((masterDataContainer != null) && (masterDataContainer.wifiIpAddress != null)) {
                    instance.wifiIpAddress = masterDataContainer.wifiIpAddress;
                }

                // The light, scene, alarm, thing and monitor stores are each updated from the
                // incoming container before masterData itself.
                instance.stores.lightStore.updateLight(context, masterDataContainer);

                if (masterDataContainer != null) {
                    String lastUsedLightId = masterDataContainer.myLights.system.lastUsedLightId;
                    Long clickCount = masterDataContainer.myLights.system.numberClicks;
                    // A lightStateUpdate broadcast carrying roomId goes out only when the click
                    // count differs from the last one seen; after 7 was seen, another 7 sends
                    // nothing and 8 sends one broadcast.
                    if ((lastUsedLightId != null) && (clickCount != null)) {
                        if (!clickCount.equals(lastClickCount.get())) {
                            lastClickCount.set(clickCount);
                            Intent intent = new Intent("com.renrilin.advantage.lightStateUpdate");
                            intent.putExtra("roomId", lastUsedLightId);
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }

                boolean hasSunsetTimeChanged = false;
                // A sunset scene arriving for the first time also triggers the sunset broadcast
                if (masterDataContainer != null) {
                    // This reads lightScenes before updateScene below, so the test sees the scenes
                    // as they were before this update.
                    if (instance.stores.lightScenes.getMasterScene(SceneId.SCENE_MY_SUNSET.id) == null) {
                        if (masterDataContainer.myScenes.scenes.get(SceneId.SCENE_MY_SUNSET.id) != null) {
                            hasSunsetTimeChanged = true;
                        }
                    }
                }

                instance.stores.lightScenes.updateScene(context, masterDataContainer);

                // Process alarms before masterData is updated
                instance.stores.lightAlarms.updateAlarm(context, masterDataContainer);

                if (masterDataContainer != null) {
                    String sunset = masterDataContainer.myLights.system.sunsetTime;
                    // A non-null sunset time that differs from lastSunsetTime is remembered and
                    // sets the same flag, so one call sends at most one lightSunsetTimeUpdate even
                    // when both conditions hold.
                    if (sunset != null) {
                        if (!sunset.equals(lastSunsetTime)) {
                            Log.d(logTag, "DB sunset broadcast:" + sunset);
                            lastSunsetTime = sunset;
                            hasSunsetTimeChanged = true;
                        }
                    }
                }

                if (hasSunsetTimeChanged) {
                    Intent intent = new Intent("com.renrilin.advantage.lightSunsetTimeUpdate");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                }

                instance.stores.thingStore.updateItem(context, masterDataContainer);
                instance.stores.monitorStore.updateMonitor(context, masterDataContainer);

                // masterData.update merges the container and returns whether anything changed; the
                // broadcasts sent below come from what it leaves in outputs.
                boolean hasTheDataChanged = masterData.update(masterDataContainer, outputs);

                if (hasTheDataChanged || dirty.get()) {

                    // Null display flags are defaulted to false, except drawLightsTab, which takes
                    // hasLights when that is set.
                    if (masterData.system.hasThingsLight == null) {
                        masterData.system.hasThingsLight = false;
                    }

                    if (masterData.system.drawThingsTab == null) {
                        masterData.system.drawThingsTab = false;
                    }
                    if (masterData.system.drawLightsTab == null) {
                        if (masterData.system.hasLights != null) {
                            masterData.system.drawLightsTab = masterData.system.hasLights;
                        } else {
                            masterData.system.drawLightsTab = false;
                        }
                    }

                    dirty.set(false);

                    // Send the broadcasts collected during the update
                    for (UpdateCollector.BroadcastInfo info : outputs.broadcastInfos) {

                        // Each collected entry becomes one local broadcast named by its
                        // broadcastString, with airconKey, zoneNumber and snapshotId extras added
                        // only when known.
                        String airconKey = info.airconKey;
                        Intent intent = new Intent(info.broadcastString);

                        if (airconKey != null) {
                            intent.putExtra("airconKey", airconKey);
                        }

                        // If we are updating a zone, we need to know its number
                        if (info.zoneId != null && airconKey != null) {
                            AirconData aircon = masterData.aircons.get(airconKey);
                            if (aircon != null) {
                                ZoneData zone = aircon.zones.get(info.zoneId);
                                if (zone != null) {
                                    if (zone.number != null) {
                                        intent.putExtra("zoneNumber", zone.number);
                                    }
                                }
                            }
                        }

                        // A known snapshot id reports its current position as a move; a new id is
                        // appended, the order re-sorted, and its sorted position reported.
                        if (info.snapshotId != null) {
                            intent.putExtra("snapshotId", info.snapshotId);

                            if (snapshotOrder.contains(info.snapshotId)) {
                                int snapshotPosition = snapshotOrder.indexOf(info.snapshotId);

                                if (snapshotListener != null) {
                                    snapshotListener.onSnapshotMoved(info.snapshotId, snapshotPosition);
                                }
                            } else {
                                snapshotOrder.add(snapshotOrder.size(), info.snapshotId);
                                Collections.sort(snapshotOrder, new SnapshotComparator());

                                int snapshotPosition = snapshotOrder.indexOf(info.snapshotId);
                                if (snapshotListener != null) {

                                    // Below Program.MAX_NO_SNAPSHOTS entries the listener gets one
                                    // add; at or above it, a move is reported for every index from
                                    // the new position to the end, e.g. position 3 in a list of 6
                                    // gives moves at 3, 4 and 5.
                                    if (snapshotOrder.size() < Program.MAX_NO_SNAPSHOTS) {
                                        snapshotListener.onSnapshotAdded(info.snapshotId, snapshotPosition, 1);
                                    } else {
                                        for (int counter = snapshotPosition; counter < snapshotOrder.size(); counter++) {
                                            snapshotListener.onSnapshotMoved(info.snapshotId, counter);
                                        }
                                    }
                                }
                            }
                        }
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    dataChanged = true;
                }

                // The count broadcasts go out whether or not masterData.update reported a change,
                // and noOfAircons is read from masterData after the update.
                if (hasNumberOfAirconsChanged) {
                    Intent intent = new Intent("com.renrilin.advantage.numberOfAirconsUpdate");
                    intent.putExtra("noOfAircons", masterData.system.noOfAircons);

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                }

                if (hasNumberOfThingsChanged) {
                    Intent intent = new Intent("com.renrilin.advantage.numberOfThingsUpdate");
                    intent.putExtra("noOfThings", masterData.myThings.things.size());

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                }

                // Drop the snapshots that are no longer in the incoming data
                if (masterDataContainer != null) {
                    // The difference is taken on a copy because deleteSnapshot removes from
                    // snapshotOrder, and iterating that list while removing from it would fail.
                    // Passing false removes the id only from the order and listener, not from
                    // masterData.snapshots. Example: order [a,b,c] with incoming keys {a,c}
                    // deletes b.
                    ArrayList<String> modelCopy = new ArrayList<>(this.snapshotOrder);
                    modelCopy.removeAll(masterDataContainer.snapshots.keySet());

                    for (String snapshotId : modelCopy) {
                        deleteSnapshot(snapshotId, false);
                    }
                }
            }
        }
    }

    public void setClimateControlModeEnabled(Context context, String airconKey, boolean climateControlModeEnabled) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();

            airconCopy.info.climateControlModeEnabled = climateControlModeEnabled;
            airconDelta.info.climateControlModeEnabled = climateControlModeEnabled;
            saveAircon(context, airconKey, airconDelta);  // Save delta

            // On a demo build the running flag is also set locally to match; it is not part of the
            // queued delta.
            if (HardwareDetector.isDemoBuild(context)) {
                airconCopy.info.climateControlModeIsRunning = climateControlModeEnabled;
            }
        }
    }

    /**
     * An index outside snapshotOrder yields null through the caught exception, and a listed id
     * with no entry in masterData.snapshots also yields null.
     */
    public Program getSnapshotAt(int index) {

        synchronized (MasterStore.class) {
            try {
                String snapshotId = snapshotOrder.get(index);
                return masterData.snapshots.get(snapshotId);
            } catch (IndexOutOfBoundsException e) {
            }
            return null;
        }
    }

    /**
     * Queues the given data as the delta for the selected aircon without changing the stored
     * aircon, and does nothing with no valid selection. When no entry is pending, this object
     * itself becomes the pending entry, so later merges write into it.
     */
    public void pushAircon(Context context, AirconData airconData) {

        String airconKey = getSelectedAirconKey();

        if (airconKey == null) {
            return;
        }
        saveAircon(context, airconKey, airconData);
    }

    /**
     * Queues the whole current system info, which saveSystem merges into pendingChanges.system.
     */
    public void pushSystem(Context context) {
        saveSystem(context, masterData.system);
    }

    public void setFreshAirStatus(Context context, String airconKey, AirconData.FreshAirStatus status) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();

            AirconInfo info = airconCopy.info;

            airconDelta.info.freshAirStatus = status;
            info.freshAirStatus = status;

            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    // Merge the aircon delta into the pending changes and schedule sending
    private void saveAircon(Context context, String airconKey, AirconData deltas) {

        synchronized (MasterStore.class) {

            // A second edit before the send merges into the existing pending entry, so two quick
            // edits, say fan then mode, go out as one setAircon carrying both fields.
            AirconData innerData = pendingChanges.aircons.get(airconKey);

            if (innerData != null) {

                // The delta's uid is set before merging, and the pending entry's uid is nulled
                // afterwards; with Gson's default omission of null fields, the uid then does not
                // appear in the setAircon JSON.
                deltas.info.uid = "dummy";
                innerData.info.update(deltas.info, null);
                innerData.info.uid = null;

                // Zone deltas merge by zone key: a pending zone takes the new fields, and a zone
                // not yet pending is added as it is.
                for (ZoneData z : deltas.zones.values()) {
                    ZoneData zoneCopy = innerData.zones.get(ZoneData.getZoneKey(z.number));
                    if (zoneCopy != null) {
                        zoneCopy.update(z, null);
                    } else {
                        innerData.zones.put(ZoneData.getZoneKey(z.number), z);
                    }
                }
            } else {
                pendingChanges.aircons.put(airconKey, deltas);
            }
            // Every merge reschedules, which pushes the send back by another second.
            scheduleUiUpdate(context);
        }
    }

    /**
     * SystemInfo.update merges the given fields into the pending system delta before a send is
     * scheduled.
     */
    private void saveSystem(Context context, SystemInfo deltas) {
        synchronized (MasterStore.class) {
            pendingChanges.system.update(deltas);
            scheduleUiUpdate(context);
        }
    }

    /**
     * A null delta is ignored. An unknown snapshot id is added to masterData and snapshotOrder,
     * and a known one is merged in place with its current index reported as a move; either way the
     * delta is queued for setAirconSnapShot.
     */
    public void updateSnapshot(Context context, Program delta) {

        if (delta == null) return;

        synchronized (MasterStore.class) {
            Program snapshot = instance.masterData.snapshots.get(delta.snapshotId);
            // New snapshot
            if (snapshot == null) {
                addSnapshotAt(delta, snapshotOrder.size());
            } else {
                snapshot.update(delta, null);
                int index = snapshotOrder.indexOf(delta.snapshotId);

                if (snapshotListener != null) {
                    if (index >= 0) {
                        snapshotListener.onSnapshotMoved(delta.snapshotId, index);
                    }
                }
            }
            saveSnapshot(context, delta);
        }
    }
// -- Public getter and setter methods ----------------------------------------------------

    public void setMode(Context context, String airconKey, ClimateMode climateModeDelta) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();
            AirconInfo info = airconCopy.info;

            airconDelta.info.mode = climateModeDelta;
            info.mode = climateModeDelta;

            // climateModeDelta must be non-null. Any mode other than myauto is remembered locally
            // in myAutoModeCurrentSetMode, which setAutoModeEnabled restores when myauto is
            // switched off; that field is not queued.
            if (!climateModeDelta.equals(ClimateMode.myauto)) {
                airconCopy.info.myAutoModeCurrentSetMode = climateModeDelta;
            }
            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    public void setFanSpeed(Context context, String airconKey, FanSpeed fanDelta) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();
            AirconInfo info = airconCopy.info;

            airconDelta.info.fan = fanDelta;
            info.fan = fanDelta;

            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    public void setAirconName(Context context, String airconKey, String nameDelta) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();
            AirconInfo info = airconCopy.info;

            airconDelta.info.name = nameDelta;
            info.name = nameDelta;

            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }


    /**
     * Changes only the local name under the lock and broadcasts systemDataUpdate; nothing is
     * queued for sending.
     */
    public void setSystemName(Context context, String name) {
        synchronized (MasterStore.class) {
            masterData.system.name = name;
        }
        MasterStore.broadcastSystemUpdate(context);
    }

    public void setMyZone(Context context, String airconKey, Integer myZoneNew) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();
            AirconInfo info = airconCopy.info;

            airconDelta.info.myZone = myZoneNew;
            info.myZone = myZoneNew;

            saveAircon(context, airconKey, airconDelta);  // Save Delta
        }
    }

    /**
     * Works only on the selected aircon, since getZone looks the zone up there; zoneNumber must be
     * non-null for intValue.
     */
    public void setZoneState(Context context, Integer zoneNumber, OpenCloseState state) {
        String selectedAirconKey = getSelectedAirconKey();

        if (selectedAirconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(selectedAirconKey);
            ZoneData zoneCopy = getZone(zoneNumber.intValue());
            if ((zoneCopy == null) || (airconCopy == null)) return;

            ZoneData zoneDelta = new ZoneData(zoneNumber);
            zoneDelta.state = state;
            zoneCopy.state = state;
            saveZone(context, selectedAirconKey, zoneDelta);  // Save delta
        }
    }

    /**
     * Wraps the single zone delta in a new AirconData under the zone's key, so saveAircon merges
     * it like any other aircon delta.
     */
    private void saveZone(Context context, String airconKey, ZoneData deltas) {
        AirconData airconDelta;

        airconDelta = new AirconData();
        airconDelta.zones.put(deltas.getZoneKey(), deltas);

        saveAircon(context, airconKey, airconDelta);
    }

    public void setZoneMotionConfig(Context context, Integer zoneNumber, Integer motionConfig) {
        String selectedAirconKey = getSelectedAirconKey();

        if (selectedAirconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(selectedAirconKey);
            ZoneData zoneCopy = getZone(zoneNumber.intValue());
            if ((zoneCopy == null) || (airconCopy == null)) return;

            ZoneData zoneDelta = new ZoneData(zoneNumber);
            zoneDelta.motionConfig = motionConfig;
            zoneCopy.motionConfig = motionConfig;
            // Only motionConfig goes into the delta. The local motion is set to 20 when the config
            // is 2 and otherwise copied from the config, e.g. config 1 gives motion 1.
            if (motionConfig.equals(2)) {
                zoneCopy.motion = 20;
            } else {
                zoneCopy.motion = motionConfig;
            }
            saveZone(context, selectedAirconKey, zoneDelta);  // Save delta
        }
    }

    public void setZoneName(Context context, Integer zoneNumber, String name) {
        String selectedAirconKey = getSelectedAirconKey();

        if (selectedAirconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {

            AirconData airconCopy = getAircon(selectedAirconKey);
            ZoneData zoneCopy = getZone(zoneNumber.intValue());

            if ((zoneCopy == null) || (airconCopy == null)) return;

            ZoneData zoneDelta = new ZoneData(zoneNumber);
            zoneDelta.name = name;
            zoneCopy.name = name;
            saveZone(context, selectedAirconKey, zoneDelta);  // Save delta
        }
    }

    /**
     * The Float is stored and queued as given, unlike setSetTemp, which converts an Integer.
     */
    public void setZoneSetTemp(Context context, Integer zoneNumber, Float setTemp) {
        String selectedAirconKey = getSelectedAirconKey();

        if (selectedAirconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(selectedAirconKey);
            ZoneData zoneCopy = getZone(zoneNumber.intValue());
            if ((zoneCopy == null) || (airconCopy == null)) return;

            ZoneData zoneDelta = new ZoneData(zoneNumber);
            zoneDelta.setTemp = setTemp;
            zoneCopy.setTemp = setTemp;
            saveZone(context, selectedAirconKey, zoneDelta);  // Save delta
        }
    }

    /**
     * Both countdowns go into one delta, so a single setAircon carries the on and off values
     * together.
     */
    public void setCountDownTimers(Context context, String airconKey, Integer onCountdown, Integer offCountdown) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;
            AirconData airconDelta = new AirconData();

            AirconInfo info = airconCopy.info;
            airconDelta.info.countDownToOn = onCountdown;
            info.countDownToOn = onCountdown;

            info = airconCopy.info;
            airconDelta.info.countDownToOff = offCountdown;
            info.countDownToOff = offCountdown;

            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    public void setAaAutoFanModeEnabled(Context context, String airconKey, boolean enabled) {

        if (airconKey == null) airconKey = getSelectedAirconKey();
        if (airconKey == null) {
            return;
        }

        synchronized (MasterStore.class) {
            AirconData airconCopy = getAircon(airconKey);
            if (airconCopy == null) return;

            AirconData airconDelta = new AirconData();

            airconCopy.info.aaAutoFanModeEnabled = enabled;
            airconDelta.info.aaAutoFanModeEnabled = enabled;
            saveAircon(context, airconKey, airconDelta);  // Save delta
        }
    }

    public void deleteSnapshot(String snapshotId, boolean removeSnapshotFromDatamodel) {
        synchronized (MasterStore.class) {

            Log.d(logTag, "DBG DB Deleting snapshot " + snapshotId);

            // The index is read before removal so the listener gets the position the id held.
            // Below Program.MAX_NO_SNAPSHOTS it is reported as a removal, otherwise as a move; an
            // id not in the order gives -1 and takes the removal branch.
            int index = snapshotOrder.indexOf(snapshotId);

            // With false, masterData.snapshots keeps the entry, and only the order list and
            // listener change.
            if (removeSnapshotFromDatamodel) {
                masterData.snapshots.remove(snapshotId);
            }

            snapshotOrder.remove(snapshotId);

            if (snapshotListener != null) {
                if (index < Program.MAX_NO_SNAPSHOTS) {
                    snapshotListener.onSnapshotRemoved(snapshotId, index, 1);
                } else {
                    snapshotListener.onSnapshotMoved(snapshotId, index);
                }
            }
            return;
        }
    }

    public void setSnapshotListener(SnapshotListener context) {
        this.snapshotListener = context;
    }


    private void addSnapshotAt(Program snapshotCopy, int newPosition) {

        Log.d(logTag, "DBG DB Adding new snapshot " + snapshotCopy.snapshotId);

        Program snapshotDelta;

        // The stored snapshot is a new Program built from the listed fields of the given one, so
        // the caller's object is not itself the stored entry; saveSnapshot queues that object
        // separately.
        snapshotDelta = new Program(snapshotCopy.name, snapshotCopy.enabled, snapshotCopy.snapshotId, snapshotCopy.activeDays, snapshotCopy.startTime, snapshotCopy.stopTime, snapshotCopy.runNow, snapshotCopy.summary);

        synchronized (MasterStore.class) {

            snapshotOrder.add(newPosition, snapshotCopy.snapshotId);

            // Move the new id to its sorted position
            Collections.sort(snapshotOrder, new SnapshotComparator());

            masterData.snapshots.put(snapshotCopy.snapshotId, snapshotDelta);

            // newPosition is re-read after the sort, so the listener gets the sorted index rather
            // than the requested one.
            newPosition = snapshotOrder.indexOf(snapshotCopy.snapshotId);
        }

        // The listener is called outside the lock, with the same add-or-move rule that
        // applyMasterData uses.
        if (snapshotListener != null) {

            if (snapshotOrder.size() < Program.MAX_NO_SNAPSHOTS) {
                snapshotListener.onSnapshotAdded(snapshotCopy.snapshotId, newPosition, 1);
            } else {
                for (int counter = newPosition; counter < snapshotOrder.size(); counter++) {
                    snapshotListener.onSnapshotMoved(snapshotCopy.snapshotId, counter);
                }
            }
        }
    }

    // Merge the snapshot delta into the pending changes and schedule sending
    private void saveSnapshot(Context context, Program deltas) {
        synchronized (MasterStore.class) {
            // Pending snapshots are keyed by snapshotId, so repeated edits to one snapshot before
            // the send collapse into a single setAirconSnapShot.
            Program innerData = pendingChanges.snapshots.get(deltas.snapshotId);
            if (innerData != null) {
                innerData.update(deltas, null);
            } else {
                pendingChanges.snapshots.put(deltas.snapshotId, deltas);
            }
            scheduleUiUpdate(context);
            return;
        }
    }

    // Zone of the selected aircon, or null
    public ZoneData getZone(int zoneNumber) {
        AirconData aircon = instance.getSelectedAircon();
        if (aircon != null) {
            ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(Integer.valueOf(zoneNumber)));
            if (zone != null) {
                return zone;
            }
        }
        return null;
    }


    /**
     * Sets the fresh air status of the aircon with the given uid.
     *
     * @param uid    uid of the aircon
     * @param status new fresh air status
     */
    public void setFreshAirStatusByUid(String uid, AirconData.FreshAirStatus status) {
        // Changes only the local aircon found by uid, without the lock or a queued delta, so
        // nothing is sent.
        masterData.getAirconByUid(uid).info.freshAirStatus = status;
    }

    // Applies the data held back while updates were delayed
    private static class UiUpdateRunnable implements Runnable {

        final WeakReference<Context> contextRef;

        private UiUpdateRunnable(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {

            Context context = contextRef.get();

            // getInstance is called inside the lock because it throws unless the caller holds
            // MasterStore.class.
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                if (context != null && store != null) {
                    Log.d(logTag, "DBG RunnableUpdateGUI delayUpdate disabled");
                    // delayingUpdate is cleared before applyMasterData so the held data is applied
                    // rather than held again; it is cleared on both paths, so a lost context still
                    // ends the delay.
                    delayingUpdate.set(false);
                    // Held data is applied only when the aaservice is installed or appState is 5;
                    // otherwise it stays in pendingSystemData.
                    if ((HardwareDetector.isAaserviceInstalled(context) || appState.get() == 5) && store.pendingSystemData != null) {
                        store.applyMasterData(context, store.pendingSystemData, false);
                        store.pendingSystemData = null;
                    }
                    return;
                }
                Log.d(logTag, "DBG RunnableUpdateGUI weak ref null abandoning...");
                delayingUpdate.set(false);
                return;
            }
        }
    }

    /**
     * Indices are positions in snapshotOrder, and the calls in this class pass a count of 1.
     */
    public interface SnapshotListener {

        void onSnapshotMoved(String snapshotId, int index);

        void onSnapshotRemoved(String snapshotId, int index, int count);

        void onSnapshotAdded(String snapshotId, int index, int count);
    }

    // The possible types of aircon setup, by number of aircons found
    public enum AirconType {NOT_DETECTED, SINGLE_MYAIR, MYAIR_PLUS}

}
