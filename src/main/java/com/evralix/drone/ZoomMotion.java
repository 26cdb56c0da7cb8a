/*
 * Continuous zoom direction, or stop.
 */
package com.evralix.drone;

/**
 * Continuous zoom movement; the key is the code sent to the camera.
 */
public enum ZoomMotion {
    /**
     * GduCommunication.zoom sends this key as its only payload byte.
     */
    ZOOM_STOP(0),
    ZOOM_IN(1),
    ZOOM_OUT(2);

    private int key;

    ZoomMotion(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
