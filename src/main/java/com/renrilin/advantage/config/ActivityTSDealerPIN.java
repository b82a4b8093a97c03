/*
 * Collects a four-character dealer PIN for the commissioning wizard, shows the dealer logo mapped
 * to it, and stores it in the shared CommissioningData before the dealer phone screen opens.
 * onCreate reads the data from the launching intent, records the starting PIN, then calls
 * loadDealerLogo to show the current logo and PIN. A text watcher calls loadDealerLogo again
 * whenever the field reaches four characters. loadDealerLogo is the only place the PIN is written
 * into commissioningData, so partial entries are never saved. On Done, a PIN that differs from the
 * starting one clears the saved phone number before moving on.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.zone10.R;

public class ActivityTSDealerPIN extends ConfigActivity implements TextView.OnEditorActionListener {
    private static final String TAG = ActivityTSDealerPIN.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this screen and replaced on each onCreate.
     */
    private static CommissioningData commissioningData;
    /**
     * PIN held when the screen opened; compared on Done to detect that the dealer changed.
     */
    private String initialLogoNumber;
    private EditText pinEditText;
    private Button doneButton;
    private ImageView logoView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonClear:
            pinEditText.setText("");
            break;
        case R.id.buttonBack:
            // Back retraces the wizard: a single-zone system returns to zone names, one with
            // constant zones returns to their entry, and any other returns to the constant-count
            // screen. The LowestFirst flags are cleared on the way back, whereas the
            // constant-count screen sets constantZonesLowestFirst to true on the way forward.
            if (commissioningData.numZonesWanted == 1) {
                commissioningData.zoneNamesLowestFirst = false;
                launchFromActivity(ActivityTSZoneNames.class, commissioningData);
            } else if (commissioningData.numConstantZonesWanted >= 1) {
                commissioningData.constantZonesLowestFirst = false;
                launchFromActivity(ActivityTSConstantZones.class, commissioningData);
            } else {
                launchFromActivity(ActivityTSNumConstants.class, commissioningData);
            }
            break;
        case R.id.buttonDoneNext:
            // Falls back to "1234" when no full PIN was ever loaded, e.g. the data arrived with a
            // null PIN and the user typed only three characters, since partial entries never reach
            // dealerLogoNumber.
            if (commissioningData.dealerLogoNumber == null || commissioningData.dealerLogoNumber.length() < 4) {
                commissioningData.dealerLogoNumber = "1234";
            }
            // A changed dealer PIN clears the phone number so the new dealer's number is looked up.
            if (!commissioningData.dealerLogoNumber.equals(initialLogoNumber)) {
                // An empty string, like null, makes the phone screen look the number up in the
                // directory for the stored PIN.
                commissioningData.dealerPhoneNumber = "";
            }
            launchFromActivity(ActivityTSDealerPhone.class, commissioningData);
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Pressing Done on the keyboard takes the same path as the on-screen Done button;
            // returning false leaves the event unconsumed.
            doneButton.callOnClick();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsdealerpin);
        Intent launchingIntent = getIntent();
        // Extract the commissioningData object passed in from the prior activity.
        commissioningData = launchingIntent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
        // Captured before loadDealerLogo runs, so later edits can be compared against it.
        initialLogoNumber = commissioningData.dealerLogoNumber;

        pinEditText = this.findViewById(R.id.dealerPIN);
        pinEditText.setOnEditorActionListener(this);
        pinEditText.setFocusable(true);
        pinEditText.setFocusableInTouchMode(true);
        // Focus and the implicit soft-keyboard request make the PIN field ready for typing as soon
        // as the screen appears.
        pinEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);
        pinEditText.addTextChangedListener(new TextWatcher() {
            private String previousText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Remembers the text before each edit so onTextChanged can tell a same-text
                // replacement from a real change.
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignore a replacement of the text by the same text.
                if (start != 0 || before != count || !s.toString().equals(previousText)) {
                    Editable pinEditable = pinEditText.getText();
                    String pinEntry = "";
                    if (pinEditable != null) {
                        pinEntry = pinEditable.toString();
                    }
                    if (pinEntry.length() == 4) {
                        // A full PIN was entered, so look up its dealer logo.
                        pinEditText.setText(pinEntry);
                        pinEditText.requestFocus();
                        pinEditText.setSelection(4);
                        loadDealerLogo(pinEntry);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button button = this.findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        doneButton = this.findViewById(R.id.buttonDoneNext);
        doneButton.setOnClickListener(this);
        button = this.findViewById(R.id.buttonClear);
        button.setOnClickListener(this);

        this.logoView = this.findViewById(R.id.logoImageView);
        // Shows the logo and PIN the data arrived with; a null or empty PIN leaves the field
        // blank.
        loadDealerLogo(commissioningData.dealerLogoNumber);
    }

    private void loadDealerLogo(String dealerId) {
        // A mapped id of 0 means no logo is known for this PIN, and the image is cleared to
        // transparent.
        Integer mappedLogoId = new CommonFuncs().getDealerLogoId(getBaseContext(), dealerId);
        if (mappedLogoId != 0) {
            try {
                Resources resources = getResources();
                Drawable drawable = ResourcesCompat.getDrawable(resources, mappedLogoId, null);
                if (drawable != null) {
                    // mutate gives this drawable its own state, so setting full opacity does not
                    // touch other drawables loaded from the same resource.
                    drawable.mutate().setAlpha(255);
                    logoView.setImageDrawable(drawable);
                }
            } catch (Resources.NotFoundException e) {
                // A missing resource is logged and the previous logo stays on screen.
                Log.d(TAG, "Cannot find the requested dealer logo.");
                AppUtils.logException(e);
            }
        } else {
            // Clear the logo
            logoView.setImageResource(android.R.color.transparent);
        }
        // Stored whether or not a logo was found, so an unknown four-character PIN is still saved.
        commissioningData.dealerLogoNumber = dealerId;

        // Show the PIN in the entry field.
        if (dealerId != null && !dealerId.isEmpty()) {
            pinEditText.setText(dealerId);
            // Selecting the whole PIN lets the next keystrokes replace it rather than append to
            // it.
            pinEditText.selectAll();
        }
    }
}
