/*
 * Hosts the two-page app drawer pager under a header with two toggles and a help button. Toggles
 * and pages stay in step through onClick: it unchecks every toggle, checks the one that matches
 * and moves the pager, and onPageSelected routes page changes through it too. The current page is
 * saved on pause through PagerPositionStore and restored when the view is created. The help button
 * opens a dialog with a linked message and is visible only on the settings page.
 */
package com.renrilin.advantage.appdrawer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renrilin.advantage.appdrawer.adapter.AppDrawerPagerAdapter;
import com.renrilin.advantage.appstab.pager.PagerPositionStore;
import com.renrilin.advantage.launcher.views.LockableViewPager;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link Fragment} object to display apps settings using the {@link AppDrawerPagerAdapter} where
 * you can see a list of available app and/or app category to display in the launcher
 */
public class AppDrawerPagerFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ToggleButton appDrawerToggle;
    private ToggleButton settingsToggle;

    private Button helpButton;

    /**
     * List index matches page index (0 is the drawer toggle, 1 the settings toggle);
     * onPageSelected and the restored page depend on this order.
     */
    private List<ToggleButton> toggles = new ArrayList<>();

    private Dialog helpDialog;

    private LinearLayout headerLayout;

    private LockableViewPager pager;

    /**
     * Uses the child fragment manager, so the pages are nested and can reach this fragment through
     * getParentFragment. The pager field must already be set when this is called.
     */
    private AppDrawerPagerAdapter createPagerAdapter() {

        AppDrawerPagerAdapter pagerAdapter = new AppDrawerPagerAdapter(getActivity(), getChildFragmentManager(), pager);

        return pagerAdapter;

    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private void dismissHelpDialog() {
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    @Override
    public void onPause() {

        // Saves the current page so the next view opens on it; pager is only set once onCreateView
        // has run.
        PagerPositionStore.savePagerPosition(getContext(), PagerPositionStore.TAG, pager.getCurrentItem());
        dismissHelpDialog();
        super.onPause();
    }


    /**
     * Builds a new dialog on each call and keeps it in the field so dismissHelpDialog and onPause
     * can close it.
     */
    private void showHelpDialog() {

        helpDialog = new Dialog(getContext());
        // hide to default title for Dialog
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the help layout as contentView
        helpDialog.setContentView(R.layout.dialog_app_launcher_settings_help);

        TextView helpMessageTextView = helpDialog.findViewById(R.id.tvAppLauncherSettingHelpMessage);
        Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return getString(R.string.app_drawer_background_help_supported_apps_link);
            }
        };
        Pattern pattern = Pattern.compile(getString(R.string.app_drawer_background_help_text_pattern_to_linkify));

        Linkify.addLinks(helpMessageTextView, pattern, null, null, mentionFilter);

        // A transparent window background lets only the dialog layout's own drawing show.
        helpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        helpDialog.findViewById(R.id.buttonOkAppLauncherSettingHelp).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissHelpDialog();
                    }
                });


        // Touches outside do not close the dialog; the OK button closes it through
        // dismissHelpDialog.
        helpDialog.setCanceledOnTouchOutside(false);
        helpDialog.show();
    }


    @Override
    public void onPageSelected(int position) {
        // Maps a page index to its toggle; for example, page 1 clicks settingsToggle, which keeps
        // the header in step with the page.
        onClick(toggles.get(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {

        // The help button leaves the toggle states as they are.
        if (view.getId() != R.id.app_drawer_help) {
            uncheckToggles(toggles);
        }

        switch (view.getId()) {

            case R.id.app_drawer_help:
                showHelpDialog();
                break;

            case R.id.app_drawer:
                appDrawerToggle.setChecked(true);
                pager.setCurrentItem(0, false);
                // Help is hidden on the drawer page and shown only on the settings page.
                helpButton.setVisibility(View.INVISIBLE);
                break;

            case R.id.app_drawer_settings:
                settingsToggle.setChecked(true);
                pager.setCurrentItem(1, false);
                helpButton.setVisibility(View.VISIBLE);
                break;


        }
    }

    private void uncheckToggles(List<ToggleButton> toggles) {
        for (ToggleButton toggleButton : toggles) {
            toggleButton.setChecked(false);
        }
    }

    /**
     * Lets child pages that were re-created without a pager find this one.
     */
    public LockableViewPager getPager() {
        return this.pager;
    }


    /**
     * Only works after onCreateView, since headerLayout is set there.
     */
    public void hideHeader() {

        headerLayout.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.app_drawer_pager, container, false);

        // Locate the header buttons
        appDrawerToggle = view.findViewById(R.id.app_drawer);
        settingsToggle = view.findViewById(R.id.app_drawer_settings);
        helpButton = view.findViewById(R.id.app_drawer_help);
        headerLayout = view.findViewById(R.id.header_launcher);

        // toggles is cleared, so a view made again does not keep the first view's buttons.
        toggles.clear();
        // All three header views send clicks to onClick, which tells them apart by id.
        appDrawerToggle.setOnClickListener(this);
        settingsToggle.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        toggles.add(appDrawerToggle);
        toggles.add( settingsToggle);

        // Locate the ViewPager

        pager = (LockableViewPager) view.findViewById(R.id.pager);
        // Set the pager adapter into the ViewPager
        pager.addOnPageChangeListener(this);
        pager.setAdapter(createPagerAdapter());
        // With swiping off, the page changes only through the toggles and the pages' own buttons.
        pager.setSwipeable(false);
        // A limit of 3 covers both pages, so neither is destroyed when the other is showing.
        pager.setOffscreenPageLimit(3);

        // The stored value is used directly as an index into toggles, so it must be 0 or 1. For
        // example, a saved 1 clicks settingsToggle, moves to page 1 and shows help; this runs
        // after the adapter is set so setCurrentItem has pages.
        int initalPage = PagerPositionStore.loadPagerPosition(getContext(), PagerPositionStore.TAG);
        onClick(toggles.get(initalPage));

        return view;
    }


}
