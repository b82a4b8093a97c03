/*
 * Parses one message received from an aircon system on a worker thread and routes it by its
 * content. JSON messages, recognised by a leading brace, go to MasterStore, and CAN messages are
 * dropped. Anything else must be XML carrying the iZS10.3 tag and a request string. Authenticated
 * login replies start a SystemRequestTask on a new thread to fetch system data, and getSystemData
 * replies either redirect the UI for wall-screen or Zone10 systems or are handed to the shared
 * DataStore. Access to MasterStore and AppDataStore is serialised by locking on their classes.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.DataStore;
import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.packages.LogWriter;
import com.renrilin.advantage.state.MasterStore;

import java.lang.ref.WeakReference;

// Runnable used to parse data (JSON or XML) returned from the aircon system
public class ParseDataRunnable implements Runnable {

    /**
     * Held weakly, so a queued parse does not by itself keep the context reachable; get() can then
     * return null, which the login and getSystemData paths check before use.
     */
    private WeakReference<Context> contextRef;

    private byte[] rawData;
    private AirconSystem aircon;
    /**
     * Shared by all instances and filled lazily from DataStore.getInstance by whichever of setData
     * or the package constructors runs first.
     */
    private static DataStore sharedDataStore;
    private static final String LOG_TAG = ParseDataRunnable.class.getName();
    /**
     * Only the public constructor sets isSecure and only the four-argument constructor sets
     * isLocal; both are read only on the JSON path.
     */
    private  boolean isSecure = false;
    private  boolean isLocal = false;
    // constructor
     public ParseDataRunnable(boolean secure) {
         isSecure = secure;
     }

    /**
     * Clearing aircon means a run after setData passes no IP address for JSON messages and skips
     * both the login follow-up and the mac fallback.
     */
    public void setData(Context context, byte[] data) {
        contextRef = new WeakReference<>(context);
        rawData = data;
        aircon = null;
         if(sharedDataStore  == null) {
             sharedDataStore = DataStore.getInstance();
         }
    }

    @Override
    public void run() {

        // Two bytes or fewer are rejected before any parsing is attempted.
        if (rawData == null || rawData.length <= 2) {                   // just check for malformed data EARLY
            Log.e(LOG_TAG, "Invalid string received");
            return;
        }

        Log.v(LOG_TAG, "RunnableParseData running.");
        XmlParser xmlParser = new XmlParser();
        boolean dataChanged = false;
        // JSON handling, CAN filtering and the dataChanged read all happen under the MasterStore
        // class lock, the same lock the Zone10 branch takes to write the system type.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (rawData[0] == '{') {
                // json message
                String ipAddress = null;
                if(aircon != null) {
                    ipAddress = aircon.ipAddress;
                }
                String json = new String(rawData);
                try {
                    masterStore.onAirconJsonReceived(contextRef.get(), json, ipAddress, isLocal,isSecure);
                } catch (ClassCastException e) {
                    AppUtils.logException(e, json );
                }
                return;
            } else if (xmlParser.indexOfGetCan(rawData) != -1) {
                Log.v(LOG_TAG, "DBG rxed CAN=" + new String(rawData) + ".");
                return; // CAN messages are ignored here
            }
             // The flag is copied while locked and checked later to skip getSystemData replies
             // while local data is being changed.
             dataChanged = masterStore.dataChanged;
        }



        // Messages without the tag go to the app_error log and stop here, as do those without a
        // request string just below.
        if (!xmlParser.hasTag(rawData, "iZS10.3".getBytes())) {
            Log.d(LOG_TAG, "XML failed - no start and stop tags " + new String(rawData));
            LogWriter.getInstance().writeLog("app_error", new String(rawData));
            return;
        }

        // Check for request string
        String request = null;
        try {
            request = xmlParser.getString(rawData, "request".getBytes());
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e,"XML failed - no request string");
        }
        if (request == null) {
            Log.d(LOG_TAG, "XML failed - no request string");
            LogWriter.getInstance().writeLog("app_error", new String(rawData));
            return;
        }


        // Only messages that passed both the tag and request checks reach the regular app log.
        LogWriter.getInstance().writeLog("app", new String(rawData));

        String mac = null;
        try {
            mac = xmlParser.getString(rawData, "mac".getBytes());
        } catch (IllegalArgumentException e) {
            AppUtils.reportException(e, "RunnableParseData - XML - failed to parse mac");
        }

        Integer authenticated = null;
        try {
            authenticated = xmlParser.getInteger(rawData, "authenticated".getBytes());
        } catch (IllegalArgumentException e) {
            AppUtils.reportException(e, "RunnableParseData - XML - failed to parse mac");
        }

        // An explicit authenticated value of 0 ends processing. If the mac is also missing and the
        // aircon is known, its IP address is stored as the mac. A missing authenticated value does
        // not stop here.
        if (authenticated != null && authenticated == 0) {
            if(mac == null) {
                Log.d(LOG_TAG, "XML failed - no mac address - most probably a myair1");
                if (aircon != null) {
                    aircon.macAddress = aircon.ipAddress;
                }
            }
            return;
        }

        if (request.contains("login")) {
            // The follow-up targets the same IP address through a fresh scan request on port 80
            // and runs on its own thread, so this runnable does not wait for it.
            if ((authenticated != null) && (authenticated == 1) && (aircon != null)) {
                Log.d(LOG_TAG, "Got login authentication, sending getSystemData request to " + aircon.ipAddress);
                AirconSystem aircon_authenticated = AirconSystem.dataHttpRequestScan(aircon.ipAddress);
                aircon_authenticated.port = "80";           // on this pass we want the data, so port 80
                Context context = contextRef.get();
                if (context != null) {
                    SystemRequestTask srt = new SystemRequestTask(context, aircon_authenticated,4500,false);
                    new Thread(srt).start();
                }
            }
        } else if (request.contains("getSystemData") && !dataChanged) {  // not applied while local data is being changed
            Log.d(LOG_TAG, "Received getSystemData XML: " + (new String(rawData)));

            // Get system type
            Integer type = null;
            try {
                type = xmlParser.getInteger(rawData, "type".getBytes());
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e,"RunnableParseData - XML - Failed to parse system type");
            }

            if (type == null) {
                return;
            }
            Context context = contextRef.get();
            if (context ==  null)
                return;

            // Types 13 to 18 are wall screen systems; the update screen is shown only when the
            // context is an ActivityMain, and parsing stops either way.
            if( type == 13 || type == 14 || type == 15 || type == 16 || type == 17 || type == 18 ){
                // a wall screen system

                if(context instanceof ActivityMain) {
                    // alert saying the app on the wall screen needs updating
                    AppUtils.forwardToMain((ActivityMain) context, "FragmentUpdateWallScreen", 0, "xml");
                }
                return;
            }
            if (type == 10) {
                // Zone10 system - switch to the zone10bw app if installed, otherwise show the incompatible screen

                ActivityMain activityMain = (ActivityMain) ActivityMain.activityRef.get();
                if (activityMain == null) return;

                PackageManager packageManager = activityMain.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage("com.renrilin.advantage.zone10bw");
                // Switches apps only when the zone10bw launch intent exists and this package name
                // contains zone10. From Lollipop on, finishAndRemoveTask also drops the task,
                // while older versions just finish.
                if (intent != null && ActivityMain.getAppPackageName().contains("zone10")) {
                    activityMain.startActivity(intent);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        activityMain.finishAndRemoveTask();
                    } else {
                        activityMain.finish();
                    }
                } else {

                    // Otherwise the system type is recorded as zone10 under the MasterStore lock
                    // before the incompatible screen is shown.
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        masterStore.masterData.system.sysType = "zone10";
                    }
                    AppUtils.forwardToMain(activityMain, "FragmentInCompatible", 0);

                }

                return;
            }

            // Every other type reloads MasterData and hands it, with the raw XML, to the shared
            // DataStore, holding the AppDataStore class lock for both steps.
            synchronized (AppDataStore.class) {
                MasterData masterDataForUpdate = AppDataStore.load(context);
                sharedDataStore.handleXml(context, masterDataForUpdate, request, rawData);
            }
        } else {
             Log.d(LOG_TAG, "Request : " + request + " do not know what to do with it!");
         }

    }


    /**
     * Constructor for messages tied to an aircon; its IP address feeds the JSON path, the login
     * follow-up and the mac fallback.
     */
    ParseDataRunnable(Context context, byte[] data, AirconSystem _aircon) {
        contextRef = new WeakReference<>(context);
        rawData = data;
        aircon = _aircon;
        if(sharedDataStore  == null) {
            sharedDataStore = DataStore.getInstance();
        }
    }


    /**
     * Same as the three-argument form but also records whether the message arrived locally, which
     * only the JSON path reads.
     */
    ParseDataRunnable(Context context, byte[] data, AirconSystem _aircon, boolean local) {
        this(context, data, _aircon);
        isLocal = local;
        if(sharedDataStore  == null) {
            sharedDataStore = DataStore.getInstance();
        }
    }

}
