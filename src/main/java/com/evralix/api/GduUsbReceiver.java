/*
 * Watches USB state, accessory and battery broadcasts and reports USB connection changes to
 * GduDroneApi.usbHadConnected. A disconnect is reported at once from onReceive. A connect goes
 * through a worker thread: a USB-charging broadcast sets isCharging and notifies synObj, and the
 * worker wakes, sleeps 2 s, then posts message 0 if still charging. The handler then reports the
 * connection, and onDestory stops the worker.
 */
package com.evralix.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * des:  监听USB的广播
 *
 */
public class GduUsbReceiver extends BroadcastReceiver {

    private Context mContext;
    /**
     * Each broadcast's action is compared with this string; the receiver also acts on accessory
     * detach and battery changes.
     */
    public final String ACTION = "android.hardware.usb.action.USB_STATE";
    /**
     * Monitor shared by onReceive, which notifies it on USB charging, and the worker, which waits
     * on it.
     */
    public Byte synObj = (byte) 1;
    /**
     * Written by onReceive and read by the worker after its sleep, hence volatile.
     */
    private volatile boolean isCharging;
    private boolean isAble = true;
    private Thread thread;

    /**
     * Field initialisers run before this body, so runnable and handler already exist when the
     * worker starts.
     */
    public GduUsbReceiver() {
        thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        if (action.equals(ACTION)) {//USB状态变化
            Bundle extras = intent.getExtras();
            boolean connected = extras.getBoolean("connected");
            if (!connected) {
                GduDroneApi.getInstance().usbHadConnected(context, false);
            }
        } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
            //USB插入连接，不做处理
        } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {//USB拔出连接
            GduDroneApi.getInstance().usbHadConnected(context, false);
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Plug type USB wakes the worker, and 0 (unplugged) reports a disconnect at once;
            // other plug types change nothing.
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (chargePlug) {
                case BatteryManager.BATTERY_PLUGGED_USB:
                    isCharging = true;
                    synchronized (synObj) {
                        try {
                            synObj.notify();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 0:
                    isCharging = false;
                    GduDroneApi.getInstance().usbHadConnected(context, false);
                    break;
            }
        }
    }

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            while (isAble) {
                synchronized (synObj) {
                    try {
                        synObj.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                try {
                    // The pause gives an unplug broadcast time to clear isCharging first, so a
                    // brief USB plug is not reported as connected.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                if (isCharging) {
                    handler.sendEmptyMessage(0);
                }
            }
        }
    };


    /**
     * Built without a looper argument, so it binds to the looper of the thread that creates the
     * receiver, and usbHadConnected runs there rather than on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://USB充电中，通知已连接
                    GduDroneApi.getInstance().usbHadConnected(mContext, true);
                    break;
            }
        }
    };

    /**
     * Interrupting the worker ends its loop through the break in either catch, whether it is
     * waiting or sleeping.
     */
    public void onDestory() {
        isAble = false;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        thread = null;
    }
}
