/*
 * Collects a four-character activation code twice and sends it to the aircon only when both
 * entries match. The text watcher runs a two-step state held in firstCode and firstCodeEntered.
 * The first four-character entry is stored and the field is cleared. The second entry is compared
 * against it, which reveals either the match row or the failure row. onResume resets that state
 * and raises the keyboard each time the fragment returns, and confirming sends firstCode before
 * moving to the advanced setup screen.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.zone10.R;

public class ActivationCodeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Code captured on the first pass; empty until four characters have been typed once, and reset
	 * by onResume and by the retry button.
	 */
	private String firstCode;

	private EditText activationCode;
	private TextView titleView;
	private Button clearButton;
	private LinearLayout codesMatchLayout;
	private LinearLayout codeFailLayout;
	/**
	 * False while waiting for the first entry, true while waiting for the confirming entry; it
	 * picks which branch the text watcher takes when the field reaches length 4.
	 */
	private boolean firstCodeEntered;
		
	@Override
	public void onResume() {
		super.onResume();
		// Resetting here means returning to the fragment restarts the state at the first entry,
		// even if the confirm step had been reached.
		firstCode = "";
		firstCodeEntered = false;
		activationCode.setText("");
        activationCode.setFocusable(true);
        activationCode.setFocusableInTouchMode(true);
        activationCode.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(activationCode, InputMethodManager.SHOW_IMPLICIT);
        }
	}

	@Override
	public void onClick(View v) {
		// The result is still null-checked before each navigation below.
		ActivityMain main = ActivityMain.requireInstance();
		switch (v.getId()) {
		case R.id.buttonBack:
			 if(main!=null) {
	                AppUtils.forwardToMain(main, "FragmentTechSetupLaunch", 0);
	           }
			break;
			
		case R.id.buttonClear: 
			activationCode.setText("");
			break;
		
		// Retry after a mismatch: drops the stored code and restores the first instruction, so the
		// next four characters count as a new first entry.
		case R.id.buttonCodeFail:
			firstCode = "";
			firstCodeEntered = false;
			titleView.setText(R.string.tsActivationCodeInstructionString1);
            activationCode.setText("");
			codeFailLayout.setVisibility(View.GONE);
			break;
		
		// firstCode is sent rather than the field's text; the match row holding this button is
		// only made visible when the two are equal.
		case R.id.buttonCodesMatch:
			// send the confirmed code to the aircon
			AirconSupport.sendActivationCode(getActivity(), firstCode, AirconData.ActivationAction.setNewCode);
            if(main!=null) {
                AppUtils.forwardToMain(main, "FragmentAdvancedSetup", 0);
            }
            break;
		}
		
	}
	
	 @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.tsactivation2, container, false);
	    Button bBack = v.findViewById(R.id.buttonBack);
		bBack.setOnClickListener(this);
		
		clearButton = v.findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(this);
		
		titleView = v.findViewById(R.id.txtTSTitleString);
		titleView.setText(R.string.tsActivationCodeInstructionString1);
				
		activationCode = v.findViewById(R.id.activationCode);
		activationCode.setTypeface(Typeface.MONOSPACE);
		activationCode.setFocusable(true);
		activationCode.setFocusableInTouchMode(true);
		
		codeFailLayout = v.findViewById(R.id.llCodeFail);
		// Both result rows start hidden until the text watcher decides which one applies.
		codeFailLayout.setVisibility(View.GONE);
		Button  rActivationCodeFail = v.findViewById(R.id.buttonCodeFail);
		rActivationCodeFail.setOnClickListener(this);
		
		codesMatchLayout = v.findViewById(R.id.llCodesMatch);
		codesMatchLayout.setVisibility(View.GONE);
		Button rActivationCodesMatch = v.findViewById(R.id.buttonCodesMatch);
		rActivationCodesMatch.setOnClickListener(this);
		
		activationCode.addTextChangedListener(new TextWatcher() {
			 @Override
			 public void afterTextChanged(Editable s) {
				 
			 }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after){
		        }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count){
		        // Skips callbacks that replace text from position 0 with the same length. Example:
		        // setText("") on an already empty field gives before 0 and count 0, and re-setting
		        // four identical characters gives before 4 and count 4.
		        if(start==0 && before==count){
		            return;
		        }
		     
		        // Any other edit hides both result rows, so a stale match or fail message
		        // disappears as soon as the user types again.
		        codeFailLayout.setVisibility(View.INVISIBLE);
		        codesMatchLayout.setVisibility(View.INVISIBLE);
		        
		        Editable editEntries = activationCode.getText();
		        if (editEntries != null) {
		            String currentCode = editEntries.toString();
		            // Only an exact length of 4 triggers a step; other lengths leave the state as
		            // it is.
		            if (currentCode.length() == 4) {
		                if (!firstCodeEntered) {
		                    firstCode = currentCode;
		                    firstCodeEntered = true;
                            // Clearing here fires onTextChanged again with before 4 and count 0,
                            // which passes the guard but stops at the length check because the
                            // length is 0.
                            activationCode.setText("");
                            titleView.setText(R.string.tsActivationCodeInstructionString2);
                        } else {
		                    if (currentCode.equals(firstCode)) {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(activationCode.getWindowToken(), 0);
                                // Re-setting the same text yields start 0 and before equal to
                                // count, so the guard above returns and the comparison does not
                                // run a second time.
                                activationCode.setText(activationCode.getText());
		                        clearButton.setVisibility(View.INVISIBLE);
		                        codesMatchLayout.setVisibility(View.VISIBLE);
		                        // Making the field unfocusable and disabling clear freezes the
		                        // confirmed code until the user confirms or leaves.
		                        activationCode.setFocusable(false);
		                        clearButton.setEnabled(false);
                            } else {
		                        // On mismatch the stored first code is kept, so a second entry is
		                        // compared against it again until the user presses retry.
		                        codeFailLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
		    }
		});

	 return v;
}
}
