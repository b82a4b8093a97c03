package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A phone of this build meeting another product's box is sent to that product's app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class IncompatibleTest extends MiscTestBase {

    @Test
    public void boxOfAnotherProductSendsThePhoneToItsApp() throws Exception {
        phone("src/test/resources/controlbox/myair5.json");
        start(15);
        waitFor("FragmentInCompatible", 15);
        // waitFor returns quietly on timeout, so this assertion is where a wrong screen is
        // reported.
        assertEquals("FragmentInCompatible", BaseActivity.statusText.get());
        click(R.id.imgPlayStoreButtton);
        assertEquals("market://details?id=com.renrilin.advantage.myair5", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
