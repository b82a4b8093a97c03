/*
 * Lets the installer type a four-character dealer PIN, shows the matching dealer logo as soon as
 * four characters are present, and records the PIN in MasterStore's systemBuffer. The text watcher
 * calls loadLogo, which looks the logo up through CommonFuncs, writes the PIN to the myLights or
 * myPlace buffer field chosen by AppSettings.getLastSetupFragment, and puts the PIN back into the
 * field. onResume reloads any PIN already in the buffer. Done/Next substitutes a default PIN when
 * the buffer holds none of at least four characters, empties the dealer phone number when the PIN
 * differs from masterData.system, and moves to FragmentTechSetupDealerPhone.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Sets up the logo to show for a given PIN
 */
public class DealerPinFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = DealerPinFragment.class.getSimpleName();
    /**
     * pinEdit and logoView are bound in onCreateView and used by onResume, loadLogo and the text
     * watcher, so those must run after the view exists.
     */
    private EditText pinEdit;
    private ImageView logoView;



    public DealerPinFragment() {
        // Required empty public constructor
    }

    /**
     * Load the logo image that goes with the given PIN code.
     *  Save the selected logo's PIN.
     */
    private void loadLogo(String logoPIN) {
        CommonFuncs mCommonFuncs = new CommonFuncs();
        // A resource id of 0 means no logo is known for this PIN, and the image is then cleared to
        // transparent instead.
        Integer resourceId = mCommonFuncs.getDealerLogoId(getContext(), logoPIN);

        if (resourceId != 0) {
            Drawable winnerDrawable;
            try {
                winnerDrawable = ResourcesCompat.getDrawable(getResources(), resourceId, null);
                if (winnerDrawable != null) {
                    final int opacity255 = 255;
                    // mutate gives this drawable its own state, so setting full opacity does not
                    // change other users of the same resource.
                    winnerDrawable.mutate().setAlpha(opacity255);
                    logoView.setImageDrawable(winnerDrawable);
                }
            } catch (Resources.NotFoundException e) {
                Log.d(TAG,"Cannot find the requested dealer logo.");
                AppUtils.logException(e);
            }
        } else {
            logoView.setImageResource(android.R.color.transparent);

        }
        // The PIN is stored even when no logo was found, so any four characters end up in the
        // buffer.
        synchronized (MasterStore.class) {
            MasterStore mMasterStore = MasterStore.getInstance();
            String lastSetupFragment = AppSettings.getLastSetupFragment();
            if (lastSetupFragment.contains("FragmentLights")) {
                mMasterStore.systemBuffer.myLightsLogoPIN = logoPIN;
            } else if (lastSetupFragment.contains("FragmentThings")) {
                mMasterStore.systemBuffer.myPlaceLogoPIN = logoPIN;
            }

        }
        // Writing the PIN back into the field re-enters the text watcher; its guard returns early
        // because the text is unchanged, which stops the loop.
        if (logoPIN != null && !logoPIN.isEmpty()) {
            pinEdit.setText(logoPIN);
            pinEdit.selectAll();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // The image and field are reset first so no stale logo or PIN remains when the buffer
        // holds no PIN for the current side.
        logoView.setImageResource(android.R.color.transparent);
        pinEdit.setText("");
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            String lastSetupFragment = AppSettings.getLastSetupFragment();
            if (lastSetupFragment.contains("FragmentLights")) {
                // A null buffer PIN leaves the field empty; any other value, even one shorter than
                // four characters, goes through loadLogo.
                if (masterStore != null && masterStore.systemBuffer.myLightsLogoPIN!=null) {
                    loadLogo(masterStore.systemBuffer.myLightsLogoPIN);
                }
            } else if (lastSetupFragment.contains("FragmentThings")) {
                if (masterStore != null && masterStore.systemBuffer.myPlaceLogoPIN!=null) {
                    loadLogo(masterStore.systemBuffer.myPlaceLogoPIN);
                }
            }

        }
        pinEdit.setFocusable(true);
        pinEdit.setFocusableInTouchMode(true);
        pinEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.tsdealerpin, container, false);

        InputMethodManager imm;

        // Focus and the keyboard are requested again in onResume; this early request covers the
        // first display.
        pinEdit = view.findViewById(R.id.dealerPIN);
        pinEdit.setFocusable(true);
        pinEdit.setText("");
        pinEdit.setFocusableInTouchMode(true);
        pinEdit.requestFocus();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);

        pinEdit.addTextChangedListener(new TextWatcher() {
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text before each edit is kept so onTextChanged can tell a real change from
                // the same text being set again.
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //Don't do anything if no new characters
                if (start == 0 && before == count && s.toString().equals(previousText)) {
                    return;
                }

                Editable editable = pinEdit.getText();
                String input = "";
                if (editable != null) {
                    input = editable.toString();
                }

                // Only exactly four characters trigger a lookup; fewer than four or a fifth
                // character leaves the logo and buffer untouched.
                if (input.length() == 4) {
                    pinEdit.setText(input);
                    pinEdit.requestFocus();
                    // Puts the cursor after the fourth character, since setText resets the
                    // selection.
                    pinEdit.setSelection(4);
                    loadLogo(input);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((Button) view.findViewById(R.id.buttonBack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.buttonDoneNext)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.buttonClear)).setOnClickListener(this);
        logoView = (ImageView) view.findViewById(R.id.logoImageView);

        return view;
    }


    @Override
    public void onClick(View v) {
        ActivityMain activity = ActivityMain.requireInstance();
        switch (v.getId()) {

            case R.id.buttonBack:
                if (activity != null) {
                    // Back leaves whatever PIN loadLogo already stored in the buffer.
                    AppUtils.forwardToMain(activity, "FragmentTechSetupLaunch", 0);
                }
                break;

            case R.id.buttonClear:
                pinEdit.setText("");
                break;

            case R.id.buttonDoneNext:
                synchronized (MasterStore.class) {
                    MasterStore mMasterStore = MasterStore.getInstance();
                    String lastSetupFragment = AppSettings.getLastSetupFragment();
                    if (lastSetupFragment.contains("FragmentLights")) {
                        // A missing PIN or one shorter than four characters is replaced with the
                        // default "1234".
                        if (mMasterStore.systemBuffer.myLightsLogoPIN == null || mMasterStore.systemBuffer.myLightsLogoPIN.length() < 4) {
                            mMasterStore.systemBuffer.myLightsLogoPIN = "1234";
                        } else {
                            // The buffer PIN is compared with the one in masterData.system; when
                            // they differ the old phone number is emptied so DealerPhoneFragment
                            // offers the directory number for the new PIN. Example: "1111" there,
                            // "2222" entered, phone becomes "".
                            if (!mMasterStore.systemBuffer.myLightsLogoPIN.equals(mMasterStore.masterData.system.myLightsLogoPIN)) {
                                mMasterStore.systemBuffer.myLightsDealerPhoneNumber = "";
                            }
                        }
                    } else if (lastSetupFragment.contains("FragmentThings")) {
                        // Same rules as above, for the myPlace fields.
                        if (mMasterStore.systemBuffer.myPlaceLogoPIN == null || mMasterStore.systemBuffer.myPlaceLogoPIN.length() < 4) {
                            mMasterStore.systemBuffer.myPlaceLogoPIN = "1234";
                        } else {
                            if (!mMasterStore.systemBuffer.myPlaceLogoPIN.equals(mMasterStore.masterData.system.myPlaceLogoPIN)) {
                                mMasterStore.systemBuffer.myPlaceDealerPhoneNumber = "";
                            }
                        }
                    }

                }

                if (activity != null) {
                    AppUtils.forwardToMain(activity, "FragmentTechSetupDealerPhone", 0);
                }


                break;
        }

    }

}
