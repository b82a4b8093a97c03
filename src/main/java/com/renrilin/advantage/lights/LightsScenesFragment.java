/*
 * Shows the custom light scenes in a two-column grid and the fixed master scenes (welcome,
 * goodbye, eco, sunset) as separate summary views. Clicking a scene runs it, and the star buttons
 * toggle favourites. Edit requests from either kind end in processEditRequest. It fills the shared
 * SceneStore2 edit buffer while holding the MasterStore class lock, then forwards to a scene time
 * screen; an empty custom slot may first pass through a tab-picking dialog. onResume registers a
 * local broadcast receiver that redraws the sunset scene, monitor icons and help text, and onPause
 * unregisters it and pauses scene updates.
 */
package com.renrilin.advantage.lights;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUpdateChecker;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneId;
import com.renrilin.advantage.model.SceneStore2;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
This fragment displays multiple custom light scenes and 4 master scenes: My Welcome, My Goodbye, MyEco and MySunset.
It triggers scenes via light commands and adds scenes to the favourites if the star icon is pressed.
It sends users to the FragmentSceneSetTime and FragmentSceneSetTimePhone screens to configure scenes
*/

public class LightsScenesFragment extends BaseFragment implements ViewScaledSceneName.ClickListener, View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = LightsScenesFragment.class.getSimpleName();
    /**
     * Created with the fragment, registered in onResume for three actions and unregistered in
     * onPause, so broadcasts only reach the fragment while it is resumed.
     */
    private final SceneUpdateReceiver sceneUpdateReceiver = new SceneUpdateReceiver(LightsScenesFragment.this);
    /**
     * Cleared to null by dismissEditDialog, so dismissing more than once does nothing after the
     * first call.
     */
    private Dialog editDialog;
    /**
     * Supplies the window token that hideKeyboard uses to close the soft keyboard.
     */
    private EditText nameEditText;
    /**
     * Built once in onCreate so that onPause can remove this same instance from the shared
     * handler.
     */
    private BlockUpdatesRunnable blockUpdatesRunnable;
    /**
     * Static, so every instance of this fragment posts to the same handler; it runs the delayed
     * snackbar dismissal and can hold blockUpdatesRunnable.
     */
    private static final Handler handler = new Handler();
    private SceneListAdapter sceneAdapter;
    /**
     * Static and shared by all instances. The OK action and onPause set it back to null, and
     * DismissSnackbarRunnable dismisses whatever it holds when it runs.
     */
    private static Snackbar currentSnackbar = null;
    /**
     * Star buttons of the four master scenes, found in bindSceneViews and set to full or empty
     * stars in onResume.
     */
    private ImageButton welcomeFavouriteButton, goodbyeFavouriteButton, ecoFavouriteButton, sunsetFavouriteButton;
    /**
     * Maps each master scene id to its summary view; filled by bindSceneViews and read by
     * refreshMonitorIcons, so custom scene ids find no entry here.
     */
    private HashMap<String, View> sceneViews;
    private View sunsetSummaryView;
    private Dialog tabsDialog;
    /**
     * Grid position saved by showSceneTabsDialog; the dialog's Add button passes it on to
     * processEditRequest.
     */
    private int tabPosition = 0;
    /**
     * A static nested receiver holds the fragment only through a WeakReference, so a registered
     * receiver does not keep the fragment reachable.
     */
    private static class SceneUpdateReceiver extends BroadcastReceiver {

        private WeakReference<LightsScenesFragment> fragmentRef;

        public SceneUpdateReceiver(LightsScenesFragment fragment ) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reference is null once the fragment has been garbage collected, and then the
            // broadcast is ignored.
            LightsScenesFragment fragment = fragmentRef.get();

            if (fragment == null) return;

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.lightSunsetTimeUpdate":
                        // lastSunsetTime is a shared MasterStore field, so it is read while
                        // holding the same class lock that writers of MasterStore use.
                        synchronized (MasterStore.class) {
                            fragment.updateSunsetScene(MasterStore.getInstance().lastSunsetTime); //use global variable defined in MasterStore to transfer state to view
                        }
                        break;
                    case "com.renrilin.advantage.lightSceneUpdate":
                        // A sunset scene change also redraws the sunset time display. Monitor
                        // icons are refreshed for any id; an id that is not a master scene, or a
                        // null id, finds no view in sceneViews and changes nothing.
                        String sceneId = intent.getStringExtra("sceneID");
                        if (sceneId != null && sceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                            synchronized (MasterStore.class) {
                                fragment.updateSunsetScene(MasterStore.getInstance().lastSunsetTime); //use global variable defined in MasterStore to transfer state to view
                            }
                        }
                        fragment.refreshMonitorIcons(context, sceneId);
                        break;
                    case "com.renrilin.advantage.numberOfLightSceneUpdate":
                        // The help text depends on how many real scenes exist, so it is recomputed
                        // when that count changes.
                        synchronized (MasterStore.class) {
                            MasterStore masterStore = MasterStore.getInstance();
                            fragment.updateHelpText(masterStore);
                        }
                        break;
                }
            } else {
                Log.d(logTag(), "Warning null intent.getAction");
            }
        }


    }

    /**
     * One instance per fragment, so removeCallbacks can cancel a dismissal that is still pending
     * before a new one is posted.
     */
    private final DismissSnackbarRunnable dismissSnackbarRunnable = new DismissSnackbarRunnable();
    /**
     * Dismisses the snackbar in the static field at the moment it runs, which may be a later
     * snackbar than the one that scheduled it.
     */
    private static class DismissSnackbarRunnable implements Runnable {
        @Override
        public void run()
        {
            if (currentSnackbar != null ) {
                currentSnackbar.dismiss();
            }
        }
    }

    /**
     * When run, clears the block on scene updates in the light scene store. It holds the context
     * weakly and does nothing if the context has been collected.
     */
    private static class BlockUpdatesRunnable implements Runnable {
        final WeakReference<Context> contextRef;

        BlockUpdatesRunnable(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();

            if (context != null) {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.lightScenes.setBlockSceneUpdates(context, false);
                }
            }
        }
    }

    /**
     * Receives the grid adapter's callbacks with positions in the scene list. Both the fragment
     * and the root view are held weakly; if either constructor argument was null, its reference
     * stays null and every callback returns at once.
     */
    private static class SceneClickListener implements LightSceneViewHolder.SceneListener {
        private WeakReference<LightsScenesFragment> fragmentRef;
        private WeakReference<View> viewRef;

        SceneClickListener(LightsScenesFragment frag, View v ) {
            if (frag != null) {
                fragmentRef = new WeakReference<>(frag);
            }

            if (v != null ) {
                viewRef = new WeakReference<>(v);
            }
        }

        @Override
        public void pleaseShowEditDialog(int pos) {

            if (fragmentRef == null || viewRef == null) return;

            LightsScenesFragment fragment = fragmentRef.get();
            View v = viewRef.get();

            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                SceneStore2 sceneStore = masterStore.stores.sceneStore;
                // A null scene means the position is an empty slot, which starts a new custom
                // scene.
                Scene currentScene = masterStore.stores.lightScenes.getSceneAtPosition(pos);

                // Preselects the tab flags from what the system has and sets oneTabSystemOnly,
                // which the branch below reads; it must run before that check.
                fragment.syncSceneStore(masterStore);

                if (currentScene == null) {
                    // Only one system type applies and there are no monitors, so the flags set by
                    // syncSceneStore are kept and the dialog is skipped.
                    if (sceneStore.oneTabSystemOnly ) {
                        //only one tab applies to this system, so don't show the pick tabs dialog
                        fragment.processEditRequest(v, "", pos); //edit data
                    } else {
                        // The dialog remembers pos in tabPosition; its Add button later continues
                        // the edit at that position.
                        fragment.showSceneTabsDialog(pos);
                    }
                } else {
                    // For an existing scene all four flags are cleared before editing. The empty
                    // id makes processEditRequest take its custom scene path with pos.
                    sceneStore.myPlaceSelected = false; //reset tab selection
                    sceneStore.myAirSelected = false;
                    sceneStore.myLightsSelected = false;
                    sceneStore.monitorsSelected = false;

                    fragment.processEditRequest(v, "", pos);
                }
            }  //end global synchronise
        }

        @Override
        public void onSceneClick(int pos) {

            if (fragmentRef == null || viewRef == null) return;

            LightsScenesFragment fragment = fragmentRef.get();
            View v = viewRef.get();


            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                // Runs the scene at the clicked position; clicking an empty slot does nothing.
                Scene currentScene = masterStore.stores.lightScenes.getSceneAtPosition(pos);
                if (currentScene != null)
                    fragment.runScene(v, currentScene.id, currentScene.name);
            }  //end global synchronise
        }

        @Override
        public void onAddFavourite(int pos) {
            if (fragmentRef == null || viewRef == null) return;
            LightsScenesFragment fragment = fragmentRef.get();
            View v = viewRef.get();
            // In this listener, adding a favourite from the grid only shows the maximum favourites
            // warning.
            fragment.showMaxFavouritesWarning(v);
        }

    }
    private LinearLayout masterSceneTextLayout;
    private LinearLayout scenesLayout;
    private PercentRelativeLayout dividerLayout;
    private TextView helpText;
    private TextView customSceneTitle;
    private View customSceneTitleLine;
    private ViewScaledSunsetSceneTime sunsetTimeView;
    private ViewScaledSunsetSceneName sunsetNameView;
    private ViewScaledSceneNoLocation sunsetNoLocationView;
    private ImageView sunsetNoLocationImage;
    private ImageView sunsetImage;

    /**
     * Shows an indefinite snackbar. It closes through its OK action or through the handler after
     * 8000 ms. Removing the pending dismissal first restarts the 8 second timer when a new warning
     * replaces an old one, and setPressed(false) clears the touched view's pressed state.
     */
    private void showEcoEditWarning(View v) {
        String warningText = "You can't edit MyEco scene";
        currentSnackbar = Snackbar.make(v, warningText, Snackbar.LENGTH_INDEFINITE);
        currentSnackbar.setAction("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentSnackbar = null;
            }
        });
        currentSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
        currentSnackbar.show();
        handler.removeCallbacks(dismissSnackbarRunnable);
        handler.postDelayed(dismissSnackbarRunnable, 8000);
        v.setPressed(false);
    }
    /**
     * Same pattern as the eco warning: the snackbar closes on OK or after 8000 ms, but here the
     * default snackbar background is kept.
     */
    private void showMaxFavouritesWarning(View v) {
        String warningText = "Maximum number of favourite scenes reached";
        currentSnackbar = Snackbar.make(v, warningText, Snackbar.LENGTH_INDEFINITE);
        currentSnackbar.setAction("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentSnackbar = null;
            }
        });

        currentSnackbar.show();

        handler.removeCallbacks(dismissSnackbarRunnable);
        handler.postDelayed(dismissSnackbarRunnable, 8000);
        v.setPressed(false);
    }

    /**
     * Builds a new dialog on each call for choosing which tabs a new custom scene covers. The Add
     * button and the four checkbox touch areas route to this fragment's onClick, and Back only
     * dismisses the dialog.
     */
    private void showSceneTabsDialog(int pos) {
        tabsDialog = new Dialog(getContext());
        tabsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tabsDialog.setContentView(R.layout.dialog_scene_tabs_selection);
        tabsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        tabsDialog.findViewById(R.id.buttonAddSceneTabsSelection).setOnClickListener(this);
        // Saved for the Add button, which continues the edit at this grid position once the tabs
        // are chosen.
        this.tabPosition = pos;
        tabsDialog.findViewById(R.id.buttonBackSceneTabsSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissTabsDialog();
            }
        });

        //make checkboxes respond properly to touch anywhere in the parent frame
        tabsDialog.findViewById(R.id.myplaceCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);
        tabsDialog.findViewById(R.id.myairCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);
        tabsDialog.findViewById(R.id.mylightsCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);
        tabsDialog.findViewById(R.id.monitorsCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);


        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            // These system flags are Boolean objects that may be null; a null counts as false.
            // Only Boolean.TRUE gives true.
            boolean hasAssignedAircons = masterStore.masterData.system.hasAircons != null && masterStore.masterData.system.hasAircons;
            // && binds tighter than ||, so lights count as present when either hasLights or
            // hasThingsLight is true.
            boolean hasAssignedLights = masterStore.masterData.system.hasLights != null && masterStore.masterData.system.hasLights ||
                    masterStore.masterData.system.hasThingsLight != null && masterStore.masterData.system.hasThingsLight;
            boolean hasAssignedMyPlace = masterStore.masterData.system.hasThingsBOG != null && masterStore.masterData.system.hasThingsBOG;
            boolean hasMonitors = masterStore.masterData.myMonitors.monitors.size() > 0;

            //if we don't detect any of the system types we hide the corresponding checkbox
            if (!hasAssignedAircons)
                tabsDialog.findViewById(R.id.myairCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            // A row also stays hidden when the matching app feature is off, even if the hardware
            // is present.
            if (!hasAssignedLights || !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS))
                tabsDialog.findViewById(R.id.mylightsCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            if (!hasAssignedMyPlace || !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE))
                tabsDialog.findViewById(R.id.myplaceCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            // The monitors row is shown only when the monitor list is not empty.
            if (!hasMonitors)
                tabsDialog.findViewById(R.id.monitorsCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
        }





        // A touch outside does not close the dialog; it closes only through Back or a valid Add.
        tabsDialog.setCanceledOnTouchOutside(false);
        tabsDialog.show();
    }



    /**
     * Gives the static nested receiver the class log tag.
     */
    static String logTag() {
        return TAG;
    }

    /********************************************
     * This dismisses the edit dialog
     *
     */
    private void dismissEditDialog() {
        if (editDialog != null) {
            editDialog.dismiss();
        }
        editDialog = null;
    }

    /********************************************
     * Dismiss the edit dialog when cancel button is pressed
     */
    private void cancelEditing() {
        // Unpausing scene updates here undoes the pause that onPause sets; saveScene goes through
        // this too, so saving also unpauses.
        dismissEditDialog();
        hideKeyboard();

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.stores.lightScenes.setScenesPaused(getContext(), false);
        }
    }

    private void dismissTabsDialog() {
        if (tabsDialog != null) {
            tabsDialog.dismiss();
        }
        tabsDialog = null;
    }

    private void hideKeyboard() {
        // Requires nameEditText to be set, because its window token selects the window whose
        // keyboard is hidden.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
    }

    /********************************************
     * Apply changes when save button is pressed
     */
    private void saveScene() {
        // Forwards to the scene time screen first, then closes the dialog and unpauses scene
        // updates through cancelEditing.
        AppUtils.forwardToMain(getActivity(), "FragmentSceneSetTime", 0);
        cancelEditing();
    }

    /********************************************
     * Pause receiving updates when view not visible and clean up handler properly
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        // The snackbar field is static, so it is dismissed and cleared here, or it could remain on
        // screen after the fragment is hidden.
        if (currentSnackbar != null ) {
            currentSnackbar.dismiss();
            currentSnackbar = null;
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Scene updates pause while the screen is hidden. The block flag is also cleared
            // because the next line removes any pending BlockUpdatesRunnable, which would
            // otherwise have cleared it.
            masterStore.stores.lightScenes.setScenesPaused(getContext(), true);
            masterStore.stores.lightScenes.setBlockSceneUpdates(getContext(), false); //safety
        }

        handler.removeCallbacks(blockUpdatesRunnable);

        // Pairs with registerListener in onResume.
        sceneAdapter.unregisterListener();


        dismissEditDialog();
        dismissTabsDialog();

        try {
            // Any IllegalArgumentException from unregistering is logged rather than thrown out of
            // onPause.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sceneUpdateReceiver);
        } catch(IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    /********************************************
     * Resume receiving updates
     * Stars are turned on / off to signify if they are favourites
     * Hide stars if neither the lights nor the things tab is drawn
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Pairs with unregisterListener in onPause.
        sceneAdapter.registerListener();


        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Both flags are reset on resume, so a pause or block left over from before cannot
            // hold back scene updates on this screen.
            masterStore.stores.lightScenes.setScenesPaused(getContext(), false);
            masterStore.stores.lightScenes.setBlockSceneUpdates(getContext(), false); //safety


            // Stars are kept only when the things tab or the lights tab is drawn, and a null flag
            // counts as false. Each star then shows full or empty according to the favourite
            // setting stored in AppSettings.
            if ((masterStore.masterData.system.drawThingsTab != null  && masterStore.masterData.system.drawThingsTab) ||
                    (masterStore.masterData.system.drawLightsTab != null && masterStore.masterData.system.drawLightsTab)) {
                if (AppSettings.isSceneFavourite(getContext(), SceneId.SCENE_MY_WELCOME.id)) {
                    Log.d(TAG, "MyWelcome is fav");
                    welcomeFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    welcomeFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }

                if (AppSettings.isSceneFavourite(getContext(), SceneId.SCENE_MY_GOODBYE.id)) {
                    Log.d(TAG, "MyGoodbye is fav");
                    goodbyeFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    goodbyeFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }

                if (AppSettings.isSceneFavourite(getContext(), SceneId.SCENE_MY_ECO.id)) {
                    Log.d(TAG, "MyEco is fav");
                    ecoFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    ecoFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }

                if (AppSettings.isSceneFavourite(getContext(), SceneId.SCENE_MY_SUNSET.id)) {
                    Log.d(TAG, "MySunset is fav");
                    sunsetFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    sunsetFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }

                // Runs after the star images are set, and only in the branch where stars are
                // shown.
                masterStore.stores.lightStore.initFavouritesScenes(getContext());
            } else {
                // INVISIBLE keeps the stars' space in the layout, so the scene views do not shift.
                welcomeFavouriteButton.setVisibility(View.INVISIBLE);
                goodbyeFavouriteButton.setVisibility(View.INVISIBLE);
                ecoFavouriteButton.setVisibility(View.INVISIBLE);
                sunsetFavouriteButton.setVisibility(View.INVISIBLE);
            }


            // Called while still holding the lock because it reads the scene count and tab flags
            // from the store.
            updateHelpText(masterStore);


        }

        //update any monitor icons of the master scenes
        refreshMonitorIcons(getContext(), SceneId.SCENE_MY_WELCOME.id);
        // Eco is not refreshed here; only welcome, goodbye and sunset are.
        refreshMonitorIcons(getContext(), SceneId.SCENE_MY_GOODBYE.id);
        refreshMonitorIcons(getContext(), SceneId.SCENE_MY_SUNSET.id);

        // Registered last, after the views are up to date. The three actions match the three cases
        // in SceneUpdateReceiver.onReceive.
        IntentFilter sceneFilter = new IntentFilter("com.renrilin.advantage.lightSunsetTimeUpdate");
        sceneFilter.addAction("com.renrilin.advantage.lightSceneUpdate");
        sceneFilter.addAction("com.renrilin.advantage.numberOfLightSceneUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sceneUpdateReceiver, sceneFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runnable keeps the context available at creation only weakly.
        blockUpdatesRunnable = new BlockUpdatesRunnable(getContext());
    }

    /********************************************
     * Handles the edit, favourite and scene tabs dialog buttons
     */
    @Override
    public void onClick(View v) {
        // Every view routed here must carry a String tag or none, since the cast throws
        // ClassCastException for other tag types.
        String tag = (String) v.getTag();
        switch (v.getId()) {
            // At least one checkbox must be ticked. If none is, the warning text is shown and
            // break leaves the switch with the dialog still open.
            case R.id.buttonAddSceneTabsSelection:
                if (tabsDialog != null) {
                    CheckBox myPlaceCheckbox = tabsDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    CheckBox myAirCheckbox = tabsDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    CheckBox myLightsCheckbox = tabsDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    CheckBox monitorsCheckbox = tabsDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);

                    if (!myPlaceCheckbox.isChecked() && !myAirCheckbox.isChecked() && !myLightsCheckbox.isChecked() &&
                            !monitorsCheckbox.isChecked()) {
                        TextView warningMessage = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                        warningMessage.setVisibility(View.VISIBLE);
                        break;
                    }
                    // The ticked boxes become the tab flags for the scene store. The dialog then
                    // closes and editing continues at tabPosition with an empty id, which is the
                    // custom scene path.
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();

                        masterStore.stores.sceneStore.myPlaceSelected = myPlaceCheckbox.isChecked();
                        masterStore.stores.sceneStore.myAirSelected = myAirCheckbox.isChecked();
                        masterStore.stores.sceneStore.myLightsSelected = myLightsCheckbox.isChecked();
                        masterStore.stores.sceneStore.monitorsSelected = monitorsCheckbox.isChecked();
                    }

                    dismissTabsDialog();
                    processEditRequest(v, "", tabPosition); //edit data
                }
                break;
            // Each touch area flips its own checkbox and hides the empty-selection warning again;
            // INVISIBLE keeps the warning's space in the dialog.
            case R.id.myplaceCheckboxTouchAreaSceneTabsSelection:
                if (tabsDialog != null) {
                    CheckBox myPlaceCheckbox = tabsDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    myPlaceCheckbox.setChecked(!myPlaceCheckbox.isChecked());
                    TextView warningMessage = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.myairCheckboxTouchAreaSceneTabsSelection:
                if (tabsDialog != null) {
                    CheckBox myAirCheckbox = tabsDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    myAirCheckbox.setChecked(!myAirCheckbox.isChecked());
                    TextView warningMessage = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.mylightsCheckboxTouchAreaSceneTabsSelection:
                if (tabsDialog != null) {
                    CheckBox myLightsCheckbox = tabsDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    myLightsCheckbox.setChecked(!myLightsCheckbox.isChecked());
                    TextView warningMessage = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.monitorsCheckboxTouchAreaSceneTabsSelection:
                if (tabsDialog != null) {
                    CheckBox monitorsCheckbox = tabsDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
                    monitorsCheckbox.setChecked(!monitorsCheckbox.isChecked());
                    TextView warningMessage = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessage.setVisibility(View.INVISIBLE);
                }
                break;
            // The tag is the scene id that bindSceneView stored. After a successful toggle, the
            // star image is set from the stored favourite state read back from AppSettings, not
            // from the old image.
            case R.id.favourite_image:
                Log.d(TAG, "star pressed:" + tag);
                if (AppSettings.toggleFavouriteScene(v.getContext() , tag)) {  //turns star on or off, only true if less than max stars are on
                    if (v instanceof ImageView) {
                        if (AppSettings.isSceneFavourite(v.getContext(), tag)) {
                            Log.d(TAG, "star on");
                            ((ImageView) v).setImageResource(R.drawable.light_star_full);
                        } else {
                            Log.d(TAG, "star off");
                            ((ImageView) v).setImageResource(R.drawable.light_star_empty);
                        }
                    }
                } else {
                    showMaxFavouritesWarning(v);
                }
                break;
            case R.id.btnSave: // the save button on the edit dialog
                saveScene();
                break;
            case R.id.btnCancel: // the cancel button on the edit dialog
                cancelEditing();
                break;
            // The tag is a master scene id, so processEditRequest takes its master path; the index
            // of -1 plays no part there.
            case R.id.button_edit_scene:
                Log.d(TAG, "edit scene button pressed");
                Log.d(TAG, "onClick:" + tag);
                processEditRequest(v, tag, -1); //edit data
                break;
        }
    }



    /**
     * Done saves the scene. Returning false in both cases leaves the action unconsumed, so the
     * editor's default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveScene();
            return false;
        }
        return false;
    }


    /**
     * Draws the sunset scene in one of three states. With the timer on and a time such as "18:42",
     * the icon and time show at full opacity. With the timer on but an empty or null time, a
     * no-location image and a faded text show instead. With the timer off or no scene, the icon
     * and a disabled time text both show at 40 percent opacity.
     */
    private void updateSunsetScene(String sunsetTimeString )
    {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Scene sunsetScene = masterStore.stores.lightScenes.getMasterScene(SceneId.SCENE_MY_SUNSET.id);

            // These views are only set once bindSceneView has bound the sunset scene; before that,
            // only the summary visibility below is updated.
            if (sunsetImage != null && sunsetTimeView != null) {
                // A null timerEnabled counts as off.
                if (sunsetScene != null && sunsetScene.timerEnabled != null && sunsetScene.timerEnabled) {
                    if (sunsetTimeString != null && !sunsetTimeString.isEmpty()) {
                        sunsetImage.setImageResource(R.drawable.sunset_icon);
                        sunsetImage.setVisibility(View.VISIBLE);
                        sunsetImage.setAlpha(1.0f);

                        sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
                        sunsetNoLocationImage.setVisibility(View.GONE);

                        sunsetTimeView.setText(sunsetTimeString);
                        sunsetTimeView.setVisibility(View.VISIBLE);
                        sunsetTimeView.setAlpha(1.0f);

                        sunsetNoLocationView.setVisibility(View.GONE);

                    } else {
                        sunsetImage.setImageResource(R.drawable.sunset_icon);
                        sunsetImage.setVisibility(View.GONE);

                        sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
                        sunsetNoLocationImage.setVisibility(View.VISIBLE);

                        sunsetTimeView.setVisibility(View.GONE);

                        sunsetNoLocationView.setVisibility(View.VISIBLE);
                        sunsetNoLocationView.setAlpha(0.40f);

                    }
                } else {
                    sunsetImage.setImageResource(R.drawable.sunset_icon);
                    sunsetImage.setVisibility(View.VISIBLE);
                    sunsetImage.setAlpha(0.40f);

                    sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
                    sunsetNoLocationImage.setVisibility(View.GONE);

                    sunsetTimeView.setText(R.string.sunset_disabled_time_text);
                    sunsetTimeView.setVisibility(View.VISIBLE);
                    sunsetTimeView.setAlpha(0.40f);

                    sunsetNoLocationView.setVisibility(View.GONE);

                }
            }

            // On devices without the aaservice and with the sunset feature on, the whole summary
            // view is hidden while there is no sunset scene or no time to show.
            if (!HardwareDetector.isAaserviceInstalled(getActivity())) { //only for devices without the aaservice installed
                if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_SUNSET)) {
                    if (sunsetScene == null ||
                            sunsetTimeString == null || sunsetTimeString.isEmpty() ) {
                        sunsetSummaryView.setVisibility(View.INVISIBLE);
                    } else {
                        sunsetSummaryView.setVisibility(View.VISIBLE);
                    }
                }           }
        }
    }

    /********************************************
     * Preselect the scene tabs from the system's capabilities and work out whether only one tab applies
     *
     */
    private void syncSceneStore(MasterStore masterStore)
    {
        // Sets the place, air and lights flags from the system's hardware flags, with null
        // counting as false. It leaves monitorsSelected unchanged, and callers must hold the
        // MasterStore lock.
        SceneStore2 sceneStore = masterStore.stores.sceneStore;

        sceneStore.myPlaceSelected = masterStore.masterData.system.hasThingsBOG != null && masterStore.masterData.system.hasThingsBOG;
        sceneStore.myAirSelected = masterStore.masterData.system.hasAircons != null && masterStore.masterData.system.hasAircons;
        sceneStore.myLightsSelected = (masterStore.masterData.system.hasLights != null && masterStore.masterData.system.hasLights ) ||
                (masterStore.masterData.system.hasThingsLight != null && masterStore.masterData.system.hasThingsLight);

        // True only when exactly one of the three systems is present and there are no monitors.
        // With aircons only and no monitors it is true; with aircons and lights it is false; with
        // lights only and one monitor it is false, so the tabs dialog still shows.
        sceneStore.oneTabSystemOnly = !(!(sceneStore.myAirSelected && !sceneStore.myPlaceSelected && !sceneStore.myLightsSelected )
                && !(!sceneStore.myAirSelected && sceneStore.myPlaceSelected && !sceneStore.myLightsSelected)
                && !(!sceneStore.myAirSelected && !sceneStore.myPlaceSelected && sceneStore.myLightsSelected )
                    || masterStore.masterData.myMonitors.monitors.size() != 0); //if there are monitors don't auto select single tab, we want tabs dialog to show up
    }

    /**
     * Changes the width percentage on the view's current layout params object in place, and no
     * relayout is requested here. The view's layout params must be PercentLayoutParams, or the
     * cast throws ClassCastException.
     */
    public static void setLayoutPercent(View button, float newVal) {
        androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutParams params = (androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutParams) button.getLayoutParams();
        params.getPercentLayoutInfo().widthPercent = newVal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lights_scenes, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_lights_scenes);

        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager;

        // Both orientations give two columns.
        int horizontalCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 2 ;
        layoutManager = new GridLayoutManager(container.getContext(), horizontalCount);

        recyclerView.setLayoutManager(layoutManager);
        // The root view is passed so the listener has a view to anchor snackbars and edit
        // requests; it is held weakly.
        SceneClickListener sceneListener = new SceneClickListener( LightsScenesFragment.this, rootView);
        sceneAdapter = new SceneListAdapter(getResources().getColor(R.color.white),getResources().getColor(R.color.darkgrey),
                getResources().getColor(R.color.lightgrey), sceneListener);
        recyclerView.setAdapter(sceneAdapter);



        customSceneTitle = rootView.findViewById(R.id.custom_scene_title);
        customSceneTitleLine = rootView.findViewById(R.id.custom_scene_title_line);

        // With the master scene feature off, the custom scenes title and its line are hidden here,
        // and the master scene section is hidden below.
        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.MASTER_SCENE)) {
            customSceneTitle.setVisibility(View.GONE);
            //hide title text line above custom scenes
            if (customSceneTitleLine != null) customSceneTitleLine.setVisibility(View.GONE);
        }

        masterSceneTextLayout =  rootView.findViewById(R.id.master_scene_text_layout);
        scenesLayout = rootView.findViewById(R.id.scenes_layout);
        dividerLayout = rootView.findViewById(R.id.divider1);

        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.MASTER_SCENE)) {
            scenesLayout.setVisibility(View.GONE);
            if (dividerLayout != null)  dividerLayout.setVisibility(View.GONE);
            if (masterSceneTextLayout != null) masterSceneTextLayout.setVisibility(View.GONE);
        } else {
            scenesLayout.setVisibility(View.VISIBLE);
            if (dividerLayout != null)  dividerLayout.setVisibility(View.VISIBLE);
            if (masterSceneTextLayout != null) masterSceneTextLayout.setVisibility(View.VISIBLE);
        }

        // Starts hidden; updateHelpText decides on resume and when the scene count changes.
        helpText = rootView.findViewById(R.id.custom_scene_help_text);
        if (helpText != null) helpText.setVisibility(View.GONE);

        // myAppRev is read under the lock, but the version comparison and view changes run after
        // it is released.
        if (!HardwareDetector.isAaserviceInstalled(getContext())) { //only for devices without the aaservice installed
            // this spot checks if we need to show a message telling user to update their mobile app as it is out of date
            String appVersionString;
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                appVersionString = masterStore.masterData.system.myAppRev;
            }

            // A null or empty revision skips the check, and the blocking layout keeps its inflated
            // visibility. Otherwise, with myAppRev "1.2.0" and an app version of "1.3.0",
            // isLowerThan is true, so the blocking layout appears.
            if (appVersionString != null && !appVersionString.isEmpty()) {
                io.github.g00fy2.versioncompare.Version aaserviceVersion = new io.github.g00fy2.versioncompare.Version(appVersionString);
                FrameLayout blockingLayout = rootView.findViewById(R.id.blockingLayout);

                String mobileDeviceVersion = AppUpdateChecker.getAppVersion();

                if (aaserviceVersion.isLowerThan(mobileDeviceVersion))

                {
                    blockingLayout.setVisibility(View.VISIBLE);
                    TextView infoText = rootView.findViewById(R.id.infoText);
                    // The transform ignores the matched text and always returns the same fixed
                    // address as the link target.
                    Linkify.TransformFilter mTransform = new Linkify.TransformFilter() {
                        @Override
                        public String transformUrl(final Matcher match, String url) {
                            return "https://www.climate-vendor.example/videos";
                        }
                    };

                    // Each match of the literal text "here" in the info text becomes a link.
                    Pattern pattern1 = Pattern.compile("here");
                    Linkify.addLinks(infoText, pattern1, null, null, mTransform);
                } else {
                    blockingLayout.setVisibility(View.GONE);
                }
            }
        } //end aaservice check

        // Binds the master scene views last, after the feature and version checks have set the
        // layout visibility.
        bindSceneViews(rootView);
        return rootView;
    }

    /**
     * Runs the master scene whose tag is on the view. Tags "s1" to "s4" map to indexes 0 to 3 and
     * then to the welcome, goodbye, eco and sunset name strings; for example "s3" runs with the
     * eco name. Any other tag runs with an empty name, and a null tag would throw in the string
     * switch. onClick2 forwards here as well.
     */
    @Override
    public boolean onLongClick(View v) {
        final String name;

        String tag = (String) v.getTag();
        Log.d(TAG, "onClick:" + tag);
        int masterIndex;

        switch (tag) {
            case "s1":
                masterIndex = 0;
                break;
            case "s2":
                masterIndex = 1;
                break;
            case "s3":
                masterIndex = 2;
                break;
            case "s4":
                masterIndex = 3;
                break;
            default:
                masterIndex = -1;
        }

            switch (masterIndex) {
                case 0:
                    name = getResources().getString(R.string.masterSceneWelcomeTextString);
                    break;
                case 1:
                    name = getResources().getString(R.string.masterSceneGoodbyeTextString);
                    break;
                case 2:
                    name = getResources().getString(R.string.masterSceneEcoTextString);
                    break;
                case 3:
                    name = getResources().getString(R.string.masterSceneSunsetTextString);
                    break;
                default:
                    name = "";
                    break;
            }

        // The tag itself is used as the scene id sent to the lights.
        runScene(v, tag, name);

            return true;
    }

    /**
     * Applies only on devices without the aaservice. With no real scenes, the help text is shown,
     * and the lights or things help string is chosen over the air-only one when either tab is
     * drawn. If either draw flag is null, the text is left as it was but is still made visible.
     */
    private void updateHelpText(MasterStore masterStore)
    {

        if (!HardwareDetector.isAaserviceInstalled(getContext())) {//only for devices without the aaservice installed
            if (masterStore.stores.lightScenes.numberOfRealScenes() == 0) {
                if (helpText != null) {
                    if (masterStore.masterData.system.drawThingsTab != null && masterStore.masterData.system.drawLightsTab != null) {
                        if (masterStore.masterData.system.drawLightsTab || masterStore.masterData.system.drawThingsTab ) {
                            helpText.setText(R.string.scenes_custom_scene_help_string);
                        } else {
                            helpText.setText(R.string.scenes_custom_scene_help_for_myair_only_string);
                        }
                    }
                    helpText.setVisibility(View.VISIBLE);
                }
            } else {
                if (helpText != null) helpText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a master scene's monitor badge when its scene has at least one monitor. With the
     * aaservice the small image shows; without it the full-button image shows. Ids that are not in
     * sceneViews, or scenes not found, leave the views untouched.
     */
    private void refreshMonitorIcons(Context context, String sceneId) {

        View sceneView;
        sceneView = sceneViews.get(sceneId);

        if (sceneView != null) {
            synchronized (MasterStore.class) {

                MasterStore masterStore = MasterStore.getInstance();
                Scene scene = masterStore.stores.lightScenes.getMasterScene(sceneId);

                if (scene != null) {
                    if (scene.monitors != null && scene.monitors.size() > 0) {
                        if (HardwareDetector.isAaserviceInstalled(context)) {
                            sceneView.findViewById(R.id.monitor_in_scene_image_full_button).setVisibility(View.GONE);
                            sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.VISIBLE);

                        } else {
                            sceneView.findViewById(R.id.monitor_in_scene_image_full_button).setVisibility(View.VISIBLE);
                            sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.INVISIBLE);
                        }
                    } else {
                        sceneView.findViewById(R.id.monitor_in_scene_image_full_button).setVisibility(View.GONE);
                        sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.INVISIBLE);
                    }

                    // The sunset monitor image copies the background image's alpha, so it fades to
                    // 0.4 along with the icon when the sunset timer is off.
                    if (sceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                        ImageView sceneBackgroundImage = sceneView.findViewById(R.id.light_sunset_scene_image);
                        ImageView monitorInSceneImage = sceneView.findViewById(R.id.monitor_in_scene_image);
                        if (monitorInSceneImage != null && sceneBackgroundImage != null) {
                            monitorInSceneImage.setAlpha(sceneBackgroundImage.getAlpha());
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run before onResume and any broadcast, since the star fields and sceneViews it fills
     * are read there without null checks. Eco and sunset are still put in the map and still get
     * their star field while hidden, but only bound views get click listeners.
     */
    public void bindSceneViews(View rootView)
    {


        sceneViews = new HashMap<>();

        int imageId = R.drawable.welcome;

            View viewWelcome = rootView.findViewById(R.id.light_summary_mywelcome);
            welcomeFavouriteButton = viewWelcome.findViewById(R.id.favourite_image);
            bindSceneView(SceneId.SCENE_MY_WELCOME.id, imageId, viewWelcome);
            sceneViews.put(SceneId.SCENE_MY_WELCOME.id, viewWelcome);


            imageId = R.drawable.goodbye;

            View viewGoodbye = rootView.findViewById(R.id.light_summary_mygoodbye);
            goodbyeFavouriteButton = viewGoodbye.findViewById(R.id.favourite_image);
            bindSceneView(SceneId.SCENE_MY_GOODBYE.id, imageId, viewGoodbye);
            sceneViews.put(SceneId.SCENE_MY_GOODBYE.id, viewGoodbye);

            imageId = R.drawable.myeco;

            View viewEco = rootView.findViewById(R.id.light_summary_myeco);
            ecoFavouriteButton = viewEco.findViewById(R.id.favourite_image);
            // BaseActivity.statusText equal to "FragmentPrograms" hides eco and skips its binding.
            if (!BaseActivity.statusText.get().equals("FragmentPrograms")) {  //don't show this scene when user is creating a new program
                bindSceneView(SceneId.SCENE_MY_ECO.id, imageId, viewEco);
            } else {
                viewEco.setVisibility(View.GONE);
            }
            sceneViews.put(SceneId.SCENE_MY_ECO.id, viewEco);

            imageId = R.drawable.sunset_icon;
            // Kept in a field because updateSunsetScene changes its visibility later.
            sunsetSummaryView = rootView.findViewById(R.id.light_summary_sunset);
            sunsetFavouriteButton = sunsetSummaryView.findViewById(R.id.favourite_image);
            // The same status check hides the sunset view and skips its binding.
            if (!BaseActivity.statusText.get().equals("FragmentPrograms")) {  //don't show this scene when user is creating a new program
                bindSceneView(SceneId.SCENE_MY_SUNSET.id, imageId, sunsetSummaryView);
            } else {
                sunsetSummaryView.setVisibility(View.GONE);
            }
            sceneViews.put(SceneId.SCENE_MY_SUNSET.id, sunsetSummaryView);
    }




    /********************************************
     * bind widgets of a master scene view
     */


    private void bindSceneView(String mySceneId, int imageId, View rootView) {


            // Both scene buttons carry the scene id as their tag, because the click and long click
            // handlers read the id from the view's tag.
            ViewScaledSceneName sceneButton = rootView.findViewById(R.id.light_scene_button);
            sceneButton.setOnClickListener(this);
            sceneButton.setCustomOnLongClickListener(this);
            sceneButton.setTag(mySceneId);

            sceneButton.setText("");

            Button editButton = rootView.findViewById(R.id.button_edit_scene);
            editButton.setOnClickListener(this);
            editButton.setTag(mySceneId);

            // Master scenes have no days and times display on this screen.
            View daysTimeView = rootView.findViewById(R.id.daysAndTimeLayout);
            daysTimeView.setVisibility(View.GONE);


            ViewScaledSceneName sceneButton2 = rootView.findViewById(R.id.full_light_scene_button);
            sceneButton2.setOnClickListener(this);
            sceneButton2.setCustomOnLongClickListener(this);
            sceneButton2.setTag(mySceneId);

            sceneButton2.setText("");

        // Without the aaservice, every master scene hides its pencil and edit button and loses the
        // scene button background, so master scenes cannot be edited from such devices. The sunset
        // scene also gets its time and name views and fixed width percentages.
        if (!HardwareDetector.isAaserviceInstalled(getActivity())) {
            if (mySceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                sunsetImage = rootView.findViewById(R.id.light_sunset_scene_image);
                sunsetImage.setImageResource(imageId);
                sunsetImage.setVisibility(View.VISIBLE);

                sunsetNoLocationView = rootView.findViewById(R.id.light_sunset_scene_no_location);
                sunsetNoLocationImage = rootView.findViewById(R.id.light_sunset_scene_no_location_image);

                sunsetNameView = rootView.findViewById(R.id.light_sunset_scene_name);

                sunsetTimeView = rootView.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeView.setVisibility(View.VISIBLE);
                // Called only after sunsetImage and sunsetTimeView are assigned, because
                // updateSunsetScene draws nothing while they are null. Java locks are reentrant,
                // so its own synchronized block on MasterStore.class does not deadlock here.
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    updateSunsetScene(masterStore.lastSunsetTime); //use global variable defined in MasterStore to transfer state to view
                }

                // Widths: time, name and no-location text 35 percent; no-location image 5 percent;
                // sunset icon 15 percent, or 10 percent on one specific device model in landscape.
                setLayoutPercent(sunsetTimeView, 0.35f);
                setLayoutPercent(sunsetNameView, 0.35f);
                if (Build.MODEL.equals("PIC10GS8") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setLayoutPercent(sunsetImage, 0.10f);
                } else {
                    setLayoutPercent(sunsetImage, 0.15f);
                }
                setLayoutPercent(sunsetNoLocationView, 0.35f);
                setLayoutPercent(sunsetNoLocationImage, 0.05f);
            } else {
                // On these devices every master scene other than sunset sets its picture on the
                // my_eco_scene_image view.
                ImageView sceneImageView = rootView.findViewById(R.id.my_eco_scene_image);
                sceneImageView.setImageResource(imageId);
            }
            View editImageView = rootView.findViewById(R.id.image_pencil);  //hide pencil icon
            editImageView.setVisibility(View.GONE);
            Button buttonEdit = rootView.findViewById(R.id.button_edit_scene);  //hide edit button
            buttonEdit.setVisibility(View.GONE);
            sceneButton.setBackground(null);
        } else {
            // With the aaservice, only eco hides its edit controls; welcome and goodbye keep
            // theirs and use light_scene_image.
            if (!mySceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                if (mySceneId.equals(SceneId.SCENE_MY_ECO.id)) {
                    ImageView sceneImageView = rootView.findViewById(R.id.my_eco_scene_image);
                    sceneImageView.setImageResource(imageId);
                    View editImageView2 = rootView.findViewById(R.id.image_pencil);
                    editImageView2.setVisibility(View.GONE);
                    Button buttonEdit = rootView.findViewById(R.id.button_edit_scene);  //hide edit button
                    buttonEdit.setVisibility(View.GONE);
                    sceneButton.setBackground(null);
                } else {
                    ImageView sceneImageView = rootView.findViewById(R.id.light_scene_image);
                    sceneImageView.setImageResource(imageId);
                }
            } else {
                // This branch neither sets sunsetNameView nor changes any width percentages; it
                // binds only the views that updateSunsetScene needs.
                sunsetNoLocationView = rootView.findViewById(R.id.light_sunset_scene_no_location);
                sunsetNoLocationImage = rootView.findViewById(R.id.light_sunset_scene_no_location_image);

                ImageView sceneImageView = rootView.findViewById(R.id.light_sunset_scene_image);
                sceneImageView.setImageResource(imageId);
                rootView.findViewById(R.id.light_sunset_scene_image).setVisibility(View.VISIBLE);
                sunsetImage = rootView.findViewById(R.id.light_sunset_scene_image);

                sunsetTimeView = rootView.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeView.setVisibility(View.VISIBLE);

                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    updateSunsetScene(masterStore.lastSunsetTime); //use global variable defined in MasterStore to transfer state to view
                }

            }
        }


        // The full-size scene button is shown for every master scene on both device kinds.
        sceneButton2.setVisibility(View.VISIBLE);

        // bind the star (favourites) button

        ImageView favouriteImage = rootView.findViewById(R.id.favourite_image);
        // The onClick favourite case reads this tag as the scene id to toggle.
        favouriteImage.setTag(mySceneId);
        favouriteImage.setOnClickListener(this);
    }


    /**
     * Sends a new Scene holding only the id and name, with null as the third constructor argument,
     * so the lights side identifies the scene by id. A message naming the scene then goes to the
     * main activity, and devices without the aaservice add a hint to edit on the wall screen.
     */
    private void runScene(View v, String id, String name) {
        Scene scene;

        scene = new Scene(id, name, null );

        LightCommandSender.getInstance().runLightScene(getContext(), scene);

        if (!HardwareDetector.isAaserviceInstalled(getContext())) {
            AppUtils.forwardToMain(getActivity(), "Running scene - " + name + "\nTo edit scene use your wall mounted touch screen");
        } else {
            AppUtils.forwardToMain(getActivity(), "Running scene - " + name);
        }
    }


    /**
     * A custom click on a scene button does the same as a long click: it runs the scene.
     */
    @Override
    public boolean onClick2(View v) {
        return onLongClick(v);
    }

    /**
     * Replaces the scene's light map with one entry per light in the light store, keyed by light
     * id. Each entry copies the light's common fields, is switched on or off by enable and is
     * always enabled in the scene. allOn raises type 2 lights to value 100. Welcome uses (true,
     * false), goodbye (false, false) and sunset (true, true).
     */
    private void fillSceneLights(Scene currentScene,  MasterStore masterStore, boolean enable, boolean allOn) { //enable or disable the lights in a scene
        if (currentScene.lights == null) {
            currentScene.lights = new HashMap<>();
        } else {
            currentScene.lights.clear();
        }

        for (String sysId : masterStore.stores.lightStore.getLightList()) {

            Light sysLight = masterStore.stores.lightStore.getLight(sysId);
            if (sysId != null) {
                Light newLight = new Light();
                newLight.update(null, sysLight, null); //copy common fields
                if (enable) {
                    newLight.state = PowerState.on;
                } else {
                    newLight.state = PowerState.off;
                }

                if (allOn) {
                    // Only type 2 lights get value 100; other types keep the value copied from the
                    // system light.
                    if (newLight.type == 2) newLight.value = 100;
                }

                newLight.enableInScene = true;
                currentScene.lights.put(newLight.id, newLight);
            }
        }
    }

    /********************************************
     * Start editing a new or existing scene - setup a new scene ID, or pick one up from the index'd array passed in
     *
     */

    private void processEditRequest(View v, String mySceneId, int index)
    {
        // Fills the edit buffer in one of two ways. A master id is mapped to a stored or default
        // master scene. Otherwise the grid index yields an existing custom scene or a new default
        // one. Both paths then pick tabs and forward to a scene time screen. The eco id and a
        // negative custom index return early without navigating.
        Scene existingScene;

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Runs before either path writes into the edit buffer.
            masterStore.stores.sceneStore.editSceneData.sanitiseData();

            if (mySceneId != null && !mySceneId.isEmpty()) {
                Log.d(TAG, "ProcessEditingSceneRequest: master id:" + mySceneId);

                // Eco cannot be edited: a warning shows and the method returns before anything is
                // changed or forwarded.
                if (mySceneId.equals(SceneId.SCENE_MY_ECO.id)) {
                    showEcoEditWarning(v);
                    return;
                }

                // Must come before the new-scene fill below, which reads myLightsSelected to
                // decide whether to prefill the lights.
                syncSceneStore(masterStore); //preselect the tabs before setting up the master scene data

                existingScene = masterStore.stores.lightScenes.getMasterScene(mySceneId);

                boolean newScene;
                int masterIndex;
                // Same id-to-index mapping as onLongClick; unknown ids give -1 and the generic
                // "Master Scene" name.
                switch (mySceneId) {
                    case "s1":
                        masterIndex = 0;
                        break;
                    case "s2":
                        masterIndex = 1;
                        break;
                    case "s3":
                        masterIndex = 2;
                        break;
                    case "s4":
                        masterIndex = 3;
                        break;
                    default:
                        masterIndex = -1;
                }

                // A master scene not in the store starts as a new Scene with both timer flags off.
                if (existingScene == null)
                {
                    existingScene = new Scene();
                    existingScene.myTimeEnabled = false;
                    existingScene.timerEnabled = false;
                    newScene = true;
                } else {
                    // An existing master scene keeps its contents, and its tab flags are cleared
                    // before editing.
                    newScene = false; //flag this is as an existing scene
                    masterStore.stores.sceneStore.myPlaceSelected = false; //reset tab selection
                    masterStore.stores.sceneStore.myAirSelected = false;
                    masterStore.stores.sceneStore.myLightsSelected = false;
                    masterStore.stores.sceneStore.monitorsSelected = false;
                }


                if (newScene) {
                    switch (masterIndex) {
                        case 0:
                            existingScene.name = getResources().getString(R.string.masterSceneWelcomeTextString);
                            // Lights are prefilled only when the lights tab was preselected and
                            // the new scene has no light map yet.
                            if (existingScene.lights == null && masterStore.stores.sceneStore.myLightsSelected) {
                                fillSceneLights(existingScene, masterStore, true, false);
                            }
                            break;
                        case 1:
                            existingScene.name = getResources().getString(R.string.masterSceneGoodbyeTextString);
                            if (existingScene.lights == null && masterStore.stores.sceneStore.myLightsSelected) {
                                fillSceneLights(existingScene, masterStore, false, false);
                            }
                            break;
                        case 2:
                            existingScene.name = getResources().getString(R.string.masterSceneEcoTextString);
                            break;
                        case 3:
                            existingScene.name = getResources().getString(R.string.masterSceneSunsetTextString);
                            if (existingScene.lights == null && masterStore.stores.sceneStore.myLightsSelected) {
                                fillSceneLights(existingScene, masterStore, true, true);
                            }
                            break;
                        default:
                            existingScene.name = "Master Scene";
                    }

                    // Once the default lights are in place, systems with more than one tab start
                    // with no tab selected; a single-tab system keeps its one preselected flag.
                    if (!masterStore.stores.sceneStore.oneTabSystemOnly) {
                        masterStore.stores.sceneStore.myPlaceSelected = false;
                        masterStore.stores.sceneStore.myAirSelected = false;
                        masterStore.stores.sceneStore.myLightsSelected = false;
                        masterStore.stores.sceneStore.monitorsSelected = false;
                    }
                }

                // Every master scene gets its fixed id and zeroed start, stop and days; only
                // sunset keeps its timer flag.
                existingScene.id = mySceneId;

                if (!mySceneId.equals(SceneId.SCENE_MY_SUNSET.id)) {
                    existingScene.timerEnabled = false;
                }

                existingScene.startTime = 0;
                existingScene.airconStopTime = 0;
                existingScene.airconStopTimeEnabled = false;
                existingScene.activeDays = 0;

                // Master scenes always go to the edit screen flagged as existing, even when built
                // just above.
                masterStore.stores.sceneStore.newScene = false; //master scenes are never edited as new scenes
                masterStore.stores.sceneStore.editSceneData.update(null, existingScene, null);
            } else { //just a custom scene, no master id passed in

                // A negative index means no grid position was given, so nothing is edited or
                // forwarded.
                if (index < 0)
                    return; //invalid position
                Log.d(TAG, "ProcessEditingSceneRequest: custom scene pos:" + index);

                existingScene = masterStore.stores.lightScenes.getSceneAtPosition(index);

                // An empty grid position: the edit buffer is filled with defaults for a new custom
                // scene.
                if (existingScene == null) { // this is an empty position so we setup a new scene
                    //create a default scene
                    masterStore.stores.sceneStore.newScene = true;

                    int hour;
                    int minute;
                    int sceneCount = 1;

                    //auto assign scene name - increment from Scene 1

                    do {
                        // Tries "Scene 1", "Scene 2" and so on until a name is not a duplicate; if
                        // "Scene 1" and "Scene 2" already exist, the name becomes "Scene 3".
                        masterStore.stores.sceneStore.editSceneData.name = "Scene " + sceneCount;
                        sceneCount++;
                    } while (masterStore.stores.lightScenes.checkDuplicateName(masterStore.stores.sceneStore.editSceneData.name));

                    // Must be called while holding the MasterStore lock, which this block does.
                    assignNewSceneId(masterStore);

                    // Start time in minutes since midnight, rounded down to a quarter hour: 14:37
                    // gives 14*60+30 = 870.
                    hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    minute = Calendar.getInstance().get(Calendar.MINUTE);
                    minute = (minute / 15) * 15; //round down to a multiple of 15
                    masterStore.stores.sceneStore.editSceneData.startTime = (hour * 60) + minute;

                    // Stop time is two hours later with the same rounding: 14:37 gives 16*60+30 =
                    // 990. At 23:10 the hour becomes 25, giving 1500, and the wrap below subtracts
                    // the maximum once if the result reaches it.
                    hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2;
                    minute = Calendar.getInstance().get(Calendar.MINUTE);
                    minute = (minute / 15) * 15; //round down to a multiple of 15
                    masterStore.stores.sceneStore.editSceneData.airconStopTime = (hour * 60) + minute;
                    //wrap times past the maximum value
                    if (masterStore.stores.sceneStore.editSceneData.airconStopTime >= Scene.MAXIMUM_START_AND_STOP_TIME_VALUE) {
                        masterStore.stores.sceneStore.editSceneData.airconStopTime -= Scene.MAXIMUM_START_AND_STOP_TIME_VALUE;
                    }

                    // A new custom scene has the timer on, no active days and myTime off.
                    masterStore.stores.sceneStore.editSceneData.activeDays = 0;
                    masterStore.stores.sceneStore.editSceneData.timerEnabled = true;
                    masterStore.stores.sceneStore.editSceneData.myTimeEnabled = false;
                } else {

                    //fill in missing fields of the scene before editing it

                    if (existingScene.timerEnabled == null)
                        existingScene.timerEnabled = false;
                    // Null start or stop times default to the current time in minutes since
                    // midnight, without rounding: 9:07 gives 547. These defaults are written into
                    // the object that getSceneAtPosition returned, before it is copied into the
                    // edit buffer.
                    if (existingScene.startTime == null)
                        existingScene.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                    if (existingScene.airconStopTime == null)
                        existingScene.airconStopTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                    if (existingScene.activeDays == null) existingScene.activeDays = 0;

                    // An existing custom scene is edited as not new.
                    masterStore.stores.sceneStore.newScene = false;
                    masterStore.stores.sceneStore.editSceneData.update(null, existingScene, null);
                }//end existing scene
            }

            //work out which tabs to show on the next screen
            masterStore.stores.sceneStore.workoutTabItemsToShow();

        } //end of synchronise


        // Runs after the lock is released; devices with the aaservice go to FragmentSceneSetTime
        // and all others to FragmentSceneSetTimePhone.
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            AppUtils.forwardToMain(getActivity(), "FragmentSceneSetTime", 0);
        } else {
            AppUtils.forwardToMain(getActivity(), "FragmentSceneSetTimePhone", 0);
        }

    }

    /********************************************
     * Assign the first free custom scene ID to the scene being edited
     * Synchronise this before caling function
     */

    private void assignNewSceneId(MasterStore masterStore)
    {
        // Tries ids "s10001", "s10002" and so on, stopping at the first id with no scene in the
        // light scene store; if s10001 and s10002 are taken, the edit buffer gets "s10003". Each
        // candidate is written to the edit buffer before it is tested.
        boolean idFree = false;
        int idNumber = 10001;
        while (!idFree) {
            masterStore.stores.sceneStore.editSceneData.id = "s" + String.valueOf(idNumber);
            if (masterStore.stores.lightScenes.getScene( masterStore.stores.sceneStore.editSceneData.id) == null) {
                idFree = true;
                continue;
            }

            // Once the number passes 10012, each further step reports a "Scene ID overflow"
            // exception through AppUtils, and the loop still ends only when a free id is found.
            if (++idNumber > 10012) AppUtils.reportException(new NullPointerException("Scene ID overflow"));
        }
    }

}
