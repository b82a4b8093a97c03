/*
 * Shows device, aircon and system reports plus a system ID icon, and lets the user email those
 * reports together with the collected remote access logs. onCreateView builds the screen once,
 * choosing landscape or portrait widgets and hiding the system ID and optional panels where they
 * do not apply. While the fragment is resumed, a local broadcast receiver listens for system data
 * updates and calls updateInfo, which refills the texts and the icon from AirconSupport. onResume
 * also calls updateInfo directly, so the screen is current before any broadcast arrives. The
 * receiver holds the fragment only weakly and is registered in onResume and removed in onPause.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.packages.SupportEmails;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// Simply displays the most basic info about the system


public class AdvancedInfoFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AdvancedInfoFragment.class.getSimpleName();

    /**
     * One receiver instance per fragment, so onPause unregisters the same object that onResume
     * registered.
     */
    private final SystemDataReceiver systemDataReceiver = new SystemDataReceiver(this);

    private TextView descText1;
    private TextView descText2;
    private TextView descText3;
    private ImageView systemIdImage;

    private Button emailUsButton;


    /**
     * Sixteen icons indexed by RF system ID minus one: ID 1 shows id1 and ID 16 shows id16, while
     * any other ID hides the image in updateInfo.
     */
    private static final int[] systemIconIds =
            {
                    R.drawable.id1,
                    R.drawable.id2,
                    R.drawable.id3,
                    R.drawable.id4,
                    R.drawable.id5,
                    R.drawable.id6,
                    R.drawable.id7,
                    R.drawable.id8,
                    R.drawable.id9,
                    R.drawable.id10,
                    R.drawable.id11,
                    R.drawable.id12,
                    R.drawable.id13,
                    R.drawable.id14,
                    R.drawable.id15,
                    R.drawable.id16
            };


    /**
     * Gives the static receiver class the tag for its log lines.
     */
    static String getLogTag() {
        return TAG;
    }


    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException from unregistering is logged instead of propagating out of
        // onPause.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(systemDataReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(systemDataReceiver, filter);
        updateInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_advanced_info, container, false);

        View backButton = layout.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        backButton.setSoundEffectsEnabled(true);

        descText1 = (TextView) layout.findViewById(R.id.txtDesc1);
        descText2 = (TextView) layout.findViewById(R.id.txtDesc2);

        // Only landscape binds the third description field; in portrait descText3 stays null and
        // updateInfo skips it.
        if ( layout.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE) {
            descText3 = (TextView) layout.findViewById(R.id.txtDesc3);
        }

        systemIdImage = (ImageView) layout.findViewById(R.id.ivSystemID);

        emailUsButton = (Button) layout.findViewById(R.id.emailUsButton);

        emailUsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies every log entry, one per line, while holding the lock on the list itself.
                StringBuilder allTheEntryAsOneString = new StringBuilder();
                synchronized (FirebaseComms.logEntries) {
                    for (String s : FirebaseComms.logEntries) {
                        allTheEntryAsOneString.append(s).append("\n");
                    }
                }

                // Both branches build the same body and subject; only the recipients differ, with
                // partner assist addresses when isAnywair is true and contact addresses otherwise.
                if (AppUtils.isAnywair()) {
                    String body = AirconSupport.buildSupportEmailBody(getActivity()) + "\n Remote access logs \n"+allTheEntryAsOneString;
                    AppUtils.sendEmail(SupportEmails.partnerAssistEmails, AirconSupport.appendAppInfo("Adv Info for"), body);
                } else
                {
                    String body = AirconSupport.buildSupportEmailBody(getActivity()) + "\n Remote access logs \n"+allTheEntryAsOneString;
                    AppUtils.sendEmail(SupportEmails.contactEmails, AirconSupport.appendAppInfo("Adv Info for"), body);
                }
            }
        });

        // if the system id is hidden remove it
        if(AirconSupport.getRfSysId() == 0 || ActivityMain.getAppPackageName().contains("zone10") ) {
            (layout.findViewById(R.id.systemIdLayout)).setVisibility(View.GONE);

            // With the system ID panel gone in landscape, the top left panel gets zero height and
            // weight 1 so it takes the freed vertical space, and the spacer layout beside it is
            // removed.
            if (layout.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // the top left panel takes the remaining space

                final LinearLayout topLeftPanel = layout.findViewById(R.id.topLeftPanel);
                LinearLayout.LayoutParams layoutParams = new   LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , 0, 1.0f);
                topLeftPanel.setLayoutParams(layoutParams);
                (layout.findViewById(R.id.leftPanelDummyLayout)).setVisibility(View.GONE);
            }
        }
        if(AppUtils.isVams()) {
            // The optional block is only hidden when the inflated layout contains it, hence the
            // null check.
            if( (layout.findViewById(R.id.llAdvancedInfoOptional)) != null) {
                (layout.findViewById(R.id.llAdvancedInfoOptional)).setVisibility(View.GONE);
            }
        }
        return layout;
    }

    @Override
    public void onClick(View view) {
        // The back control is the only view registered with this listener; it opens the help page.
        switch (view.getId()) {
            case R.id.btnBack:
                openHelpPage();
                break;
        }
    }




    /**
     * Rebuilds every text from AirconSupport on each call. Landscape splits the aircon and system
     * reports across two fields, while portrait puts either the aircon report (Vams) or the full
     * report in one. The icon comes from systemIconIds; for example, an RF system ID of 0 gives
     * index -1, which fails the range check and hides the image. Relies on the views bound in
     * onCreateView.
     */
    public void updateInfo() {
        // Main info on system
        descText1.setText(AirconSupport.buildDeviceReport(getActivity()));

     if ( getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE) {
            descText2.setText(AirconSupport.buildAirconReport(getActivity()));

            if(descText3 != null) {
                descText3.setText(AirconSupport.buildSystemReport(getActivity()));
            }
        } else {
            // portrait
         if(AppUtils.isVams()){
             descText2.setText(AirconSupport.buildAirconReport(getActivity()));
         } else {
             descText2.setText(AirconSupport.buildFullReport(getActivity()));
         }
        }

        Integer imageNo = AirconSupport.getRfSysId() - 1;
        Log.d(TAG, "DBG imageNo =" + imageNo);
        if (imageNo >= 0 && imageNo < systemIconIds.length) {
            systemIdImage.setImageResource(systemIconIds[imageNo]);
            systemIdImage.setVisibility(View.VISIBLE);
        } else {
            systemIdImage.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * A static nested class holding the fragment through a WeakReference, so the registration
     * alone does not keep the fragment reachable; a cleared reference makes onReceive return at
     * once.
     */
    private static class SystemDataReceiver extends BroadcastReceiver {


        private WeakReference<AdvancedInfoFragment> fragment;

        public SystemDataReceiver(AdvancedInfoFragment f) {
            fragment = new WeakReference<>(f);
        }

        @Override
        public void onReceive(Context context, Intent intent) {


            AdvancedInfoFragment f = fragment.get();
            if (f == null) return;

            // Only the system data update action triggers a refresh; a null action is logged and
            // ignored, and other actions fall through the switch.
            String action = intent.getAction();
            if (action == null){
                Log.d(getLogTag(), "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.systemDataUpdate":
                    Log.d(getLogTag(), "dataSystemData changed - updating");
                    f.updateInfo();
                    break;
            }
        }
    }
}
