// Stand-in servers of the support SDK, on loopback only (the real ones can't be had):
// - the configuration server: GET {pocket_geek_support_server_url}configuration with the x-api-key
//   header answers configuration.json (this folder); "{host}" in it becomes the host the request
//   reached, so the chat pod and the terms page point back here. It answers only the app's
//   technical_support_api_key setting (src/main/res/values/core_settings.xml, from the working
//   directory); no key or another key: 401.
// - the chat server: POST /chat/rest/Chasitor/ChasitorInit opens a chat session from the chat
//   configuration the client sends (org, button, deployment, user data, entities) and answers its key.
//   Sessions are kept in memory.
// - GET /terms: the remote-support terms page (terms.html).
// Run: java -cp <app classpath> supportstandin.SupportStandInServer [port] [data folder]
package supportstandin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SupportStandInServer {
    public static final int DEFAULT_PORT = 18470;

    private final HttpServer server;
    private final Path dataDir;
    private final String apiKey;
    private final Gson gson = new Gson();
    private final List<JsonObject> chatSessions = new CopyOnWriteArrayList<>();

    private SupportStandInServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        Matcher setting = Pattern.compile("name=\"technical_support_api_key\"[^>]*>([^<]*)<")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/core_settings.xml")), StandardCharsets.UTF_8));
        if (!setting.find()) {
            throw new IOException("no technical_support_api_key in core_settings.xml");
        }
        apiKey = setting.group(1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/configuration", this::configuration);
        server.createContext("/chat/rest/Chasitor/ChasitorInit", this::chatInit);
        server.createContext("/terms", exchange -> send(exchange, 200, "text/html; charset=utf-8", read("terms.html")));
    }

    public static SupportStandInServer start(int port, Path dataDir) throws IOException {
        SupportStandInServer standIn = new SupportStandInServer(port, dataDir);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The chat sessions opened so far, each the configuration its client sent plus its "key". */
    public List<JsonObject> chatSessions() {
        return chatSessions;
    }

    private void configuration(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only");
        } else if (!apiKey.equals(key)) {
            send(exchange, 401, "application/json", "{\"error\":\"x-api-key required\"}");
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, "application/json", read("configuration.json").replace("{host}", host));
        }
    }

    private void chatInit(HttpExchange exchange) throws IOException {
        JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        for (String field : new String[]{"organizationId", "buttonId", "deploymentId"}) {
            JsonElement value = request == null ? null : request.get(field);
            if (value == null || value.getAsString().isBlank()) {
                send(exchange, 400, "application/json", "{\"error\":\"" + field + " required\"}");
                return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("key", UUID.randomUUID().toString());
        answer.addProperty("affinityToken", Integer.toHexString(chatSessions.size() + 1));
        request.add("key", answer.get("key"));
        chatSessions.add(request);
        send(exchange, 200, "application/json", answer.toString());
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/supportstandin");
        start(port, dir);
        System.out.println("Support stand-in servers on http://127.0.0.1:" + port + "/");
    }
}
