/*
 * STAND-IN of the SDK's ad-service backend, for tests and the example only (not the real service).
 * It listens on 127.0.0.1 and answers what the SDK calls:
 *   /api/v1/manifest/            the manifest in manifest.json beside this file ({{base}} = this server);
 *                                an apiKey header not listed in api-keys.properties for the request's
 *                                bundle_id gets HTTP 409 (API key mismatch)
 *   /api/v1/analytics/           analytics batches: accepted and printed
 *   /api/v1/analytics/priority/  priority analytics batches: accepted and printed
 *   /api/v1/server-timestamp/    {"server_timestamp": <current time in ms>}
 *   /api/v1/trackers/...         tracker pings: printed
 *   /assets/<name>               plain placeholder assets (.html page or .png solid shape; overlay*.html
 *                                is an empty overlay page that signals "ready" to the SDK's playback bridge)
 * Start (JDK 17, no build step):  java stubs/backend/Backend.java [port] [data dir]
 * (port 8765 and data dir stubs/backend by default). Point the SDK at it with the system property
 * tormera.base_url=http://127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class Backend {
    private static final Color[] PALETTE = {
        new Color(0x1565C0), new Color(0x2E7D32), new Color(0xC62828), new Color(0x6A1B9A), new Color(0xEF6C00)
    };

    private final Path dataDir;

    Backend(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/backend");
        Backend backend = new Backend(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/v1/manifest/")) {
                manifest(exchange, body);
            } else if (path.equals("/api/v1/analytics/") || path.equals("/api/v1/analytics/priority/")) {
                log(exchange, "analytics " + body);
                send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/server-timestamp/")) {
                log(exchange, "server timestamp");
                String json = "{\"server_timestamp\":" + System.currentTimeMillis() + "}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/v1/trackers/")) {
                log(exchange, "tracker ping");
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/assets/")) {
                log(exchange, "asset");
                asset(exchange, path.substring("/assets/".length()));
            } else {
                log(exchange, "not found");
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private void manifest(HttpExchange exchange, String body) throws IOException {
        String apiKey = exchange.getRequestHeaders().getFirst("apiKey");
        String bundleId = query(exchange).get("bundle_id");
        log(exchange, "manifest request apiKey=" + apiKey + " body=" + body);
        Properties keys = new Properties();
        try (Reader reader = new FileReader(dataDir.resolve("api-keys.properties").toFile(), StandardCharsets.UTF_8)) {
            keys.load(reader);
        }
        String owner = apiKey == null ? null : keys.getProperty(apiKey);
        if (owner == null || !(owner.equals("*") || owner.equals(bundleId))) {
            send(exchange, 409, "application/json", "{\"error\":\"api key mismatch\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String manifest = Files.readString(dataDir.resolve("manifest.json")).replace("{{base}}", base);
        send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
    }

    private void asset(HttpExchange exchange, String name) throws IOException {
        Color color = PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)];
        String hex = String.format("#%06X", color.getRGB() & 0xFFFFFF);
        String label = name.replaceAll("\\.[^.]*$", "").replace('_', ' ');
        if (name.endsWith(".png")) {
            // One solid circle on a light square.
            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xEEEEEE));
            g.fillRect(0, 0, 128, 128);
            g.setColor(color);
            g.fillOval(16, 16, 96, 96);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (name.startsWith("overlay") && name.endsWith(".html")) {
            // An ad's HTML overlay: a transparent page that tells the SDK's playback bridge it is ready
            // and takes the playback state the SDK renders into it.
            String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"margin:0;background:transparent\"><script>"
                + "window.tormeraPlayback = {render: function(state) {}};"
                + "TormeraPlaybackBridge.postMessage('{\"action\":\"ready\"}');"
                + "</script></body></html>";
            send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".html")) {
            String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
                + "background:" + hex + "\"><div style=\"font:bold 32px sans-serif;color:#FFFFFF\">" + label
                + "</div></body></html>";
            send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void log(HttpExchange exchange, String what) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " : " + what);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
