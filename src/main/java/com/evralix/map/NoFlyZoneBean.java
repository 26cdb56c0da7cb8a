/*
 * Holds one circular no-fly zone: a centre in degrees, a radius and an optional time window, none
 * of which can change after construction. The five-argument constructor chains to the
 * three-argument one, so both set the centre and radius the same way and differ only in the time
 * window.
 */
package com.evralix.map;

/**
 * A circular no-fly zone. Zones built without times have startTime and endTime 0.
 */
public class NoFlyZoneBean {
    private double latitude;
    private double longitude;
    /**
     * Stored as a short, so the largest radius it can hold is 32767.
     */
    private short radius;
    private long startTime;
    private long endTime;

    public NoFlyZoneBean(double latitude, double longitude, short radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public NoFlyZoneBean(double latitude, double longitude, short radius, long startTime, long endTime) {
        this(latitude, longitude, radius);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public short getRadius() {
        return radius;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
