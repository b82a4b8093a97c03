/*
 * Checks that a wall tablet whose first board reports activation 2 stays on the activation screen,
 * with no way back, until that board's exact code is saved, which clears the board's activation to
 * 0.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.EditText;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CompanionServiceStandIn;

/** The dealer activation lock on the wall tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class ActivationTest extends MiscTestBase {

    /**
     * Types a code and presses save, then calls run(5000) so the board's reply is handled before
     * the caller asserts.
     */
    void enter(String code) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editActivation)).setText(code);
        click(R.id.imgSaveBtn);
        run(5000);
    }

    @Test
    public void expiredBoardHoldsTheActivationScreenUntilItsCodeIsEntered() throws Exception {
        wallTablet();
        CompanionServiceStandIn.Board board = service.devices.aircons.get(0);
        board.activation = 2;
        board.activationCode = "1A2B";
        start(30);
        assertEquals("FragmentActivation", BaseActivity.statusText.get());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgBackBtn).getVisibility());
        // Clicking the hidden back button must not leave the screen.
        click(R.id.imgBackBtn);
        // A prefix of the code and a wrong code both leave activation at 2.
        enter("1A2");
        enter("9999");
        assertEquals("wrong or short codes keep it locked", "FragmentActivation", BaseActivity.statusText.get());
        assertEquals(2, board.activation);
        enter("1A2B");
        assertEquals(0, board.activation);
        assertNotEquals("FragmentActivation", BaseActivity.statusText.get());
    }
}
