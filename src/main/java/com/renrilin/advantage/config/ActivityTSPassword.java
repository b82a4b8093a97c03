/*
 * Gates the commissioning screens behind a dealer password typed into one field. Each edit is
 * checked in onTextChanged once the text reaches six characters when AppUtils.isAnywair() is true,
 * or five otherwise. A match with the password string resource schedules a refresh and opens the
 * launch screen, while a mismatch empties the field. Back returns to the main activity; Clear and
 * the keyboard Done action empty the field.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSPassword extends ConfigActivity implements TextView.OnEditorActionListener, TextWatcher {

	private static CommissioningData commissioningData = null;

	private EditText passwordField;

	/**
	 * Activity onCreate().
	 * 
	 * @param savedInstanceState
	 *            Activity state data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tspassword);
		commissioningData = (CommissioningData) getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
		passwordField = (EditText) findViewById(R.id.dealerPassword);
		// The Back and Clear listeners are attached only when the layout has the password field.
		if (passwordField != null){
			passwordField.setFocusable(true);
			passwordField.setFocusableInTouchMode(true);
			passwordField.requestFocus();
			passwordField.setOnEditorActionListener(this);
			passwordField.addTextChangedListener(this);
	
			Button backButton = (Button) findViewById(R.id.buttonBack);
			backButton.setOnClickListener(this);
			Button clearButton = (Button) findViewById(R.id.buttonClear);
			clearButton.setOnClickListener(this);
		}
		// A second back control under a different id is optional and defers to the normal back
		// handling.
		Button backButton = (Button) findViewById(R.id.btnBack);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}


	/**
	 * Turn back to launch activity
	 */
	private void returnToLaunch() {
		launchFromActivity(ActivityTSLaunch.class, commissioningData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			// The field is emptied first. Demo mode wins over developer mode, so at most one of
			// the two flags goes into the intent.
			passwordField.setText("");
			Intent intent = new Intent(this, ActivityMain.class);
		    if (AppUtils.isDemo()) {
		    	intent.putExtra("DEMO_MODE", "true");
		    } else if (commissioningData.devMode) {
		    	intent.putExtra("DEVELOPER_MODE", "true");
		    }
			startActivity(intent);
			finish();
			break;
		case R.id.buttonClear:
			passwordField.setText("");
			break;
		}

	}
	
	@Override
	public boolean	onEditorAction (TextView view, int actionId, KeyEvent event)   {
		// Done empties the field rather than submitting it, since checking happens as characters
		// arrive; returning true consumes the action.
		if ((actionId == EditorInfo.IME_ACTION_DONE)) {
			passwordField.setText("");
			return true;
		}
		return false;
	}


	@Override
	public void afterTextChanged(Editable arg0) {
	}


	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {		
	}


	@Override
	public void onTextChanged(CharSequence arg0, int start, int before,
			int count) {
		// Writing back the same five or six characters below calls this with start 0 and before
		// equal to count, so the guard stops the check from running again; it also skips a clear
		// of an already empty field.
		if(start ==0 && before ==count) return;
		Editable editText = passwordField.getText();
		String premessage = "";
		if(editText != null) premessage = editText.toString();
		if (AppUtils.isAnywair()) {
			if(premessage !=null && premessage.length() == 6)
			{
				// The text is written back and the cursor placed after the last character before
				// the comparison.
				passwordField.setText(premessage);
				passwordField.requestFocus();
				passwordField.setSelection(6);
				String message = premessage;
				if (message.equals(this.getResources().getString(R.string.dealer_password))) {
					AppUtils.scheduleRefresh(this);
					returnToLaunch();
				} else {
					// A wrong entry is wiped at once; that clear passes the guard but finds length
					// 0 and does nothing.
					passwordField.setText("");
				}
			}
		} else {
			if(premessage !=null && premessage.length() == 5)
			{
				passwordField.setText(premessage);
				passwordField.requestFocus();
				passwordField.setSelection(5);
				String message = premessage;
				if (message.equals(this.getResources().getString(R.string.dealer_password))) {
					AppUtils.scheduleRefresh(this);
					returnToLaunch();
				} else {
					passwordField.setText("");
				}
			}
		}

	}
}
