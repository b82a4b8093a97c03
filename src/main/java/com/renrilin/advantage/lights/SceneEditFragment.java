/*
 * Edits the one scene held in the shared MasterStore's scene store (editSceneData): its item grid,
 * name, active days, start and aircon stop times, enable state and sunset details. onCreateView
 * binds the views, points the adapter at the store's own itemsAndGroupsForScene list, and posts
 * InitItemsTask to fill that list. onResume copies editSceneData into the controls, and onClick
 * writes user changes back into it, always under a lock on MasterStore.class. On Continue or Run
 * now, buildSceneFromItems rebuilds the scene's maps from the enabled items, validateScene rejects
 * an empty scene with a dialog, and saveScene dispatches the scene before the app forwards to
 * another screen. The nested helpers that reach back into the fragment hold it only through a
 * WeakReference.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.LightScenes;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneId;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SceneStore2;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.scenes.SceneEditAdapter2;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SceneEditFragment extends BaseFragment implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * Exposed through getLogTag so the static nested receiver can log under the same tag as the
     * fragment.
     */
    private static final String logTag = SceneEditFragment.class.getName();
    /**
     * Order is Monday to Sunday. onCreateView tags button i with i + 1, and the day bit in
     * activeDays is (tag % 7). So Monday (tag 1) uses bit 1, Saturday (tag 6) uses bit 6, and
     * Sunday (tag 7) wraps to bit 0.
     */
    private final static int[] dayButtonIds = {
            R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday, R.id.btnSunday};
    /**
     * This is static, so it outlives any one fragment instance. onPause() dismisses it and clears it.
     */
    private static Snackbar currentSnackbar;
    /**
     * Static, so every instance shares one Handler, bound to the looper of the thread that first
     * loads this class. removeCallbacksAndMessages(null) on it drops every pending task of any
     * instance. That includes initItemsTask, repopulateTask and scrollHintTask, so each caller
     * re-posts what it still needs.
     */
    private final static Handler handler = new Handler();
    /**
     * Registered for the sunset-time broadcast in onResume and unregistered in onPause, so updates
     * only arrive while the fragment is resumed.
     */
    private final SunsetReceiver sunsetReceiver = new SunsetReceiver(this);
    /**
     * This task and repopulateTask never touch the fragment, only the store, so they are ordinary
     * instances rather than weak holders.
     */
    private final InitItemsTask initItemsTask = new InitItemsTask();
    private final RepopulateTask repopulateTask = new RepopulateTask();
    private final ScrollHintTask scrollHintTask = new ScrollHintTask(this);
    /**
     * onCreateView replaces this with the store's own itemsAndGroupsForScene list. From then on,
     * clear() here empties the store's list, and the adapter built on it sees the same objects.
     */
    private ArrayList<SceneItem> itemsAndGroups = new ArrayList<>();
    private LightsInSceneEditRecyclerView lightsRecyclerView;
    private SceneEditAdapter2 itemsAdapter;
    /**
     * Fades from transparent to opaque. ScrollHintTask sets its timing and repeat mode just before
     * starting it on the hint text.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0, 1);
    private LinearLayout myTimePaddingLayout;
    private ConstraintLayout startStopTimeLayout;

    /**
     * Static accessor used by SunsetReceiver when it logs.
     */
    static String getLogTag() {
        return logTag;
    }

    /**
     * Posted on the shared handler about one second after the items are loaded. It decides whether
     * the "scroll for more" hint is worth showing, then either shows it blinking or hides it.
     */
    private static class ScrollHintTask implements Runnable {
        private WeakReference<SceneEditFragment> sceneFragmentRef;

        public ScrollHintTask(SceneEditFragment fragment) {
            sceneFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            // Starts as true, so the hint is hidden unless the list content proves taller than the
            // visible list.
            boolean hide = true;
            SceneEditFragment fragment = sceneFragmentRef.get();
            // The fragment may already be collected by the time the delayed post runs; nothing is
            // done then.
            if (fragment == null)
                return;
            // The scroll range is the full content height. Example: a range of 1800 px in a 1200
            // px tall view means some rows are off screen, so the hint is shown.
            if (fragment.lightsRecyclerView.computeVerticalScrollRange() > fragment.lightsRecyclerView.getHeight()) {
                hide = false;
            }

            if (!hide) {
                fragment.scrollForMoreText.setVisibility(View.VISIBLE);
                // With a 300 ms start offset, a 1500 ms fade, REVERSE mode and INFINITE repeats,
                // the text blinks in and out until clearAnimation is called. That happens here in
                // the else branch or in a scroll listener.
                fragment.blinkAnimation.setDuration(1500); // duration in ms
                fragment.blinkAnimation.setStartOffset(300);
                fragment.blinkAnimation.setRepeatMode(Animation.REVERSE);
                fragment.blinkAnimation.setRepeatCount(Animation.INFINITE);
                fragment.scrollForMoreText.startAnimation(fragment.blinkAnimation);

            } else {
                // The animation is cleared before hiding so the infinite repeat stops.
                // resetScrollHint on the custom recycler view resets its own hint state.
                fragment.scrollForMoreText.clearAnimation();
                fragment.scrollForMoreText.setVisibility(View.GONE);
                fragment.lightsRecyclerView.resetScrollHint();
            }
        }
    }

    /**
     * Receives the local broadcast with the sunset-time update action and refreshes the sunset
     * controls. It holds the fragment weakly, as ScrollHintTask does.
     */
    private static class SunsetReceiver extends BroadcastReceiver {
        private WeakReference<SceneEditFragment> sceneFragmentRef;

        public SunsetReceiver(SceneEditFragment fragment) {
            sceneFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SceneEditFragment fragment = sceneFragmentRef.get();
            if (fragment == null)
                return;
            // Reads the store's editSceneData and lastSunsetTime under the same class lock that
            // every writer in this fragment takes.
            synchronized (MasterStore.class) {
                final MasterStore masterStore = MasterStore.getInstance();
                final String intentAction = intent.getAction();
                if (intentAction != null) {
                    switch (intentAction) {
                        // This is the only action registered for in onResume. Any other action
                        // falls through to the empty default.
                        case "com.renrilin.advantage.lightSunsetTimeUpdate":
                            Log.d(getLogTag(), "sunset :" + masterStore.lastSunsetTime);
                            // if we currently editing sunset , update the state of the noLocationLayout, sunsetTimeText and the enableButton/disableButton
                            if (masterStore.stores.sceneStore.editSceneData.id.equals(SceneId.SCENE_MY_SUNSET.id))
                                fragment.updateSunsetState(masterStore);
                            break;
                        default:
                            break;
                    }
                } else {
                    // A broadcast without an action is logged and otherwise ignored.
                    Log.d(getLogTag(), "Warning null intent.getAction");
                }
            }
        }
    }

    /**
     * Rebuilds the store's item list for editing after the selected tabs change. The tab OK
     * handler and onResume post it 10 ms after clearing the list and refreshing the adapter.
     */
    private static class RepopulateTask implements Runnable {
        @Override
        public void run() {
            // Runs on the handler's thread but still takes the store lock, since UI code mutates
            // the same store under that lock.
            synchronized (MasterStore.class) {
                SceneStore2 sceneStore = MasterStore.getInstance().stores.sceneStore;
                sceneStore.repopulateStoreItemsAndGroupsForSceneEdit();
            }
        }
    }

    /**
     * First fill of the item list, posted 10 ms after onCreateView empties it. The store is
     * initialised with true here, while onResume's one-tab case passes false.
     */
    private static class InitItemsTask implements Runnable {
        @Override
        public void run() {
            synchronized (MasterStore.class) {
                final MasterStore masterStore = MasterStore.getInstance();
                masterStore.stores.sceneStore.initStoreItemsAndGroupsForScene(true);
                // Every item is passed through the store's check, which updates the included state
                // of the groups in the edited scene for that item.
                for (SceneItem item : masterStore.stores.sceneStore.itemsAndGroupsForScene) {
                    //if item if in 1 or more scene , check it
                    masterStore.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
                }
            }
        }
    }

    private EditText sceneNameEdit;

    // For handling the time related object manipulations
    private LinearLayout planDaysLayout;
    private LinearLayout sunsetTimeLayout;
    private ConstraintLayout tabsSelectionEditLayout;
    private LinearLayout noLocationLayout;
    private TextView sunsetTimeText;
    private ToggleButton[] dayButtons;
    private LinearLayout setTimeLayout;

    private ToggleButton enableButton, disableButton;
    private CheckBox myTimeCheckBox;

    private LinearLayout myTimeLayout; //myTime

    // For handling the tabs system
    private Dialog tabsSelectionDialog;
    // for time picker dialog box
    private Dialog timePickerDialog;
    private ViewUserTouchArea startStopTimeTouchArea;
    private TextView sceneStartTimeText;
    private TextView airconStopValueText;
    private TextView setTheTimeText;
    private TextView airconStopLabel;

    private ToggleButton helpToggle;
    private WebView helpWebView;
    private LinearLayout helpWebViewLayout;
    private Dialog dialog;

    private View dummyPaddingView;

    // delete button under (devices)scrolling list
    private View deleteButtonLayout;
    private View deleteButtonSpace;

    // for the "scroll for more" hint
    private TextView scrollForMoreText;

    /**
     * Dismisses whichever dialog is in the shared dialog field, the delete confirmation or the
     * validation error, and clears the field. Repeated calls do nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Same as dismissDialog; the confirmation lives in the same field.
     */
    private void dismissConfirmDialog() {
        dismissDialog();
    }

    /**
     * Dismisses the tab selection dialog and clears the field, so showTabsSelectionDialog builds a
     * fresh one next time.
     */
    private void dismissTabsSelectionDialog() {
        if (tabsSelectionDialog != null) {
            tabsSelectionDialog.dismiss();
            tabsSelectionDialog = null;
        }
    }

    /**
     * Dismisses the time picker dialog and clears the field. onTimeChanged and the OK handler test
     * this field for null before using the pickers.
     */
    private void dismissTimePickerDialog() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    /**
     * Builds the delete confirmation from the snapshot-edit layout: its delete button is shown,
     * its edit button hidden, and the title and body text replaced. The layout's button stays the
     * default delete path.
     */
    private void showDeleteDialog() {
        // Any dialog already in the shared field is dismissed first, because the new one replaces
        // it there.
        dismissDialog();
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText("delete scene");
        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            // With no scene being edited, no listener is attached to the delete button, and only
            // Cancel is wired.
            if (masterStore.stores.sceneStore.editSceneData != null) {
                Button deleteButton = dialog.findViewById(R.id.btnDelete);
                deleteButton.setVisibility(View.VISIBLE);
                Button editButton = dialog.findViewById(R.id.btnEditProgram);
                editButton.setVisibility(View.GONE);
                //setting message body text
                TextView messageBody = dialog.findViewById(R.id.renameDescription);
                messageBody.setText("are you sure?");

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog closes before the delete, so it is gone even if the scene is
                        // not found.
                        dismissConfirmDialog();
                        synchronized (MasterStore.class) {
                            final MasterStore masterStore = MasterStore.getInstance();
                            // for lights scene , check it exist or not first
                            if (AppUtils.isDemo()) {
                                if (masterStore.stores.lightScenes.getScene(masterStore.stores.sceneStore.editSceneData.id) != null) {
                                    deleteScene(masterStore.stores.sceneStore.editSceneData);
                                }
                            } else {
                                if (masterStore.masterData.myScenes.scenes.containsKey(masterStore.stores.sceneStore.editSceneData.id)) {
                                    deleteScene(masterStore.stores.sceneStore.editSceneData);
                                }
                            }
                        }
                        // Returns to the scenes list that matches the app's start screen. If the
                        // resolved name contains none of the three names, no navigation takes
                        // place.
                        final String startFragment = AppSettings.resolveStartFragment(getContext());
                        if (startFragment.contains("FragmentLights")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentLightsScenes", 0);
                        } else if (startFragment.contains("FragmentThings")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentThingsScenes", 0);
                        } else if (startFragment.contains("FragmentPrograms")) {
                            AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                        }
                    }
                });
            }
        }
        View cancelDialogButton = dialog.findViewById(R.id.btnCancel);
        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissConfirmDialog();
            }
        });
        // Only the two buttons close the dialog; a tap outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a dialog of up to four tab check boxes. They start from the store's current selection,
     * and their rows are hidden when the system lacks that kind of device. Toggles and OK go
     * through onClick.
     */
    private void showTabsSelectionDialog() {
        // Create custom dialog object
        if (tabsSelectionDialog != null && tabsSelectionDialog.isShowing())
            return;
        tabsSelectionDialog = new Dialog(getContext());
        // Include dialog.xml file
        tabsSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tabsSelectionDialog.setContentView(R.layout.dialog_scene_tabs_selection);
        tabsSelectionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) tabsSelectionDialog.findViewById(R.id.dialog_title);
        title.setText("edit scene");

        // if button is clicked, close the custom dialog
        Button buttonAddApplicationDialogTabsSelection = (Button) tabsSelectionDialog.findViewById(R.id.buttonAddSceneTabsSelection);
        buttonAddApplicationDialogTabsSelection.setText("ok");
        buttonAddApplicationDialogTabsSelection.setOnClickListener(this);
        View buttonBackApplicationDialogTabsSelection = tabsSelectionDialog.findViewById(R.id.buttonBackSceneTabsSelection);
        buttonBackApplicationDialogTabsSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTabsSelectionDialog();
            }
        });
        View buttonHelpApplicationDialogTabsSelection = tabsSelectionDialog.findViewById(R.id.buttonHelpSceneTabsSelection);
        buttonHelpApplicationDialogTabsSelection.setVisibility(View.GONE);
        CheckBox myPlaceCheckbox = (CheckBox) tabsSelectionDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
        CheckBox myAirCheckbox = (CheckBox) tabsSelectionDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
        CheckBox myLightsCheckbox = (CheckBox) tabsSelectionDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
        CheckBox monitorsCheckbox = (CheckBox) tabsSelectionDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
        synchronized (MasterStore.class) {
            boolean hasAircon, hasLights, hasThings, hasMonitors;
            final MasterStore masterStore = MasterStore.getInstance();
            // The system flags are Boolean objects; a null flag counts as false.
            if ((masterStore.masterData.system.hasAircons != null) && masterStore.masterData.system.hasAircons) {
                hasAircon = true;
            } else {
                hasAircon = false;
            }
            // The lights tab counts as present if either hasLights or hasThingsLight is true.
            if (((masterStore.masterData.system.hasLights != null) && masterStore.masterData.system.hasLights) || ((masterStore.masterData.system.hasThingsLight != null) && (masterStore.masterData.system.hasThingsLight))) {
                hasLights = true;
            } else {
                hasLights = false;
            }
            if ((masterStore.masterData.system.hasThingsLight != null) && (masterStore.masterData.system.hasThingsLight))
                hasLights = true;
            if ((masterStore.masterData.system.hasThingsBOG != null) && masterStore.masterData.system.hasThingsBOG) {
                hasThings = true;
            } else {
                hasThings = false;
            }
            // Monitors are detected from the monitor list itself rather than a system flag; an
            // empty list hides the row.
            if (masterStore.masterData.myMonitors.monitors.size() > 0) {
                hasMonitors = true;
            } else {
                hasMonitors = false;
            }
            SceneStore2 sceneStore = masterStore.stores.sceneStore;
            // The check boxes start from the selection saved in the store, so reopening the dialog
            // shows the current choice.
            myPlaceCheckbox.setChecked(sceneStore.myPlaceSelected);
            myAirCheckbox.setChecked(sceneStore.myAirSelected);
            myLightsCheckbox.setChecked(sceneStore.myLightsSelected);
            monitorsCheckbox.setChecked(sceneStore.monitorsSelected);

            // For the first time, need to set this to disable/enable the items accordingly
            // Let us set it only here here as we know it is first time we use that the items not included in the scene will be enable and
            // later we can disable the items according to the user choice
            sceneStore.disableAllMyPlaceItemsOnRepopulate = !sceneStore.myPlaceSelected;
            sceneStore.enableAllMyAirItemsOnRepopulate = !sceneStore.myAirSelected;
            sceneStore.enableAllMyLightsItemsOnRepopulate = !sceneStore.myLightsSelected;
            sceneStore.disableAllMonitorsItemsOnRepopulate = !sceneStore.monitorsSelected;

            // Hide the unuse tabs due to system
            if (!hasAircon) {
                View myAirLayout = tabsSelectionDialog.findViewById(R.id.myairCheckboxLayoutSceneTabsSelection);
                myAirLayout.setVisibility(View.GONE);
            }
            // The lights and place rows also need their app feature to be available. Having the
            // hardware flag is not enough.
            if (!hasLights || !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS)) {
                View myLightsLayout = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxLayoutSceneTabsSelection);
                myLightsLayout.setVisibility(View.GONE);
            }
            if (!hasThings || !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE)) {
                View myPlaceLayout = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxLayoutSceneTabsSelection);
                myPlaceLayout.setVisibility(View.GONE);
            }
            if (!hasMonitors) {
                View monitorsLayout = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxLayoutSceneTabsSelection);
                monitorsLayout.setVisibility(View.GONE);
            }
        }
        // Each row has its own touch area. Its click reaches onClick, which flips that row's check
        // box and hides the warning text.
        View myPlaceCheckboxTouchArea = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxTouchAreaSceneTabsSelection);
        myPlaceCheckboxTouchArea.setOnClickListener(this);
        View myAirCheckboxTouchArea = tabsSelectionDialog.findViewById(R.id.myairCheckboxTouchAreaSceneTabsSelection);
        myAirCheckboxTouchArea.setOnClickListener(this);
        View myLightsCheckboxTouchArea = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxTouchAreaSceneTabsSelection);
        myLightsCheckboxTouchArea.setOnClickListener(this);
        View monitorsCheckboxTouchArea = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxTouchAreaSceneTabsSelection);
        monitorsCheckboxTouchArea.setOnClickListener(this);
        tabsSelectionDialog.setCanceledOnTouchOutside(false);
        tabsSelectionDialog.show();
    }

    /**
     * Shows start and aircon stop pickers with the scene's current times. The pickers report
     * changes to onTimeChanged, and OK writes the times through onClick. A second call while the
     * dialog is showing does nothing.
     */
    private void showTimePickerDialog() {
        if (timePickerDialog != null && timePickerDialog.isShowing())
            return;
        // Create custom dialog object
        timePickerDialog = new Dialog(getContext());
        // Include dialog.xml file
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timePickerDialog.setContentView(R.layout.dialog_scene_time_picker);
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final TimePicker sceneStartTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
        // AppUtils.setMinuteInterval gives the picker quarter-hour steps. From here on its minute
        // value is an index of 0 to 3, not minutes.
        AppUtils.setMinuteInterval((sceneStartTimePicker));
        sceneStartTimePicker.setOnTimeChangedListener(this);
        final TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);
        AppUtils.setMinuteInterval((airconStopTimePicker));
        airconStopTimePicker.setOnTimeChangedListener(this);
        // if button is clicked, close the custom dialog
        View buttonOkSceneTimePicker = timePickerDialog.findViewById(R.id.buttonOkSceneTimePicker);
        buttonOkSceneTimePicker.setOnClickListener(this);
        View buttonCancelSceneTimePicker = timePickerDialog.findViewById(R.id.buttonCancelSceneTimePicker);
        buttonCancelSceneTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTimePickerDialog();
            }
        });
        TextView airconStopNextDayInfoText = timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
        final TextView airconStopTitleText = timePickerDialog.findViewById(R.id.airconStopTitleText);
        // The stop-time title notes that it applies to aircon only when events, place or lights
        // features are also available.
        if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS) || AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE) || AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS)) {
            airconStopTitleText.setText("Stop time:\n(aircon only)");
        } else {
            airconStopTitleText.setText("Stop time:");
        }
        final Group airconStopGroup = timePickerDialog.findViewById(R.id.airconStopGroup);

        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            SceneStore2 sceneStore = masterStore.stores.sceneStore;
            // Times are minutes since midnight. Example: startTime 1290 sets hour 1290 / 60 = 21
            // and minute index (1290 % 60) / 15 = 2. The OK handler maps that back to 21 * 60 + 2
            // * 15 = 1290.
            sceneStartTimePicker.setCurrentHour(sceneStore.editSceneData.startTime / 60);
            sceneStartTimePicker.setCurrentMinute((sceneStore.editSceneData.startTime % 60) / 15);
            airconStopTimePicker.setCurrentHour(sceneStore.editSceneData.airconStopTime / 60);
            airconStopTimePicker.setCurrentMinute((sceneStore.editSceneData.airconStopTime % 60) / 15);
            // A stop time at or before the start means the aircon stops the next day. Example:
            // start 1320 (22:00) and stop 420 (07:00) show the next-day note.
            if (sceneStore.editSceneData.airconStopTime <= sceneStore.editSceneData.startTime) {
                airconStopNextDayInfoText.setVisibility(View.VISIBLE);
            } else {
                airconStopNextDayInfoText.setVisibility(View.INVISIBLE);
            }

            // hide aircon stop time if no aircon or the aircon has a start time only
            if (!sceneStore.myAirSelected || AirconSupport.isStartTimeOnly(masterStore.getSelectedAircon())) {
                airconStopGroup.setVisibility(View.GONE);
                airconStopNextDayInfoText.setVisibility(View.GONE);
            }
        }
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    /**
     * Undoes what onResume() sets up: the adapter listener, the dialogs, the snackbar and the sunset
     * receiver. It also puts back ADJUST_RESIZE in place of the ADJUST_NOTHING set in
     * onCreateView.
     */
    @Override
    public void onPause() {
        // get rid of receiver
        super.onPause();
        // Stops adapter callbacks; onResume registers them again.
        itemsAdapter.unregisterListener();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dismisses whichever of the delete or validation dialogs is current.
        if (dialog != null) {
            dialog.dismiss();
        }
        dismissTimePickerDialog();
        dismissTabsSelectionDialog();
        if (currentSnackbar != null) {
            currentSnackbar.dismiss();
            currentSnackbar = null;
        }
        // Help is unchecked on pause. onResume restores the toggle from
        // ActivityMain.sceneSetTimePending, which the Help click stored.
        helpToggle.setChecked(false);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is logged rather than allowed to crash the pause.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sunsetReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Registers the adapter listener and the sunset receiver, then fills every control from
     * editSceneData under the store lock. It also auto-populates a one-tab system or opens the tab
     * dialog for an empty scene, and picks and shows the help page.
     */
    @Override
    public void onResume() {
        // register receiver
        super.onResume();
        itemsAdapter.registerListener();
        IntentFilter sunsetIntentFilter = new IntentFilter("com.renrilin.advantage.lightSunsetTimeUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sunsetReceiver, sunsetIntentFilter);

        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            SceneStore2 sceneStore = masterStore.stores.sceneStore;

            // A one-tab system has nothing to choose, so the tab edit button is hidden. INVISIBLE
            // keeps its space in the layout.
            if (sceneStore.oneTabSystemOnly) {
                tabsSelectionEditLayout.setVisibility(View.INVISIBLE);
            }

            //myTime
            if (sceneStore.myLightsSelected) {
                myTimeLayout.setVisibility(View.VISIBLE);
            } else { // keep space in myair5
                // For an app package name containing the given text, the block stays INVISIBLE to
                // keep its space. In other packages it is GONE.
                if (ActivityMain.getAppPackageName().contains("myair5"))
                    myTimeLayout.setVisibility(View.INVISIBLE);
                else
                    myTimeLayout.setVisibility(View.GONE);
            }

            // Ids longer than three characters take the full editing branch: days, start and stop
            // times, an editable name and a delete button. Shorter ids get a fixed name and no
            // delete. onClick looks them up with getMasterScene.
            if (sceneStore.editSceneData.id.length() > 3) {
                //update the aircon stop time visibility according to the selected aircon
                if ((sceneStore.myAirSelected) && !AirconSupport.isStartTimeOnly(masterStore.getSelectedAircon())) {
                    airconStopValueText.setVisibility(View.VISIBLE);
                    airconStopLabel.setVisibility(View.VISIBLE);
                } else {
                    airconStopValueText.setVisibility(View.INVISIBLE);
                    airconStopLabel.setVisibility(View.INVISIBLE);
                }
                updateTimeLabels(sceneStore.editSceneData);
                // Example: activeDays 65 (binary 1000001) has bits 0 and 6 set. For i = 5
                // (Saturday) the mask is 1 << 6, and for i = 6 (Sunday) it is 1 << 0, so only
                // those two buttons end up checked.
                for (int i = 0; i < 7; i++) {
                    // the program is active today
                    // day is from  1 to 7
                    // its exponent is from 0 to 6, and its shift is done on a full 7 days week from 1 to 0
                    if ((sceneStore.editSceneData.activeDays & (1 << ((i + 1) % 7))) != 0) {
                        dayButtons[i].setChecked(true);
                    } else {
                        dayButtons[i].setChecked(false);
                    }
                }
                // timerEnabled is a Boolean; null is shown as disabled. The two toggle buttons are
                // always set opposite to each other.
                if ((sceneStore.editSceneData.timerEnabled != null) && (sceneStore.editSceneData.timerEnabled)) {
                    enableButton.setChecked(true);
                    disableButton.setChecked(false);
                } else {
                    enableButton.setChecked(false);
                    disableButton.setChecked(true);
                }
                if ((sceneStore.editSceneData.myTimeEnabled != null) && (sceneStore.editSceneData.myTimeEnabled)) {
                    myTimeCheckBox.setChecked(true);
                } else {
                    myTimeCheckBox.setChecked(false);
                }
                // Restores full opacity and enabled state on the controls that the short-id and
                // sunset paths grey out or disable, before applyEnabledState dims them again if
                // the timer is off.
                enableButton.setEnabled(true);
                disableButton.setEnabled(true);
                sceneNameEdit.setEnabled(true);
                myTimeCheckBox.setEnabled(true);
                enableButton.setAlpha(1.0f);
                disableButton.setAlpha(1.0f);
                sceneNameEdit.setAlpha(1.0f);
                myTimeCheckBox.setAlpha(1.0f);
                applyEnabledState(masterStore.stores.sceneStore.editSceneData,enableButton.isChecked());
                // Note that for now we can have delete button for Scene only but for program (upper unit0 there is no delete option with keep the space for alignment with the program one.
                deleteButtonLayout.setVisibility(View.VISIBLE);
                if(deleteButtonSpace != null)deleteButtonSpace.setVisibility(View.VISIBLE);
            } else {
                // Short-id branch: timer and my-time state are shown as in the other branch, but
                // the name cannot be edited and the delete button is removed.
                if ((sceneStore.editSceneData.timerEnabled != null) && (sceneStore.editSceneData.timerEnabled)) {
                    enableButton.setChecked(true);
                    disableButton.setChecked(false);
                } else {
                    enableButton.setChecked(false);
                    disableButton.setChecked(true);
                }
                if ((sceneStore.editSceneData.myTimeEnabled != null) && (sceneStore.editSceneData.myTimeEnabled)) {
                    myTimeCheckBox.setChecked(true);
                } else {
                    myTimeCheckBox.setChecked(false);
                }
                // The name field is disabled but kept at full opacity with a grey background, so
                // the fixed name stays readable.
                sceneNameEdit.setEnabled(false);
                sceneNameEdit.setAlpha(1.0f);
                sceneNameEdit.setBackgroundResource(R.drawable.greybuttonnoshadow);
                applyEnabledState(masterStore.stores.sceneStore.editSceneData,enableButton.isChecked());

                // this only for the My Sunset scene
                if (!masterStore.stores.sceneStore.editSceneData.id.equals(SceneId.SCENE_MY_SUNSET.id)) {
                    // Other short-id scenes hide their time controls. Only the sunset scene keeps
                    // this row, and the block below fills it.
                    setTheTimeText.setVisibility(View.INVISIBLE);
                    setTimeLayout.setVisibility(View.INVISIBLE);
                }

                deleteButtonLayout.setVisibility(View.GONE);
                if(deleteButtonSpace != null)deleteButtonSpace.setVisibility(View.GONE);

                // The sunset scene has no days or start/stop times: those layouts are hidden and
                // the sunset time layout is shown. updateSunsetState then enables or dims the
                // enable buttons depending on whether a sunset time is known.
                if (sceneStore.editSceneData.id.equals(SceneId.SCENE_MY_SUNSET.id)) {
                    if ((sceneStore.editSceneData.timerEnabled != null) && (sceneStore.editSceneData.timerEnabled)) {
                        enableButton.setChecked(true);
                        disableButton.setChecked(false);
                    } else {
                        enableButton.setChecked(false);
                        disableButton.setChecked(true);
                    }
                    planDaysLayout.setVisibility(View.GONE);
                    sunsetTimeLayout.setVisibility(View.VISIBLE);
                    startStopTimeLayout.setVisibility(View.GONE);
                    // Same package-name test as for the my-time block: that app keeps the
                    // padding's space, while other packages leave its visibility unchanged.
                    if (ActivityMain.getAppPackageName().contains("myair5"))
                        myTimePaddingLayout.setVisibility(View.INVISIBLE);
                    dummyPaddingView.setVisibility(View.INVISIBLE);
                    updateSunsetState(masterStore);
                }
            }
            // update the number of lights and aircon at the first time
            Scene editScene = masterStore.stores.sceneStore.editSceneData;
            // A scene counts as empty only when all four maps are null or empty.
            if ((editScene.aircons == null || editScene.aircons.size() == 0) && (editScene.lights == null || editScene.lights.size() == 0) && (editScene.things == null || editScene.things.size() == 0) && (editScene.monitors == null || editScene.monitors.size() == 0)) {
                // An existing scene on a one-tab system is filled automatically. Each tab is
                // selected from its system flag, the store is re-initialised, and the list is
                // cleared and repopulated 10 ms later.
                if (sceneStore.oneTabSystemOnly && !sceneStore.newScene) { // auto populate and auto include for one tab scenes
                    sceneStore.myPlaceSelected = masterStore.masterData.system.hasThingsBOG != null && masterStore.masterData.system.hasThingsBOG;
                    sceneStore.myAirSelected = masterStore.masterData.system.hasAircons != null && masterStore.masterData.system.hasAircons;
                    sceneStore.myLightsSelected = (masterStore.masterData.system.hasLights != null && masterStore.masterData.system.hasLights) || (masterStore.masterData.system.hasThingsLight != null && masterStore.masterData.system.hasThingsLight);
                    sceneStore.initStoreItemsAndGroupsForScene(false);
                    itemsAndGroups.clear();
                    itemsAdapter.refreshItems();
                    // Drops any init or hint task still pending from onCreateView, so only the
                    // repopulate runs on the list that was just cleared.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(repopulateTask, 10);
                } else { // when there is nothing in the scene except the existing AC
                    // The tab dialog opens by itself only when no tab is selected and the scene is
                    // either a short-id scene or not new. A new long-id scene with no tab selected
                    // does not open it here.
                    if ((sceneStore.editSceneData.id.length() < 4 || !sceneStore.newScene) && !sceneStore.myPlaceSelected && !sceneStore.myAirSelected && !sceneStore.myLightsSelected && !sceneStore.monitorsSelected) {
                        showTabsSelectionDialog();
                    }
                }
            }

            // The page chosen here follows the same order of checks as showHelp, so the view
            // already holds the right page before help is shown.
            if (masterStore.stores.sceneStore.editSceneData.id.equals(SceneId.SCENE_MY_SUNSET.id)) {
                helpWebView.loadUrl("file:///android_asset/mylights_myplace_help_set_scenes.html");
            } else if (AppUtils.isAnywair()) {
                helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_fujitsu.html");
            } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_ezone.html");
            } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                AirconSupport.getCurrentAirconId();
                if (AirconSupport.isZone10ControllableUnit(masterStore.getSelectedAircon())) {
                    helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e+.html");
                } else {
                    helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e.html");
                }
            } else { // home automation system
                helpWebView.loadUrl("file:///android_asset/mylights_myplace_help_set_scenes.html");
            }
            // Help reopens in the state it had when the user last toggled it.
            helpToggle.setChecked(ActivityMain.sceneSetTimePending.get());
            showHelp(helpToggle.isChecked(), masterStore.stores.sceneStore.editSceneData.id.equals(SceneId.SCENE_MY_SUNSET.id));

            // The name is set last. Focus plus select-all means typing replaces the whole name.
            sceneNameEdit.setText(sceneStore.editSceneData.name);
            sceneNameEdit.requestFocus();
            sceneNameEdit.setSelectAllOnFocus(true);
        }
    }

    /**
     * Single click handler for the fragment's buttons and for both dialogs' buttons, dispatched on
     * view id. The start screen is resolved first because several cases navigate by it.
     */
    @Override
    public void onClick(View v) {
        final String startFragment = AppSettings.resolveStartFragment(getContext());

        switch (v.getId()) {
            // if click on name editview
            case R.id.ProgramNameEditView:
                // Focus is cleared and then requested again so the new select-all setting applies
                // to this focus.
                sceneNameEdit.clearFocus();
                // Default-style names get select-all so typing replaces them. Example: "Scene 7"
                // and "Scene 12" match the pattern. "Scene 123" and "Living room" do not, so the
                // cursor is moved to the end of the text instead.
                if (sceneNameEdit.getText().toString().matches("Scene \\d{1,2}\\b")) {
                    sceneNameEdit.setSelectAllOnFocus(true);
                } else {
                    sceneNameEdit.setSelectAllOnFocus(false);
                    sceneNameEdit.setSelection(sceneNameEdit.getText().length());
                }
                sceneNameEdit.requestFocus();
                break;
            case R.id.Help:
                // The keyboard is hidden first so it does not cover the help page.
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(sceneNameEdit.getWindowToken(), 0);
                // The toggle state is stored before the help is shown, so onResume() can restore it.
                ActivityMain.sceneSetTimePending.set(helpToggle.isChecked());
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    showHelp(helpToggle.isChecked(), masterStore.stores.sceneStore.editSceneData.id.equals(SceneId.SCENE_MY_SUNSET.id));
                }
                break;
            case R.id.btnBack: {
                // While the help page is showing, Back is ignored. The help toggle has to close it
                // first.
                if (helpWebViewLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                if (startFragment.contains("FragmentLights")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentLightsScenes", 0);
                } else if (startFragment.contains("FragmentThings")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentThingsScenes", 0);
                } else if (startFragment.contains("FragmentPrograms")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                }
                break;
            }
            // Save path. It copies the name and toggles into editSceneData, rebuilds the item
            // maps, validates, and dispatches through saveScene. It then updates the local
            // LightScenes list and navigates back.
            case R.id.btnContinue: {
                if (sceneNameEdit.getText() != null) {
                    synchronized (MasterStore.class) {
                        final MasterStore masterStore = MasterStore.getInstance();
                        LightScenes scenes = masterStore.stores.lightScenes;
                        // A blank name leaves the scene's existing name in place.
                        String newName = sceneNameEdit.getText().toString().trim();
                        if (!newName.isEmpty()) {
                            masterStore.stores.sceneStore.editSceneData.name = newName;
                        }
                        masterStore.stores.sceneStore.editSceneData.timerEnabled = enableButton.isChecked();
                        masterStore.stores.sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                        // Continue clears runNow; Run now sets it to true before dispatching.
                        masterStore.stores.sceneStore.editSceneData.runNow = null;
                        String editTextName = sceneNameEdit.getText().toString().trim();
                        if (!editTextName.isEmpty())
                            masterStore.stores.sceneStore.editSceneData.name = editTextName;
                        buildSceneFromItems(masterStore.stores.sceneStore);
                        // On an empty scene this break leaves the switch, so the navigation below
                        // is skipped and the error dialog stays in front.
                        if (!validateScene(v, masterStore.stores.sceneStore.editSceneData)) {
                            break;
                        }
                        saveScene(masterStore.stores.sceneStore.editSceneData);
                        // if it is edit the scene, not new one
                        if (!masterStore.stores.sceneStore.newScene) {
                            // for lights scene , check it exist or not first
                            Scene scene;
                            // Long ids are looked up among the regular scenes, short ids among the
                            // master scenes.
                            if (masterStore.stores.sceneStore.editSceneData.id.length() > 3) {
                                scene = scenes.getScene(masterStore.stores.sceneStore.editSceneData.id);
                            } else {
                                scene = scenes.getMasterScene(masterStore.stores.sceneStore.editSceneData.id);
                            }
                            // A found scene is updated in place. A missing long-id scene is
                            // appended at index numberOfRealScenes. A missing short-id scene is
                            // only logged.
                            if (scene != null) {
                                scene.update(getContext(), masterStore.stores.sceneStore.editSceneData, null);
                            } else if (masterStore.stores.sceneStore.editSceneData.id.length() > 3) {
                                scenes.addScene(getContext(), masterStore.stores.sceneStore.editSceneData, scenes.numberOfRealScenes());
                            } else {
                                Log.d(logTag, "Trying to edit null scene");
                            }
                        } else {
                            // A new scene is always appended after the existing real scenes.
                            scenes.addScene(getContext(), masterStore.stores.sceneStore.editSceneData, scenes.numberOfRealScenes());
                        }
                    }
                }
                // Returns to the list that matches the start screen. This is reached even when the
                // name text is null, which skips the save.
                if (startFragment.contains("FragmentLights")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentLightsScenes", 0);
                } else if (startFragment.contains("FragmentThings")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentThingsScenes", 0);
                } else if (startFragment.contains("FragmentPrograms")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentPrograms", 0);
                }
                break;
            }

            // Like Continue, but runNow is true, and the local LightScenes list is updated only in
            // demo mode. Afterwards it forwards with the "Running scene" message instead of
            // returning to a list.
            case R.id.btnRunNow: {
                Log.d(logTag, "run now pressed");
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.sceneStore.editSceneData.timerEnabled = enableButton.isChecked();
                    masterStore.stores.sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                    masterStore.stores.sceneStore.editSceneData.runNow = true;
                    LightScenes scenes = masterStore.stores.lightScenes;

                    String newName = sceneNameEdit.getText().toString().trim();
                    if (!newName.isEmpty()) {
                        masterStore.stores.sceneStore.editSceneData.name = newName;
                    }
                    buildSceneFromItems(masterStore.stores.sceneStore);
                    // On validation failure the break also skips clearing newScene and the
                    // forward, so the user stays on this screen.
                    if (!validateScene(v, masterStore.stores.sceneStore.editSceneData)) {
                        break;
                    }
                    saveScene(masterStore.stores.sceneStore.editSceneData);
                    // only for demo store in local memory here, not for real system since all was stored in  the system it self already
                    if (AppUtils.isDemo()) {
                        if (!masterStore.stores.sceneStore.newScene) {
                            Scene scene;
                            if (masterStore.stores.sceneStore.editSceneData.id.length() > 3) {
                                scene = scenes.getScene(masterStore.stores.sceneStore.editSceneData.id);
                            } else {
                                scene = scenes.getMasterScene(masterStore.stores.sceneStore.editSceneData.id);
                            }
                            if (scene != null) {
                                scene.update(getContext(), masterStore.stores.sceneStore.editSceneData, null);
                            } else if (masterStore.stores.sceneStore.editSceneData.id.length() > 3) {
                                scenes.addScene(getContext(), masterStore.stores.sceneStore.editSceneData, scenes.numberOfRealScenes());
                            } else {
                                Log.d(logTag, "Trying to edit null scene");
                            }
                        } else {
                            scenes.addScene(getContext(), masterStore.stores.sceneStore.editSceneData, scenes.numberOfRealScenes());
                        }
                    }
                    // After the first run, the scene is no longer treated as new. A later Continue
                    // takes the update branch instead of adding it again.
                    masterStore.stores.sceneStore.newScene = false;
                }
                AppUtils.forwardToMain(getActivity(), "Running scene");
                break;
            }

            case R.id.btnDelete: {
                showDeleteDialog();
                break;
            }
            // The enable state and the current items are written into editSceneData before leaving
            // for the location screen.
            case R.id.btnSetLocation: {
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.sceneStore.editSceneData.timerEnabled = enableButton.isChecked();
                    buildSceneFromItems(masterStore.stores.sceneStore);
                }
                AppUtils.forwardToMain(getActivity(), "FragmentSceneSetLocation", 0);
                break;
            }
            case R.id.startStopTimeEditButtonTouchArea: {
                showTimePickerDialog();
                break;
            }
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
            case R.id.btnSunday:
                // The tag set in onCreateView is 1 to 7. A missing or out-of-range tag is ignored.
                Integer planDay = (Integer) v.getTag();
                if (planDay != null && planDay > 0 && planDay < 8) {
                    synchronized (MasterStore.class) {
                        final MasterStore masterStore = MasterStore.getInstance();
                        // off the day button if it was on
                        // day is from  1 to 7
                        // its exponent is from 0 to 6, and its shift is done on a full 7 days week from 1 to 0
                        if ((masterStore.stores.sceneStore.editSceneData.activeDays & (1 << (planDay % 7))) != 0) {
                            // off it
                            dayButtons[planDay - 1].setChecked(false);
                            masterStore.stores.sceneStore.editSceneData.activeDays = masterStore.stores.sceneStore.editSceneData.activeDays & ~(1 << (planDay % 7));
                        } else {
                            dayButtons[planDay - 1].setChecked(true);
                            masterStore.stores.sceneStore.editSceneData.activeDays = masterStore.stores.sceneStore.editSceneData.activeDays | (1 << (planDay % 7));
                        }
                    }
                }
                break;
            case R.id.tabsSelectionEditButtonTouchArea:
                showTabsSelectionDialog();
                break;
            case R.id.checkBoxMytime:
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    SceneStore2 sceneStore = masterStore.stores.sceneStore;
                    if (null != masterStore) {
                        // Only the scene's my-time flag changes here; the layout stays as it is
                        // until the next resume or tab change.
                        sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                    }
                }
                break;
            // Each row's touch area flips its own check box and hides the "select at least one"
            // warning. The store is only updated when OK is pressed.
            case R.id.myplaceCheckboxTouchAreaSceneTabsSelection: {
                if (tabsSelectionDialog != null) {
                    CheckBox myPlaceCheckbox = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    boolean tempCheckbox = myPlaceCheckbox.isChecked();
                    myPlaceCheckbox.setChecked(!tempCheckbox);
                    TextView warningMessageTextSceneTabsSelection = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessageTextSceneTabsSelection.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.myairCheckboxTouchAreaSceneTabsSelection: {
                if (tabsSelectionDialog != null) {
                    CheckBox myAirCheckbox = tabsSelectionDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    boolean tempCheckbox = myAirCheckbox.isChecked();
                    myAirCheckbox.setChecked(!tempCheckbox);
                    TextView warningMessageTextSceneTabsSelection = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessageTextSceneTabsSelection.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.mylightsCheckboxTouchAreaSceneTabsSelection: {
                if (tabsSelectionDialog != null) {
                    CheckBox myLightsCheckbox = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    boolean tempCheckbox = myLightsCheckbox.isChecked();
                    myLightsCheckbox.setChecked(!tempCheckbox);
                    TextView warningMessageTextSceneTabsSelection = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessageTextSceneTabsSelection.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.monitorsCheckboxTouchAreaSceneTabsSelection: {
                if (tabsSelectionDialog != null) {
                    CheckBox monitorsCheckbox = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
                    boolean tempCheckbox = monitorsCheckbox.isChecked();
                    monitorsCheckbox.setChecked(!tempCheckbox);
                    TextView warningMessageTextSceneTabsSelection = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningMessageTextSceneTabsSelection.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // OK needs at least one tab checked. Otherwise the warning is shown and the dialog
            // stays open.
            case R.id.buttonAddSceneTabsSelection: {
                if (tabsSelectionDialog != null) {
                    CheckBox myPlaceCheckbox = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    CheckBox myAirCheckbox = tabsSelectionDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    CheckBox myLightsCheckbox = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    CheckBox monitorsCheckbox = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
                    if (myPlaceCheckbox.isChecked() || myAirCheckbox.isChecked() || myLightsCheckbox.isChecked() || monitorsCheckbox.isChecked()) {
                        synchronized (MasterStore.class) {
                            final MasterStore masterStore = MasterStore.getInstance();
                            SceneStore2 sceneStore = masterStore.stores.sceneStore;

                            // The selection is copied into the store before the repopulate task
                            // runs, because the store builds the item list from these flags.
                            sceneStore.myPlaceSelected = myPlaceCheckbox.isChecked();
                            sceneStore.myAirSelected = myAirCheckbox.isChecked();
                            sceneStore.myLightsSelected = myLightsCheckbox.isChecked();
                            sceneStore.monitorsSelected = monitorsCheckbox.isChecked();

                            //aircon Stop
                            if (sceneStore.myAirSelected && !AirconSupport.isStartTimeOnly(masterStore.getSelectedAircon())) {
                                airconStopValueText.setVisibility(View.VISIBLE);
                                airconStopLabel.setVisibility(View.VISIBLE);
                            } else {
                                airconStopValueText.setVisibility(View.INVISIBLE);
                                airconStopLabel.setVisibility(View.INVISIBLE);
                            }

                            //myTime block
                            if (sceneStore.myLightsSelected) {
                                myTimeLayout.setVisibility(View.VISIBLE);
                            } else {// keep space in myair5
                                if (ActivityMain.getAppPackageName().contains("myair5"))
                                    myTimeLayout.setVisibility(View.INVISIBLE);
                                else
                                    myTimeLayout.setVisibility(View.GONE);
                            }

                            // clear the current group list
                            itemsAndGroups.clear();
                            itemsAdapter.refreshItems();
                            // Pending tasks are dropped first. The repopulate is then posted 10 ms
                            // later, so the adapter has shown the emptied list before the store
                            // rebuilds it.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(repopulateTask, 10);
                        }
                        dismissTabsSelectionDialog();
                    } else {
                        TextView warningMessageTextSceneTabsSelection = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                        warningMessageTextSceneTabsSelection.setVisibility(View.VISIBLE);
                    }
                }
                // Reached even when the warning was shown and the dialog stayed open. The hint
                // check is re-posted one second later, with a fresh listener that hides the hint
                // on the first downward scroll.
                if (scrollHintTask != null) {
                    handler.removeCallbacks(scrollHintTask);
                    handler.postDelayed(scrollHintTask, 1000);
                    lightsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Only a downward scroll (dy > 0) counts. The listener then removes
                            // itself so it fires once.
                            if (dy > 0) {
                                scrollForMoreText.clearAnimation();
                                scrollForMoreText.setVisibility(View.INVISIBLE);
                                recyclerView.removeOnScrollListener(this);
                            }
                        }
                    });
                }
            }
                break;
            // Converts each picker back to minutes since midnight using the quarter-hour index.
            // Example: hour 7 with index 3 gives 7 * 60 + 3 * 15 = 465. It then refreshes the
            // labels and closes the dialog, even if the dialog was already gone.
            case R.id.buttonOkSceneTimePicker: {
                if (timePickerDialog != null) {
                    final TimePicker sceneStartTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
                    final TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);
                    synchronized (MasterStore.class) {
                        final MasterStore masterStore = MasterStore.getInstance();
                        Scene sceneToUpdate = masterStore.stores.sceneStore.editSceneData;
                        // The % 4 keeps the index within 0 to 3 before it is scaled by 15 minutes.
                        sceneToUpdate.startTime = sceneStartTimePicker.getCurrentHour() * 60 + (sceneStartTimePicker.getCurrentMinute() % 4) * 15;
                        sceneToUpdate.airconStopTime = airconStopTimePicker.getCurrentHour() * 60 + (airconStopTimePicker.getCurrentMinute() % 4) * 15;
                        updateTimeLabels(sceneToUpdate);
                    }
                }
                dismissTimePickerDialog();
                break;
            }
        }
    }

    /**
     * On a configuration change with a non-blank name, the name and current items are kept in
     * editSceneData and newScene is cleared. With a blank name nothing is stored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String newName;
        if (sceneNameEdit.getText() != null) {
            newName = sceneNameEdit.getText().toString();
            if (newName.trim().length() != 0) {
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.sceneStore.editSceneData.name = newName;
                    buildSceneFromItems(masterStore.stores.sceneStore);
                    masterStore.stores.sceneStore.newScene = false;
                }
            }
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        if (timePickerDialog != null) {
            final TimePicker sceneStartTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
            final TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);
            // no need for lock up here, no modification to the data
            int startTime = sceneStartTimePicker.getCurrentHour() * 60 + (sceneStartTimePicker.getCurrentMinute() % 4) * 15;
            int airconStopTime = airconStopTimePicker.getCurrentHour() * 60 + (airconStopTimePicker.getCurrentMinute() % 4) * 15;
            TextView airconStopNextDayInfoText = timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
            // A note made GONE in showTimePickerDialog stays GONE. Only the visible and invisible
            // states are switched here.
            if (airconStopNextDayInfoText.getVisibility() != View.GONE) {
                if (airconStopTime <= startTime) {
                    airconStopNextDayInfoText.setVisibility(View.VISIBLE);
                } else {
                    airconStopNextDayInfoText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Dispatches the scene through the LightCommandSender singleton. Saving, running and deleting
     * all go through this one call.
     */
    private void saveScene(Scene scene) {
        LightCommandSender.getInstance().dispatchLightScene(getActivity(), scene);
    }

    /**
     * Shows both times formatted by AppUtils.formatTimeOfDay.
     */
    private void updateTimeLabels(Scene sceneData) {
        // normal mode update the item
        sceneStartTimeText.setText(AppUtils.formatTimeOfDay(sceneData.startTime));

        String aircontStopTimeText = AppUtils.formatTimeOfDay(sceneData.airconStopTime);
        // A stop time at or before the start gets " *", the same next-day rule the picker dialog
        // shows. Example: start 1320 and stop 420 show the stop time with a trailing asterisk.
        if(sceneData.airconStopTime <= sceneData.startTime){
            aircontStopTimeText+= " *";
        }
        airconStopValueText.setText(aircontStopTimeText);
    }

    /**
     * Called when the keyboard's Done action fires. A non-blank entry becomes the scene name,
     * while a blank one is replaced in the field by the stored name.
     */
    private void applyNameEdit(Scene sceneData) {
        String newName;
        if (sceneNameEdit.getText() != null) {
            newName = sceneNameEdit.getText().toString();
            if (newName.trim().length() != 0 && !newName.equals("")) {
                sceneData.name = newName;
            }
        }
        sceneNameEdit.setText(sceneData.name);
        // putting the cursor at the end of any name
        sceneNameEdit.setSelection(sceneData.name.length());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Builds the view tree, the item grid and every listener. It must run before onResume,
        // which relies on all these fields being bound.
        View rootView = inflater.inflate(R.layout.fragment_scene_times, container, false);
        lightsRecyclerView = (LightsInSceneEditRecyclerView) rootView.findViewById(R.id.recycler_view_in_scence_edit_lights_group);
        lightsRecyclerView.setHasFixedSize(true);
        GridLayoutManager manager;
        // The grid's column count comes from integer resources: one count for landscape and
        // another for other orientations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_horizontal_edit_scene));
        } else {
            manager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_portrait));
        }
        lightsRecyclerView.setLayoutManager(manager);
        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            // Sharing the store's list means the store's init and repopulate tasks fill exactly
            // the list the adapter shows.
            itemsAndGroups = masterStore.stores.sceneStore.itemsAndGroupsForScene; // Use to have a direct relationship between the items here and the model scene selectedSceneItems and sceneStore.selectedSceneItems
            itemsAndGroups.clear();
        }
        itemsAdapter = new SceneEditAdapter2(manager, itemsAndGroups);
        // Drops tasks left from an earlier instance on the static handler. It also posts the item
        // fill 10 ms later, so the adapter is attached to the empty list first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(initItemsTask, 10);
        lightsRecyclerView.setAdapter(itemsAdapter);
        scrollForMoreText = rootView.findViewById(R.id.scrollForMoreText);
        // The hint check waits about a second, after the item fill has had time to run.
        handler.postDelayed(scrollHintTask, 1000);
        lightsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    scrollForMoreText.clearAnimation();
                    scrollForMoreText.setVisibility(View.INVISIBLE);
                    recyclerView.removeOnScrollListener(this);
                }
            }
        });
        deleteButtonLayout = rootView.findViewById(R.id.delete_button_layout);
        deleteButtonSpace = rootView.findViewById(R.id.delete_button_space);

        setTheTimeText = rootView.findViewById(R.id.set_the_time_text);
        setTimeLayout = rootView.findViewById(R.id.set_time_layout);

        Button btnLocation = rootView.findViewById(R.id.btnSetLocation);
        btnLocation.setOnClickListener(this);
        ImageView view = rootView.findViewById(R.id.no_location_found_image);

        helpToggle = rootView.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);
        helpWebViewLayout = rootView.findViewById(R.id.layout_help_webview);
        helpWebView = rootView.findViewById(R.id.help_webview);

        sceneNameEdit = rootView.findViewById(R.id.ProgramNameEditView);
        sceneNameEdit.setOnClickListener(this);
        // On Done the name is applied to the scene. Returning false leaves the platform's default
        // handling for the action in place.
        sceneNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    synchronized (MasterStore.class) {
                        final MasterStore masterStore = MasterStore.getInstance();
                        applyNameEdit(masterStore.stores.sceneStore.editSceneData);
                    }
                }
                return false;
            }
        });

        // Any touch on the background hides the keyboard while the name field is visible.
        // Returning false leaves the touch unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // currently the keyboard show up must be with the sceneNameEdit  showing , hide by default
                if (sceneNameEdit.getVisibility() == View.VISIBLE) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(sceneNameEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        planDaysLayout = rootView.findViewById(R.id.layout_plan_days);
        sunsetTimeLayout = rootView.findViewById(R.id.layout_sunset_time);
        sunsetTimeText = rootView.findViewById(R.id.sunset_time_text);
        int length = dayButtonIds.length;
        dayButtons = new ToggleButton[length];
        // Binds the seven day buttons in dayButtonIds order and tags each with its day number 1 to
        // 7, which onClick reads back.
        for (int i = 0; i < length; i++) {
            ToggleButton dayButton = rootView.findViewById(dayButtonIds[i]);
            dayButtons[i] = dayButton;
            dayButtons[i].setTag(i + 1);
            dayButtons[i].setOnClickListener(this);
        }
        TextView planSummaryText = rootView.findViewById(R.id.plan_summary_text);
        noLocationLayout = rootView.findViewById(R.id.no_location_layout);

        LinearLayout tabsSelectionEditButton = rootView.findViewById(R.id.tabsSelectionEditButton);
        ViewUserTouchArea tabsSelectionEditButtonTouchArea = rootView.findViewById(R.id.tabsSelectionEditButtonTouchArea);
        // The touch area takes two drawables, normal and pressed, and the layout whose look it
        // changes when pressed.
        tabsSelectionEditButtonTouchArea.setButtonBackgrounds(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        tabsSelectionEditButtonTouchArea.setButtonLookLayout(tabsSelectionEditButton);
        tabsSelectionEditButtonTouchArea.setOnClickListener(this);
        tabsSelectionEditLayout = rootView.findViewById(R.id.tabsSelectionEditButtonLayout);

        startStopTimeLayout = rootView.findViewById(R.id.layout_start_stop_time);
        LinearLayout startStopTimeEditButton = rootView.findViewById(R.id.startStopTimeEditButton);
        startStopTimeTouchArea = rootView.findViewById(R.id.startStopTimeEditButtonTouchArea);
        startStopTimeTouchArea.setButtonBackgrounds(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        startStopTimeTouchArea.setButtonLookLayout(startStopTimeEditButton);
        startStopTimeTouchArea.setOnClickListener(this);
        sceneStartTimeText = rootView.findViewById(R.id.scene_start_time_value_text);
        airconStopValueText = rootView.findViewById(R.id.aircon_stop_time_value_text);
        airconStopLabel = rootView.findViewById(R.id.aircon_stop_time_text);
        // The stop label says "AC stop time" when events, place or lights features exist alongside
        // the aircon.
        if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS) || AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE) || AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS)) {
            airconStopLabel.setText("AC stop time:");
        } else {
            airconStopLabel.setText("Stop time:");
        }

        View backButton = rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        // btnRunNow dispatches and runs the scene at once. btnContinue, bound below, saves and
        // returns to the list.
        View continueButton = rootView.findViewById(R.id.btnRunNow);
        continueButton.setOnClickListener(this);
        View deleteButton = rootView.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        View doneButton = rootView.findViewById(R.id.btnContinue);
        doneButton.setOnClickListener(this);
        enableButton = (ToggleButton) rootView.findViewById(R.id.btnEnable);
        // Checked until onResume sets it from timerEnabled.
        enableButton.setChecked(true);
        // Enable and Disable work as a radio pair. Each click forces its own button checked and
        // the other unchecked, writes timerEnabled, and re-applies the dimming.
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.sceneStore.editSceneData.timerEnabled = true;
                    enableButton.setChecked(true);
                    disableButton.setChecked(!enableButton.isChecked());
                    applyEnabledState(masterStore.stores.sceneStore.editSceneData,enableButton.isChecked());
                }
            }
        });
        disableButton = (ToggleButton) rootView.findViewById(R.id.btnDisable);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    final MasterStore masterStore = MasterStore.getInstance();
                    masterStore.stores.sceneStore.editSceneData.timerEnabled = false;
                    disableButton.setChecked(true);
                    enableButton.setChecked(!disableButton.isChecked());
                    applyEnabledState(masterStore.stores.sceneStore.editSceneData,enableButton.isChecked());
                }
            }
        });

        // This use for padding only, unshowed view
        dummyPaddingView = rootView.findViewById(R.id.dummyPaddingEnableDisableButtonForPortrait);
        myTimePaddingLayout = rootView.findViewById(R.id.dummy_layout_my_time_padding);
        //myTime layout
        myTimeLayout = rootView.findViewById(R.id.layout_my_time);
        myTimeCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxMytime);
        // Unchecked until onResume sets it from myTimeEnabled.
        myTimeCheckBox.setChecked(false);
        myTimeCheckBox.setOnClickListener(this);

        // The layout does not resize for the keyboard while this screen is shown. onPause() puts back
        // ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return rootView;
    }

    /**
     * When enabled, the days and start/stop blocks are restored only for scenes other than sunset,
     * since sunset hides them. When disabled, all three blocks are dimmed to 0.3 alpha and their
     * controls disabled.
     */
    private void applyEnabledState(Scene sceneToDisplay, boolean enable) {
        if (enable) {
            if (!sceneToDisplay.id.equals(SceneId.SCENE_MY_SUNSET.id)) {
                planDaysLayout.setAlpha(1.0f);
                startStopTimeLayout.setAlpha(1.0f);
            }
            myTimeLayout.setAlpha(1.0f);
        } else {
            planDaysLayout.setAlpha(0.3f);
            myTimeLayout.setAlpha(0.3f);
            startStopTimeLayout.setAlpha(0.3f);
        }
        if (enable) {
            if (!sceneToDisplay.id.equals(SceneId.SCENE_MY_SUNSET.id)) {
                setGroupEnabled(true, planDaysLayout);
                startStopTimeTouchArea.setEnabled(true);
            }
            setGroupEnabled(true, myTimeLayout);
        } else {
            setGroupEnabled(false, planDaysLayout);
            setGroupEnabled(false, myTimeLayout);
            startStopTimeTouchArea.setEnabled(false);
        }
    }

    /**
     * Recurses through nested groups, so every descendant gets the same enabled and clickable
     * state. The days row's toggles stop taking clicks this way.
     */
    private void setGroupEnabled(boolean enabled, ViewGroup view) {
        view.setEnabled(enabled);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * With showHelp true, it loads the help page for the scene and system, in the same order of
     * checks as onResume. It shows the help layout and makes the name field unfocusable; false
     * restores the field and hides the layout.
     */
    private void showHelp(boolean showHelp, boolean sunsetScene) {
        if (showHelp) {
            if (sunsetScene) {
                Log.d(logTag, "file:///android_asset/mylights_myplace_help_set_scenes.html");
                // A plain WebViewClient keeps any page the help page opens inside this WebView
                // instead of handing it to another app.
                helpWebView.setWebViewClient(new WebViewClient());
                //This loads from assets dir
                helpWebView.loadUrl("file:///android_asset/mylights_myplace_help_set_scenes.html");
            } else if (AppUtils.isAnywair()) {
                Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_fujitsu.html");
                helpWebView.setWebViewClient(new WebViewClient());
                //This loads from assets dir
                helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_fujitsu.html");
            } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_ezone.html");
                helpWebView.setWebViewClient(new WebViewClient());
                //This loads from assets dir
                helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_ezone.html");
            } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                synchronized (MasterStore.class) {
                    AirconSupport.getCurrentAirconId();
                    if (AirconSupport.isZone10ControllableUnit(MasterStore.getInstance().getSelectedAircon())) {
                        Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_zone10e+.html");
                        helpWebView.setWebViewClient(new WebViewClient());
                        //This loads from assets dir
                        helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e+.html");
                    } else {
                        Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_zone10e.html");
                        helpWebView.setWebViewClient(new WebViewClient());
                        //This loads from assets dir
                        helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e.html");
                    }
                }
            } else { // home automation system
                Log.d(logTag, "file:///android_asset/mylights_myplace_help_set_scenes.html");
                helpWebView.setWebViewClient(new WebViewClient());
                //This loads from assets dir
                helpWebView.loadUrl("file:///android_asset/mylights_myplace_help_set_scenes.html");
            }
            //now the scene button disable , just show the help
            sceneNameEdit.setFocusable(false);
            // The Back button's check of this layout's visibility is what blocks navigation while
            // help is open.
            helpWebViewLayout.setVisibility(View.VISIBLE);
        }
        // end the help page for either the display case or no case
        else {
            // enable back to the scene button again when leaving the help when click no or cross
            sceneNameEdit.setFocusable(true);
            // setFocusable(false) also turns off focus in touch mode, and setFocusable(true) does
            // not restore it. This line turns it back on so a tap can focus the field again.
            sceneNameEdit.setFocusableInTouchMode(true);
            helpWebViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty lastSunsetTime is shown and unlocks the Enable and Disable buttons. A null or
     * empty value shows the no-location layout and dims and disables both buttons.
     */
    private void updateSunsetState(MasterStore masterStore) {
        // If we have a sunset time then enable all time selectors
        if ((masterStore.lastSunsetTime != null) && (!masterStore.lastSunsetTime.isEmpty())) {
            noLocationLayout.setVisibility(View.GONE);
            sunsetTimeText.setVisibility(View.VISIBLE);
            sunsetTimeText.setText(masterStore.lastSunsetTime);
            enableButton.setEnabled(true);
            disableButton.setEnabled(true);
            enableButton.setAlpha(1.0f);
            disableButton.setAlpha(1.0f);
        } else {
            // disable the enable and disable because no location detected in Sunset scene
            noLocationLayout.setVisibility(View.VISIBLE);
            sunsetTimeText.setVisibility(View.GONE);
            enableButton.setEnabled(false);
            disableButton.setEnabled(false);
            enableButton.setAlpha(.3f);
            disableButton.setAlpha(.3f);
        }
    }

    /**
     * Deletes by dispatching the scene with an empty name. It then drops the scene from the
     * favourites and from the local LightScenes list, all under the store lock.
     */
    private void deleteScene(Scene scene) {
        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            scene.name = ""; // set name to empty should be enough to locally(aka, not in myAir managed scene) delete a scene(like it has never been created)
            saveScene(scene);
            LightScenes scenes = masterStore.stores.lightScenes;
            // before delete the scene , need to check if it is in the favorite list to all remove it from the list
            if (AppSettings.isSceneFavourite(getContext(), scene.id)) {
                AppSettings.toggleFavouriteScene(getContext(),scene.id);
            }
            scenes.deleteScene(getContext(),scene.id);
        }
    }

    /**
     * Rebuilds the scene's four maps from the items enabled in the edit list. Fresh maps on each
     * call mean an item no longer enabled is not kept from an earlier build.
     */
    private void buildSceneFromItems(SceneStore2 sceneStore) {
        sceneStore.editSceneData.lights = new HashMap<>();
        sceneStore.editSceneData.things = new HashMap<>();
        sceneStore.editSceneData.aircons = new HashMap<>();
        sceneStore.editSceneData.monitors = new HashMap<>();

        for (SceneItem item : itemsAndGroups) {
            // Items with itemType 1 are converted through getItemAsDataLight into Light entries
            // keyed by the light's id, except items whose type is 1.
            if (item.enableInScene && item.itemType.equals(1) && (!item.type.equals(1))) {
                Light light = new Light();
                light.updateLightDataForScene(item.getItemAsDataLight());
                sceneStore.editSceneData.lights.put(light.id, light);
            }
            // Items with itemType 2 become ThingData keyed by the thing's id, except items whose
            // type is 7.
            if (item.enableInScene && item.itemType.equals(2) && (!item.type.equals(7))) {
                ThingData thingData = new ThingData();
                thingData.updateThingDataForScene(item.getItemAsDataThing());
                sceneStore.editSceneData.things.put(thingData.id, thingData);
            }
            // Aircon entries are keyed by the item's id. An off aircon keeps only state, uid and
            // name. Any other state copies a full snapshot. A null source or null state still adds
            // an empty AirconData.
            if (item.enableInScene && item.itemType.equals(3)) {
                AirconData airconData = new AirconData();
                AirconData airconSourceData = item.aircon;
                if (airconSourceData != null) {
                    AirconInfo info = airconSourceData.info;
                    if (info.state != null) {
                        if (info.state.equals(SwitchState.off)) {
                            airconData.info.state = SwitchState.off;
                            airconData.info.uid = info.uid;
                            airconData.info.name = info.name;
                        } else {
                            //aircon
                            airconData.updateForSnapshot(airconSourceData);
                        }
                    }
                }
                sceneStore.editSceneData.aircons.put(item.id, airconData);
            }
            // Items with itemType 5 become MonitorData keyed by the monitor's id, except items
            // whose type is 23.
            if (item.enableInScene && item.itemType.equals(5) && (!item.type.equals(23))) {
                MonitorData monitorData = new MonitorData();
                monitorData.updateMonitorDataForScene(item.monitor);
                sceneStore.editSceneData.monitors.put(monitorData.id, monitorData);
            }
        }
        // update the scene based on the number of aircon .
        int numberOfAircons = sceneStore.editSceneData.aircons.size();
        if (numberOfAircons > 0)
            sceneStore.editSceneData.airconStopTimeEnabled = true;
        else
            sceneStore.editSceneData.airconStopTimeEnabled = false;
        Log.d(logTag, "DBG total lights to be sent:" + sceneStore.editSceneData.lights.size()
                + ", total things to be sent:" + sceneStore.editSceneData.things.size()
                + ", total aircon to be sent:" + sceneStore.editSceneData.aircons.size());
    }

    /**
     * Needs buildSceneFromItems to have run first, so the four maps are not null. Returns true
     * when any map has an entry, and otherwise shows the error dialog and returns false.
     */
    private boolean validateScene(View v, Scene sceneToUpdate) {
        if (sceneToUpdate.lights.size() != 0 ||
                sceneToUpdate.things.size() != 0 ||
                sceneToUpdate.aircons.size() != 0 ||
                sceneToUpdate.monitors.size() != 0) {
            return true;
        }
        // The new dialog is written to the same field that showDeleteDialog uses, so onPause() and
        // dismissDialog reach whichever of the two is current.
        dialog = new Dialog(v.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.program_clash_dialog_layout);
        TextView message = dialog.findViewById(R.id.Message);
        String messageSting = "Scene error";
        message.setText(messageSting);
        TextView messageBody = dialog.findViewById(R.id.renameDescription);
        messageBody.setText(R.string.noItemsControlledInSceneString);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Button buttonOK = dialog.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes itself and clears the shared field that dismissDialog and
                // onPause also use.
                dialog.dismiss();
                dialog = null;
            }
        });
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
        // The dialog is shown while not focusable and given the activity's system UI visibility
        // flags. Only then is it made focusable, so those flags are in place before its window
        // takes focus.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setCanceledOnTouchOutside(false);
        return false;
    }
}
