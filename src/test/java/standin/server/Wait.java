/*
 * Polls a condition from the test thread until it holds, failing with "timed out" after 15 seconds
 * of wall-clock time. Between checks it runs the main looper's pending tasks one at a time, then
 * sleeps 20 ms so the socket threads can progress.
 */
package standin.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Waits in a Robolectric test for what the app does on its socket threads, running the main
 * looper's posted tasks (onSuccess, onError, onResponseTimeOut, broadcasts) meanwhile.
 */
public class Wait {

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, not Robolectric's scheduler clock, which the tasks run
        // below can move.
        long end = System.currentTimeMillis() + 15_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that already holds
            // returns at once, even past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // task by task rather than idle(): an endless animation (each frame moves the clock and
            // asks for the next) would keep idle() running past the timeout
            while (!main.isIdle() && System.currentTimeMillis() < end) main.runOneTask();
            Thread.sleep(20);
        }
    }
}
