/*
 * Stand-in for the web hosts the app reads files from: the version host (versionAndroid*,
 * versionCheckParameters*.json), the weather service (fwo/<product>/<product>.<station>.json) and
 * the help-page host (update3, update4). A plain HTTP server on a loopback address that answers a
 * GET with the file of the same path under the directory it is given, or 404 when there is none.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebHost {
    private final HttpServer server;
    private final File root;
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public WebHost(String address, int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 20);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL a setting points the app at, e.g. http://127.0.0.5:18481 */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(root, path);
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") || !name.contains(".") && body.length > 0 && body[0] == '{'
                ? "application/json" : "text/html");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
