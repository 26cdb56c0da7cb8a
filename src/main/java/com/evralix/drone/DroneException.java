/*
 * Holds the fault flags listeners get in onExceptionUpdate. A new instance has every flag false.
 */
package com.evralix.drone;

/**
 * Exception flags derived from the drone's self-check results; true means the system is faulty.
 */
public class DroneException {
    /**
     * The fields are public and read directly, as in DroneExample, so renaming one breaks its
     * callers.
     */
    public boolean MAGNETOMETER_EXCEPTION;
    public boolean isEnvironmentAbnormal;
    public boolean BAROMETER_EXCEPTION;
    public boolean OPTICAL_EXCEPTION;
    public boolean ULTRASONIC_EXCEPTION;
    public boolean IMU_EXCEPTION;
    public boolean GPS_EXCEPTION;
    public boolean VISION_SYS_EXCEPTION;
    public boolean GIMBAL_SYS_EXCEPTION;
    public boolean SMART_BATTERY_SYS_EXCEPTION;
    public boolean FORBIDEN_ZONE_EXCEPTION;
    /**
     * The drone is near a warning zone.
     */
    public boolean HadNearWarnZone;
}
