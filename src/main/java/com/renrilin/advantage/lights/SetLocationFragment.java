/*
 * Lets the user enter a four-digit post code and pick a country, looks up the place's latitude and
 * longitude, shows the computed sunset time and saves the location. Typing a fourth character or
 * pressing Done calls searchLocation. That method tries the device geocoder through
 * CanMessageHandler and falls back to lookupLocation, an asynchronous web geocode request. Both
 * paths end in showSunsetTime, which stores the time in sunsetTime, switches between the found and
 * not-found panels and shows Save only for a non-empty time. Save sends the location through
 * CanMessageHandler, copies it into MasterStore and asks ConfigSaver to persist it. If there is no
 * sunset time, Save opens an error dialog instead.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.ConfigSaver;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = SetLocationFragment.class.getName();
    private Button cancelButton;
    private Button saveButton;
    private EditText postCodeInput;
    private ImageView locationFoundImage;
    private ImageView noLocationFoundImage;
    private TextView sunsetTimeText;
    private TextView locationNotFoundText;
    private LinearLayout sunsetFoundLayout;
    private LinearLayout sunsetNotFoundLayout;
    /**
     * postCode, lattitude, longitude and country hold the last successful lookup and are only
     * assigned together with a non-empty sunset time. A failed lookup leaves them unchanged but
     * sets sunsetTime to null, and that is what blocks Save.
     */
    private String postCode;
    /**
     * Set only through showSunsetTime; null or empty means there is no location to save.
     */
    private String sunsetTime;
    private Double lattitude;
    private Double longitude;
    private Spinner countrySpinner;
    private String country;
    /**
     * The error dialog that Save opens when there is no location; its OK button dismisses it and
     * sets this field back to null.
     */
    private Dialog dialog;

    static {
        new Handler();
    }

    public SetLocationFragment() {
        // Required empty public constructor
    }

    /**
     * Also hides the input field itself; onResume makes it visible again.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(postCodeInput.getWindowToken(), 0);
        postCodeInput.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the text runs the TextWatcher with length zero, which only hides Save.
        postCodeInput.setText("");
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The locals below shadow the fields of the same names. Only sunsetTime reaches a field,
        // through showSunsetTime, while the postCode, country, lattitude and longitude fields keep
        // their earlier values.
        synchronized (MasterStore.class) {
            MasterData master = MasterStore.getInstance().masterData;
            String country = master.system.country;
            String postCode = master.system.postCode;
            String sunsetTime = master.myLights.system.sunsetTime;
            if (postCode == null) {
                postCodeInput.setText("");
            } else {
                // setText runs the TextWatcher, so a stored four-character post code starts a
                // lookup right here. That lookup uses the spinner's earlier selection, because the
                // country is set only afterwards.
                postCodeInput.setText(postCode);
            }
            if (country != null) {
                // A stored country of South Africa selects spinner position 1 and any other stored
                // country selects position 0; a null country leaves the spinner as it is.
                if (country.equals("South Africa")) {
                    countrySpinner.setSelection(1);
                } else {
                    countrySpinner.setSelection(0);
                }
            }
            postCodeInput.setVisibility(View.VISIBLE);
            postCodeInput.requestFocus();
            postCodeInput.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            if (sunsetTime != null) {
                if (!sunsetTime.isEmpty()) {
                    showSunsetTime(sunsetTime, false);
                }
            }
            // This runs after showSunsetTime, which would have made Save visible, so Save stays
            // hidden until a later lookup succeeds.
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

    public void onClick(View v) {
        // The last status text decides where both Cancel and Save return to: FragmentSetLocation
        // goes back to advanced setup, and anything else goes to the scene time screen.
        String lastStatusText = BaseActivity.statusText.get();
        int i = v.getId();
        if (i == R.id.btnCancel) {
            // user not prompted if they want to save new location. Just quit.
            if (lastStatusText.equals("FragmentSetLocation")) {
                AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0);
            } else {
                AppUtils.forwardToMain(getActivity(), "FragmentSceneSetTime", 0);
            }
        } else if (i == R.id.btnSave) {
            // Saving needs a sunset time from a lookup; the location handed to CanMessageHandler
            // uses the fields from the last successful lookup.
            if ((this.sunsetTime != null) && !this.sunsetTime.isEmpty()) {
                Context ctx = v.getContext();
                CanMessageHandler canSender = CanMessageHandler.getInstance();
                canSender.storeLocation(ctx, this.postCode, this.country, this.lattitude, this.longitude, sunsetTime);

                // updateSunsetTime gets the app data loaded under the AppDataStore class lock,
                // which is separate from the MasterStore update below.
                synchronized (AppDataStore.class) {
                    MasterData appData = AppDataStore.load(v.getContext());
                    canSender.updateSunsetTime(ctx, appData);
                }

                // The new postcode, country and sunset time are written into MasterStore under its lock
                // before ConfigSaver.save() runs.
                synchronized (MasterStore.class) {
                    MasterData master = MasterStore.getInstance().masterData;
                    MasterStore store = MasterStore.getInstance();
                    master.system.postCode = this.postCode;
                    master.system.country = this.country;
                    master.myLights.system.sunsetTime = this.sunsetTime;
                    if (HardwareDetector.isDemoBuild(ctx)) {
                        // demo builds also keep the new sunset time directly in the store
                        store.lastSunsetTime = this.sunsetTime;
                    }
                }
                // Called after the MasterStore lock has been released.
                ConfigSaver.getInstance().save();

                if (lastStatusText.equals("FragmentSetLocation")) {
                    AppUtils.forwardToMain(getActivity(), "FragmentAdvancedSetup", 0);
                } else {
                    AppUtils.forwardToMain(getActivity(), "FragmentSceneSetTime", 0);
                }
            } else {
                // With no sunset time nothing is saved; this dialog explains why and the user
                // stays on the screen.
                dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.program_clash_dialog_layout);
                ((TextView) dialog.findViewById(R.id.Message)).setText("Unable to save location");
                ((TextView) dialog.findViewById(R.id.renameDescription)).setText(R.string.noLocationFoundDialogString);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                Button okButton = dialog.findViewById(R.id.buttonOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        dialog = null;
                    }
                });
                dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
                // The window stays non-focusable while it is shown, so the activity's system UI
                // visibility can be copied onto its decor view first; focus is allowed again after
                // that.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Touching outside the dialog does not close it; the OK button does.
                dialog.setCanceledOnTouchOutside(false);
            }
        }
    }

    /**
     * Only logs the choice; searchLocation reads the spinner directly whenever a lookup runs.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        String selectionString = parent.getItemAtPosition(pos).toString();
        Log.d(LOG_TAG, selectionString);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    private void searchLocation(Context ctx) {
        CanMessageHandler canSender = CanMessageHandler.getInstance();
        // The country and the post code are read fresh from the views on every call.
        String selectedCountry = countrySpinner.getSelectedItem().toString();
        String postCode = postCodeInput.getText().toString();
        if (selectedCountry != null) {
            // validate
            if (postCode.matches("\\d+(?:\\.\\d+)?")) {
                if ((postCode.length() == 4) && !postCode.equals("0000")) {
                    // if geocoder can't find location, then query google maps api.
                    Address address = canSender.getAddressFromPostCode(ctx, postCode, selectedCountry);
                    // A geocoder hit is handled right away: the sunset time is computed from its
                    // latitude and longitude, and all four lookup fields are updated together.
                    if (address != null) {
                        Log.d(LOG_TAG, "location comes from geocoder");
                        showSunsetTime(canSender.formatSunsetTime(address.getLatitude(), address.getLongitude()), false);
                        this.lattitude = address.getLatitude();
                        this.longitude = address.getLongitude();
                        this.postCode = postCode;
                        this.country = selectedCountry;
                    } else {
                        Log.d(LOG_TAG, "using google map api server");
                        // When the geocoder finds nothing, the web request takes over and updates
                        // the screen later from its callback.
                        lookupLocation(ctx, postCode, selectedCountry);
                    }
                } else {
                    showSunsetTime(null, false);
                }
            } else {
                showSunsetTime(null, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_set_location, container, false);
        cancelButton = v.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        saveButton = v.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);

        locationFoundImage = v.findViewById(R.id.location_found_image);
        noLocationFoundImage = v.findViewById(R.id.no_location_found_image);
        sunsetFoundLayout = v.findViewById(R.id.sunset_location_found_layout);
        sunsetNotFoundLayout = v.findViewById(R.id.sunset_location_not_found_layout);
        locationNotFoundText = v.findViewById(R.id.location_not_found_text);
        sunsetTimeText = v.findViewById(R.id.sunset_time_text);

        postCodeInput = v.findViewById(R.id.editPostCode);
        // Done also starts a lookup; returning false lets the default editor action run as well.
        postCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(LOG_TAG, "Done pressed");
                    saveButton.setVisibility(View.INVISIBLE);
                    searchLocation(v.getContext());
                    handled = false;
                }
                return handled;
            }
        });

        postCodeInput.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching exactly four characters hides the keyboard and starts a lookup at once.
                // Any other length hides Save, so after editing a found code the user must
                // complete a new lookup before Save shows again.
                if (s.length() == 4) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(postCodeInput.getWindowToken(), 0);
                    saveButton.setVisibility(View.INVISIBLE);
                    searchLocation(getContext());
                } else {
                    saveButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        countrySpinner = v.findViewById(R.id.country_spinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(v.getContext(),
                R.array.countries_array, R.layout.country_spinner_style);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(this);
        return v;
    }

    /**
     * noInternet only chooses which not-found message is shown and has no effect when a time is
     * given.
     */
    private void showSunsetTime(String timeString, boolean noInternet) {
        this.sunsetTime = timeString;
        if ((this.sunsetTime == null) || (this.sunsetTime.isEmpty())) {
            Log.d(LOG_TAG, "invalid location");
            locationFoundImage.setVisibility(View.GONE);
            sunsetFoundLayout.setVisibility(View.GONE);
            noLocationFoundImage.setVisibility(View.VISIBLE);
            sunsetNotFoundLayout.setVisibility(View.VISIBLE);
            if (noInternet) {
                locationNotFoundText.setText("no internet connection!");
            } else {
                locationNotFoundText.setText("location not found!");
            }
        } else {
            Log.d(LOG_TAG, "sunset is " + this.sunsetTime);
            locationFoundImage.setVisibility(View.VISIBLE);
            sunsetFoundLayout.setVisibility(View.VISIBLE);
            noLocationFoundImage.setVisibility(View.INVISIBLE);
            sunsetNotFoundLayout.setVisibility(View.GONE);
            sunsetTimeText.setText(this.sunsetTime);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * find latitude/longitude of a postcode for a specified country from google map api.
     */
    public void lookupLocation(final Context ctx, final String postCode, final String country) {
        if ((postCode != null) && (country != null)) {
            String address = postCode + "," + country;
            // The geocode host comes from the advantage.geocodeHost system property, with a
            // built-in default; the post code and country are joined with a comma to form the
            // address query.
            String url = System.getProperty("advantage.geocodeHost", "http://maps.googleapis.com") + "/maps/api/geocode/json?address=" + address + "&sensor=true";
            com.androidquery.AQuery aq = new com.androidquery.AQuery(ctx);
            // The request is asynchronous, so this method returns before the screen changes.
            aq.ajax(url, JSONObject.class, new com.androidquery.callback.AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, com.androidquery.callback.AjaxStatus status) {
                    // A null JSON body means the request failed; its status code is logged and the
                    // no-internet message is shown.
                    if (json != null) {
                        try {
                            if (json.getString("status").equals("OK")) {
                                JSONArray results = json.getJSONArray("results");
                                // Only the first result is used; an empty results array throws
                                // JSONException and ends as location not found.
                                JSONObject result = results.getJSONObject(0);
                                String formattedAddress = result.getString("formatted_address");
                                // A result is accepted only if its formatted address contains the
                                // country name text, so a result placed in another country counts
                                // as not found.
                                if (formattedAddress.contains(country)) {
                                    JSONObject geometry = results.getJSONObject(0).getJSONObject("geometry");
                                    JSONObject location = geometry.getJSONObject("location");
                                    double lat = location.getDouble("lat");
                                    double lng = location.getDouble("lng");
                                    Log.d(LOG_TAG, "location found from api: " + formattedAddress);
                                    CanMessageHandler canSender = CanMessageHandler.getInstance();
                                    String timeString = canSender.formatSunsetTime(lat, lng);
                                    showSunsetTime(timeString, false);
                                    lattitude = lat;
                                    longitude = lng;
                                    SetLocationFragment.this.postCode = postCode;
                                    SetLocationFragment.this.country = country;
                                    // Returning here skips the not-found call below, which handles
                                    // every other outcome: a status other than OK, a country
                                    // mismatch or malformed JSON.
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            AppUtils.logException(e);
                        }
                        showSunsetTime(null, false);
                    } else {
                        Log.d(LOG_TAG, "ajax error:" + status.getCode());
                        showSunsetTime(null, true);
                    }
                }
            });
        } else {
            // A null post code or country shows location not found without sending any request.
            showSunsetTime(null, false);
        }
    }

}
