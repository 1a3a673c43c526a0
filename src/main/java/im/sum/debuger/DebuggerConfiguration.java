/*
 * Captures the time and Thread.activeCount when created and prints them; nothing changes
 * afterwards.
 */
package im.sum.debuger;

import java.util.Date;

/**
 * A mark in the debug stream: the state of the debugged threads when it was made.
 */
public class DebuggerConfiguration {

    private final long time = System.currentTimeMillis();
    /**
     * An estimate of live threads in the creating thread's group, taken once.
     */
    private final int threads = Thread.activeCount();

    public static DebuggerConfiguration newConfiguration() {
        return new DebuggerConfiguration();
    }

    @Override
    public String toString() {
        return "DebuggerConfiguration{time=" + new Date(time) + ", threads=" + threads + '}';
    }
}
