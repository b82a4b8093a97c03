/*
 * First step of pin cleanup: takes the period returned by getExpireTime, then calls getTime and
 * passes the period on to ExpiryTimeCallback. It holds the root database reference that the later
 * steps use for the query and the deletions.
 */
package com.renrilin.advantage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

class ExpiryRequestCallback implements OnSuccessListener<HttpsCallableResult>{

    final DatabaseReference database;

    ExpiryRequestCallback(AccountLinkingFragment accountLinkingFragment, DatabaseReference database) {
        this.database = database;
    }

    @Override
    public void onSuccess(HttpsCallableResult httpsCallableResult) {
        // The result is read through its string form, so 300000 becomes 300000L; a non-numeric
        // result makes the Long constructor throw NumberFormatException.
        long expiry = new Long(String.valueOf(httpsCallableResult.getData()));
        FirebaseFunctions.getInstance()
                .getHttpsCallable("getTime")
                .call()
                .addOnSuccessListener(new ExpiryTimeCallback(this, expiry));
    }
}
