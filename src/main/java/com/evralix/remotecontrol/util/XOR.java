/*
 * Computes a one-byte XOR checksum over a frame, leaving out its two trailing bytes.
 */
package com.evralix.remotecontrol.util;

public class XOR {

    /**
     * XOR of every byte of the frame except the last two, which are the checksum and end-byte
     * slots.
     */
    public static byte xorCmd(byte[] frame) {
        byte result = 0;
        // For example, 01 03 followed by two trailing bytes gives 02; a frame of two bytes or
        // fewer gives 0.
        for (int i = 0; i < frame.length - 2; i++) {
            result ^= frame[i];
        }
        return result;
    }
}
