/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, tokens issued by a
 * server so that messages reach this install; no registry here serves it). A random token per
 * install, kept in the app's own preferences until deleteInstanceId; the messaging stand-in finds
 * an install by its token through installFor.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";
    private static final Map<String, Context> installs = new HashMap<>();

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app.getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult(token()));
        return source.getTask();
    }

    /** Forgets this install's token; the next getInstanceId issues a new one. */
    public void deleteInstanceId() throws java.io.IOException {
        synchronized (installs) {
            installs.remove(prefs().getString(KEY_TOKEN, ""));
            prefs().edit().remove(KEY_TOKEN).commit();
        }
    }

    private String token() {
        synchronized (installs) {
            String token = prefs().getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) sb.append(String.format("%02x", b));
                token = sb.toString();
                prefs().edit().putString(KEY_TOKEN, token).commit();
            }
            installs.put(token, context);
            return token;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The install that holds a token, or null (used by the messaging stand-in). */
    public static Context installFor(String token) {
        synchronized (installs) {
            return installs.get(token);
        }
    }
}
