/*
 * Static helpers for a device-control app. Package-name substring tests choose the product
 * variant, its feature list and its User-Agent header. sendRequest routes each control request
 * through app broadcasts, a queued AirconSystem or FirebaseComms, depending on whether aaservice
 * is installed and on MasterStore's appState. requestBackup marks MasterStore dirty and then sends
 * backup broadcasts and CAN messages in a fixed order. The rest covers time and duration text,
 * device identity from system properties and network interfaces, small UI helpers and Crashlytics
 * reporting. MasterStore is always read under its class lock, and the static handler and
 * windowToken tie a keyboard hide to the token stored by the most recent show.
 */
package com.renrilin.advantage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.CanSender;
import com.renrilin.advantage.can.CanSettings;
import com.renrilin.advantage.can.DeviceCommandHandler;
import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("SameParameterValue")
public class AppUtils {
    /**
     * Log tag used by the keyboard task and by getErrorCode's debug output.
     */
    private final static String logTag = "d";
    /**
     * Shared between keyboard tasks: a show stores its EditText's token here, and a later hide
     * closes the keyboard on whatever token was stored last, even if the hide was requested for a
     * different EditText.
     */
    private static IBinder windowToken;
    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that first loads
     * AppUtils. Only showKeyboard uses it, and that method clears it before each post, so at most
     * one keyboard task is pending.
     */
    private static Handler handler = new Handler();
    /**
     * Per-variant feature lists searched by isFeatureAvailable. This one holds every AppFeature
     * constant, so a myair5 build reports each feature as available.
     */
    private static final AppFeature[] myAirFeatures = {
            AppFeature.FULL_AIRCON_CONTROL,
            AppFeature.MY_PLACE,
            AppFeature.MY_LIGHTS,
            AppFeature.MY_APP,
            AppFeature.SCENES,
            AppFeature.MASTER_SCENE,
            AppFeature.MY_SUNSET,
            AppFeature.MY_COMFORT,
            AppFeature.EVENTS,
            AppFeature.VOICE_CONTROL,
            AppFeature.PHILIPS_HUE
    };
    /**
     * Lacks MY_PLACE, MY_LIGHTS, MY_APP, MY_SUNSET and PHILIPS_HUE compared with the myair5 list.
     */
    private static final AppFeature[] ezoneFeatures = {
            AppFeature.FULL_AIRCON_CONTROL,
            AppFeature.SCENES,
            AppFeature.MASTER_SCENE,
            AppFeature.MY_COMFORT,
            AppFeature.EVENTS,
            AppFeature.VOICE_CONTROL
    };

    /**
     * zone10 builds report SCENES and nothing else.
     */
    private static final AppFeature[] zone10Features = {
        AppFeature.SCENES
    };

    /**
     * myair4 and anywair builds share the same two features.
     */
    private static final AppFeature[] myAir4Features = {
            AppFeature.FULL_AIRCON_CONTROL,
            AppFeature.SCENES
    };
    /**
     * Empty, so isFeatureAvailable returns false for every feature on a vams build.
     */
    private static final AppFeature[] vamsFeatures = {
    };

    private static final AppFeature[] anywairFeatures = {
            AppFeature.FULL_AIRCON_CONTROL,
            AppFeature.SCENES
    };

    // ISO 3166-1-Alpha-2 (capital letters)
    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] countryCodes = {
            "ZA",
            "DZ",
            "AO",
            "BJ",
            "BW",
            "BF",
            "BI",
            "CM",
            "CV",
            "CF",
            "KM",
            "CD",
            "DJ",
            "EG",
            "GQ",
            "ER",
            "ET",
            "GA",
            "GM",
            "GH",
            "GN",
            "GW",
            "CI",
            "KE",
            "LS",
            "LR",
            "LY",
            "MG",
            "MW",
            "ML",
            "MR",
            "MU",
            "MA",
            "MZ",
            "NA",
            "NE",
            "NG",
            "CG",
            "RE",
            "RW",
            "SH",
            "ST",
            "SN",
            "SC",
            "SL",
            "SO",
            "SS",
            "SD",
            "SZ",
            "TZ",
            "TG",
            "TN",
            "UG",
            "EH",
            "ZM",
            "ZW",
    };

    /*
     * Open a dialer with the supplied number, with spaces removed.
     */
    static void dialNumber(String number) {
        // When requireInstance yields null, the call does nothing.
        Activity mainActivity = ActivityMain.requireInstance();
        if (mainActivity == null) {
            return;
        }
        // The prefix is added before the spaces are removed, so "12 34" becomes "tel:1234";
        // characters other than spaces, such as dashes, are kept.
        number = "tel:" + number;
        String uriString = number.replace(" ", "");
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriString));
        try {
            mainActivity.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            // A device with no app that handles dialing gets a crash report instead of an
            // exception.
            AppUtils.logException(e, "Exception in making a call");
        }
    }

    public static void sendFcmToken(Context context) {
        // Sends only on builds without aaservice, and only once both the user id and the token are
        // non-empty. The request then takes sendRequest's non-aaservice path: Firebase when
        // appState is 5, the send queue otherwise.
        if (!HardwareDetector.isAaserviceInstalled(context) && !FirebaseComms.userId.get().isEmpty() && !FirebaseComms.fcmToken.get().isEmpty()) {
            sendRequest(context, "setFcmToken", "uid=" + FirebaseComms.userId.get() + "&fcmToken=" + FirebaseComms.fcmToken.get());
        }
    }

    // Reschedule filter clean every 6 months
    public static void scheduleRefresh(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Compares the current time with a fixed calendar day. set(year, month, day) keeps the
        // current time of day, so only the day is fixed.
        calendar.set(2019, 1, 1);
        long now = System.currentTimeMillis();
        long scheduledTime = calendar.getTimeInMillis();
        // 15,768,000,000 ms / 86,400,000 ms per day = 182.5 days, which is half of a 365-day year.
        if (now >= scheduledTime) {
            // Set next reminder to 6 months later
            AppSettings.setNextFilterCleanReminder(context, System.currentTimeMillis() + 15768000000L);
        } else {
            // Before that point the reminder is stored as 0.
            AppSettings.setNextFilterCleanReminder(context, 0);
        }
    }

    static void requestBackup(Context context) {
        // A null context returns before anything happens, including setting the dirty flag.
        if (context == null) {
            return;
        }
        // Taken under the MasterStore class lock, the same lock that sendRequest and getErrorCode
        // use.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().dirty.set(true);
        }

        // zone10 builds send the no-permission action to any receiver. Other builds send
        // BACKUP_MESSAGE only to receivers holding a permission, and anywair uses its own
        // permission name.
        if (ActivityMain.getAppPackageName().contains("zone10")) {
            Intent backupIntent = new Intent("com.renrilin.advantage.BACKUP_MESSAGE_NO_PERMISSION");
            context.sendBroadcast(backupIntent);
        }
        else {
            Intent backupIntent = new Intent("com.renrilin.advantage.BACKUP_MESSAGE");
            if (AppUtils.isAnywair()) {
                context.sendBroadcast(backupIntent, "com.renrilin.android.secure_comms_fujitsu");
            } else {
                context.sendBroadcast(backupIntent, "com.renrilin.android.secure_comms");
            }
        }

        CanSender canSender = CanSender.getInstance();
        CanMessageHandler canMessageHandler = CanMessageHandler.getInstance();
        DeviceCommandHandler deviceCommandHandler = DeviceCommandHandler.getInstance();
        // The clear message goes to the CAN sender before the status message.
        canSender.send(context, canMessageHandler.getClearMessage());
        canSender.send(context, deviceCommandHandler.getStatusMessage(context));

        // After the CAN messages comes a broadcast asking for all data, and the CAN settings are
        // saved last.
        Intent messageIntent = new Intent("com.renrilin.advantage.GET_ALL_DATA");
        context.sendBroadcast(messageIntent);

        CanSettings canSettings = CanSettings.getInstance(context);
        canSettings.save();
    }

    /**
     * Each variant check is a substring test on the package name, so a package name holding
     * several tokens passes each matching check.
     */
    public static boolean isDemo() {
        return ActivityMain.getAppPackageName().contains("demo");
    }

    public static boolean isAnywair() {
        return ActivityMain.getAppPackageName().contains("anywair");
    }

    public static boolean isMyAir5() {
        return ActivityMain.getAppPackageName().contains("myair5");
    }

    public static boolean isVams() {
        return ActivityMain.getAppPackageName().contains("vams");
    }

    /**
     * Returns a boxed Boolean that is true for vams, anywair, ezone, myair4 or zone10 packages.
     */
    public static Boolean isProductGroupOne() {
        return ActivityMain.getAppPackageName().contains("vams") || ActivityMain.getAppPackageName().contains("anywair") || ActivityMain.getAppPackageName().contains("ezone") || ActivityMain.getAppPackageName().contains("myair4") || ActivityMain.getAppPackageName().contains("zone10");
    }

    /**
     * The same set as group one without ezone, so every group-two package is also in group one.
     */
    public static Boolean isProductGroupTwo() {
        return ActivityMain.getAppPackageName().contains("myair4") || ActivityMain.getAppPackageName().contains("zone10") || ActivityMain.getAppPackageName().contains("anywair") || ActivityMain.getAppPackageName().contains("vams");
    }

    /**
     * Runnable posted by showKeyboard. It captures the context, field and direction when it is
     * created and runs 100 ms later.
     */
    private static class ShowKeyboardTask implements Runnable {
        private Context context;
        private EditText editText;
        private boolean show;

        ShowKeyboardTask(Context context, EditText editText, boolean show) {
            this.context = context;
            this.editText = editText;
            this.show = show;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void run() {
            if (show) {
                editText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The token is stored even when it is null. The keyboard is shown only when the
                // view has a token, that is, when it is attached to a window.
                windowToken = editText.getWindowToken();
                if (windowToken != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            } else {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the token stored by the last show rather than this task's editText, so a
                // hide acts on the window of the field shown most recently.
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
            }
            Log.d(logTag, "showKeyboard: " + show);
        }
    }

    /**
     * Turns minutes since midnight into 12-hour text with a space before AM/PM, and null into "".
     * Examples: 845 gives 14 h and 5 min, so "2:05 PM"; 0 gives "12:00 AM"; 720 gives "12:00 PM".
     */
    public static String formatTimeOfDay(Integer todMinutes) {
        if (todMinutes != null) {
            int hours = todMinutes / 60;
            int minutes = todMinutes % 60;
            StringBuilder stringBuilder = new StringBuilder();

            // Hour 0 prints as 12, hours 1 to 12 print as they are, and later hours have 12
            // subtracted.
            if (hours == 0) {
                stringBuilder.append("12");
            } else if (hours > 12) {
                stringBuilder.append(hours - 12);
            } else {
                stringBuilder.append(hours);
            }
            stringBuilder.append(":");
            // Minutes below 10 get a leading zero ("2:05 PM").
            if (minutes < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(minutes);

            // Hour 12 and every later hour take PM.
            if (hours > 11) {
                stringBuilder.append(" PM");
            } else {
                stringBuilder.append(" AM");
            }
            return stringBuilder.toString();

        } else {
            return "";
        }
    }

    /**
     * Makes a label (an error code or status text) safe to show: null gives "" and control
     * characters other than line breaks are dropped; everything else, e.g. "AA44" or "Error AA89 - ",
     * is kept as it is.
     */
    public static String sanitizeLabel(String label) {
        if (label == null) {
            return "";
        }
        // Java character-class intersection: the class matches characters that are control
        // characters and are also neither CR nor LF.
        return label.replaceAll("[\\p{Cntrl}&&[^\\r\\n]]", "");
    }

    public static void sendRequest(Context context, String messageRequest, String messageParams) {
        // This overload passes doSanitising as false.
        sendRequest(context, messageRequest, messageParams, false);
    }

    /**
     * Sends a request to the CB, locally or through Firebase when the app is in remote mode.
     *
     * @param context Android context.
     * @param messageRequest   The request part of the URL
     * @param messageParams    The params part of the URL
     *
     */
    public static void sendRequest(Context context, String messageRequest, String messageParams, boolean doSanitising) {
        AirconSystem airconSystem;
        // With aaservice, one request can go out three ways: a local JSON broadcast, a
        // MESSAGE_TO_CB broadcast and the AirconSystem send queue.
        if (HardwareDetector.isAaserviceInstalled(context)) {
            // Only requests beginning with set, change or run are sent. Any other request leaves
            // airconSystem null, so nothing is sent on this path.
            if (messageRequest.startsWith("set") || messageRequest.startsWith("change") || messageRequest.startsWith("run")) {
                airconSystem = new AirconSystem(messageRequest, messageParams);
                Intent intent = new Intent("com.renrilin.advantage.sendJsonMessageRequest");
                intent.putExtra("messageRequest", messageRequest);
                intent.putExtra("messageParams", messageParams);
                // doSanitising reaches only this local broadcast; the other routes never receive
                // it.
                intent.putExtra("doSanitising", doSanitising);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Send the message to the CB as well

                Intent hexIntent = new Intent("com.renrilin.advantage.MESSAGE_TO_CB");
                String message;
                // Joins "setAircon" and "on=1" into "setAircon?on=1". With null params the request
                // is sent alone.
                if (messageParams != null && !messageRequest.equals("")) {
                    message = messageRequest + "?" + messageParams;
                }
                else {
                    message = messageRequest;
                }

                hexIntent.putExtra("com.renrilin.advantage.MESSAGE_TO_CB", message);

                context.sendBroadcast(hexIntent);

            } else {
                airconSystem = null;
            }
        } else {
            // Without aaservice, appState 5 on a non-vams build sends a command and a
            // "request?params" message tagged "NR" through FirebaseComms, then returns before
            // anything is queued. A null FirebaseComms drops the request.
            if (MasterStore.appState.get() == 5 && !isVams()) {
                FirebaseComms firebaseComms = FirebaseComms.getInstance();
                if (firebaseComms != null) {
                    firebaseComms.sendCommand(messageRequest, messageParams);
                    firebaseComms.sendFormattedMessage(messageRequest + "?" + messageParams, "NR");
                }
                return;
            }
            // Every other case without aaservice queues the request like the aaservice path does.
            airconSystem = new AirconSystem(messageRequest, messageParams);
        }
        if (airconSystem != null) {
            synchronized (MasterStore.class) {
                // The Wi-Fi IP is copied under the MasterStore lock just before queueing, so the
                // queued system carries the address current at that moment.
                airconSystem.updateIpAddress(MasterStore.getInstance().wifiIpAddress);
            }
            MessageSenderThread.enqueue(airconSystem);
        }
    }

    public static String getProductVersion() {
        // Goes through getSystemProperty, so an unreadable property gives "".
        return AppUtils.getSystemProperty("ro.product.version");
    }

    public static String getErrorCode(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // A missing code or noError gives "".
            if (masterStore.masterData.system.tspErrorCode == null || masterStore.masterData.system.tspErrorCode == TspErrorCode.noError) {
                Log.d(logTag, "");
                return "";
            } else {
                if (!HardwareDetector.isAaserviceInstalled(context)) {
                    // Without aaservice, AA98, AA101, AA104 and AA107 map to the code one below
                    // (AA98 gives "AA97"). AA121 to AA129 and AA132 to AA135 get an "N" suffix,
                    // and any other code gives "".
                    switch (masterStore.masterData.system.tspErrorCode) {
                        case AA98:
                            return "AA97";
                        case AA101:
                            return "AA100";
                        case AA104:
                            return "AA103";
                        case AA107:
                            return "AA106";
                        case AA121:
                            return "AA121N";
                        case AA122:
                            return "AA122N";
                        case AA123:
                            return "AA123N";
                        case AA124:
                            return "AA124N";
                        case AA125:
                            return "AA125N";
                        case AA126:
                            return "AA126N";
                        case AA127:
                            return "AA127N";
                        case AA128:
                            return "AA128N";
                        case AA129:
                            return "AA129N";
                        case AA132:
                            return "AA132N";
                        case AA133:
                            return "AA133N";
                        case AA134:
                            return "AA134N";
                        case AA135:
                            return "AA135N";
                        default:
                            return "";
                    }
                } else {
                    // With aaservice the four codes are kept as they are, and the same ranges get
                    // a "T" suffix instead, so AA121 gives "AA121T".
                    switch (masterStore.masterData.system.tspErrorCode) {
                        case AA98:
                            return "AA98";
                        case AA101:
                            return "AA101";
                        case AA104:
                            return "AA104";
                        case AA107:
                            return "AA107";
                        case AA121:
                            return "AA121T";
                        case AA122:
                            return "AA122T";
                        case AA123:
                            return "AA123T";
                        case AA124:
                            return "AA124T";
                        case AA125:
                            return "AA125T";
                        case AA126:
                            return "AA126T";
                        case AA127:
                            return "AA127T";
                        case AA128:
                            return "AA128T";
                        case AA129:
                            return "AA129T";
                        case AA132:
                            return "AA132T";
                        case AA133:
                            return "AA133T";
                        case AA134:
                            return "AA134T";
                        case AA135:
                            return "AA135T";
                        default:
                            return "";
                    }
                }
            }
        }
    }

    static void sendLocalBroadcast(Context context, String message) {
        // The intent carries only an action and goes through LocalBroadcastManager, so only
        // receivers registered with it in this process get it.
        Intent intent = new Intent(message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static int getMainViewWidth(Context context) {
        // The context is cast to Activity. A non-Activity context is logged and gives 0, and a
        // view that has not been laid out yet also reports width 0.
        int viewWidth = 0;
        try {
            viewWidth = ((Activity) context).findViewById(R.id.main_view).getWidth();
        } catch (ClassCastException e) {
            AppUtils.logException(e);
        }
        return viewWidth;
    }

    /**
     * Wrapper for crash report logging of non-fatal exceptions
     *
     * @param exception The exception to be logged.
     */
    public static void logException(Exception exception) {
        // Passes "" so that the crash key is reset rather than left holding an earlier report's
        // string.
        logException(exception, "");
    }

    /**
     * Wrapper for crash report logging of non-fatal exceptions
     *
     * @param exception   The exception to be logged.
     * @param errorString Additional error string to set a key to.
     */
    public static void logException(Exception exception, String errorString) {
        reportException(exception, errorString, true);
    }

    /**
     * Calls the hidden SystemProperties.get(String) by reflection. A null key, or any failure
     * along the way, returns "".
     */
    public static String getSystemProperty(String key) {
        String value = "";

        if (key != null) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                value = (String) get.invoke(null, key);
            } catch (Exception e) {
            }
        }

        return value;
    }

    /**
     * Tries gsm.sn1, ril.serialnumber, ro.serialno and sys.serialnumber in that order, and the
     * first non-empty value wins. If all are empty it falls back to Build.SERIAL, and any
     * exception gives "".
     */
    public static String getSerialNumber() {
        String serialNumber = "";

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);

            String value = (String) get.invoke(null, "gsm.sn1");
            if (value.equals(""))
                value = (String) get.invoke(null, "ril.serialnumber");
            if (value.equals(""))
                value = (String) get.invoke(null, "ro.serialno");
            if (value.equals(""))
                value = (String) get.invoke(null, "sys.serialnumber");
            serialNumber = value.equals("") ? Build.SERIAL : value;

        } catch (Exception e) {
        }

        return serialNumber;
    }

    /**
     * Unlike formatTimeOfDay, there is no space before the unit. Examples: (0, 30) gives
     * "12:30AM", (12, 5) gives "12:05PM", (14, 5) gives "2:05PM" and (9, 45) gives "9:45AM".
     */
    public static String formatClockTime(Integer applianceSampleHour, Integer applianceSampleMinutes) {
        String unit = "PM";

        if (applianceSampleHour == 0) {
            unit = "AM";
            applianceSampleHour = 12;
        } else if (applianceSampleHour == 12) {
            unit = "PM";
        } else if ((applianceSampleHour > 12) && (applianceSampleHour <= 23)) {
            applianceSampleHour -= 12;
            unit = "PM";
        } else {
            unit = "AM";
        }

        // Minutes 0 to 9 get a leading zero.
        if (applianceSampleMinutes == 0 || applianceSampleMinutes == 1 || applianceSampleMinutes == 2 ||
                applianceSampleMinutes == 3 || applianceSampleMinutes == 4 || applianceSampleMinutes == 5 || applianceSampleMinutes == 6 ||
                applianceSampleMinutes == 7 || applianceSampleMinutes == 8 || applianceSampleMinutes == 9) {

            String clock = "" + applianceSampleHour + ":" + "0" + applianceSampleMinutes + unit;
            return clock;

        } else {
            String clock = "" + applianceSampleHour + ":" + applianceSampleMinutes + unit;
            return clock;
        }
    }

    /**
     * Examples: 45 gives "45 min", 60 gives "1 hour", 90 gives "1hr 30min" and 150 gives "2hr
     * 30min".
     */
    public static String formatDuration(Integer durationMinutes) {

        Integer hours = durationMinutes / 60;
        Integer minutes = durationMinutes % 60;

        if (hours == 0) {
            return minutes.toString() + " min";
        } else if (((hours == 2) && (minutes == 0)) || (hours >= 3)) {
            return hours.toString() + " hours";
        } else if (minutes == 0) {
            return hours.toString() + " hour";
        } else {
            return hours.toString() + "hr " + minutes.toString() + "min";
        }
    }

    static URLConnection applyUserAgent(URLConnection connection) throws AppStateException {
        String userAgent = System.getProperty("http.agent");
        String version = "";
        String firmwareVersion = "";
        String applicationHeader = "";

        // A null package name throws AppStateException before any header is set.
        if (ActivityMain.getAppPackageName() == null) {
            throw new AppStateException("Doesn't exist");
        } else if (ActivityMain.getAppPackageName().contains("myair5")) {
            applicationHeader = "MyAir5/";
            version = "15.834";
            // Keeps the system agent from its first space to the end, space included, so "X/1 (Y)"
            // becomes "MyAir5/15.834 (Y)".
            firmwareVersion = userAgent.substring(userAgent.indexOf(" "));
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            applicationHeader = "e-zone/";
            version = "15.834";
            firmwareVersion = userAgent.substring(userAgent.indexOf(" "));
        } else {
            // Any other package returns the connection without touching its User-Agent.
            return connection;
        }
        connection.setRequestProperty("User-Agent", applicationHeader + version + firmwareVersion);
        return connection;
    }

    @SuppressLint("NewApi")
    public static String getWlanMacAddress() {
        String wlanMac = null;
        StringBuilder macBuilder;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 is read, with case ignored.
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();

                // With no hardware address the loop stops and the method returns "".
                if (mac == null) break;

                macBuilder = new StringBuilder();

                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits and a colon, so {0x0A, 0x1B}
                    // gives "0A:1B:", and the trailing colon is removed next.
                    macBuilder.append(String.format("%02X:", aMac));
                }

                if (macBuilder.length() > 0) {
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }

                wlanMac = macBuilder.toString();
            }
        } catch (Exception e) {
            // Failures go to reportException, and "" is returned.
            AppUtils.reportException(e, "Can't resolve device mac address");
        }

        if (wlanMac != null) {
            // The colons are stripped and the text lowercased, so "0A:1B" becomes "0a1b".
            return wlanMac.replace(":", "").toLowerCase();
        } else {
            return "";
        }
    }

    /**
     * Set background resource on a view
     * Uses API 16 method; falls back to deprecated method for lower API
     *
     * @param view       View on which the background resource must be set
     * @param resourceId Resource id to set
     */
    public static void setBackgroundResource(View view, int resourceId) {
        // A null view is a no-op.
        if (view == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 16) {
            //noinspection deprecation
            view.setBackgroundDrawable(ResourcesCompat.getDrawable(view.getResources(), resourceId, null));
        } else {
            view.setBackground(ResourcesCompat.getDrawable(view.getResources(), resourceId, null));
        }
    }

    public static int getMainViewHeight(Context context) {
        // Follows getMainViewWidth: a non-Activity context is logged and gives 0.
        int viewHeight = 0;
        try {
            viewHeight = ((Activity) context).findViewById(R.id.main_view).getHeight();
        } catch (ClassCastException e) {
            AppUtils.logException(e);
        }
        return viewHeight;
    }

    public static void forwardToMain(Activity activity, String message, int dummy) {
        // Each forwardToMain overload does nothing unless the activity is an ActivityMain.
        if (activity instanceof ActivityMain) {
            ((ActivityMain) activity).showFragment(message, dummy);
        }
    }

    public static void forwardToMain(Activity activity, String message, int dummy, String myActionMessage) {
        // Passes myActionMessage along with the fragment request.
        if (activity instanceof ActivityMain) {
            ((ActivityMain) activity).showFragmentWithMessage(message, dummy, myActionMessage);
        }
    }

    public static void forwardToMain(Activity activity, String message) {
        // With only a message, the text is shown as a snack bar.
        if (activity instanceof ActivityMain) {
            ((ActivityMain) activity).showSnackBar(message);
        }
    }

    public static void sendEmail(String[] emailAddresses, String subject, String text) {
        Activity mainActivity = ActivityMain.requireInstance();
        if (mainActivity == null) {
            return;
        }

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        // The mail activity starts in a new task, is not kept in history once left, and is left
        // out of recents.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            // The chooser lets the user pick a mail app. If no activity can take it, the error is
            // logged rather than thrown.
            mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            AppUtils.logException(e, "There are no email clients installed.");
        }
    }

    public static Dialog showClearSystemDialog(Context activity, String message) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_clear_system_layout);
        // A transparent window background leaves the layout's own drawing as the visible frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView description = dialog.findViewById(R.id.renameDescription);
        description.setText(message);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
        // The window is not focusable while show() attaches it, and focus is allowed again
        // straight after.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Touches outside do not close the dialog, so the caller dismisses it through the returned
        // Dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Returns the first non-loopback address of the requested family, in the order the
            // interfaces are listed.
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // An address with no colon counts as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // "fe80::1%wlan0" gives "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            AppUtils.logException(e);
        }
        // Reached when no address matches or a SocketException was logged.
        return "";
    }

    /**
     * Checked exception thrown by applyUserAgent when the package name is null.
     */
    static class AppStateException extends Exception {
        AppStateException(String message) {
            super(message);
        }
    }

    public static boolean isFeatureAvailable(AppFeature feature) {
        // The checks run in order and the first token found in the package name picks the list. A
        // package with none of the tokens gets false for every feature.
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            return Arrays.asList(myAirFeatures).contains(feature);
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            return Arrays.asList(ezoneFeatures).contains(feature);
        }  else if (ActivityMain.getAppPackageName().contains("zone10")) {
            return Arrays.asList(zone10Features).contains(feature);
        }  else if (ActivityMain.getAppPackageName().contains("vams")) {
            return Arrays.asList(vamsFeatures).contains(feature);
        } else if (ActivityMain.getAppPackageName().contains("myair4")) {
            return Arrays.asList(myAir4Features).contains(feature);
        } else if (ActivityMain.getAppPackageName().contains("anywair")) {
            return Arrays.asList(anywairFeatures).contains(feature);
        }
        return false;
    }

    public enum AppFeature {
        FULL_AIRCON_CONTROL,
        MY_PLACE,
        MY_LIGHTS,
        MY_APP,
        SCENES,
        MASTER_SCENE,
        MY_SUNSET,
        MY_COMFORT,
        EVENTS,
        VOICE_CONTROL,
        PHILIPS_HUE
    }

    /**
     * Wrapper for crash report logging of non-fatal exceptions
     *
     * @param exception The exception to be logged.
     */
    public static void reportException(Exception exception) {
        // The public reportException overloads pass printExceptions as false, and the logException
        // overloads pass true.
        reportException(exception, "");
    }

    /**
     * Wrapper for crash report logging of non-fatal exceptions
     *
     * @param exception   The exception to be logged.
     * @param errorString Additional error string to set a key to.
     */
    public static void reportException(Exception exception, String errorString) {
        reportException(exception, errorString, false);
    }

    /**
     * Wrapper for crash report logging of non-fatal exceptions
     *
     * @param exception       The exception to be logged.
     * @param errorString     Additional error string to set a key to.
     * @param printExceptions Set by the logException overloads; not used when reporting.
     */
    private static void reportException(Exception exception, String errorString, boolean printExceptions) {
        // A null exception or string throws before anything reaches Crashlytics.
        if (exception == null) {
            throw new NullPointerException("exception is null");
        }
        if (errorString == null) {
            throw new NullPointerException("errorMessage is null");
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // There is one custom key and each call overwrites it, so it holds the string of the
        // latest report. Overloads without a string set it to "".
        crashlytics.setCustomKey("errorMessage", errorString);
        crashlytics.recordException(exception);
    }

    /*
     *  Limits the minute picker of a TimePicker to quarter hours, using the internal "minute" view id.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setMinuteInterval(TimePicker tp) {
        try {
            Class<?> classForID = Class.forName("com.android.internal.R$id");
            Field field = classForID.getField("minute");
            // The minute spinner is found through the platform's internal "minute" view id. If
            // that lookup fails, any exception is logged and the picker keeps its normal 0–59
            // range.
            NumberPicker minutePicker = (NumberPicker) tp.findViewById(field.getInt(null));
            if (minutePicker == null) {
                return;
            }
            minutePicker.setMinValue(0);
            // Eight slots, indexes 0 to 7. The loop fills indexes 0 to 3 (i / 15) and 4 to 7 (i /
            // 15 + 4), so index 5 displays "15".
            minutePicker.setMaxValue(7);

            String[] displayedValues = new String[8];

            for (int i = 0; i < 60; i += 15) {
                // The quarter-hour values are listed twice, one round after the other
                displayedValues[i / 15] = String.format(Locale.US, "%02d", i);
                displayedValues[i / 15 + 4] = String.format(Locale.US, "%02d", i);
            }
            minutePicker.setDisplayedValues(displayedValues);
        } catch (ClassNotFoundException e) {
            // Each of the four exception types is logged, and the picker is left as it was.
            AppUtils.logException(e);
        } catch (NoSuchFieldException e) {
            AppUtils.logException(e);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        } catch (IllegalAccessException e) {
            AppUtils.logException(e);
        }
    }

    public static void showKeyboard(Context context, EditText editText, boolean show) {
        // Every pending task on the shared handler is cancelled first, so of several calls within
        // 100 ms only the last one runs. A quick show followed by a hide runs only the hide.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ShowKeyboardTask(context, editText, show), 100);
    }

    public static boolean isCountryCode(String regionCode) {
        // Exact, case-sensitive match against countryCodes: "ZA" gives true, "za" gives false and
        // null gives false.
        if (regionCode != null) {
            for (String countryCode : countryCodes) {
                if (countryCode.equals(regionCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getDefaultValue() {
        return "";
    }
}
