/*
 * Broadcast receiver that sorts incoming USB accessory intents by action string; the permission
 * action is passed over, and a detach intent has its accessory read from the "accessory" extra.
 */
package com.evralix.remotecontrol.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;

public class UsbAccessoryReceiver extends BroadcastReceiver {
    private static final String ACTION_USB_PERMISSION = "com.gdutech.action.USB_PERMISSION";

    public UsbAccessoryReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbAccessory accessory;
        // Only actions other than the permission action are compared with the detach and attach
        // actions.
        if(!ACTION_USB_PERMISSION.equals(action)) {
            if("android.hardware.usb.action.USB_ACCESSORY_DETACHED".equals(action)) {
                accessory = intent.getParcelableExtra("accessory");
            } else if("android.hardware.usb.action.USB_ACCESSORY_ATTACHED".equals(action)) {
                ;
            }
        }

    }
}
