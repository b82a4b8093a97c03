package com.renrilin.advantage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renrilin.advantage.state.MasterStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RemoteWallTest {
    static final String PHONE = "PHONEUID0000000000000000000A";
    static final String SYSTEM = "{\"aircons\":{\"ac1\":{\"info\":{\"name\":\"AC\",\"noOfZones\":1,\"state\":\"off\",\"mode\":\"cool\",\"setTemp\":24.0,\"uid\":\"01000\"},"
            + "\"zones\":{\"z01\":{\"name\":\"Lounge\",\"number\":1,\"state\":\"open\",\"value\":50,\"setTemp\":24.0}}}},"
            + "\"system\":{\"name\":\"Home\",\"noOfAircons\":1,\"mid\":\"01000\",\"myAppRev\":\"15.834\",\"hasAircons\":true,\"deviceIds\":[\"" + PHONE + "\"],\"deviceIdsV2\":{\"" + PHONE + "\":\"TOKEN1\"}}}";

    Context ctx;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ctx = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(ctx);
        for (String p : new String[]{"com.google.android.gms", "com.renrilin.advantage.aaservice"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            shadowOf(ctx.getPackageManager()).installPackage(pi);
        }
        HardwareDetector.resetCache();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
    }

    void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    Object read(String path) throws InterruptedException {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(Object.class); }
            public void onCancelled(DatabaseError e) { }
        });
        run(200);
        return out[0];
    }

    @Test
    public void tabletPushesItsDataAndRunsCommands() throws Exception {
        Robolectric.buildActivity(ActivityMain.class).setup();
        run(1000);
        ctx.sendBroadcast(new Intent("com.renrilin.advantage.MESSAGE_FROM_CB")
                .putExtra("com.renrilin.advantage.GET_DATA_REQUEST", "getSystemData")
                .putExtra("com.renrilin.advantage.MESSAGE_FROM_CB", SYSTEM.getBytes()));
        run(3000);
        System.out.println("STATE " + MasterStore.appState.get());
        Intent svc;
        do { svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); } while (svc != null && !svc.getComponent().getClassName().endsWith("FirebaseComms"));
        Robolectric.buildService(FirebaseComms.class, svc).create().startCommand(0, 1);
        run(8000);
        String uid = FirebaseComms.userId.get();
        String base = "data/" + uid.charAt(0) + "/" + uid;
        System.out.println("DATA " + read(base));
        System.out.println("TSPIDLIST " + read("tspidList/" + uid.charAt(0) + "/" + uid));
        FirebaseDatabase.getInstance().getReference("commands/" + uid.charAt(0) + "/" + uid + "/" + PHONE).push().setValue("setAircon?json={\"ac1\":{\"info\":{\"state\":\"on\"}}}");
        run(1000);
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) System.out.println("BCAST " + i.getAction() + " " + i.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB"));
        System.out.println("CMDS " + read("commands"));
    }
}
