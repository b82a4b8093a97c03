/*
 * Checks the wall tablet's side of remote access. Board data comes in as a broadcast, as the
 * companion service sends it, and the commands the app passes to the board are read back from
 * recorded broadcasts. Once FirebaseComms has signed in, the tablet publishes its system under
 * data with an online flag, writes its id list, and can log to a separate diagnostics database
 * when logging is allowed. Phones write commands under commands for the tablet's uid, keyed by
 * sender. Commands from listed phones, from "alexa", and from "googleHome" when that setting is on
 * are passed to the board. Every processed command node is deleted, whether it was run or refused.
 * Alerts go out as push messages to the tokens in deviceIdsV2.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.NotificationPayload;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Remote access on the wall tablet: the service mirrors the system and runs the commands phones write. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)   // the app's threads sleep in real time
public class RemoteAccessWallTest extends RemoteTestBase {
    /**
     * 28 characters, matching the length of a signed-in uid.
     */
    static final String PHONE = "PHONEUID0000000000000000000A";
    /**
     * Lists PHONE both in the older array and in the V2 map, so either check on the tablet accepts
     * it.
     */
    static final String LISTED = String.format(SYSTEM, ",\"deviceIds\":[\"" + PHONE + "\"],\"deviceIdsV2\":{\"" + PHONE + "\":\"T1\"}");

    @Before
    public void setUp() {
        device(true);
    }

    /** The board's system data, as the companion service broadcasts it. */
    void boardSends(String json) {
        // The request extra names what the data answers, and the JSON travels as bytes.
        ctx.sendBroadcast(new Intent("com.renrilin.advantage.MESSAGE_FROM_CB")
                .putExtra("com.renrilin.advantage.GET_DATA_REQUEST", "getSystemData")
                .putExtra("com.renrilin.advantage.MESSAGE_FROM_CB", json.getBytes()));
    }

    /** The commands the app passed on to the board. */
    List<String> toBoard() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String m = i.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB");
            // Broadcasts without the extra give null, and setCAN messages are left out so that
            // only passed-on commands stay in the list.
            if (m != null && !m.startsWith("setCAN")) out.add(m);
        }
        return out;
    }

    void phoneWrites(String sender, String command) {
        String uid = FirebaseComms.userId.get();
        // push() adds a child under a generated key, so several commands from one sender can wait
        // side by side.
        FirebaseDatabase.getInstance().getReference(path("commands", uid) + "/" + sender).push().setValue(command);
    }

    @Test
    public void tabletMirrorsItsSystemAndRunsAListedPhonesCommand() throws Exception {
        activity = Robolectric.buildActivity(ActivityMain.class).setup();
        run(1000);
        // The board's data arrives after the activity has had a second to start.
        boardSends(LISTED);
        run(2000);
        assertNotNull("the app starts the remote-access service", runStartedService());
        String uid = signedIn();
        // The online flag is the last sign that the first publish has finished.
        until(() -> read(path("data", FirebaseComms.userId.get()) + "/online") != null);
        // 28 is the length of the uid the service signs in with.
        assertEquals(28, uid.length());
        Map<?, ?> data = (Map<?, ?>) read(path("data", uid));
        // 01000 is the mid in SYSTEM.
        assertEquals("01000", ((Map<?, ?>) data.get("system")).get("mid"));
        assertEquals(true, data.get("online"));
        assertNotNull(((Map<?, ?>) data.get("aircons")).get("ac1"));
        assertNotNull(read(path("tspidList", uid)));

        // Logging stays off until this flag is set for the tablet's uid.
        FirebaseDatabase.getInstance().getReference(path("/loggingAllowedSetting", uid) + "/loggingAllowed").setValue(true);
        run(200);
        service.get().sendFormattedMessage("/aircons/ac1 on", "S");
        run(500);
        // The log is read from the diagnostics database, under the same sharded path as the data.
        Map<?, ?> logs = (Map<?, ?>) read(FirebaseDatabase.getInstance("https://diag-c.example/"), path("tspLogs", uid));
        assertTrue(String.valueOf(logs), String.valueOf(logs).contains("ac1 on"));

        String command = "setAircon?json={\"ac1\":{\"info\":{\"state\":\"on\"}}}";
        phoneWrites(PHONE, command);
        run(500);
        assertTrue(toBoard().contains(command));
        // The sender's node is deleted after running, so the same command is not run again.
        assertNull("a command runs once", read(path("commands", uid) + "/" + PHONE));
    }

    /** The service alone, with the board's data already in the app (as after start-up). */
    void serviceWithData(String json) throws Exception {
        MasterData data = new Gson().fromJson(json, MasterData.class);
        synchronized (MasterStore.class) {
            // Loads the board's data the way start-up would, under the MasterStore lock.
            MasterStore.getInstance().applyMasterData(ctx, data, true);
        }
        MasterStore.appState.set(3);
        // Runs the service alone, with no activity.
        service = Robolectric.buildService(FirebaseComms.class).create().startCommand(0, 1);
        signedIn();
        until(() -> read(path("data", FirebaseComms.userId.get()) + "/online") != null);
    }

    @Test
    public void onlyListedPhonesAndVoiceAssistantsMayCommand() throws Exception {
        serviceWithData(LISTED);
        // googleHome's commands are refused while this setting is off and accepted after it is
        // turned on.
        AppSettings.setGoogleHomeEnabled(ctx, false);
        // Not in either device list.
        phoneWrites("STRANGERUID0000000000000000X", "setAircon?json=stranger");
        phoneWrites("googleHome", "setAircon?json=googleOff");
        phoneWrites("alexa", "setAircon?json=alexa");
        run(500);
        AppSettings.setGoogleHomeEnabled(ctx, true);
        phoneWrites("googleHome", "setAircon?json=googleOn");
        run(500);
        List<String> sent = toBoard();
        assertFalse(sent.contains("setAircon?json=stranger"));
        assertFalse(sent.contains("setAircon?json=googleOff"));
        assertTrue(sent.contains("setAircon?json=alexa"));
        assertTrue(sent.contains("setAircon?json=googleOn"));
        // The whole commands node is empty, refused senders included.
        assertNull("refused commands are removed too", read(path("commands", FirebaseComms.userId.get())));
    }

    @Test
    public void alertArrivesAsANotificationThatOpensTheMessage() throws Exception {
        serviceWithData(LISTED);
        MasterData phones = new MasterData();
        phones.system.deviceIdsV2 = new HashMap<>();
        // Using this install's own token makes the outgoing message come back to this same
        // process.
        phones.system.deviceIdsV2.put(PHONE, FirebaseComms.fcmToken.get());   // this install's token
        NotificationPayload alert = new NotificationPayload();
        alert.setTitle("Garage door");
        alert.setMessage("Garage door is open");
        alert.setPhoneNumber("0400000000");
        alert.setNotificationType(NotificationPayload.NotificationType.GARAGE_DOOR);
        service.get().sendNotification(phones, alert);
        run(200);

        // The push arrives as a started-service intent with the messaging event action.
        Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.firebase.MESSAGING_EVENT", message.getAction());
        // Hands the intent to the app's messaging service, which posts the notification.
        Robolectric.buildService(FirebaseNotificationService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Picks the alert out of all notifications by its text.
            if ("Garage door is open".equals(String.valueOf(shadowOf(n).getContentText()))) shown = n;
        }
        assertNotNull(shown);
        // The notification's tap intent is the one saved in its PendingIntent.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        assertEquals("0400000000", open.getStringExtra("phoneNumber"));

        // The dialog is checked on a device that reports telephony.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Opens the app with the notification's intent, as tapping it would.
        activity = Robolectric.buildActivity(ActivityMain.class, open).setup();
        run(200);
        // The latest dialog is the one the intent opened, carrying the alert's message and the
        // phone number on its call button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Garage door is open", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("call 0400000000", ((Button) dialog.findViewById(R.id.buttonCallDialogNotification)).getText().toString());
    }
}
