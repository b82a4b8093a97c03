/*
 * Polls each Hue bridge stored in myAddOns on a single background scheduler and merges the lights
 * it reports into the stored lights. The result is saved and published only when something
 * changed. Outgoing state, brightness and name changes go to every bridge as asynchronous PUTs.
 * Bridge reads run outside the AppDataStore class lock: the bridge list is copied under the lock,
 * and the lock is taken again only to merge. startSync and stopSync share the scheduler field, and
 * release shuts the scheduler down when the singleton is dropped.
 */
package com.renrilin.advantage.can;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrilin.advantage.model.HueBridge;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.packages.PowerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the lights of the Hue bridges in myAddOns in step with the wall tablet's lights (module
 * type "HUE", id = the light's unique id on the bridge) through the bridges' REST API, and sends
 * them the app's changes.
 */
public class CloudSync {
    private static final String TAG = CloudSync.class.getSimpleName();
    /**
     * This is the gap between the end of one pass and the start of the next, because startSync
     * uses a fixed delay, not a fixed rate.
     */
    private static final long SYNC_PERIOD_SECONDS = 10;
    private static final MediaType JSON = MediaType.parse("application/json");
    private static CloudSync instance;

    public enum HueDeviceType {
        HUE_LIGHT
    }

    /**
     * The four-second timeouts bound each blocking read in syncLights, so a bridge that does not
     * answer delays the rest of the pass only briefly.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).build();
    private ScheduledExecutorService scheduler;

    private CloudSync() {
    }

    public static synchronized CloudSync getInstance() {
        if (instance == null) {
            instance = new CloudSync();
        }
        return instance;
    }

    /**
     * Stops any running sync before the singleton is dropped, so the next getInstance starts with
     * no scheduler.
     */
    public static synchronized void release() {
        if (instance != null && instance.scheduler != null) {
            instance.scheduler.shutdownNow();
        }
        instance = null;
    }

    /**
     * Reads the bridges' lights every SYNC_PERIOD_SECONDS, the first time at once when asked.
     */
    public synchronized void startSync(final Context context, boolean immediately) {
        // A second start while polling is running is ignored, which keeps this instance to one
        // polling thread.
        if (scheduler != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                syncLights(appContext);
            }
        }, immediately ? 0 : SYNC_PERIOD_SECONDS, SYNC_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stopSync(Context context) {
        if (scheduler != null) {
            // shutdownNow cancels further runs and interrupts a pass in progress. Clearing the
            // field lets a later startSync create a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Sends a Hue light's state and level (10..100 % as brightness 1..254).
     */
    public void updateHueLight(MasterData md, Light light) {
        JsonObject body = new JsonObject();
        body.addProperty("on", PowerState.on.equals(light.state));
        if (light.value != null) {
            // For example, value 50 gives round(50 * 254 / 100) = 127. A value of 0 would round to
            // 0, so the floor of 1 keeps bri within 1..254.
            body.addProperty("bri", Math.max(1, Math.round(light.value * 254 / 100f)));
        }
        putToBridges(md, "/lights/" + light.idOnHueBridge + "/state", body);
    }

    public void renameHueLight(MasterData md, String idOnHueBridge, String name, HueDeviceType type) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        putToBridges(md, "/lights/" + idOnHueBridge, body);
    }

    private void putToBridges(MasterData md, String path, JsonObject body) {
        // Every bridge gets the same request, because nothing here records which bridge owns the
        // light.
        for (final HueBridge bridge : new ArrayList<>(md.myAddOns.hueBridges.values())) {
            final Request request = new Request.Builder().url(apiUrl(bridge) + path)
                    .put(RequestBody.create(JSON, body.toString())).build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.d(TAG, "Hue bridge " + bridge.ipAddress + " not reached: " + e.getMessage());
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    // The body is never read; closing the response releases its connection.
                    response.close();
                }
            });
        }
    }

    private static String apiUrl(HueBridge bridge) {
        return "http://" + bridge.ipAddress + "/api/" + bridge.userName;
    }

    /**
     * Adds the bridges' lights that are new and takes over name, state, level and reachability.
     */
    private void syncLights(Context context) {
        ArrayList<HueBridge> bridges;
        synchronized (AppDataStore.class) {
            // Only the bridge list is copied under the lock, so the network reads below do not
            // block other users of the store.
            bridges = new ArrayList<>(AppDataStore.load(context).myAddOns.hueBridges.values());
        }
        for (HueBridge bridge : bridges) {
            if (bridge.ipAddress == null || bridge.userName == null) {
                continue;
            }
            JsonObject lights;
            try (Response response = client.newCall(new Request.Builder().url(apiUrl(bridge) + "/lights").build()).execute()) {
                JsonElement element = JsonParser.parseString(response.body().string());
                if (!element.isJsonObject()) {
                    continue; // the bridge answers a list of errors when the user is not known
                }
                lights = element.getAsJsonObject();
            } catch (IOException | JsonParseException | IllegalStateException e) {
                Log.d(TAG, "Hue bridge " + bridge.ipAddress + " not read: " + e.getMessage());
                continue;
            }
            synchronized (AppDataStore.class) {
                MasterData md = AppDataStore.load(context);
                boolean changed = false;
                for (Map.Entry<String, JsonElement> entry : lights.entrySet()) {
                    JsonObject hue = entry.getValue().getAsJsonObject();
                    JsonObject state = hue.getAsJsonObject("state");
                    // Entries without a uniqueid or a state object are skipped, because the
                    // uniqueid becomes the stored light's id.
                    if (!hue.has("uniqueid") || state == null) {
                        continue;
                    }
                    Light delta = new Light(hue.get("uniqueid").getAsString(), hue.get("name").getAsString(),
                            state.get("on").getAsBoolean() ? PowerState.on : PowerState.off);
                    delta.idOnHueBridge = entry.getKey();
                    delta.moduleType = "HUE";
                    delta.reachable = state.has("reachable") && state.get("reachable").getAsBoolean();
                    // Maps brightness back to a level rounded to the nearest 10, with a floor of
                    // 10. For example, bri 127 gives 127 * 100 / 254 = 50, then / 10 = 5, rounded
                    // to 5, times 10 = 50. bri 1 gives 0, which is raised to 10.
                    delta.value = state.has("bri") ? Math.max(10, Math.round(state.get("bri").getAsInt() * 100 / 254f / 10) * 10) : null;
                    Light stored = md.myLights.getLightData(delta.id);
                    // A light the tablet does not know yet is added whole. A known light is merged
                    // through update, which reports whether anything changed.
                    if (stored == null) {
                        md.myLights.lights.put(delta.id, delta);
                        changed = true;
                    } else if (stored.update(null, delta, null)) {
                        changed = true;
                    }
                }
                if (changed) {
                    // Saved and published at most once per bridge, and only when a light was added
                    // or changed.
                    DeviceCommandHandler.getInstance().saveLightsAndNotify(context, md);
                }
            }
        }
    }
}
