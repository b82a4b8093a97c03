/*
 * Drives the phone's remote-access and account-linking screens after starting away from home. The
 * remote-access screen shows the service's id and its live log, and its switch stops or starts the
 * FirebaseComms service and changes the saved setting. Renaming the system is sent to the tablet
 * as a setMySystem command. The account-linking screen writes a PIN to a separate database and
 * removes expired PINs. Screens are opened through AppUtils.forwardToMain, then the looper is run
 * so that they draw.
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

/** The remote-access and account-linking screens, on a phone away from home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)   // the app's threads sleep in real time
public class RemoteAccessScreensTest extends RemoteAccessPhoneBase {
    @Test
    public void remoteAccessScreenSwitchesTheServiceShowsItsLogAndRenamesTheSystem() throws Exception {
        startAwayFromHome();
        AppUtils.forwardToMain(activity.get(), "FragmentRemoteAccess", 0);
        run(500);
        // The TSP ID line shows the service's signed-in userId.
        assertTrue(shows(activity.get(), "TSP ID : " + FirebaseComms.userId.get()));
        click(R.id.btnLogs);
        // The service logged onStartCommand when it started. device() cleared the log beforehand,
        // so this entry comes from this run.
        assertTrue(shows(activity.get(), "onStartCommand"));
        FirebaseComms.logMessage("a new line");
        run(100);
        // Lines logged while the log is open appear without reopening it.
        assertTrue(shows(activity.get(), "a new line"));

        AppUtils.forwardToMain(activity.get(), "FragmentRemoteAccess", 0);
        run(500);
        // The application shadow records the start and stop requests for services, which the steps
        // below read one at a time.
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The first press turns remote access off and stops the service, and the second press
        // turns it back on and starts it.
        click(R.id.enable_disable_remote);
        assertFalse(AppSettings.isRemoteEnabled(ctx));
        assertEquals(FirebaseComms.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        click(R.id.enable_disable_remote);
        assertTrue(AppSettings.isRemoteEnabled(ctx));
        assertEquals(FirebaseComms.class.getName(), host.getNextStartedService().getComponent().getClassName());

        AppUtils.forwardToMain(activity.get(), "FragmentRenameSystem", 0);
        run(500);
        ((EditText) activity.get().findViewById(R.id.edtSystemName)).setText("Beach");
        // Leaving the screen is what sends the new name.
        click(R.id.btnBack);
        until(() -> commands().contains("Beach"));
        // Passing commands() as the message shows what was written if the pattern fails to match.
        assertTrue(commands(), commands().matches(".*setMySystem\\?json=\\{.*\"name\":\"Beach\".*"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accountLinkingWritesAPinAndRemovesExpiredOnes() throws Exception {
        startAwayFromHome();
        // The linking screen keeps its PINs in a separate database instance.
        DatabaseReference links = FirebaseDatabase.getInstance("https://linking-db-a.example/").getReference();
        // A timestamp of 1000 ms after the epoch is older than any expiry, so this PIN should be
        // removed.
        links.child("pins/1001/timestamp").setValue(1000L);   // a PIN from long ago
        // The screen is only offered when the static packageName holds the myair5 package, so the
        // test sets that field through reflection.
        Field name = ActivityMain.class.getDeclaredField("packageName");   // this screen is in the myair5 build
        name.setAccessible(true);
        AtomicReference<String> packageName = (AtomicReference<String>) name.get(null);
        String build = packageName.getAndSet("com.renrilin.advantage.myair5");
        try {
            AppUtils.forwardToMain(activity.get(), "FragmentGoogleHome", 0);
            run(500);
            click(R.id.btnGenerate);
            run(400);
        } finally {
            // The field is static, so it is put back in finally to keep it from leaking into later
            // tests in the same JVM.
            packageName.set(build);
        }
        String code = ((TextView) activity.get().findViewById(R.id.tvAccountLinkingGeneratedCode)).getText().toString();
        assertTrue(code, code.matches("1\\d{3}"));
        Map<?, ?> pins = (Map<?, ?>) read(FirebaseDatabase.getInstance("https://linking-db-a.example/"), "pins");
        // The PIN is stored with the tablet's id as tspId, not the phone's.
        assertEquals(TABLET, ((Map<?, ?>) pins.get(code)).get("tspId"));
        assertFalse("the expired PIN is removed", pins.containsKey("1001"));
    }
}
