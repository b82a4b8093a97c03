/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference (Cloud Functions for Firebase):
 * a named callable of FirebaseFunctions.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        return FirebaseFunctions.getInstance().run(name, data);
    }
}
