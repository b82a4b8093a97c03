package com.renrilin.advantage;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.state.MasterStore;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single worker that takes requests from a static queue and sends each as an HTTP GET to the
 * message's address and port. It resends a request until a reply clears currentMessage.
 */
class MessageSenderThread extends Thread {
    /**
     * Maps a get request name to when a matching set request was last queued. shouldSend holds
     * that get back for 5 s.
     */
    private static final ConcurrentHashMap<String, Long> lastSentTimes = new ConcurrentHashMap<>();
    private static final String tag = MessageSenderThread.class.getName();
    private final WeakReference<Context> contextRef;
    private final StreamReader reader;
    private volatile boolean running = true;
    private int retryCount = 0;
    /**
     * Static, so every instance shares this one queue.
     */
    private static final ArrayList<AirconSystem> messageQueue = new ArrayList<>();
    private AirconSystem currentMessage;

    MessageSenderThread(Context context) {
        this.setName("Thread Send Messages");
        reader = new StreamReader();
        contextRef = new WeakReference<>(context);
    }

    /**
     * Drops messages with no request or address. A queued entry with the same request and address
     * is handled three ways. Identical parameters drop the new message. Parameters that match up
     * to the last "=" remove the old entry, e.g. "zone=1&state=close" replaces
     * "zone=1&state=open", except for setAircon, setAirconSnapShot, setLightGroup and
     * setGroupThing. Null parameters on both sides also remove the old entry.
     */
    static void enqueue(AirconSystem message) {
        boolean dropMessage = false;
        if (message.messageRequest == null || message.ipAddress == null) {
            return;
        }

        // The key is recorded before the state check, so it still holds back polls when the
        // message itself is not queued.
        String requestKey = buildRequestKey(message);
        if (requestKey != null) {
            lastSentTimes.put(requestKey, System.currentTimeMillis());
        }

        if (MasterStore.appState.get() == 3) {
            return;
        }
        synchronized (messageQueue) {
            Iterator<AirconSystem> iterator = messageQueue.iterator();
            while (iterator.hasNext()) {
                if (iterator.hasNext()) {
                    AirconSystem nextMessage = iterator.next();
                    if (nextMessage.messageRequest.equals(message.messageRequest)) {
                        if (nextMessage.ipAddress.equals(message.ipAddress)) {
                            if (nextMessage.messageParameters != null && message.messageParameters != null &&
                                    nextMessage.messageParameters.equals(message.messageParameters)) {
                                // If request info exactly the same as a queued request
                                // then no need to add this one duplicate so don't add to queue
                                dropMessage = true;
                                break;
                            } else if (nextMessage.messageParameters != null && message.messageParameters !=
                                    null && nextMessage.messageParameters.contains("=") && message.messageParameters.contains
                                    ("=") && nextMessage.messageParameters
                                    .substring(0, nextMessage.messageParameters.lastIndexOf("=")).equals(message.messageParameters.substring
                                            (0, message.messageParameters.lastIndexOf("=")))) {
                                // If request is like an queued request and this request is an update really
                                // then remove the queued request as the new one will update etc anyway
                                // unless it is a setAircon, setAirconSnapShot, setLightGroup or setGroupThing command in which case
                                // leave the queued requests and add the latest one also
                                if (!message.messageRequest.equals("setAircon") && !message.messageRequest.equals("setAirconSnapShot")) {
                                    if (!message.messageRequest.equals("setLightGroup") && !message.messageRequest.equals("setGroupThing")) {
                                        iterator.remove();
                                    }
                                }
                            } else if (nextMessage.messageParameters == null && message.messageParameters == null) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
            if (!dropMessage) {
                messageQueue.add(message);
            }
        }
    }

    /**
     * Turns "setX" into "getX", e.g. "setZoneTimer" becomes "getZoneTimer". The default branch
     * needs at least three characters. setScheduleData needs at least ten parameter characters, or
     * substring throws.
     */
    private static String buildRequestKey(AirconSystem message) {
        String toReturn = null;
        switch(message.messageRequest) {
            case "setScheduleData":
                toReturn = "get" + "ScheduleData?" + message.messageParameters.substring(0,10);
                break;
            case "setLight":
            case "setZoneData":
            case "setSystemData":
            case "setLightGroup":
            case "setLightName":
            case "setAircon":
            case "setScene":
            case "setLightScene":
            case "setAirconSnapShot":
            case "setLightToGroup":
            case "setLightNewGroupName":
            case "setLightGroupName":
                // no request key is recorded for these requests
                break;
            default:
                toReturn = "get" + message.messageRequest.substring(3);
                break;
        }
        return toReturn;
    }

    @Override
    public void run() {
        // Anything queued before the thread starts is discarded.
        synchronized (messageQueue) {
            messageQueue.clear();
        }
        lastSentTimes.clear();
        long oldestMessageTime;
        int MAX_SEND_MESSAGE_RETRIES = 3;

        while (running) {
            SystemClock.sleep(100);
            oldestMessageTime = System.currentTimeMillis();
            // currentMessage stays set until handleReply clears it, so each pass resends it. Once
            // retryCount passes 3, connectionIssue is broadcast and the message is replaced by the
            // next queued one.
            if ((currentMessage != null) && (retryCount <= MAX_SEND_MESSAGE_RETRIES)) {
                ++retryCount;   // currentMessage is still in progress, update retry count
            } else {
                if (retryCount > MAX_SEND_MESSAGE_RETRIES) {
                    Context context = this.contextRef.get();
                    // Returns directly, which skips the queue clear after the loop.
                    if (context == null) {
                        running = false;
                        return;
                    }
                    AppUtils.sendLocalBroadcast(context, "com.renrilin.advantage.connectionIssue");
                    retryCount = 0;
                }
                // The count is reset for each message, so retries spent on earlier messages do
                // not cut short the retries of the next one.
                retryCount = 0;
                // grab a message from a local queue, or get a new one from the queue
                synchronized (messageQueue) {
                    if (messageQueue.size() != 0) {
                        currentMessage = messageQueue.remove(0);
                    } else {
                        currentMessage = null;    //Queue was empty
                    }
                }
            }
            if (currentMessage == null ||
                    currentMessage.messageRequest == null ||
                    currentMessage.ipAddress.equals("0.0.0.0")) {
                // if there is no message to send, do nothing
                continue;
            }

            // Request "setName" with parameters "name=Living Room" becomes
            // "<ip>:<port>/setName?name=Living%20Room". Values are encoded by encodeParameters.
            String url = currentMessage.ipAddress + ":" + currentMessage.port + "/";
            String urlParams = currentMessage.messageRequest;
            if (urlParams == null){
                continue;
            }
            if ((currentMessage.messageParameters !=null) && (!currentMessage.messageParameters.equals(""))) {
                urlParams += "?" + encodeParameters(currentMessage.messageParameters);
            }
            url += urlParams.replaceAll(" ", "%20");

            InputStream iS = null;
            byte[] receivedBytes;

            try {
                try {
                    // Open a connection to the URL and GET requested page
                    // If we fail here the activity Field IPAddress is bad or the TSP is unavailable
                    URL requestURL = new URL("http://" + url);
                    HttpURLConnection conn = (HttpURLConnection) requestURL.openConnection();
                    // Connect and read each wait up to 4 s, so one attempt to a silent unit can
                    // take about 8 s.
                    conn.setReadTimeout(4000);    //4 seconds is the timeout
                    conn.setConnectTimeout(4000);
                    AppUtils.applyUserAgent(conn);
                    // Start the reply mechanism
                    iS = conn.getInputStream();
                    receivedBytes = reader.readAll(iS);
                } finally {
                    if (iS != null) {
                        iS.close();
                    }
                }
            } catch (SocketTimeoutException e) {
                // Every network failure continues with currentMessage still set, so the next pass
                // counts a retry and resends it.
                Log.d(tag, "SocketTimeoutException " + currentMessage.ipAddress + " " + currentMessage.messageRequest);
                AppUtils.logException(e);
                continue;
            } catch (ConnectException e) {
                Log.d(tag, "ConnectException " + currentMessage.ipAddress + " " + currentMessage.messageRequest);
                AppUtils.reportException(e);
                continue;
            } catch (UnknownHostException e) {
                Log.d(tag, "Unknown host error");
                AppUtils.logException(e);
                continue;
            } catch (NoRouteToHostException e) {
                AppUtils.reportException(e);
                continue;
            } catch (IOException e) {
                Log.d(tag, "IOException error");
                AppUtils.logException(e);
                continue;
            } catch (AppUtils.AppStateException e) {
                // occurs if the app has already been destroyed
                Log.d(tag, "I'm running and the activity is dead!");
                AppUtils.logException(e);
                // Ending the loop falls through to the queue clear after it.
                running = false;
                continue;
            }
            // Decoded with the platform default charset.
            String response = new String(receivedBytes);
            handleReply(response, currentMessage);
        }
        // In this section the thread has been stopped and has exited the while running loop
        synchronized (messageQueue) {
            // discard messages that may still be in in progress
            messageQueue.clear();
        }
    }

    /**
     * URL-encodes each value, so '&', '#', '+' or '%' in names and JSON cannot break the GET. A
     * "json=" body is one value, as it may hold '&'.
     */
    private static String encodeParameters(String params) {
        if (params.startsWith("json=")) {
            return "json=" + Uri.encode(params.substring(5));
        }
        StringBuilder encoded = new StringBuilder();
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            encoded.append(encoded.length() > 0 ? "&" : "");
            encoded.append(eq < 0 ? pair : pair.substring(0, eq + 1) + Uri.encode(pair.substring(eq + 1)));
        }
        return encoded.toString();
    }

    void stopRunning() {
        running = false;
    }

    /**
     * Returns false when the request contains a key recorded under 5 s ago. For example,
     * "getZoneTimer" recorded at 1,000 ms blocks it until 6,000 ms. Non-matching entries older
     * than 5 s are pruned along the way, and an early false stops the pruning.
     */
    static boolean shouldSend(String request){
        Long currentTimeMillis = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iterator = lastSentTimes.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Long> next = iterator.next();
            String key = next.getKey();
            if (key != null) {
                Long lastRequestTime = next.getValue();
                if (request.contains(key)) {
                    if (currentTimeMillis - lastRequestTime < 5000) {
                        return false;
                    }
                } else {
                    if (currentTimeMillis - lastRequestTime > 5000) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    /**
     * If the context is gone, the thread is stopped and the queue is left as is.
     */
    void clearQueue() {
        Context context = this.contextRef.get();
        if (context == null) {
            running = false;
        } else {
            synchronized (messageQueue) {
                // discard messages that may still be in in progress
                messageQueue.clear();
            }
        }
    }

    /**
     * Only JSON, the fixed banner reply and ack replies clear currentMessage. Empty or other
     * replies leave it in place for a resend.
     */
    private void handleReply(String response, AirconSystem requestMessage) {
        // We have received a reply from the TSP, deal with it
        if ((response != null) && !response.equals("")) {
            // Check for an authentication message and re-login to recover from TSP restart
            if (response.startsWith("{") && response.endsWith("}")) {
                Log.d(tag, "Got Json reply - " + response);
                currentMessage = null;
            } else if ((response.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><" +
                    "iZS10.3>") || response.startsWith("<iZS10.3>")) && response.endsWith("></iZS10.3>")) {
                // XML reply, handled by the checks below
            } else if (response.equals("Advantage Air Waca v1")) {
                // do nothing with this reply
                Log.d(tag,
                        requestMessage.messageRequest + " " +
                                requestMessage.messageParameters + " got a null response");

                currentMessage = null;
                return;
            }
            // The login request is queued ahead of the resent request, so it goes out first from
            // this first-in, first-out queue.
            if (response.contains("<authenticated>0</authenticated>")) {
                // we were logged out start the login message sequence and try again
                AirconSystem loginMessage = new AirconSystem("login", "password=password");
                loginMessage.ipAddress = requestMessage.ipAddress;
                loginMessage.name = requestMessage.name;
                loginMessage.port = requestMessage.port;
                // We are already busy with a message (to go logged out) but queue this (login)
                enqueue(loginMessage);
                // Place currentMessage back in the queue for a retry once logged in
                enqueue(currentMessage);
                currentMessage = null;
            } else if (response.contains("<ack>1</ack>")) {
                // request was queued ok
                if (response.contains("setSystemData") || response.contains("setZoneData") ||
                        response.contains("setZoneTimer") || response.contains("setClock") ||
                        response.contains("setScheduleData") || response.contains("changeName")) {
                    // no further action
                }
                currentMessage = null;
            } else if (response.contains("<ack>0</ack>")) {
                // request was illegal
                currentMessage = null;
            }
        }
    }
}
