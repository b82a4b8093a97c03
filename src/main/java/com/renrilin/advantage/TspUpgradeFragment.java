/*
 * Fills an upgrade-required screen with a message and an error code. Both are chosen from two
 * inputs: the message type held in ActivityMain.fragmentMessage, and substrings of the app's own
 * package name. The OK button starts hidden and is revealed only in some "app" cases. Pressing it
 * asks the current ActivityMain to resume its screen. The version label is a fixed literal.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.zone10.R;

public class TspUpgradeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_upgrade_tsp, container, false);

        TextView aaVersionText = (TextView) v.findViewById(R.id.aa_version_text);
        String version = "v15.834 ";
        aaVersionText.setText(version);
        TextView mesgText = (TextView) v.findViewById(R.id.preloading_message_string);
        Button ok_button = (Button) v.findViewById(R.id.preloading_ok_button);
        ok_button.setOnClickListener(this);
        // The button is hidden first, so it shows only in the branches below that set it VISIBLE.
        ok_button.setVisibility(View.GONE);
        TextView aa_code_text = (TextView) v.findViewById(R.id.preloading_message_aa_code_string);

        // A null type, or any value other than "xml", "json" or "app", leaves both message and
        // code at whatever the layout defines.
        final String msgType = ActivityMain.fragmentMessage.get(); // type of message to display

        if (msgType != null) {
            if (msgType.equals("xml")) {
                // Package checks run in order and the first matching substring wins. For "xml" an
                // unmatched package only clears the code and leaves the layout's message text in
                // place.
                if (ActivityMain.getAppPackageName().contains("ezone")) {
                    mesgText.setText(R.string.error_AA74_ezone_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA74");
                } else if (ActivityMain.getAppPackageName().contains("myair5")) {
                    mesgText.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA78");
                } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                    mesgText.setText(R.string.error_AA111_zone10e_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA111");
                } else if (ActivityMain.getAppPackageName().contains("myair4")) {
                    mesgText.setText(R.string.error_AA118_myair4_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA118");
                } else
                    aa_code_text.setText("");
            } else if (msgType.equals("json")) {
                // "json" always shows the MyPlace message with code AA95, whatever the package
                // name.
                mesgText.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone);
                aa_code_text.setText("AA95");
            } else if (msgType.equals("app")) {
                // For "app", the ezone, zone10 and myair4 packages show the OK button with shared
                // text. myair5 keeps it hidden. An unmatched package shows it with the layout's
                // own text and an empty code.
                if (ActivityMain.getAppPackageName().contains("ezone")) {
                    mesgText.setText(R.string.error_AA94_ezone_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA94");
                    ok_button.setText(R.string.error_AA94_AA109_AA116_button_text);
                    ok_button.setVisibility(View.VISIBLE);
                } else if (ActivityMain.getAppPackageName().contains("myair5")) {
                    mesgText.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA95");
                } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                    mesgText.setText(R.string.error_AA109_zone10e_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA109");
                    ok_button.setText(R.string.error_AA94_AA109_AA116_button_text);
                    ok_button.setVisibility(View.VISIBLE);
                } else if (ActivityMain.getAppPackageName().contains("myair4")) {
                    mesgText.setText(R.string.error_AA116_myair4_tsp_need_update_message_on_phone);
                    aa_code_text.setText("AA116");
                    ok_button.setText(R.string.error_AA94_AA109_AA116_button_text);
                    ok_button.setVisibility(View.VISIBLE);
                } else {
                    aa_code_text.setText("");
                    ok_button.setVisibility(View.VISIBLE);
                }
            }
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button registers this listener in this class.
        switch (v.getId()) {
            case R.id.preloading_ok_button:

                final ActivityMain mainActivity = ActivityMain.requireInstance();
                // requireInstance is null-checked, so with no live activity the press does
                // nothing.
                if (mainActivity != null) {
                    mainActivity.resumeScreen();
                }
                break;
            default:
                break;
        }
    }

}
