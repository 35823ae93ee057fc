// Stand-in for the platform's web service (WEB_SERVICE_URL), which cannot be had here: a small HTTP
// server with the JDK alone, serving the paths DeviceEventSender and WebServiceClient call.
// Run: java stubs/server/stubserver/PlatformServer.java --port 8080 --data stubs/data --api-key KEY
//        --client-id ID --private-key PK --encryption-key BASE64KEY   (port 0 = a free port)
// Tests: PlatformServer.start(0, Paths.get("stubs/data"), ...), baseUrl(), requests(), stop().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {
    private static final String SDK = "/api/mobile/v1/sdk/devices";
    private static final Pattern DEVICE_ID = Pattern.compile("\"DeviceID\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern EVENTS = Pattern.compile("POST (?:/Events/([^/]+)|" + SDK + "/([^/]+)/events)");
    private static final Pattern IAM = Pattern.compile("GET (?:/IAM/([^/]+)|" + SDK + "/([^/]+)/iam(?:/date/[^/]+)?)");
    private static final Pattern IAC = Pattern.compile("GET (?:/IAC/([^/]+)|" + SDK + "/([^/]+)/iac)");
    private static final Pattern KEY = Pattern.compile("GET /Devices/([^/]+)()");
    private static final Pattern UPDATE = Pattern.compile("PUT " + SDK + "/([^/]+)()");

    /** One request as received: method, path (with query), the status answered, the request body. */
    public static final class Request {
        public final String method, path, body;
        public final int status;

        Request(String method, String path, int status, String body) {
            this.method = method;
            this.path = path;
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + status + " " + body;
        }
    }

    private final HttpServer server;
    private final Path data;
    private final String apiKey, clientId, privateKey, encryptionKey;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final Map<String, List<String>> events = new HashMap<>();
    private int failCount, failStatus;

    private PlatformServer(int port, Path data, String apiKey, String clientId, String privateKey, String encryptionKey) throws IOException {
        this.data = data;
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.privateKey = privateKey;
        this.encryptionKey = encryptionKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static PlatformServer start(int port, Path data, String apiKey, String clientId, String privateKey, String encryptionKey) throws IOException {
        PlatformServer s = new PlatformServer(port, data, apiKey, clientId, privateKey, encryptionKey);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next count requests are answered with status (e.g. 503) and change nothing. */
    public synchronized void failNext(int count, int status) {
        failCount = count;
        failStatus = status;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Registered device ids, in registration order, with the last SetInfo body each sent. */
    public synchronized Map<String, String> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Bodies of the events accepted for a device, oldest first. */
    public synchronized List<String> events(String deviceId) {
        return new ArrayList<>(events.getOrDefault(deviceId, List.of()));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String full = ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = method + " " + path;
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] answer;
        try {
            Matcher m;
            if (failCount > 0) {
                failCount--;
                status = failStatus;
                answer = error("Failure asked by the test");
            } else if (method.equals("GET") && path.startsWith("/images/")) {
                Path file = data.resolve(Paths.get(path.substring(8)).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    answer = Files.readAllBytes(file);
                    String guessed = URLConnection.guessContentTypeFromName(file.toString());
                    type = guessed != null ? guessed : "application/octet-stream";
                } else {
                    status = 404;
                    answer = error("No such image");
                }
            } else if (!authorized(ex, full)) {
                status = 401;
                answer = error("Bad credentials");
            } else if (route.equals("POST /Devices/Register")) {
                m = DEVICE_ID.matcher(body);
                boolean known = m.find() && devices.containsKey(m.group(1));
                String id = known ? m.group(1) : UUID.randomUUID().toString();
                status = known ? 200 : 201;
                devices.put(id, body);
                answer = json("Id", id);
            } else if (route.equals("POST " + SDK + "/")) {
                String id = UUID.randomUUID().toString();
                devices.put(id, body);
                status = 201;
                answer = json("device_id", id);
            } else if ((m = match(UPDATE, route)) != null && devices.containsKey(id(m))) {
                devices.put(id(m), body);
                answer = json("device_id", id(m));
            } else if ((m = match(EVENTS, route)) != null && devices.containsKey(id(m))) {
                events.computeIfAbsent(id(m), k -> new ArrayList<>()).add(body);
                status = 201;
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } else if ((m = match(IAM, route)) != null && devices.containsKey(id(m))) {
                answer = served("iam.json");
            } else if ((m = match(IAC, route)) != null && devices.containsKey(id(m))) {
                answer = served("iac.json");
            } else if ((m = match(KEY, route)) != null && devices.containsKey(id(m))) {
                answer = json("EncryptionKey", encryptionKey);
            } else {
                status = 404;
                answer = error("Unknown device or path");
            }
        } catch (Exception e) {
            status = 500;
            answer = error(e.toString());
        }
        Request request = new Request(method, full, status, body);
        requests.add(request);
        System.out.println(request);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Matcher match(Pattern pattern, String route) {
        Matcher m = pattern.matcher(route);
        return m.matches() ? m : null;
    }

    private static String id(Matcher m) {
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private byte[] served(String name) throws IOException {
        return Files.readString(data.resolve(name)).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(String key, String value) {
        return ("{\"" + key + "\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String description) {
        return json("description", description.replace("\\", "\\\\").replace("\"", "\\\""));
    }

    /** The API key header must equal the key, or the legacy bearer token must be the one recomputed here. */
    private boolean authorized(HttpExchange ex, String pathAndQuery) throws Exception {
        String key = ex.getRequestHeaders().getFirst("x-melvarel-sdk-api-key");
        if (key != null) return !apiKey.isEmpty() && apiKey.equals(key);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.toLowerCase().startsWith("bearer ") || privateKey.isEmpty()) return false;
        String token = auth.substring(7);
        int last = token.lastIndexOf(':'), middle = token.lastIndexOf(':', last - 1);
        if (middle < 0 || !token.substring(0, middle).equals(clientId)) return false;
        String timestamp = token.substring(middle + 1, last);
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + pathAndQuery;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal((ex.getRequestMethod() + "\n" + url + "\n" + timestamp).getBytes(StandardCharsets.UTF_8));
        return MessageDigest.isEqual(Base64.getEncoder().encode(expected), token.substring(last + 1).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8080", "--data", "stubs/data", "--api-key", "test-api-key",
                "--client-id", "test-client", "--private-key", "test-private-key", "--encryption-key", "AAECAwQFBgcICQoLDA0ODw=="));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!o.containsKey(args[i])) throw new IllegalArgumentException("Unknown option " + args[i] + "; options: " + o.keySet());
            o.put(args[i], args[i + 1]);
        }
        PlatformServer s = start(Integer.parseInt(o.get("--port")), Paths.get(o.get("--data")), o.get("--api-key"),
                o.get("--client-id"), o.get("--private-key"), o.get("--encryption-key"));
        System.out.println("Platform stand-in listening on " + s.baseUrl() + " (data " + o.get("--data") + ")");
    }
}
