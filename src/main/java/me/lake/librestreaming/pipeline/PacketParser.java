/*
 * Splits a byte stream into packets on two threads. feed starts both threads on its first call and
 * queues every byte; the parse thread takes bytes one at a time and, under the object's lock,
 * collects them until a three-byte end marker, then copies the packet into the packet queue. The
 * dispatch thread drains that queue into the handler, pausing after each delivery. stop, also
 * under the lock, empties both queues, interrupts both threads and drops the buffer and handler.
 */
package me.lake.librestreaming.pipeline;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import me.lake.librestreaming.rtmp.RtmpPacket;

public class PacketParser {
    public interface PacketHandler {
        void onPacket(RtmpPacket packet);
    }

    private BlockingQueue<Byte> byteQueue;
    private BlockingQueue<RtmpPacket> packetQueue;
    private PacketHandler handler;

    private boolean started;

    private Thread parseThread;
    private Thread dispatchThread;

    private byte[] buffer;
    private int bufferLength;
    /**
     * These flags are set false once and never reset, so only the first two bytes ever fed fill
     * the marker window without being stored in the buffer.
     */
    private boolean needFirstByte = true;
    private boolean needSecondByte = true;
    /**
     * Set when a packet outgrows the buffer; later bytes are skipped until the next end marker,
     * which then discards the packet.
     */
    private boolean overflowed;

    /**
     * The two bytes seen before the current one; together with it they form the three-byte window
     * checked for the end marker.
     */
    private byte olderByte;
    private byte newerByte;

    int logCount = 0;

    public PacketParser() {
        packetQueue = new LinkedBlockingDeque<>();
        byteQueue = new LinkedBlockingDeque<>();
        buffer = new byte[3 * 1024];
    }

    public void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

    /**
     * Bytes from index 0 up to size are queued one by one, so size must not exceed data.length.
     */
    public void feed(byte[] data, int size) {
        if (!started) {
            started = true;
            startParseThread();
            startDispatchThread();
        }

        for (int i = 0; i < size; i++) {
            byteQueue.add(data[i]);
        }
    }

    private void startParseThread() {
        parseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // poll returns null at once on an empty queue, so this loop keeps spinning
                    // until the thread is interrupted.
                    Byte b = byteQueue.poll();

                    if (b != null) {
                        parseByte(b);
                    }
                }
            }
        });
        parseThread.start();
    }

    private synchronized void parseByte(byte b) {
        // stop() nulls the buffer, so late bytes are ignored; both hold the lock, so it cannot do
        // that while a byte is being parsed.
        if (buffer == null) {
            // It was closed.
            return;
        }

        if (needFirstByte) {
            olderByte = b;
            needFirstByte = false;
            return;
        }

        if (needSecondByte) {
            newerByte = b;
            needSecondByte = false;
            return;
        }

        // The window is checked before b is stored, so the ff and f1 bytes of the marker have
        // already entered the buffer while the third marker byte never does.
        if (olderByte == (byte) 0xff && newerByte == (byte) 0xf1 && (b == (byte) 0x50 || b == (byte) 0x5c)) {
            // end of packet; a 0x5c marker yields a zero-filled packet
            if (overflowed) {
                // packet did not fit into the buffer, drop it
                overflowed = false;
                bufferLength = 0;
            } else if (b == (byte) 0x5c) {
                finishPacket(true);
            } else {
                finishPacket(false);
            }
        } else if (!overflowed) {
            // part of packet
            if (bufferLength < buffer.length) {
                buffer[bufferLength++] = b;
            } else {
                overflowed = true;
                bufferLength = 0;
            }
        }

        // The window slides by one on every byte, marker or not.
        olderByte = newerByte;
        newerByte = b;
    }

    private void finishPacket(boolean zero) {
        // A packet of 10 stored bytes or fewer is not queued, but bufferLength is still reset
        // below.
        if (bufferLength > 10) {
            RtmpPacket packet = new RtmpPacket();

            // offset records the full stored length, six more than data.length.
            packet.offset = bufferLength;
            packet.data = new byte[bufferLength - 6];

            // The first four bytes (the rest of the header the marker began) and the last two
            // (the next marker's ff f1) are left out. Example: bufferLength 20 gives data of
            // length 14, filled from buffer[4..17].
            int skip = 4;
            int index = 0;
            for (int i = skip; i < bufferLength - 2; i++) {
                if (zero) {
                    packet.data[index++] = 0;
                } else {
                    packet.data[index++] = buffer[i];
                }
            }

            packetQueue.add(packet);

            // re-create buffer
            buffer = new byte[3 * 1024];
        }
        bufferLength = 0;
    }

    private void startDispatchThread() {
        // dispatch packet
        if (dispatchThread == null) {
            dispatchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        RtmpPacket packet = packetQueue.poll();

                        // A packet polled while no handler is set is dropped without a pause.
                        if (packet != null) {
                            // Read once, since stop() may clear the field on another thread.
                            PacketHandler current = handler;
                            if (current != null) {
                                current.onPacket(packet);

                                try {
                                    // Integer division makes this a 23 ms pause after each
                                    // delivered packet; an interrupt during it ends the thread.
                                    Thread.sleep(1000 / 43);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        }
                    }
                }
            });
            dispatchThread.start();
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        byteQueue.clear();
        packetQueue.clear();

        parseThread.interrupt();
        dispatchThread.interrupt();

        buffer = null;
        handler = null;
        parseThread = null;
        dispatchThread = null;
    }

    private boolean isPacketStart(byte[] buffer, int i) {
        return (buffer[i] == (byte) 0xff
                && buffer[i + 1] == (byte) 0xf1
                && buffer[i + 3] == (byte) 0x80);
    }

    private void logBytes(String name, byte[] buffer, int length) {
        logCount ++;

        if (logCount > 30) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(b).append(",");
        }
        Log.d("test", "test pack " + name + " " + sb.toString());
    }
}
