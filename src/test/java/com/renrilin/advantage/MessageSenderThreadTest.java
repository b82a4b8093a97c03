/*
 * Tests MessageSenderThread's queue against a small HTTP server on a loopback port. The server
 * thread serves one connection at a time: it records the request target without its leading slash,
 * reads past the headers, and then waits on the release latch for up to 5 s. After that it answers
 * with the current reply body and closes the connection. Holding the first reply lets later
 * enqueues pile up behind it, so the first test can see which requests are replaced, queued or
 * dropped. The second test answers with an empty body and counts connection-issue broadcasts.
 */
package com.renrilin.advantage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.model.AirconSystem;
import com.renrilin.advantage.state.MasterStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The send queue against a box that records each request and can hold its first reply. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.DeviceClock.class)
public class MessageSenderThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile String reply = "{}";
    private ServerSocket server;
    private MessageSenderThread sender;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which message() reads back; a backlog of 50 is given, bound to
        // loopback only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // The request line's second token is the target, for example
                        // "/setZoneTimer?zone=1"; substring(1) drops the slash.
                        received.add(in.readLine().split(" ")[1].substring(1));
                        while (!in.readLine().isEmpty()) ;
                        // Once countDown has run, await returns at once for every later
                        // connection; on timeout it still replies.
                        release.await(5, TimeUnit.SECONDS);
                        OutputStream out = s.getOutputStream();
                        // Content-Length uses the char count, which matches the byte count for the
                        // ASCII bodies used here.
                        out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply).getBytes());
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
        AppUtils.isVams(); // the app has AppUtils (and its handler) loaded on the main thread first
        sender = new MessageSenderThread(app);
        sender.start();
        // Gives the sender thread time to start before the tests enqueue.
        Thread.sleep(200);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server makes accept throw, which ends the server thread through its catch.
        sender.stopRunning();
        server.close();
        // The first test sets appState to 3, so it is reset here.
        MasterStore.appState.set(0);
    }

    private AirconSystem message(String request, String params) {
        AirconSystem message = new AirconSystem(request, params);
        message.ipAddress = "127.0.0.1";
        message.port = String.valueOf(server.getLocalPort());
        return message;
    }

    private void waitFor(int requests) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s; it returns quietly, and the list assertions catch
        // a shortfall.
        for (int i = 0; i < 100 && received.size() < requests; i++) Thread.sleep(50);
    }

    @Test
    public void aNewerRequestReplacesTheQueuedOneButSetAirconsQueueAndDuplicatesDrop() throws Exception {
        // This request reaches the server and is held there, so the following ones wait in the
        // queue.
        MessageSenderThread.enqueue(message("setZoneTimer", "zone=1"));
        waitFor(1);
        MessageSenderThread.enqueue(message("setZoneSensor", "zone=1&state=open"));
        MessageSenderThread.enqueue(message("setZoneSensor", "zone=1&state=close"));
        MessageSenderThread.enqueue(message("setAircon", "json={\"a\":1}"));
        MessageSenderThread.enqueue(message("setAircon", "json={\"a\":2}"));
        MessageSenderThread.enqueue(message("setThing", "json={}"));
        MessageSenderThread.enqueue(message("setThing", "json={}"));
        // With appState at 3, the setLight enqueued next is expected never to reach the box.
        MasterStore.appState.set(3);
        MessageSenderThread.enqueue(message("setLight", "json={}"));
        release.countDown();
        waitFor(5);
        Thread.sleep(300);
        // The json parameters arrive URL-encoded: { becomes %7B, " becomes %22 and : becomes %3A.
        assertEquals(Arrays.asList("setZoneTimer?zone=1", "setZoneSensor?zone=1&state=close",
                "setAircon?json=%7B%22a%22%3A1%7D", "setAircon?json=%7B%22a%22%3A2%7D", "setThing?json=%7B%7D"), received);
        // a set request holds back the get of its data for 5 s
        assertFalse(MessageSenderThread.shouldSend("getZoneTimer"));
        assertTrue(MessageSenderThread.shouldSend("getSystemData"));
    }

    @Test
    public void anUnansweredRequestIsResentThenTheIssueIsToldAndTheNextOneGoes() throws Exception {
        // An empty body is expected to count as an unanswered request.
        reply = "";
        release.countDown();
        AtomicInteger issues = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                issues.incrementAndGet();
            }
        }, new IntentFilter("com.renrilin.advantage.connectionIssue"));
        MessageSenderThread.enqueue(message("setA", "a=1"));
        MessageSenderThread.enqueue(message("setB", "b=1"));
        waitFor(6);
        // LocalBroadcastManager delivers on the main looper, so it is idled before the issues are
        // counted.
        shadowOf(getMainLooper()).idle();
        // the first send and four resends (the count passes 3 after the fourth)
        assertEquals(Collections.nCopies(5, "setA?a=1"), received.subList(0, 5));
        assertEquals("setB?b=1", received.get(5));
        assertEquals(1, issues.get());
    }
}
