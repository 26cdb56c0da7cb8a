/*
 * Names the firmware parts whose versions are cached.
 */
package com.evralix.drone;

/**
 * The enValue is the last part of the key a firmware version is cached under.
 */
public enum FirmwareType {
    /**
     * Each string is one part of a cache key, next to the model name from PlanType.getValue.
     * Changing a string changes the key that part is cached under.
     */
    FLY_FIRMWARE("fly"),
    OTA_FIRMWARE("ota"),
    AP12_FIRMWARE("ap12"),
    BATTER_FIRMWARE("battery"),
    CLOUD_FIRMWARE("cloud"),
    GIMBAL_4K_FIRMWARE("gimbal_4k"),
    GIMBAL_10X_FIRMWARE("gimbal_10x"),
    GIMBAL_30X_FIRMWARE("gimbal_30x"),
    GIMBAL_GTIR800_FIRMWARE("gimbal_gtir800");

    private String enValue;

    FirmwareType(String enValue) {
        this.enValue = enValue;
    }

    public String getEnValue() {
        return enValue;
    }
}
