/*
 * Shows the monitor being edited: its name and a styled summary made of the monitor summary
 * followed by the auto action summary, both read from MonitorEditStore in onResume. The title is
 * kept current by two paths active between onResume and onPause: a local broadcast receiver for
 * "com.renrilin.advantage.monitorUpdate" and the MonitorStore change listener, each acting only
 * when the changed id matches the id captured in onResume. A layout listener shows a blinking
 * scroll hint when the summary is taller than its scroll view, and any scroll hides it.
 * styleSummary is static and marks known headings in the summary with italic, underline, bold and
 * color spans.
 */
package com.renrilin.advantage.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class MonitorEditFragment2 extends BaseFragment implements View.OnClickListener, MonitorStore.MonitorChangeListener {

    private final static String TAG = MonitorEditFragment2.class.getName();

    private TextView nameText;
    private TextView summaryText;
    private ScrollView  summaryScrollView;
    /**
     * Captured from editMonitorData in onResume; until then it is null, so neither update path
     * changes the title.
     */
    private String monitorId;

    /**
     * Created once per fragment and registered and unregistered with LocalBroadcastManager in
     * onResume and onPause.
     */
    private final MonitorUpdateReceiver updateReceiver = new MonitorUpdateReceiver(this);

    private TextView scrollMoreText;
    /**
     * One animation instance, reused by every layout pass that finds the summary overflowing.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);

    /**
     * Holds the fragment through a WeakReference, so the receiver does not keep it reachable; once
     * it has been collected, broadcasts are ignored.
     */
    private static class MonitorUpdateReceiver extends BroadcastReceiver {

        private WeakReference<MonitorEditFragment2> fragmentRef;

        public MonitorUpdateReceiver(MonitorEditFragment2 frag) {
            fragmentRef = new WeakReference<>(frag);
        }

        public void onReceive(Context context, Intent intent) {

            MonitorEditFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            String action = intent.getAction();
            // A broadcast without an action is logged and dropped; any action other than
            // monitorUpdate falls through the switch unhandled.
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.monitorUpdate": {

                    String monitorId = intent.getStringExtra("monitorId");
                    if (monitorId != null) {
                        synchronized (MasterStore.class) {
                            MasterStore master = MasterStore.getInstance();

                            MonitorStore monitorStore = master.stores.monitorStore;

                            // Only the monitor on screen is handled; updates for other ids, or a
                            // broadcast without a monitorId extra, change nothing.
                            if ((fragment.monitorId != null && fragment.monitorId.equals(monitorId))) {

                                MonitorData monitor = monitorStore.getMonitor(monitorId);
                                // Unlike onMonitorUpdated, this path also writes the new name into
                                // editMonitorData, so a later onResume shows it too.
                                if (monitor != null && monitor.name != null) {
                                    master.stores.monitorEditStore.editMonitorData.name = monitor.name;
                                    fragment.nameText.setText(monitor.name);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public MonitorEditFragment2() {
        // Required empty public constructor
    }

    private ViewTreeObserver.OnGlobalLayoutListener summaryLayoutListener;

    /**
     * Removes the global layout listener and nulls the field, so a second call does nothing.
     */
    @Override
    public void onDestroyView() {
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
            MonitorEditStore monitorEditStore = master.stores.monitorEditStore;
            // Cleared on every pause, so after the user leaves this screen once the edited monitor
            // is no longer flagged as new.
            monitorEditStore.newMonitor = false;
        }
        unregisterMonitorListener();

        // Resets the summary to its top, so the next visit starts at the beginning.
        summaryScrollView.scrollTo(0,0);

        // If unregistering throws IllegalArgumentException, it is logged and onPause still
        // completes.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        } catch (java.lang.IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The store listener is set before the store data is read and is removed again in onPause.
        registerMonitorListener();

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            MonitorEditStore monitorEditStore = master.stores.monitorEditStore;

            nameText.setText(monitorEditStore.editMonitorData.name);
            monitorId = monitorEditStore.editMonitorData.id;
            String name = monitorEditStore.editMonitorData.name;

            // With no auto action summary the summary view keeps whatever text it already had.
            if (monitorEditStore.editMonitorData.actions.autoActionSummary != null ) {
                // A null monitor summary is left out rather than shown as "null", as in the list.
                String monitorSummary = monitorEditStore.editMonitorData.monitorSummary != null ? monitorEditStore.editMonitorData.monitorSummary : "";
                // Example: monitor summary "A " and action summary "B" give "A B"; a null monitor
                // summary with "B" gives "B".
                String finalMonitorSummary = monitorSummary + monitorEditStore.editMonitorData.actions.autoActionSummary;
                SpannableStringBuilder styledSummary = styleSummary(getContext(), finalMonitorSummary);
                summaryText.setText(styledSummary, TextView.BufferType.SPANNABLE);
            }
        }

        // Registered after the title is set, so a broadcast arriving later overrides the name read
        // from the store.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.monitorUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);
    }

    /**
     * Only the back button is handled; it returns to the monitor list that matches the start
     * fragment from AppSettings.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            String startFragment = AppSettings.resolveStartFragment(getContext());

            // Checks run in order: "FragmentLights" goes to "FragmentLightsMonitors",
            // "FragmentThingsMonitors" to itself, "FragmentAircon" to "FragmentAirconMonitors"; a
            // start fragment matching none leaves the user on this screen.
            if (startFragment.contains("FragmentLights")) {
                AppUtils.forwardToMain(this.getActivity(), "FragmentLightsMonitors", 0);
            }
            else if (startFragment.contains("FragmentThingsMonitors")) {
                AppUtils.forwardToMain(this.getActivity(), "FragmentThingsMonitors", 0);
            }
            else if (startFragment.contains("FragmentAircon")) {
                AppUtils.forwardToMain(this.getActivity(), "FragmentAirconMonitors", 0);
            }

        }
    }

    public void onMonitorAdded(String monitorId, int changeState, int indexPos) {
    }

    /**
     * Like the receiver, this sets the title only for the monitor on screen, but leaves
     * editMonitorData unchanged.
     */
    public void onMonitorUpdated(String monitorId, int changeState) {
        if (monitorId != null && monitorId.equals(this.monitorId)) {
            synchronized (MasterStore.class) {

                MasterStore master = MasterStore.getInstance();
                MonitorStore monitorStore = master.stores.monitorStore;
                MonitorData monitor = monitorStore.getMonitor(monitorId);
                // A monitor the store can't find, or one without a name, leaves the title
                // unchanged.
                if (monitor != null && monitor.name != null) {
                    nameText.setText(monitor.name);
                }
            }
        }
    }

    public void onMonitorRemoved(String monitorId, int changeState, int indexPos) {
    }

    /**
     * Hands this fragment to the monitor store as its change listener under the MasterStore lock;
     * unregisterMonitorListener passes null in its place.
     */
    void registerMonitorListener() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            master.stores.monitorStore.setOnMonitorChangeListener(this);
        }
    }

    void unregisterMonitorListener() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            master.stores.monitorStore.setOnMonitorChangeListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_monitor_edit_phone, container, false);

        nameText = v.findViewById(R.id.MonitorNameTxt);

        Button backButton = v.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        summaryScrollView = v.findViewById(R.id.monitorSummaryTextScrollView);
        summaryText = v.findViewById(R.id.monitorSummaryText);
        scrollMoreText = v.findViewById(R.id.scrollForMoreText);

        // Both listeners go on the scroll view's ViewTreeObserver; only the layout listener is
        // kept in a field for removal in onDestroyView.
        ViewTreeObserver vto  = summaryScrollView.getViewTreeObserver();
        summaryLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Viewport height minus content height: a 400 px view holding 650 px of text gives
                // -250, so the hint shows; 650 px in 800 px gives 150 and the hint is hidden.
                // Reads only the scroll view's first child.
                int scrollBottom = summaryScrollView.getMeasuredHeight() - summaryScrollView.getChildAt(0).getHeight();
                if (scrollBottom < 0) {
                    scrollMoreText.setVisibility(View.VISIBLE);
                    // Fades the hint from transparent to opaque over 1500 ms after a 300 ms delay,
                    // then reverses, repeating without end; it restarts on each layout pass that
                    // still overflows.
                    blinkAnimation.setDuration(1500);
                    blinkAnimation.setStartOffset(300);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    blinkAnimation.setRepeatCount(Animation.INFINITE);

                    scrollMoreText.startAnimation(blinkAnimation);

                }
                else {
                    // GONE when the text fits, so the hint takes no space.
                    scrollMoreText.setVisibility(View.GONE);
                }
            }
        };
        vto.addOnGlobalLayoutListener(summaryLayoutListener);

        // Any scroll stops the blink and makes the hint INVISIBLE, keeping its space so the layout
        // does not shift; a later layout pass that still overflows shows it again.
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                scrollMoreText.clearAnimation();
                scrollMoreText.setVisibility(View.INVISIBLE);
            }
        });

        return v;
    }

    /**
     * Returns the whole text with spans laid over it; the characters are unchanged. Each fixed
     * heading is found with indexOf and styled over its own length, and a match at index 0 is left
     * unstyled, just like a missing one.
     */
    public static SpannableStringBuilder styleSummary(Context context, String text) {
        String match1 = "conditions:";
        String match2 = "tasks:";
        String match3 = "Auto action configuration:";
        String match4 = "MyAir:";
        String match5 = "MyLights:";
        String match6 = "MyPlace:";

        // Only the first occurrence of each of these six headings is styled.
        int pos1 = text.indexOf(match1);
        int pos2 = text.indexOf(match2);
        int pos3 = text.indexOf(match3);
        int pos4 = text.indexOf(match4);
        int pos5 = text.indexOf(match5);
        int pos6 = text.indexOf(match6);

        SpannableStringBuilder tagSpannable = new SpannableStringBuilder();
        tagSpannable.append(text);
        // "conditions:" is 11 chars, so a match at index 5 is italic and underlined over 5 to 16;
        // "tasks:" below gets the same styling over 6 chars.
        if (pos1 > 0) {
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            tagSpannable.setSpan(italicSpan, pos1, pos1 + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos1, pos1 + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (pos2 > 0) {
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            tagSpannable.setSpan(italicSpan, pos2, pos2 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos2, pos2 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // "Auto action configuration:" covers 26 chars and is only underlined, not italic.
        if (pos3 > 0) {
            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos3, pos3 + 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The three product headings are bold and take their color from resources: "MyAir:" over 6
        // chars, "MyLights:" over 9, "MyPlace:" over 8.
        if (pos4 > 0) {
            int color = context.getResources().getColor(R.color.myair_background);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            tagSpannable.setSpan(colorSpan, pos4, pos4 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            tagSpannable.setSpan(boldSpan, pos4, pos4 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (pos5 > 0) {
            int color = context.getResources().getColor(R.color.mylights_foreground_summary);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            tagSpannable.setSpan(colorSpan, pos5, pos5 + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            tagSpannable.setSpan(boldSpan, pos5, pos5 + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (pos6 > 0) {
            int color = context.getResources().getColor(R.color.mythings_background);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            tagSpannable.setSpan(colorSpan, pos6, pos6 + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            tagSpannable.setSpan(boldSpan, pos6, pos6 + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Unlike the headings, every occurrence of "open zones:" is styled: each search starts
        // just past the last match, at its index plus 11, and the loop ends when indexOf returns
        // -1 or 0.
        int startPos4 = 0;
        int pos7 = 0;
        do {
            pos7 = text.indexOf("open zones:", startPos4);
            int pos7a = pos7 + 11;
            if (pos7 > 0) {
                StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                tagSpannable.setSpan(italicSpan, pos7, pos7a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                tagSpannable.setSpan(underlineSpan, pos7, pos7a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startPos4 = pos7a;
        } while (pos7 > 0);

        // Same loop for "will turn on:", 13 chars per match.
        int startPos5 = 0;
        int pos8 = 0;
        do {
            pos8 = text.indexOf("will turn on:", startPos5);
            int pos8a = pos8 + 13;
            if (pos8 > 0) {
                StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                tagSpannable.setSpan(italicSpan, pos8, pos8a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                tagSpannable.setSpan(underlineSpan, pos8, pos8a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startPos5 = pos8a;
        } while (pos8 > 0);

        // Same loop for "will turn off:", 14 chars per match.
        int startPos6 = 0;
        int pos9 = 0;
        do {
            pos9 = text.indexOf("will turn off:", startPos6);
            int pos9a = pos9 + 14;
            if (pos9 > 0) {
                StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                tagSpannable.setSpan(italicSpan, pos9, pos9a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                tagSpannable.setSpan(underlineSpan, pos9, pos9a, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startPos6 = pos9a;
        } while (pos9 > 0);

        // These four phrases are styled only at their first occurrence, italic and underlined over
        // 13, 15, 10 and 11 chars.
        int startPos1 = 0;
        int startPos2 = 0;
        int startPos3 = 0;
        int startPos4b = 0;
        int pos7a = text.indexOf("will move up:");
        int pos7b = text.indexOf("will move down:");
        int pos7c = text.indexOf("will open:");
        int pos7d = text.indexOf("will close:");

        if (pos7a > 0) {
            startPos1 = pos7a + 13;
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            tagSpannable.setSpan(italicSpan, pos7a, startPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos7a, startPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (pos7b > 0) {
            startPos2 = pos7b + 15;
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            tagSpannable.setSpan(italicSpan, pos7b, startPos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos7b, startPos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (pos7c > 0) {
            startPos3 = pos7c + 10;
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            tagSpannable.setSpan(italicSpan, pos7c, startPos3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos7c, startPos3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (pos7d > 0) {
            startPos4b = pos7d + 11;
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            tagSpannable.setSpan(italicSpan, pos7d, startPos4b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            tagSpannable.setSpan(underlineSpan, pos7d, startPos4b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // onResume passes the result to setText with BufferType.SPANNABLE so the spans are kept.
        return tagSpannable;
    }
}
