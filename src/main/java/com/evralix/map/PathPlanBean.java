/*
 * Mutable holder for one path point; 113.5 degrees is stored as 1135000000.
 */
package com.evralix.map;

/**
 * A point as sent to the drone: longitude and latitude in degrees × 1E7, height in metres.
 */
public class PathPlanBean {
    public int longitude;
    public int latitude;
    public float height;
}
