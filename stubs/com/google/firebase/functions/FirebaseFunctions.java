/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctions (Cloud Functions for Firebase, code
 * run on a server; no registry here serves it). The callables the app uses run in-process:
 *   getTime              the server clock, milliseconds since 1970 (a Long);
 *   getExpireTime        how long an account-linking PIN lives, in milliseconds (a Long);
 *   notificationSenderV2 sends the payload's title and message, with its other fields as data, to
 *                        each token in "tokens" through the messaging stand-in; answers the count.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFunctions {

    /** The server's lifetime of an account-linking PIN. */
    private static final long PIN_LIFETIME_MILLIS = 5 * 60 * 1000L;

    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    Task<HttpsCallableResult> run(String name, Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        switch (name) {
            case "getTime":
                source.setResult(new HttpsCallableResult(System.currentTimeMillis()));
                break;
            case "getExpireTime":
                source.setResult(new HttpsCallableResult(PIN_LIFETIME_MILLIS));
                break;
            case "notificationSenderV2":
                source.setResult(new HttpsCallableResult(sendNotification((Map<?, ?>) data)));
                break;
            default:
                source.setException(new FirebaseException("NOT_FOUND: no function " + name));
        }
        return source.getTask();
    }

    private static int sendNotification(Map<?, ?> payload) {
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<?, ?> e : payload.entrySet()) {
            if (!(e.getValue() instanceof List)) fields.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        String title = fields.remove("title");
        String message = fields.remove("message");
        // the data part carries the message too, as the app reads it from either
        fields.put("notificationTitle", title);
        fields.put("notificationMessage", message);
        int sent = 0;
        Object tokens = payload.get("tokens");
        if (tokens instanceof List) {
            for (Object token : (List<?>) tokens) {
                if (FirebaseMessagingService.deliver(String.valueOf(token), title, message, fields)) sent++;
            }
        }
        return sent;
    }
}
