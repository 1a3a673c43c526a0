/*
 * Measures elapsed wall-clock milliseconds: from start() to stop(), or to now while it runs.
 */
package im.sum.utils;

/**
 * Stopwatch for log lines: currentTime() is the time in ms since start(), up to stop() once
 * stopped.
 */
public class Timer {

    private long startTime;
    private long stopTime;

    public void start() {
        startTime = System.currentTimeMillis();
        // Zero marks the stopwatch as running.
        stopTime = 0;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public long currentTime() {
        // A start at 1000 and a stop at 1250 give 250.
        return (stopTime != 0 ? stopTime : System.currentTimeMillis()) - startTime;
    }
}
