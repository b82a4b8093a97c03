/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException (Firebase Authentication): the account must sign in again (the in-memory service never asks this).
 */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
