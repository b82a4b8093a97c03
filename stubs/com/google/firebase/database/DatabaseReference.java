/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a
 * location in the in-memory tree of its FirebaseDatabase, with the writes the app makes.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

/**
 * A location in the shared in-memory tree; its writes apply at once and return tasks that are
 * already complete, unlike Firebase, where they complete when the server confirms the write.
 */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.parsePath(path, pathString));
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value, null);
        return done();
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, value, null);
        database.postCompletion(listener, this);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        database.write(path, null, update);
        return done();
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        database.write(path, null, update);
        database.postCompletion(listener, this);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** A child with a new key: 8 characters of time then 12 random ones, so keys sort by creation. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                key.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
                now /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            }
            for (int i = 0; i < 12; i++) key.append(PUSH_CHARS.charAt(lastRandom[i]));
        }
        return child(key.toString());
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String seg : path) sb.append('/').append(seg);
        // Unlike Firebase, which gives the location's URL, this gives the database's own
        // description followed by the path.
        return database + (sb.length() == 0 ? "/" : sb.toString());
    }
}
