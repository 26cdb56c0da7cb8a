/*
 * Static counters; updatePlanPoints is set from route-point replies in GduCESocket.
 */
package com.evralix.gdusocketmodel;

/**
 * Counters kept for testing and checks.
 */
public class GlobalVariableTest {
    public static int addDataQueueErrAndSize;
    /**
     * Number of route points the drone has acknowledged.
     */
    public static int updatePlanPoints;
}
