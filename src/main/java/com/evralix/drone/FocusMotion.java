/*
 * Direction of a manual focus move, or stop.
 */
package com.evralix.drone;

/**
 * Manual focus movement; the key is the code sent to the camera.
 */
public enum FocusMotion {
    /**
     * GduCommunication.focus sends this key as the second payload byte.
     */
    FOCUS_STOP(0),
    FOCUS_NEAR(1),
    FOCUS_FAR(2);

    private int key;

    FocusMotion(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
