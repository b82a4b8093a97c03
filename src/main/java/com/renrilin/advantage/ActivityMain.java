/*
 * Runs the app's single main screen: a header fragment plus one main_view fragment chosen by a
 * string name, changed on back presses, swipes, launch intents and incoming system data. A request
 * goes through showFragment, then scheduleFragment, then the one FragmentChangeRunnable posted on
 * the main-thread handler, then replaceFragment, which records the name in
 * BaseActivity.statusText. System data reaches useDevice from DataReceiver, StartupRunnable, the
 * 30-second FragmentCheckRunnable or tryLoadPendingSystem, each reading MasterStore under its
 * class lock. The static stateSaved flag blocks transactions from onPause or onSaveInstanceState
 * until the next onResumeFragments, and static helpers reach the activity only through
 * activityRef.
 */
package com.renrilin.advantage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconFragment;
import com.renrilin.advantage.aircon.AirconHelpProvider;
import com.renrilin.advantage.aircon.AirconSetupFragment;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.aircon.MultipleAirconFragment;
import com.renrilin.advantage.aircon.ProgramDaysFragment;
import com.renrilin.advantage.aircon.ProgramTimesFragment;
import com.renrilin.advantage.aircon.RenameAirconFragment;
import com.renrilin.advantage.aircon.ZoneSensorPairingFragment;
import com.renrilin.advantage.aircon.ZoneSetupFragment;
import com.renrilin.advantage.aircon.ZonesFragment;
import com.renrilin.advantage.comms.CommClient;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.packages.DeviceType;
import com.renrilin.advantage.packages.LogWriter;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.config.ActivationCodeFragment;
import com.renrilin.advantage.config.DealerPasswordFragment;
import com.renrilin.advantage.config.DealerPhoneFragment;
import com.renrilin.advantage.config.DealerPinFragment;
import com.renrilin.advantage.config.DimOffsetFragment;
import com.renrilin.advantage.config.TechSetupLaunchFragment;
import com.renrilin.advantage.can.AirconCommandBuilder;
import com.renrilin.advantage.can.AlarmSaver;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.CanSender;
import com.renrilin.advantage.can.CloudSync;
import com.renrilin.advantage.controller.CommandCache;
import com.renrilin.advantage.can.ConfigSaver;
import com.renrilin.advantage.can.DeviceCommandHandler;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.can.RampConfig;
import com.renrilin.advantage.controller.RampSaver;
import com.renrilin.advantage.can.RampV2Config;
import com.renrilin.advantage.can.SceneSaver;
import com.renrilin.advantage.controller.SystemDataCache;
import com.renrilin.advantage.can.SystemUpdater;
import com.renrilin.advantage.can.ThingSaver;
import com.renrilin.advantage.appdrawer.fragment.AppDrawerPagerFragment;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.lights.LightAlarmEditFragment;
import com.renrilin.advantage.lights.LightsFragment;
import com.renrilin.advantage.lights.LightsHelpFragment;
import com.renrilin.advantage.lights.LightsRenameFragment;
import com.renrilin.advantage.lights.LightsScenesFragment;
import com.renrilin.advantage.lights.LightsSetupFragment;
import com.renrilin.advantage.lights.LightsWizardFragment;
import com.renrilin.advantage.lights.ManageLightGroupsFragment;
import com.renrilin.advantage.lights.SceneEditFragment;
import com.renrilin.advantage.lights.SceneTimesFragment;
import com.renrilin.advantage.lights.SetLocationFragment;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.model.ThingGroup;
import com.renrilin.advantage.model.ThingState;
import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.monitor.ActionEditFragment;
import com.renrilin.advantage.monitor.MonitorEditFragment;
import com.renrilin.advantage.monitor.MonitorEditFragment2;
import com.renrilin.advantage.monitor.MonitorListFragment;
import com.renrilin.advantage.tls.TlsSocketFactory;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.state.UpdateConfig.UpdateMessage;
import com.renrilin.advantage.things.ThingGroupsFragment;
import com.renrilin.advantage.things.ThingRenameFragment;
import com.renrilin.advantage.things.ThingsHelpFragment;
import com.renrilin.advantage.things.ThingsRenameFragment;
import com.renrilin.advantage.things.ThingsSetupFragment;
import com.renrilin.advantage.things.ThingsSummaryFragment;
import com.renrilin.advantage.things.ThingsSummaryFragment2;
import com.renrilin.advantage.zone10.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * Navigation state lives in statics that other classes share. BaseActivity.statusText names the
 * screen last replaced in, fragmentMessage holds the text passed with it, and scheduleFragment
 * clears the four pending flags whenever a different screen is requested. The handler runnables,
 * the broadcast receivers and the lifecycle callbacks all run on the main thread, so they take
 * turns and never overlap. The receivers are registered without a handler or through
 * LocalBroadcastManager. Reads of MasterStore are still wrapped in its class lock.
 */
public class ActivityMain extends BaseActivity implements
         MainActivityHolderFragment.ActivityCallback, View.OnClickListener {

    /**
     * Holds a weak reference to the current instance of the activity.
     */
    public static WeakReference<ActivityMain> activityRef;
    /**
     * Reset to false whenever a fragment other than FragmentMultipleAircon is shown
     */
    public static final AtomicBoolean multipleAirconPending = new AtomicBoolean(false);

    /**
     * Reset to false whenever a fragment other than FragmentLightsAlarmSetTime is shown
     */
    public static final AtomicBoolean lightsAlarmPending = new AtomicBoolean(false);

    /**
     * Reset to false whenever a fragment other than the scene time fragments is shown
     */
    public static final AtomicBoolean sceneSetTimePending = new AtomicBoolean(false);

    /**
     * Reset to false whenever a fragment other than the monitor edit fragments is shown
     */
    public static final AtomicBoolean monitorEditPending = new AtomicBoolean(false);

    /**
     * Holds the package name of the app
     */
    private static final AtomicReference<String> packageName = new AtomicReference<>("");
    /**
     * Set to true if the connected system is not compatible with the current app
     */
    public static final AtomicBoolean incompatibleSystem = new AtomicBoolean(false);
    /**
     * Contains a message to be passed to fragments on displaying them.
     */
    public static final AtomicReference<String> fragmentMessage = new AtomicReference<>("");
    /**
     * Set to true in onCreate, and false in onDestroy
     */
    public static final AtomicBoolean created = new AtomicBoolean(false);
    /**
     * Set to true initially and after onDestroy has been called
     */
    public static final AtomicBoolean resumable = new AtomicBoolean(true);
    /**
     * Contains an okHttp3 httpClient
     */
    public static OkHttpClient httpClient = new OkHttpClient();
    private static final String TAG = ActivityMain.class.getSimpleName();
    /**
     * One shared broadcast Intent, sent through sendBroadcast (not LocalBroadcastManager) by
     * onResumeFragments, useDevice and StartupRunnable. Nothing modifies it after construction, so
     * every send carries the same action and no extras.
     */
    private static final Intent hideUiIntent = new Intent("com.renrilin.advantage.HIDE_UI");
    /**
     * Set to true initially and when onSaveInstanceState, onPause or onDestroy is called.
     * Set to false in onResumeFragments
     */
    static public AtomicBoolean stateSaved = new AtomicBoolean(true);
    /**
     * Built with the no-argument constructor while the activity is created, so it is bound to the
     * main thread's Looper and every posted runnable runs on the UI thread. onPause removes only
     * the navigation runnables. The minute tick stays queued until onDestroy, and onDestroy then
     * calls removeCallbacksAndMessages(null) to clear everything else.
     */
    public final Handler handler = new Handler();
    /**
     * Starts the services and the search for systems
     */
    private final StartupRunnable startupRunnable = new StartupRunnable();
    /**
     * Used to show the currently needed fragment in case we haven't received a system update
     */
    private final FragmentCheckRunnable fragmentCheckRunnable = new FragmentCheckRunnable();
    /**
     * Used to reset the transition for fragment replacement
     */
    private final ResetTransitionRunnable resetTransitionRunnable = new ResetTransitionRunnable();
    /**
     * Runs asynchronously to update the main fragment
     */
    private final FragmentChangeRunnable fragmentChangeRunnable = new FragmentChangeRunnable();
    /**
     * Closes the activity when a closeApp broadcast is received
     */
    private final CloseAppReceiver closeAppReceiver = new CloseAppReceiver();
    /**
     * Used to determine when to show the current view
     */
    private final DataReceiver dataReceiver = new DataReceiver();
    /**
     * Handles swipe right and left for changing the main fragment
     */
    private final SwipeListener swipeListener = new SwipeListener();
    /**
     * Handles connectivity changes on the wall tablet
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Registered in onCreate for the MESSAGE_FROM_CB action, but only on API 26 and above, when
     * isAaserviceInstalled is true and AppUtils.isAnywair is false. onDestroy unregisters it under
     * the same API check and swallows the IllegalArgumentException thrown when it was never
     * registered.
     */
    private final ReceiverDataUartOld uartReceiver = new ReceiverDataUartOld();
    /**
     * Receives the package replaced broadcast
     */
    private final ReceiverPackageUpgrade packageUpgradeReceiver = new ReceiverPackageUpgrade();
    /**
     * Each dialog field is non-null only while its dialog exists: the show method assigns it, and
     * the matching dismiss helper dismisses it and sets it back to null. onPause runs all four
     * helpers, so no dialog window outlives the paused activity.
     */
    private Dialog notificationDialog;
    private Dialog filterCleanDialog;
    private Dialog tspUpdateDialog;
    private Dialog hueBridgeDialog;
    /**
     * True to remove all animations from a fragment replacement
     */
    private boolean instantFragmentChange = true;
    /**
     * set to false to force replacement of a fragment with the same name.
     */
    private boolean skipFragmentReplace = false;
    /**
     * onResumeFragments replaces this with a new instance on every resume, after removing the old
     * one's callbacks, so only one ramp chain runs at a time. The chain reposts itself only while
     * its tick returns true.
     */
    private LightsRampRunnable lightsRampRunnable;
    private LightsRampV2Runnable lightsRampV2Runnable;
    /**
     * Created lazily by startCommunication the first time it is needed; onDestroy closes it and
     * sets it to null.
     */
    private CommClient commClient;
    /**
     * Becomes true only after connect returns without an IOException, so later resumes skip
     * connecting again. A failed connect leaves it false, and the next onResumeFragments that
     * reaches startCommunication tries again.
     */
    private boolean commStarted = false;
    /**
     * Runs once every minute
     */
    private final MinuteTickRunnable minuteTickRunnable = new MinuteTickRunnable();

    /**
     * Moves to or away from the activation screen based on AirconSupport.getActivationCodeStatus.
     * It returns true only when it has just sent a device with aaservice to FragmentActivation
     * because the code has expired. If the activation screen is already up and the status is
     * noCode, it goes to FragmentAirconsSetup instead. The final check only fires where
     * isAaserviceInstalled is false. For example, status expired while statusText is FragmentZones
     * skips both earlier branches, shows FragmentActivation here and still returns false, so
     * DataReceiver goes on to its AA4 check.
     */
    private boolean checkActivation() {
        if (HardwareDetector.isAaserviceInstalled(this) && !BaseActivity.statusText.get().equals("FragmentActivation")) {
            if (AirconSupport.getActivationCodeStatus() == AirconData.ActivationCodeStatus.expired) {
                Log.d(TAG, "Activation code changed");
                if (!BaseActivity.statusText.get().equals("FragmentActivation")) {
                    showFragment("FragmentActivation", 0);
                }
                return true;
            }
        } else if (BaseActivity.statusText.get().equals("FragmentActivation")
                && AirconSupport.getActivationCodeStatus() == AirconData.ActivationCodeStatus.noCode) {
            showFragment("FragmentAirconsSetup", 0);
        }
        if (AirconSupport.getActivationCodeStatus().equals(AirconData.ActivationCodeStatus.expired) && !BaseActivity.statusText.get().equals("FragmentActivation")) {
            showFragment("FragmentActivation", 0);
        }
        return false;
    }

    /**
     * Loads a system that is already waiting in MasterStore, but only once
     * SystemDataCache.nextExpiryCheck lies in the past; before then it returns false at once.
     * Changed masterData wins over the updater queue. The queue is used only when it holds exactly
     * one entry, so two or more waiting systems also give false. A true result means useDevice has
     * run. useDevice takes the same MasterStore class lock, which works because Java monitors are
     * reentrant for the thread that holds them.
     */
    private boolean tryLoadPendingSystem() {
        if (SystemDataCache.nextExpiryCheck.get() < System.currentTimeMillis()) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                if (store.dataChanged) {
                    useDevice(store.masterData);
                    // On these devices useDevice calls stopPolling, so starting polling after that
                    // call leaves it running in this changed-data case.
                    if (!HardwareDetector.isAaserviceInstalled(this)) {
                        startPolling();
                    }
                    return true;
                } else if (store.airconUpdater.size() == 1) {
                    useDevice(store.airconUpdater.getFirst());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets up the main content view, swipe listener, and header fragment if the state is not saved
     */
    private void setupMainView() {
        // setContentView replaces the whole view tree, including the header and main_view
        // containers. This method runs on every resume and configuration change, so the header
        // fragment is added again below for the new containers.
        EmojiCompat.init(new BundledEmojiCompatConfig(this));
        setContentView(R.layout.activity_main);
        final SwipeView swipeView = findViewById(R.id.swipe_view);
        swipeView.setPageChangeListener(swipeListener);

        FragmentManager manager = getSupportFragmentManager();
        // Committing a transaction after onSaveInstanceState throws IllegalStateException, so the
        // header is rebuilt only while stateSaved is false. Otherwise the existing fragments stay
        // until the next resume.
        if (manager != null && !stateSaved.get()) {
            // state is not saved, so we can use a FragmentManager
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Start the header fragment programmatically
            HeaderFragment headerFragment = new HeaderFragment();
            // popBackStack above only queues a pop of every back-stack entry. That pop removes the
            // main_view fragments that replaceFragment added with addToBackStack.
            // executePendingTransactions runs it together with this header add.
            FragmentTransaction transaction = manager.beginTransaction();
            // The previous header is not on the back stack, so it is removed first; otherwise it
            // would stay added (with its receivers) beside each new one.
            Fragment oldHeader = manager.findFragmentByTag("FragmentHeader");
            if (oldHeader != null) {
                transaction.remove(oldHeader);
            }
            transaction.add(R.id.header, headerFragment, "FragmentHeader");
            transaction.commit();
            // Runs the queued pop and the header add now rather than later. This lets
            // findFragmentByTag("FragmentHeader") in replaceFragment and in the snackbar helpers
            // find the new header straight away.
            manager.executePendingTransactions();
            // main_view was just emptied while statusText still names the old screen. Setting this
            // makes the next replaceFragment for that same name go ahead instead of being dropped
            // as a repeat.
            skipFragmentReplace = true;
        }
        // Clicks on the upgrade view go to onClick, which chooses between the instructions screen
        // and the app store.
        findViewById(R.id.upgrade_aaservice).setOnClickListener(this);
    }

    /**
     * Dismissing and nulling keep the field in step with the window. These helpers are called from
     * onPause and from the OK buttons that onClick handles.
     */
    private void dismissFilterCleanDialog() {
        if (filterCleanDialog != null) {
            filterCleanDialog.dismiss();
            filterCleanDialog = null;
        }
    }

    private void dismissHueDialog() {
        if (hueBridgeDialog != null) {
            hueBridgeDialog.dismiss();
            hueBridgeDialog = null;
        }
    }

    private void dismissNotificationDialog() {
        if (notificationDialog != null) {
            notificationDialog.dismiss();
            notificationDialog = null;
        }
    }

    /**
     * Nulling matters most for this dialog, because showTspUpdateDialog builds a new one only when
     * the field is null or not showing.
     */
    private void dismissTspUpdateDialog() {
        if (tspUpdateDialog != null) {
            tspUpdateDialog.dismiss();
            tspUpdateDialog = null;
        }
    }

    /**
     * Handle the push notification intent if it has been passed in
     */
    private void handleLaunchIntent() {
        // Runs on each onResumeFragments unless the preloading screen is chosen, and again from
        // notifyActivity. Demo builds show any pending notification text and then load a demo
        // system through applySystemLayout. Other builds first show a list or loading screen and
        // handle the notification extras. They then either load a waiting system or post
        // startupRunnable to begin the search.
        boolean isDemo = HardwareDetector.isDemoBuild(this);
        boolean showLightsRes = true;
        boolean messageShown = false;
        if (isDemo) {
            Intent intent = getIntent();
            // Both extras must be present. sendNotification in this class puts both on the intent
            // that a notification tap delivers.
            if (intent.hasExtra("notificationMessage") && intent.hasExtra("notificationTitle")) {
                String message = intent.getStringExtra("notificationMessage");
                String title = intent.getStringExtra("notificationTitle");

                // cancelAll removes every notification this app has posted, not only the one that
                // was tapped.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }

                if (title.isEmpty()) {
                    title = getString(R.string.notification_message_dialog_title_string);
                }

                // An empty message opens no dialog and sets showLightsRes to false, so
                // messageShown below stays false. For example, title "Alert" with message "" opens
                // nothing and applySystemLayout receives false.
                if (!message.isEmpty()) {
                    showNotificationDialog(title, message, null);
                } else {
                    showLightsRes = false;
                }
                // getIntent keeps returning this same Intent, and handleLaunchIntent runs again on
                // every resume. Removing the extras stops the same dialog from appearing each time
                // the app comes back.
                intent.removeExtra("notificationMessage");
                intent.removeExtra("notificationTitle");
                messageShown = showLightsRes;
            }
            // messageShown is true only when a dialog was opened, and then applySystemLayout also
            // switches on the fixed demo group and thing.
            applySystemLayout(messageShown);
        } else {
            // When isAaserviceInstalled is false and more than one remote system is remembered,
            // the user starts on the system list. Otherwise a loading screen shows while the
            // search runs.
            if (!HardwareDetector.isAaserviceInstalled(this) && RemoteSystemStore.getInstance(this).getSystemCount() > 1) {
                replaceFragment("FragmentMultipleSystems", 0);
            } else {
                replaceFragment("FragmentLoading", 0);
            }

            Intent intent = getIntent();
            if (intent.hasExtra("notificationMessage") && intent.hasExtra("notificationTitle")) {
                String message = intent.getStringExtra("notificationMessage");
                String title = intent.getStringExtra("notificationTitle");
                // phoneNumber and appPackageNameToOpen are optional, so getStringExtra may return
                // null here; both are null-checked before they are used.
                String number = intent.getStringExtra("phoneNumber");
                String appPackageNameToOpen = intent.getStringExtra("appPackageNameToOpen");

                Log.d(TAG, "DBG - Notification Title: " + title + ", Notification Message: " + message);

                // cancel the notification
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }

                if (title.isEmpty()) {
                    title = getString(R.string.notification_message_dialog_title_string);
                }

                // A named package is launched in a new task when the package manager has a launch
                // intent for it. Only when it has none does the text appear as a dialog instead.
                // With no package named, an empty message shows nothing.
                if (appPackageNameToOpen != null && !appPackageNameToOpen.isEmpty()) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageNameToOpen);
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    } else {
                        showNotificationDialog(title, message, number);
                    }
                } else {
                    if (!message.isEmpty()) {
                        showNotificationDialog(title, message, number);
                    }
                }
                intent.removeExtra("notificationMessage");
                intent.removeExtra("notificationTitle");
                intent.removeExtra("phoneNumber");
                intent.removeExtra("appPackageNameToOpen");
                // FragmentThingsSummary is stored as the last viewed screen for every notification
                // handled here, including ones that launched another app.
                AppSettings.saveLastViewedFragment(this, "FragmentThingsSummary");
            }
            // When isAaserviceInstalled is true and a system is already waiting, it is used at
            // once, activation is checked, and startupRunnable is not posted. Otherwise the posted
            // runnable starts the services and the search.
            if (HardwareDetector.isAaserviceInstalled(this)) {
                if (tryLoadPendingSystem()) {
                    // call the check activation function
                    checkActivation();
                    return;
                }
            }
            handler.post(startupRunnable);
        }
    }

    /**
     * Request the instance of the ActivityMain. Error will be reported if it is null
     *
     * @return ActivityMain instance
     */
    public static ActivityMain requireInstance() {
        // Same as getInstance(true): a missing activity is reported before null is returned, so
        // callers still have to null-check the result.
        return getInstance(true);
    }

    /**
     * Method to get the package name()
     *
     * @return String containing the package name
     */
    public static String getAppPackageName() {
        // Reads the name from the application context on first use if onCreate has not stored it
        // yet, so static callers get a name even before any activity exists. The substring checks
        // against this name choose behaviour for each package variant throughout this class.
        if (packageName.get().isEmpty()) {
            // get the package name from the context
            packageName.set(MyApp.getAppContext().getPackageName());
        }
        return packageName.get();
    }

    /**
     * Tapping outside does not close it. Its OK button goes through onClick, which calls
     * AppUtils.scheduleRefresh before dismissing.
     */
    private void showFilterCleanDialog() {
        filterCleanDialog = new Dialog(this);
        filterCleanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterCleanDialog.setContentView(R.layout.dialog_filter_clean_reminder);
        filterCleanDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        filterCleanDialog.findViewById(R.id.buttonOkDialogFilterCleanReminder).setOnClickListener(this);
        filterCleanDialog.setCanceledOnTouchOutside(false);
        filterCleanDialog.show();
    }

    /**
     * The endpoint number comes from a string resource through Integer.parseInt, so a non-numeric
     * value throws NumberFormatException here. The client is kept across resumes, and connect is
     * attempted on each call until it succeeds once.
     */
    private void startCommunication() {
        if (commClient == null) {
            commClient = new CommClient(this, Integer.parseInt(getString(R.string.communication_endpoint)));
        }
        if (!commStarted) {
            try {
                commClient.connect(3000, true);
                commStarted = true;
            } catch (IOException e) {
                commStarted = false;
                AppUtils.reportException(e);
            }
        }
    }

    /**
     * Public with a single View parameter, the signature that a layout onClick attribute requires.
     * It only sends the user home through goHome and does not finish the activity.
     */
    public void closeAppClick(View view) {
        goHome();
    }

    /**
     * Runs after the fragments resume, and is where fragment transactions become allowed again
     * because stateSaved is cleared. It resets per-resume state and starts the data flow that fits
     * the device. It also restarts both ramp chains and rebuilds the main view and header. Last,
     * it picks the first screen through either preloading or handleLaunchIntent.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d(TAG, "onResumeFragments");

        // Without overlay permission on API 29 and above, these devices return before stateSaved
        // is cleared, so no screen can change. onResume has already opened the overlay settings,
        // and the first resume after the permission is granted runs this method in full.
        if (HardwareDetector.isAaserviceInstalled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this)) {
                    return;
                }
            }
        }
        FirebaseComms.logMessage("App resumed");

        // When PlayServicesChecker fails outside demo builds, the method also stops early, leaving
        // stateSaved true and all fragment changes blocked.
        if (!HardwareDetector.isDemoBuild(this) && !PlayServicesChecker.checkPlayServices(this)) {
            return;
        }

        stateSaved.set(false);
        // On devices without aaservice the stored system data is wiped on each resume. The screen
        // is then rebuilt only from data that arrives afterwards.
        if (!HardwareDetector.isAaserviceInstalled(this)) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.masterData.clear();
                store.dataChanged = false;
            }
        }
        MasterStore.delayingUpdate.set(false);

        sendBroadcast(hideUiIntent);

        // appState decides how DataReceiver treats the next systemDataUpdate. With 2, set here,
        // the first queued entry is used directly. With 0, set below, the receiver goes through
        // the multiple-systems check first.
        if (HardwareDetector.isAaserviceInstalled(this)) {
            MasterStore.appState.set(2);
            AppUtils.requestBackup(this);
            // start cloud sync
            CloudSync.getInstance().startSync(getApplicationContext(), false);
        } else {
            // These devices register dataReceiver on every resume because onPause unregisters it.
            // Devices with aaservice register it once, in onCreate.
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
            intentFilter.addAction("com.renrilin.advantage.connectionIssue");
            LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, intentFilter);
            MasterStore.appState.set(0);
        }

        // Start the timer for ramping
        if (lightsRampRunnable != null) {
            handler.removeCallbacks(lightsRampRunnable);
        }
        lightsRampRunnable = new LightsRampRunnable();
        handler.postDelayed(lightsRampRunnable, RampConfig.periodMs / RampConfig.divisor);

        if (lightsRampV2Runnable != null) {
            handler.removeCallbacks(lightsRampV2Runnable);
        }
        lightsRampV2Runnable = new LightsRampV2Runnable();
        handler.postDelayed(lightsRampV2Runnable, RampV2Config.periodMs / RampV2Config.divisor);

        // The comm client is used only where isAaserviceInstalled is true and isAaconfigPresent,
        // isDemoBuild and AppUtils.isVams are all false.
        if (HardwareDetector.isAaserviceInstalled(this) && !HardwareDetector.isAaconfigPresent(this) && !HardwareDetector.isDemoBuild(this) && !AppUtils.isVams()) {
            startCommunication();
        }

        // Runs after stateSaved was cleared above, so the header transaction inside setupMainView
        // is allowed.
        setupMainView();
        AppUpdateChecker checker = AppUpdateChecker.getInstance(this);
        // The update checker is re-enabled and asked for fresh version data on every resume.
        checker.disabled.set(false);
        checker.fetchVersionCheck();
        // The preloading screen is chosen only where isAaconfigPresent and isDemoBuild are false
        // and isAaserviceInstalled is true. It also needs a package name containing myair5 and a
        // stored preloading state other than 4. notifyActivity stores 4, so after it has run,
        // later resumes skip preloading.
        if (!HardwareDetector.isAaconfigPresent(this) && !HardwareDetector.isDemoBuild(this) && HardwareDetector.isAaserviceInstalled(this) && AppSettings.getPreLoadingScreenState(this) != 4
                && ActivityMain.getAppPackageName().contains("myair5")) {
            showFragment("FragmentPreloading", 0);
        } else {
            handleLaunchIntent();
        }
    }


    /**
     * On back pressed, we should find the current fragment shown, and go to the logical fragment.
     */
    @Override
    public void onBackPressed() {
        // Never calls super, so Back never finishes the activity or pops the fragment back stack.
        // The screen named in statusText maps to a parent screen, to the home screen, or to
        // nothing. currentFragment is used only by the scene and monitor edit cases, to decide
        // which list to return to.
        String currentFragment = AppSettings.resolveStartFragment(this);

        switch (BaseActivity.statusText.get()) {
            // With one aircon the programs screen sits next to FragmentZones. With several aircons
            // it returns to the multiple-aircon list.
            case "FragmentPrograms":
                synchronized (MasterStore.class) {
                    if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                        showFragment("FragmentZones", R.anim.slide_out_right);
                    } else {
                        showFragment("FragmentMultipleAircon", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentAirconMonitors":
                synchronized (MasterStore.class) {
                    if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                        showFragment("FragmentPrograms", R.anim.slide_out_right);
                    } else {
                        showFragment("FragmentMultipleAircon", R.anim.slide_out_right);
                    }
                }
                break;
            // The app drawer pager goes home from its first page. From any other page it jumps
            // back to page 0 without smooth scrolling, so two Back presses from page 2 reach the
            // home screen.
            case "FRAGMENT_TAG_APPS_TAB_PACKAGE":
                FragmentManager fragmentManager = getSupportFragmentManager();
                AppDrawerPagerFragment appDrawerPagerFragment = (AppDrawerPagerFragment) fragmentManager.findFragmentByTag("FRAGMENT_TAG_APPS_TAB_PACKAGE");
                if (appDrawerPagerFragment != null) {
                    if (appDrawerPagerFragment.getPager().getCurrentItem() == 0) {
                        goHome();

                    } else {
                        appDrawerPagerFragment.getPager().setCurrentItem(0, false);
                    }
                } else {
                    goHome();
                }
                break;
            case "FragmentLightsSummary":
                goHome();
                break;
            case "FragmentThingsSummary":
                goHome();
                break;
            // A system with no aircons, no things tab and a lights tab treats
            // FragmentLightsSummary as the parent screen. Every other system leaves the app from
            // FragmentLights.
            case "FragmentLights":
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    if (!store.masterData.system.hasAircons && !store.masterData.system.drawThingsTab && store.masterData.system.drawLightsTab) {
                        showFragment("FragmentLightsSummary", R.anim.slide_out_right);
                    } else {
                        goHome();
                    }
                }
                break;
            case "FragmentThings":
                // go to thing summary screen
                showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                break;
            case "FragmentThingsScenes":
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    // hasThings is a nullable Boolean, so it is null-checked before unboxing. The
                    // things tab is the parent only when at least one thing exists. The break
                    // inside the synchronized block still ends the switch.
                    if (store.masterData.system.hasThings != null && store.masterData.system.hasThings && store.masterData.myThings.things.size() > 0) {
                        // goto Things tab
                        showFragment("FragmentThings", R.anim.slide_out_right);
                    } else {
                        showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                    }
                    break;
                }
            case "FragmentThingsMonitors":
                // goto scenes
                showFragment("FragmentThingsScenes", R.anim.slide_out_right);
                break;
            case "FragmentThingsSetup":
                // goto monitors
                showFragment("FragmentThingsMonitors", R.anim.slide_out_right);
                break;
            case "FragmentThingsGroupsRename":
            case "FragmentThingsRename":
                // go to setup screen
                showFragment("FragmentThingsSetup", R.anim.slide_out_right);
                break;
            case "FragmentThingsRenameSingleThing":
                // go to rename screen
                showFragment("FragmentThingsRename", R.anim.slide_out_right);
                break;
            case "FragmentAircon":
                synchronized (MasterStore.class) {
                    if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                        goHome();
                    } else {
                        showFragment("FragmentMultipleAircon", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentMultipleAircon":
                goHome();
                break;
            case "FragmentLightsScenes":
                // go to manage lights screen
                showFragment("FragmentLights", R.anim.slide_out_right);
                break;
            case "FragmentLightsMonitors":
                // goto scenes
                showFragment("FragmentLightsScenes", R.anim.slide_out_right);
                break;
            // Without FULL_AIRCON_CONTROL there is no aircon screen to return to, so Back leaves
            // the app.
            case "FragmentZones":
                if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.FULL_AIRCON_CONTROL)) {
                    goHome();
                } else {
                    showFragment("FragmentAircon", R.anim.slide_out_right);
                }
                break;
            case "FragmentLightsWizard":
                showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                break;
            case "FragmentLightsGroupsRename":
                showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                break;
            case "FragmentLightsRenameLight":
                showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                break;
            case "FragmentLightsSetup":
                synchronized (MasterStore.class) {
                    if (MasterStore.getInstance().masterData.system.drawThingsTab) {
                        showFragment("FragmentLights", R.anim.slide_out_right);
                    } else {
                        showFragment("FragmentLightsMonitors", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentProgramSetTime":
                showFragment("FragmentPrograms", 0);
                break;
            case "FragmentProgramSetDays":
                showFragment("FragmentProgramSetTime", 0);
                break;
            // For a single aircon the parent is FragmentZones when the things tab is drawn.
            // Otherwise it is the first of the monitors or programs screens whose feature is
            // available, and FragmentZones when neither is. Several aircons always return to
            // FragmentZones.
            case "FragmentAirconsSetup":
                synchronized (MasterStore.class) {
                    if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                        if (MasterStore.getInstance().masterData.system.drawThingsTab) {
                            showFragment("FragmentZones", R.anim.slide_out_right);
                        } else if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS)) {
                            showFragment("FragmentAirconMonitors", R.anim.slide_out_right);
                        } else if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.SCENES)) {
                            showFragment("FragmentPrograms", R.anim.slide_out_right);
                        } else {
                            showFragment("FragmentZones", R.anim.slide_out_right);
                        }
                    } else {
                        showFragment("FragmentZones", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentZoneSetup":
                // go to setup screen
                showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                break;
            case "FragmentZoneRenameAndSetupSensor":
                // go to setup screen
                showFragment("FragmentZoneSetup", R.anim.slide_out_right);
                break;
            case "FragmentAdvanced":
            case "FragmentRenameSystem":
            case "FragmentRemoteAccess":
            case "FragmentAdvancedSetup":
                // These settings screens share one parent, chosen from the last setup screen
                // recorded in AppSettings. A name containing FragmentLights returns to the lights
                // setup, one containing FragmentThings to the things setup, and anything else to
                // the aircon setup.
                String lastFragment = AppSettings.getLastSetupFragment();
                if (lastFragment.contains("FragmentLights")) {
                    // go back to the correct lights screen.
                    showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                } else if (lastFragment.contains("FragmentThings")) {
                    // go back to the correct things screen.
                    showFragment("FragmentThingsSetup", R.anim.slide_out_right);
                } else {
                    // go back to the aircon setup screen.
                    showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                }
                break;
            case "FragmentRenameAircon":
                // go to setup screen
                showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                break;
            case "FragmentGoogleHome":
                showFragment("FragmentAdvancedSetup", R.anim.slide_out_right);
                break;
            case "FragmentSceneSetTime":
                // The edit screens go back through AppUtils.forwardToMain instead of showFragment.
                // When currentFragment contains none of the names checked, Back does nothing.
                if (currentFragment.contains("FragmentLights")) {
                    AppUtils.forwardToMain(this, "FragmentLightsScenes", 0);
                } else if (currentFragment.contains("FragmentThings")) {
                    AppUtils.forwardToMain(this, "FragmentThingsScenes", 0);
                } else if (currentFragment.contains("FragmentPrograms")) {
                    AppUtils.forwardToMain(this, "FragmentPrograms", 0);
                }
                break;
            case "FragmentMonitorEdit":
                if (currentFragment.contains("FragmentLights")) {
                    AppUtils.forwardToMain(this, "FragmentLightsMonitors", 0);
                } else if (currentFragment.contains("FragmentThings")) {
                    AppUtils.forwardToMain(this, "FragmentThingsMonitors", 0);
                } else if (currentFragment.contains("FragmentAirconMonitors")) {
                    AppUtils.forwardToMain(this, "FragmentAirconMonitors", 0);
                }
                break;
            // Launching screens
            case "FragmentTechSetupLaunch":
                showFragment("FragmentAdvancedSetup", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupPassword":
                showFragment("FragmentAdvancedSetup", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupDealerPin":
                showFragment("FragmentTechSetupLaunch", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupDealerPhone":
                showFragment("FragmentTechSetupDealerPin", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupActivationCode":
                showFragment("FragmentTechSetupLaunch", R.anim.slide_out_right);
                break;

            case "FragmentSetLocation":
                showFragment("FragmentAdvancedSetup", R.anim.slide_out_right);
                break;
            case "FragmentSetupHueSensors":
                showFragment("FragmentAdvancedSetup", R.anim.slide_out_right);
                break;
            default:
                // Screens without a case here, such as the loading and status screens, ignore Back
                // apart from this log line.
                Log.d(TAG, "Back pressed for unknown fragment - " + BaseActivity.statusText);
                break;
        }
    }

    /**
     * handles onClick events for all views
     *
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // One listener serves the upgrade view in the layout and the OK buttons of all four
        // dialogs; the view id tells them apart.
        if (view.getId() == R.id.upgrade_aaservice) {
            AppUpdateChecker checker = AppUpdateChecker.getInstance(this);
            // Devices with aaservice show the instructions with message update4 when
            // CommonFuncs.isRunningOnAaServiceV1 is true. Otherwise they show update3 when the
            // update checker finds any app, and do nothing when it finds none.
            if (HardwareDetector.isAaserviceInstalled(this)) {
                if (new CommonFuncs().isRunningOnAaServiceV1(this)) {
                    showFragmentWithMessage("FragmentUpgradeInstructions", 0, "update4");
                } else if (checker.hasAnyApp(this)) {
                    // Display the instructions
                    showFragmentWithMessage("FragmentUpgradeInstructions", 0, "update3");
                }
            } else {
                // Here, when AppUpdateChecker.isProductAppInstalled is true, the store listing for
                // this package opens through a market URI. Otherwise the instructions screen opens
                // with update3.
                if (AppUpdateChecker.isProductAppInstalled(this)) {
                    //Open in app store
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ActivityMain.getAppPackageName())));
                } else {
                    showFragmentWithMessage("FragmentUpgradeInstructions", 0, "update3");
                }
            }
        }
        else if (view.getId() == R.id.buttonOkDialogNotification) {
            dismissNotificationDialog();

        } else if (view.getId() == R.id.buttonOkDialogFilterCleanReminder) {
            AppUtils.scheduleRefresh(this);
            dismissFilterCleanDialog();

        } else if (view.getId() == R.id.buttonOkDialogTspAppNeedUpdate) {
            // if the user clicked the do not show again check box, remember that
            if (tspUpdateDialog != null) {
                // The checkbox is read before the dialog is dismissed. Popup state 2 is stored
                // only when it is ticked, and the dialog closes either way.
                CheckBox cb = tspUpdateDialog.findViewById(R.id.dontShowAgainCheckbox);
                if (cb.isChecked()) {
                    AppSettings.setTspUpdatePopupState(this, 2);
                }
            }
            dismissTspUpdateDialog();

        } else if (view.getId() == R.id.buttonOkDialogHueBridgeRemovedNotInWhitelist) {
            dismissHueDialog();
        }
    }

    /**
     * Handles screen orientation changes by rebuilding the main view and showing the current fragment again.
     *
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // stateSaved decides whether the view tree is rebuilt. When it is, setupMainView also sets
        // skipFragmentReplace, so the re-show below replaces the fragment with the same name
        // instead of being dropped. Clearing instantFragmentChange makes scheduleFragment wait 100
        // ms. The stored fragmentMessage is passed again so the screen keeps its text. When state
        // is saved, replaceFragment returns early anyway.
        super.onConfigurationChanged(newConfig);
        if (!stateSaved.get()) {
            setupMainView();
        }
        instantFragmentChange = false;
        showFragmentWithMessage(BaseActivity.statusText.get(), 0, fragmentMessage.get());
    }

    /**
     * Sets up process-wide pieces once per instance: the HTTP client on old API levels, the
     * package name, activityRef, and the services and receivers for devices with aaservice. It
     * also registers the close-app receiver and the notification channel. Screens are not chosen
     * here; that happens in onResumeFragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // created is set before the Play Services check, so it stays true even when onCreate
        // returns early without a layout.
        super.onCreate(savedInstanceState);
        created.set(true);
        Log.d(TAG, "onCreate");

        if (!HardwareDetector.isDemoBuild(this) && !PlayServicesChecker.checkPlayServices(this)) {
            return;
        }
        EmojiCompat.init(new BundledEmojiCompatConfig(this));
        setContentView(R.layout.activity_main);
        // Below API 22 the shared client is rebuilt with TLS 1.2 enabled through enableTls12.
        // Newer versions keep the default client the class was created with.
        if (Build.VERSION.SDK_INT < 22) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            enableTls12(builder);
            httpClient = builder.build();
        }
        packageName.set(getPackageName());
        handler.removeCallbacksAndMessages(null);
        replaceFragment("FragmentLoading", 0);
        // From here on, static runnables and receivers reach this instance through
        // requireInstance. The reference is weak, so on its own it does not keep a destroyed
        // activity in memory.
        activityRef = new WeakReference<>(this);
        if (HardwareDetector.isAaserviceInstalled(this) && !HardwareDetector.isDemoBuild(this)) {
            if (!AppUtils.isVams()) {
                Intent intent = new Intent(this, FirebaseComms.class);
                // From API 26 a service started while the app may be in the background must be
                // started with startForegroundService. That service must then call startForeground
                // soon after, or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            if (!AppUtils.isAnywair()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.MESSAGE_FROM_CB");
                    // From API 34 a receiver of another app's broadcast must be registered
                    // as exported, or registerReceiver throws.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(uartReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(uartReceiver, intentFilter);
                    }

                    // Package broadcasts carry a package: data URI, and a filter without the
                    // package scheme would not match ACTION_PACKAGE_REPLACED.
                    IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
                    intentFilter2.addDataScheme("package");
                    registerReceiver(packageUpgradeReceiver, intentFilter2);
                }
            }
            // VAMS builds copy the stored operation mode into FeatureGate.operationMode when the
            // activity is created.
            if (AppUtils.isVams()) {
                FeatureGate.operationMode.set(AppSettings.getOperationMode(this));
            }
            // The first minute tick fires 60 seconds after creation, and each tick posts the next.
            // Ticks therefore continue through pauses until onDestroy removes them.
            handler.postDelayed(minuteTickRunnable, 60000);

            // For these devices dataReceiver stays registered from creation until onDestroy;
            // onPause leaves it in place.
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
            intentFilter.addAction("com.renrilin.advantage.connectionIssue");
            LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, intentFilter);
        }
        // Registered only when aaservice is installed and aaconfig is not present. onDestroy still
        // tries to unregister it on every device and logs the IllegalArgumentException when it was
        // never registered.
        if (HardwareDetector.isAaserviceInstalled(this) && !HardwareDetector.isAaconfigPresent(this)) {
            IntentFilter intentFilter3 = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, intentFilter3);
        }

        // Any component can end this activity by sending the closeApp action through
        // LocalBroadcastManager, and CloseAppReceiver then calls finish.
        IntentFilter closeAppIntentFilter = new IntentFilter("com.renrilin.advantage.closeApp");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeAppReceiver, closeAppIntentFilter);

        // Creating a channel with an id that already exists does not add a second one, so this can
        // run on every create. sendNotification creates the same channel again before posting.
        if (!AppUtils.isAnywair()) {
            // Create channel to show notifications.
            String channelId = getString(R.string.notification_channel_id_firebase_cloud_messaging);
            String channelName = getString(R.string.notification_channel_id_firebase_cloud_messaging_name);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * Tears down in order: receivers and the weak reference first, then the comm client and queued
     * runnables, then every shared singleton and cache. A later onCreate therefore starts from
     * empty static state. Each unregister is wrapped because Android throws
     * IllegalArgumentException for a receiver that was never registered or was already removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stateSaved.set(true);
        // Devices without aaservice have already unregistered dataReceiver in onPause.
        if (HardwareDetector.isAaserviceInstalled(this)) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }
        unregisterNetworkReceiver();

        // Once this is null, any runnable or receiver that still fires gets null from
        // requireInstance, reports it, and returns without acting.
        activityRef = null;
        stopService(new Intent(this, FirebaseComms.class));

        if (commClient != null) {
            commClient.close();
            commClient = null;
        }
        handler.removeCallbacks(minuteTickRunnable);
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
        // This API check mirrors the one around registration in onCreate. Where those receivers
        // were skipped for other reasons, the catch handles the failed unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                unregisterReceiver(uartReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
            try {
                unregisterReceiver(packageUpgradeReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAppReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }

        if (HardwareDetector.isAaserviceInstalled(this)) {
            SystemDataCache.getInstance(this).unregisterListener(this);
        }

        created.set(false);
        resumable.set(true);
        // Removes every runnable and message still queued on this handler, including the ramp
        // chains and any pending fragment change.
        handler.removeCallbacksAndMessages(null);
        CloudSync.getInstance().stopSync(getApplicationContext());
        // Each shared store, sender, handler and cache is cleared or reset, so none of them
        // carries data from this instance into the next one.
        AppDataStore.clear();
        MasterStore.reset();
        CanSender.clear();
        CanMessageHandler.reset();
        AirconCommandBuilder.clear();
        DeviceCommandHandler.clearInstance();
        SystemDataCache.resetCache();
        CloudSync.release();
        ConfigSaver.release();
        SystemUpdater.clear();
        AlarmSaver.clear();
        ThingSaver.clear();
        RampSaver.clear();
        CommandCache.clear();
        SceneSaver.clear();
        AppSettings.reset();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // set the current intent.
        if (intent != null) {
            // handleLaunchIntent reads getIntent() on the following onResumeFragments. Without
            // storing the new intent, a notification tap that reaches a running instance would be
            // handled with the old extras.
            setIntent(intent);
        }
    }

    /**
     * Everything tied to the visible screen stops here. Dialogs close, the data receiver is
     * dropped where aaservice is absent, and stateSaved blocks transactions. Queued navigation
     * runnables are removed so none fires while paused.
     */
    @Override
    protected void onPause() {
        // Locked here; onResume restores a sensor-based orientation 2 seconds after the activity
        // comes back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        super.onPause();
        Log.d(TAG, "onPause");
        FirebaseComms.logMessage("App paused");

        dismissNotificationDialog();

        dismissFilterCleanDialog();

        dismissTspUpdateDialog();

        dismissHueDialog();

        // On phones the data receiver is dropped, and outside demo mode MasterStore is also reset.
        // Wall tablets keep both across pauses.
        if (!HardwareDetector.isAaserviceInstalled(this) && !HardwareDetector.isDemoBuild(this)) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
            if (!AppUtils.isVams()) {
                stopService(new Intent(this, FirebaseComms.class));
            }
            MasterStore.reset();
        } else if (!HardwareDetector.isAaserviceInstalled(this)) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }
        // From here replaceFragment refuses to commit until onResumeFragments clears the flag.
        stateSaved.set(true);
        stopAll();
        stopTasks();
        stopWifiTask();
        LocalSystemScanner.scanActive.set(false);
        // Only the navigation and startup runnables are removed. The ramp runnables and the minute
        // tick stay queued while the activity is paused.
        handler.removeCallbacks(fragmentChangeRunnable);
        handler.removeCallbacks(resetTransitionRunnable);
        handler.removeCallbacks(startupRunnable);
        handler.removeCallbacks(fragmentCheckRunnable);
        handler.removeCallbacks(lifecycleHelper);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 200 only logs whether the first requested permission was granted, and other
        // codes are ignored. An empty grantResults, which Android delivers when the request is
        // interrupted, counts as not granted.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Can log to disk");
                } else {
                    Log.d(TAG, "Cannot log to disk");

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // On API 29 and above, a device with aaservice must hold overlay permission before
        // anything else runs. Without it, the settings page for this package opens and resume
        // stops here. onResumeFragments returns early for the same reason.
        if (HardwareDetector.isAaserviceInstalled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent drawIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(drawIntent);
                    return;
                }
            }
        }

        // Two seconds after resuming, the lock set in onPause is lifted. Devices without aaservice
        // or aaconfig whose isTablet resource is false follow the sensor in portrait only. All
        // others follow the sensor freely.
        handler.postDelayed(new Runnable() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void run() {
                if (!HardwareDetector.isAaserviceInstalled(ActivityMain.this) && !HardwareDetector.isAaconfigPresent(ActivityMain.this) && !ActivityMain.this.getResources().getBoolean(R.bool.isTablet)) {
                    ActivityMain.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    ActivityMain.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }, 2000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super saves state. From then on replaceFragment returns before committing, so
        // no commit hits the IllegalStateException thrown after state is saved.
        stateSaved.set(true);
    }

    /**
     * Sends the user to the home screen.
     */
    public void goHome() {
        // Opens the launcher in a new task. This activity is only moved to the background, so the
        // normal onPause handling follows.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Tries to resume where we left the UI before the app was backgrounded.
     */
    void resumeScreen() {
        // Picks the screen once system data is in place. The app drawer wins if it was last, VAMS
        // builds then go to FragmentZones, and any one-time start flag for aircon, lights or
        // things setup is next. Each flag is cleared as it is used. Corrections for the aircon
        // screens follow, and finally the remembered screen opens through forwardToMain. Example:
        // last screen FragmentProgramSetTime on a SINGLE_MYAIR system skips the MYAIR_PLUS branch,
        // falls through, and shows FragmentPrograms rather than the time editor.
        String lastFragment = AppSettings.resolveStartFragment(this);
        if (lastFragment.equals("FRAGMENT_TAG_APPS_TAB_PACKAGE")) {
            showFragment("FRAGMENT_TAG_APPS_TAB_PACKAGE", 0);
            return;
        }
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            if (AppUtils.isVams()) {
                showFragment("FragmentZones", 0);
                return;
            }
            if (AppSettings.isAppStartWithAircon(this)) {
                // take the user back to the aircon setup screen
                String airconUid = AppSettings.getLastAirconKey(this);
                // The stored aircon key becomes the selected aircon only when it is non-empty, so
                // the setup screen opens with the key last stored.
                if (airconUid != null && !airconUid.isEmpty()) {
                    store.setSelectedAirconKey(airconUid);
                }
                AppSettings.setAppStartWithAircon(this, false);
                showFragment("FragmentAirconsSetup", 0);
                return;
            } else if (AppSettings.isAppStartWithLights(this)) {
                // take the user back to the lights setup screen
                AppSettings.setAppStartWithLights(this, false);
                showFragment("FragmentLightsSetup", 0);
                return;
            } else if (AppSettings.isAppStartWithThings(this)) {
                // take the user back to the things setup screen
                AppSettings.setAppStartWithThings(this, false);
                showFragment("FragmentThingsSetup", 0);
                return;
            } else if (lastFragment.equals("FragmentAircon") || lastFragment.equals("FragmentZones")
                    || lastFragment.equals("FragmentPrograms") || lastFragment.equals("FragmentProgramSetTime")) {
                // For MYAIR_PLUS outside product group one, the aircon screens resume from the
                // multiple-aircon list.
                if (store.getMyAirType() == MasterStore.AirconType.MYAIR_PLUS && !AppUtils.isProductGroupOne()) {
                    showFragment("FragmentMultipleAircon", 0);
                    return;
                }
            } else if (lastFragment.equals("FragmentMultipleAircon")) {
                // A SINGLE_MYAIR system has no list to show, so a remembered
                // FragmentMultipleAircon becomes FragmentAircon.
                if (store.getMyAirType() == MasterStore.AirconType.SINGLE_MYAIR) {
                    showFragment("FragmentAircon", 0);
                    return;
                }
            }
        }
        if (lastFragment.equals("FragmentProgramSetTime")) {
            showFragment("FragmentPrograms", 0);
        } else if (lastFragment.equals("FragmentMultipleAircon") && AppUtils.isProductGroupOne()) {
            showFragment("FragmentAircon", 0);
        } else {
            AppUtils.forwardToMain(this, lastFragment, 0);
        }
    }

    /**
     * Same pattern as the other dialogs: only its OK button, handled in onClick, closes it.
     */
    void showHueDialog() {
        hueBridgeDialog = new Dialog(this);
        hueBridgeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hueBridgeDialog.setContentView(R.layout.dialog_hue_bridge_removed_not_in_whitelist);
        hueBridgeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        hueBridgeDialog.findViewById(R.id.buttonOkDialogHueBridgeRemovedNotInWhitelist).setOnClickListener(this);
        hueBridgeDialog.setCanceledOnTouchOutside(false);
        hueBridgeDialog.show();
    }

    /**
     * Restarts the V2 ramp chain from now, removing any queued tick first so two chains never run
     * together. Short of the next onResumeFragments, this is the only way to resume ticking after
     * a tick returned false. It reuses the runnable created in onResumeFragments.
     */
    public void rescheduleRamping() {
        handler.removeCallbacks(lightsRampV2Runnable);
        handler.postDelayed(lightsRampV2Runnable, RampV2Config.periodMs / RampV2Config.divisor);
    }

    /**
     * Debounces navigation: the single FragmentChangeRunnable is removed, reconfigured and
     * reposted, so only the last request in a burst runs. The first request after a quiet spell is
     * posted with no delay. Each request clears instantFragmentChange, and ResetTransitionRunnable
     * sets it back 100 ms after the latest request. Example: showFragment(A) then showFragment(B)
     * in the same main-thread turn posts A at 0 ms, then cancels it and posts B at 100 ms, so only
     * B appears.
     */
    private void scheduleFragment(String fragmentName, int animation) {
        // A request for any other screen clears that screen's pending flag. Asking for the same
        // screen again leaves the flag as it is.
        if (!fragmentName.equals("FragmentMultipleAircon")) {
            // ensure dialog will be created on the next showing of a FragmentMultipleAircon
            multipleAirconPending.set(false);
        }
        if (!fragmentName.equals("FragmentLightsAlarmSetTime")) {
            // ensure dialog will be created on the next showing of a FragmentLightsAlarmSetTime
            lightsAlarmPending.set(false);
        }
        if (!fragmentName.equals("FragmentSceneSetTime") && !fragmentName.equals("FragmentSceneSetTimePhone")) {
            // ensure dialog will be created on the next showing of a FragmentSceneSetTime or FragmentSceneSetTimePhone
            sceneSetTimePending.set(false);
        }
        if (!fragmentName.equals("FragmentMonitorEdit") && !fragmentName.equals("FragmentMonitorEditPhone")) {
            // ensure dialog will be created on the next showing of a FragmentMonitorEdit
            monitorEditPending.set(false);
        }
        handler.removeCallbacks(fragmentChangeRunnable);
        fragmentChangeRunnable.configure(fragmentName, animation);
        if (!instantFragmentChange) {
            handler.postDelayed(fragmentChangeRunnable, 100);
        } else {
            handler.postDelayed(fragmentChangeRunnable, 0);
        }
        // turn off instant fragment change, and reset back after 100ms
        handler.removeCallbacks(resetTransitionRunnable);
        handler.postDelayed(resetTransitionRunnable, 100);
        instantFragmentChange = false;
    }

    /**
     * Called when we need to replace the main_view fragment with a new one, also updates the
     * HeaderFragment. Records the screen transition in Firebase Analytics using the
     * fragmentName
     *
     * @param fragmentName the name of the new fragment
     * @param animation    optional resource id of animation, or 0 for no animation
     */
    private void replaceFragment(String fragmentName, int animation) {
        // write screen name to the log
        LogWriter.getInstance().writeLog("screenz", fragmentName);
        handler.removeCallbacks(fragmentChangeRunnable);
        // A request for the screen already named in statusText is dropped, unless setupMainView
        // has just emptied main_view and set skipFragmentReplace. The screenz log entry is written
        // first, even for dropped requests.
        if (BaseActivity.statusText.get().equals(fragmentName) && !skipFragmentReplace) {
            // We are going to the fragment that's already in view.
            Log.d(TAG, "Have been asked to replace the current active fragment - doing nothing. " + fragmentName);
            return;
        }
        // Do not show multicircuit screen for ZONE10E - only the zone screen
        if (fragmentName.equals("FragmentAircon") && ActivityMain.getAppPackageName().contains("zone10")) {
            Log.d(TAG, "Have been asked to replace current fragment with " + fragmentName + ", but we are ZONE10E - doing nothing");
            return;
        }
        // reset skip replace
        skipFragmentReplace = false;

        if (ActivityMain.stateSaved.get()) {
            Log.d(TAG, "Trying to change a fragment after bundle saved has been called");
            return;
        }
        Log.d(TAG, "Changing to : " + fragmentName);
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An existing fragment with this tag is reused; otherwise the switch builds one. Several
        // names share a class: FragmentPrograms, FragmentLightsScenes and FragmentThingsScenes all
        // build LightsScenesFragment. Both summaries build ThingsSummaryFragment2, and the three
        // monitor names build MonitorListFragment. The tag and statusText are the only difference
        // this method makes between those screens.
        fragment = fragmentManager.findFragmentByTag(fragmentName);
        if (fragment == null) {
            switch (fragmentName) {
                // Aircon
                case "FragmentAircon":
                    fragment = new AirconFragment();
                    break;
                case "FragmentPrograms":
                    fragment = new LightsScenesFragment();
                    break;
                case "FragmentAirconHelp":
                    fragment = new AirconHelpProvider();
                    break;
                case "FragmentActivation":
                    fragment = new ActivationFragment();
                    break;
                case "FragmentProgramSetTime":
                    fragment = new ProgramTimesFragment();
                    break;
                case "FragmentProgramSetDays":
                    fragment = new ProgramDaysFragment();
                    break;

                // LIGHTS
                case "FragmentLights":
                    fragment = new LightsFragment();
                    break;
                case "FragmentLightsSummary":
                    fragment = new ThingsSummaryFragment2();
                    break;
                case "FragmentLightsHelp":
                    fragment = new LightsHelpFragment();
                    break;
                case "FragmentLightsWizard":
                    fragment = new LightsWizardFragment();
                    break;
                case "FragmentLightsSetup":
                    fragment = new LightsSetupFragment();
                    break;
                case "FragmentLightsScenes":
                    fragment = new LightsScenesFragment();
                    break;
                case "FragmentLightsRenameLight":
                    fragment = new LightsRenameFragment();
                    break;
                case "FragmentLightsGroupsRename":
                    fragment = new ManageLightGroupsFragment();
                    break;
                case "FragmentSceneSetTime":
                    fragment = new SceneEditFragment();
                    break;
                case "FragmentSceneSetTimePhone":
                    fragment = new SceneTimesFragment();
                    break;
                case "FragmentLightsAlarmSetTime":
                    fragment = new LightAlarmEditFragment();
                    break;
                case "FragmentSceneSetLocation":
                case "FragmentSetLocation":
                    fragment = new SetLocationFragment();
                    break;
                // AIRCONS
                case "FragmentAirconsSetup":
                    fragment = new AirconSetupFragment();
                    break;
                case "FragmentZoneRenameAndSetupSensor":
                    fragment = new ZoneSensorPairingFragment();
                    break;
                case "FragmentZones":
                    fragment = new ZonesFragment();
                    break;
                case "FragmentZoneSetup":
                    fragment = new ZoneSetupFragment();
                    break;
                case "FragmentRenameAircon":
                    fragment = new RenameAirconFragment();
                    break;
                case "FragmentMultipleAircon":
                    fragment = new MultipleAirconFragment();
                    break;
                // ADVANCED SCREENS
                case "FragmentAdvanced":
                    fragment = new AdvancedInfoFragment();
                    break;
                case "FragmentAdvancedSetup":
                    fragment = new AdvancedSetupFragment();
                    break;
                case "FragmentRenameSystem":
                    fragment = new RenameSystemFragment();
                    break;
                case "FragmentGoogleHome":
                    fragment = new AccountLinkingFragment();
                    break;
                case "FragmentSetupHueSensors":
                    fragment = new HueSetupFragment();
                    break;
                case "FragmentRemoteAccessLog":
                    fragment = new RemoteAccessLogFragment();
                    break;
                case "FragmentRemoteAccess":
                    fragment = new RemoteAccessFragment();
                    break;
                // THINGS
                case "FragmentThingsSummary":
                    fragment = new ThingsSummaryFragment2();
                    break;
                case "FragmentThings":
                    fragment = new ThingsSummaryFragment();
                    break;
                case "FragmentThingsScenes":
                    fragment = new LightsScenesFragment();
                    break;
                case "FragmentThingsSetup":
                    fragment = new ThingsSetupFragment();
                    break;
                case "FragmentThingsGroupsRename":
                    fragment = new ThingGroupsFragment();
                    break;
                case "FragmentThingsRename":
                    fragment = new ThingsRenameFragment();
                    break;
                case "FragmentThingsRenameSingleThing":
                    fragment = new ThingRenameFragment();
                    break;
                case "FragmentThingsHelp":
                    fragment = new ThingsHelpFragment();
                    break;
                case "FRAGMENT_TAG_APPS_TAB_PACKAGE":
                    fragment = new AppDrawerPagerFragment();
                    break;
                case "FragmentStatusInfo":
                    fragment = new StatusInfoFragment();
                    break;
                case "FragmentPostLoading":
                    fragment = new StatusFragment();
                    break;
                case "FragmentMultipleSystems":
                    fragment = new SystemListFragment();
                    break;
                case "FragmentUpdateScreen":
                    fragment = new UpgradeFragment();
                    break;
                case "FragmentUpgradeInstructions":
                    // provide a fragment to show instructions on how to upgrade
                    fragment = new HelpFragment();
                    break;
                case "FragmentInCompatible":
                    fragment = new IncompatibleFragment();
                    break;
                case "FragmentUpdateWallScreen":
                    fragment = new TspUpgradeFragment();
                    break;
                case "FragmentLoading":
                    fragment = new LoadingFragment();
                    break;
                case "FragmentPreloading":
                    fragment = new LoadingFragment2();
                    break;
                case "FragmentAA4Error":
                    fragment = new NoTemperaturesFragment();
                    break;
                // Fragments on technicians side.
                case "FragmentTechSetupPassword":
                    fragment = new DealerPasswordFragment();
                    break;
                case "FragmentTechSetupDealerPin":
                    fragment = new DealerPinFragment();
                    break;
                case "FragmentTechSetupDealerPhone":
                    fragment = new DealerPhoneFragment();
                    break;
                case "FragmentTechSetupLaunch":
                    fragment = new TechSetupLaunchFragment();
                    break;
                case "FragmentTechSetupActivationCode":
                    fragment = new ActivationCodeFragment();
                    break;
                case "FragmentTechSetupDMDimOffset":
                    fragment = new DimOffsetFragment();
                    break;

                // fragments for monitors
                case "FragmentThingsMonitors":
                case "FragmentAirconMonitors":
                case "FragmentLightsMonitors":
                    fragment = new MonitorListFragment();
                    break;
                case "FragmentAutoActionEdit":
                    fragment = new ActionEditFragment();
                    break;
                case "FragmentMonitorEdit":
                    fragment = new MonitorEditFragment();
                    break;
                case "FragmentMonitorEditPhone":
                    fragment = new MonitorEditFragment2();
                    break;
                // An unknown name leaves fragment null, so nothing below runs and statusText still
                // names the old screen.
                default:
                    Log.d(TAG, "Trying to go to a fragment that doesn't exist yet - " + fragmentName);
                    break;
            }
        }
        if (fragment != null) {
            // statusText is set before the commit, so fragment callbacks run during
            // executePendingTransactions below already see the new name.
            BaseActivity.statusText.set(fragmentName);
            AppSettings.saveLastViewedFragment(this, fragmentName);
            if (stateSaved.get()) {
                return;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animation != 0) {
                // Only an exit animation is set (enter is 0), so the outgoing screen animates
                // while the new one appears at once. With animation 0, neither animates.
                transaction.setCustomAnimations(0, animation);
            }
            AppDrawerPagerFragment appDrawerPagerFragment = (AppDrawerPagerFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_APPS_TAB_PACKAGE");
            if (appDrawerPagerFragment != null) {
                appDrawerPagerFragment.hideHeader();
            }

            // Every replacement is added to the back stack, but onBackPressed never pops it.
            // setupMainView clears the whole stack on the next resume.
            transaction.replace(R.id.main_view, fragment, fragmentName);
            transaction.addToBackStack(null);
            transaction.commit();
            // Executing now means the header update below, and any later findFragmentByTag, see
            // the new fragment in place.
            getSupportFragmentManager().executePendingTransactions();
            HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentByTag("FragmentHeader");
            if (headerFragment != null) {
                headerFragment.updateForScreen(fragmentName);
            } else {
                Log.d(TAG, "FragmentHeader is null in replaceFragment");
            }
            // update Firebase Analytics
            if (!stateSaved.get()) {
                // Logs a view_item event with the screen name as content_id and a content_type
                // chosen by isAaserviceInstalled.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                if (HardwareDetector.isAaserviceInstalled(this)) {
                    Bundle params = new Bundle();
                    params.putString("content_name", "Screen Name");
                    params.putString("content_type", "Tablet on Wall");
                    params.putString("content_id", fragmentName);
                    mFirebaseAnalytics.logEvent("view_item", params);
                } else {
                    Bundle params = new Bundle();
                    params.putString("content_name", "Screen Name");
                    params.putString("content_type", "Phone");
                    params.putString("content_id", fragmentName);
                    mFirebaseAnalytics.logEvent("view_item", params);
                }
            }
        }
    }

    /**
     * Callback for when preloading ends. Storing state 4 stops onResumeFragments from choosing
     * FragmentPreloading again, and then the normal launch handling runs.
     */
    @Override
    public void notifyActivity() {
        AppSettings.setPreLoadingScreenState(this, 4);
        handleLaunchIntent();
    }

    /**
     * Returns the current ActivityMain instance
     *
     * @param report set to true to report if the ActivityMain is null
     * @return the ActivityMain instance, or null if there is none
     */
    public static ActivityMain getInstance(boolean report) {
        // Reports two null cases separately: no reference set, or cleared by onDestroy, versus a
        // reference whose activity is gone. Null is returned either way.
        if (activityRef == null) {
            if (report) {
                AppUtils.reportException(new NullPointerException("activityMainWeakReference is null"));
            }
            return null;
        }
        ActivityMain activity = activityRef.get();
        if (activity == null && report) {
            AppUtils.reportException(new NullPointerException("activityMain is null"));
        }
        return activity;
    }

    /**
     * Method that is called when the instance wants to show a fragment with a message
     */
    public void showFragmentWithMessage(String fragmentName, int animation, String message) {
        // fragmentMessage is one static slot. If two requests are scheduled before the runnable
        // runs, only the message of the last one is left for the screen.
        fragmentMessage.set(message);
        scheduleFragment(fragmentName, animation);
    }

    /**
     * Method that is called when the instance wants to show a fragment
     */
    public void showFragment(String fragmentName, int animation) {
        // Clearing the message stops a screen shown without one from seeing text left by an
        // earlier showFragmentWithMessage.
        fragmentMessage.set("");
        scheduleFragment(fragmentName, animation);
    }

    /**
     * Method that is called when a fragment needs to call the HeaderFragment and ask it to display the passed String as a Snackbar
     *
     * @param message the message to show
     */
    public void showSnackBar(String message) {
        // Snackbars are drawn by the header fragment. When it is not attached, the message is
        // dropped and only a log line is written.
        FragmentManager fManager = getSupportFragmentManager();
        HeaderFragment headerFragment = (HeaderFragment) fManager.findFragmentByTag("FragmentHeader");
        if (headerFragment != null) {
            headerFragment.showSnackbar(message);
        } else {
            Log.d(TAG, "FragmentHeader is null in displayCustomSnackBar");
        }
    }

    /**
     * Method that is called when a fragment needs to call the HeaderFragment and ask it to display an update
     *
     * @param updateMessage a data object containing the update message
     */
    public void showUpdateSnackBar(UpdateMessage updateMessage) {
        FragmentManager fManager = getSupportFragmentManager();
        HeaderFragment headerFragment = (HeaderFragment) fManager.findFragmentByTag("FragmentHeader");
        if (headerFragment != null) {
            headerFragment.showUpdateBanner(updateMessage);
        } else {
            Log.d(TAG, "displayupdateSnackBar - FragmentHeader is null");
        }
    }

    /**
     * Displays a dialog to the user with the message passed in.
     *
     * @param title       the title of the message
     * @param message     the body of the message
     * @param number      optional phone number to offer a call button for
     */
    private void showNotificationDialog(String title, String message, final String number) {
        // Builds a dialog that only its OK button closes, routed through onClick, with the title
        // and message set as given.
        notificationDialog = new Dialog(this);
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setContentView(R.layout.dialog_notification_message);
        notificationDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        notificationDialog.findViewById(R.id.buttonOkDialogNotification).setOnClickListener(this);
        TextView titleBox = notificationDialog.findViewById(R.id.dialog_title);
        titleBox.setText(title);

        TextView messageBox = notificationDialog.findViewById(R.id.dialog_message);
        messageBox.setText(message);

        Button callButton = notificationDialog.findViewById(R.id.buttonCallDialogNotification);
        callButton.setVisibility(View.GONE);

        // The call button starts hidden. It is shown only when a number is given and the device
        // reports FEATURE_TELEPHONY, so a null or empty number keeps it hidden on any device.
        if (number != null && !number.isEmpty()) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // Device is a phone, assume that they want to call the number
                callButton.setVisibility(View.VISIBLE);
                callButton.setText("call " + number);
                callButton.setVisibility(View.VISIBLE);
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.dialNumber(number);
                    }
                });
            }
        }

        notificationDialog.setCanceledOnTouchOutside(false);
        notificationDialog.show();
    }

    /**
     * @param demoSystem true if a notification message was shown to the user. False otherwise
     */
    private void applySystemLayout(boolean demoSystem) {
        // Loads one demo system, optionally adjusts it, and then picks the screen in this order:
        // the things tab, the multiple-aircon list for more than one aircon, a single aircon
        // screen, and lights otherwise. Example: drawThingsTab false, hasAircons true and two
        // aircons shows FragmentMultipleAircon. With one aircon, a zone10 or VAMS build shows
        // FragmentZones rather than FragmentAircon.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();

            // The stored demo mode state selects one loader call. A value outside 0 to 12 matches
            // no case, so nothing is loaded and MasterStore keeps what it had.
            switch (AppSettings.getDemoModeState(this)) {
                case 0:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true, true, false);
                    break;
                case 1:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true, false, false);
                    break;
                case 2:
                    DemoSystemLoader.loadDemoSystem(this, false, false, false, true, false);
                    break;
                case 3:
                    DemoSystemLoader.loadDemoSystem(this, true, false, true, true, false);
                    break;
                case 4:
                    DemoSystemLoader.loadDemoSystem(this, true, false, true, false, false);
                    break;
                case 5:
                    DemoSystemLoader.loadDemoSystem(this, false, true, true, false, false);
                    break;
                case 6:
                    // States 6 and 7 use the zone10e loader and then force hasAircons true and
                    // hasLights false on the loaded system.
                    DemoSystemLoader.loadZone10eDemoSystem(this, false);
                    store.masterData.system.hasAircons = true;
                    store.masterData.system.hasLights = false;
                    break;
                case 7:
                    DemoSystemLoader.loadZone10eDemoSystem(this, true);
                    store.masterData.system.hasAircons = true;
                    store.masterData.system.hasLights = false;
                    break;
                case 8:
                    DemoSystemLoader.loadDemoSystem(this, false, false, false, false, true);
                    break;
                case 9:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true, false, true);
                    break;
                case 10:
                    DemoSystemLoader.loadDemoSystem(this, false, false, false, true, true);
                    break;
                case 11:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true, true, true);
                    break;
                case 12:
                    DemoSystemLoader.loadDemoSystem(this, true, false, true, true, true);
                    break;
            }
            if (demoSystem) {
                // A copy built with update(store.masterData, null) is changed and then applied
                // through applyMasterData, so the change goes through the store's normal update
                // path. The group and thing change only if the demo data contains those ids.
                MasterData masterData = new MasterData();
                masterData.update(store.masterData, null);
                ThingGroup group = masterData.myThings.groups.get("m92399");
                if (group != null) {
                    group.state = ThingState.on;
                }
                ThingData thing = masterData.myThings.things.get("8500002");
                if (thing != null) {
                    thing.value = 100;
                }
                store.applyMasterData(this, masterData, false);
            }
            // show correct screen
            if (store.masterData.system.drawThingsTab) {
                // show things screen
                showFragment("FragmentThingsSummary", 0);
            } else if (store.masterData.system.hasAircons && store.masterData.aircons.size() > 1) {
                showFragment("FragmentMultipleAircon", 0);
            } else if (store.masterData.system.hasAircons) {
                // on ZONE10E, we cannot go to multiple aircons screen, just
                // to first aircon
                if (ActivityMain.getAppPackageName().contains("zone10") || AppUtils.isVams()) {
                    showFragment("FragmentZones", 0);
                } else {
                    showFragment("FragmentAircon", 0);
                }
            } else {
                // show lights screen
                showFragment("FragmentLights", 0);
            }
        }
    }

    /**
     * Loads the given system data and shows the matching screen.
     */
    public void useDevice(MasterData masterData) {
        // Applies one system's data and then decides what to show. The order is: version gate,
        // cache, store update and aircon overrides, preloading and compatibility checks, appState
        // and activation, clearing the queue, then update screens, resumeScreen and reminders. A
        // return at any step skips all later ones; for example, an incompatible system type stops
        // before appState is set or the queue is cleared. The pending FragmentCheckRunnable is
        // cancelled first.
        handler.removeCallbacks(fragmentCheckRunnable);
        Log.d(TAG, "useDevice called");
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            AppUpdateChecker checker = AppUpdateChecker.getInstance(this);
            // A myair5 package whose system fails the major-version check goes to
            // FragmentUpdateWallScreen with argument json, and nothing is applied. Other packages
            // continue even when the check fails.
            if (!checker.isMajorVersionSupported(this, masterData)) {
                if (getAppPackageName().contains("myair5")) {
                    AppUtils.forwardToMain(this, "FragmentUpdateWallScreen", 0, "json");
                    return;
                }
            }
            // The data is cached, unless AppSettings disables caching, before applyMasterData
            // updates the store.
            if (!AppSettings.isDataCacheDisabled(this)) {
                SystemDataCache.getInstance(this).storeSystemData(this, masterData);
            }

            Log.d(TAG, "updateLocalStoreAndBroadcast in useDevice");
            store.applyMasterData(this, masterData, false);
            AirconSupport.getCurrentAirconId();
            // Only the first aircon by key is adjusted. Each override is a new AirconData holding
            // just the uid and the changed fields, pushed through pushAircon. zone10 builds force
            // cool mode and clear any fresh-air status. An aircon for which
            // AirconSupport.needsPowerOn is true is switched on.
            if (masterData.aircons.size() > 0) {
                AirconData aircon = masterData.aircons.get(masterData.aircons.firstKey());
                if (aircon != null && aircon.info.uid != null) {
                    if (ActivityMain.getAppPackageName().contains("zone10")) {
                        AirconData override = new AirconData(aircon.info.uid);
                        override.info.mode = ClimateMode.cool;
                        if (aircon.info.freshAirStatus != AirconData.FreshAirStatus.none) {
                            override.info.freshAirStatus = AirconData.FreshAirStatus.none;
                        }
                        store.pushAircon(this, override);
                    }
                    // Turn the system on if needed
                    if (AirconSupport.needsPowerOn(aircon)) {
                        AirconData override = new AirconData(aircon.info.uid);
                        override.info.state = SwitchState.on;
                        store.pushAircon(this, override);
                    }
                }
            }

            // While the preloading screen is up, the data is stored but no screen, appState or
            // activation step runs. notifyActivity later continues through handleLaunchIntent.
            if (BaseActivity.statusText.get().equals("FragmentPreloading")) {
                // If we are showing the preloading screen, nothing to do in here
                Log.d(TAG, "Showing FRAGMENT_TAG_PRELOADING, do not go in now");
                return;
            }

            // Without a system type the compatibility checks cannot run, so the method stops after
            // storing the data.
            if (store.getSysType() == null) {
                Log.d(TAG, "null aircon type in useDevice!!!");
                return;
            }
            Log.d(TAG, "SYSTEM_TYPE: " + store.getSysType());
            // Each package-name substring needs its own system-type substring. They are checked in
            // this order, and the first matching package decides. For example, a package
            // containing ezone with system type MyAir5 sets incompatibleSystem and shows
            // FragmentInCompatible. myair5 also rejects legacy devices, and the listed
            // tspErrorCode values are rejected for every package.
            if (getAppPackageName().contains("vams") && !store.getSysType().contains("vams")) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            } else if (getAppPackageName().contains("anywair") && !store.getSysType().contains("anywAiR")) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            } else if (getAppPackageName().contains("ezone") && !store.getSysType().contains("e-zone")) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            } else if (getAppPackageName().contains("zone10") && !store.getSysType().contains("zone10")) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            } else if (getAppPackageName().contains("myair4") && !store.getSysType().contains("MyAir4")) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            } else if (getAppPackageName().contains("myair5") && (!store.getSysType().contains("MyAir5") || DeviceType.isLegacyDevice())) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            } else if (store.masterData.system.tspErrorCode != null &&
                    (store.masterData.system.tspErrorCode.equals(TspErrorCode.AA123)
                            || store.masterData.system.tspErrorCode.equals(TspErrorCode.AA124)
                            || store.masterData.system.tspErrorCode.equals(TspErrorCode.AA125)
                            || store.masterData.system.tspErrorCode.equals(TspErrorCode.AA126)
                            || store.masterData.system.tspErrorCode.equals(TspErrorCode.AA127)
                            || store.masterData.system.tspErrorCode.equals(TspErrorCode.AA128)
                            || store.masterData.system.tspErrorCode.equals(TspErrorCode.AA129))) {
                incompatibleSystem.set(true);
                showFragment("FragmentInCompatible", 0);
                return;
            }
        }

        // With aaservice and invalid tracking data, appState becomes 3 and a setAllZoneSensorData
        // request is sent; otherwise appState becomes 1. MinuteTickRunnable skips its backup
        // request while appState is 3.
        if (HardwareDetector.isAaserviceInstalled(this) && !DeviceType.isTrackingValid(this)) {
            // push local tracking data
            Log.d(TAG, "Old tracking data here");
            MasterStore.appState.set(3);
            AppUtils.sendRequest(this, "setAllZoneSensorData", "");
        } else {
            MasterStore.appState.set(1);
        }
        sendBroadcast(hideUiIntent);

        // Its result is not used here; the method goes on whether or not the activation screen was
        // requested.
        checkActivation();

        synchronized (MasterStore.class) {
            // After the queue is cleared, FragmentCheckRunnable and tryLoadPendingSystem find no
            // waiting system until new data arrives.
            MasterStore.getInstance().airconUpdater.clear();
        }

        // Demo builds stop here, before polling, update and reminder handling.
        if (AppUtils.isDemo()) {
            return;
        }

        // Devices without aaservice switch from polling to the Wi-Fi task once a system is in use.
        if (!HardwareDetector.isAaserviceInstalled(this)) {
            stopPolling();
            startWifiTask(this);
        }

        // With aaservice, when the checker finds any app and aaconfig is absent,
        // FragmentUpdateScreen replaces the normal screen, except while preloading. Other devices
        // go to FragmentUpdateWallScreen with argument app when the system reports needsUpdate.
        if (HardwareDetector.isAaserviceInstalled(this)) {
            if (AppUpdateChecker.getInstance(this).hasAnyApp(this) && !HardwareDetector.isAaconfigPresent(this)) {
                if (!BaseActivity.statusText.get().equals("FragmentPreloading")) {
                    AppUtils.forwardToMain(this, "FragmentUpdateScreen", 0);
                    return;
                }
            }
        } else {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                if (store.masterData.system.needsUpdate != null && store.masterData.system.needsUpdate) {
                    AppUtils.forwardToMain(this, "FragmentUpdateWallScreen", 0, "app");
                    return;
                }
            }
        }
        // Picks the normal screen. The update and reminder steps below run after it, so a screen
        // they request can take its place.
        resumeScreen();

        AppUpdateChecker checker = AppUpdateChecker.getInstance(this);
        AppUpdateChecker.UpdateStatus updateStatus = checker.getUpdateStatus(this, masterData);
        UpdateMessage updateMessage = checker.getUpdateInfo(updateStatus);
        // A required update opens the blocking dialog, and an optional one shows a banner in the
        // header. Other statuses, or a null message, show nothing.
        if (updateStatus == AppUpdateChecker.UpdateStatus.TSP_APP_NEED_UPDATE || updateStatus == AppUpdateChecker.UpdateStatus.PHONE_APP_NEED_UPDATE) {
            if (updateMessage != null) {
                showTspUpdateDialog(updateMessage);
            }
        } else if (updateStatus == AppUpdateChecker.UpdateStatus.PHONE_APP_UPDATE_AVAILABLE || updateStatus == AppUpdateChecker.UpdateStatus.TSP_APP_UPDATE_AVAILABLE) {
            if (updateMessage != null) {
                showUpdateSnackBar(updateMessage);
            }
        }

        // Filter-clean reminders apply to devices with aaservice and aircons, and only from a
        // fixed calendar date on. A stored time of 0 leads to scheduleRefresh. Once the current
        // time reaches the stored time, the dialog opens and FragmentAirconsSetup is requested.
        // That request is posted after resumeScreen's, so if resumeScreen used showFragment, the
        // debounce replaces its pending change and the setup screen ends up behind the dialog.
        if (HardwareDetector.isAaserviceInstalled(this)) {
            if (masterData.system.hasAircons != null && masterData.system.hasAircons) {
                Calendar filterCleanActivatedAfter = Calendar.getInstance();
                filterCleanActivatedAfter.set(2019, 1, 1);
                long now = System.currentTimeMillis();
                if (now >= filterCleanActivatedAfter.getTimeInMillis()) {
                    long databaseFilterCleanTime = AppSettings.getNextFilterCleanReminder(this);
                    if (databaseFilterCleanTime == 0L) {
                        AppUtils.scheduleRefresh(this);
                    } else {
                        if (now >= databaseFilterCleanTime) {
                            // handle scheduled filter clean reminders
                            showFilterCleanDialog();
                            // we want to display it behind the dialog
                            showFragment("FragmentAirconsSetup", 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog asking the user to update the app.
     *
     * @param updateMessage the UpdateMessage to show to the user
     */
    public void showTspUpdateDialog(UpdateMessage updateMessage) {
        // Only one dialog is kept: while one is showing, another call does nothing, even with a
        // different message.
        if (tspUpdateDialog != null && tspUpdateDialog.isShowing()) {
            // Already showing
        } else {
            tspUpdateDialog = new Dialog(this);
            tspUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tspUpdateDialog.setContentView(R.layout.dialog_tsp_app_need_update);
            tspUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            Button okButton = tspUpdateDialog.findViewById(R.id.buttonOkDialogTspAppNeedUpdate);
            okButton.setOnClickListener(this);
            Button storeButton = tspUpdateDialog.findViewById(R.id.buttonAppStoreDialogTspAppNeedUpdate);
            // The store button appears only when showAppStoreButton is true and a non-empty URL is
            // given. Otherwise it is hidden and the OK button text is set from okString.
            if (updateMessage.showAppStoreButton != null && updateMessage.showAppStoreButton && updateMessage.androidAppStoreUrl != null && !updateMessage.androidAppStoreUrl.isEmpty()) {
                storeButton.setVisibility(View.VISIBLE);
                final String storeUrl = updateMessage.androidAppStoreUrl;
                storeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(storeUrl));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            } else {
                storeButton.setVisibility(View.GONE);
                okButton.setText(getString(R.string.okString));
            }
            TextView messageBox = tspUpdateDialog.findViewById(R.id.dialog_message);
            messageBox.setText(updateMessage.message);
            // A link is added only when both the link text and its URL are non-empty.
            if (updateMessage.linkText != null && !updateMessage.linkText.isEmpty()
                    && updateMessage.linkTextUrl != null && !updateMessage.linkTextUrl.isEmpty()) {
                final String url = updateMessage.linkTextUrl;
                Linkify.TransformFilter filter = new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher matcher, String s) {
                        return url;
                    }
                };
                // linkText is matched as literal text. The filter ignores the match, so every
                // match links to the same URL.
                Pattern pattern = Pattern.compile(Pattern.quote(updateMessage.linkText));
                Linkify.addLinks(messageBox, pattern, null, null, filter);
            }
            tspUpdateDialog.setCanceledOnTouchOutside(false);
            tspUpdateDialog.show();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param tag   String identifying this notification from others
     * @param id    used ID for notification
     * @param title FCM message title.
     * @param body  FCM message body.
     */
    public void sendNotification(String tag, int id, String title, String body) {

        // A tap on the notification reopens this activity with the title and body as extras. With
        // CLEAR_TOP and SINGLE_TOP, a running instance receives them through onNewIntent, which
        // stores the intent. The next onResumeFragments then shows them in handleLaunchIntent's
        // dialog.
        final String channelId = getString(R.string.notification_channel_id_firebase_cloud_messaging);
        final String channelName = getString(R.string.notification_channel_id_firebase_cloud_messaging_name);
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent intent = new Intent(this, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notificationMessage", body);
            intent.putExtra("notificationTitle", title);

            // The id is also the request code, so notifications with different ids keep separate
            // pending intents; each can be used once. FLAG_IMMUTABLE: API 31+ targets throw
            // without a mutability flag.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(body);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(alarmSound);
            notificationBuilder.setContentIntent(pendingIntent);

            // The channel is created again before posting, so the notification has its channel on
            // API 26 and above even where onCreate skipped the channel for anywair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel
                        (new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            // A later call with the same tag and id replaces this notification instead of adding
            // another.
            notificationManager.notify(tag, id, notificationBuilder.build());
        }
    }

    /**
     * Enables TLS 1.2 on the client for API levels 16 to 21
     */
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client) {
        // Acts only from API 16 to 21 and returns the builder it was given. The spec list puts a
        // modern spec limited to TLS 1.2 first, then the compatible spec. CLEARTEXT is included
        // because OkHttp refuses plain http URLs when no cleartext spec is listed. Any failure is
        // logged, and the builder is returned with whatever was set before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments select the platform's default key managers, trust managers and
                // source of randomness.
                sc.init(null, null, null);
                client.sslSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(specs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }
        return client;
    }

    /**
     * Maps swipes to neighbouring screens in a ring for each section; a screen with no case
     * ignores the swipe. In the things section with things or sensors present, onNext goes
     * summary, things, scenes, monitors, setup and back to summary, and onPrevious goes the other
     * way. Without them, the ring is summary, scenes, monitors. Being static, it reaches the
     * activity through requireInstance.
     */
    private static class SwipeListener implements SwipeView.PageChangeListener {
        @Override
        public void onPrevious() {
            ActivityMain activity = requireInstance();
            if (activity == null) {
                return;
            }
            switch (BaseActivity.statusText.get()) {
                case "FragmentLightsSummary":
                    activity.showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                    break;
                case "FragmentLightsSetup":
                    synchronized (MasterStore.class) {
                        if (MasterStore.getInstance().masterData.system.drawThingsTab) {
                            activity.showFragment("FragmentLights", R.anim.slide_out_right);
                        } else {
                            activity.showFragment("FragmentLightsMonitors", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentLightsMonitors":
                    activity.showFragment("FragmentLightsScenes", R.anim.slide_out_right);
                    break;
                case "FragmentLightsScenes":
                    activity.showFragment("FragmentLights", R.anim.slide_out_right);
                    break;
                case "FragmentLights":
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        if (!store.masterData.system.hasAircons && !store.masterData.system.drawThingsTab && store.masterData.system.drawLightsTab) {
                            activity.showFragment("FragmentLightsSummary", R.anim.slide_out_right);
                        } else {
                            activity.showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentThings":
                    // go to things summary screen
                    activity.showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                    break;
                case "FragmentThingsSummary":
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        // && binds tighter than ||, so this reads as (things flag set and at least
                        // one thing) or (sensors flag set and at least one sensor); either one is
                        // enough.
                        if (store.masterData.system.hasThings != null && store.masterData.system.hasThings
                                && store.masterData.myThings.things.size() > 0 || store.masterData.system.hasSensors != null
                                && store.masterData.system.hasSensors && store.masterData.mySensors.sensors.size() > 0) {
                            activity.showFragment("FragmentThingsSetup", R.anim.slide_out_right);
                        } else {
                            activity.showFragment("FragmentThingsScenes", R.anim.slide_out_right);
                        }
                        break;
                    }
                case "FragmentThingsScenes":
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        if (store.masterData.system.hasThings != null && store.masterData.system.hasThings
                                && store.masterData.myThings.things.size() > 0 || store.masterData.system.hasSensors != null
                                && store.masterData.system.hasSensors && store.masterData.mySensors.sensors.size() > 0) {
                            activity.showFragment("FragmentThings", R.anim.slide_out_right);
                        } else {
                            activity.showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                        }
                        break;
                    }
                case "FragmentThingsMonitors":
                    // go to scenes screen
                    activity.showFragment("FragmentThingsScenes", R.anim.slide_out_right);
                    break;
                case "FragmentThingsSetup":
                    // go to monitors screen
                    activity.showFragment("FragmentThingsMonitors", R.anim.slide_out_right);
                    break;
                case "FragmentAircon":
                    activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                    break;
                case "FragmentZones":
                    if (!AppUtils.isFeatureAvailable(AppUtils.AppFeature.FULL_AIRCON_CONTROL)) {
                        activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                    } else {
                        activity.showFragment("FragmentAircon", R.anim.slide_out_right);
                    }
                    break;
                case "FragmentPrograms":
                    synchronized (MasterStore.class) {
                        // With more than one aircon there is no previous screen for programs or
                        // monitors, so the swipe does nothing.
                        if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                            activity.showFragment("FragmentZones", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentAirconMonitors":
                    synchronized (MasterStore.class) {
                        if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                            activity.showFragment("FragmentPrograms", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentAirconsSetup":
                    synchronized (MasterStore.class) {
                        if (MasterStore.getInstance().masterData.system.drawThingsTab) {
                            activity.showFragment("FragmentZones", R.anim.slide_out_right);
                        } else if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS)) {
                            activity.showFragment("FragmentAirconMonitors", R.anim.slide_out_right);
                        } else if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.SCENES)) {
                            activity.showFragment("FragmentPrograms", R.anim.slide_out_right);
                        } else {
                            activity.showFragment("FragmentZones", R.anim.slide_out_right);
                        }
                    }
                    break;
            }
        }

        /**
         * Example for one aircon with SCENES, EVENTS and FULL_AIRCON_CONTROL available and no
         * things tab: FragmentAircon, FragmentZones, FragmentPrograms, FragmentAirconMonitors,
         * FragmentAirconsSetup, and back to FragmentAircon.
         */
        @Override
        public void onNext() {
            ActivityMain activity = requireInstance();
            if (activity == null) {
                return;
            }
            switch (BaseActivity.statusText.get()) {
                case "FragmentThings":
                    activity.showFragment("FragmentThingsScenes", R.anim.slide_out_left);
                    break;
                case "FragmentThingsSummary":
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        if (store.masterData.system.hasThings != null && store.masterData.system.hasThings
                                && store.masterData.myThings.things.size() > 0 || store.masterData.system.hasSensors != null
                                && store.masterData.system.hasSensors && store.masterData.mySensors.sensors.size() > 0) {
                            activity.showFragment("FragmentThings", R.anim.slide_out_left);
                        } else {
                            activity.showFragment("FragmentThingsScenes", R.anim.slide_out_left);
                        }
                        break;
                    }
                case "FragmentThingsScenes":
                    activity.showFragment("FragmentThingsMonitors", R.anim.slide_out_left);
                    break;
                case "FragmentThingsMonitors":
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        if (store.masterData.system.hasThings != null && store.masterData.system.hasThings
                                && store.masterData.myThings.things.size() > 0 || store.masterData.system.hasSensors != null
                                && store.masterData.system.hasSensors && store.masterData.mySensors.sensors.size() > 0) {
                            activity.showFragment("FragmentThingsSetup", R.anim.slide_out_left);
                        } else {
                            activity.showFragment("FragmentThingsSummary", R.anim.slide_out_left);
                        }
                        break;
                    }
                case "FragmentThingsSetup":
                    activity.showFragment("FragmentThingsSummary", R.anim.slide_out_left);
                    break;
                // Without a things tab the lights ring runs FragmentLights, scenes, monitors,
                // setup and back to FragmentLights. On a lights-only system setup leads to
                // FragmentLightsSummary, which leads on to FragmentLights.
                case "FragmentLights":
                    synchronized (MasterStore.class) {
                        if (MasterStore.getInstance().masterData.system.drawThingsTab) {
                            activity.showFragment("FragmentLightsSetup", R.anim.slide_out_left);
                        } else {
                            activity.showFragment("FragmentLightsScenes", R.anim.slide_out_left);
                        }
                    }
                    break;
                case "FragmentLightsScenes":
                    activity.showFragment("FragmentLightsMonitors", R.anim.slide_out_left);
                    break;
                case "FragmentLightsMonitors":
                    activity.showFragment("FragmentLightsSetup", R.anim.slide_out_left);
                    break;
                case "FragmentLightsSetup":
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        if (!store.masterData.system.hasAircons && !store.masterData.system.drawThingsTab && store.masterData.system.drawLightsTab) {
                            activity.showFragment("FragmentLightsSummary", R.anim.slide_out_left);
                        } else {
                            activity.showFragment("FragmentLights", R.anim.slide_out_left);
                        }
                    }
                    break;
                case "FragmentLightsSummary":
                    activity.showFragment("FragmentLights", R.anim.slide_out_left);
                    break;
                case "FragmentAircon":
                    activity.showFragment("FragmentZones", R.anim.slide_out_left);
                    break;
                case "FragmentZones":
                    if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.SCENES)) {
                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();
                            if (store.masterData.system.noOfAircons > 1) {
                                activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                            } else if (store.masterData.system.drawThingsTab) {
                                activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                            } else {
                                activity.showFragment("FragmentPrograms", R.anim.slide_out_left);
                            }
                        }
                    } else {
                        activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                    }
                    break;
                case "FragmentPrograms":
                    if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.EVENTS)) {
                        synchronized (MasterStore.class) {
                            if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                                activity.showFragment("FragmentAirconMonitors", R.anim.slide_out_left);
                            }
                        }
                    } else {
                        activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                    }
                    break;
                case "FragmentAirconMonitors":
                    synchronized (MasterStore.class) {
                        if (MasterStore.getInstance().masterData.system.noOfAircons == 1) {
                            activity.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                        }
                    }
                    break;
                case "FragmentAirconsSetup":
                    if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.FULL_AIRCON_CONTROL)) {
                        activity.showFragment("FragmentAircon", R.anim.slide_out_left);
                    } else {
                        activity.showFragment("FragmentZones", R.anim.slide_out_left);
                    }
                    break;
            }
        }
    }

    /**
     * Registered for the CONNECTIVITY_CHANGE action string, which equals
     * ConnectivityManager.CONNECTIVITY_ACTION, so the check below matches it. On each change, the
     * address from AppUtils.getIpAddress(true) goes to CanMessageHandler.processTspIp.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    CanMessageHandler.getInstance().processTspIp(context, AppUtils.getIpAddress(true));
                }
            }
        }
    }

    /**
     * finish leads to onDestroy, which unregisters this receiver and resets all the shared state.
     */
    private static class CloseAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = requireInstance();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * One step of the V2 ramp schedule. scheduleCache.tick decides whether another step is due,
     * and the runnable reposts itself at periodMs / divisor only while that returns true. After a
     * false result, the chain stops until rescheduleRamping or the next onResumeFragments starts
     * it again. It also ends once the activity is gone.
     */
    private static class LightsRampV2Runnable implements Runnable {
        @Override
        public void run() {
            ActivityMain activity = requireInstance();
            if (activity != null) {
                Log.d(TAG, "DBG timer RunnableLightsRampingV2");
                // process instructions for this step
                boolean schedule = CanMessageHandler.getInstance().scheduleCache.tick(activity);
                if (schedule) {
                    activity.handler.postDelayed(this, RampV2Config.periodMs / RampV2Config.divisor);
                } else {
                    Log.d(TAG, "DBG RunnableLightsRampingV2 not rescheduled");
                }
            } else {
                Log.d(TAG, "DBG RunnableLightsRampingV2 activityMain is null");
            }
        }
    }

    /**
     * Same pattern for the first ramp version, driven by dataStore.tick. Unlike the V2 chain, only
     * onResumeFragments restarts it.
     */
    private static class LightsRampRunnable implements Runnable {
        @Override
        public void run() {
            ActivityMain activity = requireInstance();
            if (activity != null) {
                Log.d(TAG, "DBG timer RunnableLightsRamping");
                // process instructions for this step
                boolean schedule = CanMessageHandler.getInstance().dataStore.tick(activity);
                if (schedule) {
                    activity.handler.postDelayed(this, RampConfig.periodMs / RampConfig.divisor);
                } else {
                    Log.d(TAG, "DBG RunnableLightsRamping not rescheduled");
                }
            } else {
                Log.d(TAG, "DBG RunnableLightsRamping activityMain is null");
            }
        }
    }

    /**
     * Reposts itself before doing the work, so the next tick comes 60 seconds after this one
     * started, however long the checks take. Each tick sends the clear message, and myair5
     * packages also send a status message. A backup is requested unless appState is 3, and the
     * timed checks run in a fixed order. myair5 packages also refresh the sunset time and
     * schedule, and outside VAMS they check garage doors. Monitors are updated and checked only
     * when the stored data has at least one.
     */
    private static class MinuteTickRunnable implements Runnable {
        @Override
        public void run() {
            ActivityMain activity = requireInstance();
            if (activity != null) {
                Log.d(TAG, "DBG Runnable Tick - 1 minute");
                // post the next execution
                activity.handler.postDelayed(this, 60000);

                CanSender sender = CanSender.getInstance();
                CanMessageHandler cmdHandler = CanMessageHandler.getInstance();
                DeviceCommandHandler commandHandler = DeviceCommandHandler.getInstance();
                ConfigSaver configSaver = ConfigSaver.getInstance();
                sender.send(activity, cmdHandler.getClearMessage());
                if (ActivityMain.getAppPackageName().contains("myair5")) {
                    sender.send(activity, commandHandler.getStatusMessage(activity));
                }
                if (MasterStore.appState.get() != 3) {
                    AppUtils.requestBackup(activity);
                }
                cmdHandler.checkExpiredAircons(activity);
                cmdHandler.checkCountDownTimers(activity);
                cmdHandler.checkQuietNightMode(activity);
                cmdHandler.checkClimateControl(activity);
                cmdHandler.checkMyAutoMode(activity);
                cmdHandler.checkAndRunSceneSchedule(activity);
                if (ActivityMain.getAppPackageName().contains("myair5")) {
                    // AppDataStore.load is called under the AppDataStore class lock, here and in
                    // the monitor check below.
                    synchronized (AppDataStore.class) {
                        cmdHandler.updateSunsetTime(activity, AppDataStore.load(activity));
                    }
                    cmdHandler.checkSunsetSchedule(activity);
                    if (!AppUtils.isVams()) {
                        commandHandler.checkGarageDoors(activity);
                    }
                }
                synchronized (AppDataStore.class) {
                    if (AppDataStore.load(activity).myMonitors.monitors.size() > 0) {
                        configSaver.updateMonitors(activity);
                        configSaver.checkMonitors(activity);
                    }
                }
            }
        }
    }

    /**
     * Reacts to local broadcasts according to MasterStore.appState, and ignores them completely
     * while DeviceType.isTrackingValid is true. On systemDataUpdate, state 2 uses the first queued
     * system and returns. State 0 shows the system list when several remote systems are known,
     * loads the first queued system if there is one, or otherwise ends the search with state 5.
     * State 4 also ends with state 5. The activation and AA4 checks then run. connectionIssue only
     * logs.
     */
    private static class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "DataReceiver onReceive");
            ActivityMain activity = requireInstance();
            if (activity == null) {
                return;
            }
            if (DeviceType.isTrackingValid(context)) {
                return;
            }
            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.v(TAG, "DataReceiver received systemDataUpdate");
                        // State 2 is set by onResumeFragments on devices with aaservice. appState
                        // becomes 3 before useDevice, which then sets 3 or 1 itself unless it
                        // returns early. This path returns before the activation and AA4 checks.
                        // With an empty queue nothing happens and the state stays 2.
                        if (MasterStore.appState.get() == 2) {
                            synchronized (MasterStore.class) {
                                MasterStore store = MasterStore.getInstance();
                                if (store.airconUpdater.getFirst() != null) {
                                    MasterStore.appState.set(3);
                                    activity.useDevice(store.airconUpdater.getFirst());
                                }
                            }
                            return;
                        } else {
                            if (MasterStore.appState.get() == 0) {
                                RemoteSystemStore remoteSystemStore = RemoteSystemStore.getInstance(context);
                                // With several remote systems the list screen is requested unless
                                // it is already showing. Nothing returns here, so the activation
                                // and AA4 checks below still run.
                                if (remoteSystemStore.getSystemCount() > 1) {
                                    // more than one system to connect to, let the user choose
                                    if (!BaseActivity.statusText.get().equals("FragmentMultipleSystems")) {
                                        AppUtils.forwardToMain(activity, "FragmentMultipleSystems", 0);
                                    }
                                } else {
                                    synchronized (MasterStore.class) {
                                        MasterStore store = MasterStore.getInstance();
                                        // Outside VAMS, FirebaseComms.setBlocked(true) is called
                                        // before the queued system is used. appState becomes 1, so
                                        // later updates skip this branch and go straight to the
                                        // activation and AA4 checks.
                                        if (store.airconUpdater.size() > 0) {
                                            // load the system whose information we have just received
                                            if (!AppUtils.isVams()) {
                                                FirebaseComms firebaseComms = FirebaseComms.getInstance();
                                                if (firebaseComms != null) {
                                                    firebaseComms.setBlocked(true);
                                                }
                                            }
                                            MasterStore.appState.set(1);
                                            activity.useDevice(store.airconUpdater.getFirst());
                                            return;
                                        } else {
                                            // No system was found. The scan flag is cleared, and
                                            // appState 5 makes FragmentCheckRunnable stop
                                            // checking. A system with needsUpdate goes to
                                            // FragmentUpdateWallScreen; otherwise the FCM token is
                                            // sent and resumeScreen picks the screen.
                                            LocalSystemScanner.scanActive.set(false);
                                            MasterStore.appState.set(5);
                                            if (store.masterData.system.needsUpdate != null && store.masterData.system.needsUpdate) {
                                                AppUtils.forwardToMain(activity, "FragmentUpdateWallScreen", 0, "app");
                                                return;
                                            }
                                            AppUtils.sendFcmToken(context);
                                            activity.resumeScreen();
                                            return;
                                        }
                                    }
                                }
                            } else if (MasterStore.appState.get() == 4) {
                                // State 4 ends the same way as the empty-queue case, but then
                                // falls through to the activation and AA4 checks.
                                LocalSystemScanner.scanActive.set(false);
                                MasterStore.appState.set(5);
                                synchronized (MasterStore.class) {
                                    MasterStore store = MasterStore.getInstance();
                                    if (store.masterData.system.needsUpdate != null && store.masterData.system.needsUpdate) {
                                        AppUtils.forwardToMain(activity, "FragmentUpdateWallScreen", 0, "app");
                                        return;
                                    }
                                }
                                AppUtils.sendFcmToken(context);
                                activity.resumeScreen();
                            }
                        }
                        if (activity.checkActivation()) {
                            return;
                        }
                        // When getAirconErrorMessage returns AA4, FragmentAA4Error is shown only
                        // while incompatibleSystem is false, and never over the system list,
                        // loading or incompatible screens. Setting incompatibleSystem afterwards
                        // stops later updates from requesting it again.
                        if (AirconSupport.getAirconErrorMessage().equals("AA4")) {
                            // display the AA4 error screen
                            if (!incompatibleSystem.get()) {
                                if (!BaseActivity.statusText.get().equals("FragmentMultipleSystems") && !BaseActivity.statusText.get().equals("FragmentLoading") && !BaseActivity.statusText.get().equals("FragmentInCompatible")) {
                                    Log.d(TAG, "dataSystemData changed - AA4 error");

                                    activity.showFragment("FragmentAA4Error", 0);
                                    incompatibleSystem.set(true);
                                }
                            }
                        }
                        break;
                    // Only logs, and only when appState is not 0.
                    case "com.renrilin.advantage.connectionIssue":
                        if (MasterStore.appState.get() != 0) {
                            Log.d(TAG, "connectionIssue received");
                        }
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }

        }
    }

    /**
     * A runnable for resetting the instant fragment change after 100ms
     */
    private static class ResetTransitionRunnable implements Runnable {
        /**
         * Posted 100 ms after each scheduleFragment call. If no further request arrives in that
         * time, the next request is posted with no delay.
         */
        @Override
        public void run() {
            ActivityMain activityMain = requireInstance();
            if (activityMain == null) {
                return;
            }
            activityMain.instantFragmentChange = true;
        }
    }

    /**
     * A Runnable to perform the current fragment replacement
     */
    private static class FragmentChangeRunnable implements Runnable {
        /**
         * configure sets these fields just before each post. Because the runnable is one shared
         * instance, a later configure overwrites a request still waiting in the queue, which is
         * what makes scheduleFragment's debounce work.
         */
        private String fragmentName;
        private int animation;

        @Override
        public void run() {
            ActivityMain activityMain = ActivityMain.requireInstance();
            if (activityMain != null) {
                activityMain.replaceFragment(fragmentName, animation);
            }
        }

        private void configure(String fragmentName, int animation) {
            this.fragmentName = fragmentName;
            this.animation = animation;
        }
    }

    /**
     * Checks every 30 seconds until a system is chosen or the search is over. It stops when state
     * is being saved, when a pending system was loaded with aaservice, while the system list
     * shows, or when appState is 5. It reposts while BaseActivity.isConnected is false without
     * aaservice, while status info shows, or while no local system is queued. With exactly one
     * local and one remote system it uses that system; other counts end the checks without
     * choosing.
     */
    private static class FragmentCheckRunnable implements Runnable {
        @Override
        public void run() {
            ActivityMain activity = requireInstance();
            if (activity == null) {
                return;
            }
            // Removes any other queued copy, so one pass never leaves two checks pending.
            activity.handler.removeCallbacks(activity.fragmentCheckRunnable);
            if (stateSaved.get()) {
                // we are about to be backgrounded, do nothing more
                return;
            }
            if (HardwareDetector.isAaserviceInstalled(activity)) {
                AppUtils.requestBackup(activity);
                if (activity.tryLoadPendingSystem()) {
                    return;
                }
            } else if (!BaseActivity.isConnected) {
                activity.handler.postDelayed(activity.fragmentCheckRunnable, 30000);
                return;
            }
            if (BaseActivity.statusText.get().equals("FragmentMultipleSystems")) {
                // we are currently choosing which system to connect to
                return;
            } else if (BaseActivity.statusText.get().equals("FragmentStatusInfo")) {
                // we are currently viewing the status info
                activity.handler.postDelayed(activity.fragmentCheckRunnable, 30000);
                return;
            }
            if (MasterStore.appState.get() == 5) {
                return;
            }

            int localSystemsCount;
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                localSystemsCount = store.airconUpdater.size();
            }
            RemoteSystemStore remoteSystemStore = RemoteSystemStore.getInstance(activity);
            int remoteSystemsCount = remoteSystemStore.getSystemCount();

            Log.d(TAG, "Choose Devices - number of systems " + localSystemsCount);

            if (localSystemsCount == 0) {
                if (LocalSystemScanner.scanActive.get()) {
                    Log.d(TAG, "Choose Devices - Still looking for local systems");
                }
                activity.handler.postDelayed(activity.fragmentCheckRunnable, 30000);
            } else if (localSystemsCount == 1 && remoteSystemsCount == 1) {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    activity.useDevice(store.airconUpdater.getFirst());
                }
            }
        }
    }

    /**
     * Starts the services, polling and the search for systems, then schedules the fragment check
     */
    private static class StartupRunnable implements Runnable {
        /**
         * Posted by handleLaunchIntent. Without aaservice it starts FirebaseComms (except in VAMS
         * builds) and runs lifecycleHelper on a new thread to look for systems. With aaservice it
         * requests a backup, sends the clear and status messages, and tries a pending system
         * first. Polling starts in both cases. Unless a pending system was loaded,
         * FragmentCheckRunnable is scheduled 30 seconds later.
         */
        @Override
        public void run() {
            ActivityMain activity = requireInstance();
            if (activity == null) {
                return;
            }
            activity.sendBroadcast(hideUiIntent);
            if (!HardwareDetector.isAaserviceInstalled(activity)) {
                // start the FirebaseComms service
                if (!AppUtils.isVams()) {
                    Intent intent = new Intent(activity, FirebaseComms.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                }
            } else {
                AppUtils.requestBackup(activity);
                CanSender sender = CanSender.getInstance();
                CanMessageHandler cmdHandler = CanMessageHandler.getInstance();
                DeviceCommandHandler commandHandler = DeviceCommandHandler.getInstance();
                sender.send(activity, cmdHandler.getClearMessage());
                sender.send(activity, commandHandler.getStatusMessage(activity));
            }
            activity.startPolling();
            if (HardwareDetector.isAaserviceInstalled(activity)) {
                if (activity.tryLoadPendingSystem()) {
                    return;
                }
            } else {
                Log.d(TAG, "Searching for http clients");
                BaseActivity.updateNetworkInfo(activity);
                LocalSystemScanner.scanActive.set(false);
                Thread t = new Thread(activity.lifecycleHelper);
                t.start();
            }
            activity.handler.removeCallbacks(activity.fragmentCheckRunnable);
            activity.handler.postDelayed(activity.fragmentCheckRunnable, 30000);
        }
    }

}
