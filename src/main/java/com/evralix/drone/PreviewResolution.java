/*
 * Four preview quality levels, from SMOOTH_MODE with code 0 to FHD_MODE with code 3.
 */
package com.evralix.drone;

/**
 * Preview stream quality; the key is the camera's preview code.
 */
public enum PreviewResolution {
    /**
     * Keys equal ordinals, running from 0 to 3.
     */
    SMOOTH_MODE(0),
    SD_MODE(1),
    HD_MODE(2),
    FHD_MODE(3);

    private int key;

    PreviewResolution(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
