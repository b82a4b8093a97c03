/*
 * Shows a short-lived four-digit linking code for the current system and keeps the store of such
 * codes trimmed. Pressing generate, outside demo builds, writes the code under pins/<code> with
 * the system rid and a server timestamp. The code is shown once the write succeeds, and the button
 * is locked for ten seconds by a countdown. The non-null timer is the busy flag that onResume()
 * and the click handler both read. After each successful write, cleanupOldPins() starts a callback
 * chain through the three helper classes that deletes expired pins.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AccountLinkingFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AccountLinkingFragment.class
            .getSimpleName();
    private ToggleButton helpToggle;
    private Button generateButton;
    /**
     * Non-null only while the cooldown after a generate press is running; onFinish() sets it back
     * to null.
     */
    private CountDownTimer countDownTimer = null;
    private LinearLayout helpLayout;
    private WebView helpWebView;
    private TextView codeText;
    /**
     * Placeholder shown while no code is active; onResume() puts it back whenever no countdown is
     * running.
     */
    private String generatedCode = "_ _ _ _";
    /**
     * Root reference of the pins database, picked by package name in onCreateView(); it stays null
     * when the package name holds neither myair5 nor ezone.
     */
    private DatabaseReference pinsDatabase;


    /**
     * Runs a cooldown of milis ms with one tick per second, and the label shows whole seconds left
     * rounded up. With 9,400 ms left, 9,400/1000 = 9, plus 1, shows "generate again in 10"; with
     * 400 ms left it shows "1".
     */
    private void startCountdown(int milis) {
        countDownTimer = new CountDownTimer(milis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                generateButton.setEnabled(false); //disable button
                generateButton.setAlpha(0.3f);
                generateButton.setText("generate again in "+((millisUntilFinished/1000)+1));
            }

            @Override
            public void onFinish() {
                generateButton.setEnabled(true); //enable button
                generateButton.setAlpha(1f);
                generateButton.setText("generate");
                countDownTimer.cancel(); //cancel timer
                // A null timer is what lets the click handler and onResume() allow a new code again.
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Package-visible so the cleanup helper classes log under this fragment's tag.
     */
    static String getLogTag() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so its tick and finish callbacks no longer touch the button once the
        // fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel(); //cancel timer
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Demo builds skip this, as they keep "DEMO" in the code field and have no generate
        // handler.
        if (!HardwareDetector.isDemoBuild(getContext())
        ) {
            // A cooldown still running keeps the button disabled. Otherwise any code shown earlier
            // goes back to the placeholder, so a code stays on screen only until the fragment is
            // resumed again.
            if (countDownTimer != null) {
                generateButton.setEnabled(false); //disable button
                generateButton.setAlpha(0.3f);
            } else {
                generatedCode = "_ _ _ _";
                if (codeText != null) {
                    codeText.setText(generatedCode);
                }

            }
        }

        // The help panel always starts collapsed when the fragment returns.
        helpToggle.setChecked(false);
        helpLayout.setVisibility(View.GONE);
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            helpWebView.loadUrl("file:///android_asset/aircon_help_account_linking.html");
        } else if (ActivityMain.getAppPackageName().contains("ezone")){
            helpWebView.loadUrl("file:///android_asset/aircon_help_account_linking_ezone.html");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // Back only leaves the screen while the help panel is hidden.
                if (helpLayout.getVisibility() != View.VISIBLE) {
                    AppUtils.forwardToMain(getActivity(),
                            "FragmentAdvancedSetup", 0, AppSettings.getLastSetupFragment());
                }

                break;

            case R.id.btnHelp:
                // The toggle has already flipped when the click arrives, so checked means the
                // panel is being opened.
                if (helpToggle.isChecked()) {
                    if (ActivityMain.getAppPackageName().contains("myair5")) {
                        // A plain WebViewClient keeps links followed in the help page inside this
                        // WebView.
                        helpWebView.setWebViewClient(new WebViewClient());
                        helpWebView.loadUrl("file:///android_asset/aircon_help_account_linking.html");
                    } else if (ActivityMain.getAppPackageName().contains("ezone")){
                        helpWebView.setWebViewClient(new WebViewClient());
                        helpWebView.loadUrl("file:///android_asset/aircon_help_account_linking_ezone.html");
                    }
                    helpLayout.setVisibility(View.VISIBLE);
                } else {
                    helpLayout.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_linking, container, false);

        codeText = view.findViewById(R.id.tvAccountLinkingGeneratedCode);
        codeText.setText(generatedCode);

      // Each package writes its pins to its own database.
      if (ActivityMain.getAppPackageName().contains("myair5")) {
            pinsDatabase = FirebaseDatabase.getInstance("https://linking-db-a.example/").getReference();
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            pinsDatabase = FirebaseDatabase.getInstance("https://linking-db-b.example/").getReference();
        }
        //Toolbar
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        //Help Button - requires toggle and click listeners
        helpToggle = view.findViewById(R.id.btnHelp);
        helpToggle.setOnClickListener(this);
        //Help View
        helpLayout = (LinearLayout) view.findViewById(R.id.layout_help_webview);
        helpWebView = view.findViewById(R.id.help_webview);

        generateButton = view.findViewById(R.id.btnGenerate);

        // Demo builds show DEMO and never attach a generate handler.
        if (HardwareDetector.isDemoBuild(getContext())) {
            codeText.setText("DEMO");
        } else {
            generateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseComms firebaseComms = FirebaseComms.getInstance();

                    // Checks run in this order: remote access, then connectivity, then the
                    // cooldown. The first two replace the code text with a message. When
                    // FirebaseComms returns no instance, the connectivity check is skipped.
                    if (!(AppSettings.isRemoteEnabled(getContext()))) {
                        codeText.setText("Unable to generate code, please ensure remote access is enabled");
                        return;
                    }

                    if(firebaseComms!=null && !firebaseComms.isConnected()){
                        codeText.setText("Unable to generate code, please ensure you have internet connection");
                        return;
                    }

                    // A press during the cooldown is ignored without changing the text.
                    if (countDownTimer != null) {
                        return;
                    }
                    codeText.setText("generating code...");


                    // The leading digit marks the package: 1 for myair5, 2 for ezone, 0 otherwise.
                    String code = "0";
                    if (ActivityMain.getAppPackageName().contains("myair5")) {
                        code = "1";
                    } else if (ActivityMain.getAppPackageName().contains("ezone")){
                        code = "2";
                    }

                    // nextInt(1000) gives 0 to 999, padded to three digits, so an ezone press
                    // drawing 7 yields "2" + "007" = "2007". Codes are always four characters and
                    // only 1000 exist per leading digit, so setValue on pins/<code> replaces any
                    // pin already stored there.
                    code = code + String.format("%03d", new SecureRandom().nextInt(1000));
                    generatedCode = code;

                    Map<String, Object> value = new HashMap<>();

                    // tspId may be null when no rid is set. The timestamp is filled in by the
                    // database server, and cleanup later orders and compares pins by it.
                    value.put("tspId", getSystemRid());
                    value.put("timestamp", ServerValue.TIMESTAMP);


                    final Task<Void> task = pinsDatabase.child("pins").child(generatedCode).setValue((
                            Object) value);
                    // The code is shown only once the write succeeds, and only then does cleanup
                    // of expired pins start.
                    task.addOnSuccessListener(new OnSuccessListener<Void>(){

                        @Override
                        public void onSuccess(Void _void) {
                            codeText.setText(generatedCode);
                            cleanupOldPins(pinsDatabase);
                        }
                    });

                    // On failure, the error text replaces the code and the exception message is
                    // logged.
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            codeText.setText("Unable to generate code, please try again later or reboot the TSP if the problem still persist");
                            Log.d(TAG,e.getLocalizedMessage());
                        }
                    });
                    // The cooldown starts right away, before the write finishes, so failed
                    // attempts are throttled too.
                    startCountdown(10000);
                }
            });
        }

        return view;
    }

    /**
     * The getExpireTime result goes to ExpiryRequestCallback, which calls getTime and hands both
     * values to ExpiryTimeCallback, whose query feeds CleanupListener.
     */
    private void cleanupOldPins(final DatabaseReference firebase){
        fetchExpireTime(new ExpiryRequestCallback(this, firebase));
    }

    /**
     * Only success is forwarded to listener; if getExpireTime fails, nothing else happens and no
     * pins are removed.
     */
    private void fetchExpireTime(final OnSuccessListener<HttpsCallableResult> listener){
        final Task<HttpsCallableResult> httpsCallable = FirebaseFunctions.getInstance()
                    .getHttpsCallable("getExpireTime")
                    .call();

        httpsCallable.addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                            @Override
                            public void onSuccess(HttpsCallableResult httpsCallableResult) {
                                listener.onSuccess(httpsCallableResult);
                            }
                        });
    }


    /**
     * Reads the rid under the MasterStore.class lock, which PollingThread also takes while reading
     * the store; returns null when no rid is set.
     */
    private String getSystemRid() {
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            if (master.masterData.system.rid != null) {
                return master.masterData.system.rid;
            }
        }
        return null;
    }
}
