/*
 * Robolectric tests of ApkProvider through the content resolver. The first test writes eight bytes
 * to apkFile and checks four things: the bytes read back unchanged, the query row gives file name
 * and size, the MIME type is the package-archive type, and write mode is refused. The second test
 * checks that a read open fails when no file was written.
 */
package com.telratro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void servesTheDownloadedApkReadOnly() throws Exception {
        final byte[] apk = {'P', 'K', 3, 4, 0, 1, 2, (byte) 0xff};
        try (FileOutputStream out = new FileOutputStream(ApkProvider.apkFile(context))) {
            out.write(apk);
        }
        final ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(ApkProvider.uri())) {
            final byte[] buffer = new byte[16];
            // Reads in 16-byte chunks until read reports no more data; the 8 bytes arrive in one
            // chunk.
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
        }
        assertArrayEquals(apk, read.toByteArray());
        // A null projection is passed, so the test depends on the provider putting the name in
        // column 0 and the size in column 1.
        try (Cursor cursor = resolver.query(ApkProvider.uri(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("fox-player.apk", cursor.getString(0));
            assertEquals(apk.length, cursor.getLong(1));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(ApkProvider.uri()));
        // The file exists at this point, so a FileNotFoundException here comes from the mode
        // alone.
        assertNotOpened("w");
    }

    @Test
    public void missingDownloadIsNotFound() {
        // Nothing was written in this test, so even a read open has to fail.
        assertNotOpened("r");
    }

    private void assertNotOpened(final String mode) {
        try {
            // fail() throws an AssertionError, which the Exception catch below does not catch. So
            // an open that succeeds fails the test, and only FileNotFoundException counts as the
            // expected outcome.
            resolver.openFileDescriptor(ApkProvider.uri(), mode).close();
            fail("opened with mode " + mode);
        } catch (final FileNotFoundException expected) {
        } catch (final Exception error) {
            throw new AssertionError(error);
        }
    }
}
