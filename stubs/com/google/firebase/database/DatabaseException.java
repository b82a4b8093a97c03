/*
 * Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database): a bad
 * path, a write to a read-only location or a value that does not convert.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
