/*
 * Application subclass that enables MultiDex and keeps a static application Context for code that
 * has no Context of its own.
 */
package com.renrilin.advantage;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class MyApp extends Application {

    /**
     * Null until onCreate runs, so getAppContext returns null before that.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // this is called when the application starts up
        appContext = getApplicationContext();
    }
}
