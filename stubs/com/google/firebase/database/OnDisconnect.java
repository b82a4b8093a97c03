/*
 * Stand-in for com.google.firebase.database.OnDisconnect (Firebase Realtime Database): a write the
 * server makes when this client's connection drops. The in-process connection of the stand-in only
 * ends with the process, so the write is accepted and never becomes due.
 */
package com.google.firebase.database;

public class OnDisconnect {

    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setValue(Object value, DatabaseReference.CompletionListener listener) {
        ref.database.postCompletion(listener, ref);
    }
}
