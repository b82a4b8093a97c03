/*
 * Lets the installer confirm or edit the dealer phone number, then marks the data as a wizard run
 * and hands it to ActivityTSSender. The field is filled in onResume, not onCreate: a null or empty
 * stored number is replaced by the directory entry for the stored dealer PIN, and any other stored
 * number is shown as is. Back returns to the PIN screen, where a changed PIN empties the number so
 * this lookup runs again.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.renrilin.advantage.PhoneNumberDirectory;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

public class ActivityTSDealerPhone extends ConfigActivity {
    /**
     * Static, so it is shared by every instance of this screen and replaced on each onCreate.
     */
    private static CommissioningData commissioningData;
    private EditText phoneEditText;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonClear:
            phoneEditText.setText("");
            break;
        case R.id.buttonBack:
            launchFromActivity(ActivityTSDealerPIN.class, commissioningData);
            break;
        case R.id.buttonDoneNext:
            // Collect phone number entered.
            String phoneNumber = "";
            Editable phoneEditable = phoneEditText.getText();
            if (phoneEditable != null) {
                phoneNumber = phoneEditable.toString();
            }
            if (phoneEditText != null) {
                // Whatever the field holds is saved, even an empty string.
                commissioningData.dealerPhoneNumber = phoneNumber;
            }
            // TS_WIZARD is set here and, for Anywair, on the constant-count screen; both are the
            // wizard's last step before ActivityTSSender.
            commissioningData.operationType = OperationType.TS_WIZARD;
            launchFromActivity(ActivityTSSender.class, commissioningData);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsdealer_phone);
        Intent launchingIntent = getIntent();
        // Extract the commissioningData object passed in from the prior activity.
        commissioningData = launchingIntent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        phoneEditText = this.findViewById(R.id.dealerPhoneNumber);

        Button button = this.findViewById(R.id.buttonClear);
        button.setOnClickListener(this);
        button = this.findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        button = this.findViewById(R.id.buttonDoneNext);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the field is refilled from commissioningData each
        // time the screen comes back to the foreground.
        phoneEditText.setFocusable(true);
        phoneEditText.setFocusableInTouchMode(true);
        PhoneNumberDirectory pnd = PhoneNumberDirectory.getInstance();

        // Null and empty are treated alike: both look the number up by dealerLogoNumber.
        if (commissioningData.dealerPhoneNumber == null)
            phoneEditText.setText(pnd.getPhoneNumber(commissioningData.dealerLogoNumber));
        else if (commissioningData.dealerPhoneNumber.isEmpty()) {
            String phoneNumber = pnd.getPhoneNumber(commissioningData.dealerLogoNumber);
            phoneEditText.setText(phoneNumber);
        } else
            phoneEditText.setText(commissioningData.dealerPhoneNumber);
        phoneEditText.requestFocus();
        // Selecting all lets the installer overwrite the suggested number just by typing.
        phoneEditText.selectAll();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
