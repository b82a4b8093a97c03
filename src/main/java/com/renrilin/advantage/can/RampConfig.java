package com.renrilin.advantage.can;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.packages.PowerState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lights being ramped: each tick raises a light's level by one step until it reaches its
 * target. A ramp from off to full takes periodMs, in divisor steps.
 */
public class RampConfig {
    public static final int periodMs = 10000;
    public static final int divisor = 10;
    private static final int STEP = 100 / divisor;

    /**
     * Light id to {current level, target level}.
     */
    final Map<String, int[]> ramps = new LinkedHashMap<>();

    /**
     * Stops ramping a light.
     */
    public synchronized void remove(String lightId) {
        ramps.remove(lightId);
    }

    /**
     * Moves every ramped light one step on, sending its new level.
     *
     * @return true while a light is still ramping
     */
    public boolean tick(ActivityMain activity) {
        ArrayList<Light> steps = new ArrayList<>();
        synchronized (this) {
            for (String id : new ArrayList<>(ramps.keySet())) {
                int[] ramp = ramps.get(id);
                ramp[0] = Math.min(ramp[1], ramp[0] + STEP);
                steps.add(new Light(id, null, PowerState.on));
                steps.get(steps.size() - 1).value = ramp[0];
                if (ramp[0] >= ramp[1]) {
                    ramps.remove(id);
                }
            }
        }
        for (Light step : steps) {
            DeviceCommandHandler.getInstance().applyLightState(activity, step);
        }
        synchronized (this) {
            return !ramps.isEmpty();
        }
    }
}
