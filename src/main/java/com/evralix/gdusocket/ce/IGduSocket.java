/*
 * Callback types for the drone link: GduCESocket reports connection changes and status snapshots
 * through them.
 */
package com.evralix.gdusocket.ce;

import com.evralix.drone.DroneInfo;

public interface IGduSocket {

    interface OnConnectListener {
        void onConnect();

        void onDisConnect();

        void onConnectDelay(boolean isMore);

        void onConnectMore();
    }

    interface OnDataReceivedListener {
        void onDataReceived(DroneInfo droneInfo);
    }
}
