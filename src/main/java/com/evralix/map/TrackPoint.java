/*
 * Mutable waypoint holder in plain degrees, unlike PathPlanBean's scaled integers.
 */
package com.evralix.map;

/**
 * A waypoint in degrees with its height in metres.
 */
public class TrackPoint {
    public double longitude;
    public double latitude;
    public float height;
}
