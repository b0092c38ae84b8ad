package com.parse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test support for code that talks to the Parse server that server/start.sh runs. */
public final class ParseTesting {
    private ParseTesting() {
    }

    /**
     * Forgets Parse's set-up, so that the next test can initialise it again: what Parse.destroy()
     * does, less stopping the offline queue, which never started its connectivity watch here.
     */
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }

    /**
     * Runs the main looper, moving its clock 100 ms a step, until the condition holds; network
     * answers arrive in real time meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        // Wall-clock bound of 20 s, because the looper's clock is Robolectric's own and moves 100
        // ms a pass.
        long end = System.currentTimeMillis() + 20000;
        // A condition already true returns without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real pause lets background network threads progress between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
