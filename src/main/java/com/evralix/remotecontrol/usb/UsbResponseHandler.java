/*
 * Hands accessory data from the reading thread to a sender thread through an unbounded queue:
 * handleResponse only enqueues, run sends the entries in order, and close stops the loop. The
 * socket is created inside run, so calling close before run leaves it null, and run then opens and
 * closes it without sending anything.
 */
package com.evralix.remotecontrol.usb;

import com.evralix.gdusocketmodel.GlobalVariable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Forwards queued accessory data to the SDK's UDP port on 127.0.0.1, one datagram per entry.
 */
public class UsbResponseHandler implements Runnable {

    /**
     * Unbounded, so offer never drops data; entries simply wait while nothing is sending.
     */
    private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    /**
     * Volatile because run creates it on its own thread and close may close it from another.
     */
    private volatile DatagramSocket socket;

    public void handleResponse(byte[] data) {
        // The array is queued without being copied, so the caller must not change it afterwards.
        queue.offer(data);
    }

    @Override
    public void run() {
        try {
            // Unbound and used only for sending, on a port the system picks.
            socket = new DatagramSocket();
            InetAddress address = InetAddress.getByName("127.0.0.1");
            while (running) {
                // The timeout lets the loop see close() while the queue stays empty.
                byte[] data = queue.poll(1000, TimeUnit.MILLISECONDS);
                if (data == null) {
                    continue;
                }
                try {
                    socket.send(new DatagramPacket(data, data.length, address, GlobalVariable.UDP_SOCKET_PORT));
                } catch (IOException e) {
                    // A failed send drops only that entry; a send cut off by close() ends up here too.
                    e.printStackTrace();
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Entries offered after the loop ends stay queued and are never sent.
            running = false;
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void close() {
        running = false;
        // Drops any pending entries without sending them.
        queue.clear();
        if (socket != null) {
            socket.close();
        }
    }
}
