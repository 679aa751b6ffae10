package com.telratro.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tela inicial: estado da licença do aparelho. */
public final class MainActivity extends Activity {
    /** Runs the network checks off the main thread, one at a time. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DeviceLicense license;
    private TextView state;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 28) {
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowLayoutParams.setLayoutInDisplayCutoutMode(params,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        setContentView(R.layout.main);
        state = findViewById(R.id.state);
        license = new DeviceLicense(getSharedPreferences("license", MODE_PRIVATE));
        license.useSeed(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        show();
        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                check();
            }
        });
        check();
    }

    private void check() {
        worker.execute(new Runnable() {
            @Override public void run() {
                license.refresh();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        show();
                    }
                });
            }
        });
    }

    /** message(), code() and expiryText(), one a line, empty ones left out. */
    private void show() {
        final StringBuilder text = new StringBuilder();
        for (final String line : new String[]{license.message(), license.code(), license.expiryText()}) {
            if (!line.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(line);
        }
        state.setText(text);
    }
}
