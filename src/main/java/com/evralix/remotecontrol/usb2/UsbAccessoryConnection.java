/*
 * Concrete accessory link that forwards open and close events to an optional OnGDUUsbListener;
 * with no listener set, the events reach no one.
 */
package com.evralix.remotecontrol.usb2;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.evralix.remotecontrol.listener.OnGDUUsbListener;

public class UsbAccessoryConnection extends UsbAccessoryBase {


    private OnGDUUsbListener listener;


    public UsbAccessoryConnection(Context context, UsbManager usbManager) {
        this.context = context;
        // Runs before usbManager is assigned; the pending intent needs only the context.
        createPermissionIntent();
        this.usbManager = usbManager;
    }

    public void setListener(OnGDUUsbListener listener) {
        this.listener = listener;
    }

    // USB打开后回调
    @Override
    void onUsbOpened() {
        if (listener != null) {
            listener.openUsbModel();
        }
    }

    // USB关闭后回调
    @Override
    void onUsbClosed() {
        // Streams are closed before the listener hears of the close, so the listener always sees a
        // closed link.
        closeStreams();
        if (listener != null) {
            listener.closeUsbModel();
        }
    }


}
