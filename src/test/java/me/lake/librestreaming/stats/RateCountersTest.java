/*
 * Checks SpeedCounter over a 200 ms window and FrameRateCounter over the last second.
 */
package me.lake.librestreaming.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RateCountersTest {

    @Test
    public void speedIsBytesPerSecondOverTheWindowAndForgetsOldGains() throws InterruptedException {
        SpeedCounter counter = new SpeedCounter(200);
        counter.gain(100);
        counter.gain(300);
        // 400 bytes in 0.2 s is 2000 bytes per second; 250 ms later, both gains have left the
        // window.
        assertEquals(2000, counter.getSpeed());
        Thread.sleep(250);
        assertEquals(0, counter.getSpeed());
    }

    @Test
    public void frameRateCountsTheLastSecondUntilReset() {
        FrameRateCounter counter = new FrameRateCounter();
        counter.count();
        counter.count();
        counter.count();
        assertEquals(3f, counter.getFrameRate(), 0f);
        counter.reset();
        assertEquals(0f, counter.getFrameRate(), 0f);
    }
}
