/*
 * Shows the lights setup screen, whose two buttons send the main activity to the lights wizard or
 * to the group rename screen. It also supplies the dealer name and phone number that the
 * StatusFragment2 base asks for, taken from the shared master data. Both getters read under the
 * MasterStore class lock and return an empty string when the value is unset, so callers never get
 * null.
 */
package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.StatusFragment2;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

public class LightsSetupFragment extends StatusFragment2 implements View.OnClickListener {

    public LightsSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lights_setup, container, false);
        // A missing view makes findViewById return null; the exception is logged and the partly
        // wired view is still returned.
        try {
            v.findViewById(R.id.lights_wizard).setOnClickListener(this);
            v.findViewById(R.id.group_rename).setOnClickListener(this);
            initViews(v);
        } catch (NullPointerException ex) {
            AppUtils.logException(ex, "failed to find views");
            return v;
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; ids that do not match the cases below are left to
        // it.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.lights_wizard:
                AppUtils.forwardToMain(getActivity(), "FragmentLightsWizard", 0);
                break;
            case R.id.group_rename:
                AppUtils.forwardToMain(getActivity(), "FragmentLightsGroupsRename", 0);
                break;

        }
    }

    @Override
    protected String getDealerName() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            if (store.masterData.system.myLightsLogoPIN != null) {
                return store.masterData.system.myLightsLogoPIN;
            }
            return "";
        }
    }

    @Override
    protected String getPhoneNumber() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            if (store.masterData.system.myLightsDealerPhoneNumber != null) {
                return store.masterData.system.myLightsDealerPhoneNumber;
            }
            return "";
        }
    }

}
