package com.renrilin.advantage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import com.google.firebase.FirebaseApp;
import com.renrilin.advantage.model.AirconSystem;

import standin.CompanionServiceStandIn;
import standin.ControlBox;

/**
 * The run driver (not a test; surefire leaves it out): does the host's part and no more. It
 * installs the packages the device has, gives the device a loopback Wi-Fi address, starts the
 * stand-ins, starts ActivityMain and the services it asks for, lets the looper and the app's
 * threads run in real time, then prints the screen shown with its visible texts and saves a
 * screenshot.
 * mvn -q test -Dtest=AppRunner -Drun.role=phone|wall [-Dapp.id=...] [-Drun.seconds=20] [-Drun.box=file] [-Drun.devices=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppRunner.DeviceClock.class)
public class AppRunner {
    static final String DEVICE = "127.0.0.2", GATEWAY = "127.0.0.1", BOX = "127.0.0.3";

    /** A device's SystemClock.sleep waits; the host clock (uptime) follows the driver's loop below. */
    @Implements(SystemClock.class)
    public static class DeviceClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void run() throws Exception {
        String role = System.getProperty("run.role", "phone");
        // the devices these roles run on: a common phone, and a 10-inch wall tablet in landscape
        RuntimeEnvironment.setQualifiers(role.equals("wall") ? "w1280dp-h800dp-land-mdpi" : "w411dp-h891dp-xxhdpi");
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)"); // a device's runtime sets it
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.google.android.gms"));
        joinWifi(app, DEVICE, GATEWAY);
        ControlBox box = null;
        if (role.equals("wall")) {
            CompanionServiceStandIn standIn = CompanionServiceStandIn.install(app,
                    new File(System.getProperty("run.devices", "src/test/resources/companion-devices.json")));
            PackageInfo service = packageInfo(standIn.devices.servicePackage);
            service.versionName = "2.4.1";
            shadowOf(app.getPackageManager()).installPackage(service);
            ShadowSettings.setCanDrawOverlays(true);
        } else {
            box = new ControlBox(BOX, Integer.parseInt(AirconSystem.DEFAULT_PORT),
                    System.getProperty("run.box", "src/test/resources/controlbox/zone10e.json"));
        }
        FirebaseApp.initializeApp(app); // on a device the manifest's FirebaseInitProvider does it
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        long seconds = Long.parseLong(System.getProperty("run.seconds", role.equals("wall") ? "40" : "20"));
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (ms == 5000 && BaseActivity.statusText.get().equals("FragmentPreloading")) { // a user reads the one-time message
                activity.findViewById(com.renrilin.advantage.zone10.R.id.preloading_ok_button).performClick();
            }
            // the system runs the app's services it is asked to start
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent() == null) continue;
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
        }
        StringBuilder texts = new StringBuilder();
        View decor = activity.getWindow().getDecorView();
        visibleTexts(decor, texts);
        System.out.println("SCREEN: " + BaseActivity.statusText.get() + "\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/run-" + role + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT: " + png.getAbsolutePath());
        if (box != null) box.stop();
    }

    public static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    /** The device is on Wi-Fi with this address and gateway (a /24 on loopback). */
    public static void joinWifi(Context context, String address, String gateway) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] g = InetAddress.getByName(gateway).getAddress();
        dhcp.gateway = (g[3] & 0xff) << 24 | (g[2] & 0xff) << 16 | (g[1] & 0xff) << 8 | (g[0] & 0xff);
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    static void visibleTexts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
