/*
 * Runs a dealer password screen. onCreateView inflates the layout and registers this fragment as
 * editor-action, text and click listener on the field, and onResume refocuses the field and asks
 * for the soft keyboard. Every edit passes through onTextChanged, which acts only once the text is
 * five characters long. A matching code refreshes the system buffer from the master data under the
 * MasterStore class lock and opens the tech setup; any other code just clears the field. The Done
 * key and the clear button also empty the field, and buttonBack clears it and returns to the
 * advanced setup.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

// Accepts a five digit dealer password; entering the correct one clears the input
// and opens the tech setup, any other five digits just clear the input.
public class DealerPasswordFragment extends BaseFragment implements TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

    /**
     * Set in onCreateView and null if the layout has no dealerPassword view; the click and editor
     * handlers use it without a check, which holds because their listeners are attached only when
     * it was found.
     */
    private EditText passwordField;

    @Override
    public void onResume() {
        super.onResume();
        // Focus the input field to allow input without user touching the
        // field, if possible
        if (passwordField != null) {
            // Focus is requested again on every resume, not only on creation; SHOW_IMPLICIT is a
            // request the input method may decline, so the keyboard can stay hidden.
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            passwordField.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(passwordField,
                    InputMethodManager.SHOW_IMPLICIT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tspassword, container, false);

        passwordField = (EditText) view.findViewById(R.id.dealerPassword);
        if (passwordField != null) {
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            passwordField.requestFocus();

            // Handle the Enter soft keyboard button
            passwordField.setOnEditorActionListener(this);
            passwordField.addTextChangedListener(this);

            // Handle controller buttons clicks
            ((Button) view.findViewById(R.id.buttonBack)).setOnClickListener(this);
            ((Button) view.findViewById(R.id.buttonClear)).setOnClickListener(this);
        }

        // A separate control with id btnBack, unlike buttonBack, leaves the field as it is and
        // hands over to the activity's own back handling.
        Button button = (Button) view.findViewById(R.id.btnBack);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonBack:
                passwordField.setText("");
                ActivityMain ctx = ActivityMain.requireInstance();
                if (ctx != null) {
                    AppUtils.forwardToMain(ctx, "FragmentAdvancedSetup", 0);
                }
                break;

            case R.id.buttonClear:
                passwordField.setText("");
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the soft keyboard never submits the code; it only discards what was typed and
        // returns true so the default action is consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            passwordField.setText("");
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips changes that replace text from position zero with the same length, such as the
        // setText(inputString) below, where start is 0 and before and count are both 5, so
        // rewriting the field does not run the check a second time.
        if (start == 0 && before == count) {
            return;
        }
        Editable input = passwordField.getText();
        String inputString = "";

        if (input != null) {
            inputString = input.toString();
        }

        if (inputString.length() == 5) { // should confirm upon entry of 5

            // Rewrites the five characters and puts the cursor after the last one at index 5; this
            // setText re-enters onTextChanged but is stopped by the check at the top.
            passwordField.setText(inputString);
            passwordField.requestFocus();
            passwordField.setSelection(5);

            if (inputString.equals("22369")) {
                // Clearing re-enters onTextChanged with start 0, before 5 and count 0, which
                // passes the top check but finds length 0 and does nothing.
                passwordField.setText("");
                AppUtils.scheduleRefresh(getContext());
                // Holds the MasterStore class lock while the system buffer is cleared and refilled
                // from masterData.system, so the copy cannot interleave with other code locking
                // the same class.
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.systemBuffer.clear();
                    masterStore.systemBuffer.update(masterStore.masterData.system);
                }

                // Present tech setup wizard
                ActivityMain ctx = ActivityMain.requireInstance();
                if (ctx != null) {
                    AppUtils.forwardToMain(ctx, "FragmentTechSetupLaunch", 0);
                }

            } else {
                // Password entered is incorrect
                passwordField.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
