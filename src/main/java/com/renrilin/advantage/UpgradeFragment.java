/*
 * Lists up to four companion apps that may need upgrading, each in a row with a store button and a
 * tick, and opens an app's store page when a row or its button is clicked. onCreateView builds
 * rows 0 to 3, in that order, into four parallel lists. Each onResume then uses AppUpdateChecker
 * and CommonFuncs to decide which rows show, and tags each shown row with its index for onClick to
 * map to a store id. The later button disables the update checker and then shows one of two
 * warning dialogs or notifies the host activity. onDestroyView dismisses any dialog still open.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;

public class UpgradeFragment extends MainActivityHolderFragment implements View.OnClickListener {

    /**
     * The four lists are parallel: index i in each refers to the row built by setupRow with that
     * index (0 product app, 1 second service app or FGAssist, 2 and 3 the two AAWACA apps).
     */
    private final ArrayList<Button> playStoreButtons = new ArrayList<>();
    private final ArrayList<View> appRows = new ArrayList<>();
    private final ArrayList<ImageView> playTicks = new ArrayList<>();
    private final ArrayList<TextView> appNameTexts = new ArrayList<>();

    private Button laterButton;
    private View aawacaRow;
    private View aawaca2Row;
    private View blurbView;
    private TextView instructionsText;
    private Dialog wacaDialog;
    private Dialog lightsDialog;
    /**
     * Records whether row 0 was detected as the product app itself, so onClick can choose between
     * the product's store id and the first service app's.
     */
    private boolean legacyInstalled = false;

    /**
     * A detected row gets its store button shown, its tick hidden and its index stored as the row
     * tag. An undetected row is made INVISIBLE, which keeps its space in the layout.
     */
    private void updateRowVisibility() {
        AppUpdateChecker updateChecker = AppUpdateChecker.getInstance(requireContext());
        // anywAiR only considers the product app and FGAssist, and hides the two AAWACA rows and
        // the blurb.
        if (AppUtils.isAnywair()) {
            if (AppUpdateChecker.isProductAppInstalled(requireContext())) {
                playStoreButtons.get(0).setVisibility(View.VISIBLE);
                playTicks.get(0).setVisibility(View.INVISIBLE);
                appRows.get(0).setTag(0);
                legacyInstalled = true;
            } else {
                legacyInstalled = false;
                appRows.get(0).setVisibility(View.INVISIBLE);
            }
            if (updateChecker.isFgAssistInstalledOnTsp(requireContext())) {
                playStoreButtons.get(1).setVisibility(View.VISIBLE);
                playTicks.get(1).setVisibility(View.INVISIBLE);
                appRows.get(1).setTag(1);
            } else {
                appRows.get(1).setVisibility(View.INVISIBLE);
            }
            aawacaRow.setVisibility(View.GONE);
            blurbView.setVisibility(View.INVISIBLE);
            aawaca2Row.setVisibility(View.INVISIBLE);
        } else {
            if (AppUpdateChecker.isProductAppInstalled(requireContext())) {
                playStoreButtons.get(0).setVisibility(View.VISIBLE);
                playTicks.get(0).setVisibility(View.INVISIBLE);
                appRows.get(0).setTag(0);
                legacyInstalled = true;
            } else if (updateChecker.isAaServiceInstalledOnTsp(requireContext())) {
                playStoreButtons.get(0).setVisibility(View.VISIBLE); //service v1
                playTicks.get(0).setVisibility(View.INVISIBLE);
                appRows.get(0).setTag(0);
                appNameTexts.get(0).setText("AAService v1");
                legacyInstalled = false;
            } else {
                appRows.get(0).setVisibility(View.INVISIBLE);
            }
            if (updateChecker.isAaService2InstalledOnTsp(requireContext())) {
                playStoreButtons.get(1).setVisibility(View.VISIBLE); //service v2
                playTicks.get(1).setVisibility(View.INVISIBLE);
                appRows.get(1).setTag(1);
            } else {
                appRows.get(1).setVisibility(View.INVISIBLE);
            }


            // Row 2 appears only when the aamyapp package is installed on this phone. Its store
            // button additionally needs the update checker to detect WACA v1, which also hides the
            // instructions text.
            CommonFuncs commonFuncs = new CommonFuncs();
            if (commonFuncs.isInstalled(requireContext(), "com.advantage.air.aamyapp")) {
                aawacaRow.setVisibility(View.VISIBLE);
                blurbView.setVisibility(View.GONE);
                if (updateChecker.isWacaV1InstalledOnTsp(requireContext())) {
                    instructionsText.setVisibility(View.INVISIBLE);
                    playStoreButtons.get(2).setVisibility(View.VISIBLE); //waca v1
                    playTicks.get(2).setVisibility(View.INVISIBLE);
                    appRows.get(2).setTag(2);
                } else {
                    appRows.get(2).setVisibility(View.INVISIBLE);
                }
            } else {
                aawacaRow.setVisibility(View.GONE);
                blurbView.setVisibility(View.INVISIBLE);
            }

            // Same rule for the second AAWACA package, with WACA v2 decided by the update checker.
            if (commonFuncs.isInstalled(requireContext(), "com.advantage.air.aamyapp2")) {
                aawaca2Row.setVisibility(View.VISIBLE); //waca v2
                if (updateChecker.isWacaV2InstalledOnTsp(requireContext())) {
                    instructionsText.setVisibility(View.INVISIBLE);
                    playStoreButtons.get(3).setVisibility(View.VISIBLE); //waca v2
                    playTicks.get(3).setVisibility(View.INVISIBLE);
                    appRows.get(3).setTag(3);
                } else {
                    appRows.get(3).setVisibility(View.INVISIBLE);
                }
            } else {
                aawaca2Row.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Clearing the field makes both dismiss helpers harmless to call twice or before any dialog
     * exists, as onDestroyView and the button handlers may do.
     */
    private void dismissLightsDialog() {
        if (lightsDialog != null) {
            lightsDialog.dismiss();
            lightsDialog = null;
        }
    }

    private void dismissWacaDialog() {
        if (wacaDialog != null) {
            wacaDialog.dismiss();
            wacaDialog = null;
        }
    }

    /**
     * Both buttons report back to onClick through this listener, and a tap outside does not close
     * the dialog. The transparent window background leaves only the layout's own drawing visible.
     */
    private void showLightsDialog() {
        lightsDialog = new Dialog(requireContext());
        lightsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lightsDialog.setContentView(R.layout.dialog_update_required_for_lights_warning);
        lightsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View buttonDelete = lightsDialog.findViewById(R.id.buttonBackLightsDialogWarning);
        buttonDelete.setOnClickListener(this);
        View buttonLeave = lightsDialog.findViewById(R.id.buttonUpdateLaterLightsDialogWarning);
        buttonLeave.setOnClickListener(this);
        lightsDialog.setCanceledOnTouchOutside(false);
        lightsDialog.show();
    }

    private void showWacaDialog() {
        wacaDialog = new Dialog(requireContext());
        wacaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wacaDialog.setContentView(R.layout.dialog_waca_update_required_warning);
        wacaDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View buttonDelete = wacaDialog.findViewById(R.id.buttonBack);
        buttonDelete.setOnClickListener(this);
        View buttonLeave = wacaDialog.findViewById(R.id.buttonUpdateLater);
        buttonLeave.setOnClickListener(this);
        wacaDialog.setCanceledOnTouchOutside(false);
        wacaDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRowVisibility();
        // Reads master data under the MasterStore class lock. A null hasAircons is treated as
        // unknown and leaves the later button untouched. The button is removed when the system
        // reports no aircons and any service app is installed.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            AppUpdateChecker updateChecker = AppUpdateChecker.getInstance(requireContext());
            if (store.masterData.system.hasAircons != null) {
                if (!store.masterData.system.hasAircons && updateChecker.isAaServiceInstalledAny(requireContext())) {
                    laterButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissing before super keeps a dialog from outliving the view it belongs to.
        dismissLightsDialog();
        dismissWacaDialog();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_upgrade, container, false);
        // The lists live on the fragment and survive view recreation, so they are emptied first.
        // setupRow's add(index, ...) needs each list's size to equal the index, which holds only
        // when rows are added 0 to 3 in order to empty lists.
        appRows.clear();
        playStoreButtons.clear();
        playTicks.clear();
        appNameTexts.clear();
        setupRow(v, R.id.upgrade_myplace, 0);
        setupRow(v, R.id.upgrade_aaservice, 1);
        setupRow(v, R.id.upgrade_aawaca, 2);
        setupRow(v, R.id.upgrade_aawaca2, 3);
        aawacaRow = v.findViewById(R.id.upgrade_aawaca);
        aawaca2Row = v.findViewById(R.id.upgrade_aawaca2);
        blurbView = v.findViewById(R.id.upgrade_blurb);
        instructionsText = v.findViewById(R.id.instructions);
        laterButton = v.findViewById(R.id.upgrade_later);
        laterButton.setOnClickListener(this);
        TextView aaVersionText = v.findViewById(R.id.aa_version_text);
        String version = "v15.834 ";
        aaVersionText.setText(version);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Rows and their store buttons share this case. Buttons always carry their index from
        // setupRow. A row carries a tag only after updateRowVisibility detected its app, so a null
        // tag means the click is ignored.
        switch (v.getId()) {
            case R.id.upgrade_play_store:
            case R.id.upgrade_myplace:
            case R.id.upgrade_aaservice:
            case R.id.upgrade_aawaca:
            case R.id.upgrade_aawaca2:
                if (v.getTag() != null) {
                    final String appPackageName;
                    // The tag was stored as an int through autoboxing, so this cast unboxes it.
                    switch ((int) v.getTag()) {
                        case 0: {
                            if (legacyInstalled) {
                                // Substrings are tried in order myair4, ezone, zone10, anywair.
                                // Any other package falls back to the myair5 store id.
                                if (ActivityMain.getAppPackageName().contains("myair4")) {
                                    appPackageName = "details?id=com.renrilin.advantage.myair4";
                                } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                                    appPackageName = "details?id=com.renrilin.advantage.ezone";
                                } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                                    appPackageName = "details?id=com.renrilin.advantage.zone10";
                                } else if (ActivityMain.getAppPackageName().contains("anywair")) {
                                    appPackageName = "details?id=com.dair.anywair";
                                } else {
                                    appPackageName = "details?id=com.renrilin.advantage.myair5";
                                }
                            } else {
                                if (!AppUtils.isAnywair()) {
                                    appPackageName = "details?id=com.renrilin.advantage.aaservice";
                                } else {
                                    // anywAiR without its product app has no first service app, so
                                    // no store page opens.
                                    appPackageName = null;
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (AppUtils.isAnywair()) {
                                appPackageName = "details?id=com.dair.fgassist";
                            } else {
                                appPackageName = "details?id=com.renrilin.advantage.aaservice2";
                            }
                            break;
                        }
                        case 2: {
                            appPackageName = "details?id=com.advantage.air.aamyapp";
                            break;
                        }
                        case 3: {
                            appPackageName = "details?id=com.advantage.air.aamyapp2";
                            break;
                        }
                        default: {
                            appPackageName = null;
                        }
                    }
                    if (appPackageName != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://" + appPackageName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppUtils.logException(e);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + appPackageName)));
                        }
                    }
                }
                break;
            case R.id.upgrade_later: {
                AppUpdateChecker updateChecker = AppUpdateChecker.getInstance(requireContext());
                // The checker is disabled before the host check, so this happens even when no host
                // activity is attached.
                updateChecker.disabled.set(true);
                if (activityRef != null) {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        // The WACA dialog takes precedence. The lights dialog needs hasLights to
                        // be true and a service app to be present; otherwise the host is notified
                        // directly.
                        if (updateChecker.isWacaInstalledAny(requireContext())) {
                            showWacaDialog();
                        } else {
                            if (store.masterData.system.hasLights != null) {
                                if (store.masterData.system.hasLights && updateChecker.isAaServiceInstalledAny(requireContext())) {
                                    showLightsDialog();
                                } else {
                                    activityRef.notifyActivity();
                                }
                            } else {
                                activityRef.notifyActivity();
                            }
                        }
                    }
                }
                break;
            }
            case R.id.buttonUpdateLaterLightsDialogWarning:
                if (activityRef != null) {
                    // Records "FragmentAircon" as the last viewed screen before notifying the
                    // host, then closes the dialog.
                    AppSettings.saveLastViewedFragment(requireContext(), "FragmentAircon");
                    activityRef.notifyActivity();
                }
                dismissLightsDialog();
                break;
            case R.id.buttonBackLightsDialogWarning:
                // Back only closes the dialog and stays on this screen, though the checker stays
                // disabled from the later press.
                dismissLightsDialog();
                break;
            case R.id.buttonUpdateLater:
                if (activityRef != null) {
                    activityRef.notifyActivity();
                }
                dismissWacaDialog();
                break;
            case R.id.buttonBack:
                dismissWacaDialog();
                break;
        }
    }

    /**
     * Each row reuses the same child ids, so children are looked up inside the row rather than the
     * whole layout. The button's tag is the index, and the default label depends on the index: row
     * 0 on package substrings, row 1 on whether the app is anywAiR.
     */
    private void setupRow(View v, int idRes, int index) {
        View row = v.findViewById(idRes);
        row.setOnClickListener(this);
        appRows.add(index, row);
        Button button = row.findViewById(R.id.upgrade_play_store);
        button.setTag(index);
        button.setOnClickListener(this);
        playStoreButtons.add(index, button);
        ImageView tick = row.findViewById(R.id.upgrade_play_tick);
        playTicks.add(index, tick);
        TextView textView = row.findViewById(R.id.upgrade_app_name);
        appNameTexts.add(index, textView);
        switch (index) {
            case 0:
                if (ActivityMain.getAppPackageName().contains("myair4")) {
                    textView.setText("MyAir4");
                } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                    textView.setText("e-zone");
                } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                    textView.setText("Zone10e");
                } else if (ActivityMain.getAppPackageName().contains("anywair")) {
                    textView.setText("anywAiR");
                } else {
                    textView.setText("MyPlace");
                }
                break;
            case 1: {
                if (AppUtils.isAnywair()) {
                    textView.setText("FGAssist");
                } else {
                    textView.setText("AAService v2");
                }
                break;
            }
            case 2: {
                textView.setText("AAWACA v1");
                break;
            }
            case 3: {
                textView.setText("AAWACA v2");
                break;
            }
        }
    }
}
