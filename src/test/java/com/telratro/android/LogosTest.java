/*
 * Runs a loopback HttpServer that serves a 4x4 PNG and a 404 path, then drives Logos against it.
 * The first test polls until the ImageView gets a drawable, idling the main looper so work posted
 * from the background can run. The second test loads the 404 URL twice and checks the server saw
 * one request and the view stayed empty.
 */
package com.telratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogosTest {
    /**
     * Counts requests that reached the 404 handler.
     */
    private final AtomicInteger missing = new AtomicInteger();
    private final Logos logos = new Logos();
    private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.createContext("/missing.png", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            // The count rises only after the response is closed, so the client can see the 404
            // slightly before the counter does.
            missing.incrementAndGet();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    @Test
    public void showsFetchedLogo() throws Exception {
        logos.load(view, base + "/logo.png");
        // Polls up to 200 × 25 ms = 5 s. Each round idles the main looper, because the drawable is
        // set by work posted to it.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }

    @Test
    public void failedLogoIsNotFetchedAgain() throws Exception {
        logos.load(view, base + "/missing.png");
        // Waits for the first request to arrive, then 300 ms more so Logos can finish handling the
        // failure before the second load.
        for (int i = 0; i < 200 && missing.get() == 0; i++) Thread.sleep(25);
        Thread.sleep(300);
        logos.load(view, base + "/missing.png");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        // A count of exactly one shows the second load never reached the server.
        assertEquals(1, missing.get());
    }
}
