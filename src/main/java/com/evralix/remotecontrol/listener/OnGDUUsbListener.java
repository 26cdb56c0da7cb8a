/*
 * Callback through which a USB bridge reports that its link opened or closed.
 */
package com.evralix.remotecontrol.listener;

public interface OnGDUUsbListener {

    void openUsbModel();

    void closeUsbModel();
}
