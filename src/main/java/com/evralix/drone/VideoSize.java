/*
 * Three recording sizes, each with the camera's code.
 */
package com.evralix.drone;

/**
 * Recording size at 30 fps; the key is the camera's record-size code.
 */
public enum VideoSize {
    /**
     * The keys 0, 2 and 7 have gaps, so ordinal() cannot stand in for getKey.
     */
    P720_30(0),
    P1080_30(2),
    P4K_30(7);

    private int key;

    VideoSize(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
