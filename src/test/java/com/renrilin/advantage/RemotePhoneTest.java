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
import com.google.gson.Gson;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.state.MasterStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemotePhoneTest {
    static final String TABLET = "TABLETUID000000000000000000B";
    Context ctx;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ctx = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(ctx);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.gms";
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        HardwareDetector.resetCache();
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
    public void phoneReadsTabletDataAndSendsCommands() throws Exception {
        SystemInfo sys = new SystemInfo();
        sys.name = "Home"; sys.mid = "01000"; sys.rid = TABLET; sys.myAppRev = "15.834";
        RemoteSystemStore.getInstance(ctx).storeDataSystem(ctx, "192.0.2.50", sys);
        ActivityController<ActivityMain> ac = Robolectric.buildActivity(ActivityMain.class).setup();
        run(3000);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("SVC " + svc);
        while (svc != null && !svc.getComponent().getClassName().endsWith("FirebaseComms")) svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FirebaseComms.class, svc).create().startCommand(0, 1);
        run(5000);
        String me = FirebaseComms.userId.get();
        System.out.println("ME " + me + " state " + MasterStore.appState.get());
        String json = "{\"online\":true,\"aircons\":{\"ac1\":{\"info\":{\"name\":\"AC\",\"noOfZones\":1,\"state\":\"off\",\"mode\":\"cool\",\"setTemp\":24.0,\"uid\":\"01000\"},"
            + "\"zones\":{\"z01\":{\"name\":\"Lounge\",\"number\":1,\"state\":\"open\",\"value\":50,\"setTemp\":24.0}}}},"
            + "\"system\":{\"name\":\"Home\",\"noOfAircons\":1,\"mid\":\"01000\",\"rid\":\"" + TABLET + "\",\"myAppRev\":\"15.834\",\"hasAircons\":true,\"sysType\":\"MyAir5\",\"deviceIdsV2\":{\"" + me + "\":\"TOKEN1\"}}}";
        FirebaseDatabase.getInstance().getReference("data/T/" + TABLET).setValue(new Gson().fromJson(json, Map.class));
        run(15000);
        System.out.println("STATE " + MasterStore.appState.get() + " screen " + BaseActivity.statusText.get());
        synchronized (MasterStore.class) { System.out.println("AC " + MasterStore.getInstance().masterData.aircons.keySet()); }
        AppUtils.sendRequest(ctx, "setAircon", "json={\"ac1\":{\"info\":{\"state\":\"on\"}}}");
        run(500);
        System.out.println("CMDS " + read("commands"));
    }
}
