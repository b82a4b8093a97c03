package com.renrilin.advantage.can;

import android.content.Context;

import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.packages.PowerState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ramps for scenes with myTime: their lights come on gradually. Lights are staged with
 * scheduleLight and start ramping at flushCache; a light set any other way leaves its ramp
 * (schedule).
 */
public class RampV2Config extends RampConfig {
    private final Map<String, Light> staged = new LinkedHashMap<>();

    /**
     * The light's state is being set directly, so it leaves any ramp.
     */
    public synchronized void schedule(String lightId) {
        staged.remove(lightId);
        remove(lightId);
    }

    /**
     * True while the light is staged or ramping.
     */
    public synchronized boolean isScheduled(String lightId) {
        return staged.containsKey(lightId) || ramps.containsKey(lightId);
    }

    /**
     * Stages a light to ramp up to its level (full when it has none).
     */
    public synchronized void scheduleLight(Context context, Light light) {
        if (light != null && light.id != null) {
            staged.put(light.id, light);
        }
    }

    /**
     * Starts the staged ramps, each from the light's present level (from off when it is off).
     *
     * @return true when lights are ramping, so the ramp ticks must run
     */
    public boolean flushCache(Context context) {
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            synchronized (this) {
                for (Light light : staged.values()) {
                    Light stored = md.myLights.getLightData(light.id);
                    int from = (stored != null && PowerState.on.equals(stored.state) && stored.value != null) ? stored.value : 0;
                    int to = (light.value != null) ? light.value : 100;
                    ramps.put(light.id, new int[]{Math.min(from, to), to});
                }
                staged.clear();
                return !ramps.isEmpty();
            }
        }
    }
}
