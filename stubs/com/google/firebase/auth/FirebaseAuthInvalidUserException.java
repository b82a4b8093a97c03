/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException (Firebase Authentication): no account for the e-mail address.
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
