/*
 * Receives each drone status update and the exception flags derived from it. The example checks
 * that info is known before acting on an exception update.
 */
package com.evralix.api.listener;

import com.evralix.drone.DroneException;
import com.evralix.drone.DroneInfo;

/**
 * Called on every drone status update, with the status and the exceptions derived from it.
 */
public interface OnGduInfoListener {

    void onInfoUpdate(DroneInfo droneInfo);

    void onExceptionUpdate(DroneException droneException);

}
