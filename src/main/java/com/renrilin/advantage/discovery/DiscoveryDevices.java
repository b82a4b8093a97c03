/*
 * Searches the LAN for bridges on a background thread and hands the result to the caller's UI
 * thread. search sends one SSDP M-SEARCH to the multicast group and, for up to SEARCH_TIME_MS,
 * collects the LOCATION of each reply that carries a HUE-BRIDGEID header or an IpBridge SERVER
 * string. It then fetches each distinct description URL over HTTP and pulls serialNumber and
 * modelNumber out of the XML with a regex. IOExceptions are logged and dropped, so a failed search
 * yields an empty or partial map keyed by serial number.
 */
package com.renrilin.advantage.discovery;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Hue bridges on the LAN with an SSDP (UPnP) search: the bridges answer the multicast
 * M-SEARCH, and each answer's LOCATION gives the device description with the serial and model
 * numbers.
 */
public class DiscoveryDevices {

    private static final String TAG = DiscoveryDevices.class.getSimpleName();

    /**
     * Read once when the class loads, and used both as the send address and in the HOST header of
     * M_SEARCH.
     */
    private static final String SSDP_ADDRESS = System.getProperty("advantage.hueSearchAddress", "239.255.255.250");
    private static final int SSDP_PORT = 1900;
    private static final int SEARCH_TIME_MS = 4000;
    /**
     * Under SSDP, MX: 3 lets devices delay their answer by up to 3 seconds, which fits inside the
     * 4-second listening window; ST limits answers to root devices.
     */
    private static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\n"
            + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
            + "MAN: \"ssdp:discover\"\r\n"
            + "MX: 3\r\n"
            + "ST: upnp:rootdevice\r\n\r\n";

    public interface DiscoveryCallback {
        void onStart();

        /**
         * Runs on the activity's UI thread with the devices found, keyed by serial number.
         */
        void onFinish(HashMap<String, DiscoveredDevice> devices);
    }

    public static void discoveryDevices(final FragmentActivity activity, final DiscoveryCallback callback) {
        // onStart runs on the caller's thread before the search thread starts, so a UI caller can
        // show progress at once.
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking search runs off the UI thread; only onFinish is posted back through
                // runOnUiThread.
                final HashMap<String, DiscoveredDevice> devices = search();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(devices);
                    }
                });
            }
        }).start();
    }

    private static HashMap<String, DiscoveredDevice> search() {
        HashMap<String, DiscoveredDevice> devices = new HashMap<>();
        Set<String> locations = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] request = M_SEARCH.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
            long end = System.currentTimeMillis() + SEARCH_TIME_MS;
            // One buffer is reused for every reply, which works because each reply is copied into
            // a String before the next receive; a datagram longer than 2048 bytes is truncated.
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                // The timeout is the time left in the window, at least 1 ms because 0 would mean
                // wait forever. For example, with 1500 ms left, receive waits at most 1500 ms.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window has run out, so collection stops.
                    break;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String location = header(reply, "LOCATION");
                // Hue bridges name themselves with a hue-bridgeid header or an IpBridge server string
                boolean isHue = header(reply, "HUE-BRIDGEID") != null
                        || (header(reply, "SERVER") != null && header(reply, "SERVER").contains("IpBridge"));
                if (location != null && isHue) {
                    // A set, so a bridge that answers several times with the same LOCATION string
                    // is fetched only once.
                    locations.add(location);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "SSDP search failed: " + e.getMessage());
        }
        // Descriptions are fetched only after the socket is closed and collection is done, so slow
        // HTTP reads do not eat into the listening window.
        for (String location : locations) {
            try {
                String description = fetch(location);
                String serialNumber = element(description, "serialNumber");
                // A description without a serialNumber is dropped, and two locations with the same
                // serial leave whichever was fetched last.
                if (serialNumber != null) {
                    // Only the host part of LOCATION is kept; its port and path are dropped.
                    devices.put(serialNumber, new DiscoveredDevice(new URL(location).getHost(),
                            serialNumber, element(description, "modelNumber")));
                }
            } catch (IOException e) {
                // One failed fetch is skipped, and the remaining locations are still tried.
                Log.d(TAG, "reading " + location + " failed: " + e.getMessage());
            }
        }
        return devices;
    }

    // the value of an HTTP-style header line of an SSDP reply, or null
    private static String header(String reply, String name) {
        for (String line : reply.split("\r\n")) {
            int colon = line.indexOf(':');
            // Names compare case-insensitively by upper-casing with a fixed locale, which avoids
            // locale-specific mappings of letters such as i. colon > 0 skips lines without a name.
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.ENGLISH).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String element(String xml, String name) {
        // The non-greedy match with DOTALL takes the first element of that name, even across
        // lines, with the whitespace around its text trimmed. For example, "<modelNumber>\n BSB002
        // \n</modelNumber>" gives "BSB002". A tag carrying attributes does not match.
        Matcher matcher = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each connect and each read waits at most 3 seconds, so an unresponsive host cannot hold
        // the search thread indefinitely.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', which loses the original line endings; the element
                // regex does not depend on them.
                text.append(line).append('\n');
            }
            return text.toString();
        } finally {
            // Disconnects in finally, whether the read succeeds or throws.
            connection.disconnect();
        }
    }
}
