/*
 * Turns the shared loading layout into a notice screen. It hides the logo, the starting text, the
 * status button and the progress bar, and shows the pre-loading message panel in their place. The
 * message is picked by screen orientation and by whether the app package name contains "ezone".
 * Words in it that match a pattern string are then linked to one URL string. Pressing OK returns
 * control to the activity through the inherited activityRef callback, if it is set.
 */
package com.renrilin.advantage;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrilin.advantage.zone10.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadingFragment2 extends MainActivityHolderFragment {

//displays the what's new message with a link

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_loading, container, false);

        //Set version text
        TextView versionText = (TextView)v.findViewById(R.id.aa_version_text);
        versionText.setText("v15.834 ");


        final Button statusInfoButton = (Button) v.findViewById(R.id.status_info);
        statusInfoButton.setVisibility(View.INVISIBLE);


        ImageView imageView = v.findViewById(R.id.myplace_logo);
        imageView.setVisibility(View.INVISIBLE);


        TextView startingText = v.findViewById(R.id.starting_text);
        startingText.setVisibility(View.INVISIBLE);

        View preLoadingLayout = v.findViewById(R.id.layout_preloading_message);
        preLoadingLayout.setVisibility(View.VISIBLE);

        TextView preLoadingLabel = v.findViewById(R.id.preloading_message_string);
        // There are four message variants: landscape or portrait, each with an ezone and a default
        // text. For example, a portrait screen with an ezone package gets
        // whats_new_message_ezone_portrait.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            if( ActivityMain.getAppPackageName().contains("ezone") ) {
                preLoadingLabel.setText(R.string.whats_new_message_ezone);
            } else {
                preLoadingLabel.setText(R.string.whats_new_message);
            }
        } else {
            if( ActivityMain.getAppPackageName().contains("ezone") ) {
                preLoadingLabel.setText(R.string.whats_new_message_ezone_portrait);
            } else {
                preLoadingLabel.setText(R.string.whats_new_message_portrait);
            }
        }


        //add a customized linkify to use links specified in strings.xml associated with highlight words
        //in any app variant
        Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
            // The matched text is ignored and the same link resource is returned for every match,
            // so each highlighted word opens one URL.
            @Override
            public String transformUrl(Matcher matcher, String s) {
                int urlIndex = R.string.whats_new_message_link;

                return getString(urlIndex);
            }
        };

        int indexOfPattern = R.string.whats_new_message_pattern_to_linkify;

        // This runs after setText because Linkify works on the label's current text. With null
        // scheme and null match filter, every match of the pattern is linked, and its URL comes
        // only from the transform.
        Linkify.addLinks(preLoadingLabel, Pattern.compile(getString(indexOfPattern)), null, null, mTransform);

        TextView preLoadingAACodeLabel = v.findViewById(R.id.preloading_message_aa_code_string);


        // An empty code string hides the label with GONE, so it takes no space in the panel.
        if (!getResources().getString(R.string.whats_new_message_aa_code).isEmpty()) {
            preLoadingAACodeLabel.setText(R.string.whats_new_message_aa_code);
        } else {
            preLoadingAACodeLabel.setVisibility(View.GONE);
        }


        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);



        v.findViewById(R.id.preloading_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // activityRef is read once into a local, so the null check and the call use the
                // same value.
                ActivityCallback mCallback = activityRef;
                if( mCallback != null ) {
                    mCallback.notifyActivity();
                }
            }
        });




        return v;
    }

}
