/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a received
 * message, read from the intent extras it came in (see FirebaseMessagingService).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    static final String KEY_TITLE = "gcm.notification.title";
    static final String KEY_BODY = "gcm.notification.body";
    static final String KEY_MESSAGE_ID = "google.message_id";

    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Notification getNotification() {
        if (extras.getString(KEY_TITLE) == null && extras.getString(KEY_BODY) == null) return null;
        return new Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY));
    }

    /** The data part: every extra that is not the notification or the message id. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) data.put(key, extras.getString(key));
        }
        return data;
    }

    public String getMessageId() {
        return extras.getString(KEY_MESSAGE_ID);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
