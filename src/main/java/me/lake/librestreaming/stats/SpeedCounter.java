package me.lake.librestreaming.stats;

import java.util.ArrayDeque;

/**
 * Reports the bytes per second gained during the last windowMillis milliseconds.
 */
public class SpeedCounter {
    private final int windowMillis;

    /**
     * Each entry is {time in nanoseconds, bytes}.
     */
    private final ArrayDeque<long[]> gains = new ArrayDeque<>();
    private long total;

    public SpeedCounter(int windowMillis) {
        this.windowMillis = windowMillis;
    }

    public synchronized void gain(int bytes) {
        long now = System.nanoTime();
        gains.addLast(new long[]{now, bytes});
        total += bytes;
        dropOld(now);
    }

    public synchronized int getSpeed() {
        dropOld(System.nanoTime());
        return (int) (total * 1000 / windowMillis);
    }

    private void dropOld(long now) {
        long windowNanos = windowMillis * 1000000L;
        while (!gains.isEmpty() && now - gains.peekFirst()[0] >= windowNanos) {
            total -= gains.removeFirst()[1];
        }
    }
}
