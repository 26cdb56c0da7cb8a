/*
 * Callback registered through requestState that receives a single boolean, isUsbCharge, each time
 * a state reply is handled.
 */
package com.evralix.remotecontrol.usb.saga;

public interface OnStateListener {
    void onStateChanged(boolean isUsbCharge);
}
