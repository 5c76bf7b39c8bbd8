/*
 * Points the SDK at a local HttpServer instead of the FencingServer. It answers 500 with "{}" on
 * every path except "/install" when installs work, which gets 200 and an id. Requests are counted
 * per path in a ConcurrentHashMap because the handler runs off the test thread. after() advances
 * the main looper's clock by the given seconds, then checks the exact count for a path, so each
 * test steps through the SDK's retry schedule.
 */
package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solbedex.SdkTestBase;
import com.solbedex.SolbeDex;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A server that fails: the SDK retries after 30 s, 3 min, then every 30 min. */
public class RetryTest extends SdkTestBase {
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer failing;

    /** Answers 500 to every path but the install, which it answers only when installs work. */
    private void startFailingServer(boolean installs) throws Exception {
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // Only "/install" ever succeeds, and only when installs is true; every fence fetch
            // fails.
            boolean ok = installs && path.equals("/install");
            byte[] body = (ok ? "{\"id\": 5}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        failing.start();
        // Overrides the URL the base class set, so the SDK built afterwards sends its requests
        // here.
        System.setProperty("solbedex.server.url", "http://127.0.0.1:" + failing.getAddress().getPort());
    }

    @After
    public void stopFailingServer() {
        // JUnit runs this before the base class's stopAll(), so the SDK is stopped after this
        // server is gone.
        failing.stop(0);
    }

    private int count(String path) {
        return requests.getOrDefault(path, 0);
    }

    private void after(int seconds, String path, int expected) throws Exception {
        // idleFor runs the main-looper tasks due within the advanced time. The HTTP request
        // arrives asynchronously, so the test waits for it, and the short sleep lets an extra
        // request arrive so one too many fails the exact check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.await(() -> count(path) >= expected, 10_000);
        Thread.sleep(200);
        assertEquals(expected, count(path));
    }

    @Test
    public void installIsRetriedWithBackOff() throws Exception {
        startFailingServer(false);
        builder().build();
        SolbeDex.start();
        host.runServiceRequests();
        // Worked schedule: the first attempt comes at 0 s; the second at 30 s; the third at 210 s
        // (30 + 180); the fourth at 2010 s (210 + 1800); and the fifth at 3810 s.
        after(0, "/install", 1);
        after(29, "/install", 1);
        after(1, "/install", 2);
        after(179, "/install", 2);
        after(1, "/install", 3);
        after(1799, "/install", 3);
        after(1, "/install", 4);
        after(1800, "/install", 5);
        host.await(() -> count("/install/error") >= 5, 10_000);   // each empty reply is reported
    }

    @Test
    public void aFenceRetryWaitsWhileTheFencesAreBeingUpdated() throws Exception {
        // Installs succeed, so the SDK gets as far as fetching fences around the first fix, and
        // those fetches fail.
        startFailingServer(true);
        builder().build();
        SolbeDex.start();
        host.runServiceRequests();
        host.awaitAlarm();
        host.fireAlarm();
        host.deliverFix(START[0], START[1], 10);
        // The first fetch happens at START and fails.
        after(0, "/install/location", 1);

        SolbeDex.updateFences();   // clears the location the retry would fetch around
        host.idle();
        // 30 s is when the first retry would be due, but the count stays at 1.
        after(30, "/install/location", 1);

        // the update's own fix fetches them around the new location
        host.fireAlarm();
        host.deliverFix(NEAR_CAFE[0], NEAR_CAFE[1], 10);
        after(0, "/install/location", 2);
    }
}
