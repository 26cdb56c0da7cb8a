/*
 * Holds two SD card figures; free space is totalCardSum minus usedCardSum. Both read 0 until set.
 */
package com.evralix.drone;

/**
 * SD card capacity as the camera reports it, total and used.
 */
public class GduSD {
    private int totalCardSum;
    private int usedCardSum;

    public int getTotalCardSum() {
        return totalCardSum;
    }

    public void setTotalCardSum(int totalCardSum) {
        this.totalCardSum = totalCardSum;
    }

    public int getUsedCardSum() {
        return usedCardSum;
    }

    public void setUsedCardSum(int usedCardSum) {
        this.usedCardSum = usedCardSum;
    }
}
