/*
 * Shared helpers for the Robolectric tests: the application context, a freshly created and
 * connected Alan, and polling that advances the paused main looper. connect relies on waitFor,
 * which alternates idle with short real sleeps, so work done on Alan's other threads can post back
 * to the main thread before the condition is checked again.
 */
package com.valratro.alansdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valratro.alansdk.alanbase.ConnectionState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh Alan connected to the stand-in core, and waiting for what the
 * core's own thread reports.
 */
public class TestSupport {
    public static Context context() {
        // Robolectric's application serves as the context for every Alan call in the tests.
        return RuntimeEnvironment.getApplication();
    }

    /** A new Alan with no callbacks left from another test, connected to the given project. */
    public static Alan connect(String server, String projectId) {
        // reCreate and clearCallbacks make sure no instance or callback from an earlier test
        // receives this test's events.
        Alan.reCreate(context());
        Alan alan = Alan.getInstance(context());
        alan.clearCallbacks();
        alan.initWithConfig(AlanConfig.builder().setServer(server).setProjectId(projectId).build());
        // connect returns only once the state is CONNECTED; otherwise waitFor fails the test.
        waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);
        return alan;
    }

    /** Runs the main looper, script calls' 300 ms delay included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // 250 rounds of a 20 ms real sleep bound the wait at about 5 s of wall time; the looper
        // time advanced by idle is not counted.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep lets background threads make progress, because idle advances only
                // the main looper's clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 5 s");
    }

    /** Whether Alan, with logging on, has logged a connection to this server and project. */
    public static boolean loggedConnecting(String server, String projectId) {
        // Only messages logged under the "AlanSDK" tag are searched, and a partial match of the
        // connect line is enough.
        return ShadowLog.getLogsForTag("AlanSDK").stream()
                .anyMatch(log -> log.msg.contains("Connecting to the " + server + ", with projectId: " + projectId));
    }

    public static void idle() {
        // Advancing the paused looper's clock by 400 ms runs every task due in that time,
        // including tasks delayed by up to 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
