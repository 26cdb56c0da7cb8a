/*
 * Lists the calibration progress states: four for the XY step and four for the Z step, each ending
 * in success or failure.
 */
package com.evralix.drone;

/**
 * Steps of the geomagnetic calibration: first horizontal (XY), then vertical (Z).
 */
public enum CalibrationState {
    XY_CALIBRATE_START,
    XY_CALIBRATING,
    XY_CALIBRATE_END,
    XY_CALIBRATE_FAILED,
    Z_CALIBRATE_START,
    Z_CALIBRATING,
    Z_CALIBRATED,
    Z_CALIBRATE_FAILED
}
