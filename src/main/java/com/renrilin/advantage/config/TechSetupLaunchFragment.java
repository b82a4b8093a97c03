/*
 * Shows the entry screen of tech setup, with buttons that start the dealer PIN wizard, open
 * activation code setup, open dim offset setup, or return to FragmentAdvancedSetup. Each button
 * title is a spannable string sized to 40 dp with AbsoluteSizeSpan. The dim offset button is shown
 * only when rebuilding the dimmable list in onCreateView yields at least one item. onResume
 * disables the advanced button once aircon "ac1" reports an activation code status other than
 * noCode, and onClick only routes to other screens through AppUtils.forwardToMain.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Allows the new user to select to run the configuration wizard or an advanced step setup.
 */
public class TechSetupLaunchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept as a field so onResume can disable and relabel it after onCreateView has built it.
     */
    private Button advancedButton;
    /**
     * Kept as a field, though its visibility and listener are decided within onCreateView.
     */
    private Button dimOffsetButton;


    public TechSetupLaunchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (MasterStore.class) {
            // Only aircon "ac1" is checked; when it is absent or still has noCode the button stays
            // enabled with its normal title.
            AirconData aircon = MasterStore.getInstance().getAircon("ac1");
            // The activation code for this system is already set up, so the advanced
            // button is disabled
            if ((aircon != null) &&  (aircon.info.activationCodeStatus != AirconData.ActivationCodeStatus.noCode)) {
                    // Disabled and marked selected, so it cannot be tapped and draws its selected
                    // state.
                    advancedButton.setEnabled(false);
                    advancedButton.setSelected(true);
                    SpannableStringBuilder str = new SpannableStringBuilder();
                    SpannableString selectableTitle = new SpannableString(getResources().getString(R.string.tsActivationAlreadySet));
                    // The true flag makes the size 40 density-independent pixels, applied over the
                    // whole title.
                    selectableTitle.setSpan(new AbsoluteSizeSpan(40, true), 0, selectableTitle.length(), 0);
                    str.append(selectableTitle);
                    advancedButton.setText(str, TextView.BufferType.SPANNABLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.tslaunch, container, false);

        Button button = (Button) view.findViewById(R.id.buttonRunWizard);
        button.setOnClickListener(this);
        SpannableStringBuilder str = new SpannableStringBuilder();
        SpannableString selectableTitle = new SpannableString(getResources().getString(R.string.runWizardTitleStringForMyPlaceAndMyLightsTechSetup));
        selectableTitle.setSpan(new AbsoluteSizeSpan(40, true), 0, selectableTitle.length(), 0);
        str.append(selectableTitle);
        button.setText(str, TextView.BufferType.SPANNABLE);
        button.setGravity(Gravity.CENTER);

        advancedButton = view.findViewById(R.id.buttonAdvanced);
        advancedButton.setOnClickListener(this);
        SpannableStringBuilder str2 = new SpannableStringBuilder();
        SpannableString selectableTitle2 = new SpannableString(getResources().getString(R.string.buttonAdvancedTitleStringForMyPlaceAndMyLightsTechSetup));
        selectableTitle2.setSpan(new AbsoluteSizeSpan(40, true), 0, selectableTitle2.length(), 0);
        str2.append(selectableTitle2);
        advancedButton.setText(str2, TextView.BufferType.SPANNABLE);
        advancedButton.setGravity(Gravity.CENTER);

        // Only the boolean leaves the lock, so the view work below runs after the lock is
        // released.
        boolean dimOffsetsAvailable = false;
        synchronized (MasterStore.class) {
            MasterStore mMasterStore = MasterStore.getInstance();
            //@todo should this be here?
            mMasterStore.stores.dimOffsetSettingStore.initList();
            // A list with at least one dimmable item makes the button visible; an empty one hides
            // it with GONE so it takes no layout space.
            if (mMasterStore.stores.dimOffsetSettingStore.dataStoreItemsDimmableList.size() > 0) {
                dimOffsetsAvailable = true;
            }
        }
        dimOffsetButton = view.findViewById(R.id.buttonDimOffsetSetup);
        if (dimOffsetsAvailable) {
            dimOffsetButton.setVisibility(View.VISIBLE);
            // The click listener is attached only when the button is shown.
            dimOffsetButton.setOnClickListener(this);
            SpannableStringBuilder str3 = new SpannableStringBuilder();
            SpannableString selectableTitle3 = new SpannableString(getResources().getString(R.string.buttonDMOffsetStringForMyPlaceAndMyLightsTechSetup));
            selectableTitle3.setSpan(new AbsoluteSizeSpan(40, true), 0, selectableTitle3.length(), 0);
            str3.append(selectableTitle3);
            dimOffsetButton.setText(str3, TextView.BufferType.SPANNABLE);
            dimOffsetButton.setGravity(Gravity.CENTER);
        } else {
            dimOffsetButton.setVisibility(View.GONE);
        }

        ((Button) view.findViewById(R.id.buttonBack)).setOnClickListener(this);

        TextView txtTSTitle=view.findViewById(R.id.txtTSTitleString);
        // INVISIBLE hides the title but keeps its space in the layout.
        txtTSTitle.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onClick(View v) {

        ActivityMain activity = ActivityMain.requireInstance();
        switch (v.getId()) {

            case R.id.buttonRunWizard:
                if (activity != null) {
                    // The wizard starts at the dealer PIN screen, which leads on to the dealer
                    // phone screen.
                    AppUtils.forwardToMain(activity, "FragmentTechSetupDealerPin", 0);
                }
                break;


            case R.id.buttonAdvanced:
                if (activity != null) {
                    AppUtils.forwardToMain(activity, "FragmentTechSetupActivationCode", 0);
                }
                break;


            case R.id.buttonDimOffsetSetup:
                if (activity != null) {
                    AppUtils.forwardToMain(activity, "FragmentTechSetupDMDimOffset", 0);
                }
                break;

            case R.id.buttonBack:
                if (activity != null) {
                    AppUtils.forwardToMain(activity, "FragmentAdvancedSetup", 0);
                }
                break;
        }

    }


}
