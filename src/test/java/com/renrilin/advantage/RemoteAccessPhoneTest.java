/*
 * Checks the phone's side of remote access, working on the tablet data that RemoteAccessPhoneBase
 * publishes. The phone shows that data, writes a power change as a setAircon command under
 * commands, and applies the tablet's echo only after its 12 s hold. It takes data only from a
 * tablet that is online and lists it, in either the V2 map or the older array. Otherwise it
 * broadcasts connection-issue codes: 1 when the tablet is offline and 2 when the tablet does not
 * list the phone. A new push token is sent on as a setFcmToken command. MasterStore and
 * FirebaseComms' static ids are shared by the app and the tests.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Remote access on a phone away from home: it shows the tablet's data and sends its changes as commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)   // the app's threads sleep in real time
public class RemoteAccessPhoneTest extends RemoteAccessPhoneBase {
    @Test
    public void phoneShowsTheTabletsDataAndSendsChangesAsCommands() throws Exception {
        startAwayFromHome();
        // Lounge is the one zone in SYSTEM.
        assertTrue(shows(activity.get(), "Lounge"));

        synchronized (MasterStore.class) {   // the power button's change
            // Changes power the way the UI does, under the MasterStore lock.
            MasterStore.getInstance().setAirconPower(ctx, "ac1", true);
        }
        until(() -> commands().contains("setAircon"));
        // The command carries only the changed info state, JSON-encoded in the query.
        assertTrue(commands().contains("setAircon?json={\"ac1\":{\"info\":{\"state\":\"on\"}}}"));
        // The tablet mirrors the new state back, as it would after running the command.
        FirebaseDatabase.getInstance().getReference(path("data", TABLET) + "/aircons/ac1/info/state").setValue("on");
        // 13000 ms is past the 12000 ms hold, run in 100 ms steps.
        run(13000);   // the phone holds incoming data back for 12 s after its own change
        synchronized (MasterStore.class) {
            assertEquals("on", String.valueOf(MasterStore.getInstance().masterData.aircons.get("ac1").info.state));
        }
    }

    @Test
    public void phoneTakesDataOnlyFromAnOnlineTabletThatListsIt() throws Exception {
        // Collects each issue broadcast's errorCode. A broadcast without the extra would count as
        // 0.
        final List<Integer> issues = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { issues.add(i.getIntExtra("errorCode", 0)); }
        }, new IntentFilter("com.renrilin.advantage.remoteConnectionIssueUpdate"));
        synchronized (MasterStore.class) {
            // Empties the data so that any aircon seen later can only have come from the tablet.
            MasterStore.getInstance().masterData.clear();
        }
        // Runs the service alone, with no activity.
        service = Robolectric.buildService(FirebaseComms.class).create().startCommand(0, 1);
        String me = signedIn();
        // remoteId is filled from the remembered system's rid, and it must be set before the
        // tablet's data can be followed.
        until(() -> !FirebaseComms.remoteId.get().isEmpty());

        // Offline but listing this phone should raise issue 1.
        tabletPublishes(false, ",\"deviceIdsV2\":{\"" + me + "\":\"T1\"}");
        until(() -> issues.contains(1));
        // Online but listing only another phone should raise issue 2.
        tabletPublishes(true, ",\"deviceIdsV2\":{\"SOMEONEELSE00000000000000000\":\"T2\"}");
        until(() -> issues.contains(2));
        // The TreeSet removes repeats and sorts, so repeated broadcasts still pass, while any
        // other code makes the list differ from [1, 2].
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(new java.util.TreeSet<>(issues)));
        synchronized (MasterStore.class) {
            // Neither refused publish put any data in.
            assertTrue(MasterStore.getInstance().masterData.aircons.isEmpty());
        }
        issues.clear();
        // The older form is a plain array of uids rather than a uid-to-value map.
        tabletPublishes(true, ",\"deviceIds\":[\"" + me + "\"]");   // an older tablet's list
        until(() -> {
            synchronized (MasterStore.class) {
                return MasterStore.getInstance().masterData.aircons.size() == 1;
            }
        });
        synchronized (MasterStore.class) {
            // AC is the aircon name in SYSTEM.
            assertEquals("AC", MasterStore.getInstance().masterData.aircons.get("ac1").info.name);
        }
        // An accepted publish raises no issue.
        assertTrue(issues.isEmpty());
    }

    @Test
    public void aNewPushTokenReachesTheBox() throws Exception {
        service = Robolectric.buildService(FirebaseComms.class).create().startCommand(0, 1);
        String me = signedIn();
        until(() -> !FirebaseComms.remoteId.get().isEmpty());
        MasterStore.appState.set(5);   // away from home, on the tablet's data
        // Calls the token callback directly, as the messaging library would.
        Robolectric.buildService(FirebaseNotificationService.class).create().get().onNewToken("NEWTOKEN");
        until(() -> commands().contains("NEWTOKEN"));
        // The command names both the phone's uid and its new token.
        assertTrue(commands().contains("setFcmToken?uid=" + me + "&fcmToken=NEWTOKEN"));
    }

}
