/*
 * Shows a scrolling log of remote-access activity. On resume it refills the view from the shared
 * FirebaseComms.logEntries list under that list's lock. It then registers a local broadcast
 * receiver for "remoteDataLogUpdate", whose extras carry new text that is appended, optionally
 * replacing the last line, and the view is trimmed to about 400 lines. The receiver is
 * unregistered on pause, so entries sent while paused appear only through the reload on the next
 * resume. A floating button emails a device report followed by the current log text to one of two
 * support address lists.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.packages.SupportEmails;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;

public class RemoteAccessLogFragment extends BaseFragment {

    private static String TAG = RemoteAccessLogFragment.class.getSimpleName();
    private TextView logView;

    /**
     * Created once per fragment and held only weakly by the receiver, so the registered receiver
     * does not keep a destroyed fragment alive; the same instance is registered in onResume and
     * unregistered in onPause.
     */
    private final LogUpdateReceiver logReceiver = new LogUpdateReceiver(this);

    static String getLogTag() {
        return TAG;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // An IllegalArgumentException from unregistering is logged instead of being thrown out
            // of onPause.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logReceiver);
        } catch (IllegalArgumentException ex) {
            com.renrilin.advantage.AppUtils.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Get the log contents to date - that may not have been notified as changed
        logView.setText("");
        // Clearing first and then rebuilding from the full list keeps a second resume from showing
        // entries twice. Locking the list object stops it changing during the loop, as long as
        // writers lock the same object.
        synchronized (FirebaseComms.logEntries) {
            for (String entry : FirebaseComms.logEntries) {
                logView.append(entry + "\n");
            }
        }
        // set up receivers for any status change notifications
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.remoteDataLogUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(com.renrilin.advantage.zone10.R.layout.fragment_remote_access_log, container, false);

        logView = view.findViewById(com.renrilin.advantage.zone10.R.id.logs);
        logView.setMovementMethod(new ScrollingMovementMethod());

        final FloatingActionButton fab = view.findViewById(com.renrilin.advantage.zone10.R.id.myFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked");

                // Only the recipient list differs between the branches; the subject and body are
                // built the same way, with the log text taken from what the view shows at the
                // moment of the click.
                if (com.renrilin.advantage.AppUtils.isAnywair()) {
                    AppUtils.sendEmail(SupportEmails.partnerAssistEmails, com.renrilin.advantage.aircon.AirconSupport.appendAppInfo("Adv Info for"), com.renrilin.advantage.aircon.AirconSupport.buildDeviceReport(getActivity()) + "\n Remote access logs \n" + logView.getText());
                } else {
                    AppUtils.sendEmail(SupportEmails.contactEmails, com.renrilin.advantage.aircon.AirconSupport.appendAppInfo("Adv Info for"), com.renrilin.advantage.aircon.AirconSupport.buildDeviceReport(getActivity()) + "\n Remote access logs \n" + logView.getText());
                }
            }
        });

        return view;
    }

    /**
     * Appends one entry plus a newline. If deleteLastLine is set, it first removes the previous
     * entry, so a caller can keep rewriting a single progress line. It then drops the oldest
     * entries once the view passes 400 lines.
     */
    private void appendLog(String txt, boolean deleteLastLine) {
        if (deleteLastLine) {
            //Delete the last line
            CharSequence currentTxt = logView.getText();
            // The scan starts two characters from the end, which skips the trailing newline every
            // append adds, and walks back to the newline ending the line before. Example:
            // "a\nbc\n" (length 5) starts at index 3, stops at index 1, and keeps "a\n". Text of
            // two characters or fewer is left alone. If no newline is found, pos ends at -1 and
            // the whole text is cleared.
            int pos = currentTxt.length() > 2 ? currentTxt.length() - 2 : 0;
            if (pos > 0) {
                while (pos >= 0) {
                    if (currentTxt.charAt(pos) == '\n') {
                        break;
                    }
                    pos -= 1;
                }
                logView.setText(currentTxt.subSequence(0, pos + 1));
            }
        }
        logView.append(txt + "\n");

        //Truncate the text to the most recent lines
        int noOfLinesToNormallyRetain = 400;
        // The line count comes from the view's layout, so a wrapped entry counts as several lines,
        // while the loop below removes whole newline-ended entries.
        int noOfLinesToDelete = logView.getLineCount() - noOfLinesToNormallyRetain;
        if (noOfLinesToDelete > 0) {
            CharSequence currentTxt = logView.getText();
            // Starting at -1 makes the first increment test index 0. Each outer pass moves to the
            // next newline. Example: deleting 2 from "a\nb\nc\n" stops at 1 and then at 3, so
            // delete(0, 4) leaves "c\n".
            int numNLfound = -1;
            for (int i = 0; i < noOfLinesToDelete; i++) {
                do {
                    numNLfound++;
                } while (numNLfound < currentTxt.length() && currentTxt.charAt(numNLfound) != '\n');
            }
            // If the scan ran past the end, there were fewer newlines than lines to delete, so the
            // view is cleared.
            if (numNLfound < currentTxt.length()) {
                logView.getEditableText().delete(0, numNLfound + 1);
            } else {
                logView.setText("");
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment, only the weak one.
     */
    private static class LogUpdateReceiver extends BroadcastReceiver {
        private WeakReference<RemoteAccessLogFragment> fragmentRef;

        public LogUpdateReceiver(RemoteAccessLogFragment activity) {
            fragmentRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteAccessLogFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.remoteDataLogUpdate":
                        Log.d(RemoteAccessLogFragment.getLogTag(), "remoteDataUpdate changed - updating");
                        boolean deleteLastLine = intent.getBooleanExtra("deleteLastLine", false);
                        String txt = intent.getStringExtra("com.renrilin.advantage.remoteDataLogUpdate");
                        // A missing or empty text extra is ignored, and the deleteLastLine flag
                        // then has no effect.
                        if (txt != null && !txt.isEmpty()) {
                            fragment.appendLog(txt, deleteLastLine);
                        }
                        break;
                }
            } else {
                Log.d(RemoteAccessLogFragment.getLogTag(), "Warning null intent.getAction");
            }
        }
    }
}
