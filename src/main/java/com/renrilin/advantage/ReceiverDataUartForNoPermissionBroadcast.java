package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrilin.advantage.can.AppSettings;
import com.renrilin.advantage.can.CanSender;
import com.renrilin.advantage.can.MessageDecoder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/*
 * Receives messages from the aaService, decodes them and passes them
 * on according to the request type.
 *
 * If the app gets this intent but has not been started yet, it starts the app instead.
 */
public class ReceiverDataUartForNoPermissionBroadcast extends BroadcastReceiver {
    private static final String TAG = ReceiverDataUartForNoPermissionBroadcast.class.getSimpleName();

    private static final Executor executor = Executors.newSingleThreadExecutor(); // use the same/single thread of execution here for each new intent received

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // ignore the intent in demo mode or when aaConfig is present
        if (HardwareDetector.isDemoBuild(context)) { return; }
        if (HardwareDetector.isAaconfigPresent(context)) { return; }

        synchronized (ActivityMain.created) {
            if (!ActivityMain.created.get()) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.setPackage(null);
                    context.startActivity(launchIntent);
                }
                return;
            }
        }

        // decode the message(s) received here
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // determine who the message is destined for
                String getDataRequest = intent.getStringExtra("com.renrilin.advantage.GET_DATA_REQUEST");

                if (getDataRequest == null) {
                    Log.w(TAG,"Warning empty get_data_request from aaService received");
                    return;
                }

                byte[] msgToCb = intent.getByteArrayExtra("com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST");
                if (msgToCb == null || msgToCb.length == 0) {
                    Log.w(TAG,"Warning empty message from aaService received");
                    return;
                }
                MessageDecoder decoderObj = new MessageDecoder();
                byte[] decodedMessage = decoderObj.decode(msgToCb);
                if (decodedMessage == null) {
                    AppUtils.reportException(new RuntimeException("ReceiverDataUartForNoPermissionBroadcast - error decoding incoming uart message - decodedBytes is null or length is 0"));
                    return;
                }
                String jsonString = new String(decodedMessage);

                switch (getDataRequest) {
                    case "aaServiceInfo": {
                        Log.v(TAG, "aaServiceInfo received message " + jsonString);
                        // pass the service info on to the app settings
                        AppSettings.getInstance(context).processServiceInfo(context, jsonString);
                        break;
                    }
                    case "rawCan": {
                        // pass the raw CAN message on
                        CanSender.getInstance().sendRawCan(context, jsonString);
                        break;
                    }
                    case "backupMessage": {
                        Log.v(TAG, "backupMessage received message " + jsonString);
                        AppSettings.getInstance(context).processBackupMessage(context, jsonString);
                        break;
                    }
                }
            }
        });
    }
}
