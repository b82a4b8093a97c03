package com.renrilin.advantage.comms;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.can.CanSender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A wall tablet's socket link to the companion service on this device (loopback, port given by
 * R.string.communication_endpoint). The service writes the CAN frames it receives from the bus,
 * one line each (several frames may share a line, separated by spaces); they go to CanSender like
 * the frames of its rawCan broadcasts. The link runs on its own thread.
 */
public class CommClient {
    private static final String TAG = CommClient.class.getSimpleName();
    private final Context context;
    private final int port;
    private volatile boolean closed = false;
    private volatile Socket socket;
    private Thread thread;

    public CommClient(ActivityMain activity, int port) {
        this.context = activity.getApplicationContext();
        this.port = port;
    }

    /**
     * Starts the link: each attempt waits up to timeoutMs to connect; with reconnect, a lost or
     * failed link is tried again after timeoutMs until close.
     */
    public synchronized void connect(final int timeoutMs, final boolean reconnect) throws IOException {
        if (closed) {
            throw new IOException("CommClient is closed");
        }
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    try (Socket s = new Socket()) {
                        socket = s;
                        s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeoutMs);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        String line;
                        while (!closed && (line = reader.readLine()) != null) {
                            CanSender.getInstance().sendRawCan(context, line);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "Link to port " + port + ": " + e.getMessage());
                    }
                    if (!closed && reconnect) {
                        try {
                            Thread.sleep(timeoutMs);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                } while (!closed && reconnect);
            }
        }, "CommClient");
        thread.start();
    }

    public synchronized void close() {
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
        }
        if (thread != null) {
            thread.interrupt();
        }
    }
}
