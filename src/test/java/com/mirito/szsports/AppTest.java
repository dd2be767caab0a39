/*
 * Gives every test class that extends it the same running SportsServer, plus waits that work with
 * Robolectric's paused main looper. startServer runs before each test. The first call in a sandbox
 * starts the server and points the base URL at it, and later calls reuse it, so recorded requests,
 * notices and credits carry over between tests in that sandbox. awaitRequest waits on the server
 * side, then idleUntil runs the callbacks the app posted.
 */
package com.mirito.szsports;

import com.mirito.szsports.map.AppConstants;
import com.mirito.szsports.server.SportsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * Base of the app's tests: one server replacement per Robolectric sandbox, on 127.0.0.1, with
 * AppConstants.baseUrl pointed at it before ApiClient or RetrofitClient read it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static and created once; nothing here ever stops it.
     */
    private static SportsServer sharedServer;
    protected SportsServer server;

    @Before
    public void startServer() throws IOException {
        // The lock stops two threads from each starting a server.
        synchronized (AppTest.class) {
            if (sharedServer == null) {
                // As on a device, Retrofit hands callbacks to the main looper.
                System.setProperty("java.vm.name", "Dalvik");
                // Port 0 lets the system pick a free port, and getBaseUrl carries the port chosen.
                sharedServer = SportsServer.start(0);
                AppConstants.baseUrl = sharedServer.getBaseUrl();
            }
        }
        server = sharedServer;
    }

    /** Waits for the count-th request to the path, then runs what it posted to the main looper. */
    protected SportsServer.Request awaitRequest(String path, int count) throws InterruptedException {
        // Waits up to 5000 ms for the count-th request to the path, counted since the server
        // started; a timeout gives null, which becomes a failure below.
        SportsServer.Request request = server.await(path, count, 5000);
        if (request == null) throw new AssertionError("no request " + count + " to " + path);
        // 300 ms of looper work runs the response handling that was posted to the main thread.
        idleUntil(() -> false, 300);
        return request;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    protected static void idleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass runs every due main-looper task, then sleeps 10 ms so background threads can
        // post more; with () -> false it runs for the whole time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last pass after the loop, so work posted during the final sleep still runs even if
        // the condition held early.
        ShadowLooper.idleMainLooper();
    }
}
