/*
 * Serves one downloaded APK, kept under the app cache's "update" directory, to other apps through
 * a read-only content URI, without writing anything to shared storage. apkFile resolves the single
 * path that openFile and query both read, and uri builds the matching content URI from AUTHORITY
 * and NAME. openFile and query ignore the incoming uri, so every request to this authority reaches
 * the same file. Insert, delete and update change nothing.
 */
package com.telratro.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Entrega o APK baixado a partir da memória interna, sem criar arquivos na pasta de Download.
 */
public final class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "com.telratro.android.apk";
    static final String NAME = "fox-player.apk";

    /**
     * The result of mkdirs is ignored, so a missing directory only shows up later, as a missing
     * file in openFile or as length 0 in query.
     */
    static File apkFile(final Context context) {
        File directory = new File(context.getCacheDir(), "update");
        directory.mkdirs();
        return new File(directory, NAME);
    }

    static Uri uri() {
        return Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        if (mode == null || !mode.startsWith("r")) throw new FileNotFoundException("Somente leitura.");
        final Context context = getContext();
        if (context == null) throw new FileNotFoundException("Sem contexto.");
        final File file = apkFile(context);
        // A missing file becomes FileNotFoundException, which a caller opening the URI receives as
        // a failed open.
        if (!file.exists()) throw new FileNotFoundException("Atualização não encontrada.");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        final Context context = getContext();
        if (context == null) return null;
        final File file = apkFile(context);
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        });
        // Projection and selection are ignored, so the cursor always holds exactly one row.
        // File.length returns 0 when the file is absent.
        cursor.addRow(new Object[]{NAME, file.length()});
        return cursor;
    }

    /**
     * The provider only exposes the file: insert returns null, and delete and update report zero
     * rows.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
