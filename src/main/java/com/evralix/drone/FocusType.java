/*
 * Whether a zoom camera focuses by itself or on command.
 */
package com.evralix.drone;

/**
 * Focus mode of a zoom camera; the key is the code sent to the camera.
 */
public enum FocusType {
    /**
     * Sent as the first payload byte of GduCommunication.focus.
     */
    AUTO_FOCUS(0),
    MANUAL_FOCUS(1);

    private int key;

    FocusType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
