/*
 * Lets the user type a four-character activation code and moves the app on according to the
 * aircon's activation code status. onResume picks one of two screens. Without the wall-screen
 * service, it hides the entry controls and shows a redirect message. With it, it prepares the
 * input, the help text and the back button. The Save button and the keyboard's Done action both go
 * through submitCode, and Back and an incomplete code return to setup only while the status is
 * below expired.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.zone10.R;

public class ActivationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The code entry field; onResume caps it at four characters, so submitCode only sends when the
     * field is full.
     */
    private EditText codeInput;

    private TextView instructionText;
    private View backButton;
    private View titleLayout;
    private View codeLayout;

    private TextView nonTspInstructionText;


    /**
     * A full four-character code is sent as an unlock action, then the status is read again:
     * expired goes to the aircon screen, anything else to setup. For a shorter entry, for example
     * three characters while the status is below expired, nothing is sent and setup is shown; once
     * expired, the keyboard is raised again so the user has to keep entering.
     */
    private void submitCode() {
        Editable et = codeInput.getText();
        if ( et == null) return;                                        // can't do anything here
        String code = et.toString();
        if (code.length() == 4) {
            AirconSupport.sendActivationCode(getActivity(),code,AirconData.ActivationAction.unlock);
            if(AirconSupport.getActivationCodeStatus() == AirconData.ActivationCodeStatus.expired){
                AppUtils.forwardToMain(getActivity(), "FragmentAircon",0);
            } else {
                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup",0);
            }
        } else {
            // incomplete code: go back to setup if the code has not expired yet
            if(AirconSupport.getActivationCodeStatus().getValue() < AirconData.ActivationCodeStatus.expired.getValue()){
                AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup",0);
            } else {
                // code expired, a new one has to be entered
                showKeyboard();
            }
        }
    }

    /**
     * Focuses the code field and forces the soft keyboard up; used by onResume and by submitCode
     * after a short code once the status has expired.
     */
    private void showKeyboard() {
        codeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
    }


    @Override
    public void onResume() {
        super.onResume();



        // The wall-screen service check decides the mode; without it the title and entry layouts
        // are removed, so no code can be typed on this device.
        if (!HardwareDetector.isAaserviceInstalled(getContext()) ){
            // activation is only possible on the wall screen
            titleLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            nonTspInstructionText.setVisibility(View.VISIBLE);
            instructionText.setText("Please go to your wall mounted touch screen to activate this system");
        } else {
            // Request a soft keyboard
            showKeyboard();
            codeInput.setText("");

            // Request focus
            codeInput.setFocusable(true);
            codeInput.setFocusableInTouchMode(true);
            codeInput.setTypeface(Typeface.MONOSPACE);
            codeInput.requestFocus();

            // Restrict length
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(4);
            codeInput.setFilters(FilterArray);

            // Detect Done
            codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitCode();
                    }
                    // Returning false reports the action as not consumed, so default IME handling
                    // still happens after submitCode.
                    return false;
                }
            });

            // An empty dealer number switches the help text to a line break plus a fixed string
            // resource; otherwise the number is appended after " on ".
            String helpNo = AirconSupport.getDealerPhoneNumber();
            if (helpNo.isEmpty()) {
                helpNo = "\n" + getResources().getString(R.string.activationHelpFromAAActionString);
            } else {
                helpNo = " on " + helpNo;
            }
            instructionText.setText(getResources().getString(R.string.activationHelpString) + helpNo);

            // INVISIBLE rather than GONE keeps the back button's space in the layout while it is
            // hidden.
            if (AirconSupport.getActivationCodeStatus() == AirconData.ActivationCodeStatus.expired) {
                // user is stuck in state of new code required , no escape
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }



    @Override
    public void onClick(View view) {
        // Clear, Save and Back are the only views wired to this listener in onCreateView.
        switch (view.getId()) {
            case R.id.imgClearBtn:
                // erase field
                if (codeInput.length() > 0 && codeInput.getText() != null)
                    codeInput.setText("");
                break;
            case R.id.imgSaveBtn:
                // submit
                submitCode();
                break;
            case R.id.imgBackBtn:
                AirconData.ActivationCodeStatus status = AirconSupport.getActivationCodeStatus();
                // Like the visible button and an incomplete code, Back leaves unless the code has
                // expired.
                if (status.getValue() < AirconData.ActivationCodeStatus.expired.getValue()) {
                    AppUtils.forwardToMain(getActivity(), "FragmentAirconsSetup",0);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields; onResume and the click handlers use
        // them, so this must have run first.
        View layout = inflater.inflate(R.layout.fragment_activation, container, false);

        codeInput = (EditText) layout.findViewById(R.id.editActivation);

        layout.findViewById(R.id.imgClearBtn).setOnClickListener(this);
        layout.findViewById(R.id.imgSaveBtn).setOnClickListener(this);

        instructionText = (TextView) layout.findViewById(R.id.activationInstruction);
        backButton = layout.findViewById(R.id.imgBackBtn);
        backButton.setOnClickListener(this);
        titleLayout = layout.findViewById(R.id.layoutTitle);
        codeLayout = layout.findViewById(R.id.layoutToEnterCode);
        nonTspInstructionText  = layout.findViewById(R.id.nonTspActivationInstruction);
        return layout;
    }
}
