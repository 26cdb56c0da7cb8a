/*
 * Gimbal models. GduCommunication.setZoom sends ordinal(), so reordering or inserting constants
 * changes the byte that goes out.
 */
package com.evralix.drone;

public enum GimbalType {
    O2Plan,
    ByrdT_4k,
    ByrdT_10X_Zoom,
    ByrdT_30X_Zoom,
    ByrdT_GTIR800,
    ByrdT_EnWei_Zoom
}
