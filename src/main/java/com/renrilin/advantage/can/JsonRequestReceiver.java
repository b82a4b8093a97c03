/*
 * Carries out the requests the wall tablet app broadcasts to itself on one background thread.
 * onReceive reads the request name, query string and restriction flag. handle then parses the
 * query and passes its json value, or the whole query map, to the matching CanMessageHandler or
 * DeviceCommandHandler method. Hue bridge and monitor requests are stored here directly: each
 * loads, changes and saves the master data inside the AppDataStore.class lock, then notifies the
 * UI. A CommandException from any handler is logged with its message.
 */
package com.renrilin.advantage.can;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.renrilin.advantage.model.HueBridge;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.packages.CommonFuncs;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * On a wall tablet the app is the controller: the requests it sends itself
 * (AppUtils.sendRequest's local com.renrilin.advantage.sendJsonMessageRequest broadcast, with
 * "messageRequest", "messageParams" and "doSanitising") are carried out here by the handlers'
 * command API, one at a time in arrival order. doSanitising marks a request from a client that
 * may only set what clients may set (the aircon and system requests' restriction); such a
 * scene request is a "front end" one, which may change a scene's times but not name it (the
 * phone's scene-times screen). setLight counts a click.
 */
public class JsonRequestReceiver extends BroadcastReceiver {
    private static final String TAG = JsonRequestReceiver.class.getSimpleName();
    public static final String ACTION = "com.renrilin.advantage.sendJsonMessageRequest";
    /**
     * One shared thread for all receivers, so requests run one after another in arrival order and
     * off the main thread that onReceive runs on.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is kept because the task runs after onReceive has returned.
        final Context appContext = context.getApplicationContext();
        final String request = intent.getStringExtra("messageRequest");
        final String params = intent.getStringExtra("messageParams");
        final boolean restricted = intent.getBooleanExtra("doSanitising", false);
        // A broadcast without a request name is dropped; missing params become an empty query, and
        // a missing doSanitising flag means unrestricted.
        if (request == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!handle(appContext, request, params == null ? "" : params, restricted)) {
                        Log.d(TAG, "No handler for request " + request);
                    }
                } catch (CommandException e) {
                    Log.d(TAG, request + " refused: " + e.getMessage());
                }
            }
        });
    }

    /**
     * @return false when no handler takes this request
     */
    static boolean handle(Context context, String request, String params, boolean restricted) {
        // Most handlers take the json query value, null when the query has none; the group naming
        // and FCM token requests take the whole map instead.
        HashMap<String, String> query = new CommonFuncs().parseQuery(params);
        String json = query.get("json");
        CanMessageHandler aircons = CanMessageHandler.getInstance();
        DeviceCommandHandler devices = DeviceCommandHandler.getInstance();
        // The restriction reaches only setAircon, setMySystem and setLightScene; setLight always
        // passes true and setLightDimOffset always false as their last argument.
        switch (request) {
            case "setAircon":
                aircons.processAirconJson(context, json, restricted);
                break;
            case "setMySystem":
                aircons.processDataSystemMessageFromJSON(context, json, restricted);
                break;
            case "setZoneSensor":
                aircons.processSensorPairingMessage(context, json);
                break;
            case "setActivation":
                aircons.sendActivationCode(context, json);
                break;
            case "setFcmToken":
                aircons.updateFcmToken(context, query);
                break;
            case "setLight":
                devices.setLight(context, json, true);
                break;
            case "setLights":
                devices.setLights(context, json);
                break;
            case "setLightDimOffset":
                devices.setLightDimOffset(context, json, false);
                break;
            case "setLightGroup":
                devices.setLightGroup(context, json);
                break;
            case "setLightGroupName":
                devices.setLightGroupName(context, query);
                break;
            case "setLightToNewGroup":
                devices.setLightToNewGroup(context, query);
                break;
            case "setLightToGroup":
                devices.setLightToGroup(context, query);
                break;
            case "setLightNewGroupName":
                devices.setNewGroupName(context, query);
                break;
            case "setLightScene":
                devices.setLightScene(context, json, restricted);
                break;
            case "runLightScene":
                devices.runLightScene(context, json);
                break;
            case "setLightAlarm":
                devices.setLightAlarm(context, json);
                break;
            case "runLightAlarm":
                devices.runLightAlarm(context, json);
                break;
            case "setThing":
                devices.setThing(context, json);
                break;
            case "setThings":
                devices.setThings(context, json);
                break;
            case "setThingDimOffset":
                devices.setThingDimOffset(context, json);
                break;
            case "setGroupThing":
                devices.setGroupThing(context, json);
                break;
            case "setGroupThingName":
                devices.setGroupThingName(context, query);
                break;
            case "setThingToNewGroupThing":
                devices.setThingToNewGroupThing(context, query);
                break;
            case "setThingToGroupThing":
                devices.setThingToGroupThing(context, query);
                break;
            case "setNewGroupThingName":
                devices.setNewGroupThingName(context, query);
                break;
            case "setAddHueBridge":
            case "setRemoveHueBridge":
                // the bridge paired on the Hue screen is kept in myAddOns (the screen and the
                // whitelist check use the first in the order); a removal clears them
                synchronized (AppDataStore.class) {
                    MasterData md = AppDataStore.load(context);
                    HueBridge bridge = new Gson().fromJson(json, HueBridge.class);
                    // A removal clears every bridge whatever the JSON names, emptying both the map
                    // and the order list.
                    if (request.equals("setRemoveHueBridge")) {
                        md.myAddOns.hueBridges.clear();
                        md.myAddOns.hueBridgesOrder.clear();
                    } else if (bridge != null) {
                        md.myAddOns.hueBridges.put(bridge.id, bridge);
                        // Adding an id already present replaces the bridge and keeps its place in
                        // the order.
                        if (!md.myAddOns.hueBridgesOrder.contains(bridge.id)) md.myAddOns.hueBridgesOrder.add(bridge.id);
                    }
                    // The whole myAddOns section is written, and the UI is told while the same
                    // lock is held.
                    AppDataStore.saveSection(context, "myAddOns", md.myAddOns);
                    ActivityNotifier.getInstance(context).notifyChange(md, request);
                }
                break;
            case "setMonitor":
                // the monitor saved in the editor is stored under its id; a blank name deletes it
                synchronized (AppDataStore.class) {
                    MasterData md = AppDataStore.load(context);
                    MonitorData monitor = new Gson().fromJson(json, MonitorData.class);
                    // A null or empty name removes the id from both the map and the order; an
                    // unknown id changes nothing but is still saved.
                    if (monitor.name == null || monitor.name.isEmpty()) {
                        md.myMonitors.monitors.remove(monitor.id);
                        md.myMonitors.monitorsOrder.remove(monitor.id);
                    } else {
                        md.myMonitors.monitors.put(monitor.id, monitor);
                        // Re-saving an existing monitor replaces it and keeps its place in the
                        // order.
                        if (!md.myMonitors.monitorsOrder.contains(monitor.id)) md.myMonitors.monitorsOrder.add(monitor.id);
                    }
                    // Only the myMonitors section is stored; ConfigSaver's event sets see the
                    // change at their next update, which reloads the data.
                    ConfigSaver.getInstance().saveMonitors(context, md);
                    ActivityNotifier.getInstance(context).notifyChange(md, request);
                }
                break;
            default:
                // Unknown names return false, which onReceive's task logs.
                return false;
        }
        return true;
    }
}
