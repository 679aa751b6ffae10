/*
 * Loads remote images into ImageViews. It checks an in-memory LRU cache first; on a miss it
 * downloads and downsamples the image on a pool of three threads, then posts the bitmap to the
 * main thread. A URL that fails once is remembered for this object's lifetime and never retried.
 * Each view's tag holds the URL it last requested, so late results for a reused view are dropped.
 */
package com.telratro.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Cache pequeno de capas/logótipos, sem bibliotecas extras. */
final class Logos {
    /**
     * The 24 MiB limit is measured in bitmap bytes through sizeOf, not in number of entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(final String key, final Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * At most three downloads run at once, and further requests wait in the queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because pool threads add to it while load reads it on the caller's thread.
     */
    private final Set<String> failed = Collections.synchronizedSet(new HashSet<>());

    /**
     * Touches the view directly, which Android allows only on the thread that owns the view.
     */
    void load(final ImageView view, final String url) {
        view.setTag(url);
        // Cleared first, so a reused view never shows its previous image while the new one loads.
        view.setImageDrawable(null);
        if (url == null || url.isEmpty() || failed.contains(url)) return;
        final Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        pool.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    failed.add(url);
                    return;
                }
                cache.put(url, bitmap);
                ui.post(new Runnable() {
                    @Override public void run() {
                        // The tag check drops the bitmap when the view has since been asked for
                        // another URL. The bitmap stays cached either way.
                        if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Returns null on a status other than 200, on a body over 1 MiB, on any exception, or when the
     * bytes do not decode.
     */
    private Bitmap fetch(final String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != 200) return null;
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    if (output.size() > 1024 * 1024) return null;
                }
            }
            final byte[] bytes = output.toByteArray();
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass fills only the image dimensions and allocates no pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= 260 && bounds.outHeight / (sample * 2) >= 260) sample *= 2;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (final Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
