package com.evralix.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in part: the framing the remote controller speaks to UsbAccessoryEngine (for
 * RemoteControllerStandIn). Packets are FF 5A, the command, two parameters (1, 0), the payload
 * length and the 16-bit payload sum, low byte first, then the payload; the SDK pads its packets
 * with zeros to a multiple of 4, and a packet whose sum is wrong is dropped. 0x84 carries the SDK's
 * frames to the drone. Each 0x85 poll is answered with a 0x85 packet holding the drone's frames
 * waiting since the last one, and the drone's status frames come in 0x87 packets, both as blocks
 * of 512 bytes (the controller's transfer size, zero-filled). 0x82 is answered with the link
 * status. Every packet the SDK sends is kept (packets).
 */
public class ArlinkFraming implements RemoteControllerStandIn.Framing {
    public static final int BLOCK = 512;
    /** Data valid, link up, image up, ground and sky signal quality, ground A and B, sky A and B energy. */
    public static final byte[] LINK_STATUS = {1, 1, 1, 90, 80, 60, 61, 62, 63};

    private final List<byte[]> waiting = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();

    /** The payloads of the packets of this command the SDK has sent so far. */
    public synchronized List<byte[]> packets(int cmd) {
        List<byte[]> payloads = new ArrayList<>();
        for (byte[] packet : received) {
            if ((packet[2] & 0xFF | (packet[3] & 0xFF) << 8) == cmd) {
                payloads.add(Arrays.copyOfRange(packet, 10, packet.length));
            }
        }
        return payloads;
    }

    @Override
    public void serve(RemoteControllerStandIn rc, SocketChannel device) throws IOException {
        ByteBuffer in = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        while (device.read(in) >= 0) {
            in.flip();
            while (in.remaining() >= 10) {
                int start = in.position();
                if (in.get(start) != (byte) 0xFF || in.get(start + 1) != 0x5A) {
                    in.get();
                    continue;
                }
                int length = 10 + (in.getShort(start + 6) & 0xFFFF);
                if (in.remaining() < length) {
                    break;
                }
                byte[] packet = new byte[length];
                in.get(packet);
                if (Arrays.equals(packet, packet(packet[2] & 0xFF | (packet[3] & 0xFF) << 8,
                        Arrays.copyOfRange(packet, 10, length)))) {
                    onPacket(rc, packet);
                }
            }
            in.compact();
        }
    }

    private void onPacket(RemoteControllerStandIn rc, byte[] packet) throws IOException {
        synchronized (this) {
            received.add(packet);
        }
        switch (packet[2]) {
            case (byte) 0x84:
                List<byte[]> answers = rc.drone().answer(Arrays.copyOfRange(packet, 10, packet.length), packet.length - 10);
                synchronized (waiting) {
                    waiting.addAll(answers);
                }
                break;
            case (byte) 0x85:
                ByteBuffer block = ByteBuffer.allocate(BLOCK);
                synchronized (waiting) {
                    while (!waiting.isEmpty() && waiting.get(0).length <= block.remaining()) {
                        block.put(waiting.remove(0));
                    }
                }
                rc.write(packet(0x85, block.array()));
                break;
            case (byte) 0x82:
                rc.write(packet(0x82, LINK_STATUS));
                break;
        }
    }

    @Override
    public void carry(RemoteControllerStandIn rc, byte[] droneFrame) throws IOException {
        rc.write(packet(0x87, Arrays.copyOf(droneFrame, BLOCK)));
    }

    /** A packet as the controller writes it. */
    public static byte[] packet(int cmd, byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        return ByteBuffer.allocate(10 + payload.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xFF).put((byte) 0x5A)
                .putShort((short) cmd).put((byte) 1).put((byte) 0).putShort((short) payload.length)
                .putShort((short) sum).put(payload).array();
    }
}
