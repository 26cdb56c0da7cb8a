/*
 * Callbacks the SDK makes as the drone link connects, drops, or is shared with another controller.
 */
package com.evralix.api.listener;

/**
 * Connection state of the drone link.
 */
public interface OnDroneConnectListener {

    void onConnectSucc();

    void onDisConnect();

    /**
     * More than one client is connected to the drone.
     */
    void onConnectMore();

}
