/*
 * Turns incoming Firebase Cloud Messaging messages into tappable notifications that open
 * ActivityMain, and records refreshed registration tokens. onMessageReceived builds a notification
 * only when the message carries a notification payload, copying its title and body plus selected
 * data pairs into the launch intent. The data pairs are then read again just for a debug log.
 * onNewToken stores each token in FirebaseComms.fcmToken and forwards it through
 * AppUtils.sendFcmToken only while MasterStore.appState equals 5.
 */
package com.renrilin.advantage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/*
 * Firebase cloud messaging service
 */
public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final String TAG = FirebaseNotificationService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String channel_id = getString(R.string.notification_channel_id_firebase_cloud_messaging);
        String channelname = getString(R.string.notification_channel_id_firebase_cloud_messaging_name);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Data-only messages skip this block entirely and produce no notification, only the log
        // line below.
        if (manager != null && remoteMessage.getNotification() != null) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(this, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // get notification message & title from the notification
            String notificationMessage = remoteMessage.getNotification().getBody();
            String notificationTitle = remoteMessage.getNotification().getTitle();
            // Both strings must be present for either to be attached, so the intent never carries
            // a title without its message.
            if (notificationMessage != null && notificationTitle != null) {
                intent.putExtra("notificationMessage", notificationMessage);
                intent.putExtra("notificationTitle", notificationTitle);
            }
            // get data from data key/value pairs
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                String phoneNumber = data.get("phoneNumber");
                if (phoneNumber != null) {
                    intent.putExtra("phoneNumber", phoneNumber);
                }
                String packageNameToOpen = data.get("appPackageNameToOpen");
                if (packageNameToOpen != null) {
                    intent.putExtra("appPackageNameToOpen", packageNameToOpen);
                }
            }

            // A seconds-resolution timestamp serves as both the PendingIntent request code and the
            // notification id. Its largest value, 1231235959, stays below Integer.MAX_VALUE, and a
            // leading zero month just drops, so "0102030405" becomes 102030405. Messages arriving
            // within the same second share the value.
            int requestCode = Integer.parseInt(new SimpleDateFormat("MMddHHmmss", Locale.US).format(new Date()));
            // FLAG_IMMUTABLE: API 31+ targets throw without a mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id);
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setContentTitle(remoteMessage.getNotification().getTitle());
            builder.setContentText(remoteMessage.getNotification().getBody());
            builder.setAutoCancel(true);
            builder.setSound(soundUri);
            builder.setContentIntent(pendingIntent);
            // Channels exist only from Android O; below that the builder's channel id is ignored.
            // Creating a channel whose id already exists leaves the user's settings for it intact.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channel_id, channelname, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            // The notification is keyed by message id plus request code, so messages with
            // different ids show as separate notifications.
            manager.notify(remoteMessage.getMessageId(), requestCode, builder.build());
        }

        // check for notifications contained within messages
        Map<String, String> data = remoteMessage.getData();
        // The data pairs are read again whether or not a notification was shown; only messages
        // with a notificationMessage entry are logged.
        if (data != null) {
            String notificationMessage = data.get("notificationMessage");
            String notificationTitle = data.get("notificationTitle");
            String phoneNumber = data.get("phoneNumber");
            String uid = data.get("uid");
            String packageNameToOpen = data.get("appPackageNameToOpen");
            if (notificationMessage != null) {
                Log.d(TAG, "DBG Remote message - Title: " + notificationTitle + ", message: " + notificationMessage + ", phone number: " + phoneNumber + ", uid: " + uid + ", app: " + packageNameToOpen);
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        FirebaseComms.fcmToken.set(s);  // save the latest token
        // In every other app state sending is skipped, and the token stored above is the only
        // place it is kept.
        if (MasterStore.appState.get() == 5) {
            // token changed - send it on when the app state allows
            AppUtils.sendFcmToken(getApplicationContext());
        }
    }
}
