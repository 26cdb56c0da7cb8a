/*
 * Photo sizes, each with the camera's code.
 */
package com.evralix.drone;

/**
 * Photo size; the key is the camera's size code.
 */
public enum PhotoResolution {
    /**
     * The codes match the PhotoDpi indices for the same sizes.
     */
    P4208_3120(0),
    P3840_2160(1),
    P1920_1080(2);

    private int key;

    PhotoResolution(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
