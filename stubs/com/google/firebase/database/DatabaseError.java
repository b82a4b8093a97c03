/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a read
 * was cancelled or a write refused. The in-memory stand-in refuses bad paths and values by throwing
 * DatabaseException at the call, as the real client does, and has no server rules that cancel.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;
    private final String details;

    DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
