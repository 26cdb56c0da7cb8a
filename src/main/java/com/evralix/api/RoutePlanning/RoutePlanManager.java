/*
 * Stores the communication link and the remote-controller manager given at construction, and has
 * no other members.
 */
package com.evralix.api.RoutePlanning;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.remotecontrol.main.GduRCManager;

/**
 * Waypoint flight manager; it holds the drone link and the remote-controller manager.
 */
public class RoutePlanManager {
    private GduCommunication mGduCommunication;
    private GduRCManager mGduRCManager;

    public RoutePlanManager(GduCommunication gduCommunication, GduRCManager gduRCManager) {
        this.mGduCommunication = gduCommunication;
        this.mGduRCManager = gduRCManager;
    }
}
