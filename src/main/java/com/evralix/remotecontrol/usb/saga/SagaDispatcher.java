/*
 * Turns accessory bytes into SagaPacket objects and routes them by command. The caller finds a
 * frame head in a RingBuffer, calls parsePacket with the match kind, and passes each non-null
 * result to dispatch. Data frames go to DataListener, version answers to the version listener,
 * state answers to the state listener, and upgrade answers to UsbUpdateFile_Saga2's singleton;
 * other commands are dropped. Each listener occupies a single slot that a later setter replaces.
 */
package com.evralix.remotecontrol.usb.saga;

import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_Saga2;

import java.nio.charset.StandardCharsets;

/**
 * Cuts Saga frames (see SagaEncoder) out of the read ring buffer and hands each to the listener it
 * belongs to.
 */
public class SagaDispatcher {

    public interface DataListener {
        void onDataReceived(byte[] data, int len);
    }

    private DataListener dataListener;

    private OnGetCOMII_VersionListener versionListener;

    private OnStateListener stateListener;

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setVersionListener(OnGetCOMII_VersionListener versionListener) {
        this.versionListener = versionListener;
    }

    public void setStateListener(OnStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * matchKind is the result of buffer.findMatch: MATCH_FIRST (FF 5A) or MATCH_SECOND (the image
     * head FF A5 5A FF). Returns null while the frame at the read position is incomplete; otherwise
     * the frame is taken out of the buffer.
     */
    public SagaPacket parsePacket(RingBuffer buffer, byte matchKind) {
        // head is the length of the magic bytes: 2 for FF 5A, 4 for FF A5 5A FF.
        int head = matchKind == buffer.MATCH_SECOND ? 4 : 2;
        // SagaEncoder.HEAD_LENGTH already counts the two-byte magic, so this gives 2 + 9 - 2 = 9
        // bytes before the payload for FF 5A and 4 + 7 = 11 for an image frame.
        int headLength = head + SagaEncoder.HEAD_LENGTH - 2;
        int start = buffer.getReadPos();
        // The whole header must be present before msgLength, which lies inside it, can be read.
        if (buffer.getAvailable() < headLength) {
            return null;
        }
        // msgLength comes after pckLength (2 bytes), checkNum (1) and cmd (2). For example, FF 5A
        // 0C 00 03 01 00 03 00 followed by 3 payload bytes gives msgLength 3, and the frame is
        // parsed only once 12 bytes are available.
        int msgLength = readShort(buffer, start + head + 5);
        if (buffer.getAvailable() < headLength + msgLength) {
            return null;
        }
        SagaPacket packet = new SagaPacket();
        packet.isImg = matchKind == buffer.MATCH_SECOND;
        packet.pckLength = readShort(buffer, start + head);
        packet.checkNum = buffer.byteAt(start + head + 2) & 0xFF;
        packet.cmd = (short) readShort(buffer, start + head + 3);
        packet.msgLength = msgLength;
        packet.payload = buffer.skipAndRead(headLength, msgLength);
        return packet;
    }

    private static int readShort(RingBuffer buffer, int position) {
        // Reads two bytes low first as an unsigned value from 0 to 65535: 0C 00 gives 12, and 00
        // 01 gives 256.
        return (buffer.byteAt(position) & 0xFF) | (buffer.byteAt(position + 1) & 0xFF) << 8;
    }

    public void dispatch(SagaPacket packet) {
        // Raw, heartbeat, periodic and flag frames match no case and are ignored.
        switch (packet.cmd) {
            case SagaEncoder.CMD_DATA:
                if (dataListener != null) {
                    dataListener.onDataReceived(packet.payload, packet.msgLength);
                }
                break;
            case SagaEncoder.CMD_VERSION:
                if (versionListener != null) {
                    // The whole payload is decoded as US-ASCII text.
                    versionListener.onGetCOMII_Version(new String(packet.payload, StandardCharsets.US_ASCII));
                }
                break;
            case SagaEncoder.CMD_STATE:
                if (stateListener != null) {
                    // The msgLength check makes an empty payload report false instead of reading
                    // past the array.
                    stateListener.onStateChanged(packet.msgLength > 0 && packet.payload[0] == 1);
                }
                break;
            case SagaEncoder.CMD_FILE:
                // The remote controller's answer to an upgrade packet.
                UsbUpdateFile_Saga2.getSingle().setReplyStatus(packet.payload);
                break;
        }
    }
}
