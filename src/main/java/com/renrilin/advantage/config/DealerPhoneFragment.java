/*
 * Lets the installer enter the dealer phone number for the logo PIN chosen on the previous wizard
 * screen, keeping it in MasterStore's systemBuffer. AppSettings.getLastSetupFragment decides which
 * side is edited: a name containing "FragmentLights" uses the myLights fields, one containing
 * "FragmentThings" uses the myPlace fields, and any other name leaves the field unfilled and saves
 * nothing. onResume fills the field from the buffer or from PhoneNumberDirectory. Done/Next writes
 * the number back, applies it with the PIN, pushes the system and then moves on to
 * FragmentAdvancedSetup.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.PhoneNumberDirectory;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Sets up the dealer phone number for the selected logo PIN
 */
public class DealerPhoneFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bound in onCreateView, so onResume and onClick rely on the view having been created first.
     */
    private EditText phoneNumberEdit;


    public DealerPhoneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        // While this screen is shown the window uses ADJUST_NOTHING; leaving it sets ADJUST_RESIZE
        // so other screens resize around the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // ADJUST_NOTHING stops the layout from shifting when the keyboard requested at the end of
        // this method appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        phoneNumberEdit.setFocusable(true);
        phoneNumberEdit.setFocusableInTouchMode(true);
        PhoneNumberDirectory phoneDirectory = PhoneNumberDirectory.getInstance();
        // The shared MasterStore singleton is read under its class lock, the same lock held around
        // every MasterStore access in these fragments.
        synchronized (MasterStore.class) {
            MasterStore mMasterStore = MasterStore.getInstance();
            String lastSetupFragment = AppSettings.getLastSetupFragment();
            if (lastSetupFragment.contains("FragmentLights")) {
                // A stored non-empty number is used as is; a null or empty one falls back to the
                // directory number for the current logo PIN. DealerPinFragment empties this number
                // when the PIN changes, so a new PIN shows its directory number here.
                if (mMasterStore.systemBuffer.myLightsDealerPhoneNumber != null) {
                    if (mMasterStore.systemBuffer.myLightsDealerPhoneNumber.isEmpty()) {
                        String thePhoneNumber=phoneDirectory.getPhoneNumber(mMasterStore.systemBuffer.myLightsLogoPIN);
                        phoneNumberEdit.setText(thePhoneNumber);
                    } else {
                        phoneNumberEdit.setText(mMasterStore.systemBuffer.myLightsDealerPhoneNumber);
                    }
                } else {
                    String thePhoneNumber=phoneDirectory.getPhoneNumber(mMasterStore.systemBuffer.myLightsLogoPIN);
                    phoneNumberEdit.setText(thePhoneNumber);
                }
            } else if (lastSetupFragment.contains("FragmentThings")) {
                // Same choice as above, for the myPlace fields.
                if (mMasterStore.systemBuffer.myPlaceDealerPhoneNumber != null) {
                    if (mMasterStore.systemBuffer.myPlaceDealerPhoneNumber.isEmpty()) {
                        String thePhoneNumber=phoneDirectory.getPhoneNumber(mMasterStore.systemBuffer.myPlaceLogoPIN);
                        phoneNumberEdit.setText(thePhoneNumber);
                    } else {
                        phoneNumberEdit.setText(mMasterStore.systemBuffer.myPlaceDealerPhoneNumber);
                    }
                } else {
                    String thePhoneNumber=phoneDirectory.getPhoneNumber(mMasterStore.systemBuffer.myPlaceLogoPIN);
                    phoneNumberEdit.setText(thePhoneNumber);
                }
            }

        }
        phoneNumberEdit.requestFocus();
        // Selecting the whole prefilled number lets the first keystroke replace it.
        phoneNumberEdit.selectAll();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.tsdealer_phone, container, false);

        phoneNumberEdit = (EditText) view.findViewById(R.id.dealerPhoneNumber);

        ((Button) view.findViewById(R.id.buttonClear)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.buttonBack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.buttonDoneNext)).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        ActivityMain activity = ActivityMain.requireInstance();

        switch (v.getId()) {
            case R.id.buttonClear:
                // Clears only the field; the buffer keeps its old value until Done/Next is
                // pressed.
                phoneNumberEdit.setText("");
                break;

            case R.id.buttonBack:
                if (activity != null) {
                    // Back returns to the PIN screen without saving the typed number.
                    AppUtils.forwardToMain(activity, "FragmentTechSetupDealerPin", 0);
                }
                break;

            case R.id.buttonDoneNext:
                Editable phoneNumberValue = phoneNumberEdit.getText();
                // An empty string is saved when the field has no text, so a cleared field stores
                // "" and the next visit falls back to the directory number.
                String phoneNumberSaved = "";
                if (phoneNumberValue != null) {
                    phoneNumberSaved = phoneNumberValue.toString();
                }
                synchronized (MasterStore.class) {
                    MasterStore mMasterStore = MasterStore.getInstance();
                    String lastSetupFragment = AppSettings.getLastSetupFragment();
                    if (lastSetupFragment.contains("FragmentLights")) {
                        mMasterStore.systemBuffer.myLightsDealerPhoneNumber = phoneNumberSaved;
                        // The buffer is updated first so setMyLightsDetails receives the new
                        // number together with the current PIN, and pushSystem runs only after
                        // that.
                        mMasterStore.setMyLightsDetails(getContext(), mMasterStore.systemBuffer.myLightsLogoPIN, mMasterStore.systemBuffer.myLightsDealerPhoneNumber);
                        mMasterStore.pushSystem(getContext());
                    } else if (lastSetupFragment.contains("FragmentThings")) {
                        mMasterStore.systemBuffer.myPlaceDealerPhoneNumber = phoneNumberSaved;
                        mMasterStore.setMyPlaceLogoDetails(getContext(), mMasterStore.systemBuffer.myPlaceLogoPIN, mMasterStore.systemBuffer.myPlaceDealerPhoneNumber);
                        mMasterStore.pushSystem(getContext());
                    }

                }
                // Navigation happens even when neither branch matched and nothing was saved.
                if (activity != null) {
                    AppUtils.forwardToMain(activity, "FragmentAdvancedSetup", 0);
                }
                break;

        }

    }

}
