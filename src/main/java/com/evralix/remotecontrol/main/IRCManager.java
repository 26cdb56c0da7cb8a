/*
 * Declares the callbacks through which GduRCManager reports USB open, USB close and the accessory
 * model.
 */
package com.evralix.remotecontrol.main;

import com.evralix.gdusocketmodel.RCUSBType;

public interface IRCManager {

    interface OnRCManagerListener {
        void onUsbOpen(RCUSBType usbType);

        void onUsbClose();

        void onAOACheck(String model);
    }
}
