/*
 * Stand-in for a Hue bridge on the LAN (a device), on a loopback address: it answers an SSDP
 * M-SEARCH (UDP port 1900) with its LOCATION and bridge id, serves its UPnP description
 * (/description.xml with the serial and model numbers it is given) on HTTP port 80, and takes
 * POST /api {"devicetype":...}: while its link button is pressed (30 s) it makes a new user name
 * and answers [{"success":{"username":...}}], otherwise [{"error":{"type":101,...}}], as a bridge does.
 */
package standin;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike a real bridge, the SSDP socket joins no multicast group, so it answers only an M-SEARCH
 * sent straight to its own address, whatever that search's ST. A user name is 32 hex characters,
 * where a bridge gives 40. A body that is not valid JSON makes the handler throw instead of giving
 * error type 2. description.xml holds only deviceType, modelNumber and serialNumber.
 */
public class HueBridgeStandIn {
    private final String address, serial, model;
    private final HttpServer server;
    private final DatagramSocket ssdp;
    private volatile long linkPressedAt = -1;
    /** The user names handed out, in order. */
    public final List<String> users = new CopyOnWriteArrayList<>();

    public HueBridgeStandIn(String address, String serial, String model) throws IOException {
        this.address = address;
        this.serial = serial;
        this.model = model;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 10);
        server.createContext("/", this::handle);
        server.start();
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 1900));
        Thread t = new Thread(this::answerSearches, "hue-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public void pressLinkButton() {
        linkPressedAt = System.currentTimeMillis();
    }

    public void stop() {
        server.stop(0);
        ssdp.close();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=100\r\nEXT:\r\nLOCATION: http://" + address
                        + ":80/description.xml\r\nSERVER: Linux/3.14.0 UPnP/1.0 IpBridge/1.0\r\nhue-bridgeid: " + serial
                        + "\r\nST: upnp:rootdevice\r\nUSN: uuid:" + serial + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        int code = 200;
        if (path.equals("/description.xml")) {
            reply = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><modelNumber>" + model
                    + "</modelNumber><serialNumber>" + serial + "</serialNumber></device></root>";
        } else if (path.equals("/api") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!JsonParser.parseString(body).getAsJsonObject().has("devicetype")) {
                reply = "[{\"error\":{\"type\":5,\"address\":\"/\",\"description\":\"invalid/missing parameters in body\"}}]";
            } else if (linkPressedAt > 0 && System.currentTimeMillis() - linkPressedAt < 30000) {
                String user = UUID.randomUUID().toString().replace("-", "");
                users.add(user);
                reply = "[{\"success\":{\"username\":\"" + user + "\"}}]";
            } else {
                reply = "[{\"error\":{\"type\":101,\"address\":\"\",\"description\":\"link button not pressed\"}}]";
            }
        } else {
            code = 404;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
