package com.renrilin.advantage.can;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Link state reported by the companion service: dataReceived tells whether its last
 * getSystemData reply was valid JSON.
 */
public class AppStatus {
    private static AppStatus instance;

    public final AtomicBoolean dataReceived = new AtomicBoolean(false);

    private AppStatus() {
    }

    public static synchronized AppStatus getInstance(Context context) {
        if (instance == null) {
            instance = new AppStatus();
        }
        return instance;
    }
}
