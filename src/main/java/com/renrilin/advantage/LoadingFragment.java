/*
 * Startup screen that shows connection progress and, if no connection arrives in time, switches to
 * a help panel with an error code and contact buttons. onCreateView wires the views and picks the
 * error text and contact layouts from the device type (aaService installed or not), the build
 * flavour and the locale country. onResume registers a local broadcast receiver and posts delayed
 * runnables on ActivityMain's handler. On aaService devices it runs a 90-second progress
 * animation; on other devices it starts a 12-second error timer. onPause undoes this work, and
 * each error state is logged to Firebase Analytics through reportError.
 */
package com.renrilin.advantage;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.packages.SupportEmails;
import com.renrilin.advantage.sync.DataSync;
import com.renrilin.advantage.zone10.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Startup splash screen main fragment
 */
public class LoadingFragment extends Fragment implements OnClickListener,
                                                         ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = LoadingFragment.class.getSimpleName();
    private TextView startingText;
    private TextView helpText;
    private ProgressBar progressBar;
    private TextView errorText;
    private TextView descriptionText;
    private ImageView myplaceLogo;
    private ImageView aaLogo;
    private LinearLayout emailUsLayout;
    private LinearLayout phoneUsLayout;
    private LinearLayout emailUsNotInAusLayout;
    private LinearLayout phoneUsNotInAusLayout;
    private View needHelpLayout;
    /**
     * Read once in onCreateView; the phone buttons dial only when the device has the telephony
     * feature.
     */
    private boolean hasTelephony;
    /**
     * True selects the Australian email/phone layouts; false selects the not-in-Australia ones.
     */
    private boolean useAusContactOptions;
    private Button statusInfoButton;
    private Button mainOrMirrorSwitchButton;
    private TextView mainOrMirrorStatusText;
    /**
     * Counts taps on the main/mirror switch. onResume and every fifth tap reset it to zero.
     */
    private int tapCount;

    /**
     * Created with the fragment, so the same receiver instance is registered in onResume and
     * unregistered in onPause.
     */
    private final ConnectionIssueReceiver connectionReceiver =
            new ConnectionIssueReceiver(this);
    /**
     * Kept only for the delayed inflate in SlowInflateRunnable. onResume clears both fields when
     * no inflate is scheduled, and the runnable clears them after it runs.
     */
    private LayoutInflater layoutInflater;
    private ViewGroup container;

    /**
     * Logs a view_item event whose content type tells a wall tablet (aaService installed) from a
     * phone. The exception message becomes part of the content id, so showErrorForCode(1) on a
     * tablet logs "LoadingFragment_SystemNotFound_TSP_AA46". The tablet path hands the exception
     * to AppUtils.logException and the phone path to AppUtils.reportException.
     */
    private static void reportError(Context ctx, Exception ex) {
        Bundle bundle;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        if (HardwareDetector.isAaserviceInstalled(ctx)) {
            bundle = new Bundle();
            bundle.putString("content_name", "Screen Name");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tablet on Wall");
            bundle.putString("content_id",
                             TAG + "_SystemNotFound_" + ex.getMessage());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            AppUtils.logException(ex);
        } else {
            bundle = new Bundle();
            bundle.putString("content_name", "Screen Name");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Phone");
            bundle.putString("content_id",
                             TAG + "_SystemNotFound_" + ex.getMessage());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            AppUtils.reportException(ex);
        }
    }

    /**
     * Adds the user and remote ids, each on its own line, to support email bodies. VAMS builds get
     * an empty string, so their email body is left unchanged.
     */
    private String buildDebugInfo() {
        String rc70versNo = "";
        if (!AppUtils.isVams()) {
            rc70versNo = "\nUid: " + FirebaseComms.userId.get();
            rc70versNo += "\nRid: " + FirebaseComms.remoteId.get();
        }
        return rc70versNo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        layoutInflater = inflater; // !!Do not do this!!
        this.container = container; // !!Ditto!!

        TextView tv = view.findViewById(R.id.aa_version_text);
        tv.setText("v15.834 ");

        statusInfoButton = view.findViewById(R.id.status_info);
        statusInfoButton.setOnClickListener(this);

        myplaceLogo = view.findViewById(R.id.myplace_logo);
        startingText = view.findViewById(R.id.starting_text);

        needHelpLayout = view.findViewById(R.id.layout_need_help);

        String isoCountryCode = getContext().getResources().getConfiguration().locale
                .getCountry();

        hasTelephony =
                getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        // Error Code messaging
        errorText = view.findViewById(R.id.aa_error_string);
        descriptionText = view.findViewById(R.id.textView);
        helpText = view.findViewById(R.id.textViewIfYouNeedHelp);

        // The aaService device gets code AA44 and the tablet wording. Every other device gets
        // AA43, with mirror or phone wording chosen from the current mirror setting.
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            errorText.setText(AppUtils.sanitizeLabel("AA44"));
            descriptionText.setText(R.string.error_AA44_communication_issue_tsp);
            helpText.setText(R.string.error_AA43_communication_issue_phone_second_line);
        } else {
            errorText.setText(AppUtils.sanitizeLabel("AA43"));
            if (AppSettings.isMirrorModeEnabled(getContext())) {
                descriptionText.setText(R.string.error_AA43_communication_issue_mirror);
            } else {
                descriptionText.setText(R.string.error_AA43_communication_issue_phone);
            }
            helpText.setText(R.string.error_AA43_communication_issue_phone_second_line);
            // The transform ignores the matched text, so every match of the linkify pattern in the
            // help text points to the one status-code link string.
            TransformFilter mTransform = new TransformFilter() {
                @Override
                public String transformUrl(final Matcher match, String url) {
                    return getString(R.string.status_code_link);
                }
            };
            Pattern pattern = Pattern
                    .compile(getString(R.string.error_AA43_pattern_to_linkify));

            Linkify.addLinks(helpText, pattern, null, null, mTransform);
        }

        progressBar = view.findViewById(R.id.progressBar);

        emailUsLayout = view.findViewById(R.id.emailUsButtonLayout);
        phoneUsLayout = view.findViewById(R.id.phoneUsButtonLayout);
        emailUsNotInAusLayout = view.findViewById(R.id.emailUsNotInAUSButtonLayout);
        phoneUsNotInAusLayout = view.findViewById(R.id.phoneUsNotInAUSButtonLayout);
        mainOrMirrorSwitchButton = view
                .findViewById(R.id.main_or_mirror_switch_button);
        mainOrMirrorStatusText = view.findViewById(R.id.main_or_mirror_status_text);
        tapCount = 0;

        // Anywair builds use the Australian contacts for every country except "NZ", including a
        // null country. Other builds use them whenever AppUtils.isCountryCode rejects the country.
        // For example, an Anywair build with an NZ locale shows the not-in-Australia layouts.
        if (AppUtils.isAnywair()) {
            if (isoCountryCode == null || !isoCountryCode.equals("NZ")) {
                useAusContactOptions = true;
            } else {
                useAusContactOptions = false;
            }
        } else {
            useAusContactOptions = !AppUtils.isCountryCode(isoCountryCode);
        }

        if (useAusContactOptions) {
            emailUsLayout.setVisibility(View.VISIBLE);
            phoneUsLayout.setVisibility(View.VISIBLE);
            emailUsNotInAusLayout.setVisibility(View.GONE);
            phoneUsNotInAusLayout.setVisibility(View.GONE);
        } else {
            emailUsNotInAusLayout.setVisibility(View.VISIBLE);
            phoneUsNotInAusLayout.setVisibility(View.VISIBLE);
            emailUsLayout.setVisibility(View.GONE);
            phoneUsLayout.setVisibility(View.GONE);
        }

        // There is an email button in here for sending error report.
        view.findViewById(R.id.emailUsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subject is the current error code plus " in", passed through appendAppInfo.
                // Only the recipient list depends on the build flavour.
                if (AppUtils.isAnywair()) {
                    AppUtils.sendEmail(SupportEmails.partnerAssistEmails,
                                       AirconSupport.appendAppInfo(
                                               errorText.getText().toString() + " in"),
                                       AirconSupport.buildSupportEmailBody(getActivity()) + buildDebugInfo());
                } else {
                    AppUtils.sendEmail(SupportEmails.contactEmails,
                                       AirconSupport.appendAppInfo(
                                               errorText.getText().toString() + " in"),
                                       AirconSupport.buildSupportEmailBody(getActivity()) + buildDebugInfo());
                }
            }
        });

        view.findViewById(R.id.emailUsNotInAUSButton)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same subject and body as the Australian button. Anywair builds send to
                        // the alternate partner list here, and other builds use the same contact
                        // list as before.
                        if (AppUtils.isAnywair()) {
                            AppUtils.sendEmail(SupportEmails.partnerAssistEmailsAlt,
                                               AirconSupport.appendAppInfo(
                                                       errorText.getText().toString() +
                                                       " in"), AirconSupport
                                                            .buildSupportEmailBody(getActivity()) +
                                                                  buildDebugInfo());
                        } else {
                            AppUtils.sendEmail(SupportEmails.contactEmails,
                                               AirconSupport.appendAppInfo(
                                                       errorText.getText().toString() +
                                                       " in"), AirconSupport
                                                            .buildSupportEmailBody(getActivity()) +
                                                                  buildDebugInfo());
                        }
                    }
                });

        aaLogo = view.findViewById(R.id.aa_logo);

        // Anywair hides its logo while loading. The error paths make it visible again.
        if (AppUtils.isAnywair()) {
            aaLogo.setVisibility(View.INVISIBLE);
            aaLogo.setImageResource(R.drawable.loading_logo);
        }

        // Phone calls are not offered on mirror or TSP devices.
        Button phoneButton = view.findViewById(R.id.phoneUsButton);

        // On mirror-mode or aaService devices the button is made non-clickable and gets no
        // listener. Elsewhere a tap dials only when telephony was detected. The same rule applies
        // to the second phone button.
        if (AppSettings.isMirrorModeEnabled(getContext()) || HardwareDetector.isAaserviceInstalled(getContext())) {
            phoneButton.setClickable(false);

        } else {
            phoneButton.setClickable(true);
            phoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasTelephony) {
                        String supportPhoneAUS = getResources().getString(R.string.phoneInAustralia);
                        AppUtils.dialNumber(supportPhoneAUS);
                    }
                }
            });
        }

        Button UKphoneButton = view.findViewById(R.id.phoneUsNotInAUSButton);
        if (AppSettings.isMirrorModeEnabled(getContext()) || HardwareDetector.isAaserviceInstalled(getContext())) {
            UKphoneButton.setClickable(false);

        } else {
            UKphoneButton.setClickable(true);
            UKphoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasTelephony) {
                        String supportPhoneNotInAUS =
                                getResources().getString(R.string.phoneForNotInAustralia);
                        AppUtils.dialNumber(supportPhoneNotInAUS);
                    }
                }
            });
        }

        adjustLogoLayout(view);

        return view;
    }

    /**
     * Only Anywair builds are changed: the progress bar is tinted red, and in landscape the logo
     * height becomes 18% of its percent-layout parent. requestLayout makes the new percent take
     * effect.
     */
    private void adjustLogoLayout(View view) {
        if (AppUtils.isAnywair()) {
            //  Changing the colour of the progress bar
            progressBar.getProgressDrawable()
                    .setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            
            view.findViewById(R.id.aa_logo).requestLayout();
            ImageView logo = view.findViewById(R.id.aa_logo);
            PercentRelativeLayout.LayoutParams layoutParams =
                    (PercentRelativeLayout.LayoutParams) logo.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info =
                    layoutParams.getPercentLayoutInfo();
            Configuration config = getActivity().getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                info.heightPercent = .18f;
            }

            logo.requestLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // onResume() can return before registering the receiver (a VAMS build on a non-TSP device),
            // so this may unregister one that was never registered. The exception is logged, not
            // rethrown.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
        // Cancels the pending status-button and error-timer posts so neither fires after the
        // fragment is paused.
        ActivityMain activity = ActivityMain.requireInstance();
        if (activity != null) {
            activity.handler.removeCallbacks(showStatusButtonRunnable);
            activity.handler.removeCallbacks(errorStateRunnable);
        }
        progressAnimator.cancel();
        // onResume() adds this fragment as an update listener each time it runs. Clearing listeners here
        // keeps them from stacking up across repeated calls.
        progressAnimator.removeAllUpdateListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        final ActivityMain activity = ActivityMain.requireInstance();
        // Reset so each resume's progress run can trigger the 33% and 66% syncs again.
        milestone33Reached = false;
        milestone66Reached = false;

        // VAMS builds on devices without aaService only show an unsupported message after 3 s. The
        // early return skips the receiver, timers and animation.
        if (AppUtils.isVams() && !HardwareDetector.isAaserviceInstalled(getActivity())) {
            // Just show a message
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    myplaceLogo.setVisibility(View.INVISIBLE);
                    startingText.setVisibility(View.INVISIBLE);
                    needHelpLayout.setVisibility(View.VISIBLE);

                    errorText.setText("");
                    descriptionText.setText("This app is not supported on your device.");
                    helpText.setVisibility(View.GONE);
                    emailUsLayout.setVisibility(View.GONE);
                    phoneUsLayout.setVisibility(View.GONE);
                }
            }, 3000);
            return;
        }

        // Register a local broadcast receiver for connection issues
        IntentFilter intentFilter = new IntentFilter(
                "com.renrilin.advantage.remoteConnectionIssueUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, intentFilter);

        // Start the logo animation if the drawable supports it
        Drawable logo = myplaceLogo.getDrawable();
        if (logo instanceof Animatable) {
            ((Animatable) logo).start();
        }

        // Hidden on each resume and shown again by showStatusButtonRunnable 2 s later.
        statusInfoButton.setVisibility(View.INVISIBLE);

        if (activity != null) {
            activity.handler.postDelayed(showStatusButtonRunnable, 2 * 1000);
        }

        // Cancels any earlier run before restarting, so at most one progress animation is active.
        progressAnimator.cancel();
        if (HardwareDetector.isAaserviceInstalled(getActivity().getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(1);

            // A null interpolator makes the 1→100 progress advance linearly, about one step every
            // 909 ms over 90 s.
            progressAnimator.setInterpolator(null);
            progressAnimator.addUpdateListener(this);
            long MILLIS_PER_SECOND = 1000;
            long TOTAL_SECONDS = 90;
            progressAnimator.setDuration(TOTAL_SECONDS * MILLIS_PER_SECOND);
            progressAnimator.start();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            if (activity != null) {
                // If we don't get a connection in 12 seconds, error screen
                activity.handler.removeCallbacks(errorStateRunnable);
                activity.handler.postDelayed(errorStateRunnable, 12 * 1000);
            }
        }

        // The main/mirror switch stays hidden until ErrorStateRunnable shows an error, and the
        // listener is detached so earlier taps cannot count.
        mainOrMirrorStatusText.setVisibility(View.GONE);
        mainOrMirrorSwitchButton.setVisibility(View.GONE);
        mainOrMirrorSwitchButton.setOnClickListener(null);
        tapCount = 0;

        if (activity != null &&
            AppUtils.isAnywair() &&
            HardwareDetector.isAaserviceInstalled(getContext())) {

            Log.d(TAG, "slow check firstloading");
            // The shared resumable flag is cleared here, so the slow inflate is scheduled once
            // until other code sets the flag again.
            if (ActivityMain.resumable.get()) {
                ActivityMain.resumable.set(false);
                String duration = "scheduling runnableTest";
                Log.d(TAG, "slow " + duration);
                activity.handler.removeCallbacks(slowInflateRunnable);
                activity.handler.postDelayed(slowInflateRunnable, 2000);
            }

        } else {
            layoutInflater = null;
            container = null;
        }
    }

    /**
     * Holds the fragment weakly so a pending post does not keep a destroyed fragment alive. If the
     * fragment has been collected, the run does nothing.
     */
    private static class ShowStatusButtonRunnable implements Runnable {
        final WeakReference<LoadingFragment> fragmentRef;

        ShowStatusButtonRunnable(LoadingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);

        }

        @Override
        public void run() {
            LoadingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.statusInfoButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * One instance per fragment, so removeCallbacks in onPause matches the object that was posted.
     */
    private ShowStatusButtonRunnable showStatusButtonRunnable = new ShowStatusButtonRunnable(
            this);

    /**
     * Runs when the 12 s timer expires or when the progress animation reaches 100. It has three
     * outcomes. It forwards to the update screen on a non-VAMS, non-mirror aaService device with
     * an app installed. It re-posts itself while a reset is pending. Otherwise it shows the help
     * panel with an error matching the device.
     */
    private static class ErrorStateRunnable implements Runnable {
        final WeakReference<LoadingFragment> fragmentRef;

        ErrorStateRunnable(LoadingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            LoadingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Context ctx = fragment.getContext();
            // A null context means the fragment is detached, so no views are touched.
            if (ctx == null) {
                return;
            }
            if (HardwareDetector.isAaserviceInstalled(ctx) &&
                !AppUtils.isVams() &&
                !AppSettings.isMirrorModeEnabled(ctx)  &&
                AppUpdateChecker.getInstance(ctx)
                                .isAnyAppInstalled(ctx)) {

                AppUtils.forwardToMain(fragment.getActivity(), "FragmentUpdateScreen", 0);

            } else if (com.renrilin.advantage.state.MasterStore.resetPending.get()) {
                // Keep waiting
                ActivityMain activity = ActivityMain.requireInstance();
                if (activity != null) {
                    // Reposts this same instance every 12 s while the reset is pending, so
                    // removeCallbacks(errorStateRunnable) in onPause() also stops this loop.
                    activity.handler.postDelayed(this, 12 * 1000);
                }
            } else {
                fragment.progressBar.setVisibility(View.INVISIBLE);
                fragment.myplaceLogo.setVisibility(View.INVISIBLE);
                fragment.startingText.setVisibility(View.INVISIBLE);
                fragment.needHelpLayout.setVisibility(View.VISIBLE);
                if (AppUtils.isAnywair()) {
                    fragment.aaLogo.setVisibility(View.VISIBLE);
                }

                // aaService device: report TSP AA44, record server time on non-VAMS builds and
                // show the mirror switch. Phone on mobile network with no system holding a remote
                // id: AA72, with the contact buttons hidden. Any other case: AA43 with a Mirror or
                // Phone prefix and the switch shown.
                if (HardwareDetector.isAaserviceInstalled(ctx)) {
                    String errCode = "TSP_" + AppUtils.sanitizeLabel("AA44");
                    if (!AppUtils.isVams()) {
                        FirebaseComms comms = FirebaseComms.getInstance();
                        if (comms != null) {
                            comms.recordServerTime(errCode, "T");
                        }
                    }
                    reportError(ctx, new RuntimeException(errCode));
                    fragment.mainOrMirrorSwitchButton.setVisibility(View.VISIBLE);
                    fragment.mainOrMirrorSwitchButton.setOnClickListener(fragment);
                    if (AppSettings.isMirrorModeEnabled(ctx)) {
                        fragment.mainOrMirrorStatusText.setText("MIRROR");
                        fragment.mainOrMirrorStatusText.setVisibility(View.VISIBLE);
                    } else {
                        fragment.mainOrMirrorStatusText.setText("");
                        fragment.mainOrMirrorStatusText.setVisibility(View.GONE);
                    }
                } else if (BaseActivity.isMobileNetwork &&
                           RemoteSystemStore.getInstance(ctx).countSystemsWithRid() == 0) {
                    // No system paired error
                    // Remove the contact buttons, email, phone etc
                    String errCode = "Phone_" + AppUtils.sanitizeLabel("AA72");
                    reportError(ctx, new RuntimeException(errCode));
                    fragment.errorText.setText(AppUtils.sanitizeLabel("AA72"));
                    fragment.descriptionText
                            .setText(R.string.error_AA72_no_system_paired_message_phone);
                    fragment.helpText.setVisibility(View.GONE);
                    fragment.emailUsLayout.setVisibility(View.GONE);
                    fragment.phoneUsLayout.setVisibility(View.GONE);
                    if (AppUtils.isAnywair()) {
                        fragment.emailUsNotInAusLayout.setVisibility(View.GONE);
                        fragment.phoneUsNotInAusLayout.setVisibility(View.GONE);
                    }
                } else {
                    String errCode;
                    if (AppSettings.isMirrorModeEnabled(ctx)) {
                        errCode = "Mirror_" + AppUtils.sanitizeLabel("AA43");
                    } else {
                        errCode = "Phone_" + AppUtils.sanitizeLabel("AA43");
                    }
                    reportError(ctx, new RuntimeException(errCode));
                    fragment.mainOrMirrorSwitchButton.setVisibility(View.VISIBLE);
                    fragment.mainOrMirrorSwitchButton.setOnClickListener(fragment);
                    if (AppSettings.isMirrorModeEnabled(ctx)) {
                        fragment.mainOrMirrorStatusText.setText("MIRROR");
                        fragment.mainOrMirrorStatusText.setVisibility(View.VISIBLE);
                    } else {
                        fragment.mainOrMirrorStatusText.setText("");
                        fragment.mainOrMirrorStatusText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private ErrorStateRunnable errorStateRunnable = new ErrorStateRunnable(this);

    /**
     * Inflates the scene-times layout without attaching it to the container, then drops the stored
     * inflater and container references.
     */
    private static class SlowInflateRunnable implements Runnable {
        final WeakReference<LoadingFragment> fragmentRef;

        SlowInflateRunnable(LoadingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            LoadingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Log.d(TAG, "slow inflating start");
            fragment.layoutInflater.inflate(R.layout.fragment_scene_times, fragment.container, false);
            fragment.container = null;
            fragment.layoutInflater = null;
            Log.d(TAG, "slow inflating done!");
        }
    }

    private SlowInflateRunnable slowInflateRunnable = new SlowInflateRunnable(this);

    /**
     * Progress values 1 to 100. Each integer spans many animation frames, so the milestone flags
     * make each sync fire once per run.
     */
    private ValueAnimator progressAnimator = ValueAnimator.ofInt(1,100);
    private boolean milestone33Reached = false;
    private boolean milestone66Reached = false;
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        progressBar.setProgress(value);
        // For example, value 33 arrives on several consecutive frames. Only the first of them sets
        // milestone33Reached and starts a DataSync on aaService devices.
        if ((value == 33 && !milestone33Reached) ||
            (value == 66 && !milestone66Reached)) {
            if (value == 33) milestone33Reached = true;
            if (value == 66) milestone66Reached = true;
            if (HardwareDetector.isAaserviceInstalled(MyApp.getAppContext())) {
                DataSync.getInstance(MyApp.getAppContext()).sync();
            }
        }
        // At 100 any queued error timer is replaced by an immediate run of the same runnable, then
        // the animation is cancelled.
        if (value == 100) {
            final ActivityMain activity = ActivityMain.requireInstance();
            if (activity != null) {
                activity.handler.removeCallbacks(errorStateRunnable);
                activity.handler.postDelayed(errorStateRunnable, 0);
            }
            animation.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.status_info:
                AppUtils.forwardToMain(getActivity(), "FragmentStatusInfo", 0);
                break;
            case R.id.main_or_mirror_switch_button:
                // Every fifth tap flips mirror mode and updates the MIRROR label. For example,
                // taps 1 to 4 do nothing and tap 5 toggles and resets the count.
                tapCount++;
                if (tapCount >= 5) {
                    tapCount = 0;
                    if (AppSettings.isMirrorModeEnabled(view.getContext())) {
                        AppSettings.setMirrorModeEnabled(view.getContext(),
                                                         false);
                        mainOrMirrorStatusText.setText("");
                        mainOrMirrorStatusText.setVisibility(View.GONE);
                    } else {
                        AppSettings.setMirrorModeEnabled(view.getContext(),
                                                         true);
                        mainOrMirrorStatusText.setText("MIRROR");
                        mainOrMirrorStatusText.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * Codes 1, 2 and 3 map to AA46, AA49 and AA54. The reported message is the device prefix plus
     * the raw code, e.g. "Phone_AA49" for code 2 on a phone. Any other code only switches to the
     * help panel without setting text or reporting.
     */
    private void showErrorForCode(int errorCode) {
        myplaceLogo.setVisibility(View.INVISIBLE);
        startingText.setVisibility(View.INVISIBLE);
        needHelpLayout.setVisibility(View.VISIBLE);
        if (AppUtils.isAnywair()) {
            aaLogo.setVisibility(View.VISIBLE);
        }

        String errPrefix;
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            errPrefix = "TSP_";
        } else {
            errPrefix = "Phone_";
        }

        if (errorCode == 1) {
            errorText.setText(AppUtils.sanitizeLabel("AA46"));
            descriptionText.setText(
                    "Cannot connect to your system remotely.\n\nPlease check the " +
                    "WiFi and internet connections of your wall mounted touch screen.");
            reportError(getContext(), new RuntimeException(errPrefix + "AA46"));
        } else if (errorCode == 2) {
            errorText.setText(AppUtils.sanitizeLabel("AA49"));
            descriptionText.setText("Please connect this device to the " +
                                    "same WiFi zone as your " +
                                    "wall mounted touch screen for 10 seconds " +
                                    "before using remote access");
            reportError(getContext(), new RuntimeException(errPrefix + "AA49"));
        } else if (errorCode == 3) {
            errorText.setText(AppUtils.sanitizeLabel("AA54"));
            descriptionText.setText("aaService v2 not enabled");
            reportError(getContext(), new RuntimeException(errPrefix + "AA54"));
        }

        progressBar.setVisibility(View.INVISIBLE);
        helpText.setText(R.string.if_you_need_help_message);
    }

    /**
     * Listens for the local "remoteConnectionIssueUpdate" action. It is registered in onResume() and
     * unregistered in onPause().
     */
    private static class ConnectionIssueReceiver extends BroadcastReceiver {

        private WeakReference<LoadingFragment> fragmentRef;

        public ConnectionIssueReceiver(LoadingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent

            LoadingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.remoteConnectionIssueUpdate":
                    // A missing extra defaults to 0, which matches no code, so the broadcast is
                    // ignored.
                    Integer errorCode = intent.getIntExtra("errorCode", 0);
                    if (errorCode.equals(1) || errorCode.equals(2) || errorCode.equals(3)) {
                        fragment.showErrorForCode(errorCode);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
