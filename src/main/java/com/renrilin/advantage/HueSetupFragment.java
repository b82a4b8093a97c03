/*
 * Walks the user through pairing a network bridge with this device using one info text, a progress
 * bar and one multi-purpose next button. onResume reads the stored setup from MasterStore: it
 * shows an existing bridge for removal, or starts discovery. Discovery requires a live remote
 * connection, exactly one bridge on the network and a serial number listed in a Firebase Realtime
 * Database whitelist. After the user presses the bridge's link button, registerWithBridge posts to
 * the bridge's /api endpoint and saves the returned username. The fields bridge, isBridgeSetUp and
 * isShopRequired record the current step, and onClick branches on them to decide what the next
 * button does.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrilin.advantage.discovery.DiscoveredDevice;
import com.renrilin.advantage.discovery.DiscoveryDevices;
import com.renrilin.advantage.bridge.model.ApiResponse;
import com.renrilin.advantage.model.HueBridge;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fragment for configuring Hue Bridge
 */
public class HueSetupFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = HueSetupFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private Button nextButton;
    private TextView infoText;
    private Dialog dialog;

    private HueBridge bridge;
    private Gson gson;
    /**
     * Bound to the main looper so that OkHttp callbacks, which arrive on background threads, can
     * post their UI updates.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True while a stored bridge is shown. The next button then opens the remove dialog instead of
     * searching or registering.
     */
    private boolean isBridgeSetUp = false;
    /**
     * Set only when a found bridge's serial is not whitelisted. The next press then opens the shop
     * page instead of searching.
     */
    private boolean isShopRequired = false;

    // closes the dialog if it is showing
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void closeDialog() {
        dismissDialog();
    }

    /**
     * Show a dialog to remove current bridge
     */
    private void showRemoveDialog() {
        // close the dialog if currently showing
        dismissDialog();

        // Reuses the snapshot-edit dialog layout. Its delete button is relabelled as the confirm
        // button and its copy button is hidden.
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView mTitle = dialog.findViewById(R.id.dialog_title);
        mTitle.setText("remove Hue Bridge");
        Button mConfirmButton;
        synchronized (MasterStore.class) {
            mConfirmButton = dialog.findViewById(R.id.btnDelete);
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setText("remove");

            Button mCopybutton = dialog.findViewById(R.id.btnEditProgram);
            mCopybutton.setVisibility(View.GONE);
            TextView mRenameDescription = dialog.findViewById(R.id.renameDescription);
            mRenameDescription.setText("are you sure?");
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming clears the stored bridge on the server with an empty payload and
                    // nulls the local bridge. The relabelled "search" button then falls into
                    // onClick's bridge==null branch and rediscovers.
                    closeDialog();
                    isBridgeSetUp = false;
                    AppUtils.sendRequest(getContext(), "setRemoveHueBridge", "");
                    infoText.setText("Bridge removed.\n\nPress search to pair again");
                    nextButton.setText("search");
                    nextButton.setVisibility(View.VISIBLE);
                    bridge = null;
                }
            });
        }

        Button cancel = dialog.findViewById(R.id.btnCancel);
        cancel.setText("cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        // Only the two buttons can close the dialog, so a stray tap outside cannot leave the
        // confirm step half done.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    // show the bridge already set up, otherwise start searching for one
    @Override
    public void onResume() {
        super.onResume();

        // Both flags are reset on every resume, so the screen always reflects the store rather
        // than the state from a previous visit.
        isBridgeSetUp = false;
        isShopRequired = false;

        synchronized (MasterStore.class) {
            MasterData masterData = MasterStore.getInstance().masterData;
            // The first id in hueBridgesOrder picks which stored bridge is shown. Both the map and
            // the order list must be non-empty.
            if (masterData.myAddOns.hueBridges.size() > 0
                    && masterData.myAddOns.hueBridgesOrder.size() > 0) {
                HueBridge bridge = masterData.myAddOns.hueBridges.get(masterData.myAddOns.hueBridgesOrder.get(0));
                if (bridge != null){
                    // The bridge's IP is shown from the stored record. The next button is
                    // relabelled "remove" to match isBridgeSetUp.
                    infoText.setText("Currently set up with Hue Bridge, ip: " + bridge.ipAddress + "\nTo remove this Hue Bridge press the remove button.");
                    progressBar.setVisibility(View.INVISIBLE);
                    nextButton.setText("remove");
                    nextButton.setVisibility(View.VISIBLE);
                    isBridgeSetUp = true;
                } else {
                    // remove any old bridges
                    AppUtils.sendRequest(getContext(), "setRemoveHueBridge", "");
                    this.bridge = null;
                    discoverBridge();
                }
            } else {
                bridge = null;
                discoverBridge();
            }
        }
    }

    // method called when clicking the next button
    @Override
    public void onClick(View v) {
        // Branch priority: remove the set-up bridge, then the shop, then search when no bridge is
        // known, otherwise register the found bridge.
        if (v.getId() == R.id.btnNext) {
            if (isBridgeSetUp) {
                showRemoveDialog();
            } else if (isShopRequired) {
                // Both the flag and bridge are cleared before leaving, so the next press after
                // returning starts a fresh search.
                isShopRequired = false;
                bridge = null;
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.northwind-climate.example/shop/mymonitor-module/")));
            } else if (bridge == null) {
                nextButton.setVisibility(View.INVISIBLE);
                infoText.setText("Searching for Hue Bridge...");
                progressBar.setVisibility(View.VISIBLE);
                discoverBridge();
            } else {
                infoText.setText("Connecting to Hue Bridge...");
                nextButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                registerWithBridge();
            }
        }
    }

    /**
     * Register with the bridge
     */
    void registerWithBridge(){
        // Does nothing unless discovery has filled in a bridge with an address.
        if (bridge != null && bridge.ipAddress != null){
            // ask the found bridge for a user name
            String url = "http://" + bridge.ipAddress + "/api";

            // build the request that registers this app with the bridge
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"devicetype\":\"MyPlace\"}");
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(body);
            Request request = builder.build();

            // and async run it
            ActivityMain.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e){
                    Log.d(TAG, "onFailure, " + e.getMessage());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            infoText.setText("Failed to connect to Hue Bridge, please make sure:\n- The Hue Bridge is powered on,\n- on the same wifi as the wall mounted touch screen,\n- and can be accessed from phones using hue app\n\nPress retry to start again");
                            nextButton.setText("retry");
                            nextButton.setVisibility(View.VISIBLE);
                            // Clearing bridge makes the "retry" press go through onClick's search
                            // branch, not another registration.
                            bridge = null;
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The reply is expected to be a JSON array whose first element carries the
                    // username. An empty array updates nothing on screen.
                    String data = response.body().string();
                    if (gson == null){
                        gson = new Gson();
                    }
                    try {
                        JsonArray array = new JsonParser().parse(data).getAsJsonArray();

                        if (array.size() > 0) {
                            // extract the first item of the array
                            JsonElement json = array.get(0);

                            // deserialize object
                            ApiResponse deserializedResponse = gson.fromJson(json, ApiResponse.class);
                            if (deserializedResponse != null && deserializedResponse.getUsername() != null){
                                // The username is stored on bridge, and the whole bridge is
                                // serialized as a form-style "json=" value for the server call.
                                bridge.userName = deserializedResponse.getUsername();
                                String json2 = "json=" + gson.toJson(bridge);

                                // save on server
                                AppUtils.sendRequest(getContext(), "setAddHueBridge", json2);

                                // show complete
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoText.setText("Successfully connected to Hue Bridge.");
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });

                            } else {
                                // show prompt to push link
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        // bridge is kept here, so pressing "next" after the link
                                        // button reaches onClick's last branch and tries
                                        // registering again.
                                        infoText.setText("Failed to connect to Hue Bridge\nPlease press the push-link button on the Hue Bridge\nand within 30 seconds press next button below");
                                        nextButton.setText("next");
                                        nextButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    } catch (Exception ex){
                        // A reply that is not a JSON array is only logged, and the screen keeps
                        // its current text.
                        Log.d(TAG, "Failed to parse response as json array");
                    }
                }
            });
        }
    }

    /**
     * Discover the bridges and attempt to connect to it
     */
    public void discoverBridge(){
        // Hue setup is not available in the demo app
        if (HardwareDetector.isDemoBuild(MyApp.getAppContext())){
            // On demo builds the flow stops here with no button, so the user cannot go further.
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setText("This option disabled on DEMO APP.");
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            // first check remote access is enabled
            boolean isConnected = false;
            Boolean enabled = false;
            FirebaseComms comms = FirebaseComms.getInstance();
            if (comms != null && comms.isConnected()){
                isConnected = true;
                enabled = comms.remoteEnabled;
            }
            // enabled is a Boolean that may be null. Null, false or no connection all stop the
            // search with a retry prompt.
            if (!isConnected || enabled == null || !enabled){
                bridge = null;
                progressBar.setVisibility(View.INVISIBLE);
                infoText.setText("Unable to contact the licence server (AA136).\n" +
                        "Please ensure this wall mounted touch screen has access to the internet\n" +
                        "and remote access is enabled.\n\n" +
                        "If you need help please contact our MyTeam support on 1300 000 000.\n\n" +
                        "Press retry to start again");
                nextButton.setText("retry");
                nextButton.setVisibility(View.VISIBLE);
                return;
            }

            // The result arrives in onFinish as a map of found devices. Only a map of exactly one
            // entry moves on to the licence check.
            DiscoveryDevices.discoveryDevices(getActivity(), new DiscoveryDevices.DiscoveryCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(HashMap<String, DiscoveredDevice> devices) {
                    if (devices.size() == 1) {
                        // With one entry, the first key of the key set is that single device.
                        DiscoveredDevice device = devices.get(new ArrayList<>(devices.keySet()).get(0));
                        if (device != null) {
                            bridge = new HueBridge();
                            bridge.ipAddress = device.getHostAddress();
                            bridge.id = device.getSerialNumber();
                            bridge.modelNumber = device.getModelNumber();

                            // The serial number is the key for the whitelist lookup, so a bridge
                            // without one cannot be checked.
                            if (bridge.id != null && !bridge.id.isEmpty()) {
                                // check the bridge is licensed - look up its serial number in the white list
                                // first check remote access is enabled
                                FirebaseComms comms = FirebaseComms.getInstance();
                                boolean isConnected = false;
                                Boolean enabled = false;
                                // The same connection check as above is repeated before the
                                // database is queried.
                                if (comms != null && comms.isConnected()){
                                    isConnected = true;
                                    enabled = comms.remoteEnabled;
                                }
                                if (!isConnected || enabled == null || !enabled){
                                    bridge = null;
                                    progressBar.setVisibility(View.INVISIBLE);
                                    infoText.setText("Unable to contact the licence server (AA136).\n" +
                                            "Please ensure this wall mounted touch screen has access to the internet\n" +
                                            "and remote access is enabled.\n\n" +
                                            "If you need help please contact our MyTeam support on 1300 000 000.\n\n" +
                                            "Press retry to start again");
                                    nextButton.setText("retry");
                                    nextButton.setVisibility(View.VISIBLE);
                                    return;
                                }
                                // A single read of /bridgeWhiteList/<serial>. The node only needs
                                // to exist, and its value is not read.
                                FirebaseDatabase.getInstance(FirebaseApp.getInstance())
                                        .getReference("/bridgeWhiteList/" + bridge.id)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()){
                                            progressBar.setVisibility(View.INVISIBLE);
                                            // bridge is kept, so the next press goes to
                                            // registerWithBridge.
                                            infoText.setText("Hue Bridge found, press the push-link button on the Hue Bridge\nand within 30 seconds press next button below");
                                            nextButton.setText("next");
                                            nextButton.setVisibility(View.VISIBLE);
                                        } else {
                                            bridge = null;
                                            progressBar.setVisibility(View.INVISIBLE);
                                            infoText.setText("The bridge connected is not licensed to use this feature.\n\nYou can purchase a licensed bridge from us by pressing the button below");
                                            nextButton.setText("shop");
                                            nextButton.setVisibility(View.VISIBLE);
                                            // With bridge null and this flag set, the next press
                                            // opens the shop page instead of searching again.
                                            isShopRequired = true;
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        bridge = null;
                                        progressBar.setVisibility(View.INVISIBLE);
                                        infoText.setText("Unable to contact the licence server (AA136).\n" +
                                                "Please ensure this wall mounted touch screen has access to the internet\n" +
                                                "and remote access is enabled.\n\n" +
                                                "If you need help please contact our MyTeam support on 1300 000 000.\n\n" +
                                                "Press retry to start again");
                                        nextButton.setText("retry");
                                        nextButton.setVisibility(View.VISIBLE);
                                        // A failed lookup is also reported, with the database
                                        // error message, as well as shown as a retry prompt.
                                        AppUtils.reportException(new RuntimeException(TAG + " - checking serial number - " + databaseError.getMessage()));
                                    }
                                });
                            } else {
                                bridge = null;
                                progressBar.setVisibility(View.INVISIBLE);
                                infoText.setText("Oops something is wrong\nplease contact Northwind Climate Tech Support if this keep happening\n\nPress retry to start again");
                                nextButton.setText("retry");
                                nextButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (devices.size() == 0) {
                        // No bridge found. bridge is left as it was, and the "retry" press
                        // searches again while it is null.
                        progressBar.setVisibility(View.INVISIBLE);
                        infoText.setText("Couldn't find Hue Bridge, please make sure:\n- The Hue Bridge is powered on,\n- on the same wifi as the wall mounted touch screen,\n- and can be accessed from phones using hue app\n\nPress retry to start again");
                        nextButton.setText("retry");
                        nextButton.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        // More than one bridge cannot be told apart by this flow, so the user is
                        // asked to leave only one connected.
                        infoText.setText("Found multiple Hue Bridges in the network.\nPlease make sure only one Hue Bridge is in the network\n(temporarily disconnect all other Hue Bridges)\n\nPress retry to start again");
                        nextButton.setText("retry");
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hue_sensors_setup, container, false);

        infoText = (TextView) rootView.findViewById(R.id.infoText);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        nextButton = (Button)rootView.findViewById(R.id.btnNext);
        // The fragment itself handles the next button. onClick filters on R.id.btnNext.
        nextButton.setOnClickListener(this);

        Button backButton = (Button)rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the main screen on the advanced-setup fragment, passing the last
                // setup fragment recorded in AppSettings.
                AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0, AppSettings.getLastSetupFragment());
            }
        });

        return rootView;
    }

}
