/*
 * Stand-in for the control box on the LAN (a device): a small HTTP server on a loopback address
 * holding one system's JSON, in the shape the app parses from getSystemData. It answers
 * getSystemData with that JSON and applies the set* requests the app sends by merging their json=
 * value into the matching part (an item whose name is empty is deleted), so the next poll shows
 * the change; it also runs light scenes and moves lights and things between groups. Its starting
 * system comes from a JSON file.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.util.HashMap;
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
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            if (name.equals("getSystemData")) {
                reply = system.toString();
            } else if (apply(name, params, params.containsKey("json") ? JsonParser.parseString(params.get("json")).getAsJsonObject() : null)) {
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

    /** Applies a request to the system; false for a request it does not know or that lacks its values. */
    private boolean apply(String request, Map<String, String> params, JsonObject json) {
        switch (request) {
            case "setLightNewGroupName": return newGroup(part("myLights"), "lights", params);
            case "setNewGroupThingName": return newGroup(part("myThings"), "things", params);
            case "setLightToGroup": return toGroup(part("myLights"), "lights", params);
            case "setThingToGroupThing": return toGroup(part("myThings"), "things", params);
        }
        if (json == null) return false;
        switch (request) {
            case "setAircon": merge(part("aircons"), json); return true;
            case "setAirconSnapShot": merge(part("snapshots"), json); return true;
            case "setMySystem": merge(part("system"), json); return true;
            case "setLight":
            case "setLightDimOffset": return putItem(part("myLights"), "lights", json);
            case "setLightGroup": return putGroup(part("myLights"), "lights", json);
            case "setLightAlarm": return putItem(part("myLights"), "alarms", json);
            case "setLightScene": { // runNow: saved, then run as runLightScene runs it
                JsonElement runNow = json.remove("runNow");
                return putItem(part("myScenes"), "scenes", json) && (runNow == null || !runNow.getAsBoolean() || runScene(json));
            }
            case "runLightScene": return runScene(json);
            case "setThing": return putItem(part("myThings"), "things", json);
            case "setGroupThing": return putGroup(part("myThings"), "things", json);
            case "setMonitor": return putItem(part("myMonitors"), "monitors", json);
            case "setSensor": return putItem(part("mySensors"), "sensors", json);
            default: return false;
        }
    }

    /**
     * A group (of store.members) is merged in; a state it carries goes to each of its members (a
     * thing takes it as its value: on 100, off 0). Its members stay as they are (a group save carries
     * an empty list; setXToGroup moves members); a deleted group's go to the end of the default group.
     */
    private boolean putGroup(JsonObject store, String members, JsonObject group) {
        JsonObject groups = part(store, "groups");
        JsonObject held = group.has("id") ? groups.getAsJsonObject(group.get("id").getAsString()) : null;
        if (held != null) group.remove(members + "Order");
        JsonObject first = groups.getAsJsonObject(members.equals("lights") ? "g0" : "m0");
        if (held != null && held.has(members + "Order") && first != null && first.has(members + "Order")
                && group.has("name") && group.get("name").getAsString().isEmpty()) {
            first.getAsJsonArray(members + "Order").addAll(held.getAsJsonArray(members + "Order"));
        }
        if (!putItem(store, "groups", group)) return false;
        held = groups.getAsJsonObject(group.get("id").getAsString());
        if (group.has("state") && held != null && held.has(members + "Order")) {
            String state = group.get("state").getAsString();
            for (JsonElement id : held.getAsJsonArray(members + "Order")) {
                JsonObject member = part(store, members).getAsJsonObject(id.getAsString());
                if (member == null) continue;
                if (members.equals("lights")) member.addProperty("state", state);
                else if (state.equals("on") || state.equals("off")) member.addProperty("value", state.equals("on") ? 100 : 0);
            }
        }
        return true;
    }

    private boolean newGroup(JsonObject store, String members, Map<String, String> params) {
        if (!params.containsKey("id") || !params.containsKey("name")) return false;
        JsonObject group = new JsonObject();
        group.addProperty("id", params.get("id"));
        group.addProperty("name", params.get("name"));
        group.add(members + "Order", new JsonArray());
        return putItem(store, "groups", group);
    }

    /** Moves a member into a group's order list at a 1-based position, out of any other group. */
    private boolean toGroup(JsonObject store, String members, Map<String, String> params) {
        JsonObject target = part(store, "groups").getAsJsonObject(String.valueOf(params.get("groupId")));
        if (target == null || !params.containsKey("id") || !params.containsKey("position")) return false;
        JsonPrimitive id = new JsonPrimitive(params.get("id"));
        for (Map.Entry<String, JsonElement> group : part(store, "groups").entrySet()) {
            if (group.getValue().getAsJsonObject().has(members + "Order")) {
                group.getValue().getAsJsonObject().getAsJsonArray(members + "Order").remove(id);
            }
        }
        if (!target.has(members + "Order")) target.add(members + "Order", new JsonArray());
        List<JsonElement> order = target.getAsJsonArray(members + "Order").asList();
        order.add(Math.max(0, Math.min(order.size(), Integer.parseInt(params.get("position")) - 1)), id);
        return true;
    }

    /** Runs a scene (the one held under its id, else the one sent): its lights and things take its state and value. */
    private boolean runScene(JsonObject sent) {
        if (!sent.has("id")) return false;
        String id = sent.get("id").getAsString();
        JsonObject scene = part(part("myScenes"), "scenes").getAsJsonObject(id);
        if (scene == null && id.matches("s[1-4]")) { // built in: welcome s1 and sunset s4 on, goodbye s2 off, eco s3 at most 80 %
            for (Map.Entry<String, JsonElement> e : part(part("myLights"), "lights").entrySet()) {
                JsonObject light = e.getValue().getAsJsonObject();
                if (!id.equals("s3")) light.addProperty("state", id.equals("s2") ? "off" : "on");
                else if (light.has("value") && !light.get("value").isJsonNull() && light.get("value").getAsInt() > 80) light.addProperty("value", 80);
            }
            return true;
        }
        if (scene == null) scene = sent;
        for (String[] parts : new String[][]{{"myLights", "lights"}, {"myThings", "things"}}) {
            if (!scene.has(parts[1]) || !scene.get(parts[1]).isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> e : scene.getAsJsonObject(parts[1]).entrySet()) {
                JsonObject item = part(part(parts[0]), parts[1]).getAsJsonObject(e.getKey());
                if (item == null) continue;
                for (String field : new String[]{"state", "value"}) {
                    JsonElement v = e.getValue().getAsJsonObject().get(field);
                    if (v != null) item.add(field, v);
                }
            }
        }
        return true;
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
