/*
 * Sets up the phone side of the remote-access tests. The phone has only Play services installed,
 * and it remembers a system called "Home" whose rid is the tablet's id, at an address where no box
 * answers. The tablet's mirrored data is written straight to the Firebase data path for that id,
 * and the phone's commands are read back from under the phone's own userId. startAwayFromHome
 * depends on setUp having run first, and commands() depends on the service having set
 * FirebaseComms.userId.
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** A phone away from home: remembers a tablet with a remote id and has no box on its network. */
abstract class RemoteAccessPhoneBase extends RemoteTestBase {
    /**
     * A 28-character id, the same length as a signed-in uid. Its first character, T, becomes the
     * shard segment in path().
     */
    static final String TABLET = "TABLETUID000000000000000000B";

    @Before
    public void setUp() {
        device(false);
        SystemInfo home = new SystemInfo();   // remembered from an earlier visit home
        home.name = "Home";
        home.mid = "01000";
        home.rid = TABLET;
        home.myAppRev = "15.834";
        RemoteSystemStore.getInstance(ctx).storeDataSystem(ctx, "192.0.2.50", home);
    }

    /** The tablet's side: its data as it mirrors it, listing the given phones. */
    void tabletPublishes(boolean online, String devices) {
        // Fills SYSTEM's %s with the rid and the given device list, then inserts the online flag
        // after the first brace. The result is, for example,
        // {"online":true,"aircons":...,"rid":"TABLET...","deviceIdsV2":{...}}.
        String json = String.format(SYSTEM, ",\"rid\":\"" + TABLET + "\"" + devices).replaceFirst("\\{", "{\"online\":" + online + ",");
        // Parsing to a Map makes Firebase store a nested tree rather than a single string.
        FirebaseDatabase.getInstance().getReference(path("data", TABLET)).setValue(new Gson().fromJson(json, Map.class));
    }

    String commands() throws InterruptedException {
        // String.valueOf turns a missing node into "null", so contains() checks on the result are
        // never run on null.
        return String.valueOf(read(path("commands", TABLET) + "/" + FirebaseComms.userId.get()));
    }

    /** Starts the app away from home, with the tablet online and listing this phone. */
    void startAwayFromHome() throws Exception {
        activity = Robolectric.buildActivity(ActivityMain.class).setup();
        // Gives the app one second to ask for its service to start before the check that follows.
        run(1000);
        assertNotNull("the app starts the remote-access service", runStartedService());
        // Lists the signed-in uid under deviceIdsV2. signedIn() waits until the service's account
        // is settled, so the key matches the phone's real id.
        tabletPublishes(true, ",\"deviceIdsV2\":{\"" + signedIn() + "\":\"T1\"}");
        // appState 5 is the phone running away from home on the tablet's data.
        until(() -> MasterStore.appState.get() == 5);
        assertEquals(5, MasterStore.appState.get());
    }

    void click(int id) throws InterruptedException {
        activity.get().findViewById(id).performClick();
        // Runs 100 ms so that whatever the click posts to the main looper is carried out.
        run(100);
    }

}
