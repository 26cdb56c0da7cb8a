/*
 * Rebuilds an H.264 byte stream from UDP datagrams into NAL units. start binds the port and then
 * blocks in its receive loop, passing each datagram to receive, which appends it to a growing
 * buffer and cuts units at start codes. onPause, onResume and getReceiverData share that buffer
 * under the object lock. stop may be called from any thread: it sets a flag and closes the socket
 * to end the loop.
 */
package com.evralix.library;

import com.evralix.gdusocket.cs.CBUdpSocket;
import com.evralix.gdusocket.cs.IGduCSSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * UDP receiver of the video stream, used by H264Decoder. The stream comes in datagrams of up to
 * 4096 bytes cut at any point; each whole NAL unit, with its 00 00 00 01 start code, goes to the
 * callback in the socket's own array (valid for the call only). A unit is whole once the next
 * start code has arrived.
 */
public class UdpSocket implements IGduCSSocket {

    private static final int DATAGRAM_SIZE = 4096;

    private CBUdpSocket callback;
    private volatile DatagramSocket socket;
    private volatile boolean stopped;
    private boolean paused;
    /**
     * Holds the unfinished unit from index 0, with held as its length, and grows when a datagram
     * would not fit.
     */
    private byte[] buffer = new byte[64 * 1024];
    private int held;
    private byte droneType;
    private byte logFlag;

    /**
     * Binds the port on every local address (the USB relays send to InetAddress.getLocalHost())
     * and receives on the caller's thread until stop.
     */
    public void start(CBUdpSocket callback, int port) {
        this.callback = callback;
        try {
            DatagramSocket datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(port));
            socket = datagramSocket;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // A stop that ran before socket was set could not close it, so it is closed here and the
        // loop below never runs.
        if (stopped) {
            socket.close();
        }
        byte[] data = new byte[DATAGRAM_SIZE];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        while (!stopped) {
            // receive shrinks the packet length to the size of the datagram received, so it is
            // reset before each call.
            packet.setLength(data.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            receive(data, packet.getLength());
        }
    }

    /**
     * Appends the datagram and hands over every unit it completes. Bytes before the first start
     * code are dropped (the rest of a unit cut off by a pause or by joining mid-stream), except
     * the last three, which may begin a start code.
     */
    private synchronized void receive(byte[] data, int length) {
        if (paused) {
            return;
        }
        if (held + length > buffer.length) {
            // Grows to at least double: a 64 KiB buffer holding 65000 bytes, with 4096 more
            // arriving, becomes 128 KiB.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, held + length));
        }
        // The search resumes 3 bytes before the new data so that a start code split across
        // datagrams is found, but never below 4, because index 0 holds this unit's own start code;
        // 100 bytes held gives from = 97.
        int from = Math.max(held - 3, 4);
        System.arraycopy(data, 0, buffer, held, length);
        held += length;
        int begin = startCode(0);
        if (begin < 0) {
            // With no start code at all, only the last three bytes are kept.
            drop(Math.max(held - 3, 0));
            return;
        }
        if (begin > 0) {
            drop(begin);
            // After the leading bytes are trimmed the unit starts at 0, so the whole rest of the
            // buffer is searched.
            from = 4;
        }
        int next;
        while ((next = startCode(from)) > 0) {
            // The unit is buffer[0..next) including its own start code; after drop, the next
            // unit's start code is at index 0.
            callback.dataCB(buffer, next);
            drop(next);
            from = 4;
        }
    }

    private int startCode(int from) {
        // A code must have all four bytes present, so a trailing 00 00 00 waits for the next
        // datagram.
        for (int i = from; i + 3 < held; i++) {
            if (buffer[i + 3] == 1 && buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 0) {
                return i;
            }
        }
        return -1;
    }

    private void drop(int count) {
        // Shifts the rest to index 0 so a held unit always starts there.
        System.arraycopy(buffer, count, buffer, 0, held - count);
        held -= count;
    }

    @Override
    public void stop() {
        // The flag is set before the close, so the loop sees it when the failed receive wakes it
        // and then exits.
        stopped = true;
        DatagramSocket datagramSocket = socket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }

    /**
     * Delivery resumes at the next start code.
     */
    @Override
    public synchronized void onResume() {
        paused = false;
    }

    /**
     * Datagrams are read and dropped while paused; the part of a unit held is dropped too.
     */
    @Override
    public synchronized void onPause() {
        paused = true;
        held = 0;
    }

    @Override
    public void showLog(byte flag) {
        this.logFlag = flag;
    }

    /**
     * Bytes held: the unit still waiting for the next start code.
     */
    @Override
    public synchronized int getReceiverData() {
        return held;
    }

    @Override
    public void droneType(byte droneType) {
        this.droneType = droneType;
    }
}
