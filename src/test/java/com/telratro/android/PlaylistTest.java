/*
 * Loads an M3U playlist from a file URL with Playlist.load, checks each parsed entry, and checks
 * the signature stored in the cache. It then deletes the source and shows that later loads, with
 * the same URL and stamp or with an empty URL, still return the cached entries.
 */
package com.telratro.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsM3uAndReusesTheCache() throws Exception {
        final File m3u = folder.newFile("lista.m3u");
        // The list covers these cases: a comma inside a quoted group-title, a blank line and an
        // #EXTVLCOPT line between #EXTINF and its URL, a query containing /series/, and an entry
        // with no attributes.
        Files.write(m3u.toPath(), String.join("\n",
                "#EXTM3U",
                "#EXTINF:-1 tvg-logo=\"http://l/1.png\" group-title=\"Notícias, 24h\",Canal 1",
                "",
                "http://h/live/1.ts",
                "#EXTINF:-1 group-title=\"Filmes\" tvg-logo=\"http://l/2.png\",Filme, o",
                "#EXTVLCOPT:http-user-agent=x",
                "http://h/movie/2.mp4?a=/series/",
                "#EXTINF:-1 tvg-logo=\"http://l/3.png\",Série",
                "http://h/series/3.mkv",
                "#EXTINF:-1,Sem logo",
                "http://h/live/4.ts").getBytes(StandardCharsets.UTF_8));
        final File cache = new File(folder.getRoot(), "catalog.bin");
        final String url = m3u.toURI().toString();
        final List<Playlist.Entry> entries = Playlist.load(cache, url, "v1");
        assertEquals(4, entries.size());
        // The group keeps its comma because attribute reads up to the closing quote; the name
        // starts after the first comma outside quotes.
        assertEquals("Canal 1|Notícias, 24h|http://h/live/1.ts|http://l/1.png|0", CatalogCacheTest.describe(entries.get(0)));
        // The name keeps its own comma because only the first unquoted comma splits. The kind is 1
        // because only the path before "?" is checked, and that path contains /movie/.
        assertEquals("Filme, o|Filmes|http://h/movie/2.mp4?a=/series/|http://l/2.png|1", CatalogCacheTest.describe(entries.get(1)));
        assertEquals("Série||http://h/series/3.mkv|http://l/3.png|2", CatalogCacheTest.describe(entries.get(2)));
        assertEquals("Sem logo||http://h/live/4.ts||0", CatalogCacheTest.describe(entries.get(3)));
        // The signature is the URL, "|" and the stamp, here "v1".
        assertEquals(url + "|v1", CatalogCache.read(cache).signature);

        // With the source gone, these loads can only come from the cache.
        Files.delete(m3u.toPath());
        assertEquals("Série", Playlist.load(cache, url, "v1").get(2).name);
        // An empty URL returns the cache whatever its signature.
        assertEquals("Série", Playlist.load(cache, "", "").get(2).name);
    }
}
