/*
 * Runs as an Android service that signs in to Firebase with per-install generated email
 * credentials and then works in one of two device modes chosen at start-up. On the TSP (mode 1) it
 * publishes the local MasterStore state and carries out queued commands; on a phone (mode 2) it
 * follows another system's data and applies it locally. onStartCommand builds a background
 * HandlerThread and posts StartUpTask, which sets up the database, attaches the connection and
 * auth listeners and queues TryLoginTask; sign-in then drives PushFullDataTask or PhoneDataTask on
 * that same handler. Shared state lives in static atomics such as userId and remoteId, in the weak
 * static instance that every static listener and task reaches through getInstance, and in
 * masterDataDiffer, which holds the last data sent so that later sends are diffs. Diagnostic lines
 * go to an in-memory log and, while the server-side loggingAllowed flag is true, to a separate
 * logs database keyed by server time.
 */
package com.renrilin.advantage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.DiscoveredSystem;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.NotificationPayload;
import com.renrilin.advantage.model.Program;
import com.renrilin.advantage.model.RemoteData;
import com.renrilin.advantage.model.UpdateCollector;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.packages.LogWriter;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.state.UpdateConfig;
import com.renrilin.advantage.zone10.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Every inner listener and task is a static class that reaches the service through getInstance, so
 * each must return quietly when the service has been destroyed or collected and getInstance gives
 * null.
 */
@SuppressWarnings({"CanBeFinal", "SpellCheckingInspection", "ConstantConditions"})
public class FirebaseComms extends Service {

    //region static final data
    private static final String TAG = "FirebaseComms";
    // The path helpers join each prefix with the first character of a uid and then the uid itself;
    // LOGGING_ALLOWED_SETTING and BASE_LINKS_BY_TSP_ID_PATH carry a leading slash, and the other
    // prefixes do not.
    private static final String BASE_DATA_PATH = "data/";
    private static final String BASE_LIGHTS_PATH = "lights/";
    private static final String BASE_TSP_ID_LIST_PATH = "tspidList/";
    private static final String BASE_LINKS_BY_TSP_ID_PATH = "/linksByTspId/";
    private static final String PAIRING_NO_OF_LINKED_ACCOUNTS = "noOfPairedAccounts";
    private static final String ONLINE_NODE = "online";
    private static final String LOGGING_ALLOWED_SETTING = "/loggingAllowedSetting/";
    private static final String LOGGING_ALLOWED_NODE = "loggingAllowed";
    private static final String TSP_LOG_ENTRY_NODE =  "tspLogs/";
    private static final String TSP_PHONE_IP_ADDRESS =  "ip";
    private static final String TSP_PHONE_SSID =  "ssid";
    private static final String BASE_COMMANDS_PATH = "commands/";
    // This special location holds a boolean that reports whether the client has a live connection
    // to the database; ConnectedListener watches it to drive the connected flag.
    private static final String CONNECTED_METHOD = ".info/connected";
    // The in-memory log that is shown to clients through local broadcasts; logMessage synchronizes
    // on this list for every access and trims it so it stays under 400 entries.
    public static final ArrayList<String> logEntries = new ArrayList<>();
    // reuse the HashMap type instead of a new one every time.
    private static final GenericTypeIndicator<HashMap<String, String>> hashMapType =
            new GenericTypeIndicator<HashMap<String, String>>() {
            };
    //endregion static final data

    //region data
    public static final AtomicReference<String> userId = new AtomicReference<>("");
    // Filled when the instance-id request in StartUpTask succeeds, and left empty when that
    // request fails.
    public static final AtomicReference<String> fcmToken = new AtomicReference<>("");
    public static final AtomicBoolean started = new AtomicBoolean(false);
    // The uid of the system a phone follows; PhoneDataTask sets it when exactly one known system
    // has a rid. It is used for the data, command and logging paths, and shutDown resets it to
    // empty in every mode.
    static AtomicReference<String> remoteId = new AtomicReference<>("");
    // The latest status code sent with the remoteDataUpdate broadcast; that broadcast carries no
    // extras, so this field is the only place the code is kept.
    final AtomicReference<String> errorCode = new AtomicReference<>("AA25");
    // Held weakly so a destroyed service can be collected; onCreate replaces it, onDestroy clears
    // it, and getInstance is the only reader.
    private static WeakReference<FirebaseComms> instance;
    private final SignInListener signInListener = new SignInListener();
    // handleSignIn compares this with userId to tell whether a sign-in changed the account;
    // because userId starts empty, the first sign-in in a process always counts as a change.
    private final AtomicReference<String> previousUserId = new AtomicReference<>(""); // save old userId for check
    // Recreated by each onStartCommand; all the Runnables below are posted on handler, so they run
    // one at a time on this background thread.
    private HandlerThread handlerThread;
    private Handler handler;
    private final PushFullDataTask pushFullDataTask = new PushFullDataTask();
    private final TryLoginTask tryLoginTask = new TryLoginTask();
    // connectToRemoteId creates this lazily; shutDown detaches it from the followed system's data
    // path and then drops it.
    private DataListener remoteListener; // the data listener for remote control App
    private final CommandsListener commandsListener = new CommandsListener();
    private final OnlineListener onlineListener = new OnlineListener();
    private final ConnectedListener connectedListener = new ConnectedListener();
    // Holds the last data sent to the server. sendAirconUpdate diffs against it so only changes go
    // out, PushFullDataTask clears it to force a full upload, and CommandsListener reads its
    // device ids to decide which senders may issue commands.
    private final MasterData masterDataDiffer = new MasterData();
    private final AuthStateListener authListener = new AuthStateListener();
    private final ReAuthListener reAuthListener = new ReAuthListener();
    private final SendCommandListener sendCommandListener = new SendCommandListener();
    private final UpdateCompletionListener updateListener = new UpdateCompletionListener();
    private final CreateUserListener createUserListener = new CreateUserListener();
    private final StartUpTask startUpTask = new StartUpTask();
    private final TickTask tickTask = new TickTask();
    private final LoggingAllowedListener loggingAllowedListener = new LoggingAllowedListener(); // check for logging

    // Each credential is loaded once from shared preferences, or generated if absent, then cached
    // here until clearCredentials nulls it.
    private String userName; // the cached user name
    private String password; // the cached password
    // StartUpTask sets this from the RemoteEnabled preference, defaulting to true.
    // ConnectedListener, AuthStateListener and OnlineListener unbox it directly, so it must be set
    // before those listeners can fire.
    Boolean remoteEnabled = null;
    private AtomicBoolean connected = new AtomicBoolean(false);
    // set to true when a valid connection confirmed, set to false when no connection. SEND ONLY If true
    private int deviceMode = 0; // 0 = unknown, 1 = tsp, 2 = phone
    private ArrayList<String> pendingCommands = new ArrayList<>();
    // While true, refreshToken and connectToRemoteId do nothing, and a phone that signs in stops
    // the service; StartUpTask resets it to false on non-demo builds.
    private boolean firebaseBlocked = false;
    private PhoneDataTask phoneDataTask = new PhoneDataTask();
    // Mirrors the server's loggingAllowed flag and is false until LoggingAllowedListener reads
    // true; every write to the diagnostics database checks it first.
    private AtomicBoolean loggingAllowed = new AtomicBoolean(false);
    //endregion data

    //region service overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O on, a started service must call startForeground soon after starting, so
        // it shows an ongoing, low-importance notification before doing any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // delete the previous notification channel
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).
                    deleteNotificationChannel("myplace_channel_1");

            NotificationChannel bgChannel = new NotificationChannel(
                    "notification_channel_2",
                    "Remote", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(bgChannel);

            // build a notification to start the foreground service
            Notification notification = new Notification.Builder(this, "notification_channel_2")
                    .setContentTitle("Remote Access Initialising")
                    .setSmallIcon(R.drawable.ic_arrows)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentText("")
                    .build();

            // showNotification and clearNotification use this same id, so the later Remote Access
            // Enabled notification replaces this one in place and shutDown removes whichever is
            // showing.
            startForeground(12341234, notification);
        }

        Log.d(TAG, "onCreate");
        // Only one live service is kept: an older instance that can still be reached is shut down
        // (listeners removed, signed out, tasks cancelled) before the static reference moves to
        // this one.
        if (instance != null) {
            // The old service may already be collected, leaving the reference null.
            FirebaseComms old = instance.get();
            if (old != null) old.shutDown(this);
        }
        instance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The order of teardown matters: shutDown detaches the data listeners and signs out, then
        // the connection listener is removed, and quitting the handler thread drops any tasks
        // still queued on it.
        shutDown(this); //  shutDown service
        removeConnectionListener();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Once the reference is cleared, every later static callback sees a null instance and
        // returns early.
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logMessage("onStartCommand");
        started.set(false);
        // runnables on this handler are used to re-connect with the server
        if (handlerThread != null) {
            // A repeated start throws away the old looper along with any queued login, push,
            // phone-data or tick task, then starts fresh with a new thread and StartUpTask.
            handlerThread.quit();
        }
        handlerThread = new HandlerThread("FirebaseHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(startUpTask);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
    //endregion service overrides

    //region service methods
    private void addAuthListener() {
        // Removing the listener before adding it means repeated calls never register it twice.
        logMessage("Adding AuthListener");
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    // Writes to logcat, appends a line stamped with the time to logEntries, and broadcasts that
    // line locally. Repeats are collapsed: once the list has at least three entries and the last
    // entry contains the new text, the last entry is replaced by the new one plus one '+' for each
    // repeat so far.
    public static void logMessage(String message) {
        Log.d(TAG, message);
        // Uses only the time, in UK long format, so entries carry no date.
        String timeStamp = DateFormat.getTimeInstance(DateFormat.LONG, Locale.UK).format(new Date());
        StringBuilder msgWithTime = new StringBuilder(timeStamp + " " + message);

        synchronized (logEntries) {
            Intent logIntent = new Intent("com.renrilin.advantage.remoteDataLogUpdate");
            String lastMessage = "";
            if (logEntries.size()> 2) {
                lastMessage = logEntries.get(logEntries.size()-1); // last entry
            }
            int noOfRepeats = 0;
            if (lastMessage.contains(message)) {
               logEntries.remove(logEntries.size()-1);
               // Counts the '+' signs at the end of the old entry on top of a base of 1. Example:
               // a last entry "t1 foo" with a new "foo" gives "t2 foo+"; another "foo" finds one
               // '+', so noOfRepeats is 2 and the result is "t3 foo++".
               int i = lastMessage.length()-1; // last character position
               noOfRepeats = 1;
               while (i>0) {
                   if (lastMessage.charAt(i) == '+') {
                       noOfRepeats+=1;
                   } else {
                       break;
                   }
                   i-=1;
               }
                // Tells receivers to drop their last line, so the replacement line does not show
                // up twice.
                logIntent.putExtra("deleteLastLine", true);  // tell client to delete last entry
            }
            for (int p=0; p< noOfRepeats; p++) {
                msgWithTime.append("+");
            }

            logEntries.add(msgWithTime.toString());

            logIntent.putExtra("com.renrilin.advantage.remoteDataLogUpdate", msgWithTime.toString());
            // The check comes after the add, so the list reaches 400 only for a moment and then
            // settles at 399 entries.
            if (logEntries.size() == 400) {
                logEntries.remove(0); // remove oldest message when max reached
            }
            // Before the service exists, entries are still stored but not broadcast, because the
            // broadcast needs the service as its context.
            FirebaseComms app = getInstance();
            if (app != null) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(logIntent);
            }
        }
    }

    // Watches the loggingAllowed node under the TSP's own uid in mode 1, or under the followed
    // system's remoteId in mode 2; in mode 0, or with an empty uid, nothing is attached.
    // removeLoggingAllowedListener picks its uid the same way, so deviceMode and the uid must not
    // change between add and remove, or the old listener stays attached.
    private void addLoggingAllowedListener() {
        String uid = "";
        if (deviceMode == 1) {
            uid = userId.get();
        } else if (deviceMode == 2) {
            uid = remoteId.get();
        }
        if (!uid.isEmpty()) {
            removeLoggingAllowedListener();
            DatabaseReference onlinePathRef = FirebaseDatabase.getInstance()
                    .getReference(getLoggingAllowedPath(uid))
                    .child(LOGGING_ALLOWED_NODE);
            FirebaseComms.logMessage("addLoggingAllowedListener - adding " +
                    LOGGING_ALLOWED_NODE + " listener");
            onlinePathRef.addValueEventListener(loggingAllowedListener);
        }
    }

    // Sets this TSP's online node to true now and asks the server to write false when the client
    // disconnects. OnlineListener then puts it back to true whenever it reads false or missing
    // while remote is enabled.
    private void addOnlineListener() {
        if (!userId.get().isEmpty()) {
            // Removing first stops repeated full pushes from stacking copies of the same listener
            // on the node.
            removeOnlineListener();
            DatabaseReference onlinePathRef = FirebaseDatabase.getInstance()
                    .getReference(getDataPath(userId.get())).child(ONLINE_NODE);
            logMessage("addOnlineListener - adding " + ONLINE_NODE + " listener");
            onlinePathRef.addValueEventListener(onlineListener);
            onlinePathRef.setValue(true);   // ensure online
            onlinePathRef.onDisconnect().setValue(false, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, @NonNull DatabaseReference ref) {
                    if (error != null) {
                        logMessage("error establishing online onDisconnect event" + error.getMessage());
                    } else {
                        logMessage("online onDisconnect event successfully established");
                    }
                }
            });
        }
    }

    private void addConnectionListener() {
        // Removing first keeps exactly one connection listener registered, even when StartUpTask
        // runs again.
        removeConnectionListener();
        FirebaseDatabase.getInstance().getReference(CONNECTED_METHOD)
                .addValueEventListener(connectedListener);
    }

    private String getDatabaseUrl() {
        // Picks the pairing database by application package; any package that is not listed gets
        // the default case.
        switch (getPackageName()) {
            case "com.renrilin.advantage.myair5":
                return "https://link-a.example/";
            case "com.renrilin.advantage.ezone":
                return "https://link-b.example/";
            case "com.renrilin.advantage.zone10":
                return "https://link-c.example/";
            default:
                return "https://link-d.example/";
        }
    }

    // Returns null both before any onCreate and after the weak reference has been cleared or
    // collected. Each null case is reported as an exception, except the never-created case on
    // isVams builds.
    public static FirebaseComms getInstance() {
        FirebaseComms firebaseComms = null;
        if (instance != null) {
            FirebaseComms value = instance.get();
            if (value == null) {
                AppUtils.reportException(new NullPointerException("firebaseComms is null"));
            } else {
                firebaseComms = value;
            }
        } else {
            if (!AppUtils.isVams()) {
                AppUtils.reportException(new NullPointerException("firebaseCommsWeakReference is null"));
            }
        }
        return firebaseComms;
    }

    // Forces a fresh ID token from the server; if that fails, it falls back to reAuthenticate with
    // the stored credentials. It does nothing while blocked or when no user is signed in.
    private void refreshToken() {
        if (!firebaseBlocked) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            if (mAuth != null) {
                FirebaseUser fUser = mAuth.getCurrentUser();
                if (fUser != null) {
                    fUser.getIdToken(true)
                            .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task) {
                                    if (task.isSuccessful()) {
                                        logMessage("getNewToken - new token received");
                                        sendTspLog("NTR");
                                    } else {
                                        logMessage("getNewToken - new token failed - try reAuthentication");
                                        reAuthenticate();
                                    }
                                }
                            });
                }
            }
        }
    }

    private String getLogsUrl() {
        // Chooses the diagnostics database by package; an empty result tells every caller to skip
        // diagnostics writes.
        switch (getPackageName()) {
            case "com.renrilin.advantage.myair5":
                return "https://diag-a.example/";
            case "com.renrilin.advantage.ezone":
                return "https://diag-b.example/";
            case "com.renrilin.advantage.myair4":
                return "https://diag-d.example/";
            case "com.renrilin.advantage.zone10":
                return "https://diag-c.example/";
            case "com.dair.anywair":
                return "https://diag-e.example/";
            default:
                return "";
        }
    }

    // Asks an external echo service for this device's public IP over OkHttp. On success it logs
    // the IP and, when logging is allowed and a logs database exists, stores it as the ip child of
    // this TSP's tspLogs entry. The callback runs on an OkHttp worker thread, not on handler.
    private void reportIpAddress() {

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.ipify.org");
        Request getIPrequest = requestBuilder.build();

        ActivityMain.httpClient
                .newCall(getIPrequest)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                @SuppressWarnings("UnusedAssignment") String myResponse = null;
                                try {
                                    // string() reads the whole body; if it throws IOException the
                                    // value stays null, so nothing is logged or stored.
                                    myResponse = responseBody.string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (myResponse != null) {
                                    logMessage("IP adddress is : " + myResponse);
                                    if (loggingAllowed.get()) {
                                        String logsUrl = getLogsUrl();
                                        if (!logsUrl.isEmpty()) {
                                            FirebaseDatabase database;
                                            database = FirebaseDatabase.getInstance(logsUrl);
                                            database.getReference(
                                                    getTspLogsPath(userId.get()))
                                                    .child(TSP_PHONE_IP_ADDRESS).setValue(myResponse);
                                        }
                                    }
                                }
                            }
                        }
                        // The response is closed for unsuccessful statuses as well, which frees
                        // the connection in every path through onResponse.
                        response.close();
                    }
                });
    }

    // Proves the signed-in account again with the stored email and password, and ReAuthListener
    // receives the result. With no current user there is nothing to reauthenticate, so a fresh
    // login is queued in 2 s instead.
    private void reAuthenticate() {
        //noinspection SpellCheckingInspection
        logMessage("reAuthenticate");

        AuthCredential credential = EmailAuthProvider.getCredential(getUserName(this), getRemotePassword(this));
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            queueLogin(2000);
        } else {
            currentUser.reauthenticate(credential).addOnCompleteListener(reAuthListener);
        }
    }

    // Detaches commandsListener from this TSP's own commands path. It needs userId to build that
    // path, which is why shutDown calls it before clearing userId.
    private void removeCommandListener() {
        if (pendingCommands != null) {

            if (userId.get().isEmpty()) {
                logMessage("removeCommandListener - blank userId");
                return;
            }

            DatabaseReference dataRef = FirebaseDatabase.getInstance().getReference(
                    getCommandsPath(userId.get()));
            dataRef.removeEventListener(commandsListener);
        }
    }

    // Chooses the uid exactly as addLoggingAllowedListener does, so it removes the listener from
    // the same node that the add used.
    private void removeLoggingAllowedListener() {
        String uid = "";
        if (deviceMode == 1) {
            uid = userId.get();
        } else if (deviceMode == 2) {
            uid = remoteId.get();
        }
        if (!uid.isEmpty()) {
            DatabaseReference onlinePathRef = FirebaseDatabase.getInstance()
                    .getReference(getLoggingAllowedPath(uid))
                    .child(LOGGING_ALLOWED_NODE);
            onlinePathRef.removeEventListener(loggingAllowedListener);
            logMessage("removeLoggingAllowedListener - removing " + LOGGING_ALLOWED_NODE + " listener");
        }
    }

    private void removeOnlineListener() {
        if (!userId.get().isEmpty()) {
            FirebaseDatabase.getInstance().getReference(getDataPath(userId.get()))
                    .child(ONLINE_NODE)
                    .removeEventListener(onlineListener);
            logMessage("removeOnlineListener - removing " + ONLINE_NODE + " listener");
        }
    }

    private void removeConnectionListener() {
        // Any RuntimeException raised while reaching the database is reported instead of escaping
        // from onDestroy.
        try {
            FirebaseDatabase.getInstance().getReference(CONNECTED_METHOD)
                    .removeEventListener(connectedListener);
        } catch (RuntimeException e) {
            CommonFuncs.reportError(e);
        }
    }

    // Called once ConnectedListener sees a live connection; it reuses the foreground notification
    // id and channel, so it replaces the initialising notification.
    private void showNotification(Context context) {

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_arrows);
        builder.setContentTitle("Remote Access Enabled");
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setChannelId("notification_channel_2");

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null) {
            nManager.notify(12341234, builder.build());
        }
    }

    private static void recordException(String uid, Exception e) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(uid);
        crashlytics.recordException(e);
    }

    // Wraps the message in a NullPointerException only so it can be recorded as a non-fatal error,
    // tagged with the current uid and a DatabaseError custom key.
    private static void recordDatabaseError(String uid, String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(uid);
        crashlytics.setCustomKey("Parameter", "DatabaseError");
        crashlytics.recordException(new NullPointerException(message));
    }

    // Maps a failed auth call to a recovery step. The order of checks matters: network failures
    // come first, then the disabled-password-login text, then the specific FirebaseAuthException
    // subclasses, and plain FirebaseAuthException last as the catch-all that only broadcasts its
    // error code. Exceptions that are not FirebaseException are only recorded, and nothing happens
    // when there is no live service or no exception.
    private static void handleAuthError(String method, Exception e) {
        FirebaseComms firebaseComms = getInstance();
        if (firebaseComms != null) {
            if (e != null) {
                if (e instanceof FirebaseException) {
                    LogWriter.getInstance().writeLog("firebase", method + " - " + e);
                    recordException(userId.get(), e);
                    String eString = e.toString();
                    if (e instanceof FirebaseNetworkException) {
                        firebaseComms.queueLogin(2000);
                        logMessage(method + " - No connection to the server");
                    } else {
                        if (eString.contains("PASSWORD_LOGIN_DISABLED")) {
                            Log.e(TAG, method + " - Server is badly configured");
                            firebaseComms.queueLogin(60000);
                        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            // Invalid credentials and user collisions both discard the stored
                            // pair, so createUser generates a fresh random email and password; an
                            // unknown user keeps the stored pair and creates an account with it.
                            logMessage(method + " - Invalid username + password combo - recreating both");
                            firebaseComms.clearCredentials(firebaseComms);
                            firebaseComms.createUser(firebaseComms);
                        } else if (e instanceof FirebaseAuthInvalidUserException) {
                            logMessage(method + " - No valid user found need to create one");
                            firebaseComms.createUser(firebaseComms);
                        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
                            logMessage(method + " - need to re-authenticate.");
                            firebaseComms.queueLogin(6000);
                        } else if (e instanceof FirebaseAuthUserCollisionException) {
                            logMessage(method + " - user collision - need to recreate user and password.");
                            firebaseComms.clearCredentials(firebaseComms);
                            firebaseComms.createUser(firebaseComms);
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            // This 60 s wait also replaces any sooner login that was already
                            // queued, because queueLogin cancels the pending attempt before it
                            // schedules a new one.
                            Log.e(TAG, method + " - accused of spamming server - stopping for 1 minute");
                            firebaseComms.queueLogin(60000);
                            firebaseComms.broadcastUpdate(firebaseComms, "AA21");

                        } else if (e instanceof FirebaseAuthException) {
                            FirebaseAuthException fe = (FirebaseAuthException) e;
                            logMessage(method + " " + fe.getErrorCode());
                            firebaseComms.broadcastUpdate(firebaseComms, "AA24" + "-" + fe.getErrorCode());
                        }
                    }
                } else {
                    recordException(userId.get(), e);
                }
            }
        }
    }

    // Shards the data by the uid's first character. Example: a 28-character uid that starts with
    // 'k' maps to data/k/<uid>. Any other length, or an empty uid, yields the literal path
    // "error", so reads and writes then go to a node named error.
    private String getDataPath(String uid) {
        String path = "error";  // default value
        if ((!uid.isEmpty()) && (uid.length() == 28)) {
            path = BASE_DATA_PATH + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Uses the same scheme under lights/; PushFullDataTask writes null here to clear the node.
    private String getLightsPath(String uid) {
        String path = "error";  // default value
        if ((!uid.isEmpty()) && (uid.length() == 28)) {
            path = BASE_LIGHTS_PATH + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Uses the same scheme under tspidList/, where PushFullDataTask stores the time the TSP was
    // last online.
    private String getTspIdListPath(String uid) {
        String path = "error";  // default value
        if ((!uid.isEmpty()) && (uid.length() == 28)) {
            path = BASE_TSP_ID_LIST_PATH + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Uses the same 28-character rule, but the result starts with a slash:
    // /loggingAllowedSetting/<first char>/<uid>.
    private String getLoggingAllowedPath(String uid) {
        String path = "error"; // default value
        if ((!uid.isEmpty()) && (uid.length() == 28)) {
            path = LOGGING_ALLOWED_SETTING + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Unlike the other path helpers, this accepts any non-empty uid whatever its length, and only
    // an empty uid gives "error"; sendCommand appends the sender's uid below this path.
    private String getCommandsPath(String uid) {
        String path = "error";  // default value
        if (!uid.isEmpty()) {
            path = BASE_COMMANDS_PATH + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Uses the same 28-character rule; these paths are used against the separate logs database,
    // not the default one.
    private String getTspLogsPath(String uid) {
        String path = "error"; // default value
        if ((!uid.isEmpty()) && (uid.length() == 28)) {
            path = TSP_LOG_ENTRY_NODE + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Loads the sign-in email lazily or creates it: a random UUID with its dashes removed (32 hex
    // characters) plus a fixed domain. It is saved with apply, so the same account is used after
    // restarts.
    private String getUserName(Context context) {
        if (userName != null) {
            return userName;
        }
        userName = PreferenceManager.getDefaultSharedPreferences(context).getString("remoteUserName", null);

        if (userName == null) {
            userName = UUID.randomUUID().toString();
            userName = userName.replaceAll("-", "");
            userName = userName + "@users.example";

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("remoteUserName", userName);
            editor.apply();
        }

        return userName;
    }

    // Follows the same pattern without a domain: the password is the 32 hex characters of a random
    // UUID, saved under remotePassword.
    private String getRemotePassword(Context context) {
        if (password != null) {
            return password;
        }
        password = PreferenceManager.getDefaultSharedPreferences(context).getString("remotePassword", null);

        if (password == null) {
            password = UUID.randomUUID().toString();
            password = password.replaceAll("-", "");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("remotePassword", password);
            editor.apply();
        }

        return password;
    }

    // Writing null removes both preference keys, and the cached copies are nulled as well, so the
    // next getUserName and getRemotePassword calls generate a new pair.
    private void clearCredentials(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("remotePassword", null);
        editor.putString("remoteUserName", null);
        editor.apply();
        userName = null;
        password = null;
    }

    private void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(12341234);
        }

    }

    // Tears down in an order that matters. The online and logging listeners go first, so
    // OnlineListener cannot set online back to true after it is written false, and every path is
    // built while userId and remoteId are still set; the ids are cleared only afterwards.
    private void shutDown(Context context) {
        logMessage("shutDown");

        removeOnlineListener();
        removeLoggingAllowedListener();
        FirebaseDatabase database;
        // If the default database cannot be obtained, the method returns here, and the sign-out,
        // auth-listener removal, task cancellation and notification clearing below do not run.
        try {
            database = FirebaseDatabase.getInstance();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            return;
        }
        if (deviceMode == 1) {
            database.getReference(getDataPath(userId.get())).child(ONLINE_NODE).setValue(false);
            removeCommandListener();
        }

        if (remoteListener != null) {
            database.getReference(getDataPath(remoteId.get())).removeEventListener(remoteListener);
            remoteListener = null;
        }
        // remoteId is cleared in every mode, while userId is cleared only in TSP mode at the very
        // end; a phone keeps its uid until the next sign-in overwrites it.
        remoteId.set("");
        if (deviceMode == 1) {
            broadcastUpdate(this, "AA20");
        }
        if (handler != null) {
            handler.removeCallbacks(tryLoginTask);
        }
        FirebaseAuth.getInstance().signOut();
        logMessage("Removing AuthListener");
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);

        if (handler != null) {
            handler.removeCallbacks(pushFullDataTask);
            handler.removeCallbacks(phoneDataTask);
            handler.removeCallbacks(tickTask);
        }

        clearNotification(context);
        if (deviceMode == 1) {
            userId.set("");
        }
    }

    // Pushes only what changed since the last send. It returns early unless running as the TSP
    // with a uid and a live connection and with remote not explicitly disabled; a null
    // remoteEnabled counts as enabled. Under the MasterStore lock, masterDataDiffer updates itself
    // from masterData and fills an UpdateCollector with multi-path updates and whole-value sets,
    // and both kinds go to this TSP's data path, with updateListener reporting each result.
    public void sendAirconUpdate(MasterData masterData, Boolean logChanges) {
        if (!(deviceMode == 1)) {
            // only exchange data if in TSP mode
            FirebaseComms.logMessage("sendAirconUpdate - not on TSP.");
            return;
        }

        if (userId.get().isEmpty()) {
            logMessage("sendAirconUpdate - blank userId.");
            return;
        }

        if (!connected.get()) {
            logMessage("sendAirconUpdate - not connected.");
            return;
        }

        if ((remoteEnabled != null) && (!remoteEnabled)) {
            logMessage("sendAirconUpdate - remote not enabled.");
            return;
        }

        UpdateCollector updateCollector = new UpdateCollector();
        synchronized (MasterStore.class) {
            masterDataDiffer.update(masterData, updateCollector);

            if ((updateCollector.updateChildrenStore.size() != 0) || (updateCollector.setValueStore.size() != 0)) {
                DatabaseReference dataPathRef = FirebaseDatabase.getInstance().getReference(getDataPath(userId.get()));

                if (dataPathRef != null) {
                    logMessage("sendAirconUpdate - changes to send.");

                    StringBuilder temp = new StringBuilder();
                    Log.d(TAG, "sendAirconUpdate sending update - " + updateCollector.updateChildrenStore.keySet() + " " +
                            updateCollector.updateChildrenStore.values());
                    LogWriter.getInstance().writeLog("firebase", "sendUpdateJSON " + updateCollector.updateChildrenStore.keySet());

                    if (updateCollector.updateChildrenStore.size() > 0) {
                        dataPathRef.updateChildren(updateCollector.updateChildrenStore, updateListener);
                        // With logChanges set, a comma-separated summary goes to the diagnostics
                        // log, leaving out null values and keys that contain rssi, measuredTemp or
                        // sensors. Example: changes a=1, b=2 and x/rssi=-60 are logged as "a=1,
                        // b=2" with prefix S.
                        if (logChanges) {
                            boolean first = true;
                            for (String key : updateCollector.updateChildrenStore.keySet()) {
                                if (!(key.contains("rssi") || key.contains("measuredTemp") || key.contains("sensors"))) {
                                    if (updateCollector.updateChildrenStore.get(key) != null) {
                                        if (!first) {
                                            temp.append(", ");
                                        }
                                        temp.append(key).append("=").append(updateCollector.updateChildrenStore.get(key).toString());
                                        first = false;
                                    }
                                }
                            }
                            if (!temp.toString().isEmpty()) {
                                sendFormattedMessage(temp.toString(), "S");
                            }
                        }

                    }

                    if (updateCollector.setValueStore.size() > 0) {
                        for (String key : updateCollector.setValueStore.keySet()) {
                            // Set-value entries are written one child at a time, and with
                            // logChanges each one is logged on its own without the key filter used
                            // above.
                            dataPathRef.child(key).setValue(updateCollector.setValueStore.get(key), updateListener);
                            if (logChanges) {
                                sendFormattedMessage(key + "=" + updateCollector.setValueStore.get(key).toString(), "S");
                            }
                        }
                    }
                }

            } else {
                logMessage("sendAirconUpdate - no changes to send.");
            }
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    // Runs only on the TSP. It reads the current Wi-Fi SSID, treats any failure as an empty SSID,
    // and, when logging is allowed, stores the SSID as the ssid child of this TSP's tspLogs entry.
    // It then always asks for the public IP report.
    private void pushDiagnosticData(Context context) {
        if (!HardwareDetector.isAaserviceInstalled(context)) return;

        logMessage( "pushDiagnosticData");

        String connectionSsid = null;

        try {
            WifiManager wifiManager = (WifiManager)
                    context.getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    //noinspection ConstantConditions
                    connectionSsid = wifiInfo.getSSID();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
        if (connectionSsid == null) {
            connectionSsid = "";
        }
        final String ssid = connectionSsid;

        if (!userId.get().isEmpty()) {
            if (loggingAllowed.get()) {
                String url = getLogsUrl(); // empty when no diagnostics database for this app

                if (!url.isEmpty()) {
                    FirebaseDatabase database = FirebaseDatabase.getInstance(url);

                    DatabaseReference dr = database.getReference(getTspLogsPath(userId.get()));
                    // remove quotes around the SSID
                    String newSsid = ssid.replace("\"", "");
                    dr.child(TSP_PHONE_SSID).setValue(newSsid);
                }
            }
        }
        reportIpAddress();
    }

    // Writes a diagnostics line tagged T, but only on the TSP.
    private void sendTspLog(String message) {
        if (HardwareDetector.isAaserviceInstalled(this)) {
            recordServerTime(message, "T");
        }
    }

    // Shortens the message before it is logged by removing path prefixes, quotes and the json
    // marker. Example: /aircons/ac1/info?json={"state":"on"} becomes ac1/info?json={state:on}
    // after the first two steps and ac1/info{state:on} at the end, and is then stored with the
    // given prefix as its tag.
    public void sendFormattedMessage(String message, String prefix) {
        if (message.contains("/aircons/")) {
            message = message.replace("/aircons/", "");
        }
        if (message.contains("/myLights/")) {
            message = message.replace("/myLights/", "");
        }
        if (message.contains("\"")) {
            message = message.replace("\"", "");
        }
        if (message.contains("?json=")) {
            message = message.replace("?json=", "");
        }
        recordServerTime(message, prefix);
    }

    // Uses the same 28-character scheme under /linksByTspId/ in the pairing database, where this
    // TSP's links and its linked-account counter live.
    private String getLinksPath(String uid) {
        String path = "error"; // default value
        if ((!uid.isEmpty()) && (uid.length() == 28)) {
            path = BASE_LINKS_BY_TSP_ID_PATH + uid.substring(0, 1) + "/" + uid;
        }
        return path;
    }

    // Returns a bridge database URL only for the myair5 package and an empty string for every
    // other package; PushFullDataTask passes the result straight to FirebaseDatabase.getInstance.
    String getHueUrl() {

        String hueUrlPlaceHolder = "";

        switch (getPackageName()) {
            case "com.renrilin.advantage.myair5":
                hueUrlPlaceHolder = "https://bridge-a.example/";
                break;
            default:
                break;
        }

        return hueUrlPlaceHolder;
    }

    // Removes every pairing link for this TSP in the pairing database. A one-shot query over
    // /links/ for entries whose tspId equals userId hands the matches to GoogleHomeUnpairListener
    // for deletion, while this TSP's own links node is removed at once without waiting for that
    // query. The guards match sendAirconUpdate, except that TSP mode is not required.
    void unpairAllGoogleHomeAccounts() {

        if (userId.get().isEmpty()) {
            logMessage("unpairAllGoogleHomeAccounts - blank userId.");
            return;
        }

        if (!connected.get()) {
            logMessage("unpairAllGoogleHomeAccounts - not connected.");
            return;
        }

        if ((remoteEnabled != null) && (!remoteEnabled)) {
            logMessage("unpairAllGoogleHomeAccounts - remote not enabled.");
            return;
        }

        FirebaseComms.logMessage("unpairAllGoogleHomeAccounts - Start un-pairing");
        FirebaseDatabase mPairedAccountsDatabase = FirebaseDatabase.getInstance(getDatabaseUrl());
        DatabaseReference mPairedAccountsRef = mPairedAccountsDatabase.getReference();
        DatabaseReference linksRef = mPairedAccountsRef.child("/links/");
        Query fbCommsRef = linksRef.orderByChild("tspId").equalTo(userId.get());
        fbCommsRef.addListenerForSingleValueEvent(new GoogleHomeUnpairListener());
        mPairedAccountsRef.child(getLinksPath(userId.get())).removeValue();

    }

    // Needs a uid and a live connection; it removes any existing listener first, so the commands
    // path never has the listener attached twice.
    private void addCommandListener() {
        if (userId.get().isEmpty()) {
            logMessage("addCommandListener - blank userId");
            return;
        }
        if (!connected.get()) {
            logMessage("addCommandListener - not connected.");
            return;
        }
        removeCommandListener();
        DatabaseReference dataRef = FirebaseDatabase.getInstance().getReference(getCommandsPath(userId.get()));
        dataRef.addValueEventListener(commandsListener);
    }

    // Runs only on the TSP. It collects every non-empty token value from the system's deviceIdsV2
    // map and calls the notificationSenderV2 callable function with the payload; with no tokens,
    // nothing is sent. The call is not awaited, so its result is not checked.
    public void sendNotification(MasterData masterData, NotificationPayload payload) {
        if (HardwareDetector.isAaserviceInstalled(this)) {
            FirebaseFunctions functions = FirebaseFunctions.getInstance();
            ArrayList<String> tokens = new ArrayList<>();
            HashMap<String, String> deviceIdsV2 = masterData.system.deviceIdsV2;
            if (deviceIdsV2 != null) {
                for (String key : deviceIdsV2.keySet()) {
                    String token = masterData.system.deviceIdsV2.get(key);
                    if ((token != null) && (!token.isEmpty())) {
                        tokens.add(token);
                    }
                }
            }
            if (tokens.size() > 0) {
                payload.setTokens(tokens);
                functions.getHttpsCallable("notificationSenderV2").call(payload.build());
                sendFormattedMessage("Sending Notification - message: " + payload.getMessage()
                        + ", tokens: " + tokens.size(), "T");
            }
        }
    }

    // Makes a one-shot read of the linked-account counter under this TSP's links node in the
    // pairing database; PairedAccountsListener stores the value and broadcasts it.
    void fetchPairedAccountCount() {

        FirebaseDatabase database = FirebaseDatabase.getInstance(getDatabaseUrl());
        DatabaseReference onlinePathRef = database.getReference(getLinksPath(userId.get())).child(PAIRING_NO_OF_LINKED_ACCOUNTS);
        ValueEventListener pairedAccountsSingleValueEventListener = new PairedAccountsListener();
        onlinePathRef.addListenerForSingleValueEvent(pairedAccountsSingleValueEventListener);
    }

    // Phone side: pushes "command?bridgeId" under a new push key at the followed system's commands
    // path plus this phone's own uid, and the TSP's CommandsListener treats that uid as the
    // sender. Example: sendCommand("doX", "b1") stores "doX?b1", which the TSP splits at the first
    // '?' into command doX and parameter b1.
    void sendCommand(String commandText, String hueBridgeId) {
        logMessage("sending command - " + commandText);
        DatabaseReference commandDatabase = FirebaseDatabase.getInstance().getReference(getCommandsPath(remoteId.get()) + "/" + userId.get());
        commandDatabase.push().setValue(commandText + "?" + hueBridgeId, sendCommandListener);
    }

    // Keeps at most one login pending by cancelling the previous one before scheduling. It needs
    // handler, so it can only run after onStartCommand, and demo builds never queue a login.
    private void queueLogin(int millis) {
        if (!HardwareDetector.isDemoBuild(this)) {
            logMessage( "queueUpLogInRequest in " + millis + " milliseconds");
            handler.removeCallbacks(tryLoginTask);
            handler.postDelayed(tryLoginTask, millis);
        }
    }

    // The result goes to CreateUserListener, which only handles failures by sending them back
    // through handleAuthError.
    private void createUser(Context context) {
        logMessage("running createUserWithEmailAndPassword");
        FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(getUserName(context), getRemotePassword(context))
                .addOnCompleteListener(createUserListener);
    }

    // Records the signed-in uid for the whole process and for crash reports. On the TSP, a changed
    // uid is sent on through CanMessageHandler and the current status code is broadcast again.
    private void handleSignIn(FirebaseUser fUser) {
        previousUserId.set(userId.get());
        userId.set(fUser.getUid());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(userId.get());
        if (previousUserId.get().equals(userId.get())) {
            logMessage("userId has not changed");
        } else {
            logMessage("userId has changed");
            if (deviceMode == 1) {
                CanMessageHandler.getInstance().updateStoreAndSendSystemRid(this, userId.get());
                broadcastUpdate(this, errorCode.get());
            }
        }
    }

    // Attaches the data listener to the followed system's data path; with an empty remoteId, or
    // while blocked, nothing is attached. The listener object is created once and reused.
    void connectToRemoteId() {
        if (firebaseBlocked) {
            logMessage("connectToRemoteID - firebaseIsBlocked");
            return;
        }
        if (!remoteId.get().isEmpty()) {
            logMessage("connectToRemoteID - listening");
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            if (remoteListener == null) {

                remoteListener = new DataListener();
            }
            database.getReference(getDataPath(remoteId.get())).addValueEventListener(remoteListener);
        } else {
            logMessage("connectToRemoteID - remoteID empty");
        }
    }

    // Stores the code and then sends an intent with no extras, so the code travels only through
    // errorCode.
    private void broadcastUpdate(Context context, String errorCodeString) {
        errorCode.set(errorCodeString);
        Intent intent = new Intent("com.renrilin.advantage.remoteDataUpdate");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    void setBlocked(boolean b) {
        logMessage("BlockedFirebase - " + b);
        firebaseBlocked = b;
    }

    // Keys diagnostics entries by server time: a one-shot read of the logs database's
    // serverTimeOffset is handed to ServerTimeListener together with the message and direction
    // tag. Nothing happens unless logging is allowed and the package has a logs database.
    void recordServerTime(final String message, final String direction) {
        if (loggingAllowed.get()) {
            String url = getLogsUrl(); // empty when no diagnostics database for this app
            if (!url.isEmpty()) {
                FirebaseDatabase database = FirebaseDatabase.getInstance(url);
                if (database != null) {
                    DatabaseReference serverTimeOffset = database.getReference("/.info/serverTimeOffset");
                    ValueEventListener valueEventListener = new ServerTimeListener(message, direction);
                    serverTimeOffset.addListenerForSingleValueEvent(valueEventListener);
                }
            }
        }
    }
    //endregion service methods

    //region inner type SignInListener
    private static class SignInListener implements OnCompleteListener<AuthResult> {
        /**
         * On success, it records the user through handleSignIn, logs the login, broadcasts the
         * connected status and, for the myair5 and ezone packages, fetches the paired-account
         * count. On failure, handleAuthError picks the retry or recovery step; if the service is
         * gone, the result is only logged.
         */
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            boolean successValue = task.isSuccessful();
            logMessage("signInWithEmailAndPassword:onComplete:" + successValue);
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                logMessage("Login - Comms is null");
            } else {
                if (successValue) {
                    LogWriter.getInstance().writeLog("firebase", "Login in is true");
                    AuthResult result = task.getResult();
                    FirebaseUser firebaseUser = result.getUser();
                    if (firebaseUser != null) {
                        logMessage("Login successful.");
                        firebaseComms.handleSignIn(firebaseUser);
                        firebaseComms.sendTspLog("Login successful.");
                        firebaseComms.broadcastUpdate(firebaseComms, "AA26");
                        if ((ActivityMain.getAppPackageName().contains("myair5")) || (ActivityMain.getAppPackageName().contains("ezone"))) {
                            firebaseComms.fetchPairedAccountCount();
                        }
                    }
                } else {
                    Exception e = task.getException();
                    if (e != null) {
                        handleAuthError("signInWithEmailAndPassword", e);
                    }
                }
            }
        }
    }
    //endregion inner type SignInListener

    //region inner type PushFullDataTask
    private static class PushFullDataTask implements Runnable {

        /**
         * This flag is static, so it outlives any one service instance. The first run that finds
         * no connection only sets it; after that, each run that finds no connection forces
         * connected to true before rescheduling, so the next run goes ahead.
         */
        static boolean retryWarned = false;

        @Override
        public void run() {
            // The full upload runs once sign-in has happened and a connection exists; on the TSP
            // it also waits until MasterStore.appState is 3. Each unmet condition reschedules the
            // task instead of failing.
            logMessage("RunnablePushFullData running");

            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                logMessage("RunnablePushFullData - warning old WeakReference");
                return;
            }
            if (userId.get().isEmpty()) {
                logMessage("RunnablePushFullData - blank userId");
                return;
            }

            if (!firebaseComms.connected.get()) {
                if (retryWarned) {
                    logMessage("Setting firebaseIsConnected to true anyway");
                    firebaseComms.connected.set(true);
                } else {
                    retryWarned = true;
                }
                logMessage("RunnablePushFullData - not connected - re-scheduling");
                firebaseComms.handler.removeCallbacks(firebaseComms.pushFullDataTask);
                firebaseComms.handler.postDelayed(firebaseComms.pushFullDataTask, 3000);
                return;
            }

            // On the TSP, the push waits until MasterStore.appState reaches 3, retrying every 3 s.
            if (firebaseComms.deviceMode == 1) {
                if (MasterStore.appState.get() != 3) {
                    logMessage("RunnablePushFullData - not full data yet - re-scheduling");
                    firebaseComms.handler.removeCallbacks(firebaseComms.pushFullDataTask);
                    firebaseComms.handler.postDelayed(firebaseComms.pushFullDataTask, 3000);
                    return;
                }
            }

            // The logging flag listener is attached here, because the uid it needs is only known
            // after sign-in.
            firebaseComms.addLoggingAllowedListener();
            logMessage("pushFullData");
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference dataPathRef = database.getReference(firebaseComms.getDataPath(userId.get()));

            synchronized (MasterStore.class) {

                MasterStore masterStore = MasterStore.getInstance();

                UpdateCollector data = new UpdateCollector();
                // Clearing the differ first makes update report every field, so this becomes a
                // full upload rather than a diff.
                firebaseComms.masterDataDiffer.clear();
                firebaseComms.masterDataDiffer.update(masterStore.masterData, data);
                if (masterStore.masterData.system.noOfAircons != null) {
                    // mark surplus aircons as null
                    int noOfAirconMissing = 4; // max of 4 aircon units
                    //noinspection RedundantIfStatement
                    if (masterStore.masterData.system.noOfAircons < 4) {
                        // Deletes the aircon entries above the configured count. Example: with
                        // noOfAircons of 2, the loop sets ac4 and then ac3 to null.
                        for (int i = noOfAirconMissing; i > masterStore.masterData.system.noOfAircons; i--) {
                            // data.path is the prefix for the next addSetValue key, so it has to
                            // be set before each call that targets a different node.
                            data.path = "/aircons/";
                            data.addSetValue("ac" + i, null);
                        }
                    }
                }
                // now for zones
                for (String acID : masterStore.masterData.aircons.keySet()) {
                    AirconData air = masterStore.getAircon(acID);
                    if (air != null) {
                        int noOfZones = 0;
                        if (air.info.noOfZones != null) {
                            noOfZones = air.info.noOfZones;
                        }
                        // max of 10 zones
                        for (int i = 10; i > noOfZones; i--) {
                            data.path = "/aircons/" + acID + "/zones/";
                            data.addSetValue(ZoneData.getZoneKey(i), null);
                        }
                    }
                }

                // now for snapshots
                for (int i = 1; i <= Program.MAX_NO_SNAPSHOTS; i++) {
                    String snapShotID = Program.generateShapshotID(i);
                    Program snapShot = masterStore.masterData.snapshots.get(snapShotID);
                    if (snapShot == null) {
                        data.path = "/snapshots/";
                        data.addSetValue(snapShotID, null);
                    }
                }

                // clear "relay" for all lights where it is not present
                for (String lightId : masterStore.masterData.myLights.lights.keySet()) {
                    if (masterStore.masterData.myLights.lights.get(lightId).relay == null) {
                        data.path = "/myLights/lights/" + lightId + "/";
                        data.addSetValue("relay", null);
                    }
                }

                // delete scenes that are not in the myScenes order
                for (int i = 10001; i <= 10012; i++) {
                    String sceneId = "s" + String.valueOf(i);
                    if (!masterStore.masterData.myScenes.scenesOrder.contains(sceneId)) {
                        data.path = "/myScenes/scenes/";
                        data.addSetValue(sceneId, null);
                    }

                }

                data.path = "/myLights/scenes/";
                data.addSetValue("", null); // to remove old scenes entry
                data.path = "/myLights/";
                data.addSetValue("scenesOrder", null);

                // delete alarms that are not in the alarms order
                for (int i = 10001; i <= 10004; i++) {
                    String alarmId = "t" + String.valueOf(i);
                    if (!masterStore.masterData.myLights.alarmsOrder.contains(alarmId)) {
                        data.path = "/myLights/alarms/";
                        data.addSetValue(alarmId, null);
                    }

                }

                data.path = "/system/";
                data.addSetValue("logoPin", null); // delete old logoPin
                // After updateSystemPath adjusts the collector's path, deviceIds is stored as a
                // whole value, so entries that were removed on the device vanish on the server
                // too.
                data.updateSystemPath();
                data.addSetValue("deviceIds", masterStore.masterData.system.deviceIds);

                // An empty collector means there is nothing to publish yet, so the task retries in
                // 2 s and skips the steps below.
                if ((data.updateChildrenStore.size() == 0) && (data.setValueStore.size() == 0)) {
                    logMessage("RunnablePushFullData - no data to send - re-scheduling");
                    firebaseComms.handler.removeCallbacks(firebaseComms.pushFullDataTask);
                    firebaseComms.handler.postDelayed(firebaseComms.pushFullDataTask, 2000);
                    return;
                } else {
                    // Multi-path updates go out in one call, and set-value entries, including the
                    // nulls added above that delete stale nodes, are written child by child; no
                    // completion listener is attached here.
                    dataPathRef.updateChildren(data.updateChildrenStore);
                    for (String key : data.setValueStore.keySet()) {
                        dataPathRef.child(key).setValue(data.setValueStore.get(key));
                    }
                }
            }
            // clear the lights entry
            database.getReference(firebaseComms.getLightsPath(userId.get())).setValue(null);

            // add the tspidlist entry with the time last online
            DatabaseReference tspIdListRef = database.getReference(firebaseComms.getTspIdListPath(userId.get()));
            Date currentTime = new Date();
            SimpleDateFormat sdf =
                    new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.ENGLISH);
            // UTC with a fixed English locale keeps the stored last-online text independent of the
            // device's time zone and language.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeKey = sdf.format(currentTime);
            tspIdListRef.setValue(timeKey);

            // Once the data is up, the TSP starts carrying out commands, pushes diagnostics and
            // marks itself online, and then checks its first bridge against the bridge database.
            firebaseComms.addCommandListener();

            firebaseComms.pushDiagnosticData(firebaseComms);

            firebaseComms.addOnlineListener();
            synchronized (MasterStore.class) {
                MasterData masterData = MasterStore.getInstance().masterData;
                if (masterData.myAddOns.hueBridgesOrder.size() > 0) { // i.e. using Philips Hue Lights via the TSP
                    String firstHueBridgeId = masterData.myAddOns.hueBridgesOrder.get(0);
                    if (firstHueBridgeId != null) {
                        if (!firstHueBridgeId.isEmpty()) {
                            FirebaseDatabase hueDatabase = FirebaseDatabase.getInstance(firebaseComms.getHueUrl());
                            DatabaseReference hueDataPathRef = hueDatabase.getReference("/bridgeWhiteList/" + firstHueBridgeId);
                            hueDataPathRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // When the first bridge id has no entry in the bridge
                                    // whitelist, the app is asked to remove the bridge and the
                                    // pairing dialog is shown.
                                    if (!dataSnapshot.exists()) {
                                        // bridge not on the white list - have it removed and paired again
                                        dataSnapshot.getKey();
                                        ActivityMain app = ActivityMain.requireInstance();
                                        if (app != null) {
                                            AppUtils.sendRequest(app, "setRemoveHueBridge", "");
                                            app.showHueDialog();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    AppUtils.logException(new RuntimeException("Firebase startup - Hue Bridge check - failed to get snapshot - " + databaseError.getMessage()));
                                }
                            });
                        }
                    }
                }
            }
        }
    }
    //endregion inner type PushFullDataTask

    //region inner type TryLoginTask
    private static class TryLoginTask implements Runnable {
        @Override
        public void run() {
            // Signs in on the handler thread: an existing session is reused through handleSignIn,
            // and otherwise the stored or newly generated credentials are sent and SignInListener
            // handles the result.
            logMessage("RunnableTryLogin running");
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }

            // Removing itself drops any duplicate attempt still queued, so this run is the only
            // one in flight.
            firebaseComms.handler.removeCallbacks(firebaseComms.tryLoginTask);

            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            if (mAuth == null) {
                logMessage( "Login - Auth is null");
            } else {
                if (mAuth.getCurrentUser() != null) {
                    logMessage("Login - already logged in.");
                    firebaseComms.handleSignIn(mAuth.getCurrentUser());
                    firebaseComms.sendTspLog("Login - already logged in.");
                } else {
                    String user = firebaseComms.getUserName(firebaseComms);
                    String userPassword = firebaseComms.getRemotePassword(firebaseComms);

                    // the sign in call can throw a NullPointerException inside gms code
                    try {
                        mAuth.signInWithEmailAndPassword(user, userPassword)
                                .addOnCompleteListener(firebaseComms.signInListener);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "RunnableTryLogin - gms crash");
                        // If the sign-in call throws a NullPointerException, the service shuts
                        // down and StartUpTask is posted again in 2 s to rebuild the session from
                        // scratch.
                        firebaseComms.shutDown(firebaseComms);
                        firebaseComms.handler.postDelayed(firebaseComms.startUpTask, 2000);
                        AppUtils.logException(e, "Runnable try login gms error");
                    }
                }
            }
        }
    }
    //endregion inner type TryLoginTask

    //region inner type DataListener
    private static class DataListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Phone side: each change of the followed system's data is parsed into RemoteData and
            // applied to MasterStore, but only when this phone's uid is on that system's friend
            // list and the system reports online. Otherwise a connection-issue broadcast explains
            // why nothing was applied.
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms != null) {
                logMessage("ValueEventListenerData - received data");
                synchronized (MasterStore.class) {

                    MasterStore masterStore = MasterStore.getInstance();

                    // check that we are on the data source friend list
                    RemoteData remoteData;
                    // A payload that does not map onto RemoteData is logged and dropped without
                    // touching MasterStore.
                    try {
                        remoteData = dataSnapshot.getValue(RemoteData.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.logException(new RuntimeException(e.getMessage()));
                        return;
                    }
                    if (remoteData != null) {
                        boolean friendList = false;
                        // The keys of deviceIdsV2 take priority; the older deviceIds list is
                        // consulted only when that map is missing or empty, and with neither
                        // present the phone counts as not on the list.
                        if ((remoteData.system.deviceIdsV2 != null) && (remoteData.system.deviceIdsV2.size() > 0)) {
                            // now check if we are on any friends list
                            for (String friendId : remoteData.system.deviceIdsV2.keySet()) {
                                if (userId.get().equals(friendId)) {
                                    friendList = true;
                                    break;
                                }
                            }
                        } else if ((remoteData.system.deviceIds != null) && (remoteData.system.deviceIds.size() > 0)) {
                            // now check if we are on any friends list
                            for (String friendId : remoteData.system.deviceIds) {
                                if (userId.get().equals(friendId)) {
                                    friendList = true;
                                    break;
                                }
                            }
                        } else {
                            logMessage("ValueEventListenerData - remote ids is empty - so not of friends list");
                        }

                        // An online value that is missing or false blocks the update even for a
                        // friend.
                        if ((friendList) && (remoteData.online != null) && remoteData.online) {
                            logMessage("ValueEventListenerData - updating masterStore");
                            MasterData updateRec = remoteData.getMasterData();
                            // scenesOrder is copied into a new list, so the applied data does not
                            // share the list object with remoteData.
                            updateRec.myLights.scenesOrder = new ArrayList<>(remoteData.myLights.scenesOrder);

                            RemoteSystemStore sysStore = RemoteSystemStore.getInstance(firebaseComms);
                            sysStore.updateSystem(firebaseComms, updateRec.system);

                            AppUpdateChecker appUpdateChecker = AppUpdateChecker.getInstance(firebaseComms);
                            ActivityMain app = ActivityMain.requireInstance();
                            // When the major version is unsupported on the myair5 package, the
                            // update wall screen is opened and this data is not applied at all.
                            if (!appUpdateChecker.isMajorVersionSupported(firebaseComms,updateRec)) {
                                if (ActivityMain.getAppPackageName().contains("myair5") && (app != null)) {
                                    AppUtils.forwardToMain(app,
                                            "FragmentUpdateWallScreen",
                                            0,
                                            "json"
                                    );
                                    return; // do no more until App is updated
                                }
                            }
                            // Update prompts are shown only while appState is 0 or 4; a required
                            // phone update opens a dialog, and the other two statuses show a
                            // snackbar.
                            if ((app != null) &&((MasterStore.appState.get() == 0) || (MasterStore.appState.get() == 4))) {
                                AppUpdateChecker.UpdateStatus status = appUpdateChecker.getUpdateStatus(firebaseComms, updateRec);
                                UpdateConfig.UpdateMessage updateMessage = appUpdateChecker.getUpdateInfo(status);
                                if ((status == AppUpdateChecker.UpdateStatus.TSP_APP_NEED_UPDATE) || (status == AppUpdateChecker.UpdateStatus.PHONE_APP_UPDATE_AVAILABLE)) {
                                    if (updateMessage != null) {
                                        app.showUpdateSnackBar(updateMessage);
                                    }
                                }else if (status == AppUpdateChecker.UpdateStatus.PHONE_APP_NEED_UPDATE) {
                                    if (updateMessage != null) {
                                        app.showTspUpdateDialog(updateMessage);
                                    }
                                }
                            }
                            masterStore.applyMasterData(firebaseComms, updateRec, false);

                            AirconSupport.getCurrentAirconId();
                        } else {
                            Intent intent = new Intent("com.renrilin.advantage.remoteConnectionIssueUpdate");
                            // Error code 1 means the system reported online as false, and 2 means
                            // this phone is not on the friend list; a friend whose online value is
                            // missing gets an intent with no errorCode extra.
                            if (Boolean.FALSE.equals(remoteData.online)) {
                                intent.putExtra("errorCode", 1);
                            } else if (!friendList) {
                                intent.putExtra("errorCode", 2);
                            }
                            LocalBroadcastManager.getInstance(firebaseComms).sendBroadcast(intent);
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            logMessage("ValueEventListenerData : DatabaseError - "
                    + databaseError.getMessage() + " " + databaseError.getDetails());
            FirebaseComms firebaseComms = getInstance();
            // When the data listener is cancelled, PhoneDataTask is rescheduled in 1 s, which
            // looks up remoteId again and reattaches.
            if (firebaseComms != null) {
                firebaseComms.handler.removeCallbacks(firebaseComms.phoneDataTask);
                firebaseComms.handler.postDelayed(firebaseComms.phoneDataTask, 1000);
            }
        }
    }
    //endregion inner type DataListener

    //region inner type ConnectedListener
    private static class ConnectedListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Reacts to every change of the connected flag. On connect it sets the flag, shows the
            // enabled notification, and then either queues a login or refreshes the token; on
            // disconnect it clears the flag and broadcasts the no-connection status.
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }

            Boolean isCurrentlyConnected = null;
            try {
                // A value that cannot be read as a Boolean stays null and is treated as
                // disconnected.
                isCurrentlyConnected = dataSnapshot.getValue(Boolean.class);
            } catch (DatabaseException ignored) {
            }
            if ((isCurrentlyConnected != null) && (isCurrentlyConnected)) {
                firebaseComms.connected.set(true);
                firebaseComms.showNotification(firebaseComms);

                if (firebaseComms.deviceMode == 1) {
                    logMessage("ValueEventListenerConnected - Connected as TSP");
                    // remoteEnabled is unboxed here; StartUpTask sets it before adding this
                    // listener, and that order is required.
                    if (firebaseComms.remoteEnabled) {
                        firebaseComms.broadcastUpdate(firebaseComms, "AA26");
                    }
                } else if (firebaseComms.deviceMode == 2) {
                    logMessage( "ValueEventListenerConnected - Connected as Phone");
                }

                // Without a signed-in user a login is queued in 1 s; with one, the token is
                // refreshed straight away so it is valid before any writes.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    logMessage( "ValueEventListenerConnected - Queuing up login request");
                    firebaseComms.queueLogin(1000);
                } else {
                    // if connected proactively refresh token
                    firebaseComms.refreshToken();
                }
            } else {
                firebaseComms.connected.set(false);
                logMessage("ValueEventListenerConnected - Disconnected");
                firebaseComms.broadcastUpdate(firebaseComms, "AA22 - No connection to internet, check wifi or router.");
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            logMessage("ValueEventListenerConnected was cancelled.");
        }
    }
    //endregion inner type ConnectedListener

    //region inner type AuthStateListener
    private static class AuthStateListener implements FirebaseAuth.AuthStateListener {
        /**
         * On sign-in with remote enabled, the TSP schedules a full push in 2 s and a phone starts
         * PhoneDataTask at once, unless it is blocked, in which case the service stops itself.
         * With remote disabled, any queued login is cancelled and the user is signed out.
         * Sign-outs are only logged.
         */
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }

            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                if (firebaseComms.remoteEnabled) {
                    logMessage("onAuthStateChanged:signed_in: " + user.getUid());

                    LogWriter.getInstance().writeLog("firebase", "Signed in");
                    firebaseComms.handleSignIn(user);
                    if (firebaseComms.deviceMode == 1) {
                        firebaseComms.handler.removeCallbacks(firebaseComms.pushFullDataTask);
                        firebaseComms.handler.postDelayed(firebaseComms.pushFullDataTask, 2000);
                    } else if (firebaseComms.deviceMode == 2) {
                        if (firebaseComms.firebaseBlocked) {

                            firebaseComms.stopSelf();
                        } else {
                            firebaseComms.handler.removeCallbacks(firebaseComms.phoneDataTask);
                            firebaseComms.handler.postDelayed(firebaseComms.phoneDataTask, 0);
                        }
                    }
                } else {
                    // don't need to listen to if not enabled
                    logMessage("onAuthStateChanged:signed_in, but not enabled");
                    firebaseComms.handler.removeCallbacks(firebaseComms.tryLoginTask);
                    auth.signOut();
                }
            } else {
                logMessage("onAuthStateChanged:signed_out");
                LogWriter.getInstance().writeLog("firebase", "Signed out");
            }
        }
    }
    //endregion inner type AuthStateListener

    //region inner type GoogleHomeUnpairListener
    private static class GoogleHomeUnpairListener implements ValueEventListener {
        /**
         * Deletes from /links/ in the pairing database each entry returned by the tspId query. An
         * empty result or a destroyed service does nothing, and cancellation is ignored.
         */
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d(TAG, "ValueEventListenerGoogleHomeUnpairAccounts - onDataChange called");
            if (dataSnapshot.hasChildren()) {
                FirebaseComms firebaseComms = getInstance();
                if (firebaseComms != null) {
                    FirebaseDatabase mPairedAccountsDatabase = FirebaseDatabase.getInstance(firebaseComms.getDatabaseUrl());
                    DatabaseReference mPairedAccountsRef = mPairedAccountsDatabase.getReference().child("/links/");
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        String linkedAccountKey = postSnapshot.getKey();
                        // remove this link
                        if (linkedAccountKey != null) {
                            Log.d(TAG, "ValueEventListenerGoogleHomeUnpairAccounts - removing - " + linkedAccountKey);
                            mPairedAccountsRef.child(linkedAccountKey).removeValue();
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // intentional
        }
    }
    //endregion inner type GoogleHomeUnpairListener

    //region inner type PairedAccountsListener
    private static class PairedAccountsListener implements ValueEventListener {
        /**
         * Stores the linked-account counter in MasterStore under its lock and broadcasts it
         * locally. A missing node or a non-number value does nothing, and the broadcast is skipped
         * when the service is gone.
         */
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d(TAG, "ValueEventListenerGoogleHomeNoOfPairedAccounts - onDataChange called");
            if (dataSnapshot.exists()) {
                Long counter = dataSnapshot.getValue(Long.class);
                if (counter != null) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        masterStore.counter.set(counter);
                    }
                    FirebaseComms firebaseComms = getInstance();
                    if (firebaseComms != null) {
                        Intent intent = new Intent("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate");
                        intent.putExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", counter);
                        LocalBroadcastManager.getInstance(firebaseComms).sendBroadcast(intent);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // intentional
        }
    }
    //endregion inner type PairedAccountsListener

    //region inner type ReAuthListener
    private static class ReAuthListener implements OnCompleteListener<Void> {
        /**
         * On failure, handleAuthError runs first and then a 60 s login is always queued, which
         * cancels any sooner retry it chose. Example: a network error queues a login in 2 s, and
         * the following queueLogin(60000) replaces it, so the next attempt comes after 60 s.
         */
        @Override
        public void onComplete(@NonNull Task<Void> task) {
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms != null) {
                if (task.isSuccessful()) {
                    logMessage("re-authenticated user success");
                    firebaseComms.sendTspLog("re-authenticated user success");
                } else {
                    Exception e = task.getException();
                    if (e != null) {
                        handleAuthError("reAuthenticate", e);
                    }
                    firebaseComms.queueLogin(60000);
                }
            }

        }
    }
    //endregion inner type ReAuthListener

    //region inner type SendCommandListener
    private static class SendCommandListener implements DatabaseReference.CompletionListener {
        /**
         * Only logs whether the pushed command was stored.
         */
        @Override
        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            if (databaseError != null) {
                FirebaseComms.logMessage("sendCommand Error " + databaseError.getMessage());
            } else {
                FirebaseComms.logMessage("sendCommand Success");
            }
        }
    }
    //endregion inner type SendCommandListener

    //region inner type UpdateCompletionListener
    private static class UpdateCompletionListener implements DatabaseReference.CompletionListener {
        /**
         * A successful write rebroadcasts the connected status. A failed write is logged and
         * recorded, and the two codes checked below also trigger a token refresh, so later writes
         * can succeed.
         */
        @Override
        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms != null) {
                if (databaseError != null) {
                    LogWriter.getInstance().writeLog(TAG, "sendUpdateJSON DatabaseError "
                            + databaseReference.getKey().toString() + " " + databaseError.toString());
                    FirebaseComms.recordDatabaseError(userId.get(), databaseError.toString());
                    int code = databaseError.getCode();
                    if ((code == -7) || (code == -6)) {
                        logMessage("sendAirconUpdate - " + databaseError.toString());
                        firebaseComms.refreshToken();
                    }
                } else {
                    firebaseComms.broadcastUpdate(firebaseComms, "AA26");
                    LogWriter.getInstance().writeLog("firebase", "Sent " +
                            databaseReference.getKey().toString());
                }
            }
        }
    }
    //endregion inner type UpdateCompletionListener

    //region inner type CreateUserListener
    private static class CreateUserListener implements OnCompleteListener<AuthResult> {
        /**
         * Successes need no handling here; failures go back through handleAuthError, which may
         * clear the credentials and call createUser again.
         */
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            logMessage("createUserWithEmail:onComplete:" + task.isSuccessful());
            if (!task.isSuccessful()) {
                Exception e = task.getException();
                if (e != null) {
                    handleAuthError("createUserWithEmail", e);
                }
            }
        }
    }
    //endregion inner type CreateUserListener

    //region inner type StartUpTask
    private static class StartUpTask implements Runnable {

        @Override
        public void run(){
            // Sets the service up in an order that matters: it requests the messaging token,
            // disables persistence and goes online, reads remoteEnabled, attaches the connection
            // listener, signs out any old session, and then, except on demo builds, picks the
            // device mode and either starts ticking, adds the auth listener and queues a login, or
            // stops the service.
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                logMessage( "startUpRunnable - null context");
                return;
            }

            logMessage( "startUpRunnable");

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.d(TAG, "FCM - getInstanceId failed", task.getException());
                        return;
                    }
                    String token = task.getResult().getToken();
                    fcmToken.set(token);

                    Log.d(TAG, "FCM - token received");
                }
            });
            // setPersistenceEnabled must come before any other use of the database instance; when
            // StartUpTask runs again in the same process that call throws, which is why the
            // exception is caught and reported.
            try {
                database.setPersistenceEnabled(false);
                database.goOnline();
            } catch (DatabaseException e) {
                CommonFuncs.reportError(e);
            }
            // Get preference
            firebaseComms.remoteEnabled = PreferenceManager.getDefaultSharedPreferences(firebaseComms)
                    .getBoolean("RemoteEnabled", true);

            // remoteEnabled is set just above, as ConnectedListener requires, because it unboxes
            // the value.
            firebaseComms.addConnectionListener();

            // Signing out forces every start-up to sign in again through TryLoginTask, so
            // handleSignIn always runs with the current mode.
            FirebaseAuth.getInstance().signOut();
            // Demo builds stop here, with deviceMode left at 0 and no login queued.
            if (!HardwareDetector.isDemoBuild(firebaseComms)) {
                firebaseComms.firebaseBlocked = false;  // by default
                if (HardwareDetector.isAaserviceInstalled(firebaseComms)) {
                    FirebaseComms.logMessage("Running on tsp");
                    firebaseComms.deviceMode = 1;
                } else {
                    FirebaseComms.logMessage("Running on phone");
                    firebaseComms.deviceMode = 2;
                }

                if (firebaseComms.remoteEnabled) {
                    FirebaseComms.logMessage("Remote is enabled");
                    firebaseComms.handler.postDelayed(firebaseComms.tickTask, 60000);
                    firebaseComms.addAuthListener();
                    firebaseComms.queueLogin(2000);
                } else {
                    FirebaseComms.logMessage("Remote is disabled");
                    firebaseComms.stopSelf();
                }
            }
        }
    }
    //endregion inner type StartUpTask

    //region inner type TickTask
    private static class TickTask implements Runnable {
        private int tickCount = 0;
        public boolean skipNextTick;

        /**
         * Runs every 60 s and reposts itself before anything else, so the cycle keeps going even
         * when a tick is skipped. A skipped tick is not counted; on every tenth counted tick the
         * counter resets, the token is refreshed and diagnostics are pushed.
         */
        @Override
        public void run() {
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }
            Log.d(TAG, "DBG Runnable Tick FirebaseComms");
            firebaseComms.handler.postDelayed(this, 60000); // do every minute

            if (skipNextTick) {
                skipNextTick = false;
                //noinspection UnnecessaryReturnStatement
                return;
            } else {
                tickCount++;
                dontRefresh:
                {
                    // Leaving the labelled block through break reaches the refresh below; the
                    // plain return ends the other nine of every ten ticks.
                    if (tickCount >= 10) {
                        tickCount = 0;
                        break dontRefresh;
                    }
                    return;
                }

                // every tenth tick renew the token and push diagnostics
                firebaseComms.refreshToken();
                firebaseComms.pushDiagnosticData(firebaseComms);
            }
        }
    }
    //endregion inner type TickTask

    //region inner type ServerTimeListener
    private static class ServerTimeListener implements ValueEventListener {

        /**
         * The message and tag are saved so the asynchronous server-time read can write them when
         * it completes.
         */
        private String message; // the diagnostics message
        private String tag;    // identifies the source of the diagnostics message

        ServerTimeListener (String message, String tag) {
            this.message = message;
            this.tag = tag;
        }
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Turns the server clock offset into a UTC timestamp and stores the message under
            // year, month and day nodes, with the time plus the tag as the key; it uses the TSP's
            // own uid on the TSP and remoteId on a phone, and skips the write when the uid is
            // empty.
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms != null) {
                Log.d(TAG, dataSnapshot.toString());
                Long offset = dataSnapshot.getValue(Long.class);
                if (offset != null) {
                    Date currentDateTime = new Date();
                    // Adds the offset reported by the server to the local clock to estimate the
                    // server time.
                    currentDateTime.setTime(currentDateTime.getTime() + offset);
                    Log.d(TAG, currentDateTime.toString());
                    SimpleDateFormat sdf =
                            new SimpleDateFormat("yyyy MM dd HH:mm:ss:SSS", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String dateTime = sdf.format(currentDateTime);
                    // The pattern has three spaces, so splitting gives year, month, day and time;
                    // for example a time part of 14:05:09:123 with tag S becomes the key
                    // 14:05:09:123S, and two entries with the same millisecond and tag overwrite
                    // each other.
                    String[] timeEntries = dateTime.split(" ");
                    String uid = "";
                    if (HardwareDetector.isAaserviceInstalled(firebaseComms)) {
                        uid = userId.get();
                    } else {
                        uid = remoteId.get();
                    }
                    if (!uid.isEmpty()) {
                        String logsUrl = firebaseComms.getLogsUrl();
                        if (!logsUrl.isEmpty()) {
                            FirebaseDatabase database;
                            database = FirebaseDatabase.getInstance(logsUrl);
                            database.getReference(firebaseComms.getTspLogsPath(uid))
                                    .child(timeEntries[0]).child(timeEntries[1]).child(timeEntries[2])
                                    .child(timeEntries[3] + tag).setValue(message);
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d(TAG, databaseError.toString());
        }
    }
    //endregion inner type ServerTimeListener

    //region inner type PhoneDataTask
    private static class PhoneDataTask implements Runnable {

        /**
         * This counter is static and shared across instances; after the first failed connection
         * check, every later failed check forces connected to true, so the next run goes ahead.
         */
        static int retryCount = 0;
        @Override
        public void run() {
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }
            // The phone is retried every 2 s until it has a connection; once connected, it follows
            // a system and watches the logging flag.
            if (!firebaseComms.connected.get()) {
                retryCount += 1;
                if (retryCount > 1) {
                    logMessage("Setting firebaseIsConnected to true anyway");
                    firebaseComms.connected.set(true);
                }
                logMessage("RunnableGetPhoneData - not connected - re-scheduling");

                firebaseComms.handler.removeCallbacks(firebaseComms.phoneDataTask);
                firebaseComms.handler.postDelayed(firebaseComms.phoneDataTask, 2000);
            } else {
                RemoteSystemStore systemStore = RemoteSystemStore.getInstance(firebaseComms);
                int noOfSystems = systemStore.countSystemsWithRid();
                // remoteId is replaced only when exactly one known system has a rid and the phone
                // is not blocked; otherwise the existing remoteId is kept, and connectToRemoteId
                // does nothing when it is empty.
                if (noOfSystems == 1) {
                    if (!firebaseComms.firebaseBlocked) {
                        DiscoveredSystem sys = systemStore.getFirstSystem();
                        if (sys.rid == null) {
                            sys.rid = "";
                        }
                        remoteId.set(sys.rid);
                    }
                }
                firebaseComms.connectToRemoteId();
                firebaseComms.addLoggingAllowedListener();
            }
        }
    }
    //endregion inner type PhoneDataTask

    //region inner type LoggingAllowedListener
    private static class LoggingAllowedListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Missing or non-Boolean values count as false, so diagnostics writes stay off until
            // the server explicitly allows them.
            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }
            Boolean loggingAllowed;
            try {
                loggingAllowed = dataSnapshot.getValue(Boolean.class);
            } catch (DatabaseException ignored) {
               loggingAllowed = null;
            }

            logMessage("ListenerLoggingAllowedChanged called - " + LOGGING_ALLOWED_NODE + " is " + loggingAllowed);
            if (loggingAllowed != null) {
                firebaseComms.loggingAllowed.set(loggingAllowed);
            } else {
                firebaseComms.loggingAllowed.set(false);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            logMessage("ListenerLoggingAllowedChanged - " + databaseError.getMessage());
        }
    }
    //endregion inner type LoggingAllowedListener

    //region inner type OnlineListener
    private static class OnlineListener implements ValueEventListener {
        /**
         * Only acts while remote is enabled, writing true and re-arming the disconnect handler
         * whenever the node reads false or missing. shutDown removes this listener before writing
         * false, so the final offline write is not reverted.
         */
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // if online state changed on firebase then set it back to true.

            FirebaseComms firebaseComms = getInstance();
            if (firebaseComms == null) {
                return;
            }
            Boolean online;
            try {
                online = dataSnapshot.getValue(Boolean.class);
            } catch (DatabaseException ignored) {
                online = null;
            }

            logMessage("ListenerOnlineChanged called - " + ONLINE_NODE + " is " + online);
            if (firebaseComms.remoteEnabled) {
                if ((online == null) || (!online)) {
                    logMessage("old onDisconnect - set " + ONLINE_NODE + " true");
                    dataSnapshot.getRef().setValue(true);
                    dataSnapshot.getRef().onDisconnect().setValue(false, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, @NonNull DatabaseReference ref) {
                            if (error != null) {
                                logMessage("error establishing online onDisconnect event" + error.getMessage());
                            } else {
                                logMessage("online onDisconnect event successfully established");
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            logMessage("ListenerOnlineChanged - " + databaseError.getMessage());
        }
    }
    //endregion inner type OnlineListener

    //region inner type CommandsListener
    private static class CommandsListener implements ValueEventListener {
        /**
         * TSP side: each child of the commands path is one sender id holding push keys that map to
         * "command?parameter" strings. Commands from an allowed sender are carried out and logged,
         * and every readable entry is deleted afterwards, whether or not it was run.
         */
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d(TAG, "ValueEventListenerCommands called");
            if (dataSnapshot.hasChildren()) {
                for (DataSnapshot commandsKeyAndValue : dataSnapshot.getChildren()) {
                    // Value is <String, String>
                    Log.d(TAG, "ValueEventListenerCommands commandsKeyAndValue - " + commandsKeyAndValue);
                    HashMap<String, Object> dataSet = new HashMap<>();

                    // verify that sender is on the data source friend list
                    boolean friendList = false;
                    // A sender is allowed when its key is in the deviceIdsV2 of the last data
                    // sent, or is the googleHome key while that setting is on, or is the alexa
                    // key; the check reads masterDataDiffer under the MasterStore lock.
                    synchronized (MasterStore.class) {
                        FirebaseComms firebaseComms = getInstance();
                        if (firebaseComms != null) {
                            boolean usingGoogleHome = AppSettings.isGoogleHomeEnabled(firebaseComms);
                            if (commandsKeyAndValue.getKey() != null) {
                                if ((firebaseComms.masterDataDiffer.system.deviceIdsV2 != null) &&
                                        (firebaseComms.masterDataDiffer.system.deviceIdsV2.containsKey(commandsKeyAndValue.getKey()))) {
                                    friendList = true;
                                } else if ((commandsKeyAndValue.getKey().equals("googleHome")) && (usingGoogleHome)) {
                                    friendList = true;
                                } else if ((commandsKeyAndValue.getKey().equals("alexa"))) {
                                    friendList = true;
                                }
                            }
                        }
                    }
                    HashMap<String, String> receivedData;
                    try {
                        // A sender node that is not a string map is skipped with a continue, so
                        // its entries are neither run nor deleted.
                        receivedData = commandsKeyAndValue.getValue(hashMapType);
                    } catch (ClassCastException cce) {
                        cce.printStackTrace();
                        continue;
                    }
                    if (receivedData != null) {
                        if (receivedData.keySet().size() > 0) {
                            Iterator iterator = receivedData.keySet().iterator();
                            while(iterator.hasNext()){
                                String key = (String) iterator.next();
                                // execute the received commands
                                String uri = receivedData.get(key);
                                //noinspection ConstantConditions
                                FirebaseComms firebaseComms = getInstance();
                                if (firebaseComms != null) {
                                    if (friendList) {
                                        if (uri != null) {
                                            // Splits at the first '?'. Example: "doX?a=1" runs
                                            // command doX with parameter a=1, while a string with
                                            // no '?' is not run but is still logged and deleted.
                                            if (uri.contains("?")) {
                                                int index = uri.indexOf("?");
                                                if (index < uri.length()+2) {
                                                    String command = uri.substring(0, index);
                                                    String parameter = uri.substring(index + 1);
                                                    logMessage("command received - " + command);
                                                    AppUtils.sendRequest(firebaseComms, command, parameter, true);

                                                }
                                            }
                                        }
                                        // The diagnostics tag shows where the command came from:
                                        // GT and XT for the two named sender keys, and R for a
                                        // device sender.
                                        if (commandsKeyAndValue.getKey().equals("googleHome")) {
                                            firebaseComms.sendFormattedMessage(uri, "GT");
                                        } else if (commandsKeyAndValue.getKey().equals("alexa")) {
                                            firebaseComms.sendFormattedMessage(uri, "XT");
                                        } else {
                                            firebaseComms.sendFormattedMessage(uri, "R");
                                        }
                                    }
                                }
                                // Each processed key is marked null, so the single updateChildren
                                // call below deletes all of them from this sender's node.
                                dataSet.put(key, null); // mark as null to delete
                            }
                        }
                    }
                    if (!friendList) {
                        logMessage("command - not on friends list");
                    }

                    Log.d(TAG, "ValueEventListenerCommands - " + dataSet);
                    if (dataSet.size() > 0) {
                        DatabaseReference commandIndividualRef = commandsKeyAndValue.getRef();
                        commandIndividualRef.updateChildren(dataSet, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                if (databaseError != null) {
                                    logMessage("Error deleting - " + databaseError.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            logMessage("ValueEventListenerCommands - " + databaseError.getMessage());
        }
    }
    //endregion inner type CommandsListener
}
