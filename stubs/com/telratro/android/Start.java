package com.telratro.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the phone's launcher: under Robolectric, the app's host here, it starts
 * MainActivity against the licence server stand-in and prints the texts on its screen.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            System.setProperty("license.endpoint", server.endpoint());
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(activity);
            print(activity.getWindow().getDecorView());
        }
    }

    /** Waits, at most 30 s, for the queued background work, then runs what it posted. */
    static void settle(final MainActivity activity) throws Exception {
        activity.worker.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(final View view) {
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
