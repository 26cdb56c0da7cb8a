/*
 * Receives the USB permission result broadcast and calls onPermissionGranted only when the action
 * is ACTION_USB_PERMISSION and the grant extra is true; a denied result is only logged.
 */
package com.evralix.remotecontrol.usb.saga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.evralix.remotecontrol.util.RonLog2File;

public class UsbPermissionReceiver extends BroadcastReceiver {

    /**
     * UsbSagaConnection uses this same string for both its IntentFilter and its PendingIntent, so
     * the two must match.
     */
    public final String ACTION_USB_PERMISSION = "com.android.gdu.saga.USB_PERMISSION";

    private UsbEventListener listener;

    public interface UsbEventListener {

        public void onPermissionGranted();

        public void onAccessoryDetached();
    }

    public void setListener(UsbEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The extra defaults to false, so an intent without it counts as denied.
        boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        RonLog2File.getSingle().saveData("onReceive:"+permission+","+action);
        if (action.equals(ACTION_USB_PERMISSION) && permission) {  // 获得权限
            if (listener != null) {
                listener.onPermissionGranted();
            }
        }
    }
}
