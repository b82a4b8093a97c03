/*
 * Asks how many of the chosen zones are constant zones, from zero to three, and routes the wizard
 * onward. onCreate caps the count at the zone count, hides buttons that would exceed it, and
 * highlights the current choice. Each count button writes numConstantZonesWanted at once and
 * re-highlights through updateConstantSelection. On Done, constantZones slots above the chosen
 * count are zeroed; a nonzero count then leads to the constant zone entry screen, while zero leads
 * to the dealer PIN screen, or for Anywair straight to ActivityTSSender, whose Done label reads
 * NEXT or SAVE to match.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.model.CommissioningData.OperationType;
import com.renrilin.advantage.zone10.R;

public class ActivityTSNumConstants extends ConfigActivity {
    /**
     * Static, so it is shared by every instance of this screen and replaced on each onCreate.
     */
    private static CommissioningData commissioningData;
    private Button zeroConstantButton;
    private Button oneConstantButton;
    private Button twoConstantButton;
    private Button threeConstantButton;
    private Button nextButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button0Constants:
            commissioningData.numConstantZonesWanted = 0;
            updateConstantSelection(commissioningData.numConstantZonesWanted);
            break;
        case R.id.button1Constants:
            commissioningData.numConstantZonesWanted = 1;
            updateConstantSelection(commissioningData.numConstantZonesWanted);
            break;
        case R.id.button2Constants:
            commissioningData.numConstantZonesWanted = 2;
            updateConstantSelection(commissioningData.numConstantZonesWanted);
            break;
        case R.id.button3Constants:
            commissioningData.numConstantZonesWanted = 3;
            updateConstantSelection(commissioningData.numConstantZonesWanted);
            break;
        case R.id.buttonBack:
            // Back clears zoneNamesLowestFirst before returning to ActivityTSNumZones.
            commissioningData.zoneNamesLowestFirst = false;
            launchFromActivity(ActivityTSNumZones.class, commissioningData);
            break;
        case R.id.buttonDoneNext:
            // Slots 1 to 3 hold the constants, with slot n used when the count is at least n; slot
            // 0 is never touched here. For example, a count of 2 zeroes only constantZones[3],
            // keeping slots 1 and 2 for the next screen, and a count of 3 zeroes none.
            if (commissioningData.numConstantZonesWanted >= 1) {
                // Prepare for the constant zones entry
                if (commissioningData.numConstantZonesWanted == 1) {
                    // Zeroise the unused constantZones entries
                    commissioningData.constantZones[2] = 0;
                    commissioningData.constantZones[3] = 0;
                } else if (commissioningData.numConstantZonesWanted == 2) {
                    // Zeroise the unused constantZones entry
                    commissioningData.constantZones[3] = 0;
                }
                // Set true on the way forward; the dealer PIN screen sets it false when it goes
                // back to the constant zone entry.
                commissioningData.constantZonesLowestFirst = true;
                launchFromActivity(ActivityTSConstantZones.class, commissioningData);
            } else {
                // With no constants, all three slots are cleared.
                commissioningData.constantZones[1] = 0;
                commissioningData.constantZones[2] = 0;
                commissioningData.constantZones[3] = 0;
                // Anywair skips the dealer PIN, phone number and logo screens.
                if (AppUtils.isAnywair()) {
                    // For Anywair the wizard ends here, so the operation type is set just as the
                    // phone screen sets it for other builds.
                    commissioningData.operationType = OperationType.TS_WIZARD;
                    launchFromActivity(ActivityTSSender.class, commissioningData);
                } else {
                    launchFromActivity(ActivityTSDealerPIN.class, commissioningData);
                }
            }
            break;
        }
        // Runs after every click, so the label follows the latest count; outside Anywair the label
        // is left as laid out.
        if (AppUtils.isAnywair()) {
            if (commissioningData.numConstantZonesWanted >= 1) {
                nextButton.setText("NEXT");
            } else {
                nextButton.setText("SAVE");
            }
        }
    }

    /**
     * Clears every button's selected state first, so exactly one stays highlighted, or none for a
     * count outside 0 to 3.
     */
    void updateConstantSelection(Integer numConstants) {
        zeroConstantButton.setSelected(false);
        oneConstantButton.setSelected(false);
        twoConstantButton.setSelected(false);
        threeConstantButton.setSelected(false);
        switch (numConstants) {
        case 0:
            zeroConstantButton.setSelected(true);
            break;
        case 1:
            oneConstantButton.setSelected(true);
            break;
        case 2:
            twoConstantButton.setSelected(true);
            break;
        case 3:
            threeConstantButton.setSelected(true);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsnum_constants);

        Intent launchingIntent = getIntent();
        // Extract the commissioningData object passed in from the prior activity.
        commissioningData = launchingIntent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        zeroConstantButton = this.findViewById(R.id.button0Constants);
        zeroConstantButton.setOnClickListener(this);
        oneConstantButton = this.findViewById(R.id.button1Constants);
        oneConstantButton.setOnClickListener(this);
        twoConstantButton = this.findViewById(R.id.button2Constants);
        twoConstantButton.setOnClickListener(this);
        threeConstantButton = this.findViewById(R.id.button3Constants);
        threeConstantButton.setOnClickListener(this);
        Button backButton = this.findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);
        nextButton = this.findViewById(R.id.buttonDoneNext);
        nextButton.setOnClickListener(this);

        // Hide the 2 or 3 constant zones buttons if we only have 1 or 2 zones.
        // Also cap the constant zones at the number of zones.
        if (commissioningData.numZonesWanted < commissioningData.numConstantZonesWanted) {
            commissioningData.numConstantZonesWanted = commissioningData.numZonesWanted;
        }
        if (commissioningData.numZonesWanted < 2) {
            // INVISIBLE rather than GONE keeps the remaining buttons in their layout positions.
            twoConstantButton.setVisibility(View.INVISIBLE);
        }
        if (commissioningData.numZonesWanted < 3) {
            threeConstantButton.setVisibility(View.INVISIBLE);
        }
        if (AppUtils.isAnywair()) {
            if (commissioningData.numConstantZonesWanted >= 1) {
                nextButton.setText("NEXT");
            } else {
                nextButton.setText("SAVE");
            }
        }
        // Highlights the count after the cap, so the shown choice matches the stored one.
        updateConstantSelection(commissioningData.numConstantZonesWanted);
    }
}
