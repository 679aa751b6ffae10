/*
 * Shows the device's licence state and the playlist that licence unlocks. onCreate builds a
 * DeviceLicense over the "license" preferences and seeds it with ANDROID_ID. It shows the stored
 * state at once, then calls check(). check() runs the licence refresh and the playlist load on the
 * single worker thread. It then posts back to the UI thread to redraw the state text, the title
 * and the list. The check button repeats the same path.
 */
package com.telratro.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tela inicial: estado da licença do aparelho e a lista que ela libera. */
public final class MainActivity extends Activity {
    /** Runs the network checks off the main thread, one at a time. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A single Logos serves every row, so whatever it keeps between load calls (LogosTest shows a
     * failed URL is not fetched again) is shared across the whole list.
     */
    private final Logos logos = new Logos();
    private DeviceLicense license;
    private TextView state;
    private ListView list;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The short-edges cutout constant only exists from API 28 (P), so older devices keep the
        // default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowLayoutParams.setLayoutInDisplayCutoutMode(params,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            // Editing the attributes object has no effect until it is passed back to the window
            // here.
            getWindow().setAttributes(params);
        }
        setContentView(R.layout.main);
        state = findViewById(R.id.state);
        list = findViewById(R.id.list);
        license = new DeviceLicense(getSharedPreferences("license", MODE_PRIVATE));
        // The device secret comes from ANDROID_ID; DeviceLicenseTest shows that switching to a
        // different valid seed erases the stored licence, so this runs before the first show().
        license.useSeed(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Draws the state stored from the last run, so the screen is not blank while the network
        // check is pending.
        show();
        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                check();
            }
        });
        // Every start checks once; after that, only the button triggers further checks.
        check();
    }

    private void check() {
        // The executor has one thread, so rapid clicks queue checks one after another instead of
        // running them in parallel.
        worker.execute(new Runnable() {
            @Override public void run() {
                license.refresh();
                // Stays on the worker because catalog() may download and parse the whole playlist.
                final List<Playlist.Entry> entries = catalog();
                // Views may only be touched on the main thread, so the results are handed over
                // here.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        show();
                        // With no playlist name, the title keeps whatever it showed before.
                        if (!license.playlistName().isEmpty()) setTitle(license.playlistName());
                        // Each check replaces the adapter, so an empty result (not allowed, or a
                        // failed load) clears the list.
                        list.setAdapter(new ArrayAdapter<Playlist.Entry>(MainActivity.this, R.layout.row, entries) {
                            @Override public View getView(final int position, final View reused, final ViewGroup parent) {
                                // Reuses a recycled row when ListView offers one; otherwise it
                                // inflates a new row without attaching it, because ListView adds
                                // it itself.
                                final View row = reused != null ? reused
                                        : getLayoutInflater().inflate(R.layout.row, parent, false);
                                final Playlist.Entry entry = getItem(position);
                                ((TextView) row.findViewById(R.id.name)).setText(entry.name);
                                logos.load(row.findViewById(R.id.logo), entry.logo);
                                return row;
                            }
                        });
                    }
                });
            }
        });
    }

    /** The licensed playlist, or an empty list when the licence does not allow it or it fails to load. */
    private List<Playlist.Entry> catalog() {
        // Without a current licence nothing is read or downloaded, not even the cached catalogue.
        if (!license.allowedNow()) return new ArrayList<>();
        try {
            // Playlist.load returns the cached file while URL and stamp are unchanged, so repeated
            // checks download only when the licence changes them.
            return Playlist.load(new File(getFilesDir(), "catalog.bin"), license.playlistUrl(), license.playlistStamp());
        } catch (final IOException error) {
            // A failed download or read shows as an empty list rather than an error.
            return new ArrayList<>();
        }
    }

    /** message(), code() and expiryText(), one a line, empty ones left out. */
    private void show() {
        final StringBuilder text = new StringBuilder();
        for (final String line : new String[]{license.message(), license.code(), license.expiryText()}) {
            // For example, the message "Aguardando ativação.", a code and an empty expiry give two
            // lines with no trailing newline.
            if (!line.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(line);
        }
        state.setText(text);
    }
}
