/*
 * Manages an Android USB accessory link. onResume finds the first attached accessory and opens it
 * at once if permission exists; otherwise it registers a broadcast receiver and requests
 * permission a single time, and the receiver opens it when the answer arrives. Opening switches
 * the shared endpoints to the loopback profile, wraps the descriptor in streams and starts a
 * response handler and a reader on the shared TaskExecutor before calling onUsbOpened. disconnect
 * undoes this in reverse and resets every field, so a later onResume can start over.
 */
package com.evralix.remotecontrol.usb2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.evralix.remotecontrol.usb.UsbReaderTask;
import com.evralix.remotecontrol.usb.UsbResponseHandler;
import com.evralix.remotecontrol.config.LocalNetworkConfig;
import com.evralix.remotecontrol.config.NetworkConfig;
import com.evralix.remotecontrol.config.WifiNetworkConfig;
import com.evralix.remotecontrol.listener.OnResponseListener;
import com.evralix.remotecontrol.util.RonLog2File;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class UsbAccessoryBase {
    /**
     * Minimum gap between permission attempts; an onResume within five seconds of the last attempt
     * returns at once.
     */
    private static final long RETRY_INTERVAL_MS = 5000L;
    public static final String ACTION_USB_PERMISSION = "com.gdutech.action.USB_PERMISSION";

    protected Context context;
    private PendingIntent permissionIntent;
    protected UsbManager usbManager;
    protected UsbAccessory accessory;
    /**
     * Guards requestUsbPermission so only one receiver registration and permission request happen
     * until disconnect resets it.
     */
    protected boolean permissionRequested;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private ParcelFileDescriptor accessoryDescriptor;

    private UsbResponseHandler responseHandler;
    private UsbReaderTask usbReader;

    private long lastResumeTime = 0L;
    private NetworkConfig networkConfig;
    /**
     * Lets disconnect unregister only a receiver that was registered, since Android throws when
     * unregistering one that is not.
     */
    private boolean receiverRegistered = false;
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("test", "test : " + action);
            // A permission answer or an accessory attach both open the accessory last stored by
            // requestUsbPermission, once permission is granted and while it is not open.
            if (action.equals(ACTION_USB_PERMISSION) | action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                if (usbManager.hasPermission(accessory) && inputStream == null) {
                    openAccessory(accessory);
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

            }
        }
    };

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;
    }

    // 创建USB权限请求的PendingIntent
    public void createPermissionIntent() {
        // Must run before onResume triggers a request, because requestPermission is handed this
        // intent.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    // 恢复前台和权限的判断，做了去抖动。
    public void onResume() {
        RonLog2File.getSingle().saveData("test abacc onResume ");
        // Debounce example: with a last attempt at 10,000 ms, a resume at 13,000 ms is ignored
        // (gap 3,000 < 5,000) and one at 15,000 ms goes on.
        if (System.currentTimeMillis() - lastResumeTime < RETRY_INTERVAL_MS) {
            RonLog2File.getSingle().saveData("onResume ======时间间隔太短");
            return;
        }

        try {
            // Both streams set means the accessory is already open, so no request is made and the
            // debounce timestamp stays unchanged.
            if (inputStream != null && outputStream != null) {
                RonLog2File.getSingle().saveData("onResume ======mUsbFileInputStream");
                return;
            }

            lastResumeTime = System.currentTimeMillis();
            requestUsbPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 请求usb权限
    private void requestUsbPermission() throws Exception {
        RonLog2File.getSingle().saveData("开始获取权限====");
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        // Only the first listed accessory is used; a null list means nothing is attached and the
        // method does nothing.
        UsbAccessory accessory = (accessoryList == null ? null : accessoryList[0]);
        if (accessory != null) {
            // Stored in the field so the broadcast receiver can open this same accessory once
            // permission is granted.
            this.accessory = accessory;
            if (usbManager.hasPermission(accessory)) {// 如果已经有权限，直接去打开USB
                openAccessory(accessory);
            } else {
                // The check and set of permissionRequested happen under one lock, so two threads
                // cannot both register the receiver and request permission.
                synchronized (UsbAccessoryBase.class) {
                    if (!permissionRequested) {
                        registerUsbReceiver();
                        usbManager.requestPermission(accessory, permissionIntent);
                        permissionRequested = true;
                    }
                }
            }
        }
    }

    // 打开USB并绑定输入输出流
    private void openAccessory(UsbAccessory accessory) {
        // openAccessory returns null when the accessory cannot be opened; then the streams stay
        // null and a later onResume or broadcast can retry.
        accessoryDescriptor = usbManager.openAccessory(accessory);
        if (accessoryDescriptor != null) {
            // Endpoints switch to loopback before the streams and reader exist, so code reacting
            // to onUsbOpened already sees the local profile.
            applyLocalConfig();
            FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);
            startUsbReader();
            onUsbOpened();
        }
    }

    // 关闭USB，恢复wifi配置
    public void disconnect() {
        // Endpoints go back to Wi-Fi, streams close, queued tasks are dropped and the subclass is
        // told; fields are cleared last so the next onResume sees no open streams and may ask for
        // permission again.
        applyWifiConfig();
        closeStreams();
        releaseExecutorTasks();
        onUsbClosed();
        inputStream = null;
        outputStream = null;
        accessoryDescriptor = null;
        permissionRequested = false;
        accessory = null;
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(usbReceiver);
        }
    }

    public void closeStreams() {
        // IOExceptions from the first four closes share one catch, so one failure skips the closes
        // after it; the handler close has its own try and still runs.
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (accessoryDescriptor != null) accessoryDescriptor.close();
            if (usbReader != null) usbReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (responseHandler != null) responseHandler.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseExecutorTasks() {
        try {
            // Clearing both fields here makes startUsbReader build a fresh handler on the next
            // open.
            TaskExecutor.getInstance().removeTask(usbReader);
            TaskExecutor.getInstance().removeTask(responseHandler);
            usbReader = null;
            responseHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 开启读取线程和响应处理线程
    private void startUsbReader() {
        // The handler is created and submitted once per open cycle and kept until
        // releaseExecutorTasks clears the field.
        if (responseHandler == null) {
            responseHandler = new UsbResponseHandler();
            TaskExecutor.getInstance().execute(responseHandler);
        }

        // The reader keeps its own handler, since disconnect clears the field while it may still
        // deliver.
        final UsbResponseHandler handler = responseHandler;
        // Each byte array the reader reports through onResponse goes to handleResponse of the
        // captured handler.
        usbReader = new UsbReaderTask(inputStream, outputStream, new OnResponseListener() {
            @Override
            public void onResponse(byte[] bytes) {
                handler.handleResponse(bytes);
            }
        });
        TaskExecutor.getInstance().execute(usbReader);
    }

    /**
     * Called only after openAccessory succeeded and the reader has been submitted.
     */
    abstract void onUsbOpened();

    /**
     * Called from disconnect after streams close and tasks are released, before fields are reset.
     */
    abstract void onUsbClosed();

    private void applyLocalConfig() {
        networkConfig = new LocalNetworkConfig();
        networkConfig.configureAll();
    }

    private void applyWifiConfig() {
        networkConfig = new WifiNetworkConfig();
        networkConfig.configureAll();
    }

}
