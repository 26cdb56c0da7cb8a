/*
 * Whether the camera is taking photos or recording video.
 */
package com.evralix.drone;

public enum CameraMode {
    PICTURE,
    VIDEO
}
