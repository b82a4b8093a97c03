package com.renrilin.advantage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The host's part for the remote-access tests: installed packages, Firebase start-up, running the app's services. */
abstract class RemoteTestBase {
    static final String SYSTEM = "{\"aircons\":{\"ac1\":{\"info\":{\"name\":\"AC\",\"noOfZones\":1,\"state\":\"off\","
            + "\"mode\":\"cool\",\"setTemp\":24.0,\"uid\":\"01000\"},\"zones\":{\"z01\":{\"name\":\"Lounge\",\"number\":1,"
            + "\"state\":\"open\",\"value\":50,\"setTemp\":24.0}}}},\"system\":{\"name\":\"Home\",\"noOfAircons\":1,"
            + "\"mid\":\"01000\",\"myAppRev\":\"15.834\",\"hasAircons\":true,\"sysType\":\"zone10e\",\"drawLightsTab\":false,\"drawThingsTab\":false%s}}";
    final Context ctx = RuntimeEnvironment.getApplication();
    ActivityController<ActivityMain> activity;
    ServiceController<FirebaseComms> service;

    /** Starts the device: Play services (and on the wall tablet the companion service) installed, Firebase initialised. */
    void device(boolean wallTablet) {
        FirebaseApp.initializeApp(ctx);
        synchronized (FirebaseComms.logEntries) {   // a new process starts with an empty log
            FirebaseComms.logEntries.clear();
        }
        shadowOf(ctx.getPackageManager()).installPackage(AppRunner.packageInfo("com.google.android.gms"));
        if (wallTablet) shadowOf(ctx.getPackageManager()).installPackage(AppRunner.packageInfo("com.renrilin.advantage.aaservice"));
        HardwareDetector.resetCache();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs the FirebaseComms service the app asked to start, as the system would. */
    FirebaseComms runStartedService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(FirebaseComms.class.getName()));
        if (intent == null) return null;
        service = Robolectric.buildService(FirebaseComms.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    /** Runs the app until the condition holds (at most 10 s of its time). */
    void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int t = 0; t < 100 && !condition.call(); t++) run(100);
    }

    /** Waits until the service has signed in and its account has settled; returns its uid. */
    String signedIn() throws Exception {
        until(() -> !FirebaseComms.userId.get().isEmpty());
        run(3000);
        until(() -> FirebaseAuth.getInstance().getCurrentUser() != null
                && FirebaseComms.userId.get().equals(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        return FirebaseComms.userId.get();
    }

    Object read(String path) throws InterruptedException {
        return read(FirebaseDatabase.getInstance(), path);
    }

    Object read(FirebaseDatabase db, String path) throws InterruptedException {
        final Object[] out = new Object[1];
        db.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(Object.class); }
            public void onCancelled(DatabaseError e) { }
        });
        run(100);
        return out[0];
    }

    /** Whether a shown text view of the activity reads the text. */
    static boolean shows(android.app.Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    static boolean shows(android.view.View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static String path(String base, String uid) {
        return base + "/" + uid.charAt(0) + "/" + uid;
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (activity != null) activity.pause().stop().destroy();
        HardwareDetector.resetCache();   // the next test's device may differ
    }
}
