/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication): an e-mail and
 * password to re-authenticate with.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
