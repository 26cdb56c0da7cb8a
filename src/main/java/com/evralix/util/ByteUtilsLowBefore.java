/*
 * Converts between little-endian byte arrays and Java integers. The readers read in place from an
 * offset, and the writers return new arrays.
 */
package com.evralix.util;

/**
 * Little-endian conversions: the low byte comes first.
 */
public class ByteUtilsLowBefore {

    /**
     * Reads 4 bytes from off: 78 56 34 12 gives 0x12345678.
     */
    public static int byte2Int(byte[] data, int off) {
        // Masking with 0xff stops negative bytes from sign-extending into the higher bits; off + 3
        // must lie inside the array.
        return (data[off] & 0xff)
                | (data[off + 1] & 0xff) << 8
                | (data[off + 2] & 0xff) << 16
                | (data[off + 3] & 0xff) << 24;
    }

    public static short byte2short(byte[] data, int off) {
        // 34 12 gives 0x1234, and FF FF gives -1 after the cast.
        return (short) ((data[off] & 0xff) | (data[off + 1] & 0xff) << 8);
    }

    /**
     * Reads 8 bytes from off.
     */
    public static long byte2long(byte[] data, int off) {
        long result = 0;
        // The loop starts at the highest byte, and each step shifts the bytes already read up by
        // 8: 01 followed by seven 00 bytes gives 1.
        for (int i = 7; i >= 0; i--) {
            result = (result << 8) | (data[off + i] & 0xff);
        }
        return result;
    }

    public static byte[] int2byte(int value) {
        byte[] result = new byte[4];
        // The shifts sign-extend, but each mask keeps exactly one byte, so -1 becomes FF FF FF FF.
        result[0] = (byte) (value & 0xff);
        result[1] = (byte) ((value >> 8) & 0xff);
        result[2] = (byte) ((value >> 16) & 0xff);
        result[3] = (byte) ((value >> 24) & 0xff);
        return result;
    }

    /**
     * 0x1234 becomes 34 12.
     */
    public static byte[] short2byte(short value) {
        byte[] result = new byte[2];
        result[0] = (byte) (value & 0xff);
        result[1] = (byte) ((value >> 8) & 0xff);
        return result;
    }
}
