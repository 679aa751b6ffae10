package com.telratro.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** Lista de canais, filmes e séries. */
final class Playlist {
    private Playlist() {
    }

    static final class Entry {
        final String name;
        final String group;
        final String url;
        final String logo;
        /** 0 live, 1 movie, 2 series. */
        final byte kind;

        Entry(final String name, final String group, final String url, final String logo, final byte kind) {
            this.name = name;
            this.group = group;
            this.url = url;
            this.logo = logo;
            this.kind = kind;
        }
    }

    /**
     * The cached entries while their signature (url + "|" + stamp) is unchanged, or when url is
     * empty, as it is offline; otherwise url is downloaded, read as M3U and cached.
     */
    static List<Entry> load(final File cache, final String url, final String stamp) throws IOException {
        final String signature = url + "|" + stamp;
        final CatalogCache.Data cached = CatalogCache.read(cache);
        if (cached != null && (url.isEmpty() || cached.signature.equals(signature))) return cached.entries;
        final List<Entry> entries = new ArrayList<>();
        if (url.isEmpty()) return entries;
        final URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String info = null;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    info = line;
                } else if (info != null && !line.isEmpty() && !line.startsWith("#")) {
                    // kind follows the path, so a query string can't change it.
                    final String path = line.split("[?#]", 2)[0];
                    entries.add(new Entry(name(info), attribute(info, "group-title"), line,
                            attribute(info, "tvg-logo"),
                            (byte) (path.contains("/movie/") ? 1 : path.contains("/series/") ? 2 : 0)));
                    info = null;
                }
            }
        }
        CatalogCache.write(cache, signature, entries);
        return entries;
    }

    /** The text after the first comma outside quotes. */
    private static String name(final String info) {
        boolean quoted = false;
        for (int i = 0; i < info.length(); i++) {
            if (info.charAt(i) == '"') quoted = !quoted;
            else if (info.charAt(i) == ',' && !quoted) return info.substring(i + 1).trim();
        }
        return "";
    }

    /** The quoted value of key="value", or "" when absent. */
    private static String attribute(final String info, final String key) {
        final int start = info.indexOf(key + "=\"");
        if (start < 0) return "";
        final int end = info.indexOf('"', start + key.length() + 2);
        return end < 0 ? "" : info.substring(start + key.length() + 2, end);
    }
}
