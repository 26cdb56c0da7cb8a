/*
 * Splits a byte stream into packets ended by the delimiter 00 00 00 02. enqueue pushes bytes onto
 * a concurrent queue, and a thread started by the constructor polls it without pause and feeds
 * parseByte. Zeros are held aside; a 2 after exactly three held zeros calls finishPacket, while
 * any other byte first moves the held zeros into the payload. Example: 41 00 00 00 02 yields
 * packet {41}, but 41 00 00 00 00 02 keeps all six bytes in the payload.
 */
package com.evralix.remotecontrol.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbPacketParser {
    private byte[] packet;

    private List<Byte> header = new ArrayList<Byte>();
    private List<Byte> payload;
    private Thread parserThread;
    private Runnable parserTask = null;
    private ConcurrentLinkedQueue byteQueue;
    private int byteCount;

    public UsbPacketParser() {
        this.byteQueue = new ConcurrentLinkedQueue();
        this.packet = new byte[102400];
        this.payload = new ArrayList<Byte>();
        this.startParser();
    }

    private void startParser() {
        this.parserTask = new Runnable() {
            public void run() {
                UsbPacketParser.this.runParser();
            }
        };
        this.parserThread = new Thread(this.parserTask);
        this.parserThread.start();
    }

    private void runParser() {
        while(true) {
            if(!this.byteQueue.isEmpty()) {
                this.parseByte(((Byte)this.byteQueue.poll()).byteValue());
            }
        }
    }

    public void parseByte(byte b) {
        if(b == 0) {
            this.header.add(Byte.valueOf(b));
            return;
        }

        // A 2 after one, two or four or more held zeros is kept as data.
        if(b == 2 && this.header.size() == 3) {
            this.finishPacket();
            return;
        }

        if(this.header.size() > 0) {
            this.payload.addAll(this.header);
        }

        this.payload.add(Byte.valueOf(b));
        this.header.clear();
    }

    /**
     * packet gets the exact payload size. An empty payload leaves the previous packet array in
     * place. The held delimiter zeros and the payload are cleared for the next packet.
     */
    private void finishPacket() {
        int size = this.payload.size();
        if(size > 0) {
            this.packet = new byte[size];
        }

        for(int i = 0; i < size; ++i) {
            this.packet[i] = this.payload.get(i).byteValue();
        }
        this.header.clear();
        this.payload.clear();

    }

    /**
     * Synchronized, so the bytes of one buffer are queued together with no other enqueue's bytes
     * in between.
     */
    public synchronized void enqueue(byte[] buf) {
        if(buf != null && buf.length > 0) {
            for (byte b : buf) {
                this.byteQueue.add(Byte.valueOf(b));
            }
        }

    }
}
