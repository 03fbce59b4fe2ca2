package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the servers that the app calls and that can't be reached here: the radio server
 * (the station set stored for each id, and the images under img/), the twitch access-token
 * service (a token and its signature, computed for the channel asked), and plain static files
 * (audio, an HLS playlist and its segments, pages) from its data folder. In text files "{base}"
 * stands for the server's own address. It listens on a free loopback port and keeps every request
 * it received, with its headers.
 */
public class StubServer {
    private static final Pattern TOKEN_PATH = Pattern.compile("/api/channels/([^/]+)/access_token");
    private static final byte[] KEY = "stub-signing-key".getBytes(StandardCharsets.UTF_8);

    /** One received request: its path with the query, and its headers. */
    public static class Received {
        public final String path;
        public final Headers headers;

        Received(String path, Headers headers) {
            this.path = path;
            this.headers = headers;
        }
    }

    private final File data;
    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public StubServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The requests received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last received request whose path holds the given text, or null. */
    public Received last(String part) {
        List<Received> all = received();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.contains(part)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** The hex HMAC-SHA1 signature that the token service gives a token. */
    public static String sign(String token) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        received.add(new Received(path + (query == null ? "" : "?" + query), exchange.getRequestHeaders()));
        Matcher token = TOKEN_PATH.matcher(path);
        if (token.matches()) {
            String value = "{\"channel\":\"" + token.group(1) + "\"}";
            String body = "{\"token\":" + quote(value) + ",\"sig\":\"" + sign(value) + "\"}";
            send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/get_data_radio.php")) {
            String id = query == null ? "" : query.replaceAll(".*\\bid=([^&]*).*", "$1");
            path = "/radio/" + id + ".json";
        }
        File file = new File(data, path.substring(1));
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = type(file.getName());
        if (!type.startsWith("audio") && !type.startsWith("image")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, body);
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "png": return "image/png";
            default: return "text/plain; charset=utf-8";
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
