/*
 * Socket control contract: stopping, pausing, resuming, a log flag, an int data query and drone
 * type.
 */
package com.evralix.gdusocket.cs;

public interface IGduCSSocket {
    void stop();

    void onResume();

    void onPause();

    void showLog(byte flag);

    int getReceiverData();

    void droneType(byte mDroneType);
}
