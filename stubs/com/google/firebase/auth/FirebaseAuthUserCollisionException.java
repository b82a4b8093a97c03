/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase Authentication): an account with the e-mail address exists already.
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
