package com.evralix.standin;

import com.evralix.gdusocket.ce.GduCESocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Stand-in part: the O2 remote controller's link for UsbAccessoryConnection (for
 * RemoteControllerStandIn). It carries the drone's frames as they are, with no framing of its own:
 * the SDK's frames go to the drone, and its answers and status frames come back.
 */
public class RawFraming implements RemoteControllerStandIn.Framing {

    @Override
    public void serve(RemoteControllerStandIn rc, SocketChannel device) throws IOException {
        ByteBuffer in = ByteBuffer.allocate(65536);
        while (device.read(in) >= 0) {
            in.flip();
            while (in.hasRemaining()) {
                int start = in.position();
                if (in.get(start) != 'U') {
                    in.get();
                    continue;
                }
                if (in.remaining() < 2 || in.remaining() < (in.get(start + 1) & 0xFF) + 4) {
                    break;
                }
                int length = (in.get(start + 1) & 0xFF) + 4;
                byte[] frame = Arrays.copyOfRange(in.array(), start, start + length);
                boolean whole = GduCESocket.parseFrame(frame, 0, length) != null;
                in.position(whole ? start + length : start + 1);
                if (whole) {
                    for (byte[] answer : rc.drone().answer(frame, length)) {
                        carry(rc, answer);
                    }
                }
            }
            in.compact();
        }
    }

    @Override
    public void carry(RemoteControllerStandIn rc, byte[] droneFrame) throws IOException {
        rc.write(droneFrame);
    }
}
