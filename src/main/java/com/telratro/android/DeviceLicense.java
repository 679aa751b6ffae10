/*
 * Tracks this device's license. It registers a device secret with a remote endpoint over HTTP POST
 * and keeps the JSON answer's status, active flag, expiry and server time in SharedPreferences. It
 * also judges validity offline by measuring how much time has passed since that answer. useSeed
 * derives the secret from a seed and wipes the cached license when the secret changes; otherwise
 * secret creates and stores a random one. refresh does blocking network I/O. The playlist fields
 * live only in memory and stay empty until a refresh succeeds.
 */
package com.telratro.android;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Licença do aparelho consultada no servidor e guardada nas preferências. */
final class DeviceLicense {
    /**
     * Sent as the "apikey" header on every refresh.
     */
    static final String PUBLIC_KEY = "YOUR_PUBLISHABLE_KEY";
    static final String ENDPOINT =
            "https://license.example/functions/v1/fox-player-device";
    private final SharedPreferences prefs;
    /**
     * Unlike the other license fields, the playlist fields are never written to preferences.
     */
    private String status, code = "", playlistUrl = "", playlistName = "", playlistStamp = "";
    private boolean active;
    private long expiresMs, serverMs, elapsedAt, wallAt;
    /**
     * True after a successful apply in this process and false after a failed refresh. message uses
     * it to pick between offline and online wording.
     */
    private boolean reached;

    /**
     * Restores the state saved by apply. reached starts false.
     */
    DeviceLicense(final SharedPreferences preferences) {
        prefs = preferences;
        status = prefs.getString("lic_status", "unknown");
        active = prefs.getBoolean("lic_active", false);
        code = prefs.getString("lic_code", "");
        expiresMs = prefs.getLong("lic_exp", 0);
        serverMs = prefs.getLong("lic_srv", 0);
        elapsedAt = prefs.getLong("lic_el", 0);
        wallAt = prefs.getLong("lic_wall", 0);
    }

    synchronized void useSeed(final String seed) {
        if (seed == null) return;
        final String normalized = seed.trim().toLowerCase(Locale.ROOT);
        // Seeds shorter than 8 chars, the one fixed value listed, or made only of zeros are
        // ignored, and the current secret stays.
        if (normalized.length() < 8 || normalized.equals("9774d56d682e549c") ||
                normalized.matches("0+")) return;
        final String secret;
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("fox-player-android|" + normalized).getBytes("UTF-8"));
            final StringBuilder text = new StringBuilder(64);
            // Masking with 0xff keeps each byte to two hex digits. For example, byte -1 gives "ff"
            // instead of "ffffffff", so the result is always 64 chars.
            for (byte item : hash) text.append(String.format("%02x", item & 0xff));
            secret = text.toString();
        } catch (final Exception error) {
            return;
        }
        // An unchanged secret keeps the stored license. A new secret clears every lic_ key and
        // field, because the earlier answer belonged to another secret.
        if (secret.equals(prefs.getString("device_secret", ""))) return;
        prefs.edit().putString("device_secret", secret)
                .remove("lic_status").remove("lic_active").remove("lic_code")
                .remove("lic_exp").remove("lic_srv").remove("lic_el").remove("lic_wall")
                .commit();
        status = "unknown"; active = false; code = ""; expiresMs = 0; serverMs = 0;
        elapsedAt = 0; wallAt = 0;
    }

    String deviceSecret() {
        return secret();
    }

    /**
     * A stored value is reused only if it is exactly 64 lowercase hex chars. Anything else is
     * replaced by 32 random bytes in hex and committed synchronously.
     */
    private String secret() {
        final String current = prefs.getString("device_secret", "");
        if (current.matches("[a-f0-9]{64}")) return current;
        final byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        final StringBuilder text = new StringBuilder(64);
        for (byte item : random) text.append(String.format("%02x", item & 0xff));
        final String value = text.toString();
        prefs.edit().putString("device_secret", value).commit();
        return value;
    }

    /**
     * Returns true only after an HTTP 200 response whose body apply accepts. Any exception
     * (timeout, other status, malformed JSON) sets reached to false and leaves the stored license
     * as it was, so allowedNow keeps judging by the last good answer.
     */
    boolean refresh() {
        HttpURLConnection connection = null;
        try {
            // Both secret sources produce only lowercase hex, so concatenating without JSON
            // escaping still yields valid JSON.
            final byte[] body = ("{\"action\":\"register\",\"secret\":\"" + secret() + "\"}").getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(System.getProperty("license.endpoint", ENDPOINT)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("apikey", PUBLIC_KEY);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            apply(new JSONObject(readAll(connection.getInputStream())));
            return true;
        } catch (final Exception error) {
            synchronized (this) {reached = false;}
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(final InputStream stream) throws IOException {
        try (InputStream input = stream) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                // Reading stops with an exception once more than 256 KiB have arrived.
                if (output.size() > 256 * 1024) throw new IOException("Resposta grande demais.");
            }
            return output.toString("UTF-8");
        }
    }

    private synchronized void apply(final JSONObject payload) throws Exception {
        // getString and getBoolean throw when a key is missing. They run before any field changes,
        // so a bad payload alters nothing.
        final String nextStatus = payload.getString("status");
        final boolean nextActive = payload.getBoolean("active");
        final long server = LicenseMath.parseIso(payload.optString("server_time", ""));
        final long expires = payload.isNull("expires_at") ? 0L :
                LicenseMath.parseIso(payload.optString("expires_at", ""));
        // Access is granted only when the flag is true, the status is "active", the server time is
        // positive and the expiry lies strictly after it. A null expires_at gives 0, so it is
        // never granted.
        final boolean nextAllowed = nextActive && "active".equals(nextStatus) && server > 0 && expires > server;
        final String nextCode = payload.optString("device_code", "");
        // Only a code made of six hex pairs separated by colons replaces the previous one.
        // Anything else keeps the old code.
        if (nextCode.matches("([A-F0-9]{2}:){5}[A-F0-9]{2}")) code = nextCode;
        status = nextStatus; active = nextAllowed; expiresMs = expires; serverMs = server;
        // Both the monotonic clock and the wall clock are recorded at the moment of the answer,
        // for allowedNow and the expiry conversions.
        elapsedAt = SystemClock.elapsedRealtime(); wallAt = System.currentTimeMillis(); reached = true;
        final JSONObject list = nextAllowed ? payload.optJSONObject("playlist") : null;
        playlistName = list == null ? "" : list.optString("name", "Minha lista");
        playlistUrl = list == null ? "" : list.optString("url", "");
        playlistStamp = list == null ? "" : list.optString("updated_at", "");
        // Saved asynchronously with apply, unlike the synchronous commit in useSeed.
        prefs.edit().putString("lic_status", status).putBoolean("lic_active", active)
                .putString("lic_code", code).putLong("lic_exp", expiresMs)
                .putLong("lic_srv", serverMs).putLong("lic_el", elapsedAt)
                .putLong("lic_wall", wallAt).apply();
    }

    synchronized boolean allowedNow() {
        if (!active) return false;
        final long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is the preferred measure. If it is now below the stored value, as after
        // a reboot resets it, the wall-clock difference is used instead, floored at 0. For
        // example, with elapsedAt 5000 and now 200, the wall clock decides.
        final long delta = now >= elapsedAt ? now - elapsedAt : Math.max(0, System.currentTimeMillis() - wallAt);
        return LicenseMath.allowed(active, expiresMs, serverMs, delta);
    }

    synchronized String code() {return code;}
    synchronized String playlistUrl() {return playlistUrl;}
    synchronized String playlistName() {return playlistName;}
    synchronized String playlistStamp() {return playlistStamp;}
    /**
     * Moves the server-side expiry onto the device clock. For example, server 1_000_000, expiry
     * 8_200_000 and wallAt 990_000 give 8_190_000.
     */
    synchronized long expiryWallMs() {return expiresMs > 0 && serverMs > 0 ? wallAt + (expiresMs - serverMs) : 0;}
    synchronized String expiryText() {
        return expiresMs > 0 && serverMs > 0
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(wallAt + (expiresMs - serverMs)))
                : "";
    }

    synchronized String message() {
        if (allowedNow()) return reached ? "Licença ativa" : "Licença ativa (sem conexão com o painel)";
        // A status of "active" that fails allowedNow means the time ran out or apply refused the
        // grant, so it is reported as expired.
        if ("active".equals(status)) return "Licença vencida.";
        switch (status) {
            case "pending": return "Aguardando ativação.";
            case "blocked": return "Aparelho bloqueado.";
            case "revoked": return "Aparelho sem ativação.";
            case "expired": return "Licença vencida.";
            case "not_registered": return "Aparelho ainda não registrado. Toque em Verificar ativação.";
            // Covers "unknown" and any status not listed. The wording depends on whether the last
            // refresh reached the server.
            default: return reached ? "Licença indisponível." : "Sem conexão com o servidor de licença. Verifique a internet.";
        }
    }
}
