/*
 * Names the stick modes.
 */
package com.evralix.drone;

/**
 * Stick mode of the remote controller; the key is the code the controller uses.
 */
public enum ControlHand {
    /**
     * Keys start at 1, so ordinal() is not the controller code; use getKey.
     */
    HAND_AMERICA(1),
    HAND_JAPAN(2),
    HAND_CHINA(3);

    private int key;

    ControlHand(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
