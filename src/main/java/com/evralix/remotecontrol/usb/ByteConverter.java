/*
 * Static helpers that turn numbers, strings and bits into byte arrays and back. The int, long and
 * short readers and writers put the high byte first. readFloat reads the low byte first, and
 * intToBits and floatToBytes take their byte order from ByteUtilsLowBefore.int2byte.
 */
package com.evralix.remotecontrol.usb;

import com.evralix.util.ByteUtilsLowBefore;

import java.util.List;

public class ByteConverter {
	/**
	 * Adds each byte boxed, in order; null data throws NullPointerException.
	 */
	public static void appendBytes(List<Byte> lis, byte[] data) {
		int len = data.length;
		for (int i = 0; i < len; i++) {
			lis.add(data[i]);
		}
	}

	/**
	 * Needs pos + 3 inside data; e.g. {0x00, 0x00, 0x01, 0x02} gives 258. The & 0xff stops
	 * negative bytes from sign-extending over the higher bits.
	 */
	public static int readInt(final byte[] data, int pos) {
		// 在用Java运算符运算时，数字会转换成int型,所以要强转
		int r = 0;
		r |= ((int) (data[pos++] & 0xff)) << 24;
		r |= ((int) (data[pos++] & 0xff)) << 16;
		r |= ((int) (data[pos++] & 0xff)) << 8;
		r |= ((int) (data[pos++] & 0xff));
		return r;
	}

	/**
	 * Same high-byte-first order, over eight bytes from pos.
	 */
	public static long readLong(final byte[] data, int pos) {
		long result = 0;

		result |= ((long) (data[pos++] & 0xff)) << 56;
		result |= ((long) (data[pos++] & 0xff)) << 48;
		result |= ((long) (data[pos++] & 0xff)) << 40;
		result |= ((long) (data[pos++] & 0xff)) << 32;
		result |= ((long) (data[pos++] & 0xff)) << 24;
		result |= ((long) (data[pos++] & 0xff)) << 16;
		result |= ((long) (data[pos++] & 0xff)) << 8;
		result |= ((long) (data[pos++] & 0xff));

		return result;
	}

	public static byte[] intToBytes(int v) {
		byte[] result = new byte[4];
		long l = 0L | v & 0xFFFFFFFFL;

		int pos = 0;
		result[pos++] = (byte) ((l >> 24) & 0xff);
		result[pos++] = (byte) ((l >> 16) & 0xff);
		result[pos++] = (byte) ((l >> 8) & 0xff);
		result[pos++] = (byte) ((l >> 0) & 0xff);
		return result;
	}

	public static byte[] longToBytes(long v) {
		byte[] result = new byte[8];
		long l = v;

		int pos = 0;
		result[pos++] = (byte) ((l >> 56) & 0xff);
		result[pos++] = (byte) ((l >> 48) & 0xff);
		result[pos++] = (byte) ((l >> 40) & 0xff);
		result[pos++] = (byte) ((l >> 32) & 0xff);
		result[pos++] = (byte) ((l >> 24) & 0xff);
		result[pos++] = (byte) ((l >> 16) & 0xff);
		result[pos++] = (byte) ((l >> 8) & 0xff);
		result[pos++] = (byte) ((l >> 0) & 0xff);
		return result;
	}

	/**
	 * Writes the high byte first, the inverse of readShort.
	 */
	public static byte[] shortToBytes(short v) {
		int s = v & 0xffff;
		byte[] result = new byte[2];
		result[0] = (byte) ((s >> 8) & 0xff);
		result[1] = (byte) ((s >> 0) & 0xff);
		return result;
	}

	public static short readShort(final byte[] data, int pos) {
		short result = 0;

		// The compound |= narrows back to short, so {0xff, 0xfe} reads as -2.
		result |= ((short) (data[pos++] & 0xff)) << 8;
		result |= ((short) (data[pos++] & 0xff));

		return result;
	}

	public static byte[] stringToBytes(String s) {
		// Uses the platform default charset and leaves one trailing zero byte, so "ab" gives three
		// bytes.
		byte[] src = s.getBytes();
		byte[] result = new byte[src.length + 1];

		System.arraycopy(src, 0, result, 0, src.length);

		return result;
	}

	public static byte[] byteToBits(byte realVale) {
		byte result[] = new byte[8];
		// result[0] is the least significant bit; e.g. 0x05 gives 1,0,1,0,0,0,0,0.
		result[0] = (realVale & 0x01) == 0x01 ? (byte) 0x01 : (byte) 0x00;
		result[1] = (realVale & 0x02) == 0x02 ? (byte) 0x01 : (byte) 0x00;
		result[2] = (realVale & 0x04) == 0x04 ? (byte) 0x01 : (byte) 0x00;
		result[3] = (realVale & 0x08) == 0x08 ? (byte) 0x01 : (byte) 0x00;
		result[4] = (realVale & 0x10) == 0x10 ? (byte) 0x01 : (byte) 0x00;
		result[5] = (realVale & 0x20) == 0x20 ? (byte) 0x01 : (byte) 0x00;
		result[6] = (realVale & 0x40) == 0x40 ? (byte) 0x01 : (byte) 0x00;
		result[7] = (realVale & 0x80) == 0x80 ? (byte) 0x01 : (byte) 0x00;
		return result;
	}

	public static byte[] intToBits(int realVale) {
		byte result[] = new byte[32];
		// Each of int2byte's four bytes expands least significant bit first into its own 8 slots,
		// so the byte order across the result follows int2byte.
		byte[] data = ByteUtilsLowBefore.int2byte(realVale);
		for (int i = 0; i < data.length; i++) {
			result[i * 8 + 0] = (data[i] & 0x01) == 0x01 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 1] = (data[i] & 0x02) == 0x02 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 2] = (data[i] & 0x04) == 0x04 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 3] = (data[i] & 0x08) == 0x08 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 4] = (data[i] & 0x10) == 0x10 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 5] = (data[i] & 0x20) == 0x20 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 6] = (data[i] & 0x40) == 0x40 ? (byte) 0x01 : (byte) 0x00;
			result[i * 8 + 7] = (data[i] & 0x80) == 0x80 ? (byte) 0x01 : (byte) 0x00;
		}
		return result;
	}

	public static float readFloat(final byte[] data, int pos) {
		// Reads four bytes low byte first, unlike readInt, and reinterprets them as IEEE 754 bits;
		// {0x00, 0x00, 0x80, 0x3f} gives 1.0f.
		int accum = 0;
		accum = accum | (data[pos + 0] & 0xff) << 0;
		accum = accum | (data[pos + 1] & 0xff) << 8;
		accum = accum | (data[pos + 2] & 0xff) << 16;
		accum = accum | (data[pos + 3] & 0xff) << 24;
		return Float.intBitsToFloat(accum);
	}

	public static byte[] floatToBytes(float f) {
		// Raw IEEE 754 bits of f, in int2byte's byte order.
		return ByteUtilsLowBefore.int2byte(Float.floatToIntBits(f));
	}
}
