package me.lake.librestreaming.stats;

import java.util.ArrayDeque;

/**
 * Reports how many frames were counted during the last second.
 */
public class FrameRateCounter {
    private static final long WINDOW_NANOS = 1000000000L;

    private final ArrayDeque<Long> times = new ArrayDeque<>();

    public synchronized void count() {
        long now = System.nanoTime();
        times.addLast(now);
        dropOld(now);
    }

    public synchronized void reset() {
        times.clear();
    }

    public synchronized float getFrameRate() {
        dropOld(System.nanoTime());
        return times.size();
    }

    private void dropOld(long now) {
        while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_NANOS) {
            times.removeFirst();
        }
    }
}
