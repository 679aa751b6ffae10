/*
 * Saves a playlist catalog and a signature string in a compact binary file, and loads it back.
 * Group and logo texts go into tables written once, and each entry refers to them by index. write
 * builds those tables in first-seen order, writes to a ".tmp" sibling and then renames it over the
 * target. read checks the magic number, every count and every index, and returns null on any
 * mismatch. A stream that ends early still throws.
 */
package com.telratro.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Catálogo em disco: textos repetidos são guardados uma vez só. */
final class CatalogCache {
    /**
     * read compares the first int of the file with this value and returns null when they differ,
     * so a file in another layout is treated as absent.
     */
    private static final int MAGIC = 0x464F5833; // FOX3

    private CatalogCache() {
    }

    /**
     * Holds what read recovered: the stored signature and the rebuilt entries.
     */
    static final class Data {
        final String signature;
        final List<Playlist.Entry> entries;

        Data(final String signature, final List<Playlist.Entry> entries) {
            this.signature = signature;
            this.entries = entries;
        }
    }

    /**
     * Null becomes "", and long texts are trimmed. The largest cap, 4000 chars, encodes to at most
     * 3 bytes per char in modified UTF-8, which is 12000 bytes and stays under writeUTF's
     * 65535-byte limit.
     */
    private static String cut(final String value, final int max) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }

    static void write(final File target, final String signature, final List<Playlist.Entry> entries) throws IOException {
        // All bytes go to the temporary file first, so an exception while writing leaves the
        // existing target untouched.
        final File temporary = new File(target.getPath() + ".tmp");
        // A LinkedHashMap keeps insertion order, so the index stored for each key matches its
        // position in the table written at 135 and 137. For example, groups A, B, A map to A=0 and
        // B=1, and the table is written as [A, B].
        final Map<String, Integer> groups = new LinkedHashMap<>();
        final Map<String, Integer> logos = new LinkedHashMap<>();
        for (final Playlist.Entry entry : entries) {
            if (!groups.containsKey(entry.group)) groups.put(entry.group, groups.size());
            if (entry.logo != null && !entry.logo.isEmpty() && !logos.containsKey(entry.logo)) {
                logos.put(entry.logo, logos.size());
            }
        }
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temporary), 256 * 1024))) {
            out.writeInt(MAGIC);
            out.writeUTF(cut(signature, 2000));
            out.writeInt(groups.size());
            for (final String value : groups.keySet()) out.writeUTF(cut(value, 200));
            out.writeInt(logos.size());
            for (final String value : logos.keySet()) out.writeUTF(cut(value, 2000));
            out.writeInt(entries.size());
            for (final Playlist.Entry entry : entries) {
                out.writeUTF(cut(entry.name, 300));
                out.writeInt(groups.get(entry.group));
                out.writeUTF(cut(entry.url, 4000));
                final Integer logo = entry.logo == null || entry.logo.isEmpty() ? null : logos.get(entry.logo);
                out.writeInt(logo == null ? -1 : logo);
                // read accepts only kinds 0 to 2 and rejects the whole file otherwise.
                out.writeByte(entry.kind);
            }
        }
        // If the first rename fails, the old target is deleted and the rename is tried again. If
        // that second attempt also fails, the old catalog is already gone and an IOException is
        // thrown.
        if (!temporary.renameTo(target)) {
            target.delete();
            if (!temporary.renameTo(target)) throw new IOException("Não foi possível salvar o catálogo.");
        }
    }

    static Data read(final File file) throws IOException {
        // A missing path yields null rather than an exception.
        if (!file.isFile()) return null;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file), 256 * 1024))) {
            if (in.readInt() != MAGIC) return null;
            final String signature = in.readUTF();
            final int groupCount = in.readInt();
            // These limits stop a corrupt count from triggering a huge array allocation before any
            // string is read.
            if (groupCount < 0 || groupCount > 1_000_000) return null;
            final String[] groups = new String[groupCount];
            for (int i = 0; i < groupCount; i++) groups[i] = in.readUTF();
            final int logoCount = in.readInt();
            if (logoCount < 0 || logoCount > 3_000_000) return null;
            final String[] logos = new String[logoCount];
            for (int i = 0; i < logoCount; i++) logos[i] = in.readUTF();
            final int entryCount = in.readInt();
            if (entryCount < 0 || entryCount > 2_000_000) return null;
            final ArrayList<Playlist.Entry> entries = new ArrayList<>(entryCount);
            for (int i = 0; i < entryCount; i++) {
                final String name = in.readUTF();
                final int groupIndex = in.readInt();
                final String url = in.readUTF();
                final int logoIndex = in.readInt();
                final byte kind = in.readByte();
                // Any negative logo index counts as "no logo" and becomes "". Only indices at or
                // beyond the table size are rejected.
                if (groupIndex < 0 || groupIndex >= groupCount || logoIndex >= logoCount
                        || kind < 0 || kind > 2) return null;
                entries.add(new Playlist.Entry(name, groups[groupIndex], url,
                        logoIndex < 0 ? "" : logos[logoIndex], kind));
            }
            return new Data(signature, entries);
        }
    }
}
