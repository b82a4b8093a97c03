/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the signed-in account.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
