package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.zone10.R;

/**
 * Edits the aircon name. The name is saved whenever the fragment pauses, not by a separate save
 * button.
 */
public class RenameAirconFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout layout;
    private EditText nameEditor;

    //	if the EdtText field was changed, save it
    private void saveName() {
        // update name
        if (nameEditor.getText() != null) {
            // Trimmed first, so a blank or whitespace-only entry keeps the existing name.
            String newName = nameEditor.getText().toString().trim();
            if (newName.length() > 0) {
                // set new name
                AirconSupport.setAirconIdentity(getActivity(), newName);
            }
        }
    }

    @Override
    public void onPause() {
        // Done and Back both navigate away, and that pause is what saves the name.
        super.onPause();

        // hide keyboard
        AppUtils.showKeyboard(getContext(), nameEditor,false);

        // save the new name
        saveName();

    }

    @Override
    public void onResume() {
        super.onResume();

        // ensure keyboard is shown
        AppUtils.showKeyboard(getContext(), nameEditor,true);

        String airconName = AirconSupport.getAirconName();
        // Names longer than 12 characters are shown as the first 12. Pausing then saves the
        // shortened text, e.g. 15 characters become 12.
        if (airconName.length() > 12) {
            // capping at 12 characters
            airconName = airconName.substring(0, 12);
        }
        nameEditor.setText(airconName);
        // Puts the cursor at the end of the name.
        nameEditor.setSelection(airconName.length());

        // make the layout visible
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_rename_aircon, container, false);

        // layout is made visible in onResume
        layout = v.findViewById(R.id.layoutRenameAircon);

        nameEditor = v.findViewById(R.id.edtAirconName);
        nameEditor.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // return to Advanced setup if the user hits return
                AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0, BaseActivity.statusText.get());
            }
            // Returns false so the keyboard's own Done handling still runs.
            return false;
        });
        // link click listener to the back button
        v.findViewById(R.id.btnBack).setOnClickListener(this);

        // done
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            // forward back to Advanced setup
            AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0, BaseActivity.statusText.get());
        }
    }

}
