package com.renrilin.advantage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import standin.CompanionServiceStandIn;
import standin.ControlBox;
import standin.WebHost;

/** The host's part for the misc screen tests: a wall tablet with the companion service, or a phone with the LAN box. */
abstract class MiscTestBase {
    /** A loopback /24 of this run's own, so the same tests running elsewhere on the machine don't clash. */
    static final String NET = "127.26." + new java.util.Random().nextInt(250) + ".";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<ActivityMain> controller;
    ActivityMain activity;
    CompanionServiceStandIn service;
    ControlBox box;
    /** The version host, weather service and help pages, serving the files a test puts in {@link #files}. */
    WebHost web;
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Before
    public void startWebHost() throws Exception {
        web = new WebHost(NET + "5", 0, files.getRoot());
        for (String host : new String[]{"versionHost", "weatherHost", "helpHost"}) System.setProperty("advantage." + host, web.url());
    }

    void serve(String path, String body) throws Exception {
        java.io.File f = new java.io.File(files.getRoot(), path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    void install(String name, int versionCode) {
        PackageInfo pi = AppRunner.packageInfo(name);
        pi.versionName = "2.4.1";
        pi.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** A wall tablet: Play services and the companion service installed, the board's devices from the sample file. */
    void wallTablet() throws Exception {
        install("com.google.android.gms", 1);
        install(CompanionServiceStandIn.PACKAGE, 5000);
        ShadowSettings.setCanDrawOverlays(true);
        HardwareDetector.resetCache();
        com.renrilin.advantage.can.AppDataStore.clear();   // the tablet's data and broadcasts of a fresh process
        Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        service = CompanionServiceStandIn.install(app, new File("src/test/resources/companion-devices.json"));
    }

    /** A phone on Wi-Fi (NET.2/24) with the control box on NET.3. */
    void phone() throws Exception {
        phone("src/test/resources/controlbox/zone10e.json");
    }

    void phone(String boxFile) throws Exception {
        install("com.google.android.gms", 1);
        HardwareDetector.resetCache();
        AppRunner.joinWifi(app, NET + "2", NET + "1");
        System.setProperty("advantage.systemPort", "18480");
        box = new ControlBox(NET + "3", 18480, boxFile);
    }

    /** Another client of the box (say the wall screen) changes its system. */
    void boxSet(String request, String json) throws Exception {
        new java.net.URL("http://" + NET + "3:18480/" + request + "?json=" + java.net.URLEncoder.encode(json, "UTF-8")).openStream().close();
    }

    ActivityMain start(int seconds) throws InterruptedException {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        run(seconds * 1000);
        return activity;
    }

    /** Runs the looper in real time until the screen shows (the phone's scan runs on real threads). */
    void waitFor(String screen, int seconds) throws InterruptedException {
        waitUntil(() -> screen.equals(BaseActivity.statusText.get()), seconds);
    }

    /** Runs the looper in real time until the condition holds, at most the given seconds. */
    static void waitUntil(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            run(100);
            Thread.sleep(100);
        }
    }

    /** Runs the main looper for the given clock time, letting the app's threads work. */
    static void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(3);
        }
    }

    void show(String fragment) throws InterruptedException {
        AppUtils.forwardToMain(activity, fragment, 0);
        run(500);
    }

    void click(int id) throws InterruptedException {
        View v = activity.findViewById(id);
        if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + BaseActivity.statusText.get());
        v.performClick();
        run(500);
    }

    String screen() {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    @After
    public void stopStandIns() {
        if (box != null) box.stop();
        web.stop();
        if (controller != null) controller.pause().stop().destroy();
    }
}
