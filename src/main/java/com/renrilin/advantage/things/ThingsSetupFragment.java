/*
 * Builds the things setup page. The rename button is always wired, while the group-rename button
 * is wired only when the master data holds at least one thing and is hidden otherwise. Each button
 * forwards to a main page by name. The dealer name and phone getters return the MasterStore system
 * values, or "" when they are null.
 */
package com.renrilin.advantage.things;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.StatusFragment2;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

public class ThingsSetupFragment extends StatusFragment2 implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_things_setup, container, false);
        // If a view is missing, the NullPointerException is logged and rootView is still returned.
        try {

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();

                Button buttonRenameThings = rootView.findViewById(R.id.rename_things);
                Button buttonGroupThings = rootView.findViewById(R.id.group_things_rename);

                // If either button is missing, neither one gets a listener.
                if (buttonRenameThings != null && buttonGroupThings != null) {
                    buttonRenameThings.setOnClickListener(this);

                    if (store.masterData.myThings.things.size() > 0) {
                        buttonGroupThings.setOnClickListener(this);
                    } else {
                        buttonGroupThings.setVisibility(View.INVISIBLE);
                    }
                }
            }
            initViews(rootView);
        } catch (NullPointerException exception) {
            AppUtils.logException(exception, "failed to find views");
        }
        return rootView;
    }

    @Override
    protected String getDealerName() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            if (store.masterData.system.myPlaceLogoPIN != null) {
                return store.masterData.system.myPlaceLogoPIN;
            } else {
                return "";
            }
        }
    }

    @Override
    protected String getPhoneNumber() {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            if (store.masterData.system.myPlaceDealerPhoneNumber != null) {
                return store.masterData.system.myPlaceDealerPhoneNumber;
            } else {
                return "";
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; ids not matched below are ignored.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.rename_things:
                AppUtils.forwardToMain(getActivity(), "FragmentThingsRename", 0);
                break;

            case R.id.group_things_rename:
                AppUtils.forwardToMain(getActivity(), "FragmentThingsGroupsRename", 0);
                break;

            default:
                break;
        }

    }
}
