/*
 * Deletes each pin returned by the expiry query, issuing one removeValue() per child against the
 * root reference held by ExpiryRequestCallback. The expiry period and server time are only logged.
 */
package com.renrilin.advantage;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class CleanupListener implements ValueEventListener {

    final ExpiryTimeCallback expiryTimeCallback;
    // server time received from getTime
    final long expiry;

    CleanupListener(ExpiryTimeCallback expiryTimeCallback, long expiry) {
        this.expiryTimeCallback = expiryTimeCallback;
        this.expiry = expiry;
    }

    /**
     * The snapshot is the "pins" node, so its key plus each child key rebuilds the path
     * pins/<code> from the root. Removals are issued without waiting for them to complete, and the
     * success line is logged as each one is issued.
     */
    @Override
    public void onDataChange(DataSnapshot _dataSnapshot) {
        for(DataSnapshot dataSnapshot2: _dataSnapshot.getChildren()) {
            expiryTimeCallback.expiryRequestCallback.database.child(_dataSnapshot.getKey()).child(dataSnapshot2.getKey()).removeValue();

            Log.d(AccountLinkingFragment.getLogTag(), "onSuccess: cleanup success!! " + dataSnapshot2.getKey() + "");

        }
        Log.d(AccountLinkingFragment.getLogTag(), "onSuccess: cleanup success!! Expiry: " + expiryTimeCallback.serverTime );
        Log.d(AccountLinkingFragment.getLogTag(), "onSuccess: cleanup success!! Server Timestamp" + expiry);

    }

    @Override
    public void onCancelled(DatabaseError _databaseError) {

    }
}
