/*
 * Builds outgoing Saga frames. Every public builder ends in packCommand, which lays out the
 * nine-byte head and copies the payload. pack wraps drone data and packRaw wraps bytes for the
 * remote controller itself, while the other builders send command-only frames with no payload.
 * SagaDispatcher reads the same layout back.
 */
package com.evralix.remotecontrol.usb.saga;

/**
 * Builds the Saga frames written to the accessory. A frame is FF 5A, then the header of SagaPacket
 * low byte first: pckLength (the whole frame), checkNum (the payload bytes summed to 8 bits),
 * sagaDataCMD and msgLength (the payload), then the payload. Image frames from the remote
 * controller start FF A5 5A FF instead and carry the same header.
 */
public class SagaEncoder {

    /** Bytes before the payload of a frame starting FF 5A. */
    public static final int HEAD_LENGTH = 9;

    /** Drone frames, both ways. */
    public static final short CMD_DATA = 0x01;

    /** Frames for the remote controller itself. */
    public static final short CMD_RAW = 0x02;

    /**
     * Heartbeat, periodic and flag frames carry no payload.
     */
    public static final short CMD_HEARTBEAT = 0x03;

    public static final short CMD_PERIODIC = 0x04;

    /** The COMII version request, and its answer (the version as text). */
    public static final short CMD_VERSION = 0x05;

    /** The state request, and its answer (payload[0] 1 while the phone is charged over USB). */
    public static final short CMD_STATE = 0x06;

    public static final short CMD_FLAG = 0x07;
    /** Upgrade file data, and the remote controller's answer to it. */
    public static final short CMD_FILE = 144;

    /**
     * Only the first len bytes of data are framed.
     */
    public byte[] pack(byte[] data, int len) {
        return packCommand(CMD_DATA, data, len);
    }

    public byte[] packRaw(byte[] data) {
        return packCommand(CMD_RAW, data, data.length);
    }

    public byte[] packCommand(short cmd, byte[] data, int len) {
        // A 3-byte payload gives a 12-byte frame.
        byte[] frame = new byte[HEAD_LENGTH + len];
        int checkNum = 0;
        for (int i = 0; i < len; i++) {
            // The bytes are summed as signed values, and the cast at frame[4] keeps the low 8
            // bits. For 01 02 FF this gives 1 + 2 - 1 = 2, the same as 1 + 2 + 255 = 258 taken mod
            // 256.
            checkNum += data[i];
        }
        frame[0] = (byte) 0xFF;
        frame[1] = 0x5A;
        // The length fields are 16 bits wide, low byte first, so 12 is written as 0C 00; a frame
        // over 65535 bytes keeps only the low 16 bits.
        frame[2] = (byte) frame.length;
        frame[3] = (byte) (frame.length >> 8);
        frame[4] = (byte) checkNum;
        frame[5] = (byte) cmd;
        frame[6] = (byte) (cmd >> 8);
        frame[7] = (byte) len;
        frame[8] = (byte) (len >> 8);
        // This guard lets the command-only builders pass null data with len 0.
        if (len > 0) {
            System.arraycopy(data, 0, frame, HEAD_LENGTH, len);
        }
        return frame;
    }

    public byte[] buildHeartbeatFrame() {
        return packCommand(CMD_HEARTBEAT, null, 0);
    }

    public byte[] buildPeriodicFrame() {
        return packCommand(CMD_PERIODIC, null, 0);
    }

    public byte[] buildVersionRequest() {
        return packCommand(CMD_VERSION, null, 0);
    }

    public byte[] buildStateRequest() {
        return packCommand(CMD_STATE, null, 0);
    }

    public byte[] buildFlagFrame() {
        return packCommand(CMD_FLAG, null, 0);
    }
}
