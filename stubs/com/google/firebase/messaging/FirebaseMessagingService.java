/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
 * pushes sent through Google's servers; no registry here serves it). A message for a token is
 * delivered as on a device: the install's service with the MESSAGING_EVENT intent filter is
 * started with the message in the intent, and onStartCommand hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Sends a message to the install holding the token; false when no install holds it. */
    public static boolean deliver(String token, String title, String body, Map<String, String> data) {
        Context context = FirebaseInstanceId.installFor(token);
        if (context == null) return false;
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        intent.putExtra(RemoteMessage.KEY_TITLE, title);
        intent.putExtra(RemoteMessage.KEY_BODY, body);
        intent.putExtra(RemoteMessage.KEY_MESSAGE_ID, token.substring(0, 8) + System.nanoTime());
        return context.startService(intent) != null;
    }
}
