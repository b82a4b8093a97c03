/*
 * Stand-in for the geocoding web service SetLocationFragment falls back to when the device's
 * Geocoder finds nothing (GET /maps/api/geocode/json?address=<postcode>,<country>). A plain HTTP
 * server on a loopback address that knows the places in the JSON file it is given
 * ([{"postcode","country","address","lat","lng"}]) and answers as the service does: status "OK"
 * with the matching places as results (formatted_address, geometry.location), or "ZERO_RESULTS".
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

/**
 * Matches only an address that is exactly postcode,country, ignoring case and outer spaces, where
 * the real service also resolves looser addresses. It ignores any key parameter, where the real
 * service answers REQUEST_DENIED without one. Each result carries only formatted_address and
 * geometry.location.
 */
public class GeocodingHost {
    private final HttpServer server;
    private final JsonArray places;

    public GeocodingHost(String address, int port, String placesFile) throws IOException {
        places = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(placesFile)), StandardCharsets.UTF_8)).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 10);
        server.createContext("/maps/api/geocode/json", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String asked = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("address=")) asked = URLDecoder.decode(pair.substring(8), "UTF-8");
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            String key = place.get("postcode").getAsString() + "," + place.get("country").getAsString();
            if (!key.equalsIgnoreCase(asked.trim())) continue;
            JsonObject location = new JsonObject();
            location.add("lat", place.get("lat"));
            location.add("lng", place.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.add("formatted_address", place.get("address"));
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        reply.add("results", results);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
