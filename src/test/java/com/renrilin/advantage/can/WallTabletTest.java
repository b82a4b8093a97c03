package com.renrilin.advantage.can;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.state.MasterStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;

import standin.CompanionServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WallTabletTest {

    static CompanionServiceStandIn startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String p : new String[]{CompanionServiceStandIn.PACKAGE, "com.google.android.gms"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            pi.versionName = "2.4.1";
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        ShadowSettings.setCanDrawOverlays(true);
        HardwareDetector.resetCache();
        return CompanionServiceStandIn.install(app, new File("src/test/resources/companion-devices.json"));
    }

    /** Runs the main looper for the given seconds of clock time, letting the app's threads work. */
    static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(3);
        }
    }

    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void wallTabletShowsTheBoardsAircon() throws Exception {
        CompanionServiceStandIn service = startService();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        run(40);
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        System.out.println("SCREEN " + BaseActivity.statusText.get() + " state " + MasterStore.appState.get() + " " + sb);
        System.out.println("FRAMES " + service.framesReceived);
        synchronized (MasterStore.class) {
            System.out.println("MD " + MasterStore.getInstance().masterData.aircons.keySet());
        }
        assertEquals("FragmentAircon", BaseActivity.statusText.get());
    }
}
