package com.renrilin.advantage.things;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.state.MasterStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.ControlBox;

/**
 * The host's part for the things and monitor job tests: a phone of the myair5 flavour on Wi-Fi
 * (127.25.0.2/24) with Play services, the LAN box stand-in (127.25.0.3) holding the myair5 system,
 * and ActivityMain started; the app finds the box by its own scan.
 */
public class PhoneOnBox {
    static {
        System.setProperty("advantage.systemPort", "18518");
        // Set by the Android runtime on every device.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
    }
    public final ControlBox box;
    public final ActivityMain activity;
    private final ActivityController<ActivityMain> controller;

    public PhoneOnBox() throws Exception {
        this("src/test/resources/controlbox/myair5.json");
    }

    public PhoneOnBox(String boxFile) throws Exception {
        // A fresh process for each start.
        MasterStore.reset();
        BaseActivity.statusText.set("");
        box = new ControlBox("127.25.0.3", Integer.parseInt(AirconSystem.DEFAULT_PORT), boxFile);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.25.0.2"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100197f;
        shadowOf(wm).setDhcpInfo(dhcp);
        ActivityController<ActivityMain> c = controller = Robolectric.buildActivity(ActivityMain.class).create();
        // The flavour: the app reads its id from its package in onCreate, but a Robolectric run
        // keeps the package the resources were built with, so the id is given here.
        appId("com.renrilin.advantage.myair5");
        activity = c.start().postCreate(null).resume().visible().get();
        idleUntil(() -> MasterStore.appState.get() == 1 && !BaseActivity.statusText.get().startsWith("FragmentLoading"), 15);
    }

    public void stop() throws Exception {
        controller.pause().stop().destroy();
        box.stop();
        appId("");
    }

    @SuppressWarnings("unchecked")
    static void appId(String id) throws Exception {
        Field f = ActivityMain.class.getDeclaredField("packageName");
        f.setAccessible(true);
        ((AtomicReference<String>) f.get(null)).set(id);
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds, at most max seconds. */
    public static boolean idleUntil(BooleanSupplier condition, int max) throws InterruptedException {
        for (int i = 0; i < max * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs the main looper along with real time until the condition holds (at most max seconds), and asserts it. */
    public static void runUntil(BooleanSupplier condition, int max) throws InterruptedException {
        for (int i = 0; i < max * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** The first shown text view with this text under v, or null. */
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The first shown view of this class under v, or null. */
    public View find(View v, Class<?> type) {
        if (!v.isShown()) return null;
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** The last shown view with this id under v, or null. */
    public static View last(View v, int id) {
        View found = v.getId() == id && v.isShown() ? v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = last(((ViewGroup) v).getChildAt(i), id);
            if (f != null) found = f;
        }
        return found;
    }

    public boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The view with this id in the row that shows the text (on the whole screen if none is given), or null when the text is not shown. */
    public View inRow(String text, int id) {
        View row = text == null ? activity.getWindow().getDecorView() : find(activity.getWindow().getDecorView(), text);
        while (row != null && row.findViewById(id) == null) row = (View) row.getParent();
        return row == null ? null : row.findViewById(id);
    }

    /** Taps the view with this id (in the row that shows the text, if one is given), then lets the app work. */
    public void tap(String text, int id) throws Exception {
        inRow(text, id).performClick();
        idleUntil(() -> false, 1);
    }

    /** Sends a request with its json to the box, as another device on the network does. */
    public static void toBox(String request, String json) throws Exception {
        new URL("http://127.25.0.3:" + AirconSystem.DEFAULT_PORT + "/" + request + "?json=" + URLEncoder.encode(json, "UTF-8")).openStream().close();
    }

    /** A value in the box's system, by path ("myThings", "things", "8600005", "value"), or null. */
    public String onBox(String... path) {
        com.google.gson.JsonElement e = box.system();
        for (String p : path) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(p);
        }
        return e == null ? null : e.getAsString();
    }
}
