package com.evralix.remotecontrol.usb;

import com.evralix.remotecontrol.listener.OnResponseListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the accessory input until it ends, fails or is closed, and hands a copy of each read to
 * the listener.
 */
public class UsbReaderTask implements Runnable {

    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private OnResponseListener listener;
    private volatile boolean running = true;

    public UsbReaderTask(FileInputStream inputStream, FileOutputStream outputStream, OnResponseListener listener) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                int length = inputStream.read(buffer);
                if (length < 0) {
                    break;
                }
                if (length > 0 && listener != null) {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, 0, data, 0, length);
                    listener.onResponse(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        running = false;
    }

    public void close() throws IOException {
        running = false;
        try {
            inputStream.close();
        } finally {
            outputStream.close();
        }
    }
}
