/*
 * Toggles whether the system has fresh air and sends just that setting, reached from the advanced
 * menu. The two buttons act as a pair, with the chosen one drawn with as_button and the other dark
 * grey. The choice is kept in freshAirSelection and is copied into commissioningData only when
 * Done sends it to ActivityTSSender with operation type TS_FRESHAIR_STATE.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.model.AirconData.FreshAirStatus;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

public class ActivityTSFreshAir extends ConfigActivity {
    private static CommissioningData commissioningData;
    /**
     * Static like commissioningData, so it outlives a single instance; onCreate reloads it from
     * the data each time.
     */
    private static FreshAirStatus freshAirSelection;
    private Button enableButton;
    private Button disableButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonFreshAirEnable:
            // Enabling records FreshAirStatus.off, not none; onCreate reads only none as disabled.
            freshAirSelection = FreshAirStatus.off;
            enableButton.setBackgroundResource(R.drawable.as_button);
            disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
            // Enabling caps the zone count at 8 straight away, e.g. 10 becomes 8, and the cap
            // stays in commissioningData even if the user then goes Back.
            if (commissioningData.numZonesWanted > 8) {
                commissioningData.numZonesWanted = 8;
            }
            break;
        case R.id.buttonFreshAirDisable:
            freshAirSelection = FreshAirStatus.none;
            enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
            disableButton.setBackgroundResource(R.drawable.as_button);
            break;
        case R.id.buttonBack:
            launchFromActivity(ActivityTSAdvancedMenu.class, commissioningData);
            // The unsent choice is never written to freshAirState, so the menu receives the data
            // without it, apart from any zone cap made above.
            freshAirSelection = FreshAirStatus.none;
            break;
        case R.id.buttonDoneNext:
            commissioningData.operationType = OperationType.TS_FRESHAIR_STATE;
            commissioningData.freshAirState = freshAirSelection;
            launchFromActivity(ActivityTSSender.class, commissioningData);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsfreshair);

        Intent launchingIntent = getIntent();
        // Extract the commissioningData object passed in from the prior activity.
        commissioningData = launchingIntent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        enableButton = this.findViewById(R.id.buttonFreshAirEnable);
        enableButton.setOnClickListener(this);
        disableButton = this.findViewById(R.id.buttonFreshAirDisable);
        disableButton.setOnClickListener(this);
        Button button = this.findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        button = this.findViewById(R.id.buttonDoneNext);
        button.setOnClickListener(this);

        freshAirSelection = commissioningData.freshAirState;
        // Any stored state other than none is shown as enabled.
        if (freshAirSelection == FreshAirStatus.none) {
            disableButton.setBackgroundResource(R.drawable.as_button);
            enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
        } else {
            disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
            enableButton.setBackgroundResource(R.drawable.as_button);
        }
    }
}
