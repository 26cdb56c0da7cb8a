package com.evralix.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Stand-in part: the framing the older O2 Plus remote controller speaks to AccessoryEngine (for
 * RemoteControllerStandIn). Frames are FF 55, the length of what follows the length field
 * (big-endian), the type, then the type's fields; FF 53 and FF 54 (stop, reset) are two bytes. A
 * link request (type 0x01, the link's type code last) is answered with 0x81, that type code and a
 * new channel id. Data (type 0x02, channel id) on the drone's link (type code 0x15) goes to the drone,
 * and its answers and status frames come back as type 0x03 on that channel, one frame per write.
 */
public class LinkFraming implements RemoteControllerStandIn.Framing {
    private static final byte DRONE_LINK = 0x15;

    private int nextChannel = 1;
    private volatile int droneChannel = -1;

    @Override
    public void serve(RemoteControllerStandIn rc, SocketChannel device) throws IOException {
        ByteBuffer in = ByteBuffer.allocate(65536);
        while (device.read(in) >= 0) {
            in.flip();
            while (in.remaining() >= 4) {
                int start = in.position();
                byte kind = in.get(start + 1);
                if (in.get(start) != (byte) 0xFF || (kind != 0x53 && kind != 0x54 && kind != 0x55)) {
                    in.get();
                    continue;
                }
                int length = kind == 0x55 ? 4 + (in.getShort(start + 2) & 0xFFFF) : 2;
                if (in.remaining() < length) {
                    break;
                }
                byte[] frame = new byte[length];
                in.get(frame);
                if (kind == 0x55 && length > 4) {
                    onFrame(rc, frame);
                }
            }
            in.compact();
        }
    }

    private void onFrame(RemoteControllerStandIn rc, byte[] frame) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        if (frame[4] == 0x01 && frame.length == 13) {
            int channel = nextChannel++;
            if (frame[12] == DRONE_LINK) {
                droneChannel = channel;
            }
            rc.write(frame(0x81, ByteBuffer.allocate(5).put(frame[12]).putInt(channel).array()));
        } else if (frame[4] == 0x02 && frame.length >= 9 && buffer.getInt(5) == droneChannel) {
            for (byte[] answer : rc.drone().answer(Arrays.copyOfRange(frame, 9, frame.length), frame.length - 9)) {
                carry(rc, answer);
            }
        }
    }

    @Override
    public void carry(RemoteControllerStandIn rc, byte[] droneFrame) throws IOException {
        if (droneChannel >= 0) {
            rc.write(frame(0x03, ByteBuffer.allocate(4 + droneFrame.length).putInt(droneChannel).put(droneFrame).array()));
        }
    }

    private static byte[] frame(int type, byte[] fields) {
        return ByteBuffer.allocate(5 + fields.length).put((byte) 0xFF).put((byte) 0x55)
                .putShort((short) (1 + fields.length)).put((byte) type).put(fields).array();
    }
}
