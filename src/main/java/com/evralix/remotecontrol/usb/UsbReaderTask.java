/*
 * Bridges the accessory streams and a local UDP socket in both directions. run reads the accessory
 * on the caller's thread, while writerTask, started on TaskExecutor, relays datagrams received on
 * the bound socket to the accessory. Both loops share running, which close clears before closing
 * the socket and the streams. If the bind fails, only the read direction works.
 */
package com.evralix.remotecontrol.usb;

import com.evralix.remotecontrol.listener.OnResponseListener;
import com.evralix.remotecontrol.model.GDUComment;
import com.evralix.remotecontrol.usb2.TaskExecutor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Reads the accessory input until it ends, fails or is closed, and hands a copy of each read to
 * the listener. The SDK's datagrams to GDUComment.udpIp and udpPort (the config applied when the
 * accessory opened) are written to the accessory, one write each, until close.
 */
public class UsbReaderTask implements Runnable {

    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private OnResponseListener listener;
    /**
     * Volatile because both loops read it and close clears it from another thread.
     */
    private volatile boolean running = true;
    /**
     * Stays null when the bind in the constructor fails.
     */
    private DatagramSocket socket;

    private final Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            // A datagram longer than 4096 bytes is cut to the buffer size by receive, and its
            // excess bytes are lost.
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                while (running) {
                    socket.receive(packet);
                    // Only the bytes received are written, each datagram in a single write call.
                    outputStream.write(buffer, 0, packet.getLength());
                }
            } catch (IOException e) {
                // close() ends the receive with a SocketException.
                e.printStackTrace();
            }
        }
    };

    public UsbReaderTask(FileInputStream inputStream, FileOutputStream outputStream, OnResponseListener listener) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.listener = listener;
        try {
            // The socket binds at construction even if run is never called, so GDUComment.udpIp
            // and udpPort must already hold the current config.
            socket = new DatagramSocket(new InetSocketAddress(GDUComment.udpIp, GDUComment.udpPort));
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (socket != null) {
            // The writer starts only when a socket exists; otherwise data flows in one direction.
            TaskExecutor.getInstance().execute(writerTask);
        }
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                int length = inputStream.read(buffer);
                // A length of -1 means end of stream; the running check drops any chunk read after
                // close began.
                if (length < 0 || !running) {
                    break;
                }
                if (length > 0 && listener != null) {
                    // The chunk is copied because the next read reuses the buffer while the
                    // listener may keep the array.
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, 0, data, 0, length);
                    listener.onResponse(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        // Marks the task finished so that writerTask stops after its next datagram; the socket
        // itself stays open until close.
        running = false;
    }

    /**
     * running is cleared first so the loops treat the exceptions caused by the closes as the end.
     * The finally block closes the output even when closing the input throws, and that exception
     * then propagates.
     */
    public void close() throws IOException {
        running = false;
        if (socket != null) {
            socket.close();
        }
        try {
            inputStream.close();
        } finally {
            outputStream.close();
        }
    }
}
