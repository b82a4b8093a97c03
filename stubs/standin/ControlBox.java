/*
 * Stand-in for the control box on the LAN (a device): a small HTTP server on a loopback address
 * holding one system's JSON, in the shape the app parses from getSystemData. It answers
 * getSystemData with that JSON and applies the set* requests the app sends by merging their json=
 * value into the matching part (an item whose name is empty is deleted), so the next poll shows
 * the change. Its starting system comes from a JSON file.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ControlBox {
    private final HttpServer server;
    private final JsonObject system;
    /** Every request received, as "name?query", for whoever drives the box. */
    public final List<String> requests = new ArrayList<>();

    public ControlBox(String address, int port, String jsonFile) throws IOException {
        system = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(jsonFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 50);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of the system as it stands now. */
    public synchronized JsonObject system() {
        return system.deepCopy();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        String reply;
        int code = 200;
        synchronized (this) {
            requests.add(query == null ? name : name + "?" + query);
            String json = null;
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("json=")) json = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            if (name.equals("getSystemData")) {
                reply = system.toString();
            } else if (json != null && apply(name, JsonParser.parseString(json).getAsJsonObject())) {
                reply = "{\"ack\":true,\"request\":\"" + name + "\"}";
            } else {
                code = 404;
                reply = "{\"ack\":false,\"request\":\"" + name + "\"}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Merges a set* request's json into its part of the system; false for a request it does not know. */
    private boolean apply(String request, JsonObject json) {
        switch (request) {
            case "setAircon": merge(part("aircons"), json); return true;
            case "setAirconSnapShot": merge(part("snapshots"), json); return true;
            case "setMySystem": merge(part("system"), json); return true;
            case "setLight": return putItem(part("myLights"), "lights", json);
            case "setLightGroup": return putItem(part("myLights"), "groups", json);
            case "setLightAlarm": return putItem(part("myLights"), "alarms", json);
            case "setLightScene": return putItem(part("myScenes"), "scenes", json);
            case "setThing": return putItem(part("myThings"), "things", json);
            case "setGroupThing": return putItem(part("myThings"), "groups", json);
            case "setMonitor": return putItem(part("myMonitors"), "monitors", json);
            case "setSensor": return putItem(part("mySensors"), "sensors", json);
            default: return false;
        }
    }

    private JsonObject part(String key) {
        return part(system, key);
    }

    private static JsonObject part(JsonObject node, String key) {
        if (!node.has(key) || !node.get(key).isJsonObject()) node.add(key, new JsonObject());
        return node.getAsJsonObject(key);
    }

    /**
     * An item keyed by its id in parent.key: merged in (a new one is added to parent's keyOrder list
     * if it has one), or deleted with its place in that list when its name is empty.
     */
    private boolean putItem(JsonObject parent, String key, JsonObject item) {
        if (!item.has("id")) return false;
        JsonObject items = part(parent, key);
        String id = item.get("id").getAsString();
        JsonArray order = parent.has(key + "Order") && parent.get(key + "Order").isJsonArray() ? parent.getAsJsonArray(key + "Order") : null;
        if (item.has("name") && item.get("name").getAsString().isEmpty()) {
            items.remove(id);
            if (order != null) order.remove(item.get("id"));
            return true;
        }
        if (!items.has(id) && order != null && !order.contains(item.get("id"))) order.add(id);
        JsonObject one = new JsonObject();
        one.add(id, item);
        merge(items, one);
        return true;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement held = into.get(e.getKey());
            if (held != null && held.isJsonObject() && e.getValue().isJsonObject()) {
                merge(held.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }
}
