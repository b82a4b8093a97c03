/*
 * Lets the user edit the system name. On resume it shows the current name, cut to 12 characters,
 * with the keyboard up and the window set not to resize. On pause it hides the keyboard, saves a
 * non-blank trimmed name, pushes the system through MasterStore, and restores resize mode. The
 * Done key and the back button both go to the remote access screen, and neither saves directly;
 * saving is left to onPause.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.state.MasterStore;

public class RenameSystemFragment extends BaseFragment implements View.OnClickListener {

    private EditText systemNameField;

    private void saveSystemName() {
        String systemName;
        // A name that is blank after trimming is ignored, so the stored name stays as it was.
        if (systemNameField.getText() != null) {
            systemName = systemNameField.getText().toString().trim();
            if (systemName.length() > 0) {
                // The name is stored through AirconSupport first, and then the system is pushed
                // while holding the MasterStore class lock.
                AirconSupport.setSystemName(getActivity(), systemName);
                synchronized (MasterStore.class) { //Ensure consistent read of data while it is modified. The synchronized applies to all MasterStore objects.
                    MasterStore.getInstance().pushSystem(getActivity());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.showKeyboard(getContext(), systemNameField, false);
        saveSystemName();
        // This restores the resize mode that onResume replaced, so the two calls must stay paired.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        AppUtils.showKeyboard(getContext(), systemNameField, true);
        String systemName = AirconSupport.getSystemName();
        // Example: a 14-character stored name is shown as its first 12 characters, and the caret
        // is placed at the end.
        if (systemName.length() > 12) {
            systemName = systemName.substring(0, 12);
        }

        systemNameField.setText(systemName);
        systemNameField.setSelection(systemName.length());
        systemNameField.setFocusable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(com.renrilin.advantage.zone10.R.layout.fragment_rename_system, container, false);

        systemNameField = rootView.findViewById(com.renrilin.advantage.zone10.R.id.edtSystemName);
        systemNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.forwardToMain(getActivity(), "FragmentRemoteAccess", 0);
                }
                // Returning false leaves the editor's own handling of the action in place after
                // the navigation.
                return false;
            }
        });

        rootView.findViewById(com.renrilin.advantage.zone10.R.id.btnBack).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.renrilin.advantage.zone10.R.id.btnBack) {
            AppUtils.forwardToMain(getActivity(), "FragmentRemoteAccess", 0);
        }
    }
}
