package com.renrilin.advantage.can;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The VAMS detection (operation) mode, 1 or 2, stored by the app as its operation mode. Mode 2
 * turns on the VAMS handling of zone warnings.
 */
public class FeatureGate {
    public static final AtomicInteger vamsDetectionMode = new AtomicInteger(1);
    /**
     * The same setting under the name the app stores it by.
     */
    public static final AtomicInteger operationMode = vamsDetectionMode;

    public static boolean isEnabled() {
        return vamsDetectionMode.get() == 2;
    }

    public static String getStatusMessage() {
        return isEnabled() ? "Detection mode " + vamsDetectionMode.get() + " is on" : "";
    }
}
