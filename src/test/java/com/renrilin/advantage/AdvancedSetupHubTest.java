/*
 * Exercises the wall tablet's advanced setup hub in two tests. The first switches the build name
 * to myair5 through reflection and checks that each option's tap or click either reaches the board
 * as a setMySystem or setAircon broadcast or opens its screen. The second enters a pending
 * activation code early and checks that the board is cleared and the code row hidden.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.CompanionServiceStandIn;

/** The advanced setup hub on the wall tablet: the activation-code row, and the options of the build that offers them (myair5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class AdvancedSetupHubTest extends MiscTestBase {

    /** A finger tap (the hub's switches toggle on touch, not on click). */
    void tap(int id) throws InterruptedException {
        View v = activity.findViewById(id);
        // Down and up share the down time t and land at (5,5) inside the view, the up 50 ms later,
        // so the view sees one complete touch; run(1000) then lets the change settle.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        run(1000);
    }

    /**
     * Scans every broadcast the app has sent so far, so matches from earlier steps are kept;
     * intents without the MESSAGE_TO_CB extra are skipped.
     */
    List<String> sentToBoard(String request) {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String m = i.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB");
            if (m != null && m.startsWith(request)) out.add(m);
        }
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void hubOptionsOfTheMyPlaceBuildReachTheBoardAndTheirScreens() throws Exception {
        wallTablet();
        // Added before start(30), so the module is in the system the app loads.
        service.devices.relayModules.add(new com.google.gson.Gson().fromJson(   // a relay module with a garage door
                "{\"uid\":\"3d4e5\",\"fwMajor\":2,\"fwMinor\":4,\"channels\":[{\"room\":1,\"dip\":3,\"state\":0}]}",
                CompanionServiceStandIn.RelayModule.class));
        start(30);
        // packageName is a private static AtomicReference; it is set after start(30), so start-up
        // itself ran with the previous name, and the finally block puts an empty name back so
        // later tests do not inherit it.
        Field f = ActivityMain.class.getDeclaredField("packageName");   // the flavour that offers these rows
        f.setAccessible(true);
        AtomicReference<String> build = (AtomicReference<String>) f.get(null);
        build.set("com.renrilin.advantage.myair5");
        try {
            click(R.id.SetUp);
            click(R.id.buttonAdvancedSetup);
            tap(R.id.btnToggleActualTemps);
            click(R.id.btnGarageReminder);   // 2 minutes -> 5
            tap(R.id.btnToggleQuietNightMode);
            tap(R.id.btnToggleMyAutoFanSpeed);
            click(R.id.myComfort_cc_btn);
            run(2000);   // the store sends its queued changes together
            // setMySystem messages may carry several fields, so these look for the field in any of
            // them, while each setAircon toggle is matched as one exact message for ac1.
            assertTrue(sentToBoard("setMySystem").stream().anyMatch(m -> m.contains("\"showMeasuredTemp\":true")));
            assertTrue(sentToBoard("setMySystem").stream().anyMatch(m -> m.contains("\"garageDoorReminderWaitTime\":5")));
            assertTrue(sentToBoard("setAircon").toString(), sentToBoard("setAircon").contains("setAircon?json={\"ac1\":{\"info\":{\"quietNightModeEnabled\":true}}}"));
            assertTrue(sentToBoard("setAircon").toString(), sentToBoard("setAircon").contains("setAircon?json={\"ac1\":{\"info\":{\"aaAutoFanModeEnabled\":true}}}"));
            // The climate control button turns myAutoModeEnabled off in the same message that
            // turns climateControlModeEnabled on.
            assertTrue(sentToBoard("setAircon").toString(), sentToBoard("setAircon").contains("setAircon?json={\"ac1\":{\"info\":{\"climateControlModeEnabled\":true,\"myAutoModeEnabled\":false}}}"));
            // Google Home is checked against its value before the tap, so the test holds whichever
            // way the setting starts.
            boolean googleHome = AppSettings.isGoogleHomeEnabled(app);
            tap(R.id.btnToggleGoogleHome);
            assertEquals(!googleHome, AppSettings.isGoogleHomeEnabled(app));
            click(R.id.btnHueSensors);
            assertEquals("FragmentSetupHueSensors", BaseActivity.statusText.get());
            click(R.id.btnBack);
            click(R.id.btnPostcode);
            assertEquals("FragmentSetLocation", BaseActivity.statusText.get());
        } finally {
            build.set("");
        }
    }

    @Test
    public void codeCanBeEnteredEarlyFromAdvancedSetup() throws Exception {
        wallTablet();
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        board.activation = 1;   // the dealer has set a code that has not expired yet
        board.activationCode = "C0DE";
        start(30);
        show("FragmentAdvancedSetup");
        click(R.id.btnEnterActivationCode);
        EditText field = activity.findViewById(R.id.editActivationCode);
        field.setText("C0DE");
        // The code is submitted with the keyboard's Done action, not a save button.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        run(5000);
        assertEquals(0, board.activation);
        show("FragmentAdvancedSetup");
        // Once the board reports activation 0, reopening the hub hides the activation-code row.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutActivationCode).getVisibility());
    }
}
