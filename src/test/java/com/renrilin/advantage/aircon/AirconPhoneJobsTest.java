/*
 * Runs the myair5 phone app against a ControlBox loaded from a JSON file. Each test drives real
 * views and then reads the box's system JSON to confirm the change arrived. start builds a
 * PhoneOnBox and keeps its box and activity, and stop closes it after every test, so each test
 * calls start first, directly or through openFirstAirconThen. Changes are awaited with runUntil,
 * box-side changes are pushed with PhoneOnBox.toBox, and dialogs are read and dismissed through
 * ShadowDialog's latest dialog.
 */
package com.renrilin.advantage.aircon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppRunner;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.things.PhoneOnBox;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ControlBox;

/** Aircon jobs on a phone of the myair5 flavour (full aircon control), from the app's start against the LAN box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class AirconPhoneJobsTest {
    /**
     * Set by start and closed in stop, so start must run before anything else in every test.
     */
    PhoneOnBox phone;
    ControlBox box;
    ActivityMain activity;

    /**
     * Box files are read from src/test/resources/controlbox. The phone comes up on whatever screen
     * that box leads to, which is FragmentMultipleAircon for the two-aircon file.
     */
    void start(String boxFile) throws Exception {
        phone = new PhoneOnBox("src/test/resources/controlbox/" + boxFile);
        box = phone.box;
        activity = phone.activity;
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Runs the main looper along with real time until the condition holds (8 s at most). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        PhoneOnBox.runUntil(condition, 8);
    }

    /**
     * Reads one field of an aircon's info object from the box's current system JSON as a string.
     * It gives null when the field is absent, so checks are written as expected.equals(onBox(...))
     * to tolerate that.
     */
    String onBox(String aircon, String field) {
        JsonObject info = box.system().getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("info");
        return info.has(field) ? info.get(field).getAsString() : null;
    }

    /**
     * Rows such as aircon_1 or zone_2 reuse the same inner ids, so the row is found first and the
     * child is searched inside it.
     */
    View row(int row, int id) {
        return activity.findViewById(row).findViewById(id);
    }

    /** Opens the first aircon from the summary, then a header tab. */
    void openFirstAirconThen(int tab, String screen) throws Exception {
        start("myair5-two-aircons.json");
        row(R.id.aircon_1, R.id.txtAirconNameButton).performClick();
        // The tab is clicked only once FragmentAircon is reported; the second wait is for the
        // screen the caller names.
        runUntil(() -> "FragmentAircon".equals(BaseActivity.statusText.get()));
        activity.findViewById(tab).performClick();
        runUntil(() -> screen.equals(BaseActivity.statusText.get()));
    }

    static void touch(View v, int action, float x, float y) {
        // A bare MotionEvent with zero times and no meta state, sent straight to the view rather
        // than through the window.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void slide(View toggle) {
        // The toggles here switch on a single ACTION_UP at 5,5, with no down before it.
        touch(toggle, MotionEvent.ACTION_UP, 5, 5);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void summaryShowsEachAirconAndItsPowerTimerAndOpenReachTheBox() throws Exception {
        start("myair5-two-aircons.json");
        assertEquals("FragmentMultipleAircon", BaseActivity.statusText.get());
        assertEquals("Downstairs", text(row(R.id.aircon_1, R.id.txtAirconName)));
        // Names and temperatures come from the box file: row 1 reads Downstairs and row 2 shows
        // 21°.
        assertEquals("21°", text(row(R.id.aircon_2, R.id.txtTemperature)));
        slide(row(R.id.aircon_2, R.id.btnSingleAirconOn));
        runUntil(() -> "on".equals(onBox("ac2", "state")));
        // Start timer on ac1 writes 30 to countDownToOff on the box.
        row(R.id.aircon_1, R.id.buttonStartTimer).performClick();
        runUntil(() -> "30".equals(onBox("ac1", "countDownToOff")));
        // All off turns off both aircons, including ac2, which was just switched on.
        activity.findViewById(R.id.aircon_info_all_off).performClick();
        runUntil(() -> "off".equals(onBox("ac1", "state")) && "off".equals(onBox("ac2", "state")));
        // Tapping ac2's name opens the single aircon screen for ac2, so the cooling mode chosen
        // next lands on ac2 and not on ac1.
        row(R.id.aircon_2, R.id.txtAirconNameButton).performClick();
        runUntil(() -> "FragmentAircon".equals(BaseActivity.statusText.get()));
        assertEquals("Upstairs", text(activity.findViewById(R.id.txtAirconName)));
        activity.findViewById(R.id.mode_cooling).performClick();
        runUntil(() -> "cool".equals(onBox("ac2", "mode")));
    }

    @Test
    public void singleAirconControlsReachTheBoxAndTheBoxChangesShow() throws Exception {
        openFirstAirconThen(R.id.Aircon, "FragmentAircon");
        View thermometer = activity.findViewById(R.id.thermometer);
        // Down and up near the top of the thermometer raise the MyZone's set point, which the box
        // check below expects in z03 as 21.0.
        touch(thermometer, MotionEvent.ACTION_DOWN, 5, 1);
        touch(thermometer, MotionEvent.ACTION_UP, 5, 1); // the top of the thermometer: one degree up
        touch(activity.findViewById(R.id.view_fan_speed), MotionEvent.ACTION_DOWN, 60, 5); // the track's low end, right of the fan
        // Sliding power turns ac1 off. The set point, the fan and the power change are all awaited
        // together, since each reaches the box on its own.
        slide(activity.findViewById(R.id.airconOn));
        runUntil(() -> "off".equals(onBox("ac1", "state")) && "low".equals(onBox("ac1", "fan")));
        assertEquals("21.0", box.system().getAsJsonObject("aircons").getAsJsonObject("ac1") // the MyZone's set point
                .getAsJsonObject("zones").getAsJsonObject("z03").get("setTemp").getAsString());
        // With ac1 now off, the same timer button writes countDownToOn instead of countDownToOff.
        activity.findViewById(R.id.buttonMyStartTimer).performClick();
        runUntil(() -> "30".equals(onBox("ac1", "countDownToOn")));
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS); // the app holds the box's data back for 12 s after an edit
        // Heat mode and an AA27 fault pushed from the box must both show, as the heating toggle
        // checked and the warning visible. The warning then leads to the setup screen.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"mode\":\"heat\",\"airconErrorCode\":\"AA27\"}}}");
        View warning = activity.findViewById(R.id.warningExclamation);
        runUntil(() -> ((android.widget.ToggleButton) activity.findViewById(R.id.mode_heating)).isChecked() && warning.isShown());
        warning.performClick();
        runUntil(() -> "FragmentAirconsSetup".equals(BaseActivity.statusText.get()));
    }

    @Test
    public void setupStatusShowsTheBoxFaultWithTheHighestPriority() throws Exception {
        openFirstAirconThen(R.id.SetUp, "FragmentAirconsSetup");
        TextView status = activity.findViewById(R.id.txt_status_description);
        // With no fault pushed yet, the status line reads the service action text followed by 13
        // 0000 0000.
        runUntil(() -> text(status).equals(activity.getString(R.string.serviceActionString) + ": 13 0000 0000"));
        // Each fault pushed next replaces the line: a zone warning, then AA82 for sensor error 4,
        // then the wall screen's AA98, then the aircon's own AA27.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"zones\":{\"z03\":{\"error\":1}}}}");
        runUntil(() -> text(status).startsWith(activity.getString(R.string.zoneWarningsActionString)));
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"zones\":{\"z01\":{\"error\":4}}}}");
        runUntil(() -> text(status).startsWith("Error AA82 - " + activity.getString(R.string.tempSensorNotConfiguredString)));
        PhoneOnBox.toBox("setMySystem", "{\"tspErrorCode\":\"AA98\"}");
        runUntil(() -> text(status).startsWith("Status AA97.")); // a phone shows AA98 as AA97
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"airconErrorCode\":\"AA27\"}}}");
        runUntil(() -> text(status).startsWith("Status AA27.\n")); // the help line stays on a line of its own
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warningExclamation).getVisibility());
    }

    @Test
    public void setupRenamesAZoneAndTheAirconOnTheBox() throws Exception {
        openFirstAirconThen(R.id.SetUp, "FragmentAirconsSetup");
        activity.findViewById(R.id.buttonZoneSetup).performClick();
        runUntil(() -> "FragmentZoneSetup".equals(BaseActivity.statusText.get()));
        // Zone 2 starts as Kitchen. Next saves Pantry to z02 on the box and moves the editor on to
        // the following zone, Theatre.
        activity.findViewById(R.id.zone_2).findViewById(R.id.zoneButton).performClick();
        runUntil(() -> "FragmentZoneRenameAndSetupSensor".equals(BaseActivity.statusText.get()));
        TextView name = activity.findViewById(R.id.zoneNameEditView);
        assertEquals("Kitchen", text(name));
        name.setText("Pantry");
        activity.findViewById(R.id.btnNext).performClick();
        runUntil(() -> "Pantry".equals(box.system().getAsJsonObject("aircons").getAsJsonObject("ac1")
                .getAsJsonObject("zones").getAsJsonObject("z02").get("name").getAsString()));
        assertEquals("Theatre", text(name));
        // Save at the top returns to the zone list, which then shows the new name.
        activity.findViewById(R.id.btnSaveTop).performClick();
        runUntil(() -> "FragmentZoneSetup".equals(BaseActivity.statusText.get()));
        assertEquals("Pantry", text(activity.findViewById(R.id.zone_2).findViewById(R.id.zoneButton)));
        activity.findViewById(R.id.SetUp).performClick();
        runUntil(() -> "FragmentAirconsSetup".equals(BaseActivity.statusText.get()));
        activity.findViewById(R.id.buttonAdvancedSetup).performClick();
        runUntil(() -> "FragmentAdvancedSetup".equals(BaseActivity.statusText.get()));
        activity.findViewById(R.id.btnRenameAircon).performClick(); // offered with more than one aircon
        runUntil(() -> "FragmentRenameAircon".equals(BaseActivity.statusText.get()));
        TextView airconName = activity.findViewById(R.id.edtAirconName);
        assertEquals("Downstairs", text(airconName));
        // The spaces around the name are typed on purpose; the box and the advanced setup screen
        // both get Family.
        airconName.setText("  Family  ");
        activity.findViewById(R.id.btnBack).performClick(); // leaving saves the trimmed name
        runUntil(() -> "Family".equals(onBox("ac1", "name")) && "FragmentAdvancedSetup".equals(BaseActivity.statusText.get()));
        assertEquals("Family", text(activity.findViewById(R.id.airconNameValueText)));
    }

    /**
     * Like onBox but for a zone of ac1, and with no absence check: the field must exist on the
     * box.
     */
    String zoneOnBox(String zone, String field) {
        return box.system().getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("zones")
                .getAsJsonObject(zone).get(field).getAsString();
    }

    /** Taps a zone's warning and returns the message of the dialog it shows, closing the dialog. */
    String zoneWarning(int zone) {
        row(zone, R.id.warninglayout).performClick();
        // The message sits in renameDescription and is read before OK closes the dialog.
        String message = closeDialog(R.id.renameDescription);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); // the 100 ms guard against stacked dialogs
        return message;
    }

    @Test
    public void zoneMotionFreshAirAndSensorWarningsReachTheBoxAndShow() throws Exception {
        openFirstAirconThen(R.id.Zones, "FragmentZones");
        // Fresh air reported off makes its button show. Errors 1 and 2 on zones 2 and 5 show
        // warnings that read as AA88 and AA85.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"freshAirStatus\":\"off\"},\"zones\":{\"z02\":{\"error\":1},\"z05\":{\"error\":2}}}}");
        View freshAir = activity.findViewById(R.id.btnFreshAir);
        runUntil(() -> freshAir.isShown() && row(R.id.zone_5, R.id.warninglayout).isShown());
        // The fresh air slide and the motion tap are awaited together on the box.
        slide(freshAir);
        row(R.id.zone_3, R.id.motionsensor).performClick(); // the motion setting shown off (1) turns on (2)
        runUntil(() -> "on".equals(onBox("ac1", "freshAirStatus")) && "2".equals(zoneOnBox("z03", "motionConfig")));
        assertEquals(activity.getString(R.string.FreshAirOndescString), text(activity.findViewById(R.id.txtFreshAirDesc)));
        assertEquals("Error AA88 - " + activity.getString(R.string.tsSensorErrorLong), zoneWarning(R.id.zone_2));
        assertEquals("Error AA85 - " + activity.getString(R.string.tsCheckBatteryWarning), zoneWarning(R.id.zone_5));
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS); // the app holds the box's data back for 12 s after an edit
        // Error 4 on zone 1, unlike errors 1 and 2, sends its warning tap to the setup screen
        // rather than to a dialog.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"zones\":{\"z01\":{\"error\":4}}}}");
        runUntil(() -> row(R.id.zone_1, R.id.warninglayout).isShown());
        row(R.id.zone_1, R.id.warninglayout).performClick(); // the zone-1 sensor fault is set up on the setup screen
        runUntil(() -> "FragmentAirconsSetup".equals(BaseActivity.statusText.get()));
    }

    @Test
    public void summaryHelpShortcutsAndWarningsLeadToTheirScreens() throws Exception {
        start("myair5-two-aircons.json");
        // Climbs from the help page to the first ancestor that holds a Help view, so the button
        // used belongs to the same screen as that page.
        View screen = activity.findViewById(R.id.help_webview);
        while (screen.findViewById(R.id.Help) == null) screen = (View) screen.getParent();
        View help = screen.findViewById(R.id.Help);
        WebView page = activity.findViewById(R.id.help_webview);
        // Help toggles the page. The first tap shows it with the home help asset, and the second
        // hides it.
        help.performClick();
        assertTrue(page.isShown());
        assertEquals("file:///android_asset/aircon_home_help.html", shadowOf(page).getLastLoadedUrl());
        help.performClick();
        assertFalse(page.isShown());
        // Parallel arrays pair each shortcut with the fragment it opens; after each one, Summary
        // returns to the aircon list.
        int[] shortcuts = {R.id.buttonMonitors, R.id.buttonSnapShot};
        String[] screens = {"FragmentAirconMonitors", "FragmentPrograms"};
        for (int i = 0; i < 2; i++) {
            // Copied to a local because the lambda below needs an effectively final value.
            String shown = screens[i];
            activity.findViewById(shortcuts[i]).performClick();
            runUntil(() -> shown.equals(BaseActivity.statusText.get()));
            activity.findViewById(R.id.Summary).performClick();
            runUntil(() -> "FragmentMultipleAircon".equals(BaseActivity.statusText.get()));
        }
        PhoneOnBox.toBox("setAircon", "{\"ac2\":{\"zones\":{\"z02\":{\"error\":2}}}}");
        View warning = row(R.id.aircon_2, R.id.airconWarningTouchArea);
        runUntil(warning::isShown);
        warning.performClick(); // a zone fault: that aircon's zones
        runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()));
        assertEquals("Games", text(row(R.id.zone_2, R.id.zonenametxt)));
        // Once ac2 also has its own aircon fault, the same warning goes to setup instead of zones.
        PhoneOnBox.toBox("setAircon", "{\"ac2\":{\"info\":{\"airconErrorCode\":\"AA27\"}}}");
        // Waits on the app's fault flag rather than a view, because the zones screen is still
        // showing.
        runUntil(AirconSupport::isAirconErrorPresent);
        activity.findViewById(R.id.Summary).performClick();
        runUntil(() -> "FragmentMultipleAircon".equals(BaseActivity.statusText.get()));
        row(R.id.aircon_2, R.id.airconWarningTouchArea).performClick(); // the aircon's own fault comes first: setup
        runUntil(() -> "FragmentAirconsSetup".equals(BaseActivity.statusText.get()));
    }

    @Test
    public void helpPageAndDiagnosticsReportShow() throws Exception {
        // The Help tab loads the aircon help asset into the same help_webview id used on the
        // summary.
        openFirstAirconThen(R.id.Help, "FragmentAirconHelp");
        WebView page = activity.findViewById(R.id.help_webview);
        assertEquals("file:///android_asset/aircon_help_aircon.html", shadowOf(page).getLastLoadedUrl());
        activity.findViewById(R.id.SetUp).performClick();
        runUntil(() -> "FragmentAirconsSetup".equals(BaseActivity.statusText.get()));
        activity.findViewById(R.id.buttonAdvInfo).performClick();
        runUntil(() -> "FragmentAdvanced".equals(BaseActivity.statusText.get()));
        // The advanced info report starts with the aircon's name and then its error code line.
        assertTrue(text(activity.findViewById(R.id.txtDesc2)).startsWith("aircon name: Downstairs\nAC error code: "));
    }

    /** Taps Yes on the quiet-night dialog the app shows. */
    void leaveQuietNight() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.deleteYes).performClick();
    }

    @Test
    public void quietNightHoldsModeAndMyZoneUntilLeftAndMyZoneOpensAClosedZone() throws Exception {
        openFirstAirconThen(R.id.Aircon, "FragmentAircon");
        // With quiet night running, a mode change waits on a dialog. The mode stays at the box
        // file's cool until Yes.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"quietNightModeEnabled\":true,\"quietNightModeIsRunning\":true}}}");
        runUntil(AirconSupport::isQuietNightModeRunning);
        activity.findViewById(R.id.mode_heating).performClick();
        assertEquals(ClimateMode.cool, AirconSupport.getAirconMode()); // held until the user answers
        leaveQuietNight(); // for this session: quiet night stays enabled, the mode goes ahead
        runUntil(() -> "false".equals(onBox("ac1", "quietNightModeIsRunning")) && "heat".equals(onBox("ac1", "mode")));
        assertEquals("true", onBox("ac1", "quietNightModeEnabled"));

        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS); // the app holds the box's data back for 12 s after an edit
        // Quiet night is set running again so that the MyZone tap meets the dialog too.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"quietNightModeIsRunning\":true}}}");
        activity.findViewById(R.id.Zones).performClick();
        runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()) && AirconSupport.isQuietNightModeRunning());
        View masterBed = activity.findViewById(R.id.zone_4); // closed on the box
        masterBed.findViewById(R.id.myzone).performClick();
        leaveQuietNight(); // here the feature is turned off
        runUntil(() -> "false".equals(onBox("ac1", "quietNightModeEnabled")));
        // While the dialog was answered the MyZone stayed at 3. The second tap, now without quiet
        // night, moves it to zone 4 and also opens that closed zone.
        assertEquals("3", onBox("ac1", "myZone"));
        masterBed.findViewById(R.id.myzone).performClick();
        runUntil(() -> "4".equals(onBox("ac1", "myZone")) && "open".equals(box.system().getAsJsonObject("aircons")
                .getAsJsonObject("ac1").getAsJsonObject("zones").getAsJsonObject("z04").get("state").getAsString()));
    }

    /** The title of the dialog the zones screen shows instead of a change. */
    static String shownDialogTitle() {
        return closeDialog(R.id.Message);
    }

    /** The text of the shown dialog's view with this id, closing the dialog with its OK. */
    static String closeDialog(int textId) {
        // The dialog must still be showing. The text is read before OK, because OK closes the
        // dialog.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = text(dialog.findViewById(textId));
        dialog.findViewById(R.id.buttonOK).performClick();
        return text;
    }

    @Test
    public void myAutoModeReachesTheBoxAndItAndClimateControlHoldMyZone() throws Exception {
        openFirstAirconThen(R.id.Aircon, "FragmentAircon");
        // Enabling MyAuto on the box makes its mode button appear; choosing it writes myauto as
        // the mode.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"myAutoModeEnabled\":true}}}");
        View myAuto = activity.findViewById(R.id.mode_my_auto);
        runUntil(myAuto::isShown); // offered once the box has MyAuto enabled
        myAuto.performClick();
        runUntil(() -> "myauto".equals(onBox("ac1", "mode")));
        String myAutoActive = activity.getString(R.string.myAutoModeString) + " is active";
        View thermometer = activity.findViewById(R.id.thermometer);
        touch(thermometer, MotionEvent.ACTION_DOWN, 5, 1);
        touch(thermometer, MotionEvent.ACTION_UP, 5, 1); // MyAuto sets its own target
        // In MyAuto a set point change, a MyZone tap and a zone plus are each refused with a
        // dialog titled with the mode name followed by is active.
        assertEquals(myAutoActive, shownDialogTitle());
        activity.findViewById(R.id.Zones).performClick();
        runUntil(() -> "FragmentZones".equals(BaseActivity.statusText.get()));
        row(R.id.zone_2, R.id.myzone).performClick();
        assertEquals(myAutoActive, shownDialogTitle());
        row(R.id.zone_2, R.id.touchAreaZonePlusButton).performClick();
        assertEquals(myAutoActive, shownDialogTitle());
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS); // the app holds the box's data back for 12 s after an edit
        // With climate control running, the MyZone tap is refused the same way under the climate
        // control title.
        PhoneOnBox.toBox("setAircon", "{\"ac1\":{\"info\":{\"mode\":\"cool\",\"climateControlModeEnabled\":true,\"climateControlModeIsRunning\":true}}}");
        runUntil(AirconSupport::isClimateControlModeRunning);
        row(R.id.zone_2, R.id.myzone).performClick();
        assertEquals(activity.getString(R.string.climateControlModeString) + " is active", shownDialogTitle());
        // Nothing refused reached the box: MyZone stays 3, zone 2 keeps 24.0 and the MyZone z03
        // keeps 20.0.
        assertEquals("3", onBox("ac1", "myZone"));
        assertEquals("24.0", zoneOnBox("z02", "setTemp"));
        assertEquals("20.0", zoneOnBox("z03", "setTemp")); // the MyZone's set point, untouched by the thermometer
    }

    @Test
    public void setupClearsPairedSystemsOnlyOnYesAndCloseAppGoesHome() throws Exception {
        openFirstAirconThen(R.id.SetUp, "FragmentAirconsSetup");
        FirebaseApp.initializeApp(activity.getApplication()); // the manifest's init provider, on a device
        // The token is taken before clearing, so its removal can be checked afterwards.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        RemoteSystemStore paired = RemoteSystemStore.getInstance(activity);
        int found = paired.getSystemCount(); // the box the scan found is remembered
        assertTrue(found > 0);
        View clear = activity.findViewById(R.id.remote_access);
        assertEquals(activity.getString(R.string.clearSystemsString), text(clear)); // a phone: no companion service
        // The first press is cancelled and must leave the count unchanged; only Yes clears it.
        clear.performClick();
        assertEquals(activity.getString(R.string.notice_remove_paired_device), text(ShadowDialog.getLatestDialog().findViewById(R.id.renameDescription)));
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteCancel).performClick();
        assertEquals(found, paired.getSystemCount());
        clear.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deleteYes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, paired.getSystemCount()); // before the next poll of the box, which pairs it again
        // Clearing also removes the Firebase installation for that token, which the test waits for
        // rather than expecting at once.
        runUntil(() -> FirebaseInstanceId.installFor(token) == null);
        activity.findViewById(R.id.closeAppButton).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
