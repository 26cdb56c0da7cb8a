/*
 * Gives frame-payload code one entry point for byte conversions, each passed unchanged to
 * ByteUtilsLowBefore or ByteConverter.
 */
package com.evralix.util;

import com.evralix.remotecontrol.usb.ByteConverter;

/**
 * Byte helpers for the frame payloads, all little-endian.
 */
public class DataUtil {

    /**
     * Reads 8 bytes from off.
     */
    public static long byteToLong(byte[] data, int off) {
        return ByteUtilsLowBefore.byte2long(data, off);
    }

    public static short byte2short(byte[] data, int off) {
        return ByteUtilsLowBefore.byte2short(data, off);
    }

    /**
     * 78 56 34 12 gives 0x12345678.
     */
    public static int byte2IntLowBefore(byte[] data, int off) {
        return ByteUtilsLowBefore.byte2Int(data, off);
    }

    public static byte[] int2byte(int value) {
        return ByteUtilsLowBefore.int2byte(value);
    }

    public static byte[] short2byte(short value) {
        return ByteUtilsLowBefore.short2byte(value);
    }

    /**
     * 32 entries of 0 or 1, bit 0 first.
     */
    public static byte[] int2Bit(int value) {
        // 5 gives 1, 0, 1 followed by twenty-nine zeros.
        return ByteConverter.intToBits(value);
    }

    /**
     * 8 entries of 0 or 1, bit 0 first.
     */
    public static byte[] getBit(byte value) {
        // 0x80 gives seven zeros followed by a 1.
        return ByteConverter.byteToBits(value);
    }
}
