/*
 * Follows a monitor's notification action from a wall tablet's minute tick to a notification shown
 * on a phone, all within one Robolectric app. The phone's Firebase token is added to the service's
 * backup as a listed device, and the tablet starts. FirebaseComms is built from the intent the app
 * used to start it. After the tick, the messaging intent the app started is handed to
 * FirebaseNotificationService. The test then finds the notification by its text and checks its
 * content intent carries the monitor's phone number.
 */
package com.renrilin.advantage.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonParser;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.FirebaseNotificationService;
import com.renrilin.advantage.can.WallTabletTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.CompanionServiceStandIn;

/** A wall tablet's monitor with a notification action reaches a listed phone through remote access. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class MonitorNotifyTest {

    /** The next service the app started with this class name or action, or null. */
    static Intent started(String name) {
        // Drains the queue of started services in order until one matches by action or by
        // component class name. Each getNextStartedService call removes an intent, so any intent
        // skipped here is gone for later calls.
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (name.equals(i.getAction()) || (i.getComponent() != null && name.equals(i.getComponent().getClassName()))) return i;
        }
        return null;
    }

    @Test
    public void minuteTickSendsAHoldingMonitorsNotificationToThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);   // the manifest's init provider, on a device
        // The same app plays the phone, so its own instance token is the one listed in the backup
        // below.
        String phoneToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        CompanionServiceStandIn service = MonitorWallJobsTest.serviceWithMonitors(MonitorWallJobsTest.monitor(
                "n10001", true, 127, "", 24, false, "\"actions\":{\"notificationEnabled\":true,\"notificationPhoneNumberEnabled\":true,\"notificationPhoneNumber\":\"0400000000\"}"));
        // the phone was listed with its push token before the backup was kept
        service.devices.backup.add("system", JsonParser.parseString(
                "{\"deviceIds\":[\"PHONE\"],\"deviceIdsV2\":{\"PHONE\":\"" + phoneToken + "\"}}"));
        ServiceController<FirebaseComms> remote = null;
        try {
            WallTabletTest.startMyAir5();
            // FirebaseComms is built from the very intent the app started it with, then created
            // and started as the app asked.
            remote = Robolectric.buildService(FirebaseComms.class, started(FirebaseComms.class.getName())).create().startCommand(0, 1);
            WallTabletTest.run(61);

            Intent push = started("com.google.firebase.MESSAGING_EVENT");
            assertNotNull("the tick's monitor pushed a message", push);
            Robolectric.buildService(FirebaseNotificationService.class, push).create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification shown = null;
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // Keeps the last notification whose text is "n10001 has run"; the text carries the
                // id because monitor() gives each monitor its id as its name.
                if ("n10001 has run".equals(String.valueOf(shadowOf(n).getContentText()))) shown = n;
            }
            assertNotNull(shown);
            assertEquals("0400000000", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("phoneNumber"));
        } finally {
            // remote stays null if the tablet failed to start, so it is destroyed only when it was
            // built.
            if (remote != null) remote.destroy();
            WallTabletTest.appId("");
        }
    }
}
