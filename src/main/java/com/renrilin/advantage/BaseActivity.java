/*
 * Base for the app's activities that keeps connectivity state in static, process-wide fields and
 * owns two background threads. NetworkChangeReceiver calls updateNetworkInfo on each connectivity
 * broadcast. That call rewrites the connected flag, the mobile flag and the IP and gateway
 * strings, which any code can read. Subclasses start and stop a MessageSenderThread and a
 * PollingThread through the helpers here. Starting polling while a sender thread exists first
 * stops both threads, so the Wi-Fi task must be started again afterwards if it is still wanted.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static AtomicReferences, so every activity sees the same values and a reader on another
     * thread always gets a whole string; an empty string means the value is not known.
     */
    public static final AtomicReference<String> statusText = new AtomicReference<>("");
    public static final AtomicReference<String> ipAddress = new AtomicReference<>("");
    public static final AtomicReference<String> gatewayAddress = new AtomicReference<>("");
    /**
     * Plain static flags, written by updateNetworkInfo on whichever thread delivers the broadcast.
     */
    public static boolean isMobileNetwork = false;
    static boolean isConnected = false;
    // detects and notifies us of any change in the network
    protected final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    protected final LocalSystemScanner lifecycleHelper = new LocalSystemScanner(this);
    /**
     * Replaced by startPolling; stopPolling only empties its queue and keeps the reference.
     */
    private MessageSenderThread pollTask;
    private PollingThread wifiTask;

    /**
     * Reads the active network from ConnectivityManager. When nothing is active or it is not
     * CONNECTED, only isConnected is cleared, and the address fields and the mobile flag keep
     * their last values. On Wi-Fi, Formatter turns WifiManager's integer addresses into dotted
     * IPv4 text.
     */
    static void updateNetworkInfo(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                isConnected = true;
                // process the case what type of connection is being used
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
                    String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                    if (ip != null) {
                        ipAddress.set(ip);
                        String gateway = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
                        if (gateway != null) {
                            gatewayAddress.set(gateway);
                        } else {
                            gatewayAddress.set("");
                        }
                    } else {
                        ipAddress.set("");
                    }
                    isMobileNetwork = false;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    ipAddress.set("");
                    isMobileNetwork = true;
                } else {
                    ipAddress.set("");
                    isMobileNetwork = false;
                }
            } else {
                isConnected = false;
            }
        } else {
            isConnected = false;
        }
    }

    /**
     * Empties the sender thread's queue but leaves the thread running; stopTasks is what ends it.
     */
    protected void stopPolling() {
        if (pollTask != null) {
            pollTask.clearQueue();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * reported here instead of crashing the activity.
     */
    void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.reportException(e);
        }
    }

    /**
     * An existing sender is stopped first, and because this goes through stopTasks it also stops
     * the Wi-Fi task.
     */
    protected void startPolling() {
        if (pollTask != null) {
            stopTasks();
        }
        pollTask = new MessageSenderThread(this);
        pollTask.start();
    }

    protected void stopTasks() {
        if (pollTask != null) {
            pollTask.stopRunning();
        }
        stopWifiTask();
    }

    void stopAll() {
        stopPolling();
        stopWifiTask();
    }

    /**
     * Does nothing unless startWifiTask created a task. The stop is a static call on
     * PollingThread, and dropping the reference makes a second call a no-op.
     */
    void stopWifiTask() {
        if (wifiTask != null) {
            PollingThread.stopPolling();
            wifiTask = null;
        }
    }

    /**
     * Stops any running task first, so only one PollingThread is referenced at a time.
     */
    void startWifiTask(ActivityMain activity) {
        stopWifiTask();
        wifiTask = new PollingThread(activity);
        wifiTask.start();
    }

    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("updateNetworkInfo", "$$$network ");
            // Any other action delivered to this receiver is ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                BaseActivity.updateNetworkInfo(context);

            }
        }
    }
}
