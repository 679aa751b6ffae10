/*
 * Runs a JDK HttpServer on a free loopback port at PATH. It answers 405 to anything but POST and
 * 401 without an apikey header. It answers 400 unless the body holds a 64-hex secret; otherwise it
 * replies 200 with status pending, active false, the current time and a colon-hex code from the
 * secret's SHA-256.
 */
package com.telratro.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the licence server, which can't be had here: a JDK HttpServer on 127.0.0.1 that
 * registers any device and always refuses it. It never answers active.
 */
public final class LicenseServer implements AutoCloseable {
    static final String PATH = "/functions/v1/fox-player-device";
    private static final Pattern SECRET = Pattern.compile("\"secret\"\\s*:\\s*\"([a-f0-9]{64})\"");
    private final HttpServer server;

    /** Listens on a free port. */
    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, LicenseServer::handle);
        server.start();
    }

    /** The URL for the license.endpoint property. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Matcher secret = SECRET.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method\"}");
        } else if (exchange.getRequestHeaders().getFirst("apikey") == null) {
            send(exchange, 401, "{\"error\":\"apikey\"}");
        } else if (!secret.find()) {
            send(exchange, 400, "{\"error\":\"secret\"}");
        } else {
            send(exchange, 200, "{\"status\":\"pending\",\"active\":false,\"expires_at\":null,\"server_time\":\""
                    + Instant.now() + "\",\"device_code\":\"" + code(secret.group(1)) + "\"}");
        }
    }

    /** The first 6 bytes of the secret's SHA-256, as 0A:1B:2C:3D:4E:5F. */
    private static String code(final String secret) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            final StringBuilder text = new StringBuilder();
            for (int i = 0; i < 6; i++) text.append(i > 0 ? ":" : "").append(String.format("%02X", hash[i] & 0xff));
            return text.toString();
        } catch (final Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static void send(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
