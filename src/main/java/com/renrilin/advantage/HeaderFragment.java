/*
 * Builds and drives the header strip of the main screen: product tabs, three rows of tab toggles
 * (aircon, lights, things), and two bottom bars, a snackbar and an update banner. onCreateView
 * finds and wires the views, onResume registers a local broadcast receiver that onPause removes
 * again, and redraws go through updateForScreen. updateForScreen takes the current screen name
 * from BaseActivity.statusText, calls applyTabVisibility to show or hide the header and choose one
 * lower header, then sets each toggle's checked state from that name. Clicks turn into navigateTo
 * calls with a target screen name and a slide animation chosen from the screen being left, and on
 * demo builds long clicks step a stored demo state and reload demo data. Reads and writes of
 * MasterStore data happen inside synchronized (MasterStore.class) blocks, and showing one bottom
 * bar hides the other.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ProgramsFragment;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.lights.LightCommandSender;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.state.UpdateConfig;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Header fragment manages the header tabs, toggle buttons and snackbars
public class HeaderFragment extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Read by the nested static receiver through getLogTag() and used directly by onLongClick.
     */
    private static final String LOG_TAG = HeaderFragment.class.getSimpleName();
    /**
     * Three rows of six toggles, one row for each lower header: aircon, lights and things.
     * onCreateView finds each one and binds it to onClick. On every refresh, updateForScreen sets
     * each toggle's checked state from the current screen name alone.
     */
    private ToggleButton
            airconToggle,
            zonesToggle,
            programsToggle,
            monitorsToggle,
            setupToggle,
            helpToggle,
            lightsSummaryToggle,
            lightsDetailToggle,
            lightsScenesToggle,
            lightsMonitorsToggle,
            lightsSetupToggle,
            lightsHelpToggle,
            thingsSummaryToggle,
            thingsGroupsToggle,
            thingsScenesToggle,
            thingsMonitorsToggle,
            thingsSetupToggle,
            thingsHelpToggle;
    /**
     * Product tabs across the top of the header. tabBlank is a spacer that applyTabVisibility sets
     * INVISIBLE in landscape, where it keeps its layout space, and GONE in portrait, where it
     * takes none.
     */
    private View tabMyair, tabLights, tabThings, tabApps, tabBlank;
    private ConstraintLayout headerBlurbLayout;
    private ImageView productLogo;
    /**
     * Image views whose drawable updateTabLogos swaps. onCreateView clears the list and adds only
     * the tab_myair view, so after each new view it holds exactly that one image.
     */
    private ArrayList<ImageView> tabImages = new ArrayList<>();

    /**
     * Seven lower header variants: aircon, lights and things, each with and without buttons, plus
     * a grey one without buttons. Most branches of applyTabVisibility show one of them and set the
     * other six GONE.
     */
    private View headerAircon, headerAirconNoButtons;
    private View headerLights, headerLightsNoButtons;
    private View headerThings, headerThingsNoButtons;
    private View headerGreyNoButtons;
    /**
     * The upgrade bar and both bottom bars belong to the parent of the fragment's container, not
     * to R.layout.header. onCreateView therefore looks them up through container.getParent().
     */
    private View upgradeBar;
    private TextView upgradeText;
    private Button upgradeAaserviceButton;

    private TextView systemPlanTitle;
    private View summaryButton;

    private View snackBar;
    private TextView snackbarText;

    private View updateSnackBar;
    private TextView updateSnackbarText;
    private Button appStoreButton;

    /**
     * Runnable that showSnackbar posts to ActivityMain's handler to hide the snackbar later. It
     * holds the fragment only weakly, and onPause and the hide button remove it from the handler.
     */
    private HideSnackbarTask hideSnackbarTask;
    /**
     * Set by showUpdateBanner only when it shows the app store button, and read when that button
     * is clicked. A later banner without a URL leaves the old value in place, but it also hides
     * the button.
     */
    private String androidAppStoreUrl;

    // listen for
    // - updates to the number of aircons to update the tab logos
    // - system data updates
    // - updates to the number of things
    private final UpdateReceiver updateReceiver = new UpdateReceiver(this);

    /**
     * Dispatches the three local broadcasts by their action string. Each case redraws part of the
     * header on the fragment it gets through the weak reference, and an unknown action is ignored.
     */
    private static class UpdateReceiver extends BroadcastReceiver {
        // weak reference so the receiver holds no strong reference to the fragment
        private final WeakReference<HeaderFragment> fragmentRef;

        UpdateReceiver(HeaderFragment headerFragment) {
            super();
            this.fragmentRef = new WeakReference<>(headerFragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HeaderFragment headerFragment = fragmentRef.get();
            if (headerFragment == null) return; // weak ref has been removed so return
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // A broadcast without the noOfAircons extra counts as one aircon. Outside
                    // product group one, updateTabLogos then shows the single-aircon logo, and
                    // updateForScreen redraws the tabs for the current screen.
                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                        // we have new aircon count
                        Integer numberOfAircons = intent.getIntExtra("noOfAircons", 1);
                        headerFragment.updateTabLogos(numberOfAircons);
                        // update fragment - to update visibility of tabs
                        headerFragment.updateForScreen(BaseActivity.statusText.get());
                        break;
                    // Redraws the three header parts that read system data: the upgrade bar, tab
                    // visibility through updateForScreen, and the product logo chosen from the
                    // selected aircon.
                    case "com.renrilin.advantage.systemDataUpdate":
                        headerFragment.updateUpgradeBar();
                        // update fragment - to update visibility of tabs
                        headerFragment.updateForScreen(BaseActivity.statusText.get());
                        headerFragment.updateProductLogo();
                        break;
                    case "com.renrilin.advantage.numberOfThingsUpdate":
                        // A missing noOfThings extra gives a count of 0, which can trigger the
                        // move to the things summary below.
                        Integer numberOfThings = intent.getIntExtra("noOfThings", 0);
                        headerFragment.updateForScreen(BaseActivity.statusText.get());
                        // drawThingsTab is a nullable Boolean, so null is treated the same as
                        // false. It is read under the MasterStore lock, like every other
                        // MasterStore access in this class.
                        boolean drawThings = false;
                        synchronized (MasterStore.class) {
                            MasterData md = MasterStore.getInstance().masterData;
                            if (md.system.drawThingsTab != null) drawThings = md.system.drawThingsTab;
                        }
                        // The contains test matches every things screen, and the equals test
                        // excludes the summary. Example: on FragmentThingsScenes with
                        // drawThingsTab true and noOfThings 0, the screen moves to
                        // FragmentThingsSummary. On the summary itself, or with one thing or more,
                        // nothing moves.
                        if (BaseActivity.statusText.get().contains("FragmentThings")
                                && !BaseActivity.statusText.get().equals("FragmentThingsSummary")) {
                            // if things tab might be visible
                            if (drawThings) {
                                if (numberOfThings == 0) {
                                    // navigate to things summary
                                    headerFragment.navigateTo("FragmentThingsSummary", R.anim.slide_out_left);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else Log.d(getLogTag(), "Warning null intent.getAction");
        }
    }

    /**
     * Get the tag.
     *
     * @return the tag
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Gives every image in tabImages the same drawable, chosen from the aircon count. Product
     * group one always gets aircon_tab_logo. Otherwise a count of exactly 1 gets aircon_tab_logo,
     * and any other count, 0 included, gets myair_plus_logo. Example: outside group one with 3
     * aircons, the tab shows myair_plus_logo.
     */
    private void updateTabLogos(int numberOfAircons) {
        if (AppUtils.isProductGroupOne()) {
            for (ImageView logo : tabImages) {
                logo.setImageResource(R.drawable.aircon_tab_logo);
            }
        } else {
            if (numberOfAircons == 1) {
                for (ImageView logo : tabImages) {
                    logo.setImageResource(R.drawable.aircon_tab_logo);
                }
            } else {
                for (ImageView logo : tabImages) {
                    logo.setImageResource(R.drawable.myair_plus_logo);
                }
            }
        }
    }

    // lifecycle methods //////////////////////////////////////////////////////////////

    // stop listening for updates and cancel the pending snackbar hide
    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException from unregistering is passed to AppUtils.reportException
        // instead of escaping from onPause.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.reportException(e);
        }
        // Only the pending hide is cancelled. A snackbar that is visible at pause stays visible
        // until a hide button is clicked or a later showSnackbar posts a new timer.
        if (hideSnackbarTask != null) {
            // requireInstance may return null, so the handler is touched only when the activity
            // instance exists.
            ActivityMain activityMain = ActivityMain.requireInstance();
            if (activityMain != null) {
                activityMain.handler.removeCallbacks(hideSnackbarTask);
            }
        }
    }

    // start listening for updates and refresh the header
    @Override
    public void onResume() {
        super.onResume();
        // These three actions are the ones UpdateReceiver handles. The receiver is registered here
        // and unregistered in onPause().
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.numberOfAirconsUpdate");
        filter.addAction("com.renrilin.advantage.systemDataUpdate");
        filter.addAction("com.renrilin.advantage.numberOfThingsUpdate");
        // Broadcasts sent while the fragment was paused were not received, which is why the code
        // below re-reads the aircon count and the screen name instead of waiting for the next
        // broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
        synchronized (MasterStore.class) {
            // The aircon count is read under the MasterStore lock. updateTabLogos itself only
            // touches views.
            updateTabLogos(MasterStore.getInstance().masterData.aircons.size());
        }
        String currentFragmentName = BaseActivity.statusText.get();
        if (currentFragmentName != null) {
            updateForScreen(currentFragmentName);
        }
        // Runs before updateProductLogo, which reads the selected aircon from MasterStore.
        AirconSupport.syncAirconTarget();
        updateProductLogo();
    }

    /**
     * Wires every header view and sets their starting visibility. Views in R.layout.header come
     * from rootView, while the upgrade bar and both bottom bars come from container's parent, so
     * container must be non-null and its parent must be a View holding those ids. The visibilities
     * set here last until the first updateForScreen call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.header, container, false);
        // A new task is made with each view. showSnackbar posts it, and onPause() and the hide button
        // cancel it.
        hideSnackbarTask = new HideSnackbarTask(this);

        summaryButton = findAndBindClick(rootView, R.id.Summary);

        airconToggle = (ToggleButton) findAndBindClick(rootView, R.id.Aircon);
        zonesToggle = (ToggleButton) findAndBindClick(rootView, R.id.Zones);
        programsToggle = (ToggleButton) findAndBindClick(rootView, R.id.Programs);
        monitorsToggle = (ToggleButton) findAndBindClick(rootView, R.id.myair_monitors);
        setupToggle = (ToggleButton) findAndBindClick(rootView, R.id.SetUp);
        helpToggle = (ToggleButton) findAndBindClick(rootView, R.id.Help);

        lightsSummaryToggle = (ToggleButton) findAndBindClick(rootView, R.id.lights_summary);
        lightsDetailToggle = (ToggleButton) findAndBindClick(rootView, R.id.lights_detail);
        lightsScenesToggle = (ToggleButton) findAndBindClick(rootView, R.id.lights_scenes);
        lightsMonitorsToggle = (ToggleButton) findAndBindClick(rootView, R.id.lights_monitors);
        lightsSetupToggle = (ToggleButton) findAndBindClick(rootView, R.id.lights_setup);
        lightsHelpToggle = (ToggleButton) findAndBindClick(rootView, R.id.lights_help);

        thingsSummaryToggle = (ToggleButton) findAndBindClick(rootView, R.id.things_summary);
        thingsGroupsToggle = (ToggleButton) findAndBindClick(rootView, R.id.things_groups);
        thingsScenesToggle = (ToggleButton) findAndBindClick(rootView, R.id.things_scenes);
        thingsMonitorsToggle = (ToggleButton) findAndBindClick(rootView, R.id.things_monitors);
        thingsSetupToggle = (ToggleButton) findAndBindClick(rootView, R.id.things_setup);
        thingsHelpToggle = (ToggleButton) findAndBindClick(rootView, R.id.things_help);

        // right hand header
        View rightHeader = rootView.findViewById(R.id.header_both);
        // Product group two hides the right-hand header. The null check means a layout without
        // that view is left as it is.
        if (AppUtils.isProductGroupTwo()) {
            if (rightHeader != null) rightHeader.setVisibility(View.GONE);
        }
        // product Tabs
        tabMyair = findAndBindClick(rootView, R.id.tab_myair);
        tabMyair.setOnLongClickListener(this);
        if (AppUtils.isProductGroupOne()) {
            // group one tabs get no click listeners
            tabLights = rootView.findViewById(R.id.tab_lights);
            tabThings = rootView.findViewById(R.id.tab_things);
            tabApps = rootView.findViewById(R.id.tab_apps);
            // applyTabVisibility never changes tabApps, so in group one the apps tab stays hidden
            // for the whole life of this view.
            tabApps.setVisibility(View.GONE);

        } else {
            // Outside group one, the lights, things and apps tabs navigate on click and all three
            // get the long-click listener. onLongClick ignores tab_apps and simply consumes its
            // long click.
            tabLights = findAndBindClick(rootView, R.id.tab_lights);
            tabLights.setOnLongClickListener(this);
            tabThings = findAndBindClick(rootView, R.id.tab_things);
            tabThings.setOnLongClickListener(this);
            tabApps = findAndBindClick(rootView, R.id.tab_apps);
            tabApps.setOnLongClickListener(this);
        }
        tabBlank = rootView.findViewById(R.id.tab_blank);
        headerBlurbLayout = rootView.findViewById(R.id.header_blurb_layout);
        // The blurb layout's long click is consumed without effect, because onLongClick acts only
        // for the product logo and three of the tabs.
        headerBlurbLayout.setOnLongClickListener(this);

        productLogo = rootView.findViewById(R.id.product_logo);
        // Group two shows the product logo and starts with the summary button hidden.
        // applyTabVisibility can show the summary button again on multi-aircon screens.
        if (AppUtils.isProductGroupTwo()) {
            productLogo.setVisibility(View.VISIBLE);
            summaryButton.setVisibility(View.GONE);
        }

        headerAircon = rootView.findViewById(R.id.header_aircon);
        headerLights = rootView.findViewById(R.id.header_lights);
        headerThings = rootView.findViewById(R.id.header_things);
        // lights and things headers hidden by default
        headerLights.setVisibility(View.GONE);
        headerThings.setVisibility(View.GONE);

        LinearLayout thingsHeaderButtons = rootView.findViewById(R.id.things_header_buttons);
        headerAirconNoButtons = rootView.findViewById(R.id.header_aircon_no_buttons);
        // All four no-button headers start hidden. applyTabVisibility picks the one to show, once
        // system data has loaded.
        headerAirconNoButtons.setVisibility(View.GONE);
        headerLightsNoButtons = rootView.findViewById(R.id.header_lights_no_buttons);
        headerLightsNoButtons.setVisibility(View.GONE);
        headerThingsNoButtons = rootView.findViewById(R.id.header_things_no_buttons);
        headerThingsNoButtons.setVisibility(View.GONE);
        headerGreyNoButtons = rootView.findViewById(R.id.header_grey_no_buttons);
        headerGreyNoButtons.setVisibility(View.GONE);

        // Title shown in place of the aircon, zones and setup toggles on plan and monitor screens
        // when there are several aircons outside group one.
        systemPlanTitle = rootView.findViewById(R.id.txtSystemPlanTitle);

        // Cleared first, so a recreated view leaves no image from the old layout in the list.
        tabImages.clear();
        tabImages.add((ImageView) rootView.findViewById(R.id.tab_myair));

        // upgrade bar overlays header bar
        upgradeBar = ((View) container.getParent()).findViewById(R.id.upgrade_bar);
        upgradeText = ((View) container.getParent()).findViewById(R.id.upgrade_text);
        upgradeAaserviceButton = ((View) container.getParent()).findViewById(R.id.upgrade_aaservice);

        // The undo and hide buttons share onClick, where undo runs its scene and then continues
        // into the hide case.
        snackBar = ((View) container.getParent()).findViewById(R.id.snack_bar);
        ((Button) ((View) container.getParent()).findViewById(R.id.undo_button)).setOnClickListener(this);
        ((Button) ((View) container.getParent()).findViewById(R.id.hide_snackbar_button)).setOnClickListener(this);
        // Which snackbar text view is used depends on what HardwareDetector reports. With
        // aaservice installed and aaconfig absent, the snackbar_text view is used; in every other
        // combination the long-message view is used. Only the chosen view is made visible here.
        if ((HardwareDetector.isAaserviceInstalled(getContext())) && (!HardwareDetector.isAaconfigPresent(getContext()))) {
            snackbarText = (TextView) ((View) container.getParent()).findViewById(R.id.snackbar_text);
        } else {
            snackbarText = (TextView) ((View) container.getParent()).findViewById(R.id.snackbar_text_long_message);

        }
        snackbarText.setVisibility(View.VISIBLE);

        // The banner's text view is looked up inside updateSnackBar, so it resolves to that
        // banner's own snackbar_text, separate from the snackbar's text.
        updateSnackBar = ((View) container.getParent()).findViewById(R.id.update_snack_bar);
        appStoreButton = (Button) updateSnackBar.findViewById(R.id.app_store_button);
        appStoreButton.setOnClickListener(this);
        ((Button) updateSnackBar.findViewById(R.id.hide_update_snackbar_button)).setOnClickListener(this);
        updateSnackbarText = (TextView) updateSnackBar.findViewById(R.id.snackbar_text);
        updateSnackbarText.setVisibility(View.VISIBLE);

        // Same id as productLogo. This second lookup only adds the long-click listener that drives
        // the demo cycle.
        ImageView logo = rootView.findViewById(R.id.product_logo);
        logo.setOnLongClickListener(this);

        return rootView;
    }

    // on click handler ////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Dispatches by view id. A tab toggle is checked at once, before navigation. The slide is
        // slide_out_left when the user arrives from a screen whose toggle sits earlier in the row,
        // and slide_out_right otherwise. Screens shown with 0 get no slide of their own.
        switch (view.getId()) {

            // Opens the list of all aircons with no slide.
            case R.id.Summary:
                navigateTo("FragmentMultipleAircon", 0);
                break;

            // Aircon is the first toggle in its row, so moving to it always slides right.
            case R.id.Aircon:
                airconToggle.setChecked(true);
                navigateTo("FragmentAircon", R.anim.slide_out_right);
                break;

            case R.id.Zones:
                zonesToggle.setChecked(true);
                // Example: from FragmentAircon the screen slides left, and from FragmentPrograms
                // or any other screen it slides right.
                if (BaseActivity.statusText.get().equals("FragmentAircon"))
                    navigateTo("FragmentZones", R.anim.slide_out_left);
                else

                    navigateTo("FragmentZones", R.anim.slide_out_right);
                break;

            case R.id.Programs:
                programsToggle.setChecked(true);
                // Only the two toggles before programs, aircon and zones, count as earlier. Every
                // other screen, a lights screen included, slides right.
                if ((BaseActivity.statusText.get().equals("FragmentZones"))
                        || (BaseActivity.statusText.get().equals("FragmentAircon"))
                ) {
                    navigateTo("FragmentPrograms", R.anim.slide_out_left);
                } else
                    navigateTo("FragmentPrograms", R.anim.slide_out_right);
                break;

            case R.id.myair_monitors:
                monitorsToggle.setChecked(true);
                // Only setup and help sit after monitors, so only those two slide right. Every
                // other screen, including screens of other products, slides left.
                if ((BaseActivity.statusText.get().equals("FragmentAirconsSetup"))
                        || (BaseActivity.statusText.get().equals("FragmentAirconHelp"))
                ) {
                    navigateTo("FragmentAirconMonitors", R.anim.slide_out_right);
                } else
                    navigateTo("FragmentAirconMonitors", R.anim.slide_out_left);

                break;

            case R.id.SetUp:
                setupToggle.setChecked(true);
                // The earlier-screen list here also names FragmentLights, so moving from the
                // lights detail screen to aircon setup slides left.
                if ((BaseActivity.statusText.get().equals("FragmentZones"))
                        || (BaseActivity.statusText.get().equals("FragmentAircon"))
                        || (BaseActivity.statusText.get().equals("FragmentPrograms"))
                        || (BaseActivity.statusText.get().equals("FragmentLights"))
                        || (BaseActivity.statusText.get().equals("FragmentAirconMonitors"))
                ) {
                    navigateTo("FragmentAirconsSetup", R.anim.slide_out_left);
                } else
                    navigateTo("FragmentAirconsSetup", R.anim.slide_out_right);

                break;

            case R.id.Help:
                // Help works as a toggle. Clicked while on aircon help, it returns to the last
                // aircon screen stored in AppSettings; from any other screen, it opens aircon
                // help.
                switch (BaseActivity.statusText.get()) {
                    case "FragmentAirconHelp":
                        // toggle back to the last aircon fragment
                        String lastAirconFragment = AppSettings.getLastAirconFragment();
                        if (lastAirconFragment.equals("FragmentPrograms")) {
                            // Sets ProgramsFragment.pendingDialog before the programs screen is
                            // reopened, so that static flag is already set when the screen loads.
                            ProgramsFragment.pendingDialog = true;
                        }
                        // A non-empty setup member screen replaces FragmentAirconsSetup. Example:
                        // last screen FragmentAirconsSetup with member FragmentZoneSetup returns
                        // to FragmentZoneSetup, and with an empty member it returns to
                        // FragmentAirconsSetup.
                        if (lastAirconFragment.equals("FragmentAirconsSetup")) {
                            if (!AppSettings.getSetupMemberFragment().isEmpty()) {
                                lastAirconFragment = AppSettings.getSetupMemberFragment();
                            }
                        }
                        AppUtils.forwardToMain(getActivity(), lastAirconFragment, 0);
                        break;

                    default:
                        navigateTo("FragmentAirconHelp", 0);
                        break;


                }

                break;
            // Lights summary is the first toggle in the lights row, so moving to it always slides
            // right.
            case R.id.lights_summary:
                lightsSummaryToggle.setChecked(true);
                navigateTo("FragmentLightsSummary", R.anim.slide_out_right);
                break;

            case R.id.lights_detail:
                lightsDetailToggle.setChecked(true);
                // Example: from FragmentLightsSummary the screen slides left, and from anywhere
                // else it slides right.
                if (BaseActivity.statusText.get().equals("FragmentLightsSummary"))
                    navigateTo("FragmentLights", R.anim.slide_out_left);
                else
                    navigateTo("FragmentLights", R.anim.slide_out_right);
                break;

            case R.id.lights_scenes:
                lightsScenesToggle.setChecked(true);
                // Setup, help and monitors sit after scenes, so leaving any of them slides right.
                // Every other screen slides left.
                if ((BaseActivity.statusText.get().equals("FragmentLightsSetup"))
                        || (BaseActivity.statusText.get().equals("FragmentLightsHelp"))
                        || (BaseActivity.statusText.get().equals("FragmentLightsMonitors"))
                ) {
                    navigateTo("FragmentLightsScenes", R.anim.slide_out_right);
                } else
                    navigateTo("FragmentLightsScenes", R.anim.slide_out_left);

                break;
            case R.id.lights_monitors:
                lightsMonitorsToggle.setChecked(true);
                if ((BaseActivity.statusText.get().equals("FragmentLightsSetup"))
                        || (BaseActivity.statusText.get().equals("FragmentLightsHelp"))
                ) {
                    navigateTo("FragmentLightsMonitors", R.anim.slide_out_right);
                } else
                    navigateTo("FragmentLightsMonitors", R.anim.slide_out_left);

                break;

            // Moving to lights setup always slides left, even from lights help, which sits after
            // it.
            case R.id.lights_setup:
                lightsSetupToggle.setChecked(true);
                navigateTo("FragmentLightsSetup", R.anim.slide_out_left);
                break;

            case R.id.lights_help:
                // Works like the aircon help toggle: on lights help it returns to the last lights
                // screen, with a non-empty setup member replacing FragmentLightsSetup. No
                // pendingDialog flag is set for lights.
                switch (BaseActivity.statusText.get()) {
                    case "FragmentLightsHelp":
                        String lastLightsFragment = AppSettings.getLastLightsFragment();
                        if (lastLightsFragment.equals("FragmentLightsSetup")) {
                            if (!AppSettings.getSetupMemberFragment().isEmpty()) {
                                lastLightsFragment = AppSettings.getSetupMemberFragment();
                            }
                        }
                        AppUtils.forwardToMain(getActivity(), lastLightsFragment, 0);
                        break;

                    default:
                        navigateTo("FragmentLightsHelp", 0);
                        break;
                }

                break;
            // Things summary is the first toggle in the things row, so moving to it always slides
            // right.
            case R.id.things_summary:
                thingsSummaryToggle.setChecked(true);
                navigateTo("FragmentThingsSummary", R.anim.slide_out_right);
                break;

            case R.id.things_groups:
                thingsGroupsToggle.setChecked(true);
                if (BaseActivity.statusText.get().equals("FragmentThingsSummary"))
                    navigateTo("FragmentThings", R.anim.slide_out_left);
                else
                    navigateTo("FragmentThings", R.anim.slide_out_right);
                break;

            // Setup, help and monitors sit after scenes in the things row. Leaving them slides
            // right and anything else slides left.
            case R.id.things_scenes:
                thingsScenesToggle.setChecked(true);
                if ((BaseActivity.statusText.get().equals("FragmentThingsSetup"))
                        || (BaseActivity.statusText.get().equals("FragmentThingsHelp"))
                        || (BaseActivity.statusText.get().equals("FragmentThingsMonitors"))
                ) {
                    navigateTo("FragmentThingsScenes", R.anim.slide_out_right);
                } else
                    navigateTo("FragmentThingsScenes", R.anim.slide_out_left);

                break;
            case R.id.things_monitors:
                thingsMonitorsToggle.setChecked(true);
                if ((BaseActivity.statusText.get().equals("FragmentThingsSetup"))
                        || (BaseActivity.statusText.get().equals("FragmentThingsHelp"))
                ) {
                    navigateTo("FragmentThingsMonitors", R.anim.slide_out_right);
                } else
                    navigateTo("FragmentThingsMonitors", R.anim.slide_out_left);

                break;

            // Moving to things setup always slides left, as in the lights row.
            case R.id.things_setup:
                thingsSetupToggle.setChecked(true);
                navigateTo("FragmentThingsSetup", R.anim.slide_out_left);
                break;

            case R.id.things_help:
                // On things help it returns to the last things screen, with a non-empty setup
                // member replacing FragmentThingsSetup. Elsewhere it opens things help.
                switch (BaseActivity.statusText.get()) {
                    case "FragmentThingsHelp":
                        String lastThingsFragment = AppSettings.getLastThingsFragment();
                        if (lastThingsFragment.equals("FragmentThingsSetup")) {
                            if (!AppSettings.getSetupMemberFragment().isEmpty()) {
                                lastThingsFragment = AppSettings.getSetupMemberFragment();
                            }
                        }
                        AppUtils.forwardToMain(getActivity(), lastThingsFragment, 0);
                        break;

                    default:
                        navigateTo("FragmentThingsHelp", 0);
                        break;
                }

                break;
            // With exactly one aircon, the list screen is skipped: that aircon becomes the
            // selected one and the last aircon screen opens. Any other count, 0 included, goes to
            // FragmentMultipleAircon.
            case R.id.tab_myair:
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    // The boxed size is unboxed for the comparison, so this is a plain int test
                    // against 1.
                    if ((Integer.valueOf(masterStore.masterData.aircons.size()) == 1)) {
                        // multiple aircon fragment is hidden
                        // forward directly to the last aircon tab used
                        for (Map.Entry<String, AirconData> entry : masterStore.masterData.aircons.entrySet()) {
                            String aircon = entry.getKey();
                            masterStore.setSelectedAirconKey(aircon);
                            break;
                        }

                        String lastAirconFragment = AppSettings.getLastAirconFragment();
                        // avoid forwarding to multiple aircon fragment
                        if (lastAirconFragment.equals("FragmentMultipleAircon")) {
                            lastAirconFragment = "FragmentAircon";
                        }
                        // When drawThingsTab is true, the programs and monitors screens are
                        // swapped for FragmentAircon. On a myair5 package with one aircon,
                        // applyTabVisibility hides those two toggles in that case. Example: last
                        // screen FragmentPrograms with drawThingsTab true opens FragmentAircon,
                        // and with drawThingsTab null or false it opens FragmentPrograms.
                        if (masterStore.masterData.system.drawThingsTab != null
                                && masterStore.masterData.system.drawThingsTab
                                && (lastAirconFragment.equals("FragmentPrograms")
                                || lastAirconFragment.equals("FragmentAirconMonitors"))) {
                            lastAirconFragment = "FragmentAircon";
                        }
                        navigateTo(lastAirconFragment, R.anim.slide_out_right);
                    } else {
                        // forward directly to the multiple aircon list
                        navigateTo("FragmentMultipleAircon", R.anim.slide_out_right);
                    }
                } // sync
                break;

            case R.id.tab_lights:
                // When AppUpdateChecker reports aaservice installed in any form, the lights tab
                // opens FragmentUpdateScreen with no slide instead of a lights screen.
                if (AppUpdateChecker.getInstance(getContext()).isAaServiceInstalledAny(getContext())) {
                    navigateTo("FragmentUpdateScreen", 0);
                } else {
                    String lastLightsFragment = AppSettings.getLastLightsFragment();
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();

                        // When drawThingsTab is true, the summary, scenes and monitors screens are
                        // swapped for FragmentLights. applyTabVisibility hides the lights summary
                        // toggle in that case, and hides scenes and monitors too when the things
                        // tab is drawn on a myair5 package. Example: last screen
                        // FragmentLightsScenes with drawThingsTab true opens FragmentLights.
                        if ((masterStore.masterData.system.drawThingsTab != null)
                                && masterStore.masterData.system.drawThingsTab) {
                            if (lastLightsFragment.equals("FragmentLightsScenes")
                                    || lastLightsFragment.equals("FragmentLightsSummary")
                                    || lastLightsFragment.equals("FragmentLightsMonitors"))
                                lastLightsFragment = "FragmentLights";
                        }
                    } // sync
                    navigateTo(lastLightsFragment, R.anim.slide_out_right);
                }
                break;

            case R.id.tab_things:
                String lastThingsFragment = AppSettings.getLastThingsFragment();
                // with no things and no sensors fall back to the summary tab
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    // Example: with 0 things and 0 sensors, a last screen of FragmentThings or
                    // FragmentThingsSetup opens FragmentThingsSummary instead. applyTabVisibility
                    // hides the groups and setup toggles when neither list has entries. Other last
                    // screens, such as FragmentThingsScenes, are kept.
                    if (masterStore.masterData.myThings.things.size() == 0
                            && masterStore.masterData.mySensors.sensors.size() == 0) {
                        if (lastThingsFragment.equals("FragmentThings")
                                || lastThingsFragment.equals("FragmentThingsSetup")) {
                            lastThingsFragment = "FragmentThingsSummary";
                        }
                    }
                } // sync
                navigateTo(lastThingsFragment, R.anim.slide_out_right);
                break;

            case R.id.tab_apps:
                // The apps screen is named by the tag FRAGMENT_TAG_APPS_TAB_PACKAGE, and
                // applyTabVisibility hides every lower header for that name.
                navigateTo("FRAGMENT_TAG_APPS_TAB_PACKAGE", R.anim.slide_out_left);
                break;

            case R.id.undo_button:
                // Builds a scene with id s0 and name undo and runs it through LightCommandSender
                // with the clicked view's context. No break follows, so the snackbar is then
                // hidden as well.
                Scene scene = new Scene("s0", "undo", null);
                LightCommandSender.getInstance().runLightScene(view.getContext(), scene);
                // falls through to hide the snackbar
            case R.id.hide_snackbar_button:
                // Cancels the pending ten-second hide before hiding the snackbar now, with no
                // slide.
                ActivityMain activityMain = ActivityMain.requireInstance();
                if (activityMain != null) {
                    activityMain.handler.removeCallbacks(hideSnackbarTask);
                }
                snackBar.setVisibility(View.GONE);
                break;

            case R.id.hide_update_snackbar_button:
                // close button has been clicked
                Transition transition = new Slide(Gravity.BOTTOM);
                // Slides the banner down over 1000 ms. beginDelayedTransition has to run before
                // the visibility change so that the change is animated.
                transition.setDuration(1000);
                transition.addTarget(updateSnackBar);
                TransitionManager.beginDelayedTransition((ViewGroup) updateSnackBar.getParent(),
                        transition);
                updateSnackBar.setVisibility(View.GONE);
                break;

            // Opens androidAppStoreUrl with ACTION_VIEW. The button is visible only after
            // showUpdateBanner stored a non-empty URL. After startActivity the case runs on into
            // default, which does nothing.
            case R.id.app_store_button:
                // user has clicked the button to open the app store
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(androidAppStoreUrl));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(marketIntent);


            default:
                break;
        }

    }

    ///////////////////////////////////////////////////////////////////////////

    // onLongClick cycles through the demo configurations on a demo build

    @Override
    public boolean onLongClick(View view) {
        // Only the product logo and the myair, lights and things tabs go on. Any other view
        // returns true at once, so its long click is consumed with no effect.
        switch (view.getId()) {
            case R.id.product_logo:
            case R.id.tab_lights:
            case R.id.tab_myair:
            case R.id.tab_things:
                break;
            default:
                return true;
        }

        // Demo builds only. Each long click reads the stored demo state, stores the next state,
        // loads the matching demo data and shows a starting screen, so repeated long clicks walk a
        // fixed cycle. Example with a myair5 package: 0 goes to 10, then 11, 12, 8, 1, 4, 2, 9 and
        // back to 0. State 3 joins the cycle at 8.
        if (HardwareDetector.isDemoBuild(getContext())) {
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                // The host activity must be an ActivityMain, or this cast throws
                // ClassCastException. Every case uses it to call showFragment.
                ActivityMain activity = (ActivityMain) getActivity();
                String logTag = HeaderFragment.LOG_TAG;
                Log.d(logTag, "Changing demo state");
                switch (AppSettings.getDemoModeState(getContext())) {
                    case 0:
                        AppSettings.setDemoModeState(getContext(), 10);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, false, true, true);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    case 1:
                        // With a myair5 package, state 1 moves to 4 and the aircon list. Otherwise
                        // it moves to 5 and the aircon screen, and state 5 returns to 1, so such
                        // builds alternate between 1 and 5.
                        if (ActivityMain.getAppPackageName().contains("myair5")) {
                            AppSettings.setDemoModeState(getContext(), 4);
                            DemoSystemLoader.loadDemoSystem(getContext(),
                                    true, false, true, false, false);
                            activity.showFragment("FragmentMultipleAircon", 0);
                            break;
                        }
                        AppSettings.setDemoModeState(getContext(), 5);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, true, true, false, false);
                        activity.showFragment("FragmentAircon", 0);
                        break;
                    case 2:
                        AppSettings.setDemoModeState(getContext(), 9);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, true, false, true);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    case 3:
                        AppSettings.setDemoModeState(getContext(), 8);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, false, false, true);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    case 4:
                        AppSettings.setDemoModeState(getContext(), 2);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, false, true, false);
                        activity.showFragment("FragmentLightsSummary", 0);
                        break;
                    case 5:
                        AppSettings.setDemoModeState(getContext(), 1);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, true, false, false);
                        // hasAircons and hasLights are set directly in the store after loading.
                        // Both are then non-null, so applyTabVisibility gets past its not-loaded
                        // check when the header is redrawn below.
                        masterStore.masterData.system.hasAircons = true;
                        masterStore.masterData.system.hasLights = false;
                        // forward directly to the aircon tab
                        activity.showFragment("FragmentAircon", 0);
                        break;
                    case 6:
                        // States 6 and 7 alternate. Each one loads the zone10e demo with the
                        // opposite flag and shows FragmentZones.
                        AppSettings.setDemoModeState(getContext(), 7);
                        DemoSystemLoader.loadZone10eDemoSystem(getContext(), true);
                        masterStore.masterData.system.hasAircons = true;
                        masterStore.masterData.system.hasLights = false;
                        activity.showFragment("FragmentZones", 0);
                        break;
                    case 7:
                        AppSettings.setDemoModeState(getContext(), 6);
                        DemoSystemLoader.loadZone10eDemoSystem(getContext(), false);
                        masterStore.masterData.system.hasAircons = true;
                        masterStore.masterData.system.hasLights = false;
                        activity.showFragment("FragmentZones", 0);
                        break;
                    case 8:
                        AppSettings.setDemoModeState(getContext(), 1);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, true, false, false);
                        activity.showFragment("FragmentAircon", 0);
                        break;
                    case 9:
                        AppSettings.setDemoModeState(getContext(), 0);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, true, true, false);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    case 10:
                        AppSettings.setDemoModeState(getContext(), 11);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, true, true, true);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    case 11:
                        AppSettings.setDemoModeState(getContext(), 12);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                true, false, true, true, true);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    case 12:
                        AppSettings.setDemoModeState(getContext(), 8);
                        DemoSystemLoader.loadDemoSystem(getContext(),
                                false, false, false, false, true);
                        activity.showFragment("FragmentThingsSummary", 0);
                        break;
                    // An unknown stored state leaves data and state unchanged. The header is still
                    // redrawn below.
                    default:
                        break;
                }
                // Redraws the tab logos, the product logo and the tabs from the reloaded data
                // while this method still holds the MasterStore lock.
                updateTabLogos(masterStore.masterData.aircons.size());
                updateProductLogo();
                updateForScreen(BaseActivity.statusText.get());
            } // sync
        }
        // Returns true in every path, so a long click never also fires the click listener.
        return true;
    }

    /**
     * Hides the update banner first, so only one bottom bar shows. The snackbar then slides up
     * from the bottom over 600 ms with the new message.
     */
    public void showSnackbar(String message) {
        if (updateSnackBar != null) updateSnackBar.setVisibility(View.GONE);

        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600);
        transition.addTarget(snackBar);
        // The transition root is the snackbar's grandparent, one level above the root used for the
        // update banner.
        TransitionManager.beginDelayedTransition((ViewGroup) snackBar.getParent().getParent(), transition);

        snackBar.setVisibility(View.VISIBLE);

        snackbarText.setText(message);

        // hide the snackbar again after ten seconds
        ActivityMain activityMain = ActivityMain.requireInstance();
        if (activityMain != null) {
            // The old post is removed before the new one, so a second message restarts the timer.
            // Example: messages at 0 s and 4 s keep the bar visible until 14 s, not 10 s.
            activityMain.handler.removeCallbacks(hideSnackbarTask);
            activityMain.handler.postDelayed(hideSnackbarTask, 10000L);
        }

    }

    /**
     * Holds the fragment weakly, so a task still queued on the handler does not keep the fragment
     * reachable. When it runs it only sets the snackbar GONE, with no slide.
     */
    private static class HideSnackbarTask implements Runnable {
        private WeakReference<HeaderFragment> fragmentRef;

        HideSnackbarTask(HeaderFragment headerFragment) {
            fragmentRef = new WeakReference<>(headerFragment);
        }

        @Override
        public void run() {
            HeaderFragment headerFragment = fragmentRef.get();
            if (headerFragment == null) return;

            if (headerFragment.snackBar != null) headerFragment.snackBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows zone10e_plus_logo when AirconSupport.isZone10ControllableUnit accepts the selected
     * aircon, and product_logo otherwise. The selected aircon is read under the MasterStore lock.
     */
    private void updateProductLogo() {

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (AirconSupport.isZone10ControllableUnit(masterStore.getSelectedAircon())) {
                productLogo.setImageResource(R.drawable.zone10e_plus_logo);
            } else {
                productLogo.setImageResource(R.drawable.product_logo);
            }
        } // sync
    }


    /**
     * currentFragmentName must not be null, because a switch on a null String throws
     * NullPointerException. onResume() checks for null before calling.
     */
    public void updateForScreen(final String currentFragmentName) {

        // getActivity() must be non-null here. If the activity has no header_layout view, nothing
        // is changed.
        View v = getActivity().findViewById(R.id.header_layout);
        if (v == null) return;

        // The listed screen names hide the whole header, and every other name shows it. In both
        // cases applyTabVisibility then applies the feature checks.
        switch (currentFragmentName) {

            case "FragmentLoading":
            case "FragmentPreloading":
            case "FragmentLoadingNoMyUsb":
            case "FragmentActivation":
            case "FragmentInCompatible":
            case "FragmentMultipleSystems":
            case "FragmentAA4Error":
            case "FragmentStatusInfo":
            case "FragmentUpgradeInstructions":
            case "FragmentUpdateScreen":
            case "FragmentUpdateWallScreen":
            case "FragmentTechSetupPassword":
            case "FragmentTechSetupDealerPin":
            case "FragmentTechSetupDealerPhone":
            case "FragmentTechSetupLaunch":
            case "FragmentTechSetupActivationCode":
            case "FragmentPostLoading":
            case "FragmentTechSetupDMDimOffset":
            case "":

                applyTabVisibility(v, false, currentFragmentName);
                break;
            default:
                applyTabVisibility(v, true, currentFragmentName);
                break;
        }


        // aircon and things etc tabs
        if (currentFragmentName.equals("FragmentZones")) {
            zonesToggle.setChecked(true);
        } else {
            zonesToggle.setChecked(false);
        }

        // The programs toggle also stays checked on its set-time and set-days sub-screens.
        switch (currentFragmentName) {
            case "FragmentPrograms":
            case "FragmentProgramSetTime":
            case "FragmentProgramSetDays":
                programsToggle.setChecked(true);
                break;
            default:
                programsToggle.setChecked(false);
                break;
        }

        // user may be in
        // FragmentAirconMonitors
        // FragmentMonitorEdit
        // FragmentAutoActionEdit
        switch (currentFragmentName) {
            case "FragmentAirconMonitors":
            case "FragmentMonitorEdit":
            case "FragmentAutoActionEdit":
            case "FragmentMonitorEditPhone":
                monitorsToggle.setChecked(true);
                break;
            default:
                monitorsToggle.setChecked(false);
                break;
        }

        if (currentFragmentName.equals("FragmentAircon")) {
            airconToggle.setChecked(true);
        } else {
            airconToggle.setChecked(false);
        }

        // Besides aircon setup and its sub-screens, the shared system screens such as
        // FragmentAdvanced and FragmentGoogleHome also check the aircon setup toggle.
        switch (currentFragmentName) {
            case "FragmentAirconsSetup":
            case "FragmentZoneSetup":
            case "FragmentRenameSystem":
            case "FragmentRenameAircon":
            case "FragmentAdvanced":
            case "FragmentRemoteAccess":
            case "FragmentRemoteAccessLog":
            case "FragmentGoogleHome":
            case "FragmentSetupHueSensors":
            case "FragmentAdvancedSetup":
            case "FragmentSetLocation":
            case "FragmentZoneRenameAndSetupSensor":
                setupToggle.setChecked(true);
                break;
            default:
                setupToggle.setChecked(false);
                break;
        }

        // On setup screens the aircon help toggle is made INVISIBLE, so its space in the row is
        // kept.
        switch (currentFragmentName) {
            case "FragmentAirconsSetup":
            case "FragmentZoneSetup":
            case "FragmentAdvanced":
            case "FragmentRenameAircon":
            case "FragmentRenameSystem":
            case "FragmentRemoteAccess":
            case "FragmentRemoteAccessLog":
            case "FragmentGoogleHome":
            case "FragmentSetupHueSensors":
            case "FragmentSetLocation":
            case "FragmentZoneRenameAndSetupSensor":
                helpToggle.setVisibility(View.INVISIBLE);
                break;

            case "FragmentAdvancedSetup": {
                // help is hidden for vams, anywair and zone10 apps
                if (!AppUtils.isVams() && !AppUtils.isAnywair()) {
                    if (!ActivityMain.getAppPackageName().contains("zone10")) {

                        helpToggle.setVisibility(View.VISIBLE);
                    } else {
                        helpToggle.setVisibility(View.INVISIBLE);
                    }
                } else {
                    helpToggle.setVisibility(View.INVISIBLE);
                }

            }
            break;
            default:
                helpToggle.setVisibility(View.VISIBLE);
                break;

        }
        // On aircon help, both help and the toggle of the last aircon screen are checked, so the
        // row shows where help was opened from. This runs after the per-toggle sets above; placed
        // earlier, those sets would uncheck that toggle again. A last screen outside this switch,
        // such as FragmentZoneSetup, checks nothing extra.
        if (currentFragmentName.equals("FragmentAirconHelp")) {
            helpToggle.setChecked(true);
            String lastAirconFragment = AppSettings.getLastAirconFragment();
            switch (lastAirconFragment) {
                case "FragmentAircon":
                    airconToggle.setChecked(true);
                    break;
                case "FragmentZones":
                    zonesToggle.setChecked(true);
                    break;
                case "FragmentPrograms":
                    programsToggle.setChecked(true);
                    break;
                case "FragmentProgramSetTime":
                    programsToggle.setChecked(true);
                    break;
                case "FragmentAirconMonitors":
                    monitorsToggle.setChecked(true);
                    break;
                case "FragmentAirconsSetup":
                    setupToggle.setChecked(true);
                    break;

            }
        } else {
            helpToggle.setChecked(false);
        }

        // Lights summary stays checked on the alarm set-time screen as well.
        switch (currentFragmentName) {
            case "FragmentLightsSummary":
            case "FragmentLightsAlarmSetTime":
                lightsSummaryToggle.setChecked(true);
                break;
            default:
                lightsSummaryToggle.setChecked(false);
                break;
        }

        if (currentFragmentName.equals("FragmentLights")) {
            lightsDetailToggle.setChecked(true);
        } else {
            lightsDetailToggle.setChecked(false);
        }

        // Lights scenes stays checked on FragmentSceneSetTime. The shared set-time screen does not
        // check the things scenes toggle.
        switch (currentFragmentName) {
            case "FragmentLightsScenes":
            case "FragmentSceneSetTime":
                lightsScenesToggle.setChecked(true);
                break;
            default:
                lightsScenesToggle.setChecked(false);
                break;
        }

        // user may be in
        // FragmentLightsMonitors
        // FragmentMonitorEdit
        // FragmentAutoActionEdit
        switch (currentFragmentName) {
            case "FragmentLightsMonitors":
            case "FragmentMonitorEdit":
            case "FragmentAutoActionEdit":
            case "FragmentMonitorEditPhone":
                lightsMonitorsToggle.setChecked(true);
                break;
            default:
                lightsMonitorsToggle.setChecked(false);
                break;
        }
        // The shared system setup screens also appear here, so on FragmentAdvanced the setup
        // toggle is checked in all three rows.
        switch (currentFragmentName) {
            case "FragmentLightsSetup":
            case "FragmentLightsGroupsRename":
            case "FragmentLightsRenameLight":
            case "FragmentLightsWizard":
            case "FragmentAdvanced":
            case "FragmentRenameSystem":
            case "FragmentRemoteAccess":
            case "FragmentRemoteAccessLog":
            case "FragmentGoogleHome":
            case "FragmentSetupHueSensors":
            case "FragmentSetLocation":
            case "FragmentAdvancedSetup":

                lightsSetupToggle.setChecked(true);
                break;
            default:
                lightsSetupToggle.setChecked(false);
                break;
        }

        // Lights and things help share one visibility rule. FragmentAdvancedSetup is not in this
        // list, so on that screen their help toggles stay visible, while aircon help depends on
        // the app.
        switch (currentFragmentName) {
            case "FragmentAdvanced":
            case "FragmentRemoteAccess":
            case "FragmentRenameSystem":
            case "FragmentGoogleHome":
            case "FragmentSetupHueSensors":
            case "FragmentSetLocation":
            case "FragmentRemoteAccessLog":

                lightsHelpToggle.setVisibility(View.INVISIBLE);
                thingsHelpToggle.setVisibility(View.INVISIBLE);
                break;
            default:
                lightsHelpToggle.setVisibility(View.VISIBLE);
                thingsHelpToggle.setVisibility(View.VISIBLE);
                break;
        }

        // Mirrors the aircon help case. It runs after the lights sets above, so the toggle of the
        // last lights screen stays checked beside help.
        if (currentFragmentName.equals("FragmentLightsHelp")) {
            lightsHelpToggle.setChecked(true);
            String lastLightsFragment = AppSettings.getLastLightsFragment();
            switch (lastLightsFragment) {
                case "FragmentLightsSummary":
                    lightsSummaryToggle.setChecked(true);
                    break;
                case "FragmentLights":
                    lightsDetailToggle.setChecked(true);
                    break;
                case "FragmentLightsScenes":
                    lightsScenesToggle.setChecked(true);
                    break;
                case "FragmentLightsMonitors":
                    lightsMonitorsToggle.setChecked(true);
                    break;
                case "FragmentLightsSetup":
                    lightsSetupToggle.setChecked(true);
                    break;
            }
        } else {
            lightsHelpToggle.setChecked(false);
        }

        if (currentFragmentName.equals("FragmentThingsSummary")) {
            thingsSummaryToggle.setChecked(true);
        } else {
            thingsSummaryToggle.setChecked(false);
        }
        if (currentFragmentName.equals("FragmentThings")) {
            thingsGroupsToggle.setChecked(true);
        } else {
            thingsGroupsToggle.setChecked(false);
        }
        if (currentFragmentName.equals("FragmentThingsScenes")) {
            thingsScenesToggle.setChecked(true);
        } else {
            thingsScenesToggle.setChecked(false);
        }

        // user may be in
        // FragmentThingsMonitors
        // FragmentMonitorEdit
        // FragmentAutoActionEdit
        switch (currentFragmentName) {
            case "FragmentThingsMonitors":
            case "FragmentMonitorEdit":
            case "FragmentAutoActionEdit":
            case "FragmentMonitorEditPhone":
                thingsMonitorsToggle.setChecked(true);
                break;
            default:
                thingsMonitorsToggle.setChecked(false);
                break;
        }

        // As in the lights row, shared system setup screens check the things setup toggle too.
        switch (currentFragmentName) {
            case "FragmentThingsSetup":
            case "FragmentThingsGroupsRename":
            case "FragmentAdvanced":
            case "FragmentThingsRename":
            case "FragmentAdvancedSetup":
            case "FragmentRemoteAccess":
            case "FragmentRemoteAccessLog":
            case "FragmentRenameSystem":
            case "FragmentSetLocation":
            case "FragmentThingsRenameSingleThing":
            case "FragmentSetupHueSensors":
            case "FragmentGoogleHome":

                thingsSetupToggle.setChecked(true);
                break;
            default:
                thingsSetupToggle.setChecked(false);
                break;
        }

        // Runs after all the things sets above, so the last things screen's toggle stays checked
        // beside help.
        if (currentFragmentName.equals("FragmentThingsHelp")) {
            thingsHelpToggle.setChecked(true);
            String lastThingsFragment = AppSettings.getLastThingsFragment();
            switch (lastThingsFragment) {
                case "FragmentThingsSummary":
                    thingsSummaryToggle.setChecked(true);
                    break;
                case "FragmentThings":
                    thingsGroupsToggle.setChecked(true);
                    break;
                case "FragmentThingsScenes":
                    thingsScenesToggle.setChecked(true);
                    break;
                case "FragmentThingsMonitors":
                    thingsMonitorsToggle.setChecked(true);
                    break;
                case "FragmentThingsSetup":
                    thingsSetupToggle.setChecked(true);
                    break;
            }
        } else {
            thingsHelpToggle.setChecked(false);
        }

    }

    /**
     * Returns without any change when aaservice is installed, so a bar already on screen stays as
     * it is. Otherwise the bar shows with the play store label whenever AppUpdateChecker has any
     * app to offer, and is hidden when it has none.
     */
    private void updateUpgradeBar() {
        int config = getResources().getConfiguration().orientation;
        if (HardwareDetector.isAaserviceInstalled(getContext())) return;

        // is aaservice installed?
        if (!HardwareDetector.isAaserviceInstalled(getContext())) {
            // check if app information is available for download
            AppUpdateChecker auc = AppUpdateChecker.getInstance(getContext());
            if (auc.hasAnyApp(getContext())) {
                // allow the user to download the app
                upgradeBar.setVisibility(View.VISIBLE);
                upgradeAaserviceButton.setText(R.string.playStoreString);

                // Landscape uses one message and any other orientation uses the portrait one.
                if (config == Configuration.ORIENTATION_LANDSCAPE) {
                    upgradeText.setText(getString(R.string.upgrade_myplace_phone));
                } else {
                    upgradeText.setText(getString(R.string.upgrade_myplace_phone_port));
                }
            } else {
                upgradeBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Finds resId under v and makes this fragment its click listener. If the id is missing from v,
     * findViewById gives null and setOnClickListener throws a NullPointerException.
     */
    private View findAndBindClick(View v, int resId) {
        View btn = v.findViewById(resId);
        btn.setOnClickListener(this);
        return btn;
    }

    /**
     * All tab navigation goes through AppUtils.forwardToMain with this fragment's activity.
     * animDirection is an anim resource id, or 0 as used for screens shown without a slide.
     */
    private void navigateTo(String newScreen, int animDirection) {
        AppUtils.forwardToMain(getActivity(), newScreen, animDirection);
    }

    /**
     * Show or hide the header and decide which tabs and lower header to draw
     * for the current fragment and system data.
     * Feature availability is applied last in every case except when the
     * system data has not been loaded yet.
     */
    private void applyTabVisibility(View v, boolean visible, String currentFragmentName) {

        if (visible) {
            // The upgrade bar hidden with the header shows again with it.
            if (v.getVisibility() != View.VISIBLE) updateUpgradeBar();
            v.setVisibility(View.VISIBLE);

            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                // if system json not loaded return
                if (masterStore.masterData.system.hasAircons == null || masterStore.masterData.system.hasLights == null) {
                    return;
                }

                // Orientation decides the blurb and the spacer in the tab cases below.
                int config = getResources().getConfiguration().orientation;

                /*
                 * Draw tabs
                 * hide tabs
                 */
                if (masterStore.masterData.system.hasAircons && Boolean.TRUE.equals(masterStore.masterData.system.drawLightsTab)) {
                    tabMyair.setVisibility(View.VISIBLE);
                    if (ActivityMain.getAppPackageName().contains("myair5")) {
                        tabLights.setVisibility(View.VISIBLE);
                        tabBlank.setVisibility(View.GONE);
                        if (config == Configuration.ORIENTATION_LANDSCAPE) {
                            headerBlurbLayout.setVisibility(View.VISIBLE);
                        } else {
                            headerBlurbLayout.setVisibility(View.GONE);
                        }
                    } else {
                        tabLights.setVisibility(View.GONE);
                        tabBlank.setVisibility(View.GONE);
                        headerBlurbLayout.setVisibility(View.VISIBLE);
                    }


                } else if (Boolean.TRUE.equals(masterStore.masterData.system.drawLightsTab) && ActivityMain.getAppPackageName().contains("myair5")) {
                    tabMyair.setVisibility(View.GONE);
                    tabLights.setVisibility(View.VISIBLE);
                    headerBlurbLayout.setVisibility(View.VISIBLE);
                    if (config == Configuration.ORIENTATION_LANDSCAPE) {

                        tabBlank.setVisibility(View.INVISIBLE);
                    } else {
                        tabBlank.setVisibility(View.GONE);
                    }

                } else if (!masterStore.masterData.system.hasAircons) {
                    tabMyair.setVisibility(View.GONE);
                    tabLights.setVisibility(View.GONE);
                    headerBlurbLayout.setVisibility(View.VISIBLE);
                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        tabBlank.setVisibility(View.INVISIBLE);
                    } else {
                        tabBlank.setVisibility(View.GONE);
                    }
                } else {
                    // just tab aircon
                    tabMyair.setVisibility(View.VISIBLE);
                    tabLights.setVisibility(View.GONE);
                    headerBlurbLayout.setVisibility(View.VISIBLE);

                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        tabBlank.setVisibility(View.INVISIBLE);
                    } else {
                        tabBlank.setVisibility(View.GONE);
                    }
                }
                /*
                 * Show lights summary toggle
                 */
                if ((masterStore.masterData.system.drawThingsTab != null)
                        && (masterStore.masterData.system.drawThingsTab
                        || masterStore.masterData.system.drawLightsTab == null
                        || !masterStore.masterData.system.drawLightsTab)) {
                    lightsSummaryToggle.setVisibility(View.GONE);
                    lightsDetailToggle.setBackgroundResource(R.drawable.left_button);
                } else {
                    lightsSummaryToggle.setVisibility(View.VISIBLE);
                    lightsDetailToggle.setBackgroundResource(R.drawable.middle_button);
                }
                /*
                 * Show things tab
                 */
                if (((masterStore.masterData.system.drawThingsTab != null)
                        && masterStore.masterData.system.drawThingsTab)
                        && ActivityMain.getAppPackageName().contains("myair5")) {

                    tabThings.setVisibility(View.VISIBLE);
                    if (config == Configuration.ORIENTATION_LANDSCAPE) {
                        headerBlurbLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (((masterStore.masterData.system.drawLightsTab != null)
                                && !masterStore.masterData.system.drawLightsTab)
                                && ((masterStore.masterData.system.hasAircons != null)
                                && !masterStore.masterData.system.hasAircons)) {
                            headerBlurbLayout.setVisibility(View.VISIBLE);
                        } else {
                            headerBlurbLayout.setVisibility(View.GONE);
                        }

                    }
                    lightsScenesToggle.setVisibility(View.GONE);
                    lightsMonitorsToggle.setVisibility(View.GONE);
                    // Things groups and setup show when hasThings is true with at least one thing,
                    // or hasSensors is true with at least one sensor. Otherwise monitors takes the
                    // right-end background.
                    if (((masterStore.masterData.system.hasThings != null)
                            && masterStore.masterData.system.hasThings
                            && (masterStore.masterData.myThings.things.size() > 0))
                            ||
                            ((masterStore.masterData.system.hasSensors != null)
                                    && masterStore.masterData.system.hasSensors
                                    && (masterStore.masterData.mySensors.sensors.size() > 0))


                    ) {
                        thingsMonitorsToggle.setBackgroundResource(R.drawable.middle_button);
                        thingsGroupsToggle.setVisibility(View.VISIBLE);
                        thingsSetupToggle.setVisibility(View.VISIBLE);
                    } else {
                        thingsMonitorsToggle.setBackgroundResource(R.drawable.right_button);
                        thingsGroupsToggle.setVisibility(View.GONE);
                        thingsSetupToggle.setVisibility(View.GONE);
                    }

                } else {
                    lightsScenesToggle.setVisibility(View.VISIBLE);
                    lightsMonitorsToggle.setVisibility(View.VISIBLE);
                    tabThings.setVisibility(View.GONE);

                }
                /*
                 * Show lower Header
                 */
                String lastSetupMember = AppSettings.getLastSetupFragment();
                String startFragment = AppSettings.resolveStartFragment(getContext());
                if ((!currentFragmentName.contains("FragmentLights"))) {
                    if (!currentFragmentName.contains("FragmentThings") && !currentFragmentName.equals("FragmentThingsMonitors")) {
                        // FragmentSceneSetLocation contains neither product prefix, so
                        // startFragment picks its no-button header: lights or things. With any
                        // other startFragment it reaches the later branches.
                        if (currentFragmentName.equals("FragmentSceneSetLocation") && (startFragment.contains("FragmentLights"))) {

                            headerAircon.setVisibility(View.GONE);
                            headerAirconNoButtons.setVisibility(View.GONE);
                            headerLights.setVisibility(View.GONE);
                            headerLightsNoButtons.setVisibility(View.VISIBLE);
                            headerThings.setVisibility(View.GONE);
                            headerThingsNoButtons.setVisibility(View.GONE);

                            headerGreyNoButtons.setVisibility(View.GONE);
                        } else if (currentFragmentName.equals("FragmentSceneSetLocation") && (startFragment.contains("FragmentThings"))) {

                            headerAircon.setVisibility(View.GONE);
                            headerAirconNoButtons.setVisibility(View.GONE);
                            headerLights.setVisibility(View.GONE);
                            headerLightsNoButtons.setVisibility(View.GONE);
                            headerThings.setVisibility(View.GONE);
                            headerThingsNoButtons.setVisibility(View.VISIBLE);

                            headerGreyNoButtons.setVisibility(View.GONE);
                        } else if (
                            // lights scene set time
                                (currentFragmentName.contains("FragmentSceneSetTime") && startFragment.contains("FragmentLights"))
                                        // things scene set time
                                        || (currentFragmentName.contains("FragmentSceneSetTime") && startFragment.contains("FragmentThings"))
                                        // aircon program set time
                                        || (currentFragmentName.contains("FragmentSceneSetTime") && startFragment.contains("FragmentPrograms"))
                                        // lights monitor edit
                                        || (currentFragmentName.contains("FragmentMonitorEdit") && (startFragment.contains("FragmentLights")))
                                        // things monitor edit
                                        || (currentFragmentName.contains("FragmentMonitorEdit") && (startFragment.contains("FragmentThings")))
                                        // aircon monitor edit
                                        || (currentFragmentName.contains("FragmentMonitorEdit") && (startFragment.contains("FragmentAircon")))
                                        // lights auto action edit
                                        || (currentFragmentName.contains("FragmentAutoActionEdit") && (startFragment.contains("FragmentLights")))
                                        // things auto action edit
                                        || (currentFragmentName.contains("FragmentAutoActionEdit") && (startFragment.contains("FragmentThings")))
                                        // aircon auto action edit
                                        || (currentFragmentName.contains("FragmentAutoActionEdit") && (startFragment.contains("FragmentAircon")))


                        ) {
                            headerAircon.setVisibility(View.GONE);
                            headerAirconNoButtons.setVisibility(View.GONE);
                            headerLights.setVisibility(View.GONE);
                            headerLightsNoButtons.setVisibility(View.GONE);
                            headerThings.setVisibility(View.GONE);
                            headerThingsNoButtons.setVisibility(View.GONE);
                            headerGreyNoButtons.setVisibility(View.VISIBLE);

                        } else if ((
                                currentFragmentName.equals("FragmentRemoteAccess")
                                        || currentFragmentName.equals("FragmentAdvanced")
                                        || currentFragmentName.equals("FragmentRenameSystem")
                                        || currentFragmentName.equals("FragmentRenameAircon")
                                        || currentFragmentName.equals("FragmentAdvancedSetup")
                                        || currentFragmentName.equals("FragmentGoogleHome")
                                        || currentFragmentName.equals("FragmentSetupHueSensors")
                                        || currentFragmentName.equals("FragmentSetLocation")
                                        || currentFragmentName.equals("FragmentRemoteAccessLog"))
                                &&
                                (lastSetupMember.equals("FragmentLightsSetup")
                                )) {

                            headerAircon.setVisibility(View.GONE);
                            headerAirconNoButtons.setVisibility(View.GONE);
                            headerLights.setVisibility(View.VISIBLE);
                            headerLightsNoButtons.setVisibility(View.GONE);
                            headerThings.setVisibility(View.GONE);
                            headerThingsNoButtons.setVisibility(View.GONE);
                            headerGreyNoButtons.setVisibility(View.GONE);
                        } else if ((
                                currentFragmentName.equals("FragmentRemoteAccess")
                                        || currentFragmentName.equals("FragmentAdvanced")
                                        || currentFragmentName.equals("FragmentRenameSystem")
                                        || currentFragmentName.equals("FragmentAdvancedSetup")
                                        || currentFragmentName.equals("FragmentGoogleHome")
                                        || currentFragmentName.equals("FragmentSetupHueSensors")
                                        || currentFragmentName.equals("FragmentSetLocation")
                                        || currentFragmentName.equals("FragmentRemoteAccessLog"))
                                &&
                                (lastSetupMember.equals("FragmentThingsSetup"))) {

                            headerAircon.setVisibility(View.GONE);
                            headerAirconNoButtons.setVisibility(View.GONE);
                            headerLights.setVisibility(View.GONE);
                            headerLightsNoButtons.setVisibility(View.GONE);
                            headerThings.setVisibility(View.VISIBLE);
                            headerThingsNoButtons.setVisibility(View.GONE);
                            headerGreyNoButtons.setVisibility(View.GONE);
                        } else {
                            // The aircon list screen uses the aircon header without buttons.
                            if (currentFragmentName.equals("FragmentMultipleAircon")) {
                                headerAircon.setVisibility(View.GONE);
                                headerAirconNoButtons.setVisibility(View.VISIBLE);
                                headerLights.setVisibility(View.GONE);
                                headerLightsNoButtons.setVisibility(View.GONE);
                                headerThings.setVisibility(View.GONE);
                                headerThingsNoButtons.setVisibility(View.GONE);
                                headerGreyNoButtons.setVisibility(View.GONE);
                            } else
                            if (currentFragmentName.equals("FragmentPrograms")
                                    || currentFragmentName.equals("FragmentProgramSetTime")
                                    || currentFragmentName.equals("FragmentProgramSetDays")
                                    || currentFragmentName.equals("FragmentAirconMonitors")) {
                                headerAircon.setVisibility(View.VISIBLE);
                                headerAirconNoButtons.setVisibility(View.GONE);
                                headerLights.setVisibility(View.GONE);
                                headerLightsNoButtons.setVisibility(View.GONE);
                                headerThings.setVisibility(View.GONE);
                                headerThingsNoButtons.setVisibility(View.GONE);
                                headerGreyNoButtons.setVisibility(View.GONE);
                                if (masterStore.masterData.aircons.size() == 1) {
                                    summaryButton.setVisibility(View.GONE);
                                    if ((masterStore.masterData.system.drawThingsTab != null)
                                            && masterStore.masterData.system.drawThingsTab
                                            && (ActivityMain.getAppPackageName().contains("myair5"))
                                    ) {
                                        programsToggle.setVisibility(View.GONE);
                                        monitorsToggle.setVisibility(View.GONE);
                                    } else {
                                        programsToggle.setVisibility(View.VISIBLE);

                                        monitorsToggle.setVisibility(View.VISIBLE);
                                    }
                                    programsToggle.setChecked(true);
                                    monitorsToggle.setChecked(true);
                                    airconToggle.setVisibility(View.VISIBLE);
                                    zonesToggle.setVisibility(View.VISIBLE);
                                    setupToggle.setVisibility(View.VISIBLE);
                                    systemPlanTitle.setVisibility(View.GONE);

                                } else if (AppUtils.isProductGroupOne()) {
                                    summaryButton.setVisibility(View.GONE);
                                    programsToggle.setVisibility(View.VISIBLE);
                                    monitorsToggle.setVisibility(View.VISIBLE);
                                    programsToggle.setChecked(true);
                                    monitorsToggle.setChecked(true);
                                    systemPlanTitle.setVisibility(View.GONE);
                                    airconToggle.setVisibility(View.VISIBLE);
                                    zonesToggle.setVisibility(View.VISIBLE);
                                    setupToggle.setVisibility(View.VISIBLE);
                                } else {
                                    summaryButton.setVisibility(View.VISIBLE);
                                    programsToggle.setVisibility(View.GONE);
                                    monitorsToggle.setVisibility(View.GONE);
                                    if (currentFragmentName.equals("FragmentAirconMonitors")) {
                                        systemPlanTitle.setText(R.string.systemMonitorsString);
                                    } else {
                                        systemPlanTitle.setText(R.string.systemPlansString);
                                    }
                                    systemPlanTitle.setVisibility(View.VISIBLE);
                                    // hide aircon and zone
                                    airconToggle.setVisibility(View.GONE);
                                    zonesToggle.setVisibility(View.GONE);
                                    setupToggle.setVisibility(View.GONE);

                                }
                                // zone10 packages hide the aircon toggle and make zones the left
                                // end. Otherwise the aircon toggle is set visible again, even when
                                // the branch above hid it.
                                if (ActivityMain.getAppPackageName().contains("zone10")) {
                                    airconToggle.setVisibility(View.GONE);
                                    zonesToggle.setBackgroundResource(R.drawable.left_button);
                                } else {
                                    airconToggle.setVisibility(View.VISIBLE);
                                    zonesToggle.setBackgroundResource(R.drawable.middle_button);
                                }
                            } else if (currentFragmentName.equals("FragmentAirconHelp")) {
                                // aircon help
                                boolean showAirconTabs = (masterStore.masterData.aircons.size() == 1) || AppUtils.isProductGroupOne();
                                if (showAirconTabs) {
                                    summaryButton.setVisibility(View.GONE);
                                    if ((masterStore.masterData.system.drawThingsTab != null)
                                            && masterStore.masterData.system.drawThingsTab
                                            && ActivityMain.getAppPackageName().contains("myair5")) {

                                        programsToggle.setVisibility(View.GONE);
                                        monitorsToggle.setVisibility(View.GONE);
                                    } else {
                                        programsToggle.setVisibility(View.VISIBLE);
                                        monitorsToggle.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    summaryButton.setVisibility(View.VISIBLE);
                                    programsToggle.setVisibility(View.GONE);
                                    monitorsToggle.setVisibility(View.GONE);
                                }
                                String lastAirconFragment = AppSettings.getLastAirconFragment();
                                switch (lastAirconFragment) {
                                    case "FragmentPrograms":
                                    case "FragmentProgramSetTime":
                                    case "FragmentAirconMonitors":
                                        if (showAirconTabs) {
                                            programsToggle.setChecked(true);
                                            monitorsToggle.setChecked(true);
                                            if (ActivityMain.getAppPackageName().contains("zone10")) {
                                                airconToggle.setVisibility(View.GONE);
                                            } else {
                                                airconToggle.setVisibility(View.VISIBLE);
                                            }

                                            zonesToggle.setVisibility(View.VISIBLE);
                                            setupToggle.setVisibility(View.VISIBLE);
                                            systemPlanTitle.setVisibility(View.GONE);
                                        } else {
                                            airconToggle.setVisibility(View.GONE);
                                            zonesToggle.setVisibility(View.GONE);
                                            setupToggle.setVisibility(View.GONE);
                                            if (AppSettings.getLastAirconFragment().equals("FragmentAirconMonitors")) {
                                                systemPlanTitle.setText(R.string.systemMonitorsString);
                                            } else {
                                                systemPlanTitle.setText(R.string.systemPlansString);
                                            }
                                            systemPlanTitle.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                } // switch (lastAirconFragment)
                            } else if (currentFragmentName.equals("FRAGMENT_TAG_APPS_TAB_PACKAGE")) {
                                // hide all apps headers
                                headerAircon.setVisibility(View.GONE);
                                headerAirconNoButtons.setVisibility(View.GONE);
                                headerLights.setVisibility(View.GONE);
                                headerLightsNoButtons.setVisibility(View.GONE);
                                headerThings.setVisibility(View.GONE);
                                headerThingsNoButtons.setVisibility(View.GONE);
                                headerGreyNoButtons.setVisibility(View.GONE);
                            } else {
                                // all other fragments show the aircon header tabs
                                headerAircon.setVisibility(View.VISIBLE);
                                headerAirconNoButtons.setVisibility(View.GONE);
                                headerLights.setVisibility(View.GONE);
                                headerLightsNoButtons.setVisibility(View.GONE);
                                headerThings.setVisibility(View.GONE);
                                headerThingsNoButtons.setVisibility(View.GONE);
                                headerGreyNoButtons.setVisibility(View.GONE);
                                zonesToggle.setVisibility(View.VISIBLE);
                                setupToggle.setVisibility(View.VISIBLE);
                                systemPlanTitle.setVisibility(View.GONE);
                                if (masterStore.masterData.aircons.size() == 1) {
                                    summaryButton.setVisibility(View.GONE);
                                    if ((masterStore.masterData.system.drawThingsTab != null)
                                            && masterStore.masterData.system.drawThingsTab
                                            && (ActivityMain.getAppPackageName().contains("myair5"))) {
                                        programsToggle.setVisibility(View.GONE);
                                        monitorsToggle.setVisibility(View.GONE);
                                    } else {
                                        programsToggle.setVisibility(View.VISIBLE);
                                        monitorsToggle.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (AppUtils.isProductGroupOne()) {
                                        // no summary button
                                        summaryButton.setVisibility(View.GONE);
                                        programsToggle.setVisibility(View.VISIBLE);
                                        monitorsToggle.setVisibility(View.VISIBLE);
                                    } else {
                                        summaryButton.setVisibility(View.VISIBLE);
                                        programsToggle.setVisibility(View.GONE);
                                        monitorsToggle.setVisibility(View.GONE);
                                    }
                                }
                                if (ActivityMain.getAppPackageName().contains("zone10")) {
                                    airconToggle.setVisibility(View.GONE);
                                    zonesToggle.setBackgroundResource(R.drawable.left_button);
                                } else {
                                    airconToggle.setVisibility(View.VISIBLE);
                                    zonesToggle.setBackgroundResource(R.drawable.middle_button);
                                }

                            }

                        }
                    } else {
                        // Names containing FragmentThings, FragmentThingsMonitors among them, show
                        // the things header with buttons.
                        headerAircon.setVisibility(View.GONE);
                        headerAirconNoButtons.setVisibility(View.GONE);
                        headerLights.setVisibility(View.GONE);
                        headerLightsNoButtons.setVisibility(View.GONE);
                        headerThings.setVisibility(View.VISIBLE);
                        headerThingsNoButtons.setVisibility(View.GONE);
                        headerGreyNoButtons.setVisibility(View.GONE);
                    }

                } else {
                    // Names containing FragmentLights show the lights header with buttons, except
                    // the alarm set-time screen below.
                    headerAircon.setVisibility(View.GONE);
                    headerAirconNoButtons.setVisibility(View.GONE);
                    headerLights.setVisibility(View.VISIBLE);
                    headerLightsNoButtons.setVisibility(View.GONE);
                    // the alarm set time screen uses the lights header without buttons
                    if (currentFragmentName.contains("FragmentLightsAlarmSetTime")) {
                        headerLights.setVisibility(View.GONE);
                        headerLightsNoButtons.setVisibility(View.VISIBLE);
                    }
                    headerThings.setVisibility(View.GONE);
                    headerThingsNoButtons.setVisibility(View.GONE);
                    headerGreyNoButtons.setVisibility(View.GONE);
                } // lights
            }
        } else {
            // The upgrade bar lives outside the header view, so it is hidden separately here.
            // Otherwise it would stay on screen.
            v.setVisibility(View.GONE);
            upgradeBar.setVisibility(View.GONE);
        }

        /*
         * Disable buttons bottom header buttons
         */
        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS)) {
            monitorsToggle.setVisibility(View.GONE);
        }

        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.SCENES)) {
            programsToggle.setVisibility(View.GONE);
        }

        // Without full aircon control, the aircon toggle is hidden and zones becomes the left end
        // of the row, as on zone10 packages.
        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.FULL_AIRCON_CONTROL)) {
            zonesToggle.setBackgroundResource(R.drawable.left_button);
            airconToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the snackbar so only one bottom bar shows. It then sets up the store button and the
     * message text and slides the banner up from the bottom over 1000 ms.
     */
    public void showUpdateBanner(UpdateConfig.UpdateMessage message) {

        if (snackBar != null) snackBar.setVisibility(View.GONE);

        // showAppStoreButton is a nullable Boolean. The button shows only when it is true and the
        // URL is non-null and non-empty. Example: true with an empty URL hides the button and
        // leaves the previous androidAppStoreUrl unchanged.
        Boolean showAppStoreButton = message.showAppStoreButton;
        if (showAppStoreButton != null && showAppStoreButton && message.androidAppStoreUrl != null
                && !message.androidAppStoreUrl.isEmpty()) {
            appStoreButton.setVisibility(View.VISIBLE);
            // if user clicks on it we will show this url
            androidAppStoreUrl = message.androidAppStoreUrl;
        } else {
            appStoreButton.setVisibility(View.GONE);
        }

        // setText with a plain string replaces the links left by an earlier banner. Links are
        // added again only when both linkText and linkTextUrl are non-empty.
        updateSnackbarText.setText(message.message);
        // turn the link text into a link to the link url
        if (message.linkText != null && !message.linkText.isEmpty()) {
            if (message.linkTextUrl != null && !message.linkTextUrl.isEmpty()) {
                final String linkUrl = message.linkTextUrl;
                Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher matcher, String url) {
                        return linkUrl;
                    }
                };
                // linkText is quoted before compiling, so regex characters in it are matched
                // literally. Every match links to linkTextUrl through the transform filter,
                // whatever text matched.
                Pattern pattern = Pattern.compile(Pattern.quote(message.linkText));
                Linkify.addLinks(updateSnackbarText, pattern, null, null, transformFilter);
            }
        }

        // show snackbar
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(1000);
        transition.addTarget(updateSnackBar);
        TransitionManager.beginDelayedTransition(
                (ViewGroup) updateSnackBar.getParent(), transition);
        updateSnackBar.setVisibility(View.VISIBLE);
    }
}
