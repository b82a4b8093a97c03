/*
 * Receives replies from the companion service as broadcasts and feeds them into the app's data
 * stores. Nothing is processed in demo builds. If the main activity has not been created, the app
 * is launched and the reply is dropped. Otherwise the work is queued on one worker thread. There,
 * a system-data reply starting with '{' is parsed as JSON by a shared ParseDataRunnable. A reply
 * starting with '<' for one of the listed requests goes to DataStore.handleXml under the
 * AppDataStore class lock.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.AppStatus;
import com.renrilin.advantage.can.DataStore;
import com.renrilin.advantage.model.MasterData;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ReceiverDataUartOld extends BroadcastReceiver {
    private static final String TAG = ReceiverDataUartOld.class.getSimpleName();
    /**
     * One instance is reused for every message; the single-thread executor keeps setData and run
     * of different messages from overlapping.
     */
    private static final ParseDataRunnable messageHandler = new ParseDataRunnable(true);

    // The tasks will be created and run one at a time on a Worker Thread
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (HardwareDetector.isDemoBuild(context)) {
            return;
        }

        // created is checked while holding its own lock.
        synchronized (ActivityMain.created) {
            if (!ActivityMain.created.get()) {
                final Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch_intent != null) {
                    // NEW_TASK is required to start an activity from a receiver's context.
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of
                    // stacking a new one.
                    launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launch_intent.setPackage(null);
                    // Start the Activity
                    context.startActivity(launch_intent);

                }
                // The message that triggered the launch is not processed; later ones are, once
                // created is true.
                return;
            }
        }

        // Queuing lets onReceive return quickly and handles messages one at a time in arrival
        // order.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                String request = intent.getStringExtra("com.renrilin.advantage.GET_DATA_REQUEST");

                if (request == null) {
                    Log.w(TAG, "Warning empty get_data_request from aaService received");
                    return;
                }

                byte[] data = intent.getByteArrayExtra("com.renrilin.advantage.MESSAGE_FROM_CB");

                if (data == null) {
                    Log.w(TAG, "Warning empty message from aaService received - " + request);
                    return;
                }

                switch (request) {
                    // dataReceived records whether the last system-data reply started like JSON.
                    case "getSystemData":
                        AppStatus appStatus = AppStatus.getInstance(context);
                        if (data[0] == '{') { // check if valid JSon here
                            appStatus.
                                    dataReceived.set(true);
                            messageHandler.setData(context, data);
                            messageHandler.run(); // this is executed in executors worker thread
                        } else {
                            appStatus.
                                    dataReceived.set(false);
                        }
                    // getSystemData has no break of its own, so it falls into this shared break
                    // and on to the XML check. A JSON reply starts with '{' and skips that check,
                    // while a reply starting with '<' is passed to handleXml.
                    case "getZoneData?zone=1":
                    case "getZoneData?zone=2":
                    case "getZoneData?zone=3":
                    case "getZoneData?zone=4":
                    case "getZoneData?zone=5":
                    case "getZoneData?zone=6":
                    case "getZoneData?zone=7":
                    case "getZoneData?zone=8":
                    case "getZoneData?zone=9":
                    case "getZoneData?zone=10":
                    case "getScheduleData?schedule=1":
                    case "getScheduleData?schedule=2":
                    case "getScheduleData?schedule=3":
                    case "getScheduleData?schedule=4":
                    case "getScheduleData?schedule=5":
                    case "getClock":
                        break;
                    // Any other request name, such as zone 11 or schedule 6, is ignored.
                    default:
                        return;
                }

                // Only data whose first byte is '<' is treated as XML; other replies to these
                // requests are dropped without a log.
                if (data[0] == '<') {
                    Log.d(TAG, "XML message received " + request);
                    // synchronised with other writers of the master data
                    synchronized (AppDataStore.class) {

                        // Loading and updating inside one lock keeps this read and write together
                        // with respect to other writers that take the same lock.
                        MasterData masterData = AppDataStore.load(context);

                        // updates master data objects in here
                        DataStore.getInstance().handleXml(context, masterData, request, data);
                    }
                }
            }
        });
    }
}
