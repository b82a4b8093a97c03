/*
 * Start screen of the setup area, offering the full wizard, the advanced menu, a return to the
 * main screen, and a Done that goes to ActivityTSSender with the data as received. onCreate reads
 * the commissioning data from the intent and builds each of the two large buttons' labels from a
 * 45dp title followed by a 25dp description. Back builds a fresh ActivityMain intent rather than
 * passing the data on, carrying only a demo or developer flag.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSLaunch extends ConfigActivity {

    private Button doneButton;
    /**
     * Static, so it is shared by every instance of this screen and replaced on each onCreate.
     */
    private static CommissioningData commissioningData;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonRunWizard:
            launchFromActivity(ActivityTSNumZones.class, commissioningData);
            break;
        case R.id.buttonAdvanced:
            launchFromActivity(ActivityTSAdvancedMenu.class, commissioningData);
            break;
        case R.id.buttonBack:
            Intent intent = new Intent(this, ActivityMain.class);
            // Demo mode takes precedence: the developer flag is added only outside demo, and only
            // when the data has devMode set.
            if (AppUtils.isDemo()) {
                intent.putExtra("DEMO_MODE", "true");
            } else {
                if (commissioningData.devMode) {
                    intent.putExtra("DEVELOPER_MODE", "true");
                }
            }
            // CLEAR_TOP removes any screens above an existing ActivityMain in the task, and finish
            // drops this one, so Back leaves the setup screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;
        case R.id.buttonDoneNext:
            // The label changes before the sender opens; no operation type is set here, so the
            // sender gets whatever the data already carries.
            doneButton.setText("SAVE...");
            launchFromActivity(ActivityTSSender.class, commissioningData);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tslaunch);

        Intent launchingIntent = getIntent();
        // Extract the commissioningData object passed in from the prior activity.
        commissioningData = launchingIntent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        Button button = this.findViewById(R.id.buttonRunWizard);
        button.setOnClickListener(this);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString titleString = new SpannableString(getResources().getString(R.string.runWizardTitleString));
        // The true argument makes the size density-independent pixels, so the title keeps its
        // physical size across screen densities.
        titleString.setSpan(new AbsoluteSizeSpan(45, true), 0, titleString.length(), 0);
        builder.append(titleString);
        SpannableString commentString = new SpannableString(getResources().getString(R.string.runWizardString));
        commentString.setSpan(new AbsoluteSizeSpan(25, true), 0, commentString.length(), 0);
        builder.append(commentString);
        button.setText(builder, TextView.BufferType.SPANNABLE);

        button = this.findViewById(R.id.buttonAdvanced);
        button.setOnClickListener(this);
        builder = new SpannableStringBuilder();
        SpannableString titleString2 = new SpannableString(getResources().getString(R.string.buttonAdvancedTitleString));
        titleString2.setSpan(new AbsoluteSizeSpan(45, true), 0, titleString2.length(), 0);
        builder.append(titleString2);
        SpannableString commentString2;
        // Builds whose package name contains zone10 get their own advanced description.
        if (ActivityMain.getAppPackageName().contains("zone10")) {
            commentString2 = new SpannableString(getResources().getString(R.string.buttonAdvancedStringForZone10e));
        } else {
            commentString2 = new SpannableString(getResources().getString(R.string.buttonAdvancedString));
        }
        commentString2.setSpan(new AbsoluteSizeSpan(25, true), 0, commentString2.length(), 0);
        builder.append(commentString2);
        button.setText(builder, TextView.BufferType.SPANNABLE);

        button = this.findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        doneButton = this.findViewById(R.id.buttonDoneNext);
        doneButton.setOnClickListener(this);
    }
}
