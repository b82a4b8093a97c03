/*
 * Lets the user rename one zone of the selected aircon and pair or forget its wireless sensor,
 * stepping through the zones with Next. onResume reads the zone number from
 * MasterStore.storedValue, fills the name field and the pairing controls, and registers a local
 * broadcast receiver; onPause saves the name and removes the receiver. Tapping pair sets
 * pairingMode, and the next pairing message for the selected aircon then either sends a
 * setZoneSensor request straight away or, when that sensor uid is already on some zone, first asks
 * through a dialog. Forgetting a sensor goes through a confirmation dialog. Each MasterStore
 * access here is made while holding a lock on MasterStore.class.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.EmojiEditTextBackKeyIntercept;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Screen for renaming one zone and pairing or forgetting its wireless sensor. The zone shown is
 * MasterStore.storedValue, and Next steps through the zones in order.
 */
public class ZoneSensorPairingFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener, EmojiEditTextBackKeyIntercept.OnImeBackKeyPressListener {
    private static final String TAG = ZoneSensorPairingFragment.class.getSimpleName();

    /**
     * One receiver object for the fragment's lifetime, so the registerReceiver in onResume and the
     * unregisterReceiver in onPause act on the same instance. It holds the fragment only through a
     * weak reference.
     */
    private final SensorPairingReceiver receiver = new SensorPairingReceiver(this);
    /**
     * Number of the zone on screen, read from MasterStore.storedValue in onResume and advanced by
     * Next. It is also used to build the zone key into the selected aircon's zones map.
     */
    private Integer zoneNumber;
    private EmojiEditTextBackKeyIntercept zoneNameEdit;
    private Button btnSaveTop;
    private ImageView sensorPairingStatusImage;
    private Button btnSaveBottom;
    private Dialog notifyDialog;
    private Button sensorPairButton;
    private TextView pairingStatus;
    private TextView pairingInstruction;
    private TextView pairingInstruction2;
    private ImageView pairingSuccessImage;
    private ImageView rfwsSensorImage;
    private Button btnNext;
    private ImageView pressStatusImage;
    /**
     * A single instance is reused so that removeCallbacks can cancel a pending hide before a new
     * 3000 ms delay is posted.
     */
    private HideImageTask hideImageTask;
    private Dialog confirmationDialog;
    private TextView pairUnpairHint;
    private TextView greenDotHint1;
    private TextView greenDotHint2;
    private TextView greenDotHint3;
    private ImageView greenDotIcon;

    /**
     * Set only by updatePairingUi. The pair button reads it to choose between the forget
     * confirmation dialog and entering pairing mode.
     */
    private Boolean sensorPaired = false;
    /**
     * True from the pair tap until a pairing message is handled, pairing is cancelled, Next is
     * tapped or the screen resumes. The receiver acts on a new sensor only while this is true.
     */
    private Boolean pairingMode = false;
    /**
     * These three are filled by the receiver from the last pairing message, just before
     * sendSensorPairing or the already-paired dialog. The dialog's Yes button relies on them still
     * holding that message's values.
     */
    private String sensorUid;
    private String airconUid;
    private Integer sensorMajorRev;

    /**
     * Used by the static nested receiver to tag its log lines.
     */
    static String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_single_zone_rename_and_pair, container, false);
        v.findViewById(R.id.btnBack).setOnClickListener(this);
        zoneNameEdit = v.findViewById(R.id.zoneNameEditView);
        zoneNameEdit.setOnEditorActionListener(this);
        zoneNameEdit.setOnTouchListener(this);
        zoneNameEdit.setOnImeBackKeyPressListener(this);
        zoneNameEdit.setOnClickListener(this);
        btnSaveTop = v.findViewById(R.id.btnSaveTop);
        btnSaveTop.setOnClickListener(this);
        btnSaveBottom = v.findViewById(R.id.btnSaveBottom);
        btnSaveBottom.setOnClickListener(this);
        sensorPairButton = v.findViewById(R.id.zoneSensorPairButton);
        sensorPairButton.setOnClickListener(this);
        pairingStatus = v.findViewById(R.id.txtPairingStatus);
        pairingInstruction = v.findViewById(R.id.txtPairingInstruction);
        pairingInstruction2 = v.findViewById(R.id.txtPairingInstruction2);
        pairingSuccessImage = v.findViewById(R.id.imgPairingSuccess);
        rfwsSensorImage = v.findViewById(R.id.imgRfwsSensor);
        btnNext = v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        pressStatusImage = v.findViewById(R.id.sensorPairButtonPressStatusImage);
        sensorPairingStatusImage = v.findViewById(R.id.sensorPairingStatusImage);
        hideImageTask = new HideImageTask(pressStatusImage); // Initialize task once
        pairUnpairHint = v.findViewById(R.id.txtPairUnpairHint);
        greenDotHint1 = v.findViewById(R.id.txtGreenDotHint1);
        greenDotHint2 = v.findViewById(R.id.txtGreenDotHint2);
        greenDotHint3 = v.findViewById(R.id.txtGreenDotHint3);
        greenDotIcon = v.findViewById(R.id.greenDotIcon);

        // Checked once, when the view is created. updatePairingUi never changes the pair button's
        // visibility, so a button hidden here stays hidden for this view.
        if (!HardwareDetector.isAaserviceInstalled(getContext()) || !AirconSupport.isClimateControlModeRunning()) {
            sensorPairButton.setVisibility(View.INVISIBLE);         // hide pair/unpair button if no aaservice or climate control mode is not running
            sensorPairingStatusImage.setVisibility(View.INVISIBLE); // hide pairing status image
            pairingStatus.setVisibility(View.GONE);
        }
        return v;
    }

    // Screen shown: close dialogs, load the current zone and listen for updates
    @Override
    public void onResume() {
        super.onResume();
        if (confirmationDialog != null && confirmationDialog.isShowing()) {
            dismissConfirmationDialog();
        }
        if (notifyDialog != null && notifyDialog.isShowing()) {
            dismissNotifyDialog();
        }
        // Pairing mode does not survive a pause, so the buttons, Next and the instructions go back
        // to their idle state each time the screen is shown.
        pairingMode = false;
        setPairButtonEnabled(true);
        pairingInstruction.setVisibility(View.INVISIBLE);
        pairingInstruction2.setVisibility(View.INVISIBLE);
        rfwsSensorImage.setVisibility(View.INVISIBLE);
        btnNext.setEnabled(true);
        btnNext.setAlpha(1.0f);
        synchronized (MasterStore.class) {
            MasterStore m = MasterStore.getInstance();
            zoneNumber = m.storedValue;
            if (zoneNumber != null) {
                AirconData masterAirconData = m.getSelectedAircon();
                // Zones are keyed by ZoneData.getZoneKey(number). The selected aircon is assumed
                // to have a zone for the stored number.
                ZoneData zoneData = masterAirconData.zones.get(ZoneData.getZoneKey(zoneNumber));
                populateZone(zoneData);
                updatePairingUi(zoneData);
                // On the last zone there is nothing to step to, so Next is hidden. For example,
                // with 4 zones and zoneNumber 4, Next disappears.
                if (zoneNumber.equals(AirconSupport.getNoOfZones())) {
                    btnNext.setVisibility(View.INVISIBLE);
                }
            }
        }

        final IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");

        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneSensorPairingMessageReceived");
        // Registered here and unregistered in onPause(), so updates are only handled while the screen is
        // shown.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);

        // Stops the window resizing for the keyboard while this screen is shown. onPause() puts
        // ADJUST_RESIZE back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    // Screen left: close dialogs, save the zone name, stop listening and hide the keyboard
    @Override
    public void onPause() {
        super.onPause();
        if (confirmationDialog != null && confirmationDialog.isShowing()) {
            dismissConfirmationDialog();
        }
        if (notifyDialog != null && notifyDialog.isShowing()) {
            dismissNotifyDialog();
        }
        // The name is saved before the receiver is removed and the keyboard is hidden. Leaving by
        // Back or Save therefore keeps the typed name.
        saveZoneName();
        try {
            // An IllegalArgumentException from unregistering is logged, and the rest of onPause
            // still runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(zoneNameEdit.getWindowToken(), 0);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onImeBackKeyPress() {
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        // One listener handles the screen's own buttons and also the Yes and No buttons of both
        // dialogs, which are wired to this fragment when each dialog is built.
        switch (v.getId()) {
            case R.id.btnBack:
            case R.id.btnSaveBottom:
            case R.id.btnSaveTop:
                // Back and both Save buttons do the same thing. The name is not saved in this
                // case; saveZoneName runs in onPause.
                AppUtils.forwardToMain(getActivity(), "FragmentZoneSetup", 0);
                break;

            case R.id.zoneNameEditView:
                // if edit view content is default text, then force highlighting of edit view text
                String zoneDefaultString = "Zone" + zoneNumber;
                if (zoneNameEdit.getText().toString().equals(zoneDefaultString)) {
                    // clear focus and set focus to highlight text, otherwise keyboard will not come up
                    zoneNameEdit.setSelectAllOnFocus(true);
                    zoneNameEdit.clearFocus();
                    zoneNameEdit.requestFocus();
                }
                break;

            case R.id.btnNext:
                // Leaving a zone cancels any pairing in progress, so a late pairing message cannot
                // be applied to the next zone.
                pairingMode = false;
                pairingInstruction.setVisibility(View.INVISIBLE);
                pairingInstruction2.setVisibility(View.INVISIBLE);
                rfwsSensorImage.setVisibility(View.INVISIBLE);
                setPairButtonEnabled(true);

                // get focus back to edit text to de-selected text selection
                zoneNameEdit.requestFocus();
                hideKeyboard();

                // The current name is saved before the number changes, because saveZoneName writes
                // under zoneNumber. With 5 zones and zoneNumber 4, the screen moves to zone 5 and
                // hides Next. From the last zone, Next returns to zone setup.
                if (zoneNumber + 1 <= AirconSupport.getNoOfZones()) {
                    saveZoneName();                         //save name of current zone before going to next
                    zoneNumber = zoneNumber + 1;            //go to next zone
                    synchronized (MasterStore.class) {
                        MasterStore m = MasterStore.getInstance();
                        // The new number is written back to the store, so a later onResume reopens
                        // this zone and not the one first shown.
                        m.storedValue = zoneNumber;
                        AirconData masterAirconData = m.getSelectedAircon();
                        ZoneData zoneData = masterAirconData.zones.get(ZoneData.getZoneKey(zoneNumber));
                        populateZone(zoneData);
                        updatePairingUi(zoneData);

                        // set the next button visibility based on final or not
                        if (zoneNumber.equals(AirconSupport.getNoOfZones())){
                            btnNext.setVisibility(View.INVISIBLE);
                        } else {
                            btnNext.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    AppUtils.forwardToMain(getActivity(), "FragmentZoneSetup", 0);
                }

                // Hides any sensor press indicator left over from the previous zone.
                pressStatusImage.setVisibility(View.INVISIBLE);
                break;

            case R.id.zoneSensorPairButton:
                // sensorPaired reflects the last updatePairingUi call. A paired zone asks before
                // forgetting; an unpaired zone enters pairing mode and waits for a pairing
                // message.
                if (sensorPaired) {
                    showUnpairConfirmationDialog();
                } else {
                    hideKeyboard();
                    setPairButtonEnabled(false);
                    pairingInstruction.setVisibility(View.VISIBLE);
                    pairingInstruction2.setVisibility(View.VISIBLE);
                    rfwsSensorImage.setVisibility(View.VISIBLE);
                    pairingMode = true;
                    // While waiting for a sensor, both Next and the pair button are greyed and
                    // disabled, so the zone cannot change under a pending pairing.
                    // sendSensorPairing, cancelPairing and onResume turn them back on.
                    btnNext.setEnabled(false);
                    btnNext.setAlpha(0.35f);
                }
                break;

            case R.id.dialogNotifyButtonNo:
                // No on the already-paired dialog cancels this pairing, so the sensor stays on the
                // zone it already had.
                cancelPairing();
                break;

            case R.id.dialogNotifyButtonYes:
                // Yes pairs the sensor to this zone anyway, using the uid and revision the
                // receiver stored. sendSensorPairing also clears that sensor from the other zones.
                sendSensorPairing();
                dismissNotifyDialog();
                break;

            case R.id.dialogConfirmationButtonNo:
                dismissConfirmationDialog();
                break;

            case R.id.dialogConfirmationButtonYes:
                // Forgetting sends a request that holds only this zone, with its sensorUid set to
                // the fixed string below, and then clears the local copy of the sensor data. The
                // screen updates at once, without waiting for a data update.
                synchronized (MasterStore.class) {
                    AirconData masterAirconData = MasterStore.getInstance().getSelectedAircon();
                    if (masterAirconData != null) {
                        AirconData dataToSend = new AirconData(masterAirconData.info.uid);
                        ZoneData zoneData = new ZoneData(zoneNumber);
                        zoneData.sensorUid = "000000";
                        dataToSend.zones.put(zoneData.getZoneKey(), zoneData);
                        String json = dataToSend.gsonForSendingExternally.toJson(dataToSend);
                        String postData = "json=" + json;
                        Log.d(TAG, "DBG DB sending set zone sensor json:" + json);
                        AppUtils.sendRequest(getContext(), "setZoneSensor", postData);
                        ZoneData zone = masterAirconData.zones.get(zoneData.getZoneKey());
                        if (zone != null) {
                            zone.clearSensorData();
                        }
                        // Redraws the button as "pair", and sets sensorPaired to false once the
                        // stored sensor data is cleared.
                        updatePairingUi(zone);
                        sensorPairingStatusImage.setVisibility(View.INVISIBLE);
                    }
                }
                dismissConfirmationDialog();
                break;

        }
    }

    /**
     * Posted on ActivityMain's handler to hide the press status image after a delay. The weak
     * reference lets the image be collected if the view goes away before the task runs.
     */
    private static class HideImageTask implements Runnable {
        private WeakReference<ImageView> viewRef;

        HideImageTask(ImageView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            ImageView view = viewRef.get();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void saveZoneName() {
        // save the current values to master store
        String zoneNameString = zoneNameEdit.getText().toString().trim();
        // The text is already trimmed, so the name is saved only when it is not blank. A blank or
        // whitespace-only entry leaves the stored name unchanged.
        if ((zoneNameString.trim().length() != 0) || !zoneNameString.isEmpty()) {
            synchronized (MasterStore.class) {
                MasterStore.getInstance().setZoneName(getContext(), zoneNumber, zoneNameString);
            }
        }
    }

    /**
     * Returns false so that the edit view's own Done handling still runs after the keyboard is
     * hidden.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // catch done key on soft keyboard
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While the keyboard is up, the top Save button is shown instead of the bottom one.
        // hideKeyboard swaps them back. Returning false lets the edit view still get the touch for
        // focus and cursor placement.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // display save button on top, and remove bottom save button
            btnSaveBottom.setVisibility(View.INVISIBLE);
            btnSaveTop.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Shows the bottom Save button again as well as closing the keyboard. Done, the IME back key,
     * Next and the pair button all use this method.
     */
    void hideKeyboard() {
        btnSaveTop.setVisibility(View.INVISIBLE);
        btnSaveBottom.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(zoneNameEdit.getWindowToken(), 0);
    }


    private void populateZone(ZoneData zoneData) {
        zoneNameEdit.setText(zoneData.name);
        // The cursor goes at the end and select-all is turned off. Only a zone still carrying its
        // default name gets the highlight-and-keyboard treatment below.
        zoneNameEdit.setSelection(zoneNameEdit.getText().length());      // place cursor at end of name text
        zoneNameEdit.setSelectAllOnFocus(false);                         // default is to not highlight

        // if the name is default string, then force highlighting of text and set focus
        // defaultZoneName() comes first, as a zone the board reported may have no name yet (null)
        if (zoneData.defaultZoneName().equals(zoneData.name)) {
            // For a default name the field takes focus with select-all, the keyboard is asked for,
            // and the top Save button is shown to match the keyboard being up.
            zoneNameEdit.setFocusable(true);
            zoneNameEdit.setFocusableInTouchMode(true);
            zoneNameEdit.setSelectAllOnFocus(true);
            zoneNameEdit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(zoneNameEdit, InputMethodManager.SHOW_IMPLICIT);
            btnSaveBottom.setVisibility(View.INVISIBLE);
            btnSaveTop.setVisibility(View.VISIBLE);

            // clear focus and set focus so that one tap to text will highlight all text
            zoneNameEdit.clearFocus();
            zoneNameEdit.requestFocus();
        } else {
            zoneNameEdit.requestFocus();
        }

        zoneNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        String sensorUid = zoneData.sensorUid;
        // The status image shows only for a zone with a non-empty sensor uid, and only when
        // aaservice is installed. updatePairingUi then sets it again for the same zone.
        if (sensorUid != null && !sensorUid.isEmpty() && HardwareDetector.isAaserviceInstalled(getContext())) {
            sensorPairingStatusImage.setVisibility(View.VISIBLE);
        } else {
            sensorPairingStatusImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Greys the pair button to 0.35 alpha when disabled. updatePairingUi uses 0.3 for the
     * wired-sensor case.
     */
    private void setPairButtonEnabled(boolean enabled) {
        if (enabled) {
            sensorPairButton.setAlpha(1.0f); // Full opacity
            sensorPairButton.setEnabled(true);
        } else {
            sensorPairButton.setAlpha(0.35f); // Light gray out
            sensorPairButton.setEnabled(false);
        }
    }

    private void sendSensorPairing() {
        // Returns without sending anything until the receiver has stored an aircon uid, a sensor
        // uid and a revision.
        if (airconUid == null || airconUid.isEmpty()) return; // Early exit

        String sensorUid = this.sensorUid;
        if (sensorUid == null || sensorUid.isEmpty() || sensorMajorRev == null) return;

        synchronized (MasterStore.class) {
            AirconData masterAirconData = MasterStore.getInstance().getSelectedAircon();
            // The request holds only this zone, carrying the new sensor uid and revision. Other
            // zones that had the same sensor are cleared below only in the local store, not in the
            // request.
            AirconData dataToSend = new AirconData(airconUid);
            ZoneData zoneData = new ZoneData(this.zoneNumber);
            zoneData.sensorUid = this.sensorUid;
            zoneData.sensorMajorRev = sensorMajorRev;
            dataToSend.zones.put(zoneData.getZoneKey(), zoneData);

            String json = dataToSend.gsonForSendingExternally.toJson(dataToSend);
            String postData = "json=" + json;
            Log.d(TAG, "DBG DB sending set zone sensor json:" + json);
            AppUtils.sendRequest(getContext(), "setZoneSensor", postData);

            // The stored zone is updated in place through update(), so the screen shows the
            // pairing without waiting for a data update from the aircon.
            ZoneData updatedZone = masterAirconData.zones.get(zoneData.getZoneKey());
            if (updatedZone != null) {
                updatedZone.update(zoneData, null);
            }

            // Clear this sensor from any other zone that had it
            for (String zoneKey : masterAirconData.zones.keySet()) {
                if (!zoneKey.equals(zoneData.getZoneKey())) {
                    ZoneData otherZone = masterAirconData.zones.get(zoneKey);
                    if (otherZone.sensorUid != null && otherZone.sensorUid.equals(zoneData.sensorUid)) {
                        otherZone.clearSensorData();
                    }
                }
            }

            // updatePairingUi hides pairingStatus, pairingSuccessImage and the green dot hints.
            // The success views are therefore shown only after it runs; reversing the order would
            // hide them again.
            updatePairingUi(updatedZone);
            setPairButtonEnabled(true);
            pairingInstruction.setVisibility(View.INVISIBLE);
            pairingInstruction2.setVisibility(View.INVISIBLE);
            rfwsSensorImage.setVisibility(View.INVISIBLE);
            btnNext.setEnabled(true);
            btnNext.setAlpha(1.0f);
            pairingSuccessImage.setVisibility(View.VISIBLE);
            pairingStatus.setText(R.string.zone_sensor_pairing_status_succesfully_paired_string);
            pairingStatus.setVisibility(View.VISIBLE);
            greenDotHint1.setVisibility(View.VISIBLE);
            greenDotHint2.setVisibility(View.VISIBLE);
            greenDotHint3.setVisibility(View.VISIBLE);
            greenDotIcon.setVisibility(View.VISIBLE);
            pressStatusImage.setVisibility(View.VISIBLE);

            // Removing the pending hide before posting it again restarts the 3000 ms timer, so the
            // press image stays up until 3 seconds after the latest event.
            ActivityMain mainActivity = ActivityMain.requireInstance();
            if (mainActivity != null && hideImageTask != null) {
                mainActivity.handler.removeCallbacks(hideImageTask);
                mainActivity.handler.postDelayed(hideImageTask, 3000);
            }
        }
    }


    /**
     * Sets the pair button's label, enabled state and hint for the given zone, and records
     * sensorPaired. All of this happens only when aaservice is installed and climate control mode
     * is running; otherwise only the hint is hidden and sensorPaired keeps its last value.
     */
    private void updatePairingUi(ZoneData zoneData) {

        // update the zone pair sensor button depending on
        //  - if an rfws sensor is detected
        //  - pairable (not paired)
        //  - unpairable (is paired)

        if (HardwareDetector.isAaserviceInstalled(getContext()) && AirconSupport.isClimateControlModeRunning()) {

            // get device orientation
            int orientation = getResources().getConfiguration().orientation;

            pairUnpairHint.setVisibility(View.VISIBLE);
            // Clears success views that sendSensorPairing may have left from an earlier pairing,
            // so each redraw starts without them.
            pairingStatus.setVisibility(View.GONE);
            pairingSuccessImage.setVisibility(View.GONE);
            greenDotHint1.setVisibility(View.INVISIBLE);
            greenDotHint2.setVisibility(View.INVISIBLE);
            greenDotHint3.setVisibility(View.INVISIBLE);
            greenDotIcon.setVisibility(View.INVISIBLE);

            // if sensor is paired, display unpairing options
            String sensorUid = zoneData.sensorUid;
            // A zone counts as paired when its sensorUid is non-null and non-empty. Portrait and
            // landscape use different hint strings.
            if (sensorUid != null && !sensorUid.isEmpty()) {
                sensorPairButton.setText(R.string.zone_sensor_forget_sensor_string);

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pairUnpairHint.setText(R.string.zone_sensor_pairing_hint_unpair_portrait);
                } else {
                    pairUnpairHint.setText(R.string.zone_sensor_pairing_hint_unpair);
                }

                sensorPairingStatusImage.setVisibility(View.VISIBLE); // Show the pairing status image
                sensorPaired = true;

            } else {
                // if sensor is not paired, display pairing options
                sensorPairButton.setText(R.string.zone_sensor_pair_sensor_string);

                // if zone is type wired sensor, disable button, otherwise display instructions
                 if (zoneData.type.equals(2)) {
                    // Pairing is blocked for this zone type. The hint text explains why, and the
                    // button stays greyed until another zone is drawn.
                    sensorPairButton.setEnabled(false);
                    sensorPairButton.setAlpha(0.3f);

                    pairUnpairHint.setText(R.string.zone_sensor_pairing_status_wired_sensor_detected_string);
                } else {
                    sensorPairButton.setEnabled(true);
                    sensorPairButton.setAlpha(1.0f);

                    // update hint dependent on device orientation
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pairUnpairHint.setText(R.string.zone_sensor_pairing_hint_pair_portrait);
                    } else {
                        pairUnpairHint.setText(R.string.zone_sensor_pairing_hint_pair);
                    }

                }
                sensorPairingStatusImage.setVisibility(View.INVISIBLE); // Hide the pairing status image
                sensorPaired = false;
            }
        }
        else {
            // if no aaservice, hide the whole thing
            pairUnpairHint.setVisibility(View.GONE);
        }
    }

    /**
     * Both dialogs are created only when first needed, so these helpers do nothing before then.
     */
    private void dismissNotifyDialog() {
        if (notifyDialog != null) {
            notifyDialog.dismiss();
        }
    }

    private void dismissConfirmationDialog() {
        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
        }
    }

    /**
     * Redraws the pairing controls from the stored zone, not from anything in the message, then
     * restores the idle state that the pair tap changed. It is used by the already-paired dialog's
     * No button.
     */
    private void cancelPairing() {
        synchronized (MasterStore.class) {
            AirconData masterAirconData = MasterStore.getInstance().getSelectedAircon();
            ZoneData zone = masterAirconData.zones.get(ZoneData.getZoneKey(zoneNumber));
            updatePairingUi(zone);
        }
        setPairButtonEnabled(true);
        pairingInstruction.setVisibility(View.INVISIBLE);
        pairingInstruction2.setVisibility(View.INVISIBLE);
        rfwsSensorImage.setVisibility(View.INVISIBLE);
        pairingMode = false;
        btnNext.setEnabled(true);
        btnNext.setAlpha(1.0f);
        dismissNotifyDialog();
    }

    /**
     * Built again on each call. Its Yes and No buttons go to onClick, which either pairs anyway or
     * cancels. A touch outside the dialog does not close it.
     */
    private void showSensorAlreadyPairedDialog() {
        notifyDialog = new Dialog(getContext());
        notifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notifyDialog.setContentView(R.layout.dialog_notify_sensor_already_paired);
        notifyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        notifyDialog.findViewById(R.id.dialogNotifyButtonNo).setOnClickListener(this);
        notifyDialog.findViewById(R.id.dialogNotifyButtonYes).setOnClickListener(this);
        notifyDialog.setCanceledOnTouchOutside(false);
        notifyDialog.show();
    }

    /**
     * Built again on each call. Yes forgets the sensor through onClick, and No only closes the
     * dialog.
     */
    private void showUnpairConfirmationDialog() {
        confirmationDialog = new Dialog(getContext());
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.dialog_confirmation_unpair_sensor);
        confirmationDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        confirmationDialog.findViewById(R.id.dialogConfirmationButtonYes).setOnClickListener(this);
        confirmationDialog.findViewById(R.id.dialogConfirmationButtonNo).setOnClickListener(this);
        confirmationDialog.setCanceledOnTouchOutside(false);
        confirmationDialog.show();
    }

    /**
     * Handles the local broadcasts registered in onResume(). Only the pairing message does anything; the
     * two data updates are only logged.
     */
    private static class SensorPairingReceiver extends BroadcastReceiver {
        /**
         * Because the reference is weak, a broadcast that arrives after the fragment has been
         * collected is dropped at the start of onReceive.
         */
        private WeakReference<ZoneSensorPairingFragment> fragmentRef;

        public SensorPairingReceiver(ZoneSensorPairingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZoneSensorPairingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return; // Exit if the fragment is no longer available
            }

            String action = intent.getAction();
            if (action == null) {
                Log.d(ZoneSensorPairingFragment.getLogTag(), "Warning null intent.getAction");
                return;
            }
            // Only the pairing message changes anything. The system and zone data updates are
            // logged and otherwise ignored.
            switch (action) {
                case "com.renrilin.advantage.systemDataUpdate":
                    Log.d(ZoneSensorPairingFragment.getLogTag(), "systemData changed");
                    break;

                case "com.renrilin.advantage.zoneDataUpdate":
                    Log.d(ZoneSensorPairingFragment.getLogTag(), "zoneData changed");
                    break;

                case "com.renrilin.advantage.zoneSensorPairingMessageReceived":
                    String airconUid = intent.getStringExtra("airconUid");
                    String sensorUid = intent.getStringExtra("sensorUid");
                    // sensorMajorRev falls back to 0 when the extra is missing. A missing aircon
                    // or sensor uid drops the message.
                    int sensorMajorRev = intent.getIntExtra("sensorMajorRev", 0);
                    if (airconUid == null || sensorUid == null) {
                        Log.d(ZoneSensorPairingFragment.getLogTag(), "Error - received incomplete/invalid sensor pairing message");
                        return;
                    }

                    Log.d(ZoneSensorPairingFragment.getLogTag(), "Zone sensor pairing message received, airconUID: " + airconUid + ", sensorUID: " + sensorUid + ", sensor major rev: " + sensorMajorRev);

                    synchronized (MasterStore.class) {
                        AirconData airconData = MasterStore.getInstance().getSelectedAircon();
                        // Compares against the selected aircon's uid, so pairing messages from
                        // other aircons change nothing here.
                        if (airconData == null || !airconData.info.uid.equals(airconUid)) {
                            // Ignore messages meant for another aircon
                            return;
                        }

                        if (fragment.pairingMode) {
                            // Exit pairing mode immediately to prevent duplicate processing
                            fragment.pairingMode = false;

                            Boolean alreadyPaired = false;
                            // Scans every zone, including the one on screen. Pressing a sensor
                            // already paired to this zone also brings up the already-paired
                            // dialog.
                            for (String zoneKey : airconData.zones.keySet()) {
                                ZoneData zone = airconData.zones.get(zoneKey);
                                if (sensorUid.equals(zone.sensorUid)) {
                                    alreadyPaired = true;
                                }
                            }

                            // Stored before either branch, because sendSensorPairing and the
                            // dialog's Yes button both read these fields.
                            fragment.airconUid = airconUid;
                            fragment.sensorUid = sensorUid;
                            fragment.sensorMajorRev = sensorMajorRev;

                            if (alreadyPaired) {
                                fragment.showSensorAlreadyPairedDialog();
                            } else {
                                fragment.sendSensorPairing();
                            }
                        } else if (sensorUid.equals(ZoneHelper.getSensorUid(fragment.zoneNumber))) {
                            // If we are not in pairing mode and correct zone/sensor of this screen
                            fragment.pressStatusImage.setVisibility(View.VISIBLE);

                            //  remove any running hide task and schedule it again
                            ActivityMain mainActivity = ActivityMain.requireInstance();
                            if (mainActivity != null && fragment.hideImageTask != null) {
                                mainActivity.handler.removeCallbacks(fragment.hideImageTask);
                                mainActivity.handler.postDelayed(fragment.hideImageTask, 3000);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
