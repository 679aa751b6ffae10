/*
 * Starts MainActivity under Robolectric with the license.endpoint property pointed at a test
 * server or a dead port, waits for the worker, and checks the state text. With the local
 * LicenseServer it shows the pending message and a device code, plus the cutout mode. With no
 * server it shows the offline message, before and after pressing the button.
 */
package com.telratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void clearEndpoint() {
        // Clears the property after every test so the next test's activity does not contact an old
        // endpoint.
        System.clearProperty("license.endpoint");
    }

    @Test
    public void startShowsPendingLicenceWithDeviceCode() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            System.setProperty("license.endpoint", server.endpoint());
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Start.settle waits for the queued check on the worker, then runs what it posted to
            // the main thread.
            Start.settle(activity);
            final String text = ((TextView) activity.findViewById(R.id.state)).getText().toString();
            // Expects two lines: the pending message, then six uppercase hex pairs joined by
            // colons, matching LicenseServer's code format. The expiry line is absent because the
            // server sends a null expiry.
            assertTrue(text, text.matches("Aguardando ativação\\.\n([A-F0-9]{2}:){5}[A-F0-9]{2}"));
            assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        }
    }

    @Test
    public void offlineCheckSaysSoAgain() throws Exception {
        // Binds a free port and closes it again at once, so connecting to that port afterwards is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("license.endpoint", "http://127.0.0.1:" + closed.getLocalPort() + "/x");
        }
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView state = activity.findViewById(R.id.state);
        final Button check = activity.findViewById(R.id.check);
        Start.settle(activity);
        assertEquals("Sem conexão com o servidor de licença. Verifique a internet.", state.getText().toString());
        assertEquals("Verificar ativação", check.getText().toString());
        // The click queues a second check on the same worker; settle waits for that one too.
        check.performClick();
        Start.settle(activity);
        assertEquals("Sem conexão com o servidor de licença. Verifique a internet.", state.getText().toString());
    }
}
