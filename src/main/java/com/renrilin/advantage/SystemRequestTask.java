/*
 * Sends one HTTP GET built from an AirconSystem's address, port, message name and parameters, then
 * reads the whole response into bytes. A response that arrives is handed to ParseDataRunnable,
 * usually on the main thread. Non-scan requests also send a connectionSuccess local broadcast.
 * Timeouts and connection refusals go through retry, which runs the whole request again once when
 * retryMessageSend is set. Otherwise retry reports a connectionIssue broadcast. Other failures are
 * logged and end the task.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.packages.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Task for sending requests to systems.
 */
class SystemRequestTask extends StreamReader implements Runnable {
    private final static String TAG = SystemRequestTask.class.getSimpleName();
    /**
     * Held weakly so a long request does not keep the context alive. Each use checks for null and
     * skips that broadcast or parse if the context is gone.
     */
    private final WeakReference<Context> contextRef;
    private AirconSystem request;
    private final int defaultTimeoutMs;
    /**
     * Used for both the connect and read timeouts. It is set back to defaultTimeoutMs after a
     * response and after a final failed retry.
     */
    private int timeoutMs;
    private boolean showErrors = false;

    /**
     * This constructor leaves request unset, so setRequest must be called before run, because run
     * reads the request's fields at once.
     */
    SystemRequestTask(Context context, boolean showErrors) {
        this.contextRef = new WeakReference<>(context);
        this.timeoutMs = 4000;
        this.defaultTimeoutMs = 4000;
        this.showErrors = showErrors;
    }

    void setRequest(AirconSystem sys) {
        request = sys;
    }

    @Override
    public void run() {
        byte[] result = null;

        // Tag given to TrafficStats before connecting, so network traffic from this thread is
        // counted under it.
        int SystemRequestTask_Tag = 345;

        try {
            // Build the request URL and send the request
            URL url = null;

            try {
                StringBuilder sb = new StringBuilder();
                sb.append(request.ipAddress);
                sb.append(":");
                sb.append(request.port);
                sb.append("/");
                sb.append(request.messageRequest);
                if (request.messageParameters != null && !request.messageParameters.equals("")) {
                    sb.append("?");
                    sb.append(request.messageParameters);
                }

                InputStream in = null;
                HttpURLConnection urlConnection = null;
                try {
                    url = new URL("http://" + sb);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(timeoutMs);
                    urlConnection.setConnectTimeout(timeoutMs);
                    urlConnection.setRequestMethod("GET");

                    AppUtils.applyUserAgent(urlConnection);

                    TrafficStats.setThreadStatsTag(SystemRequestTask_Tag);

                    in = urlConnection.getInputStream();

                    result = readAll(in);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                            AppUtils.logException(ex, "trying to open: " + sb);
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } catch (UnknownHostException ex) {
                AppUtils.logException(ex);
                Log.d(TAG, "Unknown host error");
                return;
            } catch (SocketTimeoutException ex) {
                // Scan probes time out on most addresses, so per-request logging is skipped for
                // them.
                if(!request.scanningForDevice) {
                    Log.d(TAG, "SocketTimeoutException " + request.ipAddress + " " + request.messageRequest + " retry " + request.retryMessageSend);
                }
                retry();
                return;
            } catch (ConnectException ex) {
                if(!request.scanningForDevice) {
                    Log.d(TAG, "ConnectException " + request.ipAddress + " " + request.messageRequest);
                }
                LogWriter.getInstance().writeLog("app_error", "ConnectException " + request.ipAddress + "/" + request.messageRequest + " " + request.messageParameters);
                // Waits one second before the retry. The connectionIssue broadcast below goes out
                // only for non-scan requests created with showErrors, when retry() is skipped
                // because the activity state is saved.
                SystemClock.sleep(1000);

                retry();

                if (!request.scanningForDevice && showErrors && ActivityMain.stateSaved.get()) {
                    Context context = contextRef.get();
                    if (context != null) {
                        AppUtils.sendLocalBroadcast(context, "com.renrilin.advantage.connectionIssue");
                    }
                }
                return;
            } catch (NoRouteToHostException ex) {
                ex.printStackTrace();
                return;
            } catch (IOException ex) {
                AppUtils.reportException(ex);

                if(!request.scanningForDevice) {
                    Log.d(TAG, "IOException " + request.ipAddress + " " + request.messageRequest);
                }
                LogWriter.getInstance().writeLog("app_error", "IOException " + request.ipAddress + "/" + request.messageRequest + " " + request.messageParameters);
                return;
            }
        } catch (AppUtils.AppStateException ex) {
            AppUtils.logException(ex, "Activity is dead!");
            return;
        }

        // Reached only when the read finished; result may still be null if readAll returned
        // nothing, but the success broadcast is sent either way.
        if (!request.scanningForDevice) {
            Context context = contextRef.get();
            if (context != null) {
                AppUtils.sendLocalBroadcast(context, "com.renrilin.advantage.connectionSuccess");
            }
        }

        timeoutMs = defaultTimeoutMs;

        if (result != null) {
            // A message rejected by shouldSend is read but never parsed.
            if (MessageSenderThread.shouldSend(request.messageRequest)) {
                Context context = contextRef.get();
                if (context != null) {
                    // A result from a scan that has since been cancelled
                    // is parsed right here instead of on the main thread.
                    if (request.scanningForDevice && !LocalSystemScanner.scanActive.get()) {
                        Log.d(TAG, "Found system but scan is cancelled.");

                        ParseDataRunnable runnable = new ParseDataRunnable(context,
                                result, request, true);

                        runnable.run();
                        return;
                    }

                    ParseDataRunnable runnable = new ParseDataRunnable(context,
                            result, request);

                    // Post the parse of data to the main thread.
                    new Handler(Looper.getMainLooper()).post(runnable);
                }
            } else {
                Log.d(TAG, "Not allowed to process this message due to block.");
            }
        }
    }

    /**
     * Once the activity state is saved, a failed request ends here with no rerun and no broadcast.
     * retryMessageSend is cleared before calling run again, so a request is sent at most twice.
     * The second attempt runs on the same thread, inside this call.
     */
    private void retry() {
        if (ActivityMain.stateSaved.get()) {
            return;
        }

        if (request.retryMessageSend) {
            if(!request.scanningForDevice) {
                Log.d(TAG, "Retry again " + request.ipAddress + " " + request.messageRequest);
            }
            request.retryMessageSend = false;
            run();
        } else {
            if(!request.scanningForDevice) {
                Log.d(TAG, "Retry failed " + request.ipAddress + "/" + request.messageRequest);
            }
            LogWriter.getInstance().writeLog("app_error", "Retry failed " + request.ipAddress + "/" + request.messageRequest + " " + request.messageParameters);
            // The connectionIssue broadcast below is only sent for non-scan requests, so a failed
            // scan probe fails silently apart from the log entry.
            timeoutMs = defaultTimeoutMs;

            if (!request.scanningForDevice) {
                Context context = contextRef.get();
                if (context != null) {
                    AppUtils.sendLocalBroadcast(context, "com.renrilin.advantage.connectionIssue");
                }
            }
        }
    }

    /**
     * The given timeout becomes both the current and the default timeout, so resets keep the
     * caller's value; LocalSystemScanner passes 4500.
     */
    SystemRequestTask(Context context, AirconSystem request, int timeoutMs, boolean showErrors) {
        this.contextRef = new WeakReference<>(context);
        this.request = request;
        this.timeoutMs = timeoutMs;
        this.defaultTimeoutMs = timeoutMs;
        this.showErrors = showErrors;
    }
}
