/*
 * The flight mode, either GPS_MODE or ATTI_MODE.
 */
package com.evralix.drone;

public enum FlightMode {
    GPS_MODE,
    ATTI_MODE
}
