package com.renrilin.advantage;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.state.MasterStore;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * A background thread which periodically prepares a polling request for the system
 * and sends it through a SystemRequestTask.
 * Each request is taken in turn from the current request array.
 */
class PollingThread extends Thread {
    private static final String tag = PollingThread.class.getName();
    /**
     * Static, so stopPolling stops whichever instance is running. A new thread sets it true again
     * on start.
     */
    private static boolean running = false;
    /**
     * The newest poller. An older poller stopped while asleep may see running set true again by
     * its successor; it ends when it is no longer current rather than polling beside it.
     */
    private static volatile PollingThread current;
    private final SystemRequestTask messageSender;
    /**
     * Arrays.equals below compares contents, and both arrays hold the same single request.
     */
    private final String[] defaultRequests = {"getSystemData"};
    private final String[] lightRequests = {"getSystemData"};
    private int requestIndex = 0;           // used to iterate over messages to send
    private boolean slowPolling = false;
    private WeakReference<Context> contextRef;
    private AirconSystem currentMessage;

    PollingThread(Context context) {
        this.setName("ThreadPolling");
        requestIndex = 0;
        contextRef = new WeakReference<>(context);
        messageSender = new SystemRequestTask(context, false);
    }

    static void stopPolling() {
        running = false;
    }

    @Override
    public void run() {
        final String tag = PollingThread.tag;
        final int POLLING_SPEED = 1000;     // fast polling speed in ms
        final int SLOW_POLLING_SPEED = 5000;     // slow polling speed in ms
        final String REQUEST_GENERAL = "getSystemData";
        String tempIpAddress;
        String[] requests = new String[0];
        String[] prevRequests;
        Log.d(tag, "ThreadPolling started");
        running = true;
        current = this;
        // Keep running until polling is stopped
        while (running && current == this) {
            // sleep to allow some network response time and save CPU and network resources
            if (!slowPolling) {
                // The sleep comes before each request, so the first poll goes out one interval
                // after start.
                SystemClock.sleep(POLLING_SPEED);
            } else {
                SystemClock.sleep(SLOW_POLLING_SPEED);
            }
            // depending on the status text the polling requests will be different
            prevRequests = requests;
            if (BaseActivity.statusText.get().contains("Light")) {
                requests = lightRequests;
                if (Arrays.equals(prevRequests, defaultRequests)) {
                    requestIndex = 0;
                    slowPolling = false;
                } else {
                    /*in case an item has been deleted from the request array, check against the array length*/
                    if (requestIndex >= requests.length) {
                        requestIndex = 0;
                        slowPolling = true;
                    }
                }
            } else {    // system status text
                requests = defaultRequests;
                if (Arrays.equals(prevRequests, lightRequests)) {
                    requestIndex = 0;
                    slowPolling = false;
                } else {
                    /*in case an item has been deleted from the request array, check against the array length*/
                    if (requestIndex >= requests.length) {
                        requestIndex = 0;
                        slowPolling = true;
                    }
                }
            }
            // Cleared so the previous poll is not sent again when no request is prepared here,
            // which would defeat the 5 s suppression after a set request.
            currentMessage = null;
            // Same MasterStore lock as AccountLinkingFragment.getSystemRid.
            synchronized (MasterStore.class) {
                MasterStore master = MasterStore.getInstance();
                tempIpAddress = master.wifiIpAddress;
                if ((tempIpAddress != null) && !tempIpAddress.isEmpty()) {
                    String requestParameters = "";
                    String requestMessage = requests[requestIndex];
                    // Suppressed while a matching set request was queued within the last 5 s.
                    if (MessageSenderThread.shouldSend(requestMessage)) {
                        if (requestMessage.startsWith(REQUEST_GENERAL)) {
                            Context context = contextRef.get();
                            if (context != null) {
                                // Parameters take the form "uid=<id>&fcmToken=<token>". uid needs
                                // a non-Vams build and a known userId. The token is added only
                                // while FirebaseComms is not started.
                                if (!AppUtils.isVams()) {
                                    if (!FirebaseComms.userId.get().isEmpty()) {
                                        requestParameters = "uid=" + FirebaseComms.userId.get();

                                        if ((!FirebaseComms.fcmToken.get().isEmpty()) && !FirebaseComms.started.get()) {
                                            requestParameters += "&" + "fcmToken=" + FirebaseComms.fcmToken.get();
                                        }
                                    }
                                }
                            }
                        }
                        currentMessage = new AirconSystem(requestMessage, requestParameters);
                        currentMessage.updateIpAddress(tempIpAddress);
                        currentMessage.retryMessageSend = false;
                    }
                }
            }
            // Advances even when no request was prepared.
            requestIndex++;
            if ((currentMessage != null) &&
                    (currentMessage.messageRequest != null) &&
                    !currentMessage.ipAddress.equals("0.0.0.0")) {
                // send the prepared polling request
                messageSender.setRequest(currentMessage);
                // run() is called directly, so the send happens on this thread and the next sleep
                // begins only after it returns.
                messageSender.run();
            }
        }
        // end while loop as poll has been stopped
        Log.d(tag, "ThreadPolling stopped");
    }
}
