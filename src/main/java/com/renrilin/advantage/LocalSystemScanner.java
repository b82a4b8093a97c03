package com.renrilin.advantage;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.model.DiscoveredSystem;
import com.renrilin.advantage.state.MasterStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles scanning of the local network to find systems.
 */
class LocalSystemScanner implements Runnable {
    /**
     * Shared with SystemRequestTask, which treats a scan result arriving after this is cleared as
     * cancelled. run() loops while it is set. It is cleared when the context is collected or the
     * app state leaves zero.
     */
    static final AtomicBoolean scanActive = new AtomicBoolean(false);

    private final static String TAG = LocalSystemScanner.class.getSimpleName();

    private final WeakReference<Context> contextRef;
    /**
     * One slot per host octet 1..254, stored at index octet - 1. A pass overwrites only the slots
     * it probes. Skipped slots keep an older thread, and joining that thread returns at once if it
     * has finished.
     */
    private final Thread[] plainThreads = new Thread[254];
    private final Thread[] loginThreads = new Thread[254];
    private final AtomicBoolean firstPass = new AtomicBoolean(true);
    private final AtomicBoolean loginMode = new AtomicBoolean(false);
    /**
     * Pause before each probe: 15 ms on the first pass, 25 ms afterwards. The first pass sleeps at
     * least 254 × 2 × 15 ms ≈ 7.6 s, and a later pass at least 254 × 25 ms ≈ 6.4 s.
     */
    private int delayMs;

    LocalSystemScanner(Context context) {
        contextRef = new WeakReference<>(context);
        delayMs = 15;
    }

    /**
     * Starts one request thread for host i on the current subnet. i must be 1..254 to index the
     * thread arrays.
     */
    private void probeAddress(String lookupIpStart, Integer i, Boolean loginRequest) {
        Context context = contextRef.get();
        if (context == null) {
            scanActive.set(false);
            return;
        }

        String ipAddress = lookupIpStart + i.toString();

        // The gateway is never probed, and its thread slot is left unchanged.
        if (ipAddress.equals(BaseActivity.gatewayAddress.get())) {
            Log.d(TAG, "Router address - ignoring " + ipAddress);
            return;
        }

        Log.v(TAG, "Looking at " + ipAddress);

        AirconSystem sys = AirconSystem.dataHttpRequestScan(ipAddress);
        // Probe with a login request on port 80, without retrying.
        if (loginRequest) {
            sys.messageRequest = "login";
            sys.messageParameters = "password=password";
            sys.port = "80";
            sys.retryMessageSend = false;
        }

        // Throttle the requests
        SystemClock.sleep(delayMs);

        // 4500 ms timeout, with errors not reported to the user.
        SystemRequestTask requestTask = new SystemRequestTask(context, sys, 4500, false);

        Thread t = new Thread(requestTask);
        t.start();
        if (loginRequest) {
            loginThreads[i - 1] = t;
        } else {
            plainThreads[i - 1] = t;
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "Started looking for local systems");

        scanActive.set(true);
        firstPass.set(true);
        loginMode.set(false);

        while (scanActive.get()) {
            Context context = contextRef.get();
            if (context == null) {
                scanActive.set(false);
                return;
            }

            BaseActivity.updateNetworkInfo(context);

            String ipAddress = BaseActivity.ipAddress.get();

            if (ipAddress.isEmpty()) {
                Log.d(TAG, "Not searching as not on local wifi (no ip address)");

                // Sleep for 2 seconds to avoid a busy wait
                SystemClock.sleep(2000);
                continue;
            }

            if (BaseActivity.isConnected && BaseActivity.isMobileNetwork) {
                Log.d(TAG, "Not searching as not on local wifi (mobile data)");

                // Sleep for 2 seconds to avoid a busy wait
                SystemClock.sleep(2000);
                continue;
            }

            // Get the first three octets of the current IP address,
            // and use that as the base for our IP scanning/probing.
            String[] ipParts = ipAddress.split("\\.", 4);

            String lookupIpStart = ipParts[0]
                                   + "."
                                   + ipParts[1]
                                   + "."
                                   + ipParts[2]
                                   + ".";

            HashMap<String, DiscoveredSystem> hashMap = RemoteSystemStore
                    .getInstance(context)
                    .copyRemoteSystems();
            boolean[] skipAddressLookup = new boolean[254];
            boolean probedStored = false;

            // First look at any systems that we already know about, if
            // they are relevant to the current network.
            for (String key : hashMap.keySet()) {
                DiscoveredSystem sys = hashMap.get(key);

                String storedIp = sys.ip;

                if (storedIp != null
                    && storedIp.startsWith(lookupIpStart)) {
                    Log.d(TAG, "Found stored ip address " + storedIp);

                    int lastValue;
                    ipParts = storedIp.split("\\.", 4);
                    try {
                        lastValue = Integer.valueOf(ipParts[3]);
                        // A known system gets only a plain probe and is marked here, so the sweep
                        // below skips both probes for it. Its thread sits in plainThreads and is
                        // joined with the rest.
                        probeAddress(lookupIpStart, lastValue, false);
                        probedStored = true;
                        skipAddressLookup[lastValue - 1] = true;
                    } catch (NumberFormatException ex) {
                        AppUtils.logException(ex);
                    }
                }
            }

            for (Integer i = 1; i <= 254; i += 1) {
                // Ends the sweep early once the activity state is saved. Threads already started
                // are still joined below.
                if (ActivityMain.stateSaved.get()) {
                    break;
                }

                // Skip any address we already looked at above, when
                // looking at stored systems.
                if (skipAddressLookup[i - 1]) {
                    continue;
                }

                // Pass order: the first pass sends plain and login probes, then passes alternate
                // plain, login, plain and so on.
                if (firstPass.get()) {
                    probeAddress(lookupIpStart, i, false);
                    probeAddress(lookupIpStart, i, true);
                } else {
                    probeAddress(lookupIpStart, i, loginMode.get());
                }
            }

            // Wait for all those threads to complete before
            // continuing.
            if (firstPass.get() || !loginMode.get() || probedStored) {
                for (Thread t : plainThreads) {
                    if (t != null) {
                        try {
                            t.join();
                        } catch (InterruptedException e) {
                            AppUtils.logException(e);
                        }
                    }
                }
            }
            if (firstPass.get() || loginMode.get()) {
                for (Thread t : loginThreads) {
                    if (t != null) {
                        try {
                            t.join();
                        } catch (InterruptedException e) {
                            AppUtils.logException(e);
                        }
                    }
                }
            }

            // Stop scanning once the app state is no longer zero.
            if (MasterStore.appState.get() != 0) {
                scanActive.set(false);
                break;
            }

            // Use a longer delay after the first pass.
            delayMs = 25;

            // Don't swap between login and plain mode on first pass
            if (firstPass.get()) {
                firstPass.set(false);
            } else {
                // Flip the mode between threads with logins and those
                // without.
                loginMode.set(!loginMode.get());
            }
        }

        Log.d(TAG, "Finished looking for local devices");
    }
}
