/*
 * Second step of pin cleanup: once getTime returns the server time, it queries pins ordered by
 * timestamp up to the expiry cutoff and hands the result to CleanupListener.
 */
package com.renrilin.advantage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.HttpsCallableResult;

class ExpiryTimeCallback implements OnSuccessListener<HttpsCallableResult>{

    final ExpiryRequestCallback expiryRequestCallback;
    // expiry period received from getExpireTime
    final long serverTime;

    ExpiryTimeCallback(ExpiryRequestCallback expiryRequestCallback,
                              long serverTime) {
        this.expiryRequestCallback = expiryRequestCallback;
        this.serverTime = serverTime;
    }

    @Override
    public void onSuccess(HttpsCallableResult httpsCallableResult) {
        // With a server time of 1,000,000 and a period of 300,000, endAt(700,000) selects pins
        // whose timestamp is at most 700,000. The getTime result must arrive as a Long for the
        // cast.
        long serverTime = (Long) httpsCallableResult.getData();
                        expiryRequestCallback.database.child("pins").orderByChild("timestamp").endAt(serverTime - this.serverTime)
                                .addListenerForSingleValueEvent(new CleanupListener(this, serverTime));
    }
}
