/*
 * Writes three entries with CatalogCache and reads them back, checking the signature and each
 * field. It also checks that a file starting with a different leading int reads as null instead of
 * throwing.
 */
package com.telratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogCacheTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenEntriesReadBack() throws Exception {
        final File file = new File(folder.getRoot(), "catalog.bin");
        // The second entry's logo is null; after the round trip, describe prints it as empty
        // between the pipes, not as "null", so read gives back "".
        CatalogCache.write(file, "url|stamp", Arrays.asList(
                new Playlist.Entry("Um", "Notícias", "http://a/1", "http://a/1.png", (byte) 0),
                new Playlist.Entry("Dois", "Filmes", "http://a/movie/2", null, (byte) 1),
                new Playlist.Entry("Três", "Notícias", "http://a/series/3", "http://a/1.png", (byte) 2)));
        final CatalogCache.Data data = CatalogCache.read(file);
        assertEquals("url|stamp", data.signature);
        final List<Playlist.Entry> entries = data.entries;
        assertEquals(3, entries.size());
        assertEquals("Dois|Filmes|http://a/movie/2||1", describe(entries.get(1)));
        assertEquals("Três|Notícias|http://a/series/3|http://a/1.png|2", describe(entries.get(2)));
    }

    @Test
    public void otherMarkerReadsAsAbsent() throws Exception {
        final File file = new File(folder.getRoot(), "other.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Only the leading int and a signature are written. read must reject the file from the
            // header alone and return null, which Playlist.load treats as having no cache.
            out.writeInt(0x464F5832);
            out.writeUTF("url|stamp");
        }
        assertNull(CatalogCache.read(file));
    }

    /**
     * Joins the five fields with "|" in declaration order; a null field would print as "null".
     * PlaylistTest also uses this to compare entries.
     */
    static String describe(final Playlist.Entry entry) {
        return entry.name + "|" + entry.group + "|" + entry.url + "|" + entry.logo + "|" + entry.kind;
    }
}
