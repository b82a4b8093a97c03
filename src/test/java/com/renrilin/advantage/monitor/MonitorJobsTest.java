/*
 * Runs a phone build against the box through PhoneOnBox, which is created before and stopped after
 * each test. The test opens the monitors list and checks a monitor's row. It then opens that
 * monitor read only and checks the start and end of its summary text. Finally it renames a
 * different monitor on the box, waits until MasterStore holds the new name, and checks the open
 * screen still shows its own monitor's name.
 */
package com.renrilin.advantage.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.things.PhoneOnBox;
import com.renrilin.advantage.zone10.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Monitor jobs from the app's start: a myair5 phone that found the LAN box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp")
public class MonitorJobsTest {
    PhoneOnBox phone;

    @Before
    public void start() throws Exception {
        phone = new PhoneOnBox();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void phoneListsMonitorsAndShowsOneReadOnly() throws Exception {
        phone.tap(null, R.id.things_monitors);
        assertTrue(phone.shows("It's hot"));
        assertTrue(phone.shows("09:00 AM - 03:00 PM"));
        phone.tap("It's hot", R.id.monitor_button_for_phone);
        assertEquals("FragmentMonitorEditPhone", BaseActivity.statusText.get());
        assertTrue(phone.shows("It's hot"));
        CharSequence summary = ((TextView) phone.activity.findViewById(R.id.monitorSummaryText)).getText();
        assertTrue(summary.toString().startsWith("This event is active between:"));
        // The summary is checked only at its ends: the active window phrase first and Study last.
        assertTrue(summary.toString().endsWith("Study"));
        // another monitor renamed on the box leaves this one's name on screen
        PhoneOnBox.toBox("setMonitor", "{\"id\":\"n10002\",\"name\":\"Sunny\"}");
        // Polls the lambda with the limit 10, reading the store under the MasterStore class lock
        // while the box update is applied.
        PhoneOnBox.runUntil(() -> {
            synchronized (MasterStore.class) {
                return "Sunny".equals(MasterStore.getInstance().stores.monitorStore.getMonitor("n10002").name);
            }
        }, 10);
        // Checked only once the store holds Sunny, so any screen refresh caused by that update has
        // already had its chance to overwrite this name.
        assertEquals("It's hot", ((TextView) phone.activity.findViewById(R.id.MonitorNameTxt)).getText().toString());
    }
}
