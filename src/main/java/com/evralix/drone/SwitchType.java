/*
 * Chooses which obstacle-avoidance system a switch command targets.
 */
package com.evralix.drone;

/**
 * Which obstacle-avoidance system a switch applies to; the key is the code sent to the drone.
 */
public enum SwitchType {
    /**
     * GduCommunication.obstacleALG sends this key after the on/off byte.
     */
    SWITCH_ALL(0),
    SWITCH_VISION(1),
    SWITCH_ULTRASONIC(2);

    private int key;

    SwitchType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
