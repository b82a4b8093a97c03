/*
 * A fragment that edits when the scene held in the shared MasterStore scene store (editSceneData)
 * runs: whether its timer is on, its start time, the aircon stop time and the MyTime option.
 * onResume loads those values into the views and registers two update paths, a scene-change
 * listener and a local broadcast receiver, and onPause tears both down again. Times are chosen in
 * a dialog of two TimePickers and written back to editSceneData on OK. Continue and Run Now copy
 * the toggle and checkbox states into editSceneData and send it through LightCommandSender. Every
 * read or write of MasterStore data is done inside synchronized (MasterStore.class).
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.LightScenes;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneStore2;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Manages the schedule settings for when the edited scene runs.
 */
public class SceneTimesFragment extends BaseFragment
        implements View.OnClickListener,
        LightScenes.SceneChangeListener, TimePicker.OnTimeChangedListener {
    /**
     * Tag for all log output from this fragment and from its nested receiver.
     */
    private final static String logTag = SceneTimesFragment.class.getName();
    private TextView programNameText;
    /**
     * Both toggles act as one on/off pair: the click handlers and the broadcast receiver always
     * set one to the opposite of the other. Continue and Run Now read only enableButton.
     */
    private ToggleButton enableButton, disableButton;
    private ToggleButton helpButton;
    private LinearLayout helpWebviewLayout;
    private WebView helpWebView;
    private ConstraintLayout startStopTimeLayout;
    private ViewUserTouchArea startStopTouchArea;
    private TextView startTimeValueText, airconStopTimeValueText, airconStopTimeText;
    private ScrollView summaryScrollView;
    private TextView summaryText, scrollForMoreText;
    private LinearLayout myTimeLayout;
    private CheckBox myTimeCheckBox;
    /**
     * Null whenever no picker dialog exists; dismissTimePicker resets it, so the OK handler and
     * onTimeChanged can use a null check to tell whether a dialog is open.
     */
    private Dialog timePickerDialog;
    private String sceneId; // the scene being edited, updates for it are applied whilst editing this scene.
    /**
     * Captured in onResume because Continue and Run Now set editSceneData.name to null before
     * sending, so the Run Now message cannot read the name from the store.
     */
    private String sceneName;
    /**
     * Created once with the fragment, so the same instance registered in onResume is the one
     * unregistered in onPause.
     */
    private final SceneUpdateReceiver sceneUpdateReceiver = new SceneUpdateReceiver(this);
    /**
     * Fades from alpha 0 to 1; its timing is set in the summary layout listener each time the
     * scroll hint is shown.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0, 1);

    /**
     * Static class holding only a weak reference, so a receiver still known to
     * LocalBroadcastManager does not keep the fragment alive; once the fragment is collected,
     * onReceive returns at once.
     */
    private static class SceneUpdateReceiver extends BroadcastReceiver {

        private WeakReference<SceneTimesFragment> activityRef;

        public SceneUpdateReceiver(SceneTimesFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SceneTimesFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.d(logTag, "Warning null intent.getAction");
            } else {
                switch (action) {
                    // Only the scene currently being edited is applied; broadcasts for other scene
                    // ids, or arriving before onResume has set sceneId, are ignored.
                    case "com.renrilin.advantage.lightSceneUpdate": {
                        String sceneID = intent.getStringExtra("sceneID");
                        if (sceneID == null) return;
                        synchronized (MasterStore.class) {
                            MasterStore master = MasterStore.getInstance();
                            LightScenes lightScenes = master.stores.lightScenes;
                            // update the scene currently being edited.
                            if (fragment.sceneId != null) {
                                if (fragment.sceneId.equals(sceneID)) {
                                    Scene scene = lightScenes.getScene(sceneID);
                                    if (scene != null) {
                                        if (scene.name != null) {
                                            // The name is copied into editSceneData as well as
                                            // onto the screen, so the edit data matches the scene
                                            // the broadcast refers to.
                                            master.stores.sceneStore.editSceneData.name = scene.name;
                                            fragment.programNameText.setText(scene.name);
                                        }
                                        if (scene.timerEnabled != null) {
                                            // timerEnabled and myTimeEnabled update only the
                                            // widgets, not editSceneData; Continue and Run Now
                                            // read these widgets, so the new values still reach
                                            // the saved scene.
                                            fragment.enableButton.setChecked(scene.timerEnabled);
                                            fragment.disableButton.setChecked(!fragment.enableButton.isChecked());
                                            fragment.setControlsEnabled(fragment.enableButton.isChecked());
                                        }
                                        if (scene.myTimeEnabled != null) {
                                            fragment.myTimeCheckBox.setChecked(scene.myTimeEnabled);
                                        }
                                        // Both times must be present before either is copied, so
                                        // editSceneData never ends up with a start time from one
                                        // update and a stop time from another.
                                        if (scene.startTime != null && scene.airconStopTime != null) {
                                            master.stores.sceneStore.editSceneData.startTime = scene.startTime;
                                            master.stores.sceneStore.editSceneData.airconStopTime = scene.airconStopTime;
                                            fragment.updateTimeText(scene);
                                        }
                                    }
                                }
                            }
                        } // end synchronized
                    } // end case light scene update
                    break;
                }
            }
        }
    }

    /**
     * Dims the time and MyTime sections to 30% opacity when the timer is off. Only the touch area
     * inside the time section is disabled, while every view inside the MyTime layout is disabled
     * recursively.
     */
    private void setControlsEnabled(boolean enabled) {
        if (enabled) {
            this.startStopTimeLayout.setAlpha(1f);
            this.myTimeLayout.setAlpha(1f);
            this.startStopTouchArea.setEnabled(true);
        } else {
            this.startStopTimeLayout.setAlpha(0.3f);
            this.myTimeLayout.setAlpha(0.3f);
            this.startStopTouchArea.setEnabled(false);
        }
        setChildrenEnabled(enabled, this.myTimeLayout);
    }

    /**
     * Picks the help page by app flavour, the first matching test winning: the isAnywair check,
     * then a package name containing "ezone", then "zone10" (with the "+" page chosen when the
     * selected aircon passes isZone10ControllableUnit), else the MyLights/MyPlace page. While help
     * is shown, the scene name view is made unfocusable; hiding help makes it focusable in touch
     * mode again.
     */
    private void setHelpVisible(boolean visible) {
        if (visible) {
            if (AppUtils.isAnywair()) {
                String helpFile = "file:///android_asset/aircon_help_set_scenes_phone_fujitsu.html";
                Log.d(logTag, helpFile);
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl(helpFile);
            } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                String helpFile = "file:///android_asset/aircon_help_set_scenes_phone_ezone.html";
                Log.d(logTag, helpFile);
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl(helpFile);
            } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                // The lock is held because the page choice reads the selected aircon from
                // MasterStore.
                synchronized (MasterStore.class) {
                    AirconSupport.getCurrentAirconId();
                    boolean eZoneAircon = AirconSupport.isZone10ControllableUnit(MasterStore.getInstance().getSelectedAircon());
                    String helpFile;
                    if (eZoneAircon) {
                        helpFile = "file:///android_asset/aircon_help_set_scenes_phone_zone10e+.html";
                    } else {
                        helpFile = "file:///android_asset/aircon_help_set_scenes_phone_zone10e.html";
                    }
                    Log.d(logTag, helpFile);
                    helpWebView.setWebViewClient(new WebViewClient());
                    helpWebView.loadUrl(helpFile);
                }
            } else {
                String helpFile = "file:///android_asset/mylights_myplace_help_set_scenes_phone.html";
                Log.d(logTag, helpFile);
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl(helpFile);
            }
            this.helpWebviewLayout.setVisibility(View.VISIBLE);
            this.programNameText.setFocusable(false);
        } else {
            this.programNameText.setFocusableInTouchMode(true);
            this.helpWebviewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses and forgets the dialog; calling it with no dialog open does nothing, so onPause
     * can call it unconditionally.
     */
    private void dismissTimePicker() {

        if (this.timePickerDialog != null) {
            this.timePickerDialog.dismiss();
            this.timePickerDialog = null;
        }
    }

    /**
     * Builds a new dialog each time it opens, loaded from editSceneData. The time pickers report
     * changes to onTimeChanged, OK goes to onClick, and Cancel only dismisses, so the stored times
     * stay unchanged.
     */
    private void showTimePicker() {
        if (this.timePickerDialog != null && this.timePickerDialog.isShowing()) {
            // dialog is already showing!
            return;
        }
        this.timePickerDialog = new Dialog(this.getContext());
        this.timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int resId;
        // A device with the aaconfig hardware gets the larger layout; any other device gets the
        // phone layout.
        if (HardwareDetector.isAaconfigPresent(this.getContext())) {
            resId = R.layout.dialog_scene_time_picker;
        } else {
            resId = R.layout.dialog_scene_time_picker_phone;
        }
        this.timePickerDialog.setContentView(resId);
        this.timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TimePicker tpStart = this.timePickerDialog.findViewById(R.id.tpSceneStart);
        AppUtils.setMinuteInterval(tpStart);
        tpStart.setOnTimeChangedListener(this);

        TimePicker tpAircon = this.timePickerDialog.findViewById(R.id.tpAirconStop);
        AppUtils.setMinuteInterval(tpAircon);
        tpAircon.setOnTimeChangedListener(this);
        View okButton = this.timePickerDialog.findViewById(R.id.buttonOkSceneTimePicker);
        okButton.setOnClickListener(this);
        View cancelButton = this.timePickerDialog.findViewById(R.id.buttonCancelSceneTimePicker);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SceneTimesFragment.this.dismissTimePicker();
            }
        });
        TextView airconStopNextDayInfoText = this.timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
        TextView airconStopTitleText = this.timePickerDialog.findViewById(R.id.airconStopTitleText);
        // "(aircon only)" is added when any of Events, MyPlace or MyLights is available, since the
        // stop time then applies only to the aircon part of the scene.
        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS)
                && !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE)
                && !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS)) {
            airconStopTitleText.setText("Stop time:");
        } else {
            airconStopTitleText.setText("Stop time:" + "\n(aircon only)");
        }
        Group acStopPickerGroup = this.timePickerDialog.findViewById(R.id.airconStopGroup);
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneStore2 sceneStore = master.stores.sceneStore;
            // Times are stored as minutes after midnight, and the minute field is handled here as
            // a quarter-hour index. For 495 (08:15): hour 495 / 60 = 8, index 495 % 60 / 15 = 1.
            // The OK handler reverses this to 8 * 60 + 1 * 15 = 495.
            tpStart.setCurrentHour(sceneStore.editSceneData.startTime / 60);
            tpStart.setCurrentMinute(sceneStore.editSceneData.startTime % 60 / 15);
            tpAircon.setCurrentHour(sceneStore.editSceneData.airconStopTime / 60);
            tpAircon.setCurrentMinute(sceneStore.editSceneData.airconStopTime % 60 / 15);
            // A stop time equal to or before the start time means it falls on the next day, e.g.
            // start 1320 (22:00) and stop 360 (06:00).
            if (sceneStore.editSceneData.airconStopTime <= sceneStore.editSceneData.startTime) {
                airconStopNextDayInfoText.setVisibility(View.VISIBLE);
            } else {
                airconStopNextDayInfoText.setVisibility(View.INVISIBLE);
            }
            // With no aircon list, an empty list, or a selected aircon that is start-time-only,
            // the stop picker and the next-day note are both set to GONE. onTimeChanged leaves a
            // GONE note untouched, so it stays hidden while the dialog is open.
            if (sceneStore.editSceneData.aircons == null) {
                acStopPickerGroup.setVisibility(View.GONE);
                airconStopNextDayInfoText.setVisibility(View.GONE);
            } else if (sceneStore.editSceneData.aircons.size() == 0 ||
                    AirconSupport.isStartTimeOnly(master.getSelectedAircon())) {
                acStopPickerGroup.setVisibility(View.GONE);
                airconStopNextDayInfoText.setVisibility(View.GONE);
            }
        } // end synchronized
        // Touches outside the dialog do not close it, so a stray tap cannot discard the picked
        // times.
        this.timePickerDialog.setCanceledOnTouchOutside(false);
        this.timePickerDialog.show();
    }

    /**
     * Kept in a field so onDestroyView can remove the same listener instance that onCreateView
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener summaryLayoutListener;

    @Override
    public void onDestroyView() {
        // The listener is removed before the view is torn down, and the field is cleared so a
        // second call does nothing.
        if (summaryLayoutListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(summaryLayoutListener);
            summaryLayoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneStore2 sceneStore = master.stores.sceneStore;
            // Leaving this screen clears the store's newScene flag.
            sceneStore.newScene = false;
        }
        unregisterSceneListener();
        // This unchecks only the button; ActivityMain.sceneSetTimePending is left as it is, so
        // onResume shows help again if it was open.
        this.helpButton.setChecked(false);
        dismissTimePicker();
        // The summary goes back to the top, so the next visit starts at its first line.
        this.summaryScrollView.scrollTo(0, 0);
        // switch off the scene receiver
        try {
            // A failure to unregister is logged rather than thrown, so the rest of the pause is
            // not disturbed.
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.sceneUpdateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSceneListener();
        // The help page is loaded on every resume with the same flavour choice as setHelpVisible,
        // whether help is shown or not; setHelpVisible(true) below loads it again.
        if (AppUtils.isAnywair()) {
            String helpFile = "file:///android_asset/aircon_help_set_scenes_phone_fujitsu.html";
            helpWebView.loadUrl(helpFile);
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            String helpFile = "file:///android_asset/aircon_help_set_scenes_phone_ezone.html";
            helpWebView.loadUrl(helpFile);
        } else if (ActivityMain.getAppPackageName().contains("zone10")) {
            synchronized (MasterStore.class) {
                AirconSupport.getCurrentAirconId();
                boolean eZoneAircon = AirconSupport.isZone10ControllableUnit(MasterStore.getInstance().getSelectedAircon());
                String helpFile;
                if (eZoneAircon) {
                    helpFile = "file:///android_asset/aircon_help_set_scenes_phone_zone10e+.html";
                } else {
                    helpFile = "file:///android_asset/aircon_help_set_scenes_phone_zone10e.html";
                }
                helpWebView.loadUrl(helpFile);
            }
        } else {
            String helpFile = "file:///android_asset/mylights_myplace_help_set_scenes_phone.html";
            helpWebView.loadUrl(helpFile);
        }
        // Help visibility is restored from ActivityMain.sceneSetTimePending. The Help click handler
        // writes this value. (Not the alarm screen's lightsAlarmPending, which ActivityMain
        // clears whenever this screen is shown.)
        this.helpButton.setChecked(ActivityMain.sceneSetTimePending.get());
        setHelpVisible(this.helpButton.isChecked());

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            SceneStore2 sceneStore = master.stores.sceneStore;

            // INVISIBLE rather than GONE keeps the MyTime row's space in the layout when MyLights
            // is not part of the scene.
            if (sceneStore.myLightsSelected) {
                this.myTimeLayout.setVisibility(View.VISIBLE);
            } else {
                this.myTimeLayout.setVisibility(View.INVISIBLE);
            }
            // show the aircon stop time only when an aircon is included and not hidden
            if (sceneStore.myAirSelected && !AirconSupport.isStartTimeOnly(master.getSelectedAircon())) {
                this.airconStopTimeValueText.setVisibility(View.VISIBLE);
                this.airconStopTimeText.setVisibility(View.VISIBLE);
            } else {
                this.airconStopTimeValueText.setVisibility(View.INVISIBLE);
                this.airconStopTimeText.setVisibility(View.INVISIBLE);
            }
            updateTimeText(sceneStore.editSceneData);

            // A null timerEnabled is treated the same as false, so a scene without that field
            // opens with the timer disabled.
            if (sceneStore.editSceneData.timerEnabled == null || !sceneStore.editSceneData.timerEnabled) {
                this.enableButton.setChecked(false);
                this.disableButton.setChecked(true);
            } else {
                this.enableButton.setChecked(true);
                this.disableButton.setChecked(false);
            }
            // A null myTimeEnabled leaves the checkbox as it was, which is unchecked after
            // onCreateView.
            if (sceneStore.editSceneData.myTimeEnabled != null) {
                this.myTimeCheckBox.setChecked(sceneStore.editSceneData.myTimeEnabled);
            }
            enableButton.setEnabled(true);
            disableButton.setEnabled(true);
            enableButton.setAlpha(1f);
            disableButton.setAlpha(1f);
            // Runs after the toggles are set, so the time and MyTime sections match the enable
            // state just loaded.
            this.setControlsEnabled(this.enableButton.isChecked());

            this.programNameText.setText(sceneStore.editSceneData.name);
            // sceneId decides which broadcasts and listener calls this screen applies; it is only
            // set here, so updates before the first resume are ignored.
            this.sceneId = sceneStore.editSceneData.id;
            this.sceneName = sceneStore.editSceneData.name;
            // if there are sub headings in the summary text style them bold.
            if (sceneStore.editSceneData.summary != null) {
                String summary = sceneStore.editSceneData.summary;
                SpannableStringBuilder summarySpannable = new SpannableStringBuilder();
                summarySpannable.append(summary);
                int index = 0;
                // Each heading is styled only at its first occurrence, and only when found after
                // the first character, since the test is index > 0. The span lengths 6, 9, 8 and 7
                // are the lengths of "MyAir:", "MyLights:", "MyPlace:" and "Events:".
                index = summary.indexOf("MyAir:");
                if (index > 0) {
                    ForegroundColorSpan blueSpan =
                            new ForegroundColorSpan(this.getResources()
                                    .getColor(R.color.myair_background));
                    summarySpannable.setSpan(blueSpan, index, index + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summarySpannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + 6,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                index = summary.indexOf("MyLights:");
                if (index > 0) {
                    ForegroundColorSpan blueSpan =
                            new ForegroundColorSpan(this.getResources()
                                    .getColor(R.color.mylights_foreground_summary));
                    summarySpannable.setSpan(blueSpan, index, index + 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summarySpannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + 9,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                index = summary.indexOf("MyPlace:");
                if (index > 0) {
                    ForegroundColorSpan blueSpan =
                            new ForegroundColorSpan(this.getResources()
                                    .getColor(R.color.mythings_background));
                    summarySpannable.setSpan(blueSpan, index, index + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summarySpannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + 8,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // "Events:" is made bold but gets no colour.
                index = summary.indexOf("Events:");
                if (index > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + 7,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Styles every occurrence: each search starts at the end of the previous match,
                // and indexOf returns -1 when none is left, which ends the loop. With matches at
                // 10 and 40, index becomes 21, then 51, then -1.
                index = 0;
                do {
                    String lookFor = "open zones:";
                    index = summary.indexOf(lookFor, index);
                    if (index > 0) {
                        summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index, index + lookFor.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        UnderlineSpan underlineSpan =
                                new UnderlineSpan();
                        summarySpannable.setSpan(underlineSpan, index, index + lookFor.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = index + lookFor.length();
                    }
                } while (index > 0);

                index = 0;
                do {
                    String lookFor = "will turn on:";
                    index = summary.indexOf(lookFor, index);
                    if (index > 0) {
                        summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index, index + lookFor.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        UnderlineSpan underlineSpan =
                                new UnderlineSpan();
                        summarySpannable.setSpan(underlineSpan, index, index + lookFor.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = index + lookFor.length();
                    }
                } while (index > 0);

                index = 0;
                do {
                    String lookFor = "will turn off:";
                    index = summary.indexOf(lookFor, index);
                    if (index > 0) {
                        summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index, index + lookFor.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        UnderlineSpan underlineSpan =
                                new UnderlineSpan();
                        summarySpannable.setSpan(underlineSpan, index, index + lookFor.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = index + lookFor.length();
                    }
                } while (index > 0);

                // Each of these phrases is styled only at its first occurrence, unlike the three
                // phrases above, which are styled wherever they appear.
                String lookFor1 = "will move up:";
                int index1 = summary.indexOf(lookFor1);
                String lookFor2 = "will move down:";
                int index2 = summary.indexOf(lookFor2);
                String lookFor3 = "will open:";
                int index3 = summary.indexOf(lookFor3);
                String lookFor4 = "will close:";
                int index4 = summary.indexOf(lookFor4);
                if (index1 > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index1, index1 + lookFor1.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    UnderlineSpan underlineSpan =
                            new UnderlineSpan();
                    summarySpannable.setSpan(underlineSpan, index1, index1 + lookFor1.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (index2 > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index2, index2 + lookFor2.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    UnderlineSpan underlineSpan =
                            new UnderlineSpan();
                    summarySpannable.setSpan(underlineSpan, index2, index2 + lookFor2.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (index3 > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index3, index3 + lookFor3.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    UnderlineSpan underlineSpan =
                            new UnderlineSpan();
                    summarySpannable.setSpan(underlineSpan, index3, index3 + lookFor3.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (index4 > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index4, index4 + lookFor4.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    UnderlineSpan underlineSpan =
                            new UnderlineSpan();
                    summarySpannable.setSpan(underlineSpan, index4, index4 + lookFor4.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                lookFor1 = "will be enabled:";
                index1 = summary.indexOf(lookFor1);
                lookFor2 = "will be disabled:";
                index2 = summary.indexOf(lookFor2);
                if (index1 > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index1, index1 + lookFor1.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    UnderlineSpan underlineSpan =
                            new UnderlineSpan();
                    summarySpannable.setSpan(underlineSpan, index1, index1 + lookFor1.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (index2 > 0) {
                    summarySpannable.setSpan(new StyleSpan(Typeface.ITALIC), index2, index2 + lookFor2.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    UnderlineSpan underlineSpan =
                            new UnderlineSpan();
                    summarySpannable.setSpan(underlineSpan, index2, index2 + lookFor2.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // SPANNABLE keeps the text's spans editable inside the TextView.
                this.summaryText.setText(summarySpannable, TextView.BufferType.SPANNABLE);
            }
        } // end synchronized

        //switch on the scene receiver
        IntentFilter sceneUpdateFilter = new IntentFilter("com.renrilin.advantage.lightSceneUpdate");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.sceneUpdateReceiver, sceneUpdateFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Help: {
                // The help state is kept in ActivityMain.sceneSetTimePending so it survives pause
                // and resume.
                ActivityMain.sceneSetTimePending.set(this.helpButton.isChecked());
                setHelpVisible(this.helpButton.isChecked());
                break;
            }
            case R.id.startStopTimeEditButtonTouchArea:
                showTimePicker();
                break;
            case R.id.buttonOkSceneTimePicker:
                if (this.timePickerDialog != null) {
                    TimePicker tpStart = this.timePickerDialog.findViewById(R.id.tpSceneStart);
                    TimePicker tpAircon = this.timePickerDialog.findViewById(R.id.tpAirconStop);
                    synchronized (MasterStore.class) {
                        Scene editScene = MasterStore.getInstance().stores.sceneStore.editSceneData;
                        // Reverses the quarter-hour mapping from showTimePicker; the % 4 keeps the
                        // index in 0..3, so minutes are always 0, 15, 30 or 45.
                        editScene.startTime = (tpStart.getCurrentHour() * 60 + (tpStart.getCurrentMinute() % 4) * 15);
                        editScene.airconStopTime =
                                (tpAircon.getCurrentHour() * 60 + (tpAircon.getCurrentMinute() % 4) * 15);
                        // The screen text is refreshed at once; nothing is sent until Continue or
                        // Run Now.
                        updateTimeText(editScene);
                    }
                }
                dismissTimePicker();
                break;
            // Clears the same fields as Run Now and takes timerEnabled and myTimeEnabled from the
            // widgets; the only difference is that runNow is null here instead of true.
            case R.id.btnContinue: {
                synchronized (MasterStore.class) {
                    MasterStore master = MasterStore.getInstance();
                    AppData store = master.stores;
                    LightScenes lightScenes = store.lightScenes;
                    // save the scene
                    store.sceneStore.editSceneData.activeDays = null;
                    store.sceneStore.editSceneData.timerEnabled = this.enableButton.isChecked();
                    store.sceneStore.editSceneData.runNow = null;
                    store.sceneStore.editSceneData.lights = null;
                    store.sceneStore.editSceneData.things = null;
                    store.sceneStore.editSceneData.myTimeEnabled = this.myTimeCheckBox.isChecked();
                    store.sceneStore.editSceneData.name = null;
                    saveScene(store.sceneStore.editSceneData);
                    //update locally.
                    Scene scene = lightScenes.getScene(store.sceneStore.editSceneData.id);
                    if (scene != null) {
                        scene.update(this.getContext(), master.stores.sceneStore.editSceneData, null);
                    }
                }
                // fall through to leave scene editing
            }
            // Reached from Back and, with no break, from Continue. Nothing happens while help is
            // showing, and a resolved start page matching none of the three names also leaves the
            // user on this screen.
            case R.id.btnBack:
                if (this.helpWebviewLayout.getVisibility() != View.VISIBLE) {
                    // forward the user on to the resolved landing page (i.e. exit scene editing).
                    String resolvedPage = AppSettings.resolveStartFragment(this.getContext());
                    if (resolvedPage.contains("FragmentLights")) {
                        AppUtils.forwardToMain(this.getActivity(), "FragmentLightsScenes", 0);
                    } else if (resolvedPage.contains("FragmentThings")) {
                        AppUtils.forwardToMain(this.getActivity(), "FragmentThingsScenes", 0);
                    } else if (resolvedPage.contains("FragmentPrograms")) {
                        AppUtils.forwardToMain(this.getActivity(), "FragmentPrograms", 0);
                    }
                }
                break;
            case R.id.btnRunNow:
                synchronized (MasterStore.class) {
                    AppData store = MasterStore.getInstance().stores;
                    // save the scene and run it immediately.
                    store.sceneStore.editSceneData.activeDays = null;
                    store.sceneStore.editSceneData.timerEnabled = this.enableButton.isChecked();
                    store.sceneStore.editSceneData.runNow = true;
                    store.sceneStore.editSceneData.lights = null;
                    store.sceneStore.editSceneData.things = null;
                    store.sceneStore.editSceneData.myTimeEnabled = this.myTimeCheckBox.isChecked();
                    store.sceneStore.editSceneData.name = null;
                    saveScene(store.sceneStore.editSceneData);
                }
                // Without the aaservice installed, the message also tells the user to edit the
                // scene on the wall touch screen. sceneName is used because the store's name was
                // just nulled.
                if (!HardwareDetector.isAaserviceInstalled(this.getContext())) {
                    AppUtils.forwardToMain(this.getActivity(), "Running scene - " + this.sceneName + "\n" +
                            "To edit scene use your wall mounted touch screen");
                } else {
                    AppUtils.forwardToMain(this.getActivity(), "Running scene - " + this.sceneName);
                }
                break;
        }
    }


    @Override
    public void onSceneUpdated(String sceneID, int sceneChangeFlags) {
        if (sceneID == null) return;
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            LightScenes lightScenes = master.stores.lightScenes;
            // show the name of the scene being edited when it is updated
            Scene update = lightScenes.getScene(sceneID);
            if (update != null && sceneID.equals(this.sceneId)) {
                if (update.name != null) {
                    this.programNameText.setText(update.name);
                }
            }

        }
    }

    @Override
    public void onSceneRemoved(String sceneID, int sceneIndex, int numberOfScenes) {
    }

    @Override
    public void onSceneAdded(String sceneID, int sceneIndex, int numberOfScenes) {
    }

    /**
     * Called from onResume and paired with unregisterSceneListener in onPause, so this fragment
     * only receives scene changes while it is in the foreground.
     */
    void registerSceneListener() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            master.stores.lightScenes.setOnSceneChangeListener(this);
        }
    }

    void unregisterSceneListener() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            master.stores.lightScenes.setOnSceneChangeListener(null);
        }
    }

    /**
     * Appends " *" to the stop time when it falls on or before the start time, marking a next-day
     * stop; e.g. start 22:00 and stop 06:00 shows the stop time with " *".
     */
    private void updateTimeText(Scene scene) {
        this.startTimeValueText.setText(AppUtils.formatTimeOfDay(scene.startTime));
        String airconTimeText = AppUtils.formatTimeOfDay(scene.airconStopTime);
        if (scene != null && scene.airconStopTime != null && scene.startTime != null) {
            if (scene.airconStopTime <= scene.startTime) {
                airconTimeText = airconTimeText + " *";
            }
        }
        this.airconStopTimeValueText.setText(airconTimeText);
    }

    /**
     * Finds the views and connects their handlers. Timer defaults to enabled and MyTime to
     * unchecked; onResume then overwrites both from the store.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_scene_times_phone, container, false);

        this.programNameText = v.findViewById(R.id.ProgramNameTxt);
        this.helpButton = v.findViewById(R.id.Help);
        this.helpButton.setOnClickListener(this);
        this.helpWebviewLayout = v.findViewById(R.id.layout_help_webview);
        this.helpWebView = v.findViewById(R.id.help_webview);
        this.startStopTimeLayout = v.findViewById(R.id.layout_start_stop_time);
        LinearLayout timeEditButtonLook = v.findViewById(R.id.startStopTimeEditButton);
        this.startStopTouchArea = v.findViewById(R.id.startStopTimeEditButtonTouchArea);
        // The touch area draws its pressed and normal backgrounds onto the separate layout that
        // forms the visible button.
        this.startStopTouchArea.setButtonBackgrounds(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        this.startStopTouchArea.setButtonLookLayout(timeEditButtonLook);
        this.startStopTouchArea.setOnClickListener(this);
        this.startTimeValueText = v.findViewById(R.id.scene_start_time_value_text);
        this.airconStopTimeValueText = v.findViewById(R.id.aircon_stop_time_value_text);
        this.airconStopTimeText = v.findViewById(R.id.aircon_stop_time_text);
        // Without Events, MyPlace or MyLights, the stop time can only belong to the aircon, so the
        // label drops the "AC" prefix.
        if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS)
                && !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE)
                && !AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS)) {
            this.airconStopTimeText.setText("Stop time:");
        } else {
            this.airconStopTimeText.setText("AC stop time:");
        }
        v.findViewById(R.id.btnBack).setOnClickListener(this);
        v.findViewById(R.id.btnContinue).setOnClickListener(this);
        v.findViewById(R.id.btnRunNow).setOnClickListener(this);
        this.enableButton = v.findViewById(R.id.btnEnable);
        this.enableButton.setChecked(true);
        this.enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton click has already flipped its own state; forcing it back to
                // checked keeps a second click on Enable from turning the timer off, so only
                // Disable can do that.
                SceneTimesFragment.this.enableButton.setChecked(true);
                SceneTimesFragment.this.disableButton.setChecked(!SceneTimesFragment.this.enableButton.isChecked());
                setControlsEnabled(SceneTimesFragment.this.enableButton.isChecked());
            }
        });
        this.disableButton = v.findViewById(R.id.btnDisable);
        this.disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same forcing as for Enable, so a second click on Disable keeps it checked.
                SceneTimesFragment.this.disableButton.setChecked(true);
                SceneTimesFragment.this.enableButton.setChecked(!SceneTimesFragment.this.disableButton.isChecked());
                setControlsEnabled(SceneTimesFragment.this.enableButton.isChecked());
            }
        });

        this.summaryScrollView = v.findViewById(R.id.sceneSummaryTextScrollView);
        this.summaryText = v.findViewById(R.id.sceneSummaryText);
        this.scrollForMoreText = v.findViewById(R.id.scrollForMoreText);
        ViewTreeObserver vto = this.summaryScrollView.getViewTreeObserver();
        summaryLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Visible height minus content height; a negative value means the summary is
                // taller than its viewport. E.g. 300 px - 450 px = -150, so the hint is shown.
                int scrollDiffYPx = SceneTimesFragment.this.summaryScrollView.getMeasuredHeight() -
                        SceneTimesFragment.this.summaryScrollView.getChildAt(0).getHeight();
                if (scrollDiffYPx < 0) {
                    SceneTimesFragment.this.scrollForMoreText.setVisibility(View.VISIBLE);
                    // Fades in over 1.5 s after a 0.3 s delay, then reverses forever, so the hint
                    // pulses until the user scrolls.
                    SceneTimesFragment.this.blinkAnimation.setDuration(1500);
                    SceneTimesFragment.this.blinkAnimation.setStartOffset(300);
                    SceneTimesFragment.this.blinkAnimation.setRepeatMode(Animation.REVERSE);
                    SceneTimesFragment.this.blinkAnimation.setRepeatCount(Animation.INFINITE);
                    SceneTimesFragment.this.scrollForMoreText.startAnimation(SceneTimesFragment.this.blinkAnimation);
                } else {
                    SceneTimesFragment.this.scrollForMoreText.setVisibility(View.GONE);
                }
            }
        };
        vto.addOnGlobalLayoutListener(summaryLayoutListener);

        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Any scroll stops the pulse and hides the hint; a later layout pass can show it
                // again if the content still overflows.
                SceneTimesFragment.this.scrollForMoreText.clearAnimation();
                SceneTimesFragment.this.scrollForMoreText.setVisibility(View.INVISIBLE);
            }
        });

        this.myTimeLayout = v.findViewById(R.id.layout_my_time);
        this.myTimeCheckBox = v.findViewById(R.id.checkBoxMytime);
        this.myTimeCheckBox.setChecked(false);
        return v;
    }

    /**
     * The hour and minute arguments are not used; both pickers are read again, since the next-day
     * note depends on both times at once.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int i, int i1) {
        if (this.timePickerDialog != null) {
            TimePicker tpStart = this.timePickerDialog.findViewById(R.id.tpSceneStart);
            TimePicker tpAircon = this.timePickerDialog.findViewById(R.id.tpAirconStop);
            int flatTimeStart = (tpStart.getCurrentHour() * 60 + (tpStart.getCurrentMinute() % 4) * 15);
            int flatTimeAircon = (tpAircon.getCurrentHour() * 60 + (tpAircon.getCurrentMinute() % 4) * 15);
            TextView airconStopNextDayInfoText = this.timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
            // A note already GONE, for scenes without an adjustable stop time, is never made
            // visible again here.
            if (airconStopNextDayInfoText.getVisibility() != View.GONE) {
                if (flatTimeAircon <= flatTimeStart) {
                    airconStopNextDayInfoText.setVisibility(View.VISIBLE);
                } else {
                    airconStopNextDayInfoText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Sets enabled and clickable on every descendant, not only direct children, so nested controls
     * in the MyTime row cannot be used while the timer is off.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup viewGroup) {
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Send the edited scene through the light command sender.
     */
    private void saveScene(Scene scene) {
        // The owning activity is passed along with the scene; all sending goes through the shared
        // LightCommandSender instance.
        LightCommandSender lightCommandSender = LightCommandSender.getInstance();
        lightCommandSender.dispatchLightScene(this.getActivity(), scene);
    }
}
