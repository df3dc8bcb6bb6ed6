/*
 * Stand-in for the remote support session server (the server that joins a customer's device to
 * a technician is not rebuilt). It listens on loopback only: an HTTPS endpoint answers the SDK's
 * session descriptor request, with a self-signed certificate made at start and a trust store the
 * run points javax.net.ssl.trustStore at; a gateway port takes the SDK's line protocol
 * ("SESSION id history os" -> "OK", state lines, "SOCKET type port", "DATA id type", "BYE").
 * The technician side is driven through join, hold, end and openDataSocket, or from the console
 * when started with main. The SDK is pointed at it with -Dcom.mivilin.rescuesdk.site=localhost:PORT.
 */
package com.mivilin.rescuesdk.stub;

import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SessionServerStub implements Closeable {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final int CHANNEL_REMOTE_CONTROL = 0x5243544C;
    private static final int WHITEBOARD_SEGMENT_POINT = 321;

    private final HttpsServer httpsServer;
    private final ServerSocket gateway;
    private final File trustStore;
    private final Map<String, Long> pinExpiry = new ConcurrentHashMap<>();
    private final Map<String, String> sessionIdByPin = new ConcurrentHashMap<>();
    private final Map<String, Socket> controlSockets = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<Socket>> dataSockets = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<String>> customerLines = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int sessionCounter;

    public SessionServerStub() throws Exception {
        File dir = Files.createTempDirectory("session-server-stub").toFile();
        File keyStore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        gateway = new ServerSocket(0, 50, loopback);
        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/api/", this::onSessionRequest);
        httpsServer.start();
        Thread acceptor = new Thread(this::acceptGatewayConnections, "SessionServerStub-gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** "localhost:port" of the HTTPS endpoint, the value of the SDK's site setting. */
    public String getSite() {
        return "localhost:" + httpsServer.getAddress().getPort();
    }

    /** Trust store (PKCS12, password "stubpass") holding the server certificate. */
    public File getTrustStore() {
        return trustStore;
    }

    /** A technician hands out a six-digit PIN valid for the given time. */
    public String issuePin(long validMillis) {
        String pin = String.format("%06d", random.nextInt(1_000_000));
        pinExpiry.put(pin, System.currentTimeMillis() + validMillis);
        return pin;
    }

    public String sessionIdFor(String pin) {
        return sessionIdByPin.get(pin);
    }

    public void join(String sessionId) throws IOException {
        sendState(sessionId, "CONNECTED");
    }

    public void hold(String sessionId) throws IOException {
        sendState(sessionId, "HOLD");
    }

    public void end(String sessionId) throws IOException {
        sendState(sessionId, "CLOSED");
    }

    /** Asks the SDK to open a data socket of the type and returns it once the SDK has. */
    public Socket openDataSocket(String sessionId, String type, long timeoutMillis) throws Exception {
        sendState(sessionId, "SOCKET " + type + " " + gateway.getLocalPort());
        return dataSockets.computeIfAbsent(sessionId + " " + type, k -> new LinkedBlockingQueue<>())
                .poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The technician opens a remote view ("MEDIA_STREAM" for the camera): a REMCTRL data socket,
     * its three header lines and an empty option list. Returns the socket once the SDK answered
     * OK, ready for channel frames; null if it refused.
     */
    public Socket startRemoteView(String sessionId, String type, long timeoutMillis) throws Exception {
        Socket socket = openDataSocket(sessionId, "REMCTRL", timeoutMillis);
        socket.getOutputStream().write(("tunnel-" + sessionId + "\n1\n" + type + "\n\n").getBytes(StandardCharsets.UTF_8));
        socket.setSoTimeout((int) timeoutMillis);
        String line;
        while ((line = readLine(socket.getInputStream())) != null) {
            if (line.equals("DENIED")) {
                socket.close();
                return null;
            }
            if (line.equals("OK")) {
                readLine(socket.getInputStream());
                readLine(socket.getInputStream());
                socket.setSoTimeout(0);
                return socket;
            }
        }
        throw new IOException("Remote view closed during set-up");
    }

    /** Sends one point of a whiteboard segment on a remote view's remote-control channel. */
    public static void drawPoint(Socket remoteView, int segmentId, float x, float y) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(8 + 20).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(CHANNEL_REMOTE_CONTROL).putInt(20);
        frame.putInt(20).putInt(WHITEBOARD_SEGMENT_POINT).putInt(segmentId).putFloat(x).putFloat(y);
        remoteView.getOutputStream().write(frame.array());
        remoteView.getOutputStream().flush();
    }

    /** Next line the SDK sent on its control connection ("SESSION ...", "BYE"), or null. */
    public String nextCustomerLine(String sessionId, long timeoutMillis) throws InterruptedException {
        return lines(sessionId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private BlockingQueue<String> lines(String sessionId) {
        return customerLines.computeIfAbsent(sessionId, k -> new LinkedBlockingQueue<>());
    }

    private void sendState(String sessionId, String line) throws IOException {
        Socket socket = controlSockets.get(sessionId);
        if (socket == null) {
            throw new IOException("No customer connected to session " + sessionId);
        }
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void onSessionRequest(HttpExchange exchange) throws IOException {
        Map<?, ?> request = new Moshi.Builder().build().adapter(Map.class)
                .fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
        Object pin = request == null ? null : request.get("privateCode");
        Long expiry = pin == null ? null : pinExpiry.get(pin.toString());
        Map<String, Object> reply = new HashMap<>();
        int status = 400;
        if (exchange.getRequestURI().getPath().equals("/api/sdk/session") && (apiKey == null || apiKey.isEmpty())) {
            reply.put("error", "ApiKeyMissing");
        } else if (expiry == null) {
            reply.put("error", "InvalidPinCode");
        } else if (expiry < System.currentTimeMillis()) {
            reply.put("error", "ExpiredPinCode");
        } else {
            status = 200;
            String sessionId = sessionIdByPin.computeIfAbsent(pin.toString(), p -> "S" + nextSessionNumber());
            reply.put("sessionId", sessionId);
            reply.put("gateway", "localhost:" + gateway.getLocalPort());
        }
        byte[] body = new Moshi.Builder().build().adapter(Map.class).toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized int nextSessionNumber() {
        return ++sessionCounter;
    }

    private void acceptGatewayConnections() {
        while (!gateway.isClosed()) {
            try {
                Socket socket = gateway.accept();
                Thread reader = new Thread(() -> serve(socket), "SessionServerStub-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the first line byte by byte, so data after it stays in the socket for its user. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.append((char) b);
        }
        return b == -1 && line.length() == 0 ? null : line.toString();
    }

    private void serve(Socket socket) {
        try {
            String[] hello = String.valueOf(readLine(socket.getInputStream())).split(" ");
            if (hello.length >= 3 && hello[0].equals("DATA")) {
                dataSockets.computeIfAbsent(hello[1] + " " + hello[2], k -> new LinkedBlockingQueue<>()).add(socket);
                return;
            }
            if (hello.length < 2 || !hello[0].equals("SESSION") || !sessionIdByPin.containsValue(hello[1])) {
                socket.close();
                return;
            }
            String sessionId = hello[1];
            lines(sessionId).add(String.join(" ", hello));
            controlSockets.put(sessionId, socket);
            sendState(sessionId, "OK");
            sendState(sessionId, "WAITING");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                lines(sessionId).add(line);
            }
            controlSockets.remove(sessionId, socket);
            lines(sessionId).add("EOF");
            socket.close();
        } catch (IOException ignored) {
            // The customer went away.
        }
    }

    @Override
    public void close() throws IOException {
        httpsServer.stop(0);
        gateway.close();
        for (Socket socket : controlSockets.values()) {
            socket.close();
        }
    }

    /**
     * Runs the stand-in for a manual session: prints the site, trust store and a fresh PIN, then
     * takes technician commands from the console: join, hold, stream (camera remote view), draw
     * (a diagonal stroke on it), end (for the last session), pin.
     */
    public static void main(String[] args) throws Exception {
        SessionServerStub server = new SessionServerStub();
        System.out.println("site=" + server.getSite());
        System.out.println("trustStore=" + server.getTrustStore() + " (password stubpass)");
        String pin = server.issuePin(TimeUnit.MINUTES.toMillis(20));
        System.out.println("pin=" + pin);
        Socket remoteView = null;
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String command;
        while ((command = console.readLine()) != null) {
            try {
                String sessionId = server.sessionIdFor(pin);
                switch (command.trim()) {
                    case "join": server.join(sessionId); break;
                    case "hold": server.hold(sessionId); break;
                    case "stream": remoteView = server.startRemoteView(sessionId, "MEDIA_STREAM", 30_000); break;
                    case "draw":
                        for (int i = 0; i <= 10 && remoteView != null; i++) {
                            drawPoint(remoteView, 1, 100 + 20 * i, 100 + 20 * i);
                        }
                        break;
                    case "end": server.end(sessionId); break;
                    case "pin": pin = server.issuePin(TimeUnit.MINUTES.toMillis(20)); System.out.println("pin=" + pin); break;
                    default: System.out.println("commands: join, hold, stream, draw, end, pin");
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        server.close();
    }
}
